/* Stand-in for the Jallatix ad SDK: no network, no real ads; it shows plain ads of its own (a title and a blank image) and calls its listeners back. */
package com.jallatix.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * One native ad of its own: a title, a description and a blank image. The view is a small "Ad" tag
 * laid over the app's own drawing of the ad that takes no taps: the app's own views take theirs, and
 * when neither the group nor a view above it handles clicks, a tap on the group is a click. The
 * first click (a tap or performClick) reports status 3; a click on an ad already clicked reports nothing.
 */
public class JallaTixAdNative extends TextView {
	/** Status of an ad not clicked yet. */
	private static final int STATE_NEW = 5;
	/** Status of a clicked ad. */
	private static final int STATE_CLICKED = 3;

	private final int adId;
	private final String title;
	private final String image;
	private int state = STATE_NEW;
	private JallaTixAdStatusListener statusListener;

	JallaTixAdNative(Context context, int adId, String title, String image) {
		super(context);
		this.adId = adId;
		this.title = title;
		this.image = image;
		setText("Ad");
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.BOTTOM | Gravity.RIGHT);
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getLogo() {
		return image;
	}

	public String getDesc() {
		return "A plain ad of the stand-in SDK";
	}

	public double getStar() {
		return 4.0;
	}

	public int getPeople() {
		return 1000 + adId;
	}

	public Integer getState() {
		return state;
	}

	public int getAdId() {
		return adId;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (state == STATE_CLICKED) {
			return true;
		}
		state = STATE_CLICKED;
		if (statusListener != null) {
			statusListener.updateAdStatus(adId, state);
		}
		return true;
	}

	public void attachToView(ViewGroup group) {
		detachFromView();
		group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		for (ViewParent p = group; p instanceof View; p = p.getParent()) {
			if (((View) p).hasOnClickListeners()) {
				return;
			}
		}
		group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performClick();
			}
		});
	}

	public void detachFromView() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void setJallaTixAdStatusListener(JallaTixAdStatusListener listener) {
		statusListener = listener;
	}
}
