/*
 * Bitmap helpers that encode a bitmap to PNG or JPEG bytes, shrink it under a byte budget, and
 * report its byte size.
 */
package com.garrenor.lib;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * Returns null for a null or recycled bitmap. With needRecycle true, the source is recycled
	 * right after compression, so the caller must not draw it again. Quality 100 is the highest
	 * JPEG quality; PNG is lossless anyway.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle,
			boolean isPNG) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] result = null;
		if (bmp != null && !bmp.isRecycled()) {
			if (isPNG) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
			} else {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
			}
			if (needRecycle) {
				bmp.recycle();
			}

			result = output.toByteArray();
			try {
				output.close();
			} catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * 按字节数等比缩小图片，使其小于 totalPixel
	 */
	public static Bitmap zoomOutBitmap(Bitmap bmpIcon, int totalPixel) {
		Bitmap thumBitmap = bmpIcon;
		if (bmpIcon != null) {
			int iconHeight = bmpIcon.getHeight();
			int iconWidth = bmpIcon.getWidth();
			int iconRowtes = bmpIcon.getRowBytes() * iconHeight;
			if (iconRowtes >= totalPixel) {
				Matrix matrix = new Matrix();
				// Byte count scales with the square of the side scale, hence the square root.
				// 4,000,000 bytes against a 1,000,000 limit gives about 0.5; the 0.99 factor makes
				// it 0.495, so the result is roughly 980,000 bytes and stays under the limit
				// despite rounding.
				float scale = (float) Math.sqrt((float) totalPixel
						/ iconRowtes) + 0.000001f;
				scale *= 0.99f;
				matrix.postScale(scale, scale);
				thumBitmap = Bitmap.createBitmap(bmpIcon, 0, 0, iconWidth,
						iconHeight, matrix, true);
			}
		}
		return thumBitmap;
	}
	
	public static long getBitmapsize(Bitmap bitmap) {
		// 获取bitmap占用的字节数
		if (bitmap == null) {
			return 0;
		}
		// getByteCount is used when hasHoneycombMR1 is true; otherwise the same rowBytes times
		// height product is computed directly.
		if (AndroidUtils.hasHoneycombMR1()) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}

	}
}
