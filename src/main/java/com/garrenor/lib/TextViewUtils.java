/*
 * Guesses whether a TextView's text needs more than five lines by comparing its single-line width
 * with the content width.
 */
package com.garrenor.lib;

import android.graphics.Paint;
import android.widget.TextView;

public class TextViewUtils {
	
	public static boolean isMore5Lines(TextView textView) {
		boolean ret = false;
		final int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
		if(width > 0) {
			Paint paint = textView.getPaint();
			float needWidth = paint.measureText(textView.getText().toString()); 
			// Width 200 px gives a threshold of 1020 px; the 0.1 extra line allows some slack.
			if(needWidth >= width * 5.1) {
				ret = true;
			}
		}
		return ret;
	}
}
