/*
 * Shows a banner slot that starts with an Adwo banner and a close image, then asks the MyAdManager
 * from getInstance which provider to use for spaceid and rebuilds its children when the answer
 * comes back. Manager results become Bundle messages for handler, which adds a MyTminiAdView or
 * JallaTix banner, hides the whole view, or keeps the current banner. Every provider's click
 * callback goes through ClickAd, whose handler makes the close image work and grants a one-time
 * coin reward. Call destroy when done so the manager listener and queued messages are dropped.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.zalratec.main.R;

import com.jallatix.android.JallaTixAdBanner;
import com.jallatix.android.JallaTixAdBannerListener;
import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.Config;

import java.util.Random;

/*
 * 广告组件2, 默认使用adwo, 如没展示, 展示获取到的广告商
 */
public class MyAdView2 extends FrameLayout {

	private MyAdwoView adwoview = null;
	private MyTminiAdView tminiAdView = null;
	private JallaTixAdBanner mobiAdview = null;
	private Context mContext = null;
	private boolean b_click = false;
	private ImageView close_iv;
	private FrameLayout.LayoutParams layoutParams;
	private FrameLayout.LayoutParams layoutParams2;

	/**
	 * Created in a field initializer, so it binds to the thread that constructs the view, and
	 * manager results posted here change views on that thread. The which key picks the layout: 10
	 * hides this view, 1 and 3 keep the constructor's Adwo banner, and 2, 4 and 8 rebuild the
	 * children.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int which = msg.getData().getInt("which");
			// Any failure while swapping banners is swallowed, leaving whatever children were
			// already added.
			try {
				if (which == 10) {
					MyAdView2.this.setVisibility(View.GONE);
				} else if (which == 1) {
					// keep the adwo banner
				} else if (which == 2) {
					// Children are cleared and re-added so the new banner stacks above adwoview in
					// the FrameLayout and close_iv stays on top of both.
					removeAllViews();
					Config.initTminiAdviewParam(mContext);
					tminiAdView = new MyTminiAdView((Activity) mContext);
					tminiAdView
							.setAdListener(new MyTminiAdView.TminiViewListener() {
								@Override
								public void onClickAd() {
									ClickAd();
								}

								@Override
								public void onFailedToReceiveAd() {
									tminiAdView.setVisibility(View.GONE);
								}

								@Override
								public void onReceiveAd() {
									close_iv.setVisibility(View.VISIBLE);
									tminiAdView.setVisibility(View.VISIBLE);
								}
							});

					addView(adwoview, layoutParams);
					addView(tminiAdView, layoutParams);
					addView(close_iv, layoutParams2);
				} else if (which == 3) {
					// nothing to switch to
				} else if (which == 4) {
					// Same JallaTix setup as branch 8, but the Adwo banner stays underneath;
					// JallaTix show and error events drive the close image through showClose and
					// hideClose.
					removeAllViews();
					mobiAdview = new JallaTixAdBanner(mContext,
							MyAdManager.getJallatixBannerID(), true);
					mobiAdview
							.setJallaTixAdBannerListener(new JallaTixAdBannerListener() {

								@Override
								public void onJallaTixBannerShow(
										JallaTixAdBanner bannerObject) {
									showClose();
								}

								@Override
								public void onJallaTixBannerSuccess(
										JallaTixAdBanner bannerObject) {
								}

								@Override
								public void onJallaTixBannerError(
										JallaTixAdBanner bannerObject,
										String errorCode) {
									hideClose();
								}

								@Override
								public void onJallaTixBannerClick(
										JallaTixAdBanner bannerObject) {
									ClickAd();
								}
							});
					addView(adwoview, layoutParams);
					addView(mobiAdview, layoutParams);
					addView(close_iv, layoutParams2);
				} else if (which == 8) {
					// Unlike branch 4, adwoview is not re-added, so only the JallaTix banner and
					// the close image remain.
					removeAllViews();
					mobiAdview = new JallaTixAdBanner(mContext,
							MyAdManager.getJallatixBannerID(), true);
					mobiAdview
							.setJallaTixAdBannerListener(new JallaTixAdBannerListener() {

								@Override
								public void onJallaTixBannerShow(
										JallaTixAdBanner bannerObject) {
									showClose();
								}

								@Override
								public void onJallaTixBannerSuccess(
										JallaTixAdBanner bannerObject) {
								}

								@Override
								public void onJallaTixBannerError(
										JallaTixAdBanner bannerObject,
										String errorCode) {
									hideClose();
								}

								@Override
								public void onJallaTixBannerClick(
										JallaTixAdBanner bannerObject) {
									ClickAd();
								}
							});
					addView(mobiAdview, layoutParams);
					addView(close_iv, layoutParams2);
				}
			} catch (Throwable e) {
			}
		}
	};
	
	public MyAdView2(final Context context, final String spaceid) {
		super(context);
		mContext = context;

		close_iv = new ImageView(context);
		close_iv.setBackgroundResource(R.drawable.ad_close);
		close_iv.setVisibility(View.INVISIBLE);
		layoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams2 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layoutParams2.rightMargin = 10;

		// nextInt(10) yields 0 to 9, so values 3 and 6 give a 2 in 10 chance that the close image
		// starts unclickable until handler_add enables it after the first ad click.
		int i = new Random(System.currentTimeMillis()).nextInt(10);
		if (i == 3 || i == 6) {
			close_iv.setClickable(false);
		} else {
			close_iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MyAdView2.this.setVisibility(View.GONE);
				}
			});
		}
		// If the Adwo setup throws, the view starts with neither adwoview nor close_iv attached.
		try {
			String Adwo_PID = MyAdManager.getAdwoID();
			adwoview = new MyAdwoView(mContext, Adwo_PID);
			adwoview.setAdListener(new MyAdwoView.AdwoViewListener() {
				public void onClickAd() {
					ClickAd();
				}

				public void onFailedToReceiveAd() {
					adwoview.setVisibility(View.GONE);
				}

				public void onReceiveAd() {
					close_iv.setVisibility(View.VISIBLE);
					adwoview.setVisibility(View.VISIBLE);
				}
			});
			addView(adwoview, layoutParams);
			addView(close_iv, layoutParams2);
		} catch (Throwable e) {
		}

		MyAdManager adManager = MyAdManager.getInstance();
		// The listener is set before requestAdWhich so a result delivered during the request is
		// not missed; results for other space ids are ignored.
		adManager.setAdResultListener(new MyAdManager.AdResultListener() {
			@Override
			public void onSuccess(String sid, int which) {
				if (sid.equals(spaceid)) {
					Bundle bd = new Bundle();
					bd.putInt("which", which);
					Message msg = new Message();
					msg.setData(bd);
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailed(String sid, int result) {
				// Every failure is reported as which 3, which leaves the Adwo banner in place.
				if (sid.equals(spaceid)) {
					Bundle bd = new Bundle();
					bd.putInt("which", 3);
					Message msg = new Message();
					msg.setData(bd);
					handler.sendMessage(msg);
				}
			}
		});
		adManager.requestAdWhich(spaceid);
	}

	/**
	 * 点击积分
	 */
	private Handler handler_add = new Handler() {

		// Instance field initializers run before the constructor body whatever their textual
		// order, so this handler exists before any ad callback can reach ClickAd. b_click limits
		// the coin grant to once per view instance, and reset does not clear it.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (close_iv != null) {
				close_iv.setClickable(true);
				close_iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyAdView2.this.setVisibility(View.GONE);
					}
				});
			}
			if (!b_click) {
				b_click = true;
				Config.add_goldcion(mContext);
			}
		}
	};

	private void ClickAd() {
		handler_add.sendEmptyMessage(0);
	}

	/**
	 * close_iv stays GONE until a provider's receive or show event makes it visible again.
	 */
	public void reset() {
		if (close_iv != null) {
			close_iv.setVisibility(View.GONE);
		}
		this.setVisibility(View.VISIBLE);
	}

	/**
	 * 销毁
	 */
	public void destroy(){
		// Only the JallaTix banner gets an explicit destroy call; the Adwo and Tmini views are
		// just detached by removeAllViews.
		if(mobiAdview != null){
			mobiAdview.destroyAdView();
			mobiAdview = null;
		}
		MyAdManager.getInstance().setAdResultListener(null);
		// Drops pending which messages and queued close-image runnables so nothing rebuilds
		// children after teardown; handler_add is not cleared.
		handler.removeCallbacksAndMessages(null);
		removeAllViews();
	}
	
	private void showClose() {
		// Posted runnables run directly and bypass handleMessage, so they never reach the which
		// switch; posting moves the visibility change onto the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (close_iv != null) {
					close_iv.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void hideClose() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (close_iv != null) {
					close_iv.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent paramMotionEvent) {
		// Touches on this container are also handed to adwoview so its tap tracking sees them.
		if (adwoview != null) {
			adwoview.onTouchEvent(paramMotionEvent);
		}
		return super.onTouchEvent(paramMotionEvent);
	}
}
