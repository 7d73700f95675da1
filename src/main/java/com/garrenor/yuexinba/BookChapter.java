/*
 * Shows a book's chapter list one page at a time and opens the reader for a tapped chapter.
 * getChaptersData fetches a page on a pool thread, parses the JSON into array_chapters_temp and
 * the page count, then posts a result code to handler_get_chapters_result. On the main thread the
 * handler copies the chapters into array_chapters, rebuilds the list adapter and updates the page
 * buttons, seekbar and page label. Pages are 1-based while seekbar progress is 0-based. The flags
 * loadDataSuc and chapterDataLoading decide which waiting UI appears and keep requests from
 * overlapping.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookChapter extends SlideActivity {
	private RelativeLayout layout_content = null;
	private Button btn_pre_page = null;
	private Button btn_next_page = null;
	private ListView chapter_listview;
	private String bookid = null;

	/**
	 * 1-based number of the page last parsed successfully; stays 0 until the first page arrives
	 * and is written on the worker thread.
	 */
	private int chaptersPageIndex = 0;
	/**
	 * Total page count from "allTotal"; it is set only while still 0, so the first response
	 * carrying it fixes it.
	 */
	private int pageNums = 0;

	private Context mContext;
	private ArrayList<HashMap<String, Object>> chapterlistItem;
	private ProgressBar progressbar;
	private RelativeLayout layout_wait;
	private LinearLayout layout_empty_show;
	private LinearLayout layout_loading;
	/**
	 * Becomes true after the first successful parse and is never reset; before that, waiting uses
	 * the full-screen wait layout, and afterwards a modal dialog.
	 */
	private boolean loadDataSuc = false;

	private SeekBar seekbar_chapter_page = null;
	private TextView page_index_tv = null;

	private String name;

	/**
	 * Last seekbar position seen, or -1 before any change.
	 */
	private int progress = -1;
	/**
	 * Backs the visible list and the row click handler; it is refilled only on the main thread
	 * from array_chapters_temp.
	 */
	private ArrayList<ChapterItem> array_chapters = null;
	private ArrayList<ChapterItem> array_chapters_temp = null;
	/**
	 * True while a request runs; a second getChaptersData call during that time starts no new
	 * fetch.
	 */
	private boolean chapterDataLoading = false;

	private AlertDialog tip_dialog;

	/**
	 * Created during activity construction on the main thread, so its messages run there and may
	 * touch views.
	 */
	private Handler handler_get_chapters_result = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isFinishing()) {
				if (tip_dialog != null && tip_dialog.isShowing()) {
					tip_dialog.dismiss();
				}
				// Cleared first so that any outcome allows the next request.
				chapterDataLoading = false;
				switch (msg.what) {
				case 0:
					if (array_chapters == null) {
						array_chapters = new ArrayList<ChapterItem>();
					}
					array_chapters.clear();
					// Copying keeps the list rows and click positions stable even when the worker
					// later clears the temp list for another page.
					array_chapters.addAll(array_chapters_temp);
					chapterlistItem.clear();
					int l = array_chapters.size();
					for (int i = 0; i < l; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("content", array_chapters.get(i).getChapterName());
						chapterlistItem.add(map);
					}
					SimpleAdapter listItemAdapter = new SimpleAdapter(mContext,
							chapterlistItem, R.layout.chapterlistitem,
							new String[] { "content" },
							new int[] { R.id.content_tv });
					chapter_listview.setAdapter(listItemAdapter);
					chapter_listview
							.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									// arg2 is the row position, which matches the index because
									// chapterlistItem was built in the same order.
									ChapterItem item = array_chapters.get(arg2);
									Intent intent = new Intent();
									intent.putExtra("bookid", bookid);
									intent.putExtra("curChapterId", item.getCurId());
									intent.putExtra("nextChapterId", item.getNextId());
									intent.putExtra("preChapterId", item.getPreId());
									intent.putExtra("name", name);
									intent.putExtra("chapterName", item.getChapterName());
									intent.putExtra("percent", item.getPercent());
									intent.putExtra("contentUrl", item.getContentUrl());

									intent.putExtra("route", 6);
									intent.setClass(mContext, BookRead.class);
									startActivity(intent);
									overridePendingTransition(
											R.anim.push_left_in,
											R.anim.push_left_out);
								}
							});

					if (chaptersPageIndex <= 1) {
						btn_pre_page.setEnabled(false);
					} else {
						btn_pre_page.setEnabled(true);
					}
					// Example: pageNums 5 and page 3 give seekbar max 4, progress 2 and the label
					// "3/5"; Next is disabled once the page reaches 5.
					if (pageNums > 0) {
						seekbar_chapter_page.setVisibility(View.VISIBLE);
						seekbar_chapter_page.setMax(pageNums - 1);
						seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
						page_index_tv.setVisibility(View.VISIBLE);
						page_index_tv.setText(chaptersPageIndex + "/" + pageNums);

						if (chaptersPageIndex >= pageNums) {
							btn_next_page.setEnabled(false);
						} else {
							btn_next_page.setEnabled(true);
						}
					}
					progressbar.setVisibility(View.INVISIBLE);
					layout_wait.setVisibility(View.GONE);
					layout_content.setVisibility(View.VISIBLE);
					break;
				// Code 1 comes from errCode 2. On a first load it shows the empty layout;
				// otherwise it snaps the seekbar back to the current page and disables Next.
				case 1:
					if (!loadDataSuc) {
						progressbar.setVisibility(View.INVISIBLE);
						layout_wait.setVisibility(View.VISIBLE);
						layout_loading.setVisibility(View.GONE);
						layout_empty_show.setVisibility(View.VISIBLE);
						break;
					}
					// Undoes a seekbar drag to a page that returned nothing.
					seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
					btn_next_page.setEnabled(false);
					MyDialogs.ShowTipDialog(mContext, 2, "没有更多章节信息了/smile00", 1);
					break;
				// Reached for a "failed" fetch, a JSON error or any other errCode.
				default:
					if (!loadDataSuc) {
						progressbar.setVisibility(View.INVISIBLE);
						layout_wait.setVisibility(View.VISIBLE);
						layout_loading.setVisibility(View.GONE);
						layout_empty_show.setVisibility(View.VISIBLE);
					} else {
						seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
						MyDialogs.ShowTipDialog(mContext, 2, "章节信息获取失败了，请重试/smile09", 1);
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_chapter);
		mContext = this;
		Intent intent = getIntent();
		bookid = intent.getStringExtra("bookid");
		name = intent.getStringExtra("name");

		btn_next_page = (Button) findViewById(R.id.chapter_next_btn);
		btn_pre_page = (Button) findViewById(R.id.chapter_pre_btn);
		layout_content = (RelativeLayout) findViewById(R.id.layout_content);
		chapter_listview = (ListView) findViewById(R.id.chapter_listview);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		layout_wait = (RelativeLayout) findViewById(R.id.layout_wait);
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout) findViewById(R.id.empty_show);
		seekbar_chapter_page = (SeekBar) findViewById(R.id.seekbar_chapter_page);

		seekbar_chapter_page.setProgress(0);
		seekbar_chapter_page
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Converts the 0-based position back to a 1-based page number.
						if (progress != -1) {
							getChaptersData(progress + 1);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int pro,
							boolean fromUser) {
						// Also fires for setProgress calls from the handler, so progress tracks
						// the shown page as well as drags.
						progress = pro;
					}
				});
		page_index_tv = (TextView) findViewById(R.id.page_index_tv);
		chapterlistItem = new ArrayList<HashMap<String, Object>>();
		TextView retry_tv = (TextView) layout_wait.findViewById(R.id.retry_tv);
		retry_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry always restarts at page 1.
				getChaptersData(1);
			}
		});
		/**
		 * 上一页
		 */
		btn_pre_page.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On page 1 this would request page 0, but the handler disables the button there.
				getChaptersData(chaptersPageIndex - 1);
			}
		});
		/**
		 * 下一页
		 */
		btn_next_page.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getChaptersData(chaptersPageIndex + 1);
			}
		});

		/**
		 * 返回按钮
		 */
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		// Initial load; loadDataSuc is false here, so the wait layout is shown.
		getChaptersData(1);
	}

	/**
	 * pageid is a 1-based page number. Before any success it shows the wait layout; afterwards it
	 * ignores the current page and otherwise shows a reusable modal dialog.
	 */
	private void getChaptersData(final int pageid) {
		if (!loadDataSuc) {
			layout_content.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
		} else if (pageid == chaptersPageIndex) {
			return;
		} else {
			// The dialog is built once and reused; its custom layout is set after show(), so it
			// replaces the dialog's default content.
			if (tip_dialog == null) {
				tip_dialog = new AlertDialog.Builder(this).create();
				tip_dialog.setOnDismissListener(null);
				tip_dialog.show();
				tip_dialog.setCanceledOnTouchOutside(false);
				Window window = tip_dialog.getWindow();
				window.setContentView(R.layout.toast_login_style);
				TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
				tv_tip.setText("正在获取数据，请稍候...");
			} else {
				tip_dialog.show();
			}
		}

		/**
		 * 刷新所有临时数据
		 */
		if (!chapterDataLoading) {
			chapterDataLoading = true;
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					/**
					 * 请求服务器并将返回的json数据解析出来
					 */

					String url = UrlBuilder.makeGetChaptersUrl(bookid,
							pageid);
					// A one-element array is passed so fetchFromUrl can report back whether the
					// result came from the network.
					boolean[] isFromNet = new boolean[1];

					String result = HttpRequest.fetchFromUrl(url,
							3, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true,
							isFromNet);

					int error = -1;
					// The string "failed" marks a failed fetch; parsing is skipped and error stays
					// -1.
					if (!result.equals("failed")) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int errCode = jsonObj.getInt("errCode");
							if (errCode == 0) {
								error = 0;
								if (jsonObj.has("allTotal") && pageNums == 0) {
									pageNums = jsonObj.getInt("allTotal");
								}
								if (array_chapters_temp == null) {
									array_chapters_temp = new ArrayList<ChapterItem>();
								}
								// Written on the worker thread and read by the handler after the
								// message is sent.
								array_chapters_temp.clear();
								JSONArray jsonData = jsonObj
										.getJSONArray("data");
								int l = jsonData.length();
								for (int i = 0; i < l; i++) {
									JSONObject dataItem = jsonData
											.getJSONObject(i);
									ChapterItem item = new ChapterItem();
									item.setChapterName(dataItem
											.getString("BookChapter"));
									item.setContentUrl(dataItem
											.getString("ContentURL"));
									item.setCurId(dataItem.getString("ChapterId"));
									item.setNextId(dataItem
											.getString("NextChapterId"));
									item.setPreId(dataItem
											.getString("PreChapterId"));
									item.setPercent(dataItem
											.getString("Percent"));
									array_chapters_temp.add(item);
								}
								// Both fields are set before the message is sent, so the handler
								// sees the new page number.
								loadDataSuc = true;
								chaptersPageIndex = pageid;
								// Stores the response in FsCache only when it came from the
								// network and is not the last page; with pageNums 5, pages 1 to 4
								// are stored and page 5 is not.
								if (pageid != pageNums && isFromNet[0]) {
									FsCache.getInstance().put(url, result);
								}
							} else if (errCode == 2) {
								error = 1;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							error = -1;
						}
					}

					// Maps error 0, 1 and -1 to message codes 0, 1 and -1.
					Message msg = handler_get_chapters_result.obtainMessage();
					if (error == 0) {
						msg.what = 0;
					} else if (error == 1) {
						msg.what = 1;
					} else {
						msg.what = -1;
					}
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * The back key finishes the activity with the same right-slide animation as the title-bar
	 * button; other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			flag = true;
			break;
		}
		return flag;
	}
}
