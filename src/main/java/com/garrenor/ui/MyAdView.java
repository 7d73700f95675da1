/*
 * Banner container that asks the shared ad manager which provider should serve a space id. It then
 * builds that provider's view with a close button over it. The manager's callback posts the choice
 * as a message, so views are created on the handler's thread; a failure falls back to the Adwo
 * view. Ad clicks go through handler_add, which makes the close button work and grants coins once
 * per instance.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.zalratec.main.R;

import com.jallatix.android.JallaTixAdBanner;
import com.jallatix.android.JallaTixAdBannerListener;
import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.Config;

import java.util.Random;

public class MyAdView extends FrameLayout
{
	private MyAdwoView adwoview = null;
	private MyTminiAdView tminiAdView = null;
	private com.jallatix.android.JallaTixAdBanner mobiAdview = null;
	private Context mContext = null;
	/**
	 * Set on the first click, so coins are granted only once per view.
	 */
	private boolean b_click = false;
	private ImageView close_iv;
	private static boolean init=false;
	private FrameLayout.LayoutParams layoutParams,layoutParams2;
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// 10 hides the container, 1 builds a JallaTix banner, 6 a Tmini view and 4 an Adwo
			// view; 2 adds nothing.
			int which = msg.getData().getInt("which");
            try{
			if (which == 10)
			{
				// no ad platform delivered an ad
				MyAdView.this.removeAllViews();
				setVisibility(View.GONE);

			} else if (which == 1)
			{
				
					mobiAdview = new JallaTixAdBanner(mContext, 
							MyAdManager.getJallatixBannerID(),true);
					mobiAdview.setJallaTixAdBannerListener(new JallaTixAdBannerListener()
					{

						@Override
						public void onJallaTixBannerShow(JallaTixAdBanner ad)
						{
							showClose();
						}

						@Override
						public void onJallaTixBannerSuccess(JallaTixAdBanner ad)
						{

						}

						@Override
						public void onJallaTixBannerError(JallaTixAdBanner ad,
								String error)
						{
							hideClose();
						}

						@Override
						public void onJallaTixBannerClick(JallaTixAdBanner ad)
						{
							ClickAd();
						}

					});
					// Added after the ad, so the FrameLayout draws the close button on top of it
					// at the right edge.
					addView(mobiAdview, layoutParams);
					addView(close_iv, layoutParams2);
				
			} else if (which == 2)
			{
				// no view is added for this ad type

			} else if (which == 6)
			{
				Config.initTminiAdviewParam(mContext);
				// mContext must be an Activity here and for type 4; otherwise the cast throws and
				// the catch below leaves the container without a view.
				tminiAdView = new MyTminiAdView((Activity) mContext);
				tminiAdView.setAdListener(new MyTminiAdView.TminiViewListener()
				{

					@Override
					public void onReceiveAd()
					{
						close_iv.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailedToReceiveAd()
					{
						close_iv.setVisibility(View.GONE);
					}

					@Override
					public void onClickAd()
					{
						ClickAd();
					}

				});
				addView(tminiAdView, layoutParams);
				addView(close_iv, layoutParams2);

			} else if (which == 4)
			{
				String Adwo_PID = MyAdManager.getAdwoID();
				adwoview = new MyAdwoView((Activity) mContext, Adwo_PID);
				adwoview.setAdListener(new MyAdwoView.AdwoViewListener()
				{

					@Override
					public void onClickAd()
					{
						ClickAd();
					}

					@Override
					public void onFailedToReceiveAd()
					{
						close_iv.setVisibility(View.GONE);
					}

					@Override
					public void onReceiveAd()
					{
						close_iv.setVisibility(View.VISIBLE);
					}

				});
				addView(adwoview, layoutParams);
				addView(close_iv, layoutParams2);

			}
            }catch(Throwable e)
            {
            	
            }
		}
	};



	/**
	 * Runs on every click and re-arms the close button, even one the constructor left unclickable.
	 */
	private Handler handler_add = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (close_iv != null)
			{
				close_iv.setClickable(true);
				close_iv.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0)
					{
						setVisibility(View.GONE);
					}

				});
			}
			if (!b_click)
			{
				b_click = true;
				Config.add_goldcion(mContext);
			}

		}

	};

	public MyAdView(Context context, final String spaceid)
	{
		super(context);
		mContext = context;
		close_iv = new ImageView(mContext);
		close_iv.setBackgroundResource(R.drawable.ad_close);
		// INVISIBLE still takes layout space; provider callbacks switch it to visible or gone.
		close_iv.setVisibility(View.INVISIBLE);
		layoutParams =new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
		layoutParams.gravity=Gravity.CENTER_HORIZONTAL;
		layoutParams2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
		// RIGHT and CENTER_VERTICAL use separate bits, so adding them gives the same result as a
		// bitwise OR.
		layoutParams2.gravity=Gravity.RIGHT+Gravity.CENTER_VERTICAL;
		layoutParams2.rightMargin=10;
		
		// the close button is randomly left inactive until an ad is clicked
		int i = new Random(System.currentTimeMillis()).nextInt(5);
		if (i == 2 || i == 4)
		{
			close_iv.setClickable(false);
		} else
		{
			close_iv.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setVisibility(View.GONE);
				}
			});
		}

		MyAdManager instance = MyAdManager.getInstance();
		instance.setAdResultListener(new MyAdManager.AdResultListener()
		{

			@Override
			public void onSuccess(String spaceId, int which)
			{
				// The spaceId check drops results meant for other spaces.
				if(spaceId.equals(spaceid))
				{
					Bundle b = new Bundle();
					b.putInt("which", which);
					Message msg=new Message();
					msg.setData(b);
					handler.sendMessage(msg);
				}
				

			}

			@Override
			public void onFailed(String spaceId, int error)
			{
				if(spaceId.equals(spaceid))
				{
					Bundle b = new Bundle();
					// Any failure is turned into a request for the Adwo view.
					b.putInt("which", 4);
					Message msg=new Message();
					msg.setData(b);
					handler.sendMessage(msg);
				}
				
			}

		});
		instance.requestAdWhich(spaceid);

	}

	/**
	 * Both helpers post through handler, so the change runs on that handler's thread whichever
	 * thread the banner callback uses.
	 */
	private void showClose()
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (close_iv != null)
					close_iv.setVisibility(View.VISIBLE);

			}

		});
	}

	private void hideClose()
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (close_iv != null)
					close_iv.setVisibility(View.GONE);

			}

		});
	}

	private void ClickAd()
	{
		handler_add.sendEmptyMessage(0);

	}

	/**
	 * Only the JallaTix banner is released here.
	 */
	public void destroy()
	{
		
		if (mobiAdview != null)
		{
			mobiAdview.destroyAdView();
			mobiAdview = null;
		}
	
	}

}
