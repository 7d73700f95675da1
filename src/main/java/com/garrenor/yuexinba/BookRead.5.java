package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.Mlog;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BookRead extends CommonActivity implements View.OnClickListener{
	
	// 屏幕宽度、高度
	private int dispw;
	private int disph;
	private int readbg = 0;
	private int read_mode;
	// 当前页内存缓存
	private Bitmap mCurPageBitmap = null;
	// 下一页内存缓存
	private Bitmap mNextPageBitmap = null;
	private Bitmap backg = null;

	// 画布
	private Canvas mCurPageCanvas = null;
	private Canvas mNextPageCanvas = null;
	// 本地书籍自定义控件
	private BookPageView bookpageview = null;
	private BookPage mbook = null;
	// 书籍路径
	private String FilePath = null;
	private String Filename = null;
	// 弹出菜单
	private TextView t1 = null;
	private TextView t2 = null;
	private TextView t3 = null;
	private TextView t4 = null;
	// 阅读进度文字
	private TextView textprogress = null;
	// 书籍进度
	private float progress = 0;
	// 阅读背景图片
	private int[] backs = { R.drawable.readbg_00, R.drawable.readbg_01, R.drawable.readbg_02, R.drawable.readbg_03,
			R.drawable.readbg_04, R.drawable.readbg_05, R.drawable.readbg_06, R.drawable.readbg_07 };
	private Context mContext = null;
	private DBHelper helper = null;
	private String bookid = "";
	private int id;
	private int position = 0;
	private int txt_order = 1;
	private SharedPreferences YuexinInfo = null;
	private boolean headEnter = false;
	private LinearLayout talkerLayout;
	private ImageView talker_iv;
	private RelativeLayout layout_wait, layout_loading;
	private ListView chapter_listview;
	private ArrayList<HashMap<String, Object>> chapterlistItem;
	private RelativeLayout layout_chapter_list;
	private TextView emptyTextTv;
	private Animation lo;
	private int route = 0;

	private ArrayList<MesItem> arraylist_mes = null;
	private int mesSplash = 0;
	private MesItem newMesItem = null;
	private boolean bclose = false;
	private String curChapterId = null;
	private String preChapterId = null;
	private String nextChapterId = null;
	private String percent = null;
	private String contentUrl = null;
	private String pro_temp = "0";
	private Button btn_pre_page = null, btn_next_page = null;
	private String chapterName = "";
	private boolean history = true;
	private AlertDialog tip_dialog_wait;
	private String[] errMsg = new String[ 1];
	// 新消息头像闪烁提示，每500毫秒刷新一次
	private Handler handler_mes = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each tick is one half-second blink step; mesSplash runs 0..20, so one message is
			// shown for 21 ticks, about 10.5 s. The loop stops rescheduling itself once the
			// activity is closing, or when idle with no queued message.
			super.handleMessage(msg);
			if (bclose || (mesSplash == 0 && arraylist_mes.size() == 0))
				return;

			// At the start of a cycle the oldest queued message is taken off the queue and becomes
			// the one shown.
			if (mesSplash == 0) {
				newMesItem = arraylist_mes.get(0);
				arraylist_mes.remove(0);
				String avatar_url = newMesItem.getAvatar_url();
				// Avatar "1" means avatar_url holds an index into Config.avatar_icon; an index out
				// of range falls back to 0, and a non-numeric value leaves the previous image in
				// place.
				if (newMesItem.getAvatar().equals("1")) {
					try {
						int avatarID = Integer.parseInt(avatar_url);
						if (avatarID >= Config.avatar_icon.length || avatarID < 0)
							avatarID = 0;
						talker_iv.setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]));
					} catch (NumberFormatException e) {
					}
				} else {
					ImageDownLoader.loadImage(avatar_url, talker_iv, R.drawable.default_person);
				}
				talkerLayout.setVisibility(View.VISIBLE);
				talkerLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 移除同一联系人的其余消息
						for (int i = 0; i < arraylist_mes.size(); i++) {
							MesItem item = arraylist_mes.get(i);
							if (item.getAccount().equals(newMesItem.getAccount())) {
								arraylist_mes.remove(i);
								i--;
							}
						}
						// Setting 20 makes the next tick the last of the cycle: 20 is even, so the
						// icon shows once, then 21 hides the layout.
						mesSplash = 20;
						SwitchPage.gotoChat((Activity) mContext, newMesItem.getAccount(), newMesItem.getNickname(),
								newMesItem.getAvatar_url());
						Intent broadcast = new Intent();
						broadcast.setAction("com.contact.action.update");
						mContext.sendBroadcast(broadcast);
					}
				});
			}
			// Even steps show the icon and odd steps hide it, which gives the blink.
			if (mesSplash % 2 == 0)
				talker_iv.setVisibility(View.VISIBLE);
			else
				talker_iv.setVisibility(View.INVISIBLE);
			mesSplash++;
			// The cycle ends after step 20; resetting to 0 lets the next tick take a fresh
			// message.
			if (mesSplash == 21) {
				mesSplash = 0;
				talkerLayout.setVisibility(View.INVISIBLE);
			}
			BookRead.this.handler_mes.sendEmptyMessageDelayed(0, 500);
		}

	};
	private boolean loadDataSuc = false;
	private int chaptersPageIndex = 0;
	private ArrayList<ChapterItem> array_chapters = null;
	private ArrayList<ChapterItem> array_chapters_temp = null;
	private boolean chapterDataLoading = false;
	private int pageNums = 0;
	private SeekBar seekbar_chapter_page = null;
	private TextView page_index_tv = null;
	private Handler handler_get_chapters_result = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing() || bclose)
				return;

			// Any exception while building the list is swallowed, so a failed update leaves the
			// previous list on screen.
			try {
				if (tip_dialog_wait != null && tip_dialog_wait.isShowing())
					tip_dialog_wait.dismiss();
				chapterDataLoading = false;
				switch (msg.what) {
				// what 0 means the load succeeded; the results are copied out of
				// array_chapters_temp before the list is rebuilt.
				case 0:
					if (array_chapters == null)
						array_chapters = new ArrayList<ChapterItem>();
					array_chapters.clear();
					array_chapters.addAll(array_chapters_temp);
					chapterlistItem.clear();
					int size = array_chapters.size();
					for (int i = 0; i < size; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("content", array_chapters.get(i).getChapterName());
						chapterlistItem.add(map);
					}
					SimpleAdapter listItemAdapter = new SimpleAdapter(mContext, chapterlistItem,
							R.layout.chapterlistitem, new String[] { "content" }, new int[] { R.id.content_tv });
					chapter_listview.setAdapter(listItemAdapter);
					chapter_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index, long rowId) {
							ChapterItem item = array_chapters.get(index);
							layout_chapter_list.setVisibility(View.INVISIBLE);
							layout_chapter_list.startAnimation(lo);
							percent = item.getPercent();
							curChapterId = item.getCurId();
							nextChapterId = item.getNextId();
							preChapterId = item.getPreId();
							chapterName = item.getChapterName();
							// Reset the page state before requesting content, so the chapter opens
							// without the last drawn next page.
							setNext(true);
							nextPageHasDrawed = false;
							contentUrl = item.getContentUrl();
							Message contentMsg = handler_get_online_shuqu_data.obtainMessage();
							contentMsg.what = 2;
							contentMsg.obj = contentUrl;
							contentMsg.sendToTarget();
						}
					});
					// chaptersPageIndex is 1-based while the seek bar is 0-based. For example,
					// page 3 of 10 shows "3/10" with progress 2 and max 9.
					if (chaptersPageIndex <= 1)
						btn_pre_page.setEnabled(false);
					else
						btn_pre_page.setEnabled(true);
					if (pageNums > 0) {
						seekbar_chapter_page.setVisibility(View.VISIBLE);
						seekbar_chapter_page.setMax(pageNums - 1);
						page_index_tv.setVisibility(View.VISIBLE);
						page_index_tv.setText(chaptersPageIndex + "/" + pageNums);
						seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
						if (chaptersPageIndex >= pageNums)
							btn_next_page.setEnabled(false);
						else
							btn_next_page.setEnabled(true);
					}
					break;
				// what 1 means there are no further chapters, so paging forward is disabled.
				case 1:
					btn_next_page.setEnabled(false);
					MyDialogs.ShowTipDialog(mContext, 2, "\u6ca1\u6709\u66f4\u591a\u7ae0\u8282\u4fe1\u606f\u4e86/smile00", 1);
					break;
				default:
					// On failure the seek bar snaps back to the page still shown.
					seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
					MyDialogs.ShowTipDialog(mContext, 2,
							"\u7ae0\u8282\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\u4e86\uff0c\u8bf7\u91cd\u8bd5/smile09", 1);
					break;
				}
			} catch (Exception e) {
			}
		}

	};
	private boolean nextPageHasDrawed = false;
	private boolean next = true;
	private int MY_DATA_CHECK_CODE = 0;
	private HashMap myHashAlarm = new HashMap<>();
	private long downloadingId = 0L;
	private boolean downloading = false;
	private String cover_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		errMsg[0] = "";
		mContext = this;
		helper = DBHelper.getInstance();
		Intent intent = getIntent();
		// 获取title进入标识
		headEnter = intent.getBooleanExtra("headEnter", false);
		// 进入之前取路由
		route = intent.getIntExtra("route", 0);
		Filename = intent.getStringExtra("name");
		// 通过外部应用打开文件
		if (route == 0) {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri data = intent.getData();
				FilePath = data.getPath();
				// 获取文件名
				int s = FilePath.lastIndexOf("/");
				int e = FilePath.lastIndexOf(".");
				// The name sits between the last "/" and the last ".". For example,
				// "/sdcard/a/book.txt" gives s=9, e=14, name "book". Without such a dot, the
				// "name" extra is kept.
				if (s + 1 < e)
					Filename = FilePath.substring(s + 1, e);
			}
		}
		else if (route == 1) {
			// 获取书籍id
			id = intent.getIntExtra("id", 0);
			// 取进入书籍位置
			position = intent.getIntExtra("position", 1);
			// 获取path
			FilePath = intent.getStringExtra("path");
			File fd = new File(FilePath);
			if (fd != null) {
				// length is a float, so the division keeps fractions. For example, position 2500
				// in a 10000-byte file gives 25.0.
				float length = fd.length();
				if (length > 0)
					progress = position * 100 / (length);
			}
		}
		else if (route == 2) {
			bookid = intent.getStringExtra("bookid");
			txt_order = intent.getIntExtra("position", 1);
			String txt_url = null;
			Cursor cursor = helper.getBookTxtInfo(bookid, txt_order);
			int count = cursor.getCount();

			// With no saved row, position stays 0 and txt_url stays null when passed to
			// getTxtPath.
			if (count > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					position = cursor.getInt(cursor.getColumnIndex("cur_pos"));
					txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
				}
				// The stored reading fraction is scaled by 100 to match the percent used
				// elsewhere.
				progress = helper.queryInReadPertg(bookid) * 100;
			}
			cursor.close();
			FilePath = FileUtils.getTxtPath(txt_url);
		} else if (route == 3) {
			bookid = intent.getStringExtra("bookid");
		} else if (route == 4) {
			cover_url = intent.getStringExtra("file_url");
		} else if (route == 5) {
			bookid = intent.getStringExtra("bookid");
			curChapterId = intent.getStringExtra("chapterid");
			history = intent.getBooleanExtra("history", true);
		} else if (route == 6) {
			bookid = intent.getStringExtra("bookid");
			chapterName = intent.getStringExtra("chapterName");
			percent = intent.getStringExtra("percent");
			curChapterId = intent.getStringExtra("curChapterId");
			nextChapterId = intent.getStringExtra("nextChapterId");
			preChapterId = intent.getStringExtra("preChapterId");
			contentUrl = intent.getStringExtra("contentUrl");
		} else if (route == 7) {
			FilePath = intent.getStringExtra("path");
			// After the path is taken, route 7 is handled as route 0 from here on; the ACTION_VIEW
			// parsing above has already been skipped.
			route = 0;
		} else if (route == 8) {
		    contentUrl = intent.getStringExtra("url");
		    // An empty url ends the activity before any layout is set.
		    if(TextUtils.isEmpty(contentUrl)){
		        finish();
		        return;
		    }
		}
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			setContentView(R.layout.page_read);
		} catch (Exception e) {
			Mlog.e("BookRead", Log.getStackTraceString(e));
			MyDialogs.ShowTipDialog(mContext, 2, mContext.getString(R.string.open_failed) + "(101)", 1);
			back(false);
			System.gc();
			return;
		}
		emptyTextTv = (TextView) findViewById(R.id.emptyText);
		YuexinInfo = getSharedPreferences("yuexininfo", Activity.MODE_PRIVATE);
		readbg = YuexinInfo.getInt("readbg", 0);
		read_mode = YuexinInfo.getInt("read_mode", 1);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dispw = dm.widthPixels;
		disph = dm.heightPixels;
		// Reading modes 0 and 2 override the saved background. readbg indexes backs, which has 8
		// entries.
		if (read_mode == 0)
			readbg = 4;
		else if (read_mode == 2)
			readbg = 0;
		backg = ImageDownLoader.getInstance().loadImage(backs[readbg]);
		// 加载自定义控件
		bookpageview = (BookPageView) findViewById(R.id.bookpageview);
		if (bookpageview == null) {
			back(false);
			MyDialogs.ShowTipDialog(mContext, 2, mContext.getString(R.string.open_failed) + "(102)", 1);
		} else {
			bookpageview.setWidthHeight(dispw, disph);
			bookpageview.setBackg(backg);
			// The deferred init is posted 50 ms later, and only when the page view exists.
			handler_delay_init.sendEmptyMessageDelayed(0, 50);
		}
	}

	// 设置书籍进度
	private void setLocalBookProgress(float percentage) {
		textprogress.setText(BookReadHelper.formatFloat(percentage) + "%");
		// Online chapters (routes 5 and 6) are not redrawn here. Local books redraw both page
		// canvases, so neither the current nor the next page stays stale.
		if (route != 5 && route != 6) {
			if (mbook != null) {
				mbook.setProgress(percentage);
				mbook
						.DrawPage(mCurPageCanvas);
				mbook
						.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
			}
		}
		pro_temp = "" + percentage;
	}

	// 设置书旗进度
	private void setNorvezaBookProgress(String percentage) {
		// Only online routes (5 and 6) fetch content by percentage, sent as what 3.
		if (route == 5 || route == 6) {
			setNext(true);
			nextPageHasDrawed = false;
			Message msg = handler_get_online_shuqu_data.obtainMessage();
			msg.what = 3;
			msg.obj = percentage;
			msg.sendToTarget();
		}
	}

	private void showLoading() {
		// Posting through the handler lets this run on that handler's looper from any calling
		// thread.
		handler_get_online_shuqu_data.post(new Runnable() {

			@Override
			public void run() {
				layout_loading.setVisibility(View.VISIBLE);
				layout_wait.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Clears the highlight from all four menu tabs before one is marked.
	 */
	private void reSetTxtBg() {
		t1.setBackgroundResource(R.drawable.menu_back2);
		t2.setBackgroundResource(R.drawable.menu_back2);
		t3.setBackgroundResource(R.drawable.menu_back2);
		t4.setBackgroundResource(R.drawable.menu_back2);
	}
}
