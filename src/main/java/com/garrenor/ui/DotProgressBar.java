/*
 * Draws a horizontal row of dot bitmaps as a progress bar: dots up to the given fraction use one
 * image and the rest use another. onMeasure stores the size, setPercentage stores the fraction and
 * redraws, and onDraw derives the dot count from the width and the per-dot step before drawing the
 * two runs. The constructor loads both images and scales them to 5 dp; if memory runs out they
 * stay null and nothing is drawn.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import cn.zalratec.main.R;

public class DotProgressBar extends View {

	private int mHeight = 0;
	private int mWidth = 0;
	private int mNums = 0;

	private float mPercent = 0f;

	private Bitmap bitmap1 = null;
	private Bitmap bitmap2 = null;

	private final float mSpliteWidth;
	private final float mRaduis;

	public DotProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		final float d = context.getResources().getDisplayMetrics().density;

		// Scaled by density / 1.5: at density 3 spacing is 4 px and radius 14 px, so each dot step
		// is 32 px.
		mSpliteWidth = 2 * d / 1.5f;
		mRaduis = 7 * d / 1.5f;

		// On OutOfMemoryError both bitmaps stay null, and drawContinousDot then returns without
		// drawing.
		try {
			Bitmap mBitmap1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.progress_bar_current_paused);
			Bitmap mBitmap2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.progress_bar_current);
			int width = mBitmap1.getWidth();
			int height = mBitmap1.getHeight();
			// Both images use the first image's size and are scaled to 5 dp square.
			float scaleWidth = (float)dip2px(context, 5) / width;
			float scaleHeight = (float)dip2px(context, 5) / height;
			Matrix mMatrix = new Matrix();
			mMatrix.postScale(scaleWidth, scaleHeight);
			bitmap1 = Bitmap.createBitmap(mBitmap1, 0, 0, width, height,
					mMatrix, true);
			bitmap2 = Bitmap.createBitmap(mBitmap2, 0, 0, width, height,
					mMatrix, true);
			if (mBitmap1.isRecycled()) {
				mBitmap1.recycle();
			}
			if (mBitmap2.isRecycled()) {
				mBitmap2.recycle();
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	private void drawContinousDot(Canvas canvas, boolean isInactive,
			float margin, int start, int end) {
		Bitmap mBitmap = null;
		mBitmap = isInactive ? bitmap1 : bitmap2;

		if (canvas == null || mBitmap == null) {
			return;
		}
		for (int i = start; i < end; i++) {
			// x advances one step per dot; y is mHeight / 2, so each bitmap's top edge sits on the
			// vertical middle.
			canvas.drawBitmap(mBitmap, margin + i
					* (mSpliteWidth + 2 * mRaduis), mHeight / 2, null);

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Width 320 with a 32 px step gives (int)(10 − 1) + 1 = 10 dots; width 0 gives (int)(−1) +
		// 1 = 0.
		mNums = (int) (mWidth / (mSpliteWidth + 2 * mRaduis) - 1) + 1;
		// Rounds up: 10 dots at 0.25 gives ceil(2.5) = 3 active dots.
		int progress = (int) Math.ceil(mNums * mPercent);
		// Active dots use progress_bar_current; the remainder up to mNums use the paused image.
		drawContinousDot(canvas, false, mSpliteWidth, 0, progress);
		drawContinousDot(canvas, true, mSpliteWidth, progress, mNums);
	}

	public void setPercentage(float percentage) {
		// Stored as given; 0 draws every dot inactive and 1 draws every dot active.
		mPercent = Float.valueOf(percentage);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		mWidth = widthSize;
		mHeight = heightSize;

	}

	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to nearest: 5 dp at density 1.5 gives (int)(7.5 + 0.5) = 8 px.
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if (bitmap1 != null && bitmap1.isRecycled()) {
			bitmap1.recycle();
			bitmap1 = null;
		}
		if (bitmap2 != null && bitmap2.isRecycled()) {
			bitmap2.recycle();
			bitmap2 = null;
		}
	}
}
