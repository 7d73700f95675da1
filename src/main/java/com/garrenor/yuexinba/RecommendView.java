/*
 * Builds a book recommendation page as one inflated view: a loading/retry overlay, an expandable
 * list with three fixed book groups, a swiping focus banner as the list header and an ad view as
 * its footer. initData starts the load once: handler_get_data shows the overlay and fetches on a
 * pool thread, then posts the result to handlerUpdateListview on the main thread. That handler
 * refills the shared lists in place and queues the banner, editor-page and hide-loading handlers.
 * The groups hold those same list objects, so expandAllGroup only has to notify the adapter. Group
 * taps page the editor picks or call MoreListener, and child taps open BookDetail.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.jallatix.android.JallaTixAdNative;
import com.garrenor.ad.ADInfo;
import com.garrenor.ad.AdwoFocusAdManager;
import com.garrenor.ad.JallatixNativeAdManager;
import com.garrenor.data.DataManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.MyAdView;
import com.garrenor.view.HscrollPageView;
import com.sixth.adwoad.NativeAdView;

import java.util.ArrayList;

public class RecommendView {
	private Context mContext;

	private View view;
	private RelativeLayout wait;
	private LinearLayout layout_loading;
	private LinearLayout layout_empty_show;

	private ExpandableListView listView;
	private HscrollPageView hscrollPageView;

	/**
	 * Editor page counter: each tap on the editor group adds one and it is never reset, so a
	 * reload keeps showing the current page; handler_update_editor wraps it.
	 */
	private int recommend_editor_pageid = 0;

	/**
	 * Holds the three groups in the order the constructor adds them, so a groupPosition from a
	 * click indexes it directly.
	 */
	private ArrayList<ExpandGroup> arrayList;
	private ArrayList<FocusItem> arraylist_recommend_top;
	private ArrayList<RecommendBookInfo> arraylist_recommend_editor;
	private ArrayList<RecommendBookInfo> arraylist_recommend_bayou;
	private ArrayList<RecommendBookInfo> arraylist_guess_like;
	/**
	 * The full editor list from the last load; arraylist_recommend_editor holds only the visible
	 * three-item slice of it.
	 */
	private ArrayList<RecommendBookInfo> arraylist_recommend_editor_total;

	private RecommendExpandListAdapter adapter;

	private MoreListener moreListener = null;

	private RelativeLayout layout_ad = null;
	private MyAdView adview = null;

	/**
	 * Set by the first initData so that the load and the ad view happen only once.
	 */
	private boolean init = false;

	/**
	 * Called when the header of the group with type id 2 is tapped.
	 */
	public interface MoreListener {
		public void more();
	}

	/**
	 * Puts at most one ad at the front of the focus items. JallaTix is tried only when Adwo has no
	 * native view or no info; an Adwo ad with an empty image URL still blocks JallaTix and adds
	 * nothing.
	 */
	private Handler handler_recommend_top = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Set whenever Adwo returns both a view and info, even when no item was added.
			boolean hasAdwoAd = false;

			NativeAdView adwoNativeAd = AdwoFocusAdManager.getInstance()
					.getNativeAd();
			ADInfo adInfo = AdwoFocusAdManager.getInstance().getAdInfo();
			if (adwoNativeAd != null && adInfo != null) {
				String imgUrl = adInfo.img;
				if (!TextUtils.isEmpty(imgUrl)) {
					FocusItem item = new FocusItem(imgUrl,
							FocusItem.TYPE_ADWO_AD, "");
					item.adwoNativead = adwoNativeAd;
					arraylist_recommend_top.add(0, item);
				}

				hasAdwoAd = true;
			}

			if (!hasAdwoAd) { // 加载MobiSageAd
				JallaTixAdNative nativeAd = JallatixNativeAdManager
						.getInstance(mContext).getRamdomNativeAd();
				if (nativeAd != null) {
					String imgUrl = JallatixNativeAdManager
							.getNativeAdImgUrl(nativeAd);
					if (!TextUtils.isEmpty(imgUrl)) {
						String id = JallatixNativeAdManager.getNativeAdId(nativeAd)
								+ "";
						FocusItem item = new FocusItem(imgUrl,
								FocusItem.TYPE_MOBI_AD, id);
						item.mobiNativead = nativeAd;
						arraylist_recommend_top.add(0, item);
					}
				}
			}

			// The banner rebuilds only for a list it has not been handed before, so each refresh
			// hands it a copy.
			hscrollPageView.setData(new ArrayList<FocusItem>(arraylist_recommend_top));
		}

	};

	/**
	 * Shows one page of three editor picks from the total list. The page id only grows, so it is
	 * wrapped into four pages: pageid 5 gives 5 % 4 = 1, then 1 * 3 = 3, showing items 3, 4 and 5.
	 * With fewer than twelve items the index wraps on the list size, so a page is never cut short.
	 */
	private Handler handler_update_editor = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				listView.setVisibility(View.INVISIBLE);
				Bundle b = msg.getData();
				int pageid = b.getInt("pageid");
				pageid %= 4;
				pageid *= 3;
				arraylist_recommend_editor.clear();
				int total = arraylist_recommend_editor_total.size();
				// With total 2 and pageid 1 the range is 3 to 4, giving 3 % 2 = 1 and 4 % 2 = 0,
				// so items 1 and 0 are shown.
				for (int i = pageid; i < pageid + Math.min(3, total); i++) {
					arraylist_recommend_editor
							.add(arraylist_recommend_editor_total.get(i % total));
				}
				expandAllGroup();
				listView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The lists are already refilled by handlerUpdateListview, so this only refreshes the adapter
	 * and expands the groups again.
	 */
	private Handler handler_update_bayou = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			listView.setVisibility(View.INVISIBLE);
			expandAllGroup();
			listView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Replaces the spinner with the empty panel inside the overlay; its retry text sends
	 * handler_get_data again.
	 */
	private Handler handler_get_data_fail = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_loading.setVisibility(View.GONE);
			wait.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.VISIBLE);
		}

	};

	private Handler handler_hide_loading = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			wait.setVisibility(View.GONE);
		}

	};

	/**
	 * Runs on the main thread and may run twice per load, once for cached data and once for newer
	 * network data. The follow-up handlers are queued on the same looper, so they run after this
	 * method returns and in the order they are sent.
	 */
	private Handler handlerUpdateListview = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DataManager.RecommendDataGroup data = (DataManager.RecommendDataGroup) msg.obj;
			// Clearing the top list also drops any ad item added before, so each refresh holds at
			// most one ad.
			arraylist_recommend_top.clear();
			arraylist_recommend_editor_total.clear();
			arraylist_recommend_editor.clear();
			arraylist_recommend_bayou.clear();
			arraylist_guess_like.clear();
			arraylist_recommend_top.addAll(data.recommendTop);
			arraylist_recommend_editor_total.addAll(data.recommendEditor);
			arraylist_recommend_bayou.addAll(data.recommendBayou);
			arraylist_guess_like.addAll(data.guessLike);

			handler_recommend_top.sendEmptyMessage(0);
			handler_update_bayou.sendEmptyMessage(0);
			// With no editor picks the visible editor list stays empty from the clear above.
			if (arraylist_recommend_editor_total.size() > 0) {
				Message msg2 = handler_update_editor.obtainMessage();
				Bundle b2 = new Bundle();
				b2.putInt("pageid", recommend_editor_pageid);
				msg2.setData(b2);
				msg2.sendToTarget();
			}
			handler_hide_loading.sendEmptyMessage(0);
		}
	};

	private Handler handler_get_data = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			wait.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					// One-element array used as an out-parameter that DataManager sets to report
					// whether the data came from the network.
					boolean[] isFromNet = new boolean[1];
					DataManager.RecommendDataGroup data = DataManager
							.getRecommendData(Long.MAX_VALUE, isFromNet, 3);
					if (data != null && data.isValid()) {
						Message msg = handlerUpdateListview.obtainMessage();
						msg.obj = data;
						msg.sendToTarget();
					} else if (isFromNet[0]) {
						handler_get_data_fail.sendEmptyMessage(0);
					}

					// cached data was used, so refresh from the network if older than half an hour
					if (isFromNet[0] == false) {
						isFromNet = new boolean[1];
						data = DataManager.getRecommendData(1800000L,
								isFromNet, 1);
						// Posted only when this second result really came from the network, so
						// cached data is not applied a second time.
						if (data != null && data.isValid() && isFromNet[0]) {
							Message msg = handlerUpdateListview.obtainMessage();
							msg.obj = data;
							msg.sendToTarget();
						}
					}
				}
			});
		}
	};

	/**
	 * ctx must be an Activity, because it is cast for the inflater and for
	 * overridePendingTransition. The banner header is added before setAdapter.
	 */
	public RecommendView(Context ctx) {
		mContext = ctx;
		view = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.page_recommend, null);
		wait = (RelativeLayout) view.findViewById(R.id.wait);
		layout_loading = (LinearLayout) wait.findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout) wait.findViewById(R.id.empty_show);
		listView = (ExpandableListView) view.findViewById(R.id.recommend_lv);

		hscrollPageView = new HscrollPageView(mContext);
		listView.addHeaderView(hscrollPageView);

		arrayList = new ArrayList<ExpandGroup>();
		arraylist_recommend_top = new ArrayList<FocusItem>();
		arraylist_recommend_editor = new ArrayList<RecommendBookInfo>();
		arraylist_recommend_bayou = new ArrayList<RecommendBookInfo>();
		arraylist_guess_like = new ArrayList<RecommendBookInfo>();
		arraylist_recommend_editor_total = new ArrayList<RecommendBookInfo>();

		TextView retry_tv = (TextView) wait.findViewById(R.id.retry_tv);
		retry_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler_get_data.sendEmptyMessage(0);
			}
		});

		// The last argument is the type id that the group-click switch reads: 1 pages the editor
		// picks, 2 calls MoreListener, and 3 matches no case.
		TitleGroup tmp = new TitleGroup(R.drawable.ic_editor_recommend,
				"小编推荐", "下一批", 1);
		ExpandGroup group = new ExpandGroup();
		group.setTitleGroup(tmp);
		// The group keeps this list object itself, so later clear and addAll calls show up without
		// building new groups.
		group.setBookList(arraylist_recommend_editor);
		arrayList.add(group);

		tmp = new TitleGroup(R.drawable.ic_popularity_recommend, "吧友推荐", "更多", 2);
		group = new ExpandGroup();
		group.setTitleGroup(tmp);
		group.setBookList(arraylist_recommend_bayou);
		arrayList.add(group);

		tmp = new TitleGroup(R.drawable.ic_guess_you_like, "猜你喜欢", "下一批", 3);
		tmp.setShowMore(false);
		group = new ExpandGroup();
		group.setTitleGroup(tmp);
		group.setBookList(arraylist_guess_like);
		arrayList.add(group);

		adapter = new RecommendExpandListAdapter(mContext, listView, arrayList);
		listView.setDivider(mContext.getResources().getDrawable(
				R.drawable.devider_line));
		listView.setAdapter(adapter);

		layout_ad = new RelativeLayout(mContext);
		layout_ad.setBackgroundColor(mContext.getResources().getColor(
				R.color.item_color_grey));
		listView.addFooterView(layout_ad);

		// Returning true consumes every group tap, so a tap never collapses a group;
		// expandAllGroup keeps them all open.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				try {
					ExpandGroup group = arrayList.get(groupPosition);
					TitleGroup titleGroup = group.getTitleGroup();
					switch (titleGroup.getTypeId()) {
					case 1:
						recommend_editor_pageid++;
						Message msg2 = handler_update_editor.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("pageid", recommend_editor_pageid);
						msg2.setData(b2);
						msg2.sendToTarget();
						break;
					case 2:
						if (moreListener != null) {
							moreListener.more();
						}
						break;
					}
				} catch (Exception e) {
				}
				return true;
			}
		});

		// Clicks whose position no longer matches the current lists end in the caught exception
		// and do nothing.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				try {
					ExpandGroup group = arrayList.get(groupPosition);
					RecommendBookInfo item = group.getBookList().get(
							childPosition);
					Intent intent = new Intent();
					intent.putExtra("bookid", item.getId());
					intent.setClass(mContext, BookDetail.class);
					mContext.startActivity(intent);
					((Activity) mContext).overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				} catch (Exception e) {
				}
				return true;
			}
		});
	}

	/**
	 * Call after construction; calls after the first do nothing. The ad view goes into the footer
	 * layout that the constructor added.
	 */
	public void initData() {
		if (init == false) {
			init = true;
			handler_get_data.sendEmptyMessage(0);
			adview = new MyAdView(mContext, "10003");
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout_ad.addView(adview, param);
		}
	}

	public void setMoreListener(MoreListener l) {
		moreListener = l;
	}

	/**
	 * Refreshes the adapter, then expands every group so refilled groups stay open.
	 */
	private void expandAllGroup() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		int count = arrayList.size();
		for (int i = 0; i < count; i++) {
			listView.expandGroup(i);
		}
	}

	public View GetView() {
		return view;
	}

	/**
	 * Releases the ad view only if initData has created it.
	 */
	public void destroy() {
		if (adview != null) {
			adview.destroy();
		}
	}
}
