/*
 * Stand-in for the GlowPadView widget (com.fima.glowpadview, not served by any registry): a small
 * working replacement, not the original. It draws its outer ring, its targets on the ring and its
 * handle, and tells its OnTriggerListener when the user grabs the handle and lets go. Dragging the
 * handle out past innerRadius triggers the target nearest the drag direction; a tap triggers the
 * first target (index 0). After a trigger the other targets hide and onFinishFinalAnimation follows.
 */
package com.fima.glowpadview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

import cn.zalratec.main.R;

/**
 * Runs a drag-to-select ring. onTouchEvent accepts a press only within reach of the center, and
 * each later move goes through moveHandle, which clamps the handle offset to outerRadius and
 * recomputes activeTarget from the drag angle. release resets the handle and calls onTrigger
 * before onReleased and onGrabbedStateChange. For a chosen target it also sets finishing, so
 * onTouchEvent swallows every event until finishFinalAnimation clears the flag after
 * FINAL_ANIMATION_DURATION, and stop cancels that pending step. onDraw reads the same fields: it
 * draws targets only while grabbed or finishing, draws only the active one while finishing, and
 * hides the handle while finishing.
 */
public class GlowPadView extends View {

	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		void onFinishFinalAnimation();
	}

	private static final int NO_HANDLE = 0;
	private static final int CENTER_HANDLE = 1;
	private static final long PING_DURATION = 1200;
	private static final long FINAL_ANIMATION_DURATION = 300;

	private final ArrayList<Drawable> targets = new ArrayList<Drawable>();
	private final Drawable handle;
	private final Drawable outerRing;
	private final float innerRadius;
	private final float outerRadius;
	private final float snapMargin;
	private final int vibrationDuration;
	private final boolean alwaysTrackFinger;
	private final int touchSlop;
	private final Paint pingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private OnTriggerListener listener;
	private boolean grabbed = false;
	private boolean moved = false;
	private float downX, downY, handleX, handleY;
	private int activeTarget = -1;
	private boolean finishing = false;
	private long pingStart = -1;

	private final Runnable finishFinalAnimation = new Runnable() {
		@Override
		public void run() {
			finishing = false;
			activeTarget = -1;
			invalidate();
			if (listener != null) {
				listener.onFinishFinalAnimation();
			}
		}
	};

	public GlowPadView(Context context) {
		this(context, null);
	}

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadView);
		handle = a.getDrawable(R.styleable.GlowPadView_handleDrawable);
		outerRing = a.getDrawable(R.styleable.GlowPadView_outerRingDrawable);
		int targetsId = a.getResourceId(R.styleable.GlowPadView_targetDrawables, 0);
		float inner = a.getDimension(R.styleable.GlowPadView_innerRadius, 0);
		float outer = a.getDimension(R.styleable.GlowPadView_outerRadius, 0);
		snapMargin = a.getDimension(R.styleable.GlowPadView_snapMargin, 20 * density);
		vibrationDuration = a.getInt(R.styleable.GlowPadView_vibrationDuration, 0);
		alwaysTrackFinger = a.getBoolean(R.styleable.GlowPadView_alwaysTrackFinger, false);
		a.recycle();

		if (targetsId != 0) {
			TypedArray array = getResources().obtainTypedArray(targetsId);
			for (int i = 0; i < array.length(); i++) {
				targets.add(array.getDrawable(i));
			}
			array.recycle();
		}
		if (inner <= 0) {
			inner = handle != null ? handle.getIntrinsicWidth() / 2f : 0;
		}
		innerRadius = inner > 0 ? inner : 30 * density;
		if (outer <= 0) {
			outer = outerRing != null ? outerRing.getIntrinsicWidth() / 2f : 0;
		}
		outerRadius = outer > 0 ? outer : 80 * density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pingPaint.setStyle(Paint.Style.STROKE);
		pingPaint.setStrokeWidth(2 * density);
		pingPaint.setColor(0xFFFFFFFF);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		this.listener = listener;
	}

	/** Sends one glowing wave out from the handle. */
	public void ping() {
		pingStart = SystemClock.uptimeMillis();
		invalidate();
	}

	/** Stops the wave and any pending final animation. */
	public void stop() {
		pingStart = -1;
		handler.removeCallbacks(finishFinalAnimation);
		finishing = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int targetSize = 0;
		for (Drawable d : targets) {
			if (d != null) {
				targetSize = Math.max(targetSize, Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight()));
			}
		}
		int size = (int) (2 * outerRadius) + targetSize + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	private float centerX() {
		return getWidth() / 2f;
	}

	private float centerY() {
		return getHeight() / 2f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (finishing) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float reach = alwaysTrackFinger ? outerRadius + snapMargin : innerRadius + snapMargin;
			if (Math.hypot(x - centerX(), y - centerY()) > reach) {
				return false;
			}
			grabbed = true;
			moved = false;
			downX = x;
			downY = y;
			moveHandle(x, y);
			if (vibrationDuration > 0) {
				((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrationDuration);
			}
			if (listener != null) {
				listener.onGrabbed(this, CENTER_HANDLE);
				listener.onGrabbedStateChange(this, CENTER_HANDLE);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (grabbed) {
				if (Math.hypot(x - downX, y - downY) > touchSlop) {
					moved = true;
				}
				moveHandle(x, y);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (grabbed) {
				moveHandle(x, y);
				int target = activeTarget;
				if (!moved) {
					target = 0;
				}
				release(target);
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (grabbed) {
				release(-1);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Puts the handle under the finger, no further out than the ring, and picks the nearest target. */
	private void moveHandle(float x, float y) {
		float dx = x - centerX();
		float dy = y - centerY();
		double dist = Math.hypot(dx, dy);
		if (dist > outerRadius) {
			dx *= outerRadius / dist;
			dy *= outerRadius / dist;
		}
		handleX = dx;
		handleY = dy;
		activeTarget = -1;
		if (dist > innerRadius) {
			// Targets go counter-clockwise from the right, as angles on screen (y grows down).
			double angle = Math.atan2(-dy, dx);
			if (angle < 0) {
				angle += 2 * Math.PI;
			}
			// Without target drawables the whole ring is one target, index 0.
			int count = Math.max(1, targets.size());
			double step = 2 * Math.PI / count;
			activeTarget = (int) Math.round(angle / step) % count;
		}
		invalidate();
	}

	private void release(int target) {
		grabbed = false;
		handleX = 0;
		handleY = 0;
		activeTarget = target;
		if (target >= 0 && listener != null) {
			listener.onTrigger(this, target);
		}
		if (listener != null) {
			listener.onReleased(this, CENTER_HANDLE);
			listener.onGrabbedStateChange(this, NO_HANDLE);
		}
		if (target >= 0) {
			finishing = true;
			handler.postDelayed(finishFinalAnimation, FINAL_ANIMATION_DURATION);
		} else {
			activeTarget = -1;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = centerX();
		float cy = centerY();
		if (outerRing != null) {
			drawCentered(canvas, outerRing, cx, cy, (int) (2 * outerRadius), (int) (2 * outerRadius));
		}
		if (pingStart >= 0) {
			long t = SystemClock.uptimeMillis() - pingStart;
			if (t < PING_DURATION) {
				float f = t / (float) PING_DURATION;
				pingPaint.setAlpha((int) (255 * (1 - f)));
				canvas.drawCircle(cx, cy, innerRadius + (outerRadius - innerRadius) * f, pingPaint);
				postInvalidateOnAnimation();
			} else {
				pingStart = -1;
			}
		}
		if (grabbed || finishing) {
			double step = targets.isEmpty() ? 0 : 2 * Math.PI / targets.size();
			for (int i = 0; i < targets.size(); i++) {
				Drawable d = targets.get(i);
				if (d == null || (finishing && i != activeTarget)) {
					continue;
				}
				d.setState(i == activeTarget ? new int[] { android.R.attr.state_enabled,
						android.R.attr.state_active, android.R.attr.state_focused }
						: new int[] { android.R.attr.state_enabled });
				float tx = cx + (float) (outerRadius * Math.cos(i * step));
				float ty = cy - (float) (outerRadius * Math.sin(i * step));
				drawCentered(canvas, d, tx, ty, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			}
		}
		if (handle != null && !finishing) {
			drawCentered(canvas, handle, cx + handleX, cy + handleY, handle.getIntrinsicWidth(),
					handle.getIntrinsicHeight());
		}
	}

	private static void drawCentered(Canvas canvas, Drawable d, float x, float y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		d.setBounds((int) (x - w / 2f), (int) (y - h / 2f), (int) (x + w / 2f), (int) (y + h / 2f));
		d.draw(canvas);
	}
}
