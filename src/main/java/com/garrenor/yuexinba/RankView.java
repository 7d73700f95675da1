/*
 * Builds a two-tab ranking screen from the page_rank layout and fills each tab with pages of books
 * fetched on a thread pool. The left tab pages through URLs from UrlBuilder.makeGetBookByDownload
 * and the right tab through makeGetBookByIntroduce. The first time a tab is shown, its get-data
 * handler shows a loading panel and starts a worker that fetches and parses one page, then posts
 * to an update handler on the UI thread. The first post builds the adapter, footer, click listener
 * and scroll listener; later posts merge staged rows. Scrolling to the bottom loads the next page,
 * footer handlers report progress, and the following page is prefetched into FsCache.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyAdView;
import com.garrenor.ui.MyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct with an Activity on the UI thread, attach GetView() to a parent, call initData() to
 * open the first tab, and call destroy() when the screen goes away.
 */
public class RankView
{

	private Context mContext = null;
	private Button btn_left = null;
	private Button btn_right = null;
	private LinearLayout layout_left = null;
	private LinearLayout layout_right = null;
	private MyListView listview_left = null;
	private MyListView listview_right = null;
	private BookListBaseAdapter2 adapter_left = null;
	private BookListBaseAdapter2 adapter_right = null;
	private LinearLayout layout_left_show = null, layout_right_show = null;
	/**
	 * Each flag turns true on the first switch to its tab, so the initial fetch is queued once;
	 * after a failed first load, only the retry text can ask again.
	 */
	private boolean showLeftOnce = false;
	private boolean showRightOnce = false;
	/**
	 * The next page number to request for each tab. Numbering starts at 1 and rises only after an
	 * errCode 0 response, so a failed or unparsable page is asked for again at the same number.
	 */
	private int left_pageid = 1, right_pageid = 1;
	/**
	 * These stay false until a page has loaded. A page with exactly 20 items sets them true, and
	 * each scroll listener loads more only while its flag is true.
	 */
	private boolean left_data_more = false, right_data_more = false;
	private RelativeLayout layout_left_wait = null, layout_right_wait = null;
	private TextView retry_tv_left = null, retry_tv_right = null;
	private LinearLayout layout_loading_left = null, layout_loading_right = null;
	private LinearLayout layout_left_empty_show = null, layout_right_empty_show = null;
	/**
	 * lock_left and lock_right keep one scroll worker per tab running at a time. The _ui locks
	 * guard the merge of staged rows into the adapter's list, which happens on the UI thread.
	 */
	private Object lock_left = null, lock_left_ui = null;
	private Object lock_right = null, lock_right_ui = null;
	/**
	 * Rows from scroll loads are staged here by the worker thread. The update handler then moves
	 * them into the adapter-backed lists below, so the lists the adapters read change only on the
	 * UI thread.
	 */
	private ArrayList<BookItem> arraylist_left_temp = null;
	private ArrayList<BookItem> arraylist_right_temp = null;
	private ArrayList<BookItem> arraylist_left = null;
	private ArrayList<BookItem> arraylist_right = null;

	private LinearLayout mFooterLinearLayoutLeft;
	private ProgressBar mFooterProgressBarLeft;
	private TextView mFooterTextViewLeft;
	private LinearLayout mFooterLinearLayoutRight;
	private ProgressBar mFooterProgressBarRight;
	private TextView mFooterTextViewRight;
	/**
	 * These are the message codes for the footer handlers. The scroll workers send the literal 1,
	 * which equals DATA_GETTING, to start the loading display.
	 */
	private final int DATA_GETTING = 1;
	/**
	 * onScroll writes these on the UI thread and onScrollStateChanged reads them to tell whether
	 * the bottom row is on screen.
	 */
	private int left_last_visible;
	private int left_total_item;
	private int right_last_visible;
	private int right_total_item;
	private final int DATA_GET_SUC = 2;
	private final int DATA_GET_FAIL = 3;
	private final int DATA_NO_MORE = 4;
	private final int HIDE = 5;
	private MyAdView adview_left = null;

	private View view;

	/**
	 * This flag makes initData a one-time call.
	 */
	private boolean init = false;

	/**
	 * The context is cast to Activity, so it must be one. The field-initialised Handlers take the
	 * Looper of the constructing thread, so construction belongs on the UI thread. Both footers
	 * start INVISIBLE and detached; each is added to its list only when that list's adapter is
	 * first created.
	 */
	public RankView(Context context)
	{
		mContext = context;
		view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.page_rank, null);
		btn_left = (Button) view.findViewById(R.id.left_button);
		btn_right = (Button) view.findViewById(R.id.right_button);
		layout_left = (LinearLayout) view.findViewById(R.id.layout_left);
		layout_right = (LinearLayout) view.findViewById(R.id.layout_right);
		layout_left_show = (LinearLayout) view.findViewById(R.id.layout_left_show);
		layout_right_show = (LinearLayout) view.findViewById(R.id.layout_right_show);
		listview_left = (MyListView) view.findViewById(R.id.left_lv);
		listview_right = (MyListView) view.findViewById(R.id.right_lv);
		layout_left_wait = (RelativeLayout) view.findViewById(R.id.layout_left_wait);
		layout_right_wait = (RelativeLayout) view.findViewById(R.id.layout_right_wait);
		retry_tv_left = (TextView) layout_left_wait.findViewById(R.id.retry_tv);
		retry_tv_right = (TextView) layout_right.findViewById(R.id.retry_tv);
		layout_loading_left = (LinearLayout) layout_left_wait.findViewById(R.id.layout_loading);
		layout_loading_right = (LinearLayout) layout_right_wait.findViewById(R.id.layout_loading);
		layout_left_empty_show = (LinearLayout) layout_left_wait.findViewById(R.id.empty_show);
		layout_right_empty_show = (LinearLayout) layout_right_wait.findViewById(R.id.empty_show);

		lock_right = new Object();
		lock_right_ui = new Object();
		lock_left = new Object();
		lock_left_ui = new Object();

		arraylist_left = new ArrayList<BookItem>();
		arraylist_right = new ArrayList<BookItem>();
		arraylist_left_temp = new ArrayList<BookItem>();
		arraylist_right_temp = new ArrayList<BookItem>();

		mFooterLinearLayoutLeft = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBarLeft = (ProgressBar) (mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_progressbar));
		mFooterTextViewLeft = (TextView) (mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_text));
		mFooterLinearLayoutLeft.setVisibility(View.INVISIBLE);

		mFooterLinearLayoutRight = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBarRight = (ProgressBar) (mFooterLinearLayoutRight.findViewById(R.id.refresh_list_footer_progressbar));
		mFooterTextViewRight = (TextView) (mFooterLinearLayoutRight.findViewById(R.id.refresh_list_footer_text));
		mFooterLinearLayoutRight.setVisibility(View.INVISIBLE);

		btn_left.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				RankView.this.ShowLeft();
			}
		});

		btn_right.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				RankView.this.ShowRight();
			}
		});
	}

	/**
	 * Only the first call opens the right tab. Later calls do nothing; after that, the buttons
	 * switch tabs.
	 */
	public void initData()
	{
		if (init == false)
		{
			ShowRight();
			init = true;
		}
	}

	/**
	 * Runs on the calling worker thread, with a blocking fetch. It stores the raw JSON under the
	 * same URL the right tab's scroll load builds for that page id, and only errCode 0 responses
	 * are stored. A "failed" result or bad JSON is dropped, and the exception is printed.
	 */
	private void preLoadIntroduceData(int pageId)
	{
		String url = UrlBuilder.makeGetBookByIntroduce(pageId);
		String result = HttpRequest.getResultForHttpGet(url, 2);
		if (!result.equals("failed"))
		{
			try
			{
				JSONObject jsonobj = new JSONObject(result);
				int errCode = jsonobj.getInt("errCode");
				if (errCode == 0)
					FsCache.getInstance().put(url, result);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirrors preLoadIntroduceData for the left tab's URL. The scroll and initial loads call it
	 * with the already-incremented left_pageid, so the page stored is the one the next scroll load
	 * will request.
	 */
	private void preLoadDownloadData(int pageId)
	{
		String url = UrlBuilder.makeGetBookByDownload(pageId);
		String result = HttpRequest.getResultForHttpGet(url, 2);
		if (!result.equals("failed"))
		{
			try
			{
				JSONObject jsonobj = new JSONObject(result);
				int errCode = jsonobj.getInt("errCode");
				if (errCode == 0)
					FsCache.getInstance().put(url, result);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Background level 1 marks the selected button and level 0 the other one. The right panel is
	 * hidden before the left is shown. Only the first call posts the initial fetch, so the rows
	 * already loaded are kept across tab switches.
	 */
	public void ShowLeft()
	{
		btn_left.getBackground().setLevel(1);
		btn_right.getBackground().setLevel(0);
		layout_right.setVisibility(View.GONE);
		layout_left.setVisibility(View.VISIBLE);
		if (showLeftOnce == false)
		{
			showLeftOnce = true;
			handler_get_left_data.sendEmptyMessage(0);
		}
	}

	public void ShowRight()
	{
		btn_left.getBackground().setLevel(0);
		btn_right.getBackground().setLevel(1);
		layout_left.setVisibility(View.GONE);
		layout_right.setVisibility(View.VISIBLE);
		if (showRightOnce == false)
		{
			showRightOnce = true;
			handler_get_right_data.sendEmptyMessage(0);
		}
	}

	/**
	 * Returns the root inflated in the constructor. The caller attaches it, and RankView never
	 * adds it to a parent itself.
	 */
	public View GetView()
	{
		return view;
	}

	/**
	 * Runs on the UI thread when the left tab's initial load ends with any state but 0. It swaps
	 * the spinner for the empty/retry panel. Its retry click posts the initial load again with
	 * left_pageid unchanged, so the same page is requested.
	 */
	private Handler handler_left_get_data_fail = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			layout_left_wait.setVisibility(View.VISIBLE);
			layout_loading_left.setVisibility(View.GONE);
			layout_left_empty_show.setVisibility(View.VISIBLE);
			retry_tv_left.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handler_get_left_data.sendEmptyMessage(0);
				}
			});
		}
	};

	/**
	 * Right-tab twin of the left failure handler. Its retry click posts handler_get_right_data
	 * with right_pageid unchanged.
	 */
	private Handler handler_right_get_data_fail = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			layout_right_wait.setVisibility(View.VISIBLE);
			layout_loading_right.setVisibility(View.GONE);
			layout_right_empty_show.setVisibility(View.VISIBLE);
			retry_tv_right.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handler_get_right_data.sendEmptyMessage(0);
				}
			});
		}
	};

	/**
	 * Drives the left footer. DATA_GETTING shows the spinner and text. DATA_GET_SUC makes the
	 * footer INVISIBLE, which keeps its space. DATA_GET_FAIL and DATA_NO_MORE show a message and
	 * post a delayed HIDE. HIDE removes the spinner and text but leaves the footer layout visible,
	 * so an ad view added later stays on screen.
	 */
	private Handler handler_footer_left = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case DATA_GETTING:
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("数据正在加载中...");
				break;
			case DATA_GET_SUC:
				mFooterLinearLayoutLeft.setVisibility(View.INVISIBLE);
				break;
			case DATA_GET_FAIL:
			{
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("数据加载失败，请上拉重试");
				Message msg3 = this.obtainMessage();
				msg3.what = HIDE;
				// The failure text stays for 2000 ms before HIDE clears it. The user can trigger
				// another load in that time by scrolling, because loading is already false.
				this.sendMessageDelayed(msg3, 2000);
			}
				break;
			case DATA_NO_MORE:
			{
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("没有更多了");
				Message msg2 = this.obtainMessage();
				msg2.what = HIDE;
				this.sendMessageDelayed(msg2, 500);
				// The ad is posted 100 ms after the 500 ms HIDE, so the message text is gone
				// before handler_showAd adds a view to this same footer.
				handler_showAd.sendEmptyMessageDelayed(0, 600);
			}
				break;
			case HIDE:
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Same states as the left footer, except that DATA_NO_MORE keeps its text for 2000 ms and adds
	 * no ad.
	 */
	private Handler handler_footer_right = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case DATA_GETTING:
				mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
				mFooterProgressBarRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setText("数据正在加载中...");
				break;
			case DATA_GET_SUC:
				mFooterLinearLayoutRight.setVisibility(View.INVISIBLE);
				break;
			case DATA_GET_FAIL:
			{
				mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
				mFooterProgressBarRight.setVisibility(View.GONE);
				mFooterTextViewRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setText("数据加载失败，请上拉重试");
				Message msg3 = this.obtainMessage();
				msg3.what = HIDE;
				this.sendMessageDelayed(msg3, 2000);
			}
				break;
			case DATA_NO_MORE:
			{
				mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
				mFooterProgressBarRight.setVisibility(View.GONE);
				mFooterTextViewRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setText("没有更多了");
				Message msg2 = this.obtainMessage();
				msg2.what = HIDE;
				this.sendMessageDelayed(msg2, 2000);
			}
				break;
			case HIDE:
				mFooterProgressBarRight.setVisibility(View.GONE);
				mFooterTextViewRight.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Runs on the UI thread after each successful page. While adapter_left is null, this is the
	 * first page, and arraylist_left already holds it from the initial load, so only the wiring is
	 * done. Later messages merge the staged scroll-load rows and refresh the adapter.
	 */
	private Handler handler_update_left_listview = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (adapter_left != null) // need update
			{
				synchronized (lock_left_ui)
				{
					// The merge and clear happen under one lock, so a row staged for the merge is
					// not cleared without being added.
					arraylist_left.addAll(arraylist_left_temp);
					arraylist_left_temp.clear();
					listview_left.setVisibility(View.INVISIBLE);
					adapter_left.notifyDataSetChanged();
					listview_left.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				layout_left_show.setVisibility(View.VISIBLE);
				adapter_left = new BookListBaseAdapter2(mContext, listview_left, arraylist_left);
				// The footer is added before setAdapter because Android versions before 4.4 reject
				// addFooterView after an adapter is set. It is added as non-selectable, so clicks
				// on it skip the item listener and positions 0..n-1 match arraylist_left indices.
				listview_left.addFooterView(mFooterLinearLayoutLeft, null, false);
				listview_left.setAdapter(adapter_left);
				listview_left.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
				listview_left.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						// There is no header, so the click position arg2 is used directly as the
						// index into arraylist_left.
						BookItem item = arraylist_left.get(arg2);

						Intent intent = new Intent();
						intent.putExtra("bookid", item.getId());
						intent.setClass(mContext, BookDetail.class);
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
				listview_left.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
					{
						// This is the first visible position plus the visible count. For example,
						// first 15, 6 visible and 21 total (20 books plus the footer) gives 21 ==
						// 21, so the bottom row is showing.
						left_last_visible = arg1 + arg2;
						left_total_item = arg3;
					}

					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1)
					{
						// Any scroll-state change can start a load once more pages exist, the
						// bottom is reached and no load is running. Setting loading here on the UI
						// thread, before the worker is queued, turns away a second state change
						// that arrives before the worker starts.
						if (left_data_more && left_last_visible == left_total_item && !loading)
						{
							loading = true;
							ThreadPoolUtils.execute(new Runnable()
							{
								@Override
								public void run()
								{
									loading = true;

									// lock_left makes workers for this tab run one after another,
									// so left_pageid and the temp list are updated by one worker
									// at a time.
									synchronized (lock_left)
									{
										Message msg2 = handler_footer_left.obtainMessage();
										// This is DATA_GETTING, so the footer shows its spinner
										// while the page downloads.
										msg2.what = 1;
										handler_footer_left.sendMessage(msg2);
										ArrayList<BookItem> page = new ArrayList<BookItem>();
										String url = UrlBuilder.makeGetBookByDownload(left_pageid);
										int state = -1;
										try
										{
											boolean[] isFromNet = new boolean[1];
											String result = HttpRequest.fetchFromUrl(url,
													5, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
											if (!result.equals("failed"))
											{
												JSONObject jsonobj = new JSONObject(result);
												int errCode = jsonobj.getInt("errCode");
												if (errCode == 0)
												{
													JSONArray jsonarray = jsonobj.getJSONArray("data");
													for (int i = 0; i < jsonarray.length(); i++)
													{
														JSONObject jsondata = (JSONObject) jsonarray.opt(i);

														String id = jsondata.getString("id");
														String name = jsondata.getString("name");
														String cover_url = jsondata.getString("cover_url");
														String author = jsondata.getString("author");
														String finish = jsondata.getString("finish");
														String brief = jsondata.getString("brief");
														String last_chapter = jsondata.getString("last_chapter");
														BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
														page.add(item);
													}
													// The rows go to the staging list rather than
													// arraylist_left. The update message sent below
													// moves them in on the UI thread.
													arraylist_left_temp.addAll(page);
													// A short page ends paging while the footer still
													// shows success. For example, a page of 7 sets
													// left_data_more to false and reports DATA_GET_SUC,
													// while exactly 20 leaves paging on.
													if (jsonarray.length() < 20)
														left_data_more = false;

													state = 0;
													left_pageid++;
													handler_update_left_listview.sendEmptyMessage(0);
													if (isFromNet[0])
														FsCache.getInstance().put(url, result);
												}
												else if (errCode == 2)
												{
													// errCode 2 means the end of the list: paging stops
													// and the footer shows DATA_NO_MORE. Any other
													// nonzero errCode leaves state at -1 and is reported
													// as a failure.
													left_data_more = false;
													state = 1;
													if (isFromNet[0])
														FsCache.getInstance().put(url, result);
												}
												// This prefetches the next page number (already
												// incremented) while lock_left is still held, so
												// this worker keeps running until that request also
												// returns.
												if (left_data_more)
													preLoadDownloadData(left_pageid);
											}
										}
										catch (JSONException e)
										{
											e.printStackTrace();
											state = -1;
										}
										// state is mapped to the footer: 0 gives DATA_GET_SUC, 1
										// gives DATA_NO_MORE, and -1 (a "failed" fetch, a bad
										// errCode or a JSONException) gives DATA_GET_FAIL. loading
										// is cleared only after the message is queued.
										Message msg3 = handler_footer_left.obtainMessage();
										if (state == 0)
										{
											msg3.what = DATA_GET_SUC;
										}
										else if (state == 1)
										{
											msg3.what = DATA_NO_MORE;
										}
										else
										{
											msg3.what = DATA_GET_FAIL;
										}
										handler_footer_left.sendMessage(msg3);
										loading = false;
									}
								}
							});
						}
					}
				});
			}
		}
	};

	/**
	 * Right-tab twin of the left update handler. It uses arraylist_right, lock_right_ui and the
	 * right footer, and its scroll workers page through introduce URLs.
	 */
	private Handler handler_update_right_listview = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (adapter_right != null) // need update
			{
				synchronized (lock_right_ui)
				{
					arraylist_right.addAll(arraylist_right_temp);
					arraylist_right_temp.clear();
					listview_right.setVisibility(View.INVISIBLE);
					adapter_right.notifyDataSetChanged();
					listview_right.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				layout_right_show.setVisibility(View.VISIBLE);
				adapter_right = new BookListBaseAdapter2(mContext, listview_right, arraylist_right);
				listview_right.addFooterView(mFooterLinearLayoutRight, null, false);
				listview_right.setAdapter(adapter_right);
				listview_right.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
				listview_right.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						BookItem item = arraylist_right.get(arg2);

						Intent intent = new Intent();
						intent.putExtra("bookid", item.getId());
						intent.setClass(mContext, BookDetail.class);
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
				listview_right.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
					{
						right_last_visible = arg1 + arg2;
						right_total_item = arg3;
					}

					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1)
					{
						if (right_data_more && right_last_visible == right_total_item && !loading)
						{
							loading = true;
							ThreadPoolUtils.execute(new Runnable()
							{
								@Override
								public void run()
								{
									// The flag is shared with the left tab, so a load running here
									// also blocks the left tab's scroll-triggered loads until it
									// finishes.
									loading = true;
									synchronized (lock_right)
									{
										Message msg2 = handler_footer_right.obtainMessage();
										msg2.what = 1;
										handler_footer_right.sendMessage(msg2);
										ArrayList<BookItem> page = new ArrayList<BookItem>();
										String url = UrlBuilder.makeGetBookByIntroduce(right_pageid);
										int state = -1;
										try
										{
											boolean[] isFromNet = new boolean[1];
											String result = HttpRequest.fetchFromUrl(url,
													3, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
											if (!result.equals("failed"))
											{
												JSONObject jsonobj = new JSONObject(result);
												int errCode = jsonobj.getInt("errCode");
												if (errCode == 0)
												{
													JSONArray jsonarray = jsonobj.getJSONArray("data");
													for (int i = 0; i < jsonarray.length(); i++)
													{
														JSONObject jsondata = (JSONObject) jsonarray.opt(i);

														String id = jsondata.getString("id");
														String name = jsondata.getString("name");
														String cover_url = jsondata.getString("cover_url");
														String author = jsondata.getString("author");
														String finish = jsondata.getString("finish");
														String brief = jsondata.getString("brief");
														String last_chapter = jsondata.getString("last_chapter");
														BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
														page.add(item);
													}
													arraylist_right_temp.addAll(page);
													if (jsonarray.length() < 20)
														right_data_more = false;

													state = 0;
													right_pageid++;
													handler_update_right_listview.sendEmptyMessage(0);
													if (isFromNet[0])
														FsCache.getInstance().put(url, result);
												}
												else if (errCode == 2)
												{
													right_data_more = false;
													state = 1;
													if (isFromNet[0])
														FsCache.getInstance().put(url, result);
												}
												if (right_data_more)
													preLoadIntroduceData(right_pageid);
											}
										}
										catch (JSONException e)
										{
											e.printStackTrace();
											state = -1;
										}
										Message msg3 = handler_footer_right.obtainMessage();
										if (state == 0)
										{
											msg3.what = DATA_GET_SUC;
										}
										else if (state == 1)
										{
											msg3.what = DATA_NO_MORE;
										}
										else
										{
											msg3.what = DATA_GET_FAIL;
										}
										handler_footer_right.sendMessage(msg3);
										loading = false;
									}
								}
							});
						}
					}
				});
			}
		}
	};

	/**
	 * Shows the left loading panel on the UI thread, then fetches page left_pageid on the pool.
	 * Success sets the paging flag from the page size, posts the update message and advances the
	 * page number. Every other outcome posts the failure handler.
	 */
	private Handler handler_get_left_data = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			layout_left_wait.setVisibility(View.VISIBLE);
			layout_left_empty_show.setVisibility(View.GONE);
			layout_loading_left.setVisibility(View.VISIBLE);
			ThreadPoolUtils.execute(new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<BookItem> page = new ArrayList<BookItem>();
					String url = UrlBuilder.makeGetBookByDownload(left_pageid);
					int state = -1;
					try
					{
						boolean[] isFromNet = new boolean[1];
						String result = HttpRequest.fetchFromUrl(url,
								3,
								FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
						if (!result.equals("failed"))
						{
							JSONObject jsonobj = new JSONObject(result);
							int errCode = jsonobj.getInt("errCode");
							if (errCode == 0)
							{
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								for (int i = 0; i < jsonarray.length(); i++)
								{
									JSONObject jsondata = (JSONObject) jsonarray.opt(i);
									String id = jsondata.getString("id");
									String name = jsondata.getString("name");
									String cover_url = jsondata.getString("cover_url");
									String author = jsondata.getString("author");
									String finish = jsondata.getString("finish");
									String brief = jsondata.getString("brief");
									String last_chapter = jsondata.getString("last_chapter");
									BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
									page.add(item);
								}
								// These rows go straight into arraylist_left, not the staging
								// list, because on the first load no adapter reads the list yet.
								// The update message sent below then creates the adapter over it.
								arraylist_left.addAll(page);
								// left_data_more is true only for a full page of 20. For example,
								// 20 rows enable scrolling for more and prefetch page 2, while 13
								// rows disable both.
								if (jsonarray.length() == 20)
								{
									left_data_more = true;
								}
								else
								{
									left_data_more = false;
								}

								handler_update_left_listview.sendEmptyMessage(0);
								state = 0;
								left_pageid++;
								if (isFromNet[0])
									FsCache.getInstance().put(url, result);
							}
							// left_data_more can be true here only after an errCode 0 page of 20
							// rows, so the prefetch targets the page the first scroll load will
							// ask for.
							if (left_data_more)
								preLoadDownloadData(left_pageid);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						state = -1;
					}
					// Any state other than 0 shows the retry panel. This includes errCode 2 on the
					// first page, which a scroll load would instead report as no more data.
					if (state != 0)
					{
						handler_left_get_data_fail.sendEmptyMessage(0);
					}
				}
			});
		}
	};

	/**
	 * Right-tab twin of the initial left load. It fetches page right_pageid from introduce URLs
	 * and reports failure through handler_right_get_data_fail.
	 */
	private Handler handler_get_right_data = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			layout_right_wait.setVisibility(View.VISIBLE);
			layout_right_empty_show.setVisibility(View.GONE);
			layout_loading_right.setVisibility(View.VISIBLE);
			ThreadPoolUtils.execute(new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<BookItem> page = new ArrayList<BookItem>();
					String url = UrlBuilder.makeGetBookByIntroduce(right_pageid);
					int state = -1;
					try
					{
						boolean[] isFromNet = new boolean[1];
						String result = HttpRequest.fetchFromUrl(url,
								5,
								FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
						if (!result.equals("failed"))
						{
							JSONObject jsonobj = new JSONObject(result);
							int errCode = jsonobj.getInt("errCode");
							if (errCode == 0)
							{
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								for (int i = 0; i < jsonarray.length(); i++)
								{
									JSONObject jsondata = (JSONObject) jsonarray.opt(i);
									String id = jsondata.getString("id");
									String name = jsondata.getString("name");
									String cover_url = jsondata.getString("cover_url");
									String author = jsondata.getString("author");
									String finish = jsondata.getString("finish");
									String brief = jsondata.getString("brief");
									String last_chapter = jsondata.getString("last_chapter");
									BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
									page.add(item);
								}
								arraylist_right.addAll(page);
								if (jsonarray.length() == 20)
								{
									right_data_more = true;
								}
								else
								{
									right_data_more = false;
								}

								handler_update_right_listview.sendEmptyMessage(0);
								state = 0;
								right_pageid++;
								if (isFromNet[0])
									FsCache.getInstance().put(url, result);
							}
							if (right_data_more)
								preLoadIntroduceData(right_pageid);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						state = -1;
					}
					if (state != 0)
					{
						handler_right_get_data_fail.sendEmptyMessage(0);
					}
				}
			});
		}
	};

	/**
	 * One flag shared by both lists. Each scroll callback sets it before starting its worker.
	 */
	private boolean loading = false;
	/**
	 * Adds a new 50 dp, full-width ad view to the left footer each time a message arrives. It
	 * replaces adview_left with the newest view, so destroy() reaches only that one.
	 */
	private Handler handler_showAd = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			adview_left = new MyAdView(mContext, "10002");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dip2px(mContext, 50.0F));
			params.gravity = Gravity.CENTER_HORIZONTAL;
			mFooterLinearLayoutLeft.addView(adview_left, params);
		}
	};

	/**
	 * Releases the left footer's ad view if a DATA_NO_MORE on the left tab has created one.
	 * Otherwise adview_left is null and nothing happens.
	 */
	public void destroy()
	{
		if (adview_left != null)
			adview_left.destroy();
	}
}
