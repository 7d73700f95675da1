package com.garrenor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.zalratec.main.R;

/**
 * Round-cornered image (RoundAngleImageView attributes roundWidth and roundHeight give the
 * corner radii). The image is clipped to the rounded rectangle, and setColor fills the corners
 * outside it, over a background picture too, with the colour of what lies behind the view.
 */
public class RCImageView extends ImageView {

	private float roundWidth;
	private float roundHeight;
	private int color = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RCImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RCImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RCImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		float defRound = 5 * context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, defRound);
		roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, defRound);
		a.recycle();
		paint.setStyle(Paint.Style.FILL);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
		if (color != 0) {
			// The corners: the whole rectangle minus the rounded one.
			path.addRect(rect, Path.Direction.CW);
			path.setFillType(Path.FillType.EVEN_ODD);
			paint.setColor(color);
			canvas.drawPath(path, paint);
		}
	}
}
