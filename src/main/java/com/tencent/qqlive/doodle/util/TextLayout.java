/*
 * Fits a string into a rectangle by trying font sizes from largest down until the wrapped lines
 * fit, then cutting the string into lines of equal length. layoutInRect picks the size, the line
 * count and the first baseline, centring the block vertically; doLayout uses the same Paint to
 * slice the string and centre each line horizontally.
 */
package com.tencent.qqlive.doodle.util;

import android.graphics.Paint;

import java.util.ArrayList;

/**
 * 在矩形区域内布局字符串，根据内容自适应
 */
public class TextLayout {
	
	public static class TextLayoutItem{
		public float mFontSize;
		public float mPointX;
		public float mPointY;
		public String mText;
	}
	
	public static final int mFontSizeStep = 2;
	public static final int mMinFontSize = 6;
	public static final int mMaxFontSize = 50;
	
	/**
	 * 在矩形区域内布局
	 * @param srcString 原字符串
	 * @param rectWidth 矩形区域宽度
	 * @param rectHeight 矩形区域高度
	 * @return 子字符串布局列表TextLayoutItem
	 */
	public static ArrayList<TextLayoutItem> layoutInRect(String srcString, float rectWidth, float rectHeight) {
		Paint p = new Paint();
		float fontWidth = 0f;
		float fontHeight = 0f;
		int fontSize = 0;
		int lines = 0;
		int fontPerLine = 0;
		
		// The sizes tried are 50, 48, … down to 8; the loop stops while the size is still above 6,
		// so 6 itself is never tried.
		for (fontSize = mMaxFontSize; fontSize > mMinFontSize; fontSize -= mFontSizeStep) {
			p.setTextSize(fontSize);
			
			String sampleString = "\u56fd";
			fontWidth = p.measureText(sampleString);
			Paint.FontMetrics fm = p.getFontMetrics();
			fontHeight = fm.bottom - fm.top;
			
			// Each character is counted as wide as one CJK sample character, so every line gets
			// the same character count.
			fontPerLine = (int)(rectWidth / fontWidth);
			// Example: 10 characters, width 100 and a sample width of 20 give 5 per line and 2
			// lines; with a line height of 25, 50 fits a height of 80, so this size is kept.
			lines = (int)Math.ceil(srcString.length() * 1.0f / fontPerLine * 1.0f);
			
			if (lines * fontHeight <= rectHeight) {
				break;
			}
		}
		
		// If no size fitted, the paint keeps the last size tried, 8, and the lines are cut to what
		// the height holds, so trailing text is dropped. In the example, offsetY = (80 - 50) / 2 =
		// 15 and the first Y is 25 + 15 = 40.
		lines = Math.min((int)(rectHeight / fontHeight), lines);
		float offsetY = (rectHeight - lines * 1.0f * fontHeight) / 2;
		float fontPointY = fontHeight + offsetY;
		return doLayout(srcString, 0, fontPointY, rectWidth, p, fontPerLine, lines, fontHeight);
	}
	
	private static ArrayList<TextLayoutItem> doLayout(String srcString, float startX, float startY, 
			float rectWidth, Paint p, int fontPerLine, int lines, float lineHeight) {
		ArrayList<TextLayoutItem> resultList = new ArrayList<TextLayoutItem>();
		
		int strLen = srcString.length();
		
		for (int i = 0; i <  lines; i++) {
			int strIndex = i * fontPerLine;
			int endIndex = (i + 1) * fontPerLine;
			// Line i takes characters from i*fontPerLine up to the next multiple, clipped at the
			// string end, so only the last line can be shorter.
			String str = srcString.substring(strIndex, Math.min(endIndex, strLen));
			float lineWidth = p.measureText(str);
			
			TextLayoutItem layoutItem = new TextLayoutItem();
			layoutItem.mFontSize = p.getTextSize();
			layoutItem.mText = str;
			// Centring uses the measured width, which can differ from fontPerLine sample widths
			// when the characters are not CJK.
			layoutItem.mPointX = startX + (rectWidth - lineWidth) / 2;
			layoutItem.mPointY = startY + i * lineHeight;
			resultList.add(layoutItem);
		}
		
		return resultList;
	}
}
