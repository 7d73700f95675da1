/*
 * Builds and runs the bookshelf screen, which has three parts: a header of paged recent-book
 * grids, a full book list and a search list, all filled from DBHelper queries. Loading runs
 * through pairs of Handlers. A loader queries the database on a pool or plain thread and stages
 * the rows in a temp list under a lock. It then posts to a UI handler, which copies the rows into
 * the list its adapter shows. A tap on a book either starts the download flow through
 * showDownloadTip and handler_downloadBook, or broadcasts a page-open animation and starts
 * BookRead after a delay. A receiver registered in the constructor applies refresh,
 * download-result and progress broadcasts to all three lists, so destroy must be called to
 * unregister it.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.ad.MyAdManager;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.Utils;
import com.garrenor.ui.MyAdView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.ui.ShelfCoverImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.download.DownloadBook;
import com.garrenor.yuexinba.download.DownloadBookItem;
import com.garrenor.yuexinba.download.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件描述：书架界面
 */
public class ShelfView {
	/**
	 * Message codes: the first two are read only by uiHandler, and SHOW_BOOK_LIST_DATA only by the
	 * book-list and search UI handlers, each of which ignores any other code in its switch.
	 */
	private static final int SHOW_SHELF_EMPTY = 1;
	private static final int HIDE_SHELF_EMPTY = 2;
	private static final int SHOW_BOOK_LIST_DATA = 4;
	/**
	 * Ad space id; the ad result callback compares against it so that only results for this space
	 * add the shelf ad view.
	 */
	private static String shelfViewAd = "10010";
	private View view = null;
	private RelativeLayout layout_root = null;
	private RelativeLayout layout_tip = null;
	private RelativeLayout shelf_titlebar = null, shelf_searchbar = null;
	private LinearLayout mHeaderLayout = null;
	private LinearLayout layout_shelf_history = null;
	private LinearLayout layout_shelf_empty = null;
	private RelativeLayout layout_shelf_search = null, layout_shelf_booklist = null;
	/**
	 * Recent-book items shown as grid pages in the list header; reads and writes go through
	 * get_history_lock except in handler_downloadBook.
	 */
	private ArrayList<ShelfItem> arraylist_history = null;
	private ArrayList<ShelfItem> arraylist_booklist = null;
	/**
	 * Staging list filled by the book-list loader while it holds get_book_list_lock, then copied
	 * into arraylist_booklist on the UI thread under the same lock.
	 */
	private ArrayList<ShelfItem> arraylist_booklist_temp = null;
	private ArrayList<ShelfItem> arraylist_search = null;
	/**
	 * Staging list for search rows, written by the search loader and by the filter thread under
	 * search_lock, and copied into arraylist_search by handelr_ui_search.
	 */
	private ArrayList<ShelfItem> arraylist_search_temp = null;
	private ListView listview_search = null, listview_booklist = null;
	/**
	 * Snapshot of the history size taken in handler_ui_history; getBookList clamps page ranges
	 * against it, so it must be set before pages are rebound.
	 */
	private int total;
	private ShelfCoverImageView empty_history_iv = null;
	private ScrollLayout shelf_history_st = null;
	/**
	 * Books per history page and columns per GridView; it is also the stride that turns a cell
	 * position on the current page into a history index.
	 */
	private int numOfItem = 3;
	/**
	 * Number of GridView pages currently added to shelf_history_st; handler_ui_history compares it
	 * with the recomputed count to add or remove pages.
	 */
	private int pageCount = 0;
	private ImageButton title_bar_search = null, btn_local_book = null;
	private EditText page_search_searchedit = null;
	/**
	 * Adapters are created on the first data message, so null means that list has not been shown
	 * yet; the receiver and the download handler check for null before notifying.
	 */
	private ShelfListAdapter shelfListAdapter = null;
	private ShelfListAdapter shelfSearchAdapter = null;
	private Activity activity = null;
	private ShelfUpdateBroadcastReciver receiver = null;
	private LinearLayout layout_ad = null;
	private MyAdView adview = null;
	private AddBookClickListener listener = null;
	/**
	 * Step of the first-run tip: 0 while the import tip shows, 1 once the search tip has replaced
	 * it.
	 */
	private int times = 0;
	/**
	 * Set on the first tap of the search button; refresh methods reload the search list only after
	 * that.
	 */
	private boolean isSearchInit = false;
	private Object lock_download;
	/**
	 * search_lock guards arraylist_search_temp, get_book_list_lock guards the book-list staging
	 * list and the reads of arraylist_booklist during filtering, and get_history_lock guards
	 * arraylist_history. The filter thread takes search_lock and then get_book_list_lock; no code
	 * here takes them in the other order.
	 */
	private Object search_lock = null, get_book_list_lock = null, get_history_lock = null;
	/**
	 * Values of the which extra sent to handler_search: a button search shows a tip when nothing
	 * matches, while a search triggered by typing stays silent.
	 */
	private final int BTN_SEARCH = 1, AUTO_SEARCH = 2;

	/**
	 * Registers the broadcast receiver on the activity and posts the loads: history at once, the
	 * book list after 400 ms and the server update check after 20 s. destroy must run later to
	 * unregister the receiver and drop any loads still pending.
	 */
	public ShelfView(Activity context) {

		activity = context;
		DownloadService.setOpened();
		lock_download = new Object();
		search_lock = new Object();
		get_book_list_lock = new Object();
		get_history_lock = new Object();
		arraylist_history = new ArrayList<ShelfItem>();
		arraylist_booklist = new ArrayList<ShelfItem>();
		arraylist_booklist_temp = new ArrayList<ShelfItem>();
		arraylist_search = new ArrayList<ShelfItem>();
		arraylist_search_temp = new ArrayList<ShelfItem>();
		view = activity.getLayoutInflater().inflate(R.layout.page_shelf, null);
		layout_root = (RelativeLayout) view.findViewById(R.id.layout_root);
		shelf_titlebar = (RelativeLayout) view.findViewById(R.id.shelf_titlebar);
		shelf_searchbar = (RelativeLayout) view.findViewById(R.id.shelf_searchbar);
		// The recent-books header, with its paged grids, empty placeholder and instructions entry,
		// is added as a list header of the book list, so book rows in listview_booklist start at
		// position 1.
		mHeaderLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.list_item_shelf_header, null);
		layout_shelf_history = (LinearLayout) mHeaderLayout.findViewById(R.id.layout_shelf_history);
		shelf_history_st = (ScrollLayout) mHeaderLayout.findViewById(R.id.shelf_history_st);
		// Starts with no pages so that the child count matches pageCount of 0, which
		// handler_ui_history builds on.
		shelf_history_st.removeAllViews();
		layout_shelf_empty = (LinearLayout) mHeaderLayout.findViewById(R.id.layout_shelf_empty);
		RelativeLayout layout_instruction = (RelativeLayout) mHeaderLayout.findViewById(R.id.layout_instruction);
		// Opening the instructions draws their title on a copy of the blank cover and broadcasts
		// the open animation from this view's position. It then opens the reader 1200 ms later
		// through handler_open_book, with which set to 1.
		layout_instruction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas
				// can draw only on a mutable bitmap.
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.bg_book_default_empty).copy(Bitmap.Config.ARGB_8888, true);
				Canvas c = new Canvas(bitmap);
				Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaint.setTextAlign(Align.LEFT);
				mPaint.setTextSize(15);
				mPaint.setColor(activity.getResources().getColor(R.color.black_normal));
				String ww = "使用说明";
				int width =  AppUtils.dip2px(context, 80);
				int height = AppUtils.dip2px(context, 110);
				// Wraps the text at num characters per line, counting about 15 px per character.
				// The block is centred by moving up 10 px per line from the middle, with 20 px
				// between lines. For example, if width is 160 px then num is 10, the
				// four-character title fits on one line, and that line is drawn at height/2 - 10.
				int num = width / 15;
				int lines = (int) Math.ceil((double)ww.length() / (double)num);
				int yoffset = height / 2 - lines * 10;
				for (int i = 0; i < lines; i++) {
					int start = i * num;
					int end = start + num;
					if (end > ww.length())
						end = ww.length();
					c.drawText(ww.substring(start, end), 6, i * 20 + yoffset, mPaint);
				}					

				Intent	intent2 = new Intent();
				intent2.setAction("com.shelf.action.page.open_close");
				Bundle b = new Bundle();
				b.putBoolean("open", true);
				b.putInt("leftMargin", v.getLeft());
				b.putInt("topMargin", v.getTop() + AppUtils.dip2px(activity, 55));
				b.putParcelable("bitmap", bitmap);
				intent2.putExtras(b);
				activity.sendBroadcast(intent2);
				Bundle b2 = new Bundle();
				b2.putInt("which", 1);
				Message msg = new Message();
				msg.setData(b2);
				handler_open_book.sendMessageDelayed(msg, 1200);
			}
		});
		empty_history_iv = (ShelfCoverImageView) mHeaderLayout.findViewById(R.id.history_empty);
		// Tapping the empty-history cover forwards to the AddBookClickListener if one has been
		// set; with none set the tap does nothing.
		empty_history_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.click();
				}
			}
		});
		layout_shelf_search = (RelativeLayout) view.findViewById(R.id.layout_shelf_search);
		layout_shelf_booklist = (RelativeLayout) view.findViewById(R.id.layout_shelf_booklist);
		listview_search = (ListView) view.findViewById(R.id.shelf_search_lv);
		listview_booklist = (ListView) view.findViewById(R.id.shelf_history_lv);
		listview_booklist.addHeaderView(mHeaderLayout);
		listview_booklist.setDivider(null);
		LinearLayout footview = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.shelf_list_footer, null);
		// Footers are added as non-selectable rows; the book list's footer is made invisible, so
		// it only adds space at the end of the list.
		listview_booklist.addFooterView(footview, null, false);
		footview.setVisibility(View.INVISIBLE);
		LinearLayout footview2 = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.shelf_list_footer, null);
		listview_search.addFooterView(footview2, null, false);
		page_search_searchedit = (EditText) view.findViewById(R.id.page_search_searchedit);
		title_bar_search = (ImageButton) view.findViewById(R.id.title_bar_search);
		// The search list is loaded from the database only on the first tap; later opens reuse it
		// and depend on the refresh methods, which check isSearchInit.
		title_bar_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSearchInit) {
					handler_get_search.sendEmptyMessage(0);
					isSearchInit = true;
				}
				shelf_titlebar.setVisibility(View.GONE);
				shelf_searchbar.setVisibility(View.VISIBLE);
				layout_shelf_booklist.setVisibility(View.INVISIBLE);
				layout_shelf_search.setVisibility(View.VISIBLE);
			}
		});
		Button btn_search_cancel = (Button) view.findViewById(R.id.page_search_cancel);
		// Switches back to the book list and hides the soft keyboard for the search field's
		// window.
		btn_search_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shelf_searchbar.setVisibility(View.GONE);
				shelf_titlebar.setVisibility(View.VISIBLE);
				layout_shelf_search.setVisibility(View.INVISIBLE);
				layout_shelf_booklist.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(page_search_searchedit.getWindowToken(), 0);
			}
		});
		Button btn_search_ok = (Button) view.findViewById(R.id.page_search_btn);
		btn_search_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty keyword shows a tip instead of searching; any other text is filtered by
				// handler_search with which set to BTN_SEARCH.
				String keywords = page_search_searchedit.getText().toString();
				if (keywords.equals("")) {
					MyDialogs.ShowTipDialog(activity, 2, "亲，你还没有输入搜索内容呢/smile00", 0);
				} else {
					Bundle b = new Bundle();
					b.putString("keywords", keywords);
					b.putInt("which", BTN_SEARCH);
					Message msg = new Message();
					msg.setData(b);
					handler_search.sendMessage(msg);
				}
			}
		});
		Button btn_search_del = (Button) view.findViewById(R.id.page_search_delete);
		btn_search_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				page_search_searchedit.setText("");
			}
		});
		page_search_searchedit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Bundle b = new Bundle();
				b.putString("keywords", s.toString());
				b.putInt("which", AUTO_SEARCH);
				Message msg = new Message();
				msg.setData(b);
				handler_search.sendMessage(msg);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btn_local_book = (ImageButton) view.findViewById(R.id.common_titlebar_left);
		btn_local_book.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, FileSelect2.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		layout_tip = (RelativeLayout) view.findViewById(R.id.layout_tip);
		// The tip is posted only while the isShelfFirst flag is true, and it defaults to true;
		// handler_tip sets it to false. Because of the 1 s delay, the button positions are read
		// after layout, whereas before layout getRight and getTop return 0.
		if (activity.getSharedPreferences("yuexininfo", 0).getBoolean("isShelfFirst", true)) {
			handler_tip.sendEmptyMessageDelayed(0, 1000);
		}

		// Three actions reach ShelfUpdateBroadcastReciver: refresh requests, download results and
		// download progress.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.shelf.action.update.broadcast");
		intentFilter.addAction("com.shelf.action.loading.broadcast");
		intentFilter.addAction("com.shelf.action.download.broadcast");
		receiver = new ShelfUpdateBroadcastReciver();
		activity.registerReceiver(receiver, intentFilter);
		handler_get_history.sendEmptyMessage(0);
		handler_get_booklist.sendEmptyMessageDelayed(0, 400);
		handler_book_update_check.sendEmptyMessageDelayed(0, 20 * 1000);

		/**
		 * 广告
		 */
		MyAdManager adManager = MyAdManager.getInstance();
		// Only success results for this shelf's space id add the ad view, 2 s later through
		// handler_show_ad; failures are ignored.
		adManager.setAdResultListener(new MyAdManager.AdResultListener() {

			@Override
			public void onSuccess(String spaceId, int which) {
				if (spaceId.equals(shelfViewAd)) {
					if (which != 10 && which != 10) {
						handler_show_ad.sendEmptyMessageDelayed(0, 2000);
					}
				}
			}

			@Override
			public void onFailed(String spaceId, int error) {
			}

		});
		
		adManager.requestAdWhich(shelfViewAd);

	}
	
	/**
	 * Toggles the empty placeholder on the UI thread; the history loader posts here because it
	 * runs on a pool thread.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_SHELF_EMPTY:
				setShelfEmptyVisible(true);
				break;
			case HIDE_SHELF_EMPTY:
				setShelfEmptyVisible(false);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Builds the first-run tip overlay: an import tip beside the local-book button, and a search
	 * tip aligned right and inset by the search button's width. The first tap on the import tip or
	 * on the overlay swaps in the search tip. After that, a tap on the overlay or on the search
	 * tip hides the whole overlay.
	 */
	private Handler handler_tip = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int height = AppUtils.dip2px(activity, 50);
			int width = AppUtils.dip2px(activity, 180);
			final int right = btn_local_book.getRight();
			int top = btn_local_book.getTop();
			final SmilesTextView tip1_tv = new SmilesTextView(activity);
			tip1_tv.setBackgroundResource(R.drawable.chatfrom_bg);
			tip1_tv.setMinHeight(height);
			tip1_tv.setMaxWidth(width);
			tip1_tv.setTextColor(Color.BLACK);
			tip1_tv.setMultiText("点击这个按钮，可以导入外部的图书  /smile52");
			LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The import tip starts at the local-book button's right edge and top, so it sits just
			// beside that button.
			layout.leftMargin = right;
			layout.topMargin = top;
			layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
			layout_tip.addView(tip1_tv, layout);

			int left = title_bar_search.getWidth();
			final SmilesTextView tip2_tv = new SmilesTextView(activity);
			tip2_tv.setBackgroundResource(R.drawable.chatto_bg);
			tip2_tv.setMinHeight(height);
			tip2_tv.setMaxWidth(width);
			tip2_tv.setTextColor(Color.BLACK);
			tip2_tv.setMultiText("如果要搜索已经下载好的书，点击这个按钮  /smile13");
			LayoutParams layout2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layout2.rightMargin = left;
			layout2.topMargin = top;
			layout2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
			layout_tip.addView(tip2_tv, layout2);
			tip2_tv.setVisibility(View.GONE);

			tip2_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					layout_tip.setVisibility(View.GONE);
				}
			});

			tip1_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tip1_tv.setVisibility(View.GONE);
					tip2_tv.setVisibility(View.VISIBLE);
					times = 1;
				}
			});

			layout_tip.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (times == 0) {
						tip1_tv.setVisibility(View.GONE);
						tip2_tv.setVisibility(View.VISIBLE);
						times = 1;
					} else {
						layout_tip.setVisibility(View.GONE);
					}
				}
			});

			// Committed as soon as the overlay is built, so later constructions skip the tip even
			// if this one was never tapped.
			SharedPreferences settings = activity.getSharedPreferences("yuexininfo", 0);
			settings.edit().putBoolean("isShelfFirst", false).commit();
		}
	};
	/**
	 * Adds the ad view only once a success result arrives; until then adview stays null, which
	 * destroy checks.
	 */
	private Handler handler_show_ad = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adview = new MyAdView(activity, shelfViewAd);
			layout_ad = (LinearLayout) view.findViewById(R.id.layout_ad);
			layout_ad.addView(adview);
		}
	};
	/**
	 * Queries recent books on a pool thread, replaces arraylist_history under its lock, and then
	 * chooses between the empty placeholder and the grid pages.
	 */
	private Handler handler_get_history = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					ArrayList<ShelfItem> dataList = null;
					try {
						// A failed query is printed and treated as no rows, so the empty
						// placeholder is shown.
						dataList = DBHelper.getInstance().queryShelfByHistory();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					synchronized (get_history_lock) {
						arraylist_history.clear();
						if (dataList != null)
							arraylist_history.addAll(dataList);
						// A history holding only one entry with external value 5 counts as empty:
						// the placeholder is shown and the list is cleared, so a grid tap finds no
						// item.
						if (arraylist_history.size() == 1 && arraylist_history.get(0) != null
								&& arraylist_history.get(0).getExternal() == 5) {
							uiHandler.sendEmptyMessage(SHOW_SHELF_EMPTY);
							arraylist_history.clear();
						} else if (arraylist_history.size() == 0) {
							uiHandler.sendEmptyMessage(SHOW_SHELF_EMPTY);
						} else {
							uiHandler.sendEmptyMessage(HIDE_SHELF_EMPTY);
							// Pages are rebuilt only when there is something to show; on the empty
							// paths the old grid pages stay in place inside the history layout
							// that setShelfEmptyVisible hides.
							handler_ui_history.sendEmptyMessage(0);
						}
					}
				}
			});
		}
	};
	private Handler handler_get_booklist = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					// The lock is held across the whole query and the post, so the UI handler,
					// which takes the same lock, cannot copy a half-filled staging list.
					synchronized (get_book_list_lock) {
						arraylist_booklist_temp.clear();
						ArrayList<ShelfItem> dataList = null;
						try {
							dataList = DBHelper.getInstance().queryShelfByName();
						} catch (Throwable e) {
							e.printStackTrace();
						}
						if (dataList != null)
							arraylist_booklist_temp.addAll(dataList);
						handler_ui_booklist.sendEmptyMessage(SHOW_BOOK_LIST_DATA);
					}
				}
			});
		}
	};
	/**
	 * Matches the number of GridView pages to the history size and then rebinds every page's
	 * adapter. For example, 7 books at 3 per page give ceil(7/3) = 3 pages: going from 1 page to 3
	 * appends pages 2 and 3, and a later drop to 4 books (2 pages) removes the last child.
	 */
	private Handler handler_ui_history = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (get_history_lock) {
				total = arraylist_history.size();
				int newPageCount = (int) Math.ceil((double) total / (double) numOfItem);
				if (newPageCount > pageCount) {
					int large = newPageCount - pageCount;
					// New pages go after the existing ones; each adapter gets its first items from
					// getBookList using its 1-based page number.
					for (int i = 0; i < large; i++) {
						GridView gridView = new GridView(activity);
						ShelfHistoryAdapter adapter = getAdapter(gridView, pageCount + i + 1);
						gridView.setAdapter(adapter);
						gridView.setNumColumns(numOfItem);
						gridView.setGravity(Gravity.CENTER);
						gridView.setColumnWidth(AppUtils.dip2px(activity, 80));
						gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
						gridView.setSelector(R.drawable.selector_white_listrow);
						gridView.setCacheColorHint(0);
						gridView.setOnItemClickListener(gridListenerOfBook);
						gridView.setOnItemLongClickListener(gridLongClickListener);
						int count = shelf_history_st.getChildCount();
						shelf_history_st.addView(gridView, count);
					}
				} else if (newPageCount < pageCount) {
					int large = pageCount - newPageCount;
					int count = shelf_history_st.getChildCount();
					// Removes from the end: with 3 children and one page too many, only index 2 is
					// removed.
					for (int i = 0; i < large; i++) {
						shelf_history_st.removeViewAt(count - i - 1);
					}
					// After pages are trimmed, the view snaps back one page when the current index
					// is past the new last page. For example, going from 3 pages to 2 while
					// on index 2 snaps to index 1.
					int page = shelf_history_st.getCurScreen();
					if (page >= newPageCount) {
						shelf_history_st.snapToScreen(page - 1);
					}
				}
				pageCount = newPageCount;
				// Every remaining page is refilled, because adding or removing one history entry
				// shifts items across page boundaries. The values 4 and 0 passed to setVisibility
				// are INVISIBLE and VISIBLE, set around the rebind.
				for (int i = 0; i < pageCount; i++) {
					GridView gridView = (GridView) shelf_history_st.getChildAt(i);
					if (gridView != null) {
						ShelfHistoryAdapter adapter = (ShelfHistoryAdapter) gridView.getAdapter();
						gridView.setVisibility(4);
						adapter.setBookinfoList(getBookList(i + 1));
						adapter.notifyDataSetInvalidated();
						gridView.setVisibility(0);
					}
				}
			}
		}
	};
	/**
	 * The first data message builds the adapter and the list listeners. Later messages only swap
	 * the list contents in place, so the same adapter and listeners keep working on
	 * arraylist_booklist.
	 */
	private Handler handler_ui_booklist = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (get_book_list_lock) {
				switch (msg.what) {
				case SHOW_BOOK_LIST_DATA:
					if (shelfListAdapter == null) {
						arraylist_booklist.clear();
						arraylist_booklist.addAll(arraylist_booklist_temp);
						arraylist_booklist_temp.clear();
						shelfListAdapter = new ShelfListAdapter(listview_booklist, arraylist_booklist, activity, 1);
						listview_booklist.setAdapter(shelfListAdapter);
						listview_booklist.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
								// Position 0 is the header, so positions are shifted by one to
								// index arraylist_booklist; a row at position 5 maps to index 4.
								// The 2 passed on tells a download started here to update this
								// list. Exceptions from positions past the list are swallowed.
								if (position != 0) {
									try {
										ShelfItem item = arraylist_booklist.get(position - 1);
										itemClick(item, 2, position - 1);
									} catch (Exception e) {

									}
								}
							}
						});

						listview_booklist.setOnItemLongClickListener(new OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
								// A long press on the header returns false so the header can
								// handle it. On a book row, it clicks the row's layout_handle_more
								// view and consumes the event.
								if (position == 0) {
									return false;
								} else {
									try {
										LinearLayout layout_handle_more = (LinearLayout) itemView
												.findViewById(R.id.layout_handle_more);
										layout_handle_more.performClick();
									} catch (Exception e) {

									}
								}
								return true;
							}
						});

						listview_booklist.setOnScrollListener(new OnScrollListener() {

							@Override
							public void onScrollStateChanged(AbsListView absListView, int scrollState) {
								// Any change of scroll state clears the more flag on every item
								// and redraws the rows.
								for (int i = 0; i < arraylist_booklist.size(); i++) {
									arraylist_booklist.get(i).setMore(false);
								}
								shelfListAdapter.notifyDataSetChanged();
							}

							@Override
							public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
								
							}
						});
					} else {
						// The list is hidden while its contents are swapped and shown again after
						// notifyDataSetChanged.
						listview_booklist.setVisibility(4);
						arraylist_booklist.clear();
						arraylist_booklist.addAll(arraylist_booklist_temp);
						shelfListAdapter.notifyDataSetChanged();
						listview_booklist.setVisibility(0);
					}
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * Reloads the whole shelf into the search staging list on a pool thread. This runs on the
	 * first search open and on refreshes, so these show every book rather than the last filtered
	 * set.
	 */
	private Handler handler_get_search = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					ArrayList<ShelfItem> dataList = null;
					try {
						dataList = DBHelper.getInstance().queryShelfByName();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					synchronized (search_lock) {
						arraylist_search_temp.clear();
						if (dataList != null)
							arraylist_search_temp.addAll(dataList);
						handelr_ui_search.sendEmptyMessage(SHOW_BOOK_LIST_DATA);
					}
				}
			});
		}
	};
	/**
	 * Uses the same build-once, swap-after pattern as handler_ui_booklist, but copies from the
	 * search staging list under search_lock and clears that list after each copy.
	 */
	private Handler handelr_ui_search = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_BOOK_LIST_DATA:
				if (shelfSearchAdapter == null) {
					synchronized (search_lock) {
						arraylist_search.clear();
						arraylist_search.addAll(arraylist_search_temp);
						arraylist_search_temp.clear();
					}
					shelfSearchAdapter = new ShelfListAdapter(listview_search, arraylist_search, activity, 2);
					listview_search.setDivider(null);
					listview_search.setAdapter(shelfSearchAdapter);
					listview_search.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							// The search list has no header, so the row position indexes
							// arraylist_search directly; the 3 passed on tells a download started
							// here to update this list.
							try {
								ShelfItem item = arraylist_search.get(position);
								itemClick(item, 3, position);
							} catch (Exception e) {

							}
						}
					});
					listview_search.setOnItemLongClickListener(new OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
							try {
								LinearLayout layout_handle_more = (LinearLayout) itemView
										.findViewById(R.id.layout_handle_more);
								layout_handle_more.performClick();
							} catch (Exception e) {
							}
							return true;
						}
					});

					listview_search.setOnScrollListener(new OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView absListView, int scrollState) {
							if (shelfSearchAdapter != null) {
								for (int i = 0; i < arraylist_search.size(); i++) {
									arraylist_search.get(i).setMore(false);
								}
								shelfSearchAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
						}
					});
				} else {
					synchronized (search_lock) {
						listview_search.setVisibility(4);
						arraylist_search.clear();
						arraylist_search.addAll(arraylist_search_temp);
						arraylist_search_temp.clear();
						if (shelfSearchAdapter != null)
							shelfSearchAdapter.notifyDataSetChanged();
						listview_search.setVisibility(0);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The filter thread posts here so that the no-results tip is created on the main thread.
	 */
	private Handler handler_search_empty = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyDialogs.ShowTipDialog(activity, 2, "书架当前没有相关图书", 0);
		}
	};
	/**
	 * Filters the in-memory book list on a new thread for each request; a book matches when the
	 * keyword occurs literally in its name or its author. Matches go to the search staging list
	 * and are shown by handelr_ui_search. Only a button search with zero matches also shows the
	 * empty tip.
	 */
	private Handler handler_search = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			final String keywords = b.getString("keywords");
			final int which = b.getInt("which");
			new Thread() {
				@Override
				public void run() {
					super.run();
					synchronized (search_lock) {
						arraylist_search_temp.clear();
						synchronized (get_book_list_lock) {
							for (int i = 0; i < arraylist_booklist.size(); i++) {
								ShelfItem item = arraylist_booklist.get(i);
								if (matchString(item.getName(), keywords) || matchString(item.getAuthor(), keywords)) {
									arraylist_search_temp.add(item);
								}
							}
						}
						handelr_ui_search.sendEmptyMessage(SHOW_BOOK_LIST_DATA);
						// The size is read while search_lock is still held, and handelr_ui_search
						// must take that lock before clearing the list, so the count reflects this
						// run's matches.
						if (which == BTN_SEARCH && arraylist_search_temp.size() == 0) {
							handler_search_empty.sendEmptyMessage(0);
						}
					}
				}
			}.start();
		}
	};
	/**
	 * A long press on a history cell opens an action dialog for that book. The index is position +
	 * numOfItem × the current page; for example, the second cell on page index 2 is 1 + 3 × 2 = 7.
	 * An index past the end of the list opens no dialog but still consumes the press.
	 */
	public AdapterView.OnItemLongClickListener gridLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
			int PageCurrent = shelf_history_st.getCurScreen();
			int gridID = position + numOfItem * PageCurrent;
			ShelfItem found = null;
			synchronized (get_history_lock) {
				if (gridID < arraylist_history.size())
					found = arraylist_history.get(gridID);
			}
			if (found != null) {
				final ShelfItem item = found;
				final AlertDialog dlg = new AlertDialog.Builder(activity).create();
				dlg.show();
				dlg.setCanceledOnTouchOutside(true);
				Window window = dlg.getWindow();
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				window.setContentView(R.layout.up_dialog);
				TextView title_tv = (TextView) window.findViewById(R.id.title_tv);
				title_tv.setText(item.getName());
				Button btn_comment = (Button) window.findViewById(R.id.btn_comment);
				Button btn_detail = (Button) window.findViewById(R.id.btn_detail);
				Button btn_cache = (Button) window.findViewById(R.id.btn_cache);
				Button btn_delete = (Button) window.findViewById(R.id.btn_delete);
				final int external = item.getExternal();
				// The actions offered depend on the book's external value: 1 (local) and 5 keep
				// only delete, 0 hides the cache action, and any other value keeps all four.
				switch (external) {
				case 1: // 本地书
				case 5:
					btn_comment.setVisibility(View.GONE);
					btn_detail.setVisibility(View.GONE);
					btn_cache.setVisibility(View.GONE);
					break;
				case 0:
					btn_cache.setVisibility(View.GONE);
					break;
				default:
					break;
				}

				btn_comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						Intent intent = new Intent();
						intent.putExtra("bookid", item.getBookid());
						intent.putExtra("name", item.getName());
						intent.setClass(activity, WriteBookComment.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
					}
				});

				btn_detail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						Intent intent = new Intent();
						intent.putExtra("bookid", item.getBookid());
						intent.setClass(activity, BookDetail.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
					}
				});

				btn_delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						// Value 5 is deleted at once, without a confirmation: the fixed id fav0001
						// plus every stored favourite and history URL. The lists are then
						// reloaded.
						if (external == 5) {
							DBHelper.getInstance().deleteBook("fav0001");
							DBHelper3.getInstance().delFavouriteAllUrl();
							DBHelper3.getInstance().delHistoryAllUrl();
							invalidate();
						} else {
							View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( 
						            R.layout.dialog_confirm, null); 
							WindowManager windowmanager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
						    DisplayMetrics outMetrics = new DisplayMetrics();
						    windowmanager.getDefaultDisplay().getMetrics(outMetrics);
						    int width = outMetrics.widthPixels;
						    int view_height = AppUtils.dip2px(activity, 180);// 提示对话框高度
						    
						    // The confirmation popup is the screen width minus 20 px wide and 180
						    // dp tall, centred over the book list; it is focusable and touchable
						    // outside.
						    final PopupWindow dropdown_menu = new PopupWindow(view, width - 20, view_height); // 提示对话框
						    
						    dropdown_menu.setOutsideTouchable(true); 
						    dropdown_menu.setFocusable(true);  // 设置popwindow如果点击外面区域，便关闭。
						    dropdown_menu.setBackgroundDrawable(new BitmapDrawable()); 
						    dropdown_menu.setAnimationStyle(-1);
						    
						    dropdown_menu.showAtLocation(listview_booklist, Gravity.CENTER, 0, 0);  // popwindow显示在布局的中央
						    
						    TextView title_tv = (TextView) view.findViewById(R.id.dialog_title_tv);
						    TextView content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
						    
						    title_tv.setText("提示");
						    
						    // Local books are worded as being taken off the shelf, other books as
						    // being deleted.
						    if(external == 1){
						    	content_tv.setText("确认将\"" + item.getName() + "\"移除书架吗？");
						    }else{
								content_tv.setText("确认要删除图书《" + item.getName() + "》吗？");
						    }

						    Button retry_ok_btn = (Button)view.findViewById(R.id.btn_ok);
						    retry_ok_btn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dropdown_menu.dismiss();
									int error_code = -1;// 错误信息
									// For local books coverUrl holds the file path (itemClick
									// passes it to the reader as path), so it is the key for both
									// the delete and the bookmarks. bookid is parsed as a
									// DownloadManager id, and a non-numeric id is skipped.
									if (external == 1) { //<1>书架本地图书：移除
										// 成功删除书籍
										if (DBHelper.getInstance().deleteLocalBook(
												item.getCoverUrl())) {
											// 删除书签
											DBHelper.getInstance().delBookMarkAll(
													item.getCoverUrl());
											DownloadManager manager = (DownloadManager) activity
													.getSystemService(Context.DOWNLOAD_SERVICE);
											try {
												long id = Long.parseLong(item
														.getBookid());
												manager.remove(id);
											} catch (NumberFormatException e) {
											}
										}
									} else if (external != 5) { //<2>其他图书：删除
										// 成功删除书籍
										if (DBHelper.getInstance().deleteBook(
												item.getBookid()) ) {
											// error_code becomes 0 only when the book delete
											// succeeds. The failure tip sits inside the non-local
											// branch, so local books never show it.
											error_code = 0;
											// 删除书签
											DBHelper.getInstance().delBookMarkAll(
													item.getBookid());
											if (external == 2) {
												// 删除在线缓存记录
												DBHelper.getInstance()
														.delOnlineReadItem(
																item.getBookid());
											}
											// 后台删除本地txt文本
											ThreadPoolUtils.execute(new Runnable() {
												@Override
												public void run() {
													// Runs on a pool thread after the database rows are
													// gone. For value 0 it deletes each downloaded txt
													// file listed for the book and then those rows. For
													// value 2 it deletes the cached chapters and the
													// book's folder under the txt directory.
													if (external == 0) {
														Cursor cursor = DBHelper.getInstance()
																.queryBookTxtDownload(item.getBookid());
														if (cursor != null
																&& cursor.getCount() != 0) {
															cursor.moveToFirst();
															while (!cursor.isAfterLast()) {
																String txt_url = cursor
																		.getString(cursor
																				.getColumnIndex("txt_url"));
																if (txt_url != null) {
																	File file = new File(
																			FileUtils.getTxtPath(txt_url));
																	if (file != null) {
																		file.delete();
																	}
																}
																cursor.moveToNext();
															}
															// 删除已下载txt的数据库记录
															DBHelper.getInstance()
																	.deleteBookTxt(
																			item.getBookid());
														}
														if (cursor != null)
															cursor.close();
													} else if (external == 2) {
														// 删除在线阅读数据库文本
														DBHelper.getInstance().delChapter(
																item.getBookid());
														// 删除该书txt目录下的文件
														String path = FileUtils
																.getTxtDir()
																+ item.getBookid() + "/";
														AppUtils.delAllFile(path);
													}
												}
											});
										}
										if (error_code != 0) {
											String str_tip = "亲，图书《" + item.getName()
													+ "》删除失败了。你再试试吧！";
											MyDialogs.ShowTipDialog(
													activity,
													2,
													str_tip, 0);
										}
									}
									// Runs whatever the outcome, so every list reloads from the
									// database.
									invalidate();
								}
							});
						    
						    
						    Button retry_ok_cancel = (Button)view.findViewById(R.id.btn_cancel);
						    retry_ok_cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dropdown_menu.dismiss();
								}
							});
						}
					}
				});

				btn_cache.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						Intent intent = new Intent();
						intent.putExtra("bookid", item.getBookid());
						intent.putExtra("name", item.getName());
						intent.setClass(activity, OffLineCache.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
					}
				});
			}
			return true;
		}
	};
	/**
	 * Tap on a history cell, using the same index rule as the long press. Books in state 0 go to
	 * the download prompt, with which 1 and the history index as pos. States 2 and 3 only show an
	 * in-progress tip. Other books play the open animation and start the reader 1200 ms later
	 * through handler_open_book.
	 */
	public AdapterView.OnItemClickListener gridListenerOfBook = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			int PageCurrent = shelf_history_st.getCurScreen();
			int gridID = position + numOfItem * PageCurrent;
			ShelfItem item = null;
			synchronized (get_history_lock) {
				if (gridID < arraylist_history.size())
					item = arraylist_history.get(gridID);
			}
			if (item != null) {
				int external = item.getExternal();
				String cover_url = item.getCoverUrl();
				String name = item.getName();
				if (item.getDownloaded() == 0) {
					showDownloadTip(name, item.getBookid(), 1, gridID, external, cover_url);
				} else {
					if (item.getDownloaded() == 2 || item.getDownloaded() == 3) {
						String str_tip = "亲，图书《" + name + "》正在下载中，请稍候.../smile00";
						MyDialogs.ShowTipDialog(activity, 2, str_tip, 0);
						return;
					}
					int curpos = item.getCurPos();
					// Local books get the blank cover with their name drawn on it, num characters
					// per line. For example, if num is 10, a 23-character name needs ceil(23/10) =
					// 3 lines, and the first line is drawn at height/2 - 30.
					if (external == 1) {
						Bitmap bitmap = ImageDownLoader.getInstance().loadImage(
								R.drawable.bg_book_default_empty).copy(Bitmap.Config.ARGB_8888, true);
						Canvas c = new Canvas(bitmap);
						Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						mPaint.setTextAlign(Align.LEFT);
						mPaint.setTextSize(15);
						mPaint.setColor(activity.getResources().getColor(R.color.black_normal));
						String ww = name;
						int width =  AppUtils.dip2px(activity, 80);
						int height = AppUtils.dip2px(activity, 110);
						int num = width / 15;
						int lines = (int) Math.ceil((double)ww.length() / (double)num);
						int yoffset = height / 2 - lines * 10;
						for (int i = 0; i < lines; i++) {
							int start = i * num;
							int end = start + num;
							if (end > ww.length())
								end = ww.length();
							c.drawText(ww.substring(start, end), 6, i * 20 + yoffset, mPaint);
						}				
						Intent	intent2 = new Intent();
						intent2.setAction("com.shelf.action.page.open_close");
						Bundle b = new Bundle();
						b.putBoolean("open", true);
						b.putInt("leftMargin", itemView.getLeft());
						b.putInt("topMargin", itemView.getTop() + AppUtils.dip2px(activity, 55));
						b.putParcelable("bitmap", bitmap);
						intent2.putExtras(b);
						activity.sendBroadcast(intent2);
						String path = item.getCoverUrl();
						Bundle b2 = new Bundle();
						b2.putInt("which", 2);
						b2.putInt("id", item.getId());
						b2.putString("path", path);
						b2.putString("name", name);
						b2.putInt("position", curpos);
						Message msg = new Message();
						msg.setData(b2);
						handler_open_book.sendMessageDelayed(msg, 1200);
					} else if (external == 0 || external == 2) { // 网络图书
						String coverPath = item.getCoverUrl();
						// Network books use the cover from the memory cache if it is there, and
						// the default cover otherwise.
						Bitmap bitmap= ImageDownLoader.getInstance().getBitmapFromMemCache(coverPath);
						if (bitmap == null) {
							bitmap = ImageDownLoader.getInstance().loadImage(R.drawable.bg_book_default);
						}
						Intent	intent2 = new Intent();
						intent2.setAction("com.shelf.action.page.open_close");
						Bundle b = new Bundle();
						b.putBoolean("open", true);
						b.putInt("leftMargin", itemView.getLeft());
						b.putInt("topMargin", itemView.getTop() + AppUtils.dip2px(activity, 55));
						b.putParcelable("bitmap", bitmap);
						intent2.putExtras(b);
						activity.sendBroadcast(intent2);
						String bookid = item.getBookid();
						Bundle b2 = new Bundle();
						b2.putInt("which", 3);
						b2.putString("bookid", bookid);
						b2.putString("name", name);
						b2.putInt("position", curpos);
						b2.putInt("internal", external);
						Message msg = new Message();
						msg.setData(b2);
						handler_open_book.sendMessageDelayed(msg, 1200);
					} else if (external == 5) {
						SwitchPage.gotoWebFavourite(activity, 0);
					}
				}
			}
		}
	};
	/**
	 * Starts BookRead once the delay has passed. The which value picks the route: 1 is the
	 * instructions file from Config (route 4), 2 is a local book by id and path (route 1), and 3
	 * is a network book.
	 */
	private Handler handler_open_book = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			int which = b.getInt("which");
			if (which == 1) {
				Intent intent = new Intent();
				intent.putExtra("headEnter", true);
				intent.putExtra("route", 4);
				intent.putExtra("name", "使用说明");
				String url = Config.getInstructionUrl();
				intent.putExtra("file_url", url);
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade, R.anim.hold);
			} else if (which == 2) {
				int id = b.getInt("id");
				String path = b.getString("path");
				String name = b.getString("name");
				int curpos = b.getInt("position");
				Intent intent = new Intent();
				intent.putExtra("headEnter", true);
				intent.putExtra("route", 1);
				intent.putExtra("id", id);
				intent.putExtra("path", path);
				intent.putExtra("name", name);
				intent.putExtra("position", curpos);
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade, R.anim.hold);
			} else if (which == 3) {
				// The external value arrives under the key internal. Value 0 opens at the saved
				// position (route 2), and value 2 opens at the chapter id, sent as a string (route
				// 5). Any other value starts the reader with no route extra.
				int external = b.getInt("internal");
				String bookid = b.getString("bookid");
				String name = b.getString("name");
				int curpos = b.getInt("position");
				Intent intent = new Intent();
				intent.putExtra("headEnter", true);
				intent.putExtra("bookid", bookid);
				intent.putExtra("name", name);
				if (external == 0) {
					intent.putExtra("route", 2);
					intent.putExtra("position", curpos);
				} else if (external == 2) {
					intent.putExtra("route", 5);
					intent.putExtra("chapterid", curpos + "");
				}
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		}
	};
	/**
	 * Sends each returned book's id and txt count to the server in one POST, records the updates
	 * from the reply, and reloads the book list. Every exception along the way, including a reply
	 * that does not parse, is printed and dropped.
	 */
	private Handler handler_book_update_check = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Cursor cursor = DBHelper.getInstance().bookUpdateCheck();
						if (cursor == null)
							return;
						int total = cursor.getCount();
						if (total <= 0) {
							cursor.close();
							return;
						}
						int pos = 0;
						JSONArray jsonarray = new JSONArray();
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
							int txtnum = cursor.getInt(cursor.getColumnIndex("txtnum"));
							JSONObject jsonitem = new JSONObject();
							jsonitem.put("bookid", bookid);
							jsonitem.put("txtnum", txtnum);
							jsonarray.put(pos, jsonitem);
							pos++;
							cursor.moveToNext();
						}
						cursor.close();
						JSONObject jsondata = new JSONObject();
						// The request body is {account, data: [{bookid, txtnum}, ...]}, sent as
						// the single form field jsondata.
						jsondata.put("account", AppUtils.getAccount());
						jsondata.put("data", jsonarray);
						String data = jsondata.toString();
						String url = Config.REQUEST_URL + "book_update_check_new.php";
						Map<String, String> map = new HashMap<String, String>();
						map.put("jsondata", data);
						String result = HttpRequest.sendPOSTRequestStr(url, map, 1, false);
						// A reply equal to the string failed is skipped; any other reply must
						// parse as JSON with errCode 0 to be applied.
						if (!result.equals("failed")) {
							JSONObject jsonobj = new JSONObject(result);
							int errCode = jsonobj.getInt("errCode");
							if (errCode == 0) {
								JSONArray jarray = jsonobj.getJSONArray("data");
								for (int i = 0; i < jarray.length(); i++) {
									JSONObject jobj = (JSONObject) jarray.get(i);
									String bookid = jobj.optString("bookid");
									String lastChapter = jobj.optString("last_chapter");
									// Ids that pass isSqBookId store the reported last chapter;
									// every other id only gets its update flag set.
									if (AppUtils.isSqBookId(bookid)) {
										DBHelper.getInstance().setBookLastChapter(bookid, lastChapter);
									} else {
										DBHelper.getInstance().setBookUpdateFlag(bookid);
									}
								}
								handler_get_booklist.sendEmptyMessage(0);
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Shows either the empty placeholder or the history pages, never both.
	 */
	private void setShelfEmptyVisible(boolean visible) {
		if (visible) {
			layout_shelf_empty.setVisibility(View.VISIBLE);
			layout_shelf_history.setVisibility(View.GONE);
		} else {
			layout_shelf_empty.setVisibility(View.GONE);
			layout_shelf_history.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row-tap counterpart of gridListenerOfBook, without the open animation. which (2 for the book
	 * list, 3 for search) and pos are carried into the download prompt so that
	 * handler_downloadBook updates the right list. A downloaded item with external value 5 has no
	 * branch here and is ignored.
	 */
	private void itemClick(ShelfItem item, int which, int pos) {
		int external = item.getExternal();
		String cover_url = item.getCoverUrl();
		String name = item.getName();
		if (item.getDownloaded() == 0) {
			showDownloadTip(name, item.getBookid(), which, pos, external, cover_url);
		} else {
			if (item.getDownloaded() == 2
					|| item.getDownloaded() == 3) {
				String str_tip = "亲，图书《" + name + "》正在下载中，请稍候.../smile00";
				MyDialogs.ShowTipDialog(activity, 2, str_tip, 0);
				return;
			}
			int curpos = item.getCurPos();
			if (external == 1) {
				String path = item.getCoverUrl();
				Intent intent = new Intent();
				intent.putExtra("route", 1);
				intent.putExtra("id", item.getId());
				intent.putExtra("path", path);
				intent.putExtra("name", name);
				intent.putExtra("position", curpos);
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else if (external == 0) {
				String bookid = item.getBookid();
				Intent intent = new Intent();
				intent.putExtra("route", 2);
				intent.putExtra("bookid", bookid);
				intent.putExtra("name", name);
				intent.putExtra("position", curpos);
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else if (external == 2) {
				String bookid = item.getBookid();
				Intent intent = new Intent();
				intent.putExtra("route", 5);
				intent.putExtra("bookid", bookid);
				intent.putExtra("name", name);
				intent.putExtra("chapterid", curpos + "");
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	}

	/**
	 * Builds a page adapter over a new sublist; handler_ui_history later replaces that sublist
	 * through setBookinfoList.
	 */
	private ShelfHistoryAdapter getAdapter(final GridView gridview, int pageid) {
		ArrayList<ShelfItem> arraylist = getBookList(pageid);
		ShelfHistoryAdapter adapter = new ShelfHistoryAdapter(activity, gridview, arraylist);
		return adapter;
	}

	/**
	 * Returns the items of a 1-based page, clamped to total. With numOfItem 3 and total 7, page 3
	 * runs from start 6 to end min(8, 6) = 6, which is one item; a page past the end gives an
	 * empty list. Any index that throws is skipped.
	 */
	private ArrayList<ShelfItem> getBookList(int pageid) {
		int start = (pageid - 1) * numOfItem;
		int end = start + numOfItem - 1;
		if (end > total - 1)
			end = total - 1;
		ArrayList<ShelfItem> arraylist = new ArrayList<ShelfItem>();
		for (int i = start; i <= end; i++) {
			try {
				arraylist.add(arraylist_history.get(i));
			} catch (Exception e) {
			}
		}
		return arraylist;
	}

	/**
	 * Handles shelf broadcasts. Refresh requests choose what to reload by their which extra.
	 * Download results and progress update items in each list by book id.
	 */
	private class ShelfUpdateBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.shelf.action.update.broadcast")) {
				int which = intent.getIntExtra("which", 0);
				if (which == 0) {
					invalidate();
				} else if (which == 1) {
					update_history_search();
				} else if (which == 2) {
					update_history_booklist();
				}
			} else if (action.equals("com.shelf.action.download.broadcast")) {
				// The status is written to the first matching item in each list. The name comes
				// from the book list, or from the database if the book is not in it, and a tip
				// appears only when a name was found.
				String bookid = intent.getStringExtra("bookid");
				int status = intent.getIntExtra("status", 0);
				String bookname = "";
				for (int i = 0; i < arraylist_booklist.size(); i++) {
					if (arraylist_booklist.get(i).getBookid().equals(bookid)) {
						arraylist_booklist.get(i).setDownloaded(status);
						bookname = arraylist_booklist.get(i).getName();
						break;
					}
				}
				// 不是在书架呢
				if (Utils.isEmpty(bookname)) {
					bookname = DBHelper.getInstance().getBookNameById(bookid);
				}
				for (int i = 0; i < arraylist_search.size(); i++) {
					if (arraylist_search.get(i).getBookid().equals(bookid)) {
						arraylist_search.get(i).setDownloaded(status);
						break;
					}
				}
				synchronized (get_history_lock) {
					for (int i = 0; i < arraylist_history.size(); i++) {
						if (arraylist_history.get(i).getBookid().equals(bookid)) {
							arraylist_history.get(i).setDownloaded(status);
							break;
						}
					}
				}
				if (shelfListAdapter != null)
					shelfListAdapter.notifyDataSetChanged();
				if (shelfSearchAdapter != null)
					shelfSearchAdapter.notifyDataSetChanged();
				if (!Utils.isEmpty(bookname)) {
					// Status 1 reports success and 0 reports failure; any other status updates the
					// lists without a tip.
					if (status == 1) {
						MyDialogs.ShowTipDialog(activity, 2, "亲，图书《" + bookname + "》下载成功了。/smile13",
								0);
					} else if (status == 0) {
						MyDialogs.ShowTipDialog(activity, 2, "亲，图书《" + bookname + "》下载失败了。/smile21",
								0);
					}
				}
			} else if (action.equals("com.shelf.action.loading.broadcast")) {
				String bookid = intent.getStringExtra("bookid");
				// Progress is downloaded divided by total, so 512 of 2048 gives 0.25. A missing
				// total defaults to Integer.MAX_VALUE, which gives a fraction near 0, and a total
				// of 0 leaves it at 0. Matching items are also set to state 3, which blocks
				// opening them.
				int total = intent.getIntExtra("total", Integer.MAX_VALUE);
				int downloaded = intent.getIntExtra("downloaded", 0);
				float fileLength = 0;
				if (total != 0) {
					fileLength = (float) downloaded / total;
				}
				for (int i = 0; i < arraylist_booklist.size(); i++) {
					if (arraylist_booklist.get(i).getBookid().equals(bookid)) {
						arraylist_booklist.get(i).setDownloaded(3);
						arraylist_booklist.get(i).setDownlading(fileLength);
						break;
					}
				}
				for (int i = 0; i < arraylist_search.size(); i++) {
					if (arraylist_search.get(i).getBookid().equals(bookid)) {
						arraylist_search.get(i).setDownloaded(3);
						arraylist_search.get(i).setDownlading(fileLength);
						break;
					}
				}
				if (shelfListAdapter != null)
					shelfListAdapter.notifyDataSetChanged();
				if (shelfSearchAdapter != null)
					shelfSearchAdapter.notifyDataSetChanged();
			}
		}
	}

	public View getView() {
		return view;
	}

	/**
	 * Each refresh helper reloads everything except the list that was just changed in memory. The
	 * delays stagger the reloads, and the search list reloads only after search has been opened.
	 */
	private void update_booklist_search() {
		handler_get_booklist.sendEmptyMessageDelayed(0, 50);
		if (isSearchInit)
			handler_get_search.sendEmptyMessageDelayed(0, 1000);
	}

	public void update_history_search() {
		handler_get_history.sendEmptyMessageDelayed(0, 100);
		if (isSearchInit)
			handler_get_search.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Leaves the search list as it is; handler_downloadBook calls this after a download started
	 * from search.
	 */
	public void update_history_booklist() {
		handler_get_history.sendEmptyMessageDelayed(0, 100);
		handler_get_booklist.sendEmptyMessageDelayed(0, 300);
	}

	/**
	 * Reloads all three lists: history after 100 ms, the book list after 300 ms, and search after
	 * 1 s if it has been opened.
	 */
	public void invalidate() {
		handler_get_history.sendEmptyMessageDelayed(0, 100);
		handler_get_booklist.sendEmptyMessageDelayed(0, 300);
		if (isSearchInit)
			handler_get_search.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Unregisters the receiver registered in the constructor and removes pending what-0 messages
	 * from the four loading handlers. Messages on other handlers, such as a pending book open, are
	 * left in place.
	 */
	public void destroy() {
		activity.unregisterReceiver(receiver);
		receiver = null;
		if (adview != null)
			adview.destroy();

		handler_book_update_check.removeMessages(0);
		handler_get_booklist.removeMessages(0);
		handler_get_history.removeMessages(0);
		handler_get_search.removeMessages(0);
	}

	/**
	 * Offers to download a book in state 0. On OK, external 0 queues its txt parts through
	 * handler_downloadBook and external 1 fetches a single file through downloadWebBook; any other
	 * value only closes the prompt.
	 */
	private void showDownloadTip(final String name, final String bookid, final int which, final int pos,
			final int external, final String coverUrl) {
		View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( 
	            R.layout.dialog_confirm, null); 
		WindowManager windowmanager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    windowmanager.getDefaultDisplay().getMetrics(outMetrics);
	    int width = outMetrics.widthPixels;
	    int view_height = AppUtils.dip2px(activity, 180);
	    
	    final PopupWindow dropdown_menu = new PopupWindow(view, width - 20, view_height); 
	    dropdown_menu.setOutsideTouchable(true); 
	    dropdown_menu.setFocusable(true);
	    dropdown_menu.setBackgroundDrawable(new BitmapDrawable()); 
	    dropdown_menu.setAnimationStyle(-1);
	    dropdown_menu.showAtLocation(layout_root, Gravity.CENTER, 0, 0);  // popwindow显示在布局的中央
	    
	    TextView title_tv = (TextView)view.findViewById(R.id.dialog_title_tv);
	    TextView content_tv = (TextView)view.findViewById(R.id.dialog_content_tv);
	    title_tv.setText("提示");
	    content_tv.setText("图书《" + name + "》下载未成功。请重新下载");
	    
	    Button retry_ok_btn = (Button)view.findViewById(R.id.btn_ok);
	    retry_ok_btn.setText("下载");
	    retry_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdown_menu.dismiss();
				if (external == 0) {
					Bundle b = new Bundle();
					b.putInt("which", which);
					b.putString("bookid", bookid);
					b.putString("name", name);
					b.putInt("pos", pos);
					Message msg = new Message();
					msg.setData(b);
					handler_downloadBook.sendMessage(msg);
				} else if (external == 1) {
					downloadWebBook(activity, bookid, coverUrl, name);
				}
			}
		});

	    Button retry_ok_cancel = (Button)view.findViewById(R.id.btn_cancel);
	    retry_ok_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdown_menu.dismiss();
			}
		});
	}

	/**
	 * Marks the book as downloading in the database and in the list it was tapped in: which 1 is
	 * history, 2 the book list and 3 search, and pos indexes that list. It then refreshes the
	 * other lists and queues every txt part not yet downloaded for DownloadService.
	 */
	private Handler handler_downloadBook = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			final int pos = b.getInt("pos");
			final int which = b.getInt("which");
			final String bookid = b.getString("bookid");
			final String name = b.getString("name");
			synchronized (lock_download) {
				DBHelper.getInstance().setBookDownloading(bookid);
				if (which == 1) {
					ShelfItem item = arraylist_history.get(pos);
					item.setDownloaded(2);
					arraylist_history.set(pos, item);
					update_booklist_search();
				} else if (which == 2) {
					ShelfItem item = arraylist_booklist.get(pos);
					item.setDownloaded(2);
					arraylist_booklist.set(pos, item);
					if (shelfListAdapter != null)
						shelfListAdapter.notifyDataSetChanged();
					update_history_search();
				} else if (which == 3) {
					ShelfItem item = arraylist_search.get(pos);
					item.setDownloaded(2);
					arraylist_search.set(pos, item);
					if (shelfSearchAdapter != null)
						shelfSearchAdapter.notifyDataSetChanged();
					update_history_booklist();
				}
				MyDialogs.ShowTipDialog(activity, 2, "图书《" + name + "》正在下载中... " +
						"下载完毕，我会通知你的/smile67", 0);
				// When nothing is left to download, the tip has already been shown and no service
				// is started.
				Cursor cursor = DBHelper.getInstance().queryBookTxtUnDownload(bookid);
				if (cursor == null || cursor.getCount() == 0) {
					if (cursor != null)
						cursor.close();
					return;
				}
				DownloadBook book = new DownloadBook(bookid);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int txt_order = cursor.getInt(cursor.getColumnIndex("txt_order"));
					String txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
					DownloadBookItem item = new DownloadBookItem();
					item.setBookId(bookid);
					item.setDownloaded_size(0);
					item.setTxtOrder(txt_order);
					item.setTxtUrl(txt_url);
					item.setStatus(3);
					book.addItems(item);
					cursor.moveToNext();
				}
				// The start intent carries only which 1, so the list of parts is handed over
				// through the static Config.downloadBook, which is assigned before startService.
				Config.downloadBook = book;
				Intent intent = new Intent(activity, DownloadService.class);
				intent.putExtra("which", 1);
				activity.startService(intent);
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
	};

	/**
	 * Literal substring test: Pattern.quote turns regex characters in the keyword into plain text,
	 * and find succeeds anywhere in str, so the keyword a.b matches a.b but not axb. An empty
	 * keyword matches any string, and a null str or name makes the catch return false.
	 */
	private boolean matchString(String str, String name) {
		boolean b = false;
		try {
			// 关键字按字面匹配
			Pattern p1 = Pattern.compile(".*?" + Pattern.quote(name) + ".*?");
			Matcher m = p1.matcher(str);
			b = m.find();
		} catch (Exception e) {
		}
		return b;
	}

	public void setAddBookClickListener(AddBookClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Implemented by the host to handle taps on the empty-history cover.
	 */
	public interface AddBookClickListener {
		public void click();
	}
	
	/**
	 * Static, so it can be called without a shelf instance. It removes the existing local record
	 * for the id and url, then starts DownloadService with which 3, addshelf set, and a file name
	 * made of the title plus .txt, so a title Abc is saved as Abc.txt.
	 */
	public static void downloadWebBook(Context context, String bookid, String url,	String title) {
		DBHelper.getInstance().deleteLocalBook(bookid, url);
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("which", 3);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("filename", title + ".txt");
		intent.putExtra("addshelf", true);
		context.startService(intent);
	}
}
