/*
 * Lets the user cache a book's chapters for offline reading, in pages of 80 chapters shown as a
 * grid. onCreate registers a broadcast receiver and triggers handler_get_data, which fetches the
 * chapter count on a pool thread and posts one OffCacheItem per page to the main thread, where
 * handler_get_result rebinds the grid. Tapping a page or the cache-all button sends page numbers
 * to Handler_get_chapter_data, which queues them in arrayAddList for a single worker that fetches
 * and stores each page's chapter list and then reports success (message 2, start DownloadService)
 * or failure (message 3). Progress returns as ACTION_UPDATE broadcasts routed through
 * handler_update_ui; item status 0 means not cached, 1 in progress and 2 cached.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.download.DownloadService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书批量章节缓存下载列表
 * 
 * @Description: 按80章一页分页下载缓存目录
 */
public class OffLineCache extends SlideActivity {

	/**
	 * Broadcast handled by OffCacheReciver; it carries the extras pageid, bookid and status, and
	 * status 1 marks the page cached while any other value resets it to 0.
	 */
	public static final String ACTION_UPDATE = "com.offcache.action.update.broadcast";

	private Context mContext = null;
	/**
	 * Read from the intent extra "bookid"; used in both request URLs and in page ids of the form
	 * bookid + "_p" + page.
	 */
	private String bookid = null;
	private String name = null;
	private TextView titleTv;
	private LinearLayout layout_content;
	private RelativeLayout layout_wait;
	private LinearLayout layout_loading;
	private LinearLayout layout_empty_show;

	private OffCacheAdapter adapter;
	/**
	 * Page items in order, so index i always holds page i + 1; every handler below looks pages up
	 * as pageid - 1 and depends on this ordering.
	 */
	private ArrayList<OffCacheItem> arraylist;
	private GridView gridView;
	private Button cacheAllBtn;

	private ProgressBar progressBar;
	private OffCacheReciver receiver = null;
	/**
	 * FIFO of page numbers waiting for a chapter-list fetch, guarded by its own monitor; while it
	 * is non-empty a worker is running, and that is how Handler_get_chapter_data decides whether
	 * to start one.
	 */
	private ArrayList<Integer> arrayAddList;
	private DBHelper dbHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.off_line_cache_grid);
		mContext = this;
		dbHelper = DBHelper.getInstance();
		Intent intent = getIntent();
		bookid = intent.getStringExtra("bookid");
		name = intent.getStringExtra("name");
		arraylist = new ArrayList<OffCacheItem>();
		arrayAddList = new ArrayList<Integer>();
		titleTv = (TextView) findViewById(R.id.title_tv);
		titleTv.setText(name);
		layout_content = (LinearLayout) findViewById(R.id.layout_content);
		layout_wait = (RelativeLayout) findViewById(R.id.layout_wait);
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout) findViewById(R.id.empty_show);
		gridView = (GridView) findViewById(R.id.grid);
		gridView.setSelector(R.drawable.selector_grey_bg);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		cacheAllBtn = (Button)findViewById(R.id.cache_all_btn);
		TextView retry_tv = (TextView)layout_wait.findViewById(R.id.retry_tv);
		retry_tv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				handler_get_data.sendEmptyMessage(0);
			}
			
		});
		final Button btn_back = (Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			
		});
		//使点击图片更容易
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
			
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(OffLineCache.ACTION_UPDATE);
		receiver = new OffCacheReciver();
		mContext.registerReceiver(receiver, intentFilter);
		// Same message the retry text sends, so the first load and a retry follow one path.
		handler_get_data.sendEmptyMessage(0);
		// Posted rather than called so the dialog appears after onCreate has finished setting up
		// the window.
		if (AppUtils.isFirstOffLineCacheTip()) {
			handler_update_ui.post(new Runnable() {
				@Override
				public void run() {
					ShowOffLineDlg();
				}
			});
		}
	}

	/**
	 * Linear scan by id; true if any entry matches. A null list yields false, and the loop does
	 * not stop at the first match, so duplicate ids change nothing.
	 */
	private boolean isLoading(OffCacheItem item,
			ArrayList<OffCacheItem> arraylist) {
		boolean ret = false;
		if (arraylist != null) {
			for (int i = 0; i < arraylist.size(); i++) {
				if (arraylist.get(i).getId().equals(item.getId())) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Back finishes with the slide-out animation; every other key returns false without calling
	 * super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the field after unregistering keeps a second onDestroy from unregistering twice.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void ShowOffLineDlg() {
		String content = AppConfig.getConfig("offline_cache_tip",
				"亲，缓存图书章节可以在无网络下观看,节省手机流量！/smile00");
		final AlertDialog dlg = new AlertDialog.Builder(OffLineCache.this)
				.create();
		// The content layout is installed after show(), because AlertDialog builds its own content
		// when first shown and would replace one set earlier.
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		Window window = dlg.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.dialog_style3);
		TextView title_tv = (TextView) window.findViewById(R.id.title_tv);
		ImageView avatar_iv = (ImageView) window.findViewById(R.id.avatar_iv);
		if (Config.bage_name != null) {
			title_tv.setText(Config.bage_name);
		} else {
			title_tv.setText(getResources().getString(R.string.bage_name));
		}
		// With bage_avatar 0, bage_avatar_url is treated as a file path and decoded, falling back
		// to avatar_icon1; if the URL is null, no background is set. Otherwise the URL is an index
		// into Config.avatar_icon: "5" gives avatar_icon[5], while "abc" or an out-of-range value
		// gives 34.
		if (Config.bage_avatar == 0) {
			if (Config.bage_avatar_url != null) {
				String avatar_url = Config.bage_avatar_url;
				Drawable d = Drawable.createFromPath(FileUtils
						.getTempPath(avatar_url));
				if (d != null) {
					avatar_iv.setBackgroundDrawable(d);
				} else {
					avatar_iv.setBackgroundResource(R.drawable.avatar_icon1);
				}
			}
		} else {
			int avatarID = 0;
			try {
				if (Config.bage_avatar_url != null) {
					avatarID = Integer.parseInt(Config.bage_avatar_url);
				}
				if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
					avatarID = 34;
				}
			} catch (NumberFormatException e) {
				avatarID = 34;
			}
			avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
		}
		SmilesTextView content_tv = (SmilesTextView) window
				.findViewById(R.id.content_tv);
		content_tv.setMultiText(content);
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		btn_ok.setText(R.string.i_konwed);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Only OK clears the tip flag; cancel is hidden and outside touches are disabled,
				// so the user must confirm.
				AppUtils.setOffLineCacheTip(false);
			}

		});
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setVisibility(View.GONE);
	}

	/**
	 * Runs on the main thread: it switches to the loading view and then does the network call on a
	 * pool thread.
	 */
	private Handler handler_get_data = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setVisibility(View.VISIBLE);
			layout_content.setVisibility(View.INVISIBLE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					int error = -1;
					String url = Config.REQUEST_URL + "getchapternum.php?bookid="
							+ bookid;
					boolean[] isFromNet = new boolean[1];
					// isFromNet is an out-parameter set by the fetch; the response is written back
					// to FsCache only when it came from the network, and "failed" is the failure
					// sentinel.
					String result = HttpRequest.fetchFromUrl(url, 3,
							FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
					if (!result.equals("failed")) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int errCode = jsonObj.getInt("errCode");
							if (errCode == 0) {
								int num = jsonObj.getInt("num");
								// Ceiling division by 80. For num = 170: pages = 169 / 80 + 1 = 3,
								// titled "1-80", "81-160" and "161-170", and the last page gets
								// chapterNum 170 - 160 = 10. For num = 80, exactly one page.
								int pages = (num - 1) / 80 + 1;
								for (int i = 0; i < pages; i++) {
									int chapterNum = 80;
									OffCacheItem item = new OffCacheItem();
									item.setPageid(i + 1);
									item.setStatue(0);
									String title = (i * 80 + 1) + "-"
											+ ((i + 1) * 80);
									if (i == pages - 1) {
										title = (i * 80 + 1) + "-" + (num);
										chapterNum = num - (i * 80);
									}
									item.setChapterNum(chapterNum);
									item.setTitle(title);
									item.setId(bookid + "_p" + (i + 1));
									item.setBookid(bookid);
									item.setBookName(name);
									// Status precedence: 0 by default, 2 if the database has every
									// chapter of the page, and 1 wins over both when
									// DownloadService's shared list already holds this page id.
									dbHelper = DBHelper.getInstance();
									if (dbHelper != null) {
										if (dbHelper.isBookChaptersSuc(bookid,
												i + 1, chapterNum)) {
											item.setStatue(2);
										}
									}
									if (isLoading(item,
											DownloadService.arraylistOffCache)) {
										item.setStatue(1);
									}
									// Posted once per page from the worker thread; the page is
									// added on the main thread and each message rebuilds the
									// adapter and listeners, so the grid fills in as pages are added.
									handler_get_result.post(new Runnable() {
										@Override
										public void run() {
											arraylist.add(item);
											handler_get_result.sendEmptyMessage(0);
										}
									});
								}
								// Set only after every page has been posted; a bad errCode, a JSON
								// error or a "failed" fetch leaves it at -1 and leads to message
								// 4.
								error = 0;
								if (isFromNet[0]) {
									FsCache.getInstance().put(url, result);
								}
							} else {
								BookReadHelper.submitError("getchapternum  bookid:" 
									+ bookid + "  cgi_err_code:" + errCode,
										-1);
								
							}
						} catch (JSONException e) {
							BookReadHelper.submitError("getchapternum  bookid:" 
									+ bookid + "  JSONException:" + e.toString(), 
										-1);
						}
					}
					if (error != 0) {
						handler_get_result.sendEmptyMessage(4);
					}
				}
			});
		}
	};
	/**
	 * Main-thread result handler. Message 0 rebinds the grid, 2 hands a page with a fetched
	 * chapter list to DownloadService, 3 reverts a page whose fetch failed, and 4 shows the
	 * empty/retry view.
	 */
	private Handler handler_get_result = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Message 0 arrives once per added page and recreates the adapter and both
				// listeners every time; the finishing check stops that work after the activity is
				// closing.
				if (!OffLineCache.this.isFinishing()) {
					progressBar.setVisibility(View.INVISIBLE);
					cacheAllBtn.setVisibility(View.VISIBLE);
					cacheAllBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabled after one use; only status-0 pages are marked 1 and queued
							// as page i + 1, and the tip is shown only if at least one page was
							// queued.
							cacheAllBtn.setEnabled(false);
							boolean add = false;
							for (int i = 0; i < arraylist.size(); i++) {
								OffCacheItem item = arraylist.get(i);
								if (item.getStatue() == 0) {
									item.setStatue(1);
									arraylist.set(i, item);
									Message msg = Handler_get_chapter_data
											.obtainMessage();
									msg.arg1 = i + 1;
									msg.sendToTarget();
									add = true;
								}
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							if (add) {
								MyDialogs
										.ShowTipDialog(
												mContext,
												2,
												"缓存已全部添加，成功了我会通知你的 /smile00",
												1);
							}
						}

					});
					layout_content.setVisibility(View.VISIBLE);
					layout_wait.setVisibility(View.GONE);
					gridView.setNumColumns(3);
					adapter = new OffCacheAdapter(mContext, arraylist);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Only status-0 pages react; pages in progress or cached ignore taps.
							OffCacheItem item = arraylist.get(position);
							if (item.getStatue() == 0) {
								item.setStatue(1);
								arraylist.set(position, item);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								Message msg = Handler_get_chapter_data
										.obtainMessage();
								msg.arg1 = position + 1;
								msg.sendToTarget();
							}
						}
					});
				}
			} else if (msg.what == 2) {
				int pageid = msg.arg1;
				OffCacheItem item = arraylist.get(pageid - 1);
				item.setStatue(1);
				arraylist.set(pageid - 1, item);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The intent carries only which = 2; the page itself is placed in the static
				// Config.offCacheItem just before the service starts.
				Config.offCacheItem = arraylist.get(pageid - 1);
				Intent intent = new Intent(mContext, DownloadService.class);
				intent.putExtra("which", 2);
				startService(intent);
			} else if (msg.what == 3) {
				int pageid = msg.arg1;
				OffCacheItem item = arraylist.get(pageid - 1);
				// Reset to 0 so the page can be tapped again to retry.
				item.setStatue(0);
				arraylist.set(pageid - 1, item);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				String tip = arraylist.get(pageid - 1).getTitle() + "章添加缓存失败";
				MyDialogs.ShowTipDialog(mContext, 1, tip,
						1);
			} else if (msg.what == 4) {
				progressBar.setVisibility(View.INVISIBLE);
				layout_wait.setVisibility(View.VISIBLE);
				layout_loading.setVisibility(View.GONE);
				layout_empty_show.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Runs on the main thread. An empty queue means no worker is active, so the page is added and
	 * a worker started; otherwise the page is only appended and the running worker picks it up.
	 */
	private Handler Handler_get_chapter_data = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final int page_id = msg.arg1;
			// 队列为空时启动工作线程，否则只排队等待处理
			synchronized (arrayAddList) {
			if (arrayAddList.size() == 0) {
				arrayAddList.add(page_id);
				ThreadPoolUtils.execute(new Runnable() {
					@Override
					public void run() {
						// lock is static, so workers from every instance of this activity run one
						// at a time; a worker started just after the previous one emptied the
						// queue waits here until the previous one exits.
						synchronized (lock) {
							while (arrayAddList.size() > 0) {
								int error = -1;
								int pageID;
								synchronized (arrayAddList) {
									// The head is read but not removed; it stays in the queue
									// until it is processed, which keeps size above zero and stops
									// a second worker from starting.
									pageID = arrayAddList.get(0);
								}
								String url = UrlBuilder.makeGetChaptersUrl(
										bookid, pageID);
								boolean[] isFromNet = new boolean[1];
								String result = HttpRequest.fetchFromUrl(
										url,
										3,
										FsCache.CACHE_EXPIRE_TIME_15MINUTE,
										true,
										isFromNet);
								if (!result.equals("failed")) {
									try {
										JSONObject jsonObj = new JSONObject(
												result);
										int errCode = jsonObj
												.getInt("errCode");
										if (errCode == 0) {
											error = 0;
											JSONArray jsonData = jsonObj
											.getJSONArray("data");
											// The page's chapter list is cleared before refilling,
											// so a retried page does not collect duplicate
											// chapters.
											arraylist.get(pageID - 1).getList().clear();
		
											for (int i = 0; i < jsonData
											.length(); i++) {
												JSONObject dataItem = jsonData
												.getJSONObject(i);
												ChapterItem item = new ChapterItem();
												item.setBookId(bookid);
		
												String BookChapter = dataItem
												.getString("BookChapter");
												String ContentUrl = dataItem
												.getString("ContentURL");
												String ChapterId = dataItem
												.getString("ChapterId");
												String NextChapterId = dataItem
												.getString("NextChapterId");
												String PreChapterId = dataItem
												.getString("PreChapterId");
												String Percent = dataItem
												.getString("Percent");
												item.setChapterName(BookChapter);
												item.setContentUrl(ContentUrl);
												item.setCurId(ChapterId);
												item.setNextId(NextChapterId);
												item.setPreId(PreChapterId);
												item.setPercent(Percent);
												item.setStatus(3);
		
												arraylist.get(pageID - 1).getList()
												.add(item);
											}
											// The filled list is stored with its page number; the
											// message-2 path then passes the same item to
											// DownloadService.
											DBHelper.getInstance().insertChapters(
												arraylist.get(pageID - 1).getList(),
												pageID);
											if (isFromNet[0]) {
												FsCache.getInstance().put(url,
													result);
											}
										} else if (errCode == 2) {
											// errCode 2 is reported as a plain failure (message 3)
											// without submitting an error report.
											error = 1;
										} else {
											String info = "getchapterpage  bookid:" 
												+ bookid + "  pageid:" + pageID
												+ "  cgi_err_code:" + errCode;
											BookReadHelper.submitError(info,
												-1);
										}
									} catch (JSONException e) {
										String info = "getchapterpage  bookid:" 
											+ bookid + "  pageid:" + pageID 
											+ "  JSONException:"	+ e.toString();
										BookReadHelper.submitError(info,
											-1);
										error = -1;
									}
								}
								// One result message per page; handler_get_result looks the page
								// up as pageID - 1.
								Message msg = handler_get_result
										.obtainMessage();
								if (error == 0) {
									msg.what = 2;
								} else {
									msg.what = 3;
								}
								msg.arg1 = pageID;
								msg.sendToTarget();
								// Removing the head and checking for emptiness share the monitor
								// with the enqueue check, so a new page is either seen by this
								// loop or, if the queue was already empty, starts a new worker.
								synchronized (arrayAddList) {
									arrayAddList.remove(0);
									if (arrayAddList.size() == 0) {
										break;
									}
								}
							}
						}
					}
				});
			} else {
				arrayAddList.add(page_id);
			}
			}
		}
	};

	/**
	 * Static, so it is shared across all instances rather than per activity.
	 */
	private static Object lock = new Object();

	/**
	 * Binds the shared arraylist directly, so callers change items in place and then call
	 * notifyDataSetChanged.
	 */
	class OffCacheAdapter extends BaseAdapter {
		LayoutInflater mLayoutInflater;
		private ArrayList<OffCacheItem> arrayList;

		public OffCacheAdapter(final Context context,
				final ArrayList<OffCacheItem> arrayList) {
			this.arrayList = arrayList;
			this.mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OffCacheItem item = arrayList.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = this.mLayoutInflater.inflate(
						R.layout.item_cache_choice_grid, null);
				holder.title_tv = (TextView) convertView
						.findViewById(R.id.title);
				holder.status_iv = (ImageView) convertView
						.findViewById(R.id.status_icon);
				holder.pb = (ProgressBar) convertView
						.findViewById(R.id.progressbar);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Visibility is reset on every bind because recycled views keep the previous item's
			// icon and spinner state.
			holder.title_tv.setText(item.getTitle());
			holder.status_iv.setVisibility(View.VISIBLE);
			holder.pb.setVisibility(View.INVISIBLE);
			// Status 0 shows no icon, 1 the downloading icon, 2 the downloaded icon, and 3 a
			// spinner instead of the icon.
			if (item.getStatue() == 0) {
				holder.status_iv.setVisibility(View.GONE);
			} else if (item.getStatue() == 1) {
				holder.status_iv
						.setBackgroundResource(R.drawable.ic_downloading);
			} else if (item.getStatue() == 2) {
				holder.status_iv
						.setBackgroundResource(R.drawable.ic_downloaded);
			} else if (item.getStatue() == 3) {
				holder.status_iv.setVisibility(View.GONE);
				holder.pb.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	class Holder {
		private TextView title_tv;
		private ImageView status_iv;
		private ProgressBar pb;
	}

	/**
	 * Only forwards the broadcast to handler_update_ui, so the list is changed on the main thread.
	 */
	class OffCacheReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(OffLineCache.ACTION_UPDATE)) {
				// A missing pageid defaults to 0, which makes the lookup at index -1 throw; the
				// handler's empty catch drops it.
				int pageid = intent.getIntExtra("pageid", 0);
				String bookid = intent.getStringExtra("bookid");
				int status = intent.getIntExtra("status", 0);
				Message msg = handler_update_ui.obtainMessage();
				msg.arg1 = pageid;
				msg.arg2 = status;
				msg.obj = bookid;
				msg.sendToTarget();
			}
		}
	}

	private Handler handler_update_ui = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int pageid = msg.arg1;
			int status = msg.arg2;
			String bookid = (String) msg.obj;
			try {
				OffCacheItem item = arraylist.get(pageid - 1);
				// Broadcasts for other books are ignored; this also covers a stale page index from
				// another book's download.
				if (item.getBookid().equals(bookid)) {
					if (status == 1) {
						item.setStatue(2);
						arraylist.set(pageid - 1, item);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						item.setStatue(0);
						arraylist.set(pageid - 1, item);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};
}
