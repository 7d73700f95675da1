/*
 * Holds one static flag shared by every caller: requestSlideIntercept sets it,
 * cancelSlideIntercept clears it, and isBeingIntercepted reports it.
 */
package com.garrenor.ui;

public class RoofSlideIntercepter {
	
	private static boolean mSlideIntercepted = false;
	
	public static void requestSlideIntercept(){
		mSlideIntercepted = true;
	}
	
	public static void cancelSlideIntercept(){
		mSlideIntercepted = false;
	}
	
	public static boolean isBeingIntercepted(){
		return mSlideIntercepted;
	}
}
