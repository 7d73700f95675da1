package com.norveza.controller;

import com.norveza.base.ActivityBase;

/** The start screen; isFirstStart is true until the first start has been shown. */
public class Loading extends ActivityBase {
	public static boolean isFirstStart = true;
}
