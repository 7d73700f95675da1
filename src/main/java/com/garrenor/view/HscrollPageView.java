/*
 * Runs a looping banner carousel. It inflates a layout with a ViewPager and a RadioGroup
 * indicator, then builds one page and one radio button per FocusItem given to setData. Copies of
 * the last and first items are placed at the two ends of the page list, and the page change
 * listener jumps from those copies to the matching real page, so swiping wraps around. A Runnable
 * on a Handler advances the page every mBannerSwitchTime. It is rescheduled on attach and on every
 * page change, and removed on detach. Clicks route to screens by item type. dispatchTouchEvent
 * keeps the parent from stealing horizontal swipes that start inside the banner.
 */
package com.garrenor.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.zalratec.main.R;

import com.jallatix.android.JallaTixAdStatusListener;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.yuexinba.FocusItem;
import com.garrenor.yuexinba.RecommendInform;
import com.garrenor.yuexinba.RecommendPaper;
import com.garrenor.yuexinba.RecommendTheme;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

public class HscrollPageView extends RelativeLayout {

	private ArrayList<FocusItem> focusItems;
	private LayoutInflater layoutInflater;
	private ViewPager topAdsPager;
	private RadioGroup topAdsGroup;
	private Context context;
	private float mLastX;
	private float mLastY;
	private float x;
	private float y;
	private int mTouchSlop;
	private Point mLayoutPointFir;
	private Handler handler;
	private View rootView;
	private Runnable mPagerAction;
	private boolean isStartShowing = false;
	/**
	 * Auto-advance interval in milliseconds, 5000.
	 */
	private int mBannerSwitchTime = 5 * 1000;
	/**
	 * Holds size + 2 pages: a copy of the last item, the real items, then a copy of the first. The
	 * adapter serves pages from this list.
	 */
	private ArrayList<View> BannerViewItems = new ArrayList<View>();
	private ArrayList<Integer> indexs = new ArrayList<Integer>();
	private ArrayList<View> oViews = new ArrayList<View>();
	private int preIndex = -1;
	private boolean mIsChanged;
	/**
	 * The real page (1..size) to jump to once a scroll onto a wrap copy settles.
	 */
	private int pos = 1;
	private boolean flag=false;

	public HscrollPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}
	public HscrollPageView(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	

	public HscrollPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {

		layoutInflater = LayoutInflater.from(context);
		rootView = layoutInflater.inflate(R.layout.view_recommend_list_item_image,this);
		topAdsPager = (ViewPager) rootView.findViewById(R.id.top_ads_pager);
		topAdsGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
		ViewGroup.LayoutParams lp = topAdsPager.getLayoutParams();
		// The pager is 7/20 of the screen width tall; for example, 1080 px wide gives 378 px.
		lp.height = AppUtils.getScreenWidth(context) * 7 / 20;
		topAdsPager.setLayoutParams(lp);
		this.setBackgroundColor(getResources().getColor(R.color.white));
		this.setClickable(true);
		this.setFocusable(true);
		handler = new Handler();
		mLayoutPointFir = new Point();
		mLayoutPointFir.x = AppUtils.getScreenWidth(context);
		// Stores the banner height, which dispatchTouchEvent uses to decide whether a touch
		// started on the banner.
		mLayoutPointFir.y = AppUtils.getScreenWidth(context) * 7 / 20;
	}

	public void setData(Object object) {
		// The pages are rebuilt only for a different list object, so passing the same list again
		// after changing it does not refresh.
		if (object != null && object instanceof ArrayList<?>
				&& object != focusItems) {
			focusItems = (ArrayList<FocusItem>) object;
			refreshChildView();
		}
	}

	private void refreshChildView() {
		// A null or empty list leaves the pages already shown.
		if (focusItems == null || focusItems.size() == 0) {
			return;
		}

		int size = focusItems.size();

		// Pauses auto-advance while the pages are rebuilt; it is set again once the adapter and
		// listener are in place.
		isStartShowing = false;
		topAdsGroup.removeAllViews();
		topAdsPager.removeAllViews();
		BannerViewItems.clear();

		// the last item is prepended and the first appended so paging wraps around
		BannerViewItems.add(initPagerItem(focusItems.get(size - 1)));
		indexs.add(size - 1);
		// For 3 items the pages become [copy of 2, 0, 1, 2, copy of 0], with pager positions 0 to
		// 4.
		for (int i = 0; i < size; i++) {
			RadioButton tempButton = new RadioButton(context);
			tempButton.setButtonDrawable(R.drawable.btn_radio_holo_light);
			tempButton.setClickable(false);
			tempButton.setPadding(0, 0, AppUtils.dip2px(context, 4), 0);
 			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
 					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topAdsGroup.addView(tempButton, params);
			View view = initPagerItem(focusItems.get(i));
			oViews.add(view);
			BannerViewItems.add(view);
			indexs.add(i);
		}
		BannerViewItems.add(initPagerItem(focusItems.get(0)));
		indexs.add(0);
		topAdsPager.setAdapter(adsPagerAdapter);

		topAdsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// Continuing the 3-item example: position 4 (copy of 0) maps to pos 1, and
				// position 0 (copy of 2) maps to pos 3.
				if (BannerViewItems.size() > 1) {
					mIsChanged = true;
					if (position < 1) {
						position = size;
					} else if (position > size) {
						position = 1;
					}
					pos = position;
				}
				// Radio button i belongs to real page i + 1, so after mapping, position - 1 is
				// always a valid child index.
				topAdsGroup.check(topAdsGroup.getChildAt(position - 1).getId());

				// Any page change, manual or automatic, restarts the countdown, so a swipe delays
				// the next auto-advance by a full interval.
				handler.removeCallbacks(mPagerAction);
				handler.postDelayed(mPagerAction, mBannerSwitchTime);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (mIsChanged) {
						mIsChanged = false;
						// The jump is made without animation and only once scrolling is idle, so
						// the swap from a copy to its real page is not visible.
						topAdsPager.setCurrentItem(pos, false);
					}
				}
			}
		});

		if (mPagerAction == null) {
			// Created once and reused across refreshes; each run reschedules itself, so it fires
			// every mBannerSwitchTime until the view is detached.
			mPagerAction = new Runnable() {
				@Override
				public void run() {
					if (isStartShowing) {
						// The modulo keeps the index inside the page list; landing on the end copy
						// is then wrapped by the listener.
						int newindex = topAdsPager.getCurrentItem() + 1;
						topAdsPager.setCurrentItem(newindex
								% BannerViewItems.size());
					}
					handler.postDelayed(mPagerAction, mBannerSwitchTime);
				}
			};
		}
		isStartShowing = true;

		// Starts on position 1, the first real item, not on the leading copy.
		preIndex = 1;
		pos = 1;
		topAdsPager.setCurrentItem(preIndex);
		topAdsGroup.check(topAdsGroup.getChildAt(0).getId());
	}

	private void updateView(FocusItem banner, View bannerView) {

		ImageView imageView = (ImageView) bannerView.findViewById(R.id.imageview);
		// The tag is read back by mClickListener and by instantiateItem to rebind the page.
		bannerView.setTag(banner);
		bannerView.setOnClickListener(mClickListener);
		ImageDownLoader.loadImage(banner.getImgurl(), imageView,0);
		FrameLayout layoutAd = (FrameLayout) bannerView.findViewById(R.id.layout_ad);
		
		if (banner.mobiNativead != null) {
			banner.mobiNativead.setJallaTixAdStatusListener(new JallaTixAdStatusListener() {
				
				@Override
				public void updateAdStatus(int adId, int status) {
					// status == 3 表示广告被点击
					
					if (status == 3) {
						Config.add_goldcion(YueApplication.getAppContext());
					}
				}
			});

			// A View can have only one parent, and adding one that still has a parent throws
			// IllegalStateException, so the ad view is detached first.
			if (banner.mobiNativead.getParent() != null) {
				((ViewGroup) banner.mobiNativead.getParent())
						.removeView(banner.mobiNativead);
			}
			banner.mobiNativead.attachToView(layoutAd);
		} else if (banner.adwoNativead != null) {
			if (banner.adwoNativead.getParent() != null) {
				((ViewGroup) banner.adwoNativead.getParent())
						.removeView(banner.adwoNativead);
			}
			layoutAd.addView(banner.adwoNativead);
		} else {
			// A plain item clears any ad view left in this slot from earlier binding.
			layoutAd.removeAllViews();
		}

	}

	private View initPagerItem(FocusItem banner) {
		View bannerView = layoutInflater.inflate(R.layout.item_gallery, null);
		updateView(banner, bannerView);
		return bannerView;
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Types "1", "2" and "3" open a screen with the item id as the "id" extra and a slide
			// animation. Types "4", "5" and TYPE_MOBI_AD go through SwitchPage. Other types do
			// nothing.
			FocusItem item=(FocusItem) v.getTag();
			// Each branch casts context to Activity, so this view must be created with an Activity
			// context or a click throws ClassCastException.
			if (item.getType().equals("1")) {
				Intent intent = new Intent();
				intent.putExtra("id",item.getId());
				intent.setClass(context, RecommendTheme.class);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			} else if (item.getType().equals("3")) {
				Intent intent = new Intent();
				intent.putExtra("id",item.getId());
				intent.setClass(context, RecommendInform.class);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				
			} else if (item.getType().equals("2")) {
				Intent intent = new Intent();
				intent.putExtra("id",item.getId());
				intent.setClass(context, RecommendPaper.class);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}else if (item.getType().equals("4")) {
				SwitchPage.gotoBookDetail((Activity) context,item.getId());
			}else if (item.getType().equals("5")) {
				SwitchPage.gotoWebView((Activity) context,item.getId());
			}else if (item.getType().equals(FocusItem.TYPE_MOBI_AD)) {
				SwitchPage.goAppRecommendActivity((Activity) context,item.getId());
			}
		}
	};

	private PagerAdapter adsPagerAdapter = new PagerAdapter() {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return BannerViewItems.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			try {
				// The position is taken modulo the page count, as in instantiateItem.
				View view = BannerViewItems.get(position
						% BannerViewItems.size());
				topAdsPager.removeView(view);
			} catch (Exception e) {
			}
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The same View instance is reused for a position, so it is removed before adding in
			// case it is still a child. It is then rebound, which moves any shared ad view into
			// this page.
			View view = BannerViewItems.get(position % BannerViewItems.size());
			((ViewPager) container).removeView(view);
			((ViewPager) container).addView(view);

			if (view.getTag() != null && view.getTag() instanceof FocusItem) {
				updateView((FocusItem) view.getTag(), view);
			}

			return view;
		}

	};
	  
	  
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// mPagerAction exists only after the first refreshChildView, so attaching before any data
		// schedules nothing.
		if (mPagerAction != null) {
			handler.removeCallbacks(mPagerAction);
			handler.postDelayed(mPagerAction, mBannerSwitchTime);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the callbacks stops the self-rescheduling Runnable so the Handler no longer
		// posts it after the view leaves the window.
		handler.removeCallbacks(mPagerAction);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Interception is managed only when there are items; otherwise events pass straight to
		// super.
		if((focusItems!=null)&&(focusItems.size()>0))
		{
		int action = ev.getAction() & MotionEvent.ACTION_MASK;//获取事件值
		
		 x = ev.getX();
		 y = ev.getY();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// Only a press within the banner's height, measured from this view's top, claims
				// the gesture from the parent.
				if(y<= mLayoutPointFir.y)
				{
					
		            flag = true;
		            mLastY = ev.getY();
		            mLastX = ev.getX();
		            this.getParent().requestDisallowInterceptTouchEvent(true);
				}
	            break;
			case MotionEvent.ACTION_MOVE:
	            // a mostly vertical move hands the gesture back to the parent
	            int halfScrollX = (int) (x - mLastX);	            
				int halfScrollY = (int) (y - mLastY);
	            // The gesture goes back to the parent only when the vertical travel exceeds
	            // mTouchSlop and exceeds the horizontal travel. For example, dx 10 and dy 30
	            // release it, while dx 40 and dy 30 keep it.
	            if (flag && Math.abs(halfScrollY)> mTouchSlop && Math.abs(halfScrollY) > Math.abs(halfScrollX))
	            {
	            	flag=false;
	            	this.getParent().requestDisallowInterceptTouchEvent(false);
	            	
	            }
	            break;
		}
		}
		 // Every event still reaches the normal dispatch, so the pager and click handling see it
		 // whatever happened above.
		 return super.dispatchTouchEvent(ev);
	}

}
