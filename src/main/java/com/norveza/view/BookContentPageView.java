package com.norveza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The reader's page: draws the current page picture, which BookContentPageModel records. It keeps
 * two cache pictures for the neighbouring pages and the screen size the model lays out against.
 */
public class BookContentPageView extends View {
	public int screenWidth;
	public int screenHeight;
	/** Width taken from the text area at the side (none by default). */
	public int sideWidth;

	private Picture defaultPagePicture = new Picture();
	private Picture cachePicture1 = new Picture();
	private Picture cachePicture2 = new Picture();
	private boolean clickEventEnabled = true;
	private int pageTurnMode;
	private PointF copyStart;
	private PointF copyEnd;

	public BookContentPageView(Context context) {
		super(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public Picture getDefaultPagePicture() {
		return defaultPagePicture;
	}

	public Picture getCachePicture1() {
		return cachePicture1;
	}

	public Picture getCachePicture2() {
		return cachePicture2;
	}

	/** Height of the status bar, taken off the page when not full screen. */
	public int getBarHeight() {
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
	}

	/** Shows or moves the copy selection between start and end; show false hides it. */
	public void showOrUpdateCopyController(PointF start, PointF end, boolean show) {
		copyStart = show ? start : null;
		copyEnd = show ? end : null;
		postInvalidate();
	}

	public void setClickEventEnabled(boolean enabled) {
		this.clickEventEnabled = enabled;
	}

	public void setPageTurnMode(int mode) {
		this.pageTurnMode = mode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPicture(defaultPagePicture);
	}
}
