/*
 * Shows a paged list of recent books fetched as JSON from a web API and opens a book's detail
 * screen when a row is tapped. The constructor inflates the layouts, initData posts
 * handler_get_data once, and that handler loads page one on a pool thread, then posts
 * handler_update_listview to build the adapter, footer and listeners. Later pages load when a
 * scroll ends with the last row in view, are staged in arraylist_temp under lock_ui, and are
 * merged into arraylist on the handler's thread. last_book_pageid, last_book_more and loading are
 * shared by the UI thread and worker threads, and each success also caches the following page
 * ahead of time.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastBookView {
	private Context mContext = null;
	private View view = null;
	private LinearLayout layout_show = null;
	private LinearLayout layout_loading = null;
	private RelativeLayout layout_wait = null;
	private LinearLayout layout_empty_show = null;
	private MyListView listview = null;
	private ArrayList<BookItem> arraylist = null;
	private BookListBaseAdapter1 adapter_last_book = null;
	/**
	 * Next page number to request; it starts at 1 and goes up by one after each page that parses
	 * with errCode 0.
	 */
	private int last_book_pageid = 1;
	/**
	 * Held by each scroll-triggered worker for its whole fetch, so two page loads never run at the
	 * same time.
	 */
	private Object last_book_lock = null;
	/**
	 * True only after a page came back with exactly 20 entries; the scroll listener loads nothing
	 * while it is false.
	 */
	private boolean last_book_more = false;
	/**
	 * Guards arraylist_temp between the worker that fills it and handler_update_listview_adapetr,
	 * which drains it.
	 */
	private Object lock_ui = null;
	/**
	 * Staging list for a scrolled-in page until the handler thread moves it into the adapter's
	 * list.
	 */
	private ArrayList<BookItem> arraylist_temp = null;
	private boolean init = false;
	/**
	 * Footer state codes sent through handler_footer's msg.what.
	 */
	private final int DATA_GETTING = 0X1;
	private final int DATA_GET_SUC = 0X2;
	private final int DATA_GET_FAIL = 0X3;
	private final int DATA_NO_MORE = 0X4;
	/**
	 * Index just past the last visible row, written by onScroll and compared with totalnum to
	 * detect the list end.
	 */
	private int lastVisibleIndex;
	private int totalnum;
	/**
	 * Set before a scroll load is submitted and cleared when it finishes, so scroll-state changes
	 * during a load start no second one.
	 */
	private boolean loading = false;

	private LinearLayout mFooterLinearLayout;
	private TextView mFooterTextView;
	private ProgressBar mFooterProgressBar;

	/**
	 * Keeps the wait area visible but replaces the spinner with the empty state, which holds the
	 * retry text.
	 */
	private Handler handler_get_data_failed = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_show.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.GONE);
			layout_empty_show.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Hides the footer's progress bar and text but leaves the footer row itself visible.
	 */
	private Handler handler_hide_footer = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.setVisibility(View.INVISIBLE);
		}

	};

	/**
	 * Drives the footer row. A load shows progress and text, success hides both at once, and
	 * failure or end-of-list shows a message that handler_hide_footer clears after 2000 ms or 500
	 * ms.
	 */
	private Handler handler_footer = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATA_GETTING:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.VISIBLE);
				mFooterTextView.setVisibility(View.VISIBLE);
				mFooterTextView.setText("数据正在加载中...");
				break;
			case DATA_GET_SUC:			
				handler_hide_footer.sendEmptyMessage(0);
				break;
				
			case DATA_GET_FAIL:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setVisibility(View.VISIBLE);
				mFooterTextView.setText("数据加载失败，请上拉重试");
				handler_hide_footer.sendEmptyMessageDelayed(0, 2000);
				break;
			case DATA_NO_MORE:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setVisibility(View.VISIBLE);
				mFooterTextView.setText("没有更多了");
				handler_hide_footer.sendEmptyMessageDelayed(0, 500);
				break;

			default:
				break;
			}

		}

	};

	/**
	 * Runs on the handler thread, so the adapter's list changes only there, while workers touch
	 * arraylist_temp alone.
	 */
	private Handler handler_update_listview_adapetr = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (lock_ui) {
				arraylist.addAll(arraylist_temp);
				arraylist_temp.clear();
				listview.setVisibility(View.INVISIBLE);
				adapter_last_book.notifyDataSetChanged();
				listview.setVisibility(View.VISIBLE);
			}
		}

	};

	/**
	 * Posted once page one has parsed. It swaps the wait area for the list and wires the adapter,
	 * footer, click handling and the scroll-driven page loads.
	 */
	private Handler handler_update_listview = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_wait.setVisibility(View.GONE);
			layout_show.setVisibility(View.VISIBLE);

			adapter_last_book = new BookListBaseAdapter1(mContext,listview,arraylist);
			// The footer goes in before setAdapter, and passing false makes it not selectable, so
			// taps reach onItemClick only for book rows.
			listview.addFooterView(mFooterLinearLayout, null, false);
			listview.setScrollbarFadingEnabled(true);
			listview.setAdapter(adapter_last_book);
			listview.setDivider(mContext.getResources().getDrawable(
					R.drawable.devider_line));

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// arg2 is the row position; the footer sits after every book, so positions of
					// tapped rows stay inside arraylist.
					BookItem item = arraylist.get(arg2);
					Intent intent = new Intent();
					intent.putExtra("bookid", item.getId());
					intent.setClass(mContext, BookDetail.class);
					mContext.startActivity(intent);
					((Activity) mContext).overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);

				}

			});

			listview.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2,
						int arg3) {
					// First visible index plus visible count. For example, first 15, 6 visible and
					// 21 total (20 books plus the footer) gives 21 == totalnum, so the next
					// scroll-state change loads another page.
					lastVisibleIndex = arg1 + arg2;
					totalnum = arg3;
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (last_book_more && lastVisibleIndex == totalnum
							&& loading == false) {

						// Set here on the UI thread before the task is queued, so repeated scroll
						// events cannot queue duplicate loads.
						loading = true;
						ThreadPoolUtils.execute(new Runnable() {

							@Override
							public void run() {
								synchronized (last_book_lock) {
									loading = true;
									Message msg = handler_footer
											.obtainMessage();
									msg.what = DATA_GETTING;
									handler_footer.sendMessage(msg);
									String url = UrlBuilder
											.makeGetLastBookUrl(last_book_pageid);
									// 0 means the page was added, 1 means the server reported no
									// more pages, and -1 covers every other outcome, including a
									// "failed" result, a JSON error or any other errCode.
									int state = -1;
									try {

										boolean[] isFromNet = new boolean[1];
										String result = HttpRequest
												.fetchFromUrl(url,
														3,
														FsCache.CACHE_EXPIRE_TIME_1MINUTE,
														true, isFromNet);

										// The literal "failed" is the fetch's failure value;
										// anything else is parsed as JSON.
										if (!result.equals("failed")) {
											JSONObject jsonobj = new JSONObject(
													result);
											int errCode = jsonobj
													.getInt("errCode");
											if (errCode == 0) {
												JSONArray jsonarray = jsonobj
														.getJSONArray("data");
												ArrayList<BookItem> page_items = new ArrayList<BookItem>();
												for (int i = 0; i < jsonarray
														.length(); i++) {
													JSONObject jsondata = (JSONObject) jsonarray
															.opt(i);
													String id = jsondata
															.getString("id");
													String name = jsondata
															.getString("name");
													String cover_url = jsondata
															.getString("cover_url");
													String author = jsondata
															.getString("author");
													String finish = jsondata
															.getString("finish");
													String brief = jsondata
															.getString("brief");
													String last_chapter = jsondata
															.getString("last_chapter");
													BookItem item = new BookItem(
															id, cover_url,
															name, author,
															finish, brief,
															last_chapter);
													page_items.add(item);
												}
												// The page is parsed outside the lock and appended
												// under it, so the UI handler never sees a
												// half-filled page.
												synchronized (lock_ui) {
													arraylist_temp.addAll(page_items);
												}
												// A full page of 20 means more may follow; any
												// shorter page ends scroll loading.
												if (jsonarray.length() == 20) {
													last_book_more = true;
												} else {
													last_book_more = false;
												}
												state = 0;

												// The page number moves on before the UI update and
												// the prefetch, so perLoadData asks for the page
												// after the one just added.
												last_book_pageid++;
												handler_update_listview_adapetr
														.sendEmptyMessage(0);
												if (isFromNet[0]) {
													FsCache instance = FsCache
															.getInstance();
													instance.put(url, result);
												}

												if (last_book_more) {

													perLoadData(last_book_pageid);
												}

											} else {
												// errCode 2 marks the end of the list. That response
												// is also cached, and the footer then shows the
												// no-more message.
												if (errCode == 2) {
													last_book_more = false;
													state = 1;
													if (isFromNet[0]) {
														FsCache instance = FsCache
																.getInstance();
														instance.put(url,
																result);
													}
												}
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
										state = -1;
									}
									// Maps state to a footer code, so every finished attempt,
									// including a failed one, updates the footer before loading is
									// cleared.
									Message msg2 = handler_footer
											.obtainMessage();

									if (state == 0) {
										msg2.what = DATA_GET_SUC;
									} else {
										if (state == 1) {
											msg2.what = DATA_NO_MORE;
										} else {
											msg2.what = DATA_GET_FAIL;
										}
									}

									handler_footer.sendMessage(msg2);
									loading = false;
								}

							}

						});

					}

				}

			});

		}

	};

	/**
	 * Loads page one, and is posted by initData and by the retry text. The UI switches to the
	 * spinner at once, then the fetch runs on a pool thread.
	 */
	private Handler handler_get_data = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_show.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);

			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					String url = UrlBuilder.makeGetLastBookUrl(last_book_pageid);
					int errCode = -1;
					try {

						boolean[] isFromNet = new boolean[1];
						String result = HttpRequest.fetchFromUrl(url,
								3, FsCache.CACHE_EXPIRE_TIME_1MINUTE,
								true, isFromNet);

						if (!result.equals("failed")) {

							JSONObject jsonobj = new JSONObject(
									result);
							errCode = jsonobj.getInt("errCode");
							if (errCode == 0) {
								JSONArray jsonarray = jsonobj
										.getJSONArray("data");
								ArrayList<BookItem> page_items = new ArrayList<BookItem>();
								for (int i = 0; i < jsonarray
										.length(); i++) {
									JSONObject jsondata = (JSONObject) jsonarray
											.opt(i);
									String id = jsondata
											.getString("id");
									String name = jsondata
											.getString("name");
									String cover_url = jsondata
											.getString("cover_url");
									String author = jsondata
											.getString("author");
									String finish = jsondata
											.getString("finish");
									String brief = jsondata
											.getString("brief");
									String last_chapter = jsondata
											.getString("last_chapter");
									BookItem item = new BookItem(
											id, cover_url,
											name, author, finish,
											brief, last_chapter);

									page_items.add(item);

								}
								// Page one goes straight into arraylist, because the adapter that
								// reads it is only created afterwards by handler_update_listview.
								arraylist.addAll(page_items);

								last_book_pageid++;

								handler_update_listview
										.sendEmptyMessage(0);

								if (isFromNet[0]) {

									FsCache instance = FsCache
											.getInstance();
									instance.put(url, result);
								}

								// Page one always prefetches page two, on this same worker thread,
								// before last_book_more is decided below.
								perLoadData(last_book_pageid);

								if (jsonarray.length() == 20) {
									last_book_more = true;
								}
							} 
						}

					} catch (JSONException e) {
						e.printStackTrace();
						errCode = -1;
					}
					// Any errCode other than 0 shows the empty/retry state. That includes -1,
					// which is kept when the result was "failed" or the JSON could not be parsed.
					if(!(errCode==0)){
						
						handler_get_data_failed.sendEmptyMessage(0);
						
					}

				}

				
			});

		}

	};

	/**
	 * The context must be an Activity, because it is cast to one for inflating and for the screen
	 * transition.
	 */
	public LastBookView(Context context) {
		mContext = context;
		view = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.page_last, null);
		last_book_lock = new Object();
		lock_ui = new Object();

		layout_show = (LinearLayout) view.findViewById(R.id.layout_show);
		listview = (MyListView) view.findViewById(R.id.last_lv);
		layout_wait = (RelativeLayout) view.findViewById(R.id.wait);
		layout_loading = (LinearLayout) layout_wait
				.findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout) layout_wait
				.findViewById(R.id.empty_show);

		arraylist = new ArrayList<BookItem>();
		arraylist_temp = new ArrayList<BookItem>();
		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBar = (ProgressBar) mFooterLinearLayout
				.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView) mFooterLinearLayout
				.findViewById(R.id.refresh_list_footer_text);
		TextView retry_tv = (TextView) layout_wait.findViewById(R.id.retry_tv);
		// Retry posts the same first-page load again, using whatever last_book_pageid holds at
		// that point.
		retry_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler_get_data.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Guarded by init, so repeated calls start at most one initial load; retries go through
	 * retry_tv.
	 */
	public void initData() {
		if (init == false) {
			handler_get_data.sendEmptyMessage(0);
			init = true;
		}
	}

	// Fetches the given page ahead of time and caches a successful response.
	private void perLoadData(int pageId) {

		// Runs on the calling worker thread and blocks it for the request. Only a response with
		// errCode 0 is stored in FsCache under its URL; failures and JSON errors are dropped.
		String url = UrlBuilder.makeGetLastBookUrl(pageId);

		String result = HttpRequest.getResultForHttpGet(url,
				2);

		if (!result.equals("failed")) {

			try {

				JSONObject jsonobj = new JSONObject(result);
				int errCode = jsonobj.getInt("errCode");
				if (errCode == 0) {
					FsCache instance = FsCache.getInstance();
					instance.put(url, result);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Root view inflated in the constructor, for the caller to place on screen.
	 */
	public View GetView() {
		return view;
	}

	public void destroy() {

	}

}
