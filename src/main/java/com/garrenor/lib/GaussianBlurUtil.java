package com.garrenor.lib;

import android.graphics.Bitmap;

/**
 * Blurs a picture with repeated box blurs, which come close to a Gaussian blur.
 */
public class GaussianBlurUtil {
	private static final int RADIUS = 10;
	private static final int ITERATIONS = 3;

	/**
	 * Returns a blurred copy of the bitmap, or null for a null or recycled bitmap.
	 */
	public static Bitmap BoxBlurFilter(Bitmap bmp) {
		if (bmp == null || bmp.isRecycled()) {
			return null;
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] inPixels = new int[width * height];
		int[] outPixels = new int[width * height];
		bmp.getPixels(inPixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < ITERATIONS; i++) {
			blur(inPixels, outPixels, width, height, RADIUS);
			blur(outPixels, inPixels, height, width, RADIUS);
		}
		return Bitmap.createBitmap(inPixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Blurs each row of in and writes it transposed into out, so that two calls blur both ways.
	 */
	private static void blur(int[] in, int[] out, int width, int height, int radius) {
		int widthMinus1 = width - 1;
		int tableSize = 2 * radius + 1;
		int outIndex = 0;
		int inIndex = 0;
		for (int y = 0; y < height; y++) {
			int ta = 0, tr = 0, tg = 0, tb = 0;
			for (int i = -radius; i <= radius; i++) {
				int rgb = in[inIndex + clamp(i, 0, widthMinus1)];
				ta += (rgb >>> 24) & 0xff;
				tr += (rgb >> 16) & 0xff;
				tg += (rgb >> 8) & 0xff;
				tb += rgb & 0xff;
			}
			outIndex = y;
			for (int x = 0; x < width; x++) {
				out[outIndex] = ((ta / tableSize) << 24) | ((tr / tableSize) << 16)
						| ((tg / tableSize) << 8) | (tb / tableSize);
				int i1 = Math.min(x + radius + 1, widthMinus1);
				int i2 = Math.max(x - radius, 0);
				int rgb1 = in[inIndex + i1];
				int rgb2 = in[inIndex + i2];
				ta += ((rgb1 >>> 24) & 0xff) - ((rgb2 >>> 24) & 0xff);
				tr += ((rgb1 >> 16) & 0xff) - ((rgb2 >> 16) & 0xff);
				tg += ((rgb1 >> 8) & 0xff) - ((rgb2 >> 8) & 0xff);
				tb += (rgb1 & 0xff) - (rgb2 & 0xff);
				outIndex += height;
			}
			inIndex += width;
		}
	}

	private static int clamp(int x, int a, int b) {
		return (x < a) ? a : (x > b) ? b : x;
	}
}
