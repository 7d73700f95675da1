/*
 * Wraps every subclass layout inside a SlideOutFrameLayout so a swipe can close the screen.
 * setContentView inflates a base frame, inflates the requested layout into its ViewStub, and, when
 * defaultDisableOldSlide is true, enables slide-back with this activity as the listener. The
 * swipe, the back key and the title-bar back button all end in finish with the same right-push
 * animation.
 */
package com.garrenor.yuexinba;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.zalratec.main.R;

import com.garrenor.ui.SlideOutFrameLayout;

public class SlideActivity extends CommonActivity implements SlideOutFrameLayout.SlideBackObserver {
	View mCustmPanel;
	private SlideOutFrameLayout mInsideMsgViewContent = null;
	/**
	 * When true, setContentView enables slide-back; a subclass must change it before calling
	 * setContentView for it to take effect.
	 */
	protected boolean defaultDisableOldSlide = true;

	/**
	 * 重写setContentView并设为final，子类不能覆盖该方法，
	 * 因为要在真正的内容外面包一层SlideOutFrameLayout
	 */
	@Override
	public final void setContentView(int layoutResID) {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.activity_frame_base_content, null);

		// 把内容插入到基础布局中
		mInsideMsgViewContent = (SlideOutFrameLayout) rootView
				.findViewById(R.id.frame_base_activity_content);

		ViewStub custmViewStub = (ViewStub) mInsideMsgViewContent
				.findViewById(R.id.customPanel);
		custmViewStub.setLayoutResource(layoutResID);
		// Inflating the stub replaces it in the hierarchy; the resulting view is kept in
		// mCustmPanel.
		mCustmPanel = custmViewStub.inflate();

		if (defaultDisableOldSlide) {
			mInsideMsgViewContent.enableSlideBack();
			mInsideMsgViewContent.setOnSlideBackListener(this);
		}
		// Passes the View overload to the superclass, so the final int overload above is not
		// re-entered.
		super.setContentView(rootView);
	}

	@Override
	public void onSlideBack() {
		this.finish();
		this.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}


	/**
	 * Assumes the layout contains both back-button ids; if either is missing, findViewById returns
	 * null and setting the listener throws.
	 */
	protected void initTitleBack() {
		final Button btn_back = (Button) this
				.findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SlideActivity.this.finish();
				SlideActivity.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		final LinearLayout layout_btn_back = (LinearLayout) this
				.findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the surrounding layout forwards to the button, so both share one close
				// handler.
				btn_back.performClick();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		onSlideBack();
	}

}
