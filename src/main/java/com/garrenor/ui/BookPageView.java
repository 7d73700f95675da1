package com.garrenor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

/**
 * Shows the reader's page bitmaps and turns from the current one to the next with one of four
 * animations: 0 a page curl from a corner, 1 a horizontal slide, 2 a vertical cover, 3 none.
 * Once a turn is set up (setBitmaps, setBitmap2) the view shows the next bitmap, or, while a
 * touch or an animation runs, the turn between the two.
 */
public class BookPageView extends View {

	private int mWidth;
	private int mHeight;
	private Bitmap mCurPageBitmap = null;
	private Bitmap mNextPageBitmap = null;
	private Bitmap mBackg = null;
	private Scroller mScroller;
	private int animationType = 0;
	private boolean animationType13pre = false;
	private boolean bugprotect = false;
	/** The next bitmap is the one shown when no turn runs. */
	private boolean showNext = false;
	/** A turn is shown, following mTouch or the scroller. */
	private boolean turning = false;
	private boolean startSet = false;
	private boolean animating = false;
	private PointF mTouch = new PointF();
	private PointF mStart = new PointF();
	private int mCornerX = 0;
	private int mCornerY = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BookPageView(Context context) {
		super(context);
		init();
	}

	public BookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		if (mScroller == null) {
			mScroller = new Scroller(getContext());
		}
		mShadowPaint.setColor(0x44000000);
		mShadowPaint.setStyle(Paint.Style.FILL);
	}

	public void setWidthHeight(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	private int w() {
		return mWidth > 0 ? mWidth : getWidth();
	}

	private int h() {
		return mHeight > 0 ? mHeight : getHeight();
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
		showNext = false;
		turning = false;
		startSet = false;
	}

	/** The turn is set up: the next bitmap is the page to show. */
	public void setBitmap2() {
		showNext = true;
	}

	/** Shows only the background, for example while a page loads. */
	public void setBitmapNull() {
		abortAnimation();
		mCurPageBitmap = null;
		mNextPageBitmap = null;
		showNext = false;
	}

	public void setBackg(Bitmap backg) {
		mBackg = backg;
	}

	public void setAnimationType(int type) {
		animationType = type;
	}

	/** For types 1, 2 and 3: true when the turn goes to the previous page. */
	public void setAnimationType13pre(boolean pre) {
		animationType13pre = pre;
	}

	public boolean isBugprotect() {
		return bugprotect;
	}

	/** False drops any turn in hand, so a touch that opened a menu turns no page. */
	public void setBugprotect(boolean b) {
		bugprotect = b;
		if (!b && !animating) {
			turning = false;
		}
	}

	/** The corner the curl starts from: the nearer of each pair of edges. */
	public void calcCornerXY(float x, float y) {
		mCornerX = x <= w() / 2 ? 0 : w();
		mCornerY = y <= h() / 2 ? 0 : h();
	}

	/** 0 when the curl turns to the previous page. */
	public int getmCornerX() {
		return mCornerX;
	}

	public void setmTouch(float x, float y) {
		mTouch.x = x;
		mTouch.y = y;
		if (!startSet) {
			startSet = true;
			mStart.set(x, y);
		}
		if (animationType != 3) {
			turning = true;
		}
	}

	/** The curl: the touch point travels past the far edge. */
	public void startAnimation0(int ms) {
		int dx = mCornerX > 0 ? (int) (-w() - mTouch.x) : (int) (2 * w() - mTouch.x);
		int dy = (int) (mCornerY - mTouch.y);
		start(mTouch.x, mTouch.y, dx, dy, ms);
	}

	/** The horizontal slide: the offset runs to a whole width. */
	public void startAnimation1(int ms) {
		float off = startSet ? slideOffset(mTouch.x - mStart.x, w()) : 0;
		int end = animationType13pre ? w() : -w();
		start(off, 0, (int) (end - off), 0, ms);
	}

	/** The vertical cover: the offset runs to a whole height. */
	public void startAnimation2(int ms) {
		float off = startSet ? slideOffset(mTouch.y - mStart.y, h()) : 0;
		int end = animationType13pre ? h() : -h();
		start(0, off, 0, (int) (end - off), ms);
	}

	/** Runs the scroller from (x,y); for the slides it carries the offset itself. */
	private void start(float x, float y, int dx, int dy, int ms) {
		if (mScroller == null) {
			init();
		}
		mStart.set(0, 0);
		startSet = true;
		mTouch.set(x, y);
		turning = true;
		animating = true;
		mScroller.startScroll((int) x, (int) y, dx, dy, ms);
		postInvalidate();
	}

	public void abortAnimation() {
		if (mScroller != null && !mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		animating = false;
		turning = false;
		startSet = false;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (!animating) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			mTouch.x = mScroller.getCurrX();
			mTouch.y = mScroller.getCurrY();
		} else {
			// The turn is over: the next page stays.
			animating = false;
			turning = false;
			startSet = false;
		}
		postInvalidate();
	}

	/** The offset of a slide, kept on the side of its direction and within one page. */
	private float slideOffset(float d, int size) {
		if (animationType13pre) {
			return Math.max(0, Math.min(d, size));
		}
		return Math.max(-size, Math.min(d, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = w();
		int h = h();
		Rect all = new Rect(0, 0, w, h);
		if (mBackg != null) {
			canvas.drawBitmap(mBackg, null, all, mPaint);
		} else {
			canvas.drawColor(Color.WHITE);
		}
		if (mCurPageBitmap == null) {
			return;
		}
		Bitmap next = mNextPageBitmap != null ? mNextPageBitmap : mCurPageBitmap;
		if (!turning) {
			canvas.drawBitmap(showNext ? next : mCurPageBitmap, 0, 0, mPaint);
			return;
		}
		if (animationType == 0) {
			drawCurl(canvas, next, w, h);
		} else if (animationType == 1) {
			float off = slideOffset(mTouch.x - mStart.x, w);
			canvas.drawBitmap(mCurPageBitmap, off, 0, mPaint);
			canvas.drawBitmap(next, animationType13pre ? off - w : off + w, 0, mPaint);
		} else if (animationType == 2) {
			float off = slideOffset(mTouch.y - mStart.y, h);
			canvas.drawBitmap(mCurPageBitmap, 0, 0, mPaint);
			float top = animationType13pre ? off - h : off + h;
			// A plain shadow along the edge of the covering page.
			if (animationType13pre) {
				canvas.drawRect(0, top + h, w, top + h + 12, mShadowPaint);
			} else {
				canvas.drawRect(0, top - 12, w, top, mShadowPaint);
			}
			canvas.drawBitmap(next, 0, top, mPaint);
		} else {
			canvas.drawBitmap(showNext ? next : mCurPageBitmap, 0, 0, mPaint);
		}
	}

	/**
	 * A straight fold: the part of the current page on the corner's side of the line halfway
	 * between corner and touch is lifted, shows the next page under it, and lies folded back
	 * over the rest.
	 */
	private void drawCurl(Canvas canvas, Bitmap next, int w, int h) {
		float cx = mCornerX;
		float cy = mCornerY;
		float tx = mTouch.x;
		float ty = mTouch.y;
		float nx = cx - tx;
		float ny = cy - ty;
		float len = (float) Math.sqrt(nx * nx + ny * ny);
		if (len < 1) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, mPaint);
			return;
		}
		nx /= len;
		ny /= len;
		// Points p with (p - m)·n > 0 are on the corner's side of the fold.
		float mx = (cx + tx) / 2;
		float my = (cy + ty) / 2;
		float[] rect = { 0, 0, w, 0, w, h, 0, h };
		Path lifted = clip(rect, mx, my, nx, ny);
		Path kept = clip(rect, mx, my, -nx, -ny);

		canvas.save();
		canvas.clipPath(kept);
		canvas.drawBitmap(mCurPageBitmap, 0, 0, mPaint);
		canvas.restore();

		canvas.save();
		canvas.clipPath(lifted);
		canvas.drawBitmap(next, 0, 0, mPaint);
		canvas.restore();

		// The flap: the lifted part mirrored across the fold, its back shown pale.
		Matrix mirror = new Matrix();
		float a = 1 - 2 * nx * nx;
		float b = -2 * nx * ny;
		float d = 1 - 2 * ny * ny;
		float dot = mx * nx + my * ny;
		mirror.setValues(new float[] { a, b, 2 * dot * nx, b, d, 2 * dot * ny, 0, 0, 1 });
		Path flap = new Path();
		lifted.transform(mirror, flap);
		canvas.save();
		canvas.clipPath(flap);
		canvas.drawBitmap(mCurPageBitmap, mirror, mPaint);
		canvas.drawColor(0xccf0f0f0);
		canvas.restore();
		// A plain shadow on the fold line.
		Paint line = new Paint(mShadowPaint);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(6);
		float ex = -ny * (w + h);
		float ey = nx * (w + h);
		canvas.drawLine(mx - ex, my - ey, mx + ex, my + ey, line);
	}

	/** The polygon rect cut to the half plane (p - m)·n >= 0, as a path. */
	private static Path clip(float[] poly, float mx, float my, float nx, float ny) {
		Path path = new Path();
		int n = poly.length / 2;
		boolean first = true;
		for (int i = 0; i < n; i++) {
			float x1 = poly[2 * i], y1 = poly[2 * i + 1];
			float x2 = poly[2 * ((i + 1) % n)], y2 = poly[2 * ((i + 1) % n) + 1];
			float d1 = (x1 - mx) * nx + (y1 - my) * ny;
			float d2 = (x2 - mx) * nx + (y2 - my) * ny;
			if (d1 >= 0) {
				if (first) {
					path.moveTo(x1, y1);
					first = false;
				} else {
					path.lineTo(x1, y1);
				}
			}
			if ((d1 >= 0) != (d2 >= 0)) {
				float t = d1 / (d1 - d2);
				float x = x1 + t * (x2 - x1);
				float y = y1 + t * (y2 - y1);
				if (first) {
					path.moveTo(x, y);
					first = false;
				} else {
					path.lineTo(x, y);
				}
			}
		}
		path.close();
		return path;
	}

	public void destroy() {
		abortAnimation();
		mCurPageBitmap = null;
		mNextPageBitmap = null;
		mBackg = null;
	}
}
