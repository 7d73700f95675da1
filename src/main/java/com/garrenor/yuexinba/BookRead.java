/*
 * Shows a book page by page: onCreate reads the route extra and its route-specific extras, then
 * posts handler_delay_init after 50 ms. That handler looks up every view, sets the page bitmaps
 * and canvases, and hands off to the loader for the route. Local routes go straight to
 * handler_init. Online routes fetch content on ThreadPoolUtils workers and post the result back to
 * a handler, which sets FilePath and sends handler_init. handler_init opens FilePath in the shared
 * BookPage mbook and draws it into mCurPageCanvas for BookPageView. Touches, keys and the speech
 * callback drive page turns through Draw, and saveProgress stores the position per route on pause,
 * destroy and back.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;
import com.garrenor.data.DataManager;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.ErrorCode;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.BookPage;
import com.garrenor.ui.BookPageView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.NumberPickerButton;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.download.BookDownloadManager;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is its own click listener for most menu views; those views are only looked up in
 * handler_delay_init, and onKeyDown ignores every key until initCompleted is set at the end of
 * that setup.
 */
public class BookRead extends CommonActivity implements View.OnClickListener{
	
	private static final String TAG = "BookRead";
	private static final int defaultNightLight = 20;
	
	/**
	 * Screen brightness as a percentage 0..100, stored under "light"; applied as screenBrightness
	 * = light * 0.01, so 35 gives 0.35, and 100 leaves the window's brightness untouched.
	 */
	private int light;
	/**
	 * Battery charge in percent, computed by BatteryLevelReceiver and passed to mbook so it can be
	 * drawn on the page.
	 */
	private int batterylevel = 100;
	
	/*小说读取*/
	private	Bitmap		mCurPageBitmap = null;		//当前页
	/**
	 * Every page is rendered off screen: mbook.DrawPage paints into the canvas over one of these
	 * bitmaps, and bookpageview animates between the two during a turn.
	 */
	private	Bitmap		mNextPageBitmap = null;		//下一页
	/**
	 * Background image taken from backs by readbg, or fixed by night and day mode; handed to mbook
	 * and bookpageview on every theme change.
	 */
	private Bitmap backg = null;             //背景图片
	/**
	 * Canvas wrapping mCurPageBitmap, created in handler_delay_init; null until then, and Draw
	 * refuses to work while it is null.
	 */
	private	Canvas		mCurPageCanvas  = null;	// 画布
	private Canvas mNextPageCanvas = null;
	private	BookPageView	bookpageview = null;			// 显示对象 
	private BookPage mbook = null;
	/**
	 * Path that handler_init hands to mbook.reOpenBook; for online routes it is replaced by each
	 * freshly downloaded page or chapter file.
	 */
	private String FilePath=null;            // 文件保存的路径
	// 文件名称
	private String Filename = null;
	/**
	 * Page turn style 0..3, stored under "animationtype"; it picks the touch zones, the synthetic
	 * touch points in pageTurn, the direction test in showpre and which startAnimation method
	 * runs.
	 */
	private int AnimationType = 0;
	/**
	 * For styles 1, 2 and 3, true means the turn goes back one page; set from which half of the
	 * screen was touched and read by showpre.
	 */
	private boolean AnimationType13pre = true;
	// 屏幕宽度、高度
	private int dispw;
	/**
	 * Screen width and height in pixels from onCreate; both page bitmaps and every touch zone are
	 * sized from them.
	 */
	private int disph;
	private int linesize;                              // 字体大小 ，行距   
	private int txtsize;
	/**
	 * Read mode from preferences: 0 is night (text color 1, background 4, 20 percent light), 2 is
	 * day (text color 0, background 0, 60 percent light), anything else is the custom settings.
	 */
	private int read_mode;
	private String cover_url;          //描述文件的地址
	
	private LinearLayout settingb = null;// 下方菜单
	private RelativeLayout settingt = null;// 上方菜单
	private ImageView st1 = null;

	private LinearLayout m1 = null;
	private LinearLayout m2 = null;
	private LinearLayout m3 = null;
	private LinearLayout m4 = null;
	private LinearLayout m5 = null;
	private RelativeLayout iv1 = null;
	private RelativeLayout iv2 = null;
	private RelativeLayout iv3 = null;
	private RelativeLayout iv4 = null;
	private RelativeLayout iv5 = null;
	private ImageView i1 = null;
	private ImageView i2 = null;
	private ImageView i3 = null;
	private ImageView i4 = null;
	private ImageView i5 = null;
	// 弹出菜单
	private TextView t1 = null;
	private TextView t2 = null;
	private TextView t3 = null;
	private TextView t4 = null;
	
	// 阅读进度文字
	private TextView textprogress = null;
	private SeekBar mseek = null;
	private SeekBar mseek2 = null;
	private ImageButton btn_speak = null;
	private Button TS = null;
	private Button TB = null;
	private Button btn_line_add = null;
	private Button btn_line_reduce = null;
	private TextView wordsize_tv = null;
	private TextView linesize_tv = null;
	private TextView switchCharSet = null;
	private Button showback = null;
	private GridView colorgrid = null;
	private GridView themegrid = null;
	// 目录
	private RelativeLayout showmark = null;
	
	/**
	 * Text colors indexed by txtcolor; the color grid position is used as the index, and night and
	 * day modes use entries 1 and 0.
	 */
	private int[] colors = new int[] { 0xff000000, 0xff888888, 0xffff0000,
			0xff0000ff, 0xff00ff00, 0xffffff00 };
	/**
	 * Background drawables indexed by readbg; the theme grid position is the index, night mode
	 * uses entry 4 and day mode entry 0.
	 */
	private int[] backs = new int[] { R.drawable.readbg_00, R.drawable.readbg_01,
			R.drawable.readbg_02, R.drawable.readbg_03, R.drawable.readbg_04,
			R.drawable.readbg_05, R.drawable.readbg_06, R.drawable.readbg_07 };

	/**
	 * Bookmark rows kept at the same index as the display maps in listItem, so a list position
	 * addresses both lists and deletes must remove from both.
	 */
	private ArrayList<BookMarkItem> arraylist_bookmark = null; // 书签列表
	/**
	 * Zero means a bookmark may still be added on the current page; adding sets it to 1 and each
	 * page turn started by touch resets it to 0.
	 */
	private int bookmarkcount = 0;
	/**
	 * File-derived chapter list delivered by the BookPage listener; null means it must be
	 * generated again, which happens whenever a new file is loaded.
	 */
	private ArrayList<BookChapterItem> v_chapterlist = null; // 章节list
	private ListView chapter_listview = null;
	private ListView marklist = null;
	//章节列表 加载数据，没服务没网络提示信息布局页
	private RelativeLayout layout_mid_list = null;
	private LinearLayout layout_chapter_list_empty = null;
	private LinearLayout layout_chapter_list_loading = null;
	private TextView emptyTextTv;
	private TextView book_mark_empty_tv = null;
	private Context mContext = null;
	private DBHelper helper = null; //书架操作类
	/**
	 * Display maps for the bookmark list with keys ItemTime and ItemText, parallel to
	 * arraylist_bookmark.
	 */
	private ArrayList<HashMap<String, Object>> listItem = null;
	/**
	 * Display maps for the chapter list with key content, rebuilt from either v_chapterlist or
	 * array_chapters.
	 */
	private ArrayList<HashMap<String, Object>> chapterlistItem;  //章节列表
	/**
	 * Shelf record id of an external file (route 1); also the chapter-generation task id for that
	 * route.
	 */
	private int id = 0;
	private String bookid = "";
	/**
	 * Entry mode from the intent: 0 opened file, 1 shelf file, 2 internal book files, 3 online
	 * pages, 4 instruction file, 5 chapter by id, 6 chapter with full details, 8 shared link; 7 is
	 * turned into 0 and back sets -1.
	 */
	private int route = 0;
	private BatteryLevelReceiver batteryLevelReceiver = null;
	/**
	 * Start offset inside the opened file, applied by handler_init only on a forward open; setNext
	 * resets it to 0.
	 */
	private int position = 0;
	private int txt_order=1;     //章节顺序
	// 书籍进度
	private float progress = 0;
	private SharedPreferences YuexinInfo = null;
	private int txtcolor=0;     //文本颜色id
	private int readbg = 0;
	
	/**
	 * Set just before the menu seeks mseek in code, so the following onProgressChanged clears it
	 * instead of moving the book.
	 */
	private boolean showprogress = false;
	private boolean bookMarkInit = false;

	private boolean online_read_download = false;//表示章节内容是否是离线或者是online_read下载下来的
	/**
	 * One-based page of an online book for routes 3 and 8; it is part of the cached file name and
	 * of the request URL.
	 */
	private int pageid = 1;//当前页码
	
	private TextView add_shelf_tv = null; //empty界面加入书架
	/**
	 * Set when the user asked to add the book from the trial-end page, so back on route 3 skips
	 * the add-to-shelf dialog.
	 */
	private boolean add_shelf_hit = false;
	/**
	 * When true, back broadcasts a shelf open/close action instead of a shelf update.
	 */
	private boolean headEnter = false;
	
	private ArrayList<MesItem> arraylist_mes = null;
	/**
	 * Login state from preferences; message popups are registered only when it equals 1 and
	 * b_mesTip is true.
	 */
	private int login_state = 0;
	private boolean b_mesTip = true;
	private MesBroadCastReciver mesReciver = null;
	/**
	 * Blink counter for the message avatar: 0 means idle, 1..20 count ticks of a running blink,
	 * and reaching 21 ends the cycle.
	 */
	private int mesSplash = 0;
	private MesItem newMesItem = null;
	
	private LinearLayout layout_night = null;
	private LinearLayout layout_day = null;
	private LinearLayout layout_custom = null;
	
	private boolean comment_dlg_show = false;
	
	private RelativeLayout layout_empty = null;
	private RelativeLayout layout_loading = null;
	private RelativeLayout layout_wait = null;
	/**
	 * Set in onDestroy; every handler checks it so results arriving after the activity closed do
	 * nothing.
	 */
	private boolean bclose = false;//是否存在finish
	/**
	 * True while the route 4 fetch dialog is up; if the dialog is dismissed in that state before
	 * content arrived, the activity closes.
	 */
	private boolean waiting_dlg_show = true;
	private AlertDialog tip_dialog = null;
	private AlertDialog tip_dialog_wait = null;
	/**
	 * Chapter ids for routes 5 and 6; the string "0" in preChapterId or nextChapterId means there
	 * is no such chapter.
	 */
	private String curChapterId = null;
	private String preChapterId = null; //上一章
	private String nextChapterId = null; //下一章
	private String percent = null; //阅读进度（当前章节）
	private String contentUrl = null; //当前章节地址
	
	/**
	 * Last percentage string set by setLocalBookProgress; the progress controls pass it to
	 * setNorvezaBookProgress, which uses it as the chapter lookup key for the what 3 request.
	 */
	private String pro_temp = "0";// 书旗的进度值
	/**
	 * Chapter id of the latest what 1 or 3 request, resent by the retry button when that request
	 * failed.
	 */
	private String curRequestId = null;
	
	private LinearLayout talkerLayout = null;
	private ImageView talker_iv = null;
	private RelativeLayout layout_chapter_list = null;
	private RelativeLayout layout_chapter_more = null;
	private Button btn_chapter_list_back = null;
	
	private Button btn_pre_page = null;
	private Button btn_next_page = null;
	private String chapterName = "";
	
	private TextToSpeech tts = null;
	//正常状态下字体大小
	private int textSizeStand = 20;
	private int lineSizeStand = 10;
	
	private LinearLayout layout_show_chapter_list = null;
	private LinearLayout layout_show_mark = null;
	private LinearLayout layout_add_mark = null;
	
	private android.view.animation.TranslateAnimation showAction1 = null;
	private Animation lo = null;
	private android.view.animation.TranslateAnimation showAction2 = null;
	
	/**
	 * Last value of the chapter-page seekbar; -1 until it moves, so releasing it before any move
	 * fetches nothing.
	 */
	private int seekProgress = -1;
	// 屏幕设置常亮
	private int defScreenOffTime = 0;
	/**
	 * One-slot out parameter: helper calls write their error text into errMsg[0], which is copied
	 * into error reports.
	 */
	private String[] errMsg=new String[1];
	/**
	 * Error code of the last failure, from ErrorCode, reported by the submit-error button and by
	 * the loaders.
	 */
	private int mGloabErrCode = -1;
	/**
	 * Context text for error reports, rebuilt by each loader before its request so a report names
	 * the book and request.
	 */
	private String bookInfo = "";
	/**
	 * Route 5 only: when true the saved online position is resumed instead of the chapter passed
	 * in the intent.
	 */
	private boolean history = true;
	// 中间方块标志
	private boolean midFangzhen = false;
	/**
	 * Set at the end of handler_delay_init; until then onKeyDown swallows every key.
	 */
	private boolean initCompleted = false;
	
	// 章节列表分页
	private int chaptersPageIndex = 0;
	/**
	 * Seekbar over the pages of the server chapter list; progress is zero-based, so progress 4
	 * requests page 5.
	 */
	private SeekBar seekbar_chapter_page = null;
	private TextView page_index_tv = null;
	private boolean isTingshu = false;
	/**
	 * Request code for the voice data check started from the speak button and matched in
	 * onActivityResult.
	 */
	private int MY_DATA_CHECK_CODE = 0;
	/**
	 * Set by Draw when it rendered a neighbouring page into mNextPageBitmap; handler_init reads it
	 * once to decide which bitmap shows first and then clears it.
	 */
	private boolean nextPageHasDrawed=false;
	/**
	 * Guards the one-time setup in handler_init: receivers and the chapter list listener are
	 * attached on the first load only.
	 */
	private boolean inited=false;
	private boolean showChapterResult = false;
	/**
	 * Set by back; onDestroy calls back(false) only when this is still false.
	 */
	private boolean isExist=false;
	/**
	 * True once a server chapter page loaded; opening the list then reuses it instead of fetching
	 * page 1 again.
	 */
	private boolean loadDataSuc = false;
	/**
	 * array_chapters backs the visible server chapter list; the worker fills array_chapters_temp
	 * and the UI handler copies it over, so the visible list is only changed on the UI thread.
	 */
	private ArrayList<ChapterItem> array_chapters = null;
	private ArrayList<ChapterItem> array_chapters_temp = null;
	/**
	 * True while a chapter page fetch runs; getChaptersData starts no second fetch until the
	 * result handler clears it.
	 */
	private boolean chapterDataLoading = false;
	/**
	 * Total pages of the server chapter list, taken from allTotal of the first successful response
	 * only; 0 hides the page seekbar.
	 */
	private int pageNums = 0;
	/**
	 * Direction of the last file change: true opens at position, false opens backward; passed to
	 * reOpenBook by handler_init.
	 */
	private boolean next = true;
	/**
	 * Speech parameters (audio stream and utterance id) filled in onActivityResult and passed to
	 * every speak call.
	 */
	private HashMap<String,String> myHashAlarm=new HashMap<String,String>();
	/**
	 * Download manager id of the running speech engine download; the completion receiver ignores
	 * other ids.
	 */
	private long downloadingId = 0L;
	private boolean downloading = false;
	
	//下载APK
	DownloadManager manager;
	DownloadCompleteReceiver receiver;
	/**
	 * File name of the speech engine installer in the public downloads folder; the receiver
	 * installs from this name and downloadApk writes to the same literal.
	 */
	private static final String apkName = "讯飞语音合成.apk";
	
	
	class DownloadCompleteReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
             if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                 //获取下载任务ID
                 long lDownId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                 
                 // Other apps' downloads raise the same broadcast, so only the id returned by
                 // enqueue is acted on.
                 if(lDownId == downloadingId){
                	 downloading = false;
                	//安装下载的应用
	                 Intent install = new Intent(Intent.ACTION_VIEW);
	                 String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"+apkName;
	                 // NEW_TASK keeps the installer launch working from a receiver callback.
	                 install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                 install.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
	                 startActivity(install);
                 }
                }
		    }
		}; 

	/**
	 * Gets battery changes from the receiver registered in handler_init and redraws the current
	 * page so the level shown on it is refreshed.
	 */
	private class BatteryLevelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 int rawlevel=intent.getIntExtra("level", -1);
		     int scale=intent.getIntExtra("scale", -1);
		     if(rawlevel>=0&&scale>0)
		     {
		    	 // Level scaled to percent, for example level 45 with scale 50 gives 90; a missing
		    	 // level or scale keeps the previous value.
		    	 batterylevel=rawlevel*100/scale;
		    }
		     if(mbook!=null){
		    	 mbook.setBatterylevel(batterylevel);
		    	 // Only mCurPageCanvas is redrawn here; the view shows the new level at its next
		    	 // invalidate.
		    	 mbook.DrawPage(mCurPageCanvas);
		     }
		}
	}
	 /**
	  * Queues each new chat message from the broadcast; the blink handler shows the queue one item
	  * at a time.
	  */
	 private class MesBroadCastReciver extends BroadcastReceiver{
		 @Override
		  public void onReceive(final Context context, Intent intent) {
		    
		    if(intent.getAction().equals("com.chat.action.newmes.broadcast")){
		    	Bundle b=intent.getBundleExtra("MesItem");
		    	MesItem item=new MesItem(b.getString("account"),b.getString("nickname"),b.getString("avatar"),b.getString("avatar_url"));
		    	arraylist_mes.add(item);
		    	// A blink is started only for the first queued item while none is running; later
		    	// items wait for handler_mes to pick them up when the current cycle ends.
		    	if(arraylist_mes.size()==1&&mesSplash==0){
		    		handler_mes.sendEmptyMessage(0);
		    	}
		    }
	}
	}
	
	/**
	 * Runs 50 ms after onCreate: reads saved settings, looks up and wires all views, builds the
	 * page bitmaps and then starts the loader for the current route.
	 */
	private Handler handler_delay_init = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);


			layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
			// An empty click listener makes the overlay consume taps so they do not reach the page
			// view under it.
			layout_loading.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			layout_wait = (RelativeLayout) findViewById(R.id.layout_wait);
			// Route 4 shows a modal dialog while fetching instead of the loading overlay.
			if (route != 4) {
				layout_loading.setVisibility(View.VISIBLE);
			} else {
				tip_dialog = new AlertDialog.Builder(BookRead.this).create();
				// Closing the dialog while the fetch is still pending and nothing has loaded
				// leaves the reader.
				tip_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							if (waiting_dlg_show && !online_read_download) {
								back(false);
							}
						}
					});
			}

			// Default sizes in pixels for first use: 18 dp text and 12 dp line spacing, so at
			// density 2.0 they are 36 and 24.
			textSizeStand = AppUtils.dip2px(mContext, 18);
			lineSizeStand = AppUtils.dip2px(mContext, 12);
			txtcolor = YuexinInfo.getInt("txtcolor", 0);
			txtsize = YuexinInfo.getInt("txtsize", textSizeStand);
			linesize = YuexinInfo.getInt("linesize", lineSizeStand);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// screenBrightness (0..1) is scaled to a percentage. This value is used only when no
			// "light" has been stored.
			int defaultLight = (int) (lp.screenBrightness * 100);
			light = YuexinInfo.getInt("light", defaultLight);
			AnimationType = YuexinInfo.getInt("animationtype", 0);
			login_state = YuexinInfo.getInt("login_state", 0);
			b_mesTip = YuexinInfo.getBoolean("mes_tip", true);

			// Slide-out animation played whenever the chapter list or bookmark overlay is closed.
			lo = AnimationUtils.loadAnimation(BookRead.this,
					R.anim.left_out2);

			listItem = new ArrayList<HashMap<String, Object>>();
			arraylist_bookmark = new ArrayList<BookMarkItem>();
			bookmarkcount = 0;

			settingb = (LinearLayout) findViewById(R.id.readsettingb);
			settingt = (RelativeLayout) findViewById(R.id.readsettingt);
			// 上方菜单让出状态栏的高度
			{
				// Status bar height from Config; when known the top menu is pushed down by it
				// because quitFullScreen lets the window lay out under the status bar.
				if (Config.statusBarHeight != 0) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) settingt
							.getLayoutParams();
					params.topMargin = Config.statusBarHeight;
					settingt.setLayoutParams(params);
				}
			}

			textprogress = (TextView) findViewById(R.id.textprogress);

			showmark = (RelativeLayout) findViewById(R.id.showmark);
			marklist = (ListView) findViewById(R.id.b2);
			talkerLayout = (LinearLayout) findViewById(R.id.talkerphotolayout);
			talker_iv = (ImageView) findViewById(R.id.talkerphoto);

			layout_add_mark = (LinearLayout) findViewById(R.id.layout_add_mark);
			layout_show_mark = (LinearLayout) findViewById(R.id.layout_show_mark_list);
			book_mark_empty_tv = (TextView) findViewById(R.id.book_mark_empty);

			st1 = (ImageView) findViewById(R.id.bookmark);

			m1 = (LinearLayout) findViewById(R.id.l1);
			m2 = (LinearLayout) findViewById(R.id.l2);
			m3 = (LinearLayout) findViewById(R.id.l3);
			m4 = (LinearLayout) findViewById(R.id.l4);
			m5 = (LinearLayout) findViewById(R.id.l5);

			i1 = (ImageView) findViewById(R.id.item_image1);
			i2 = (ImageView) findViewById(R.id.item_image2);
			i3 = (ImageView) findViewById(R.id.item_image3);
			i4 = (ImageView) findViewById(R.id.item_image4);
			i5 = (ImageView) findViewById(R.id.item_image5);
			layout_night = (LinearLayout) findViewById(R.id.mode_night_layout);
			layout_day = (LinearLayout) findViewById(R.id.mode_day_layout);
			layout_custom = (LinearLayout) findViewById(R.id.mode_custom_layout);

			layout_chapter_more = (RelativeLayout) findViewById(R.id.layout_chapter_more);
			btn_next_page = (Button) findViewById(R.id.chapter_next_btn);
			btn_pre_page = (Button) findViewById(R.id.chapter_pre_btn);

			layout_add_mark.setOnClickListener(BookRead.this);
			layout_show_mark.setOnClickListener(BookRead.this);
			m1.setOnClickListener(BookRead.this);
			m2.setOnClickListener(BookRead.this);
			m3.setOnClickListener(BookRead.this);
			m4.setOnClickListener(BookRead.this);
			m5.setOnClickListener(BookRead.this);
			layout_night.setOnClickListener(BookRead.this);
			layout_custom.setOnClickListener(BookRead.this);
			layout_day.setOnClickListener(BookRead.this);
			btn_next_page.setOnClickListener(BookRead.this);
			btn_pre_page.setOnClickListener(BookRead.this);

			iv1 = (RelativeLayout) findViewById(R.id.item1view);
			iv2 = (RelativeLayout) findViewById(R.id.item2view);
			iv3 = (RelativeLayout) findViewById(R.id.item3view);
			iv4 = (RelativeLayout) findViewById(R.id.item4view);
			iv5 = (RelativeLayout) findViewById(R.id.item5view);

			t1 = (TextView) findViewById(R.id.t1);
			t1.setOnClickListener(BookRead.this);
			t2 = (TextView) findViewById(R.id.t2);
			t2.setOnClickListener(BookRead.this);
			t3 = (TextView) findViewById(R.id.t3);
			t3.setOnClickListener(BookRead.this);
			t4 = (TextView) findViewById(R.id.t4);
			t4.setOnClickListener(BookRead.this);
			if (AnimationType == 0) {
				t1.setBackgroundColor(Color.BLUE);
			} else if (AnimationType == 1) {
				t2.setBackgroundColor(Color.BLUE);
			} else if (AnimationType == 2) {
				t3.setBackgroundColor(Color.BLUE);
			} else if (AnimationType == 3) {
				t4.setBackgroundColor(Color.BLUE);
			}

			switchCharSet = (TextView) findViewById(R.id.switch_charset);
			switchCharSet.setOnClickListener(BookRead.this);

			TS = (Button) findViewById(R.id.texts);
			TS.setOnClickListener(BookRead.this);
			TB = (Button) findViewById(R.id.textb);
			TB.setOnClickListener(BookRead.this);
			btn_line_add = (Button) findViewById(R.id.lineadd);
			btn_line_add.setOnClickListener(BookRead.this);
			btn_line_reduce = (Button) findViewById(R.id.linereduce);
			btn_line_reduce.setOnClickListener(BookRead.this);
			wordsize_tv = (TextView) findViewById(R.id.wordsize_tv);
			linesize_tv = (TextView) findViewById(R.id.linesize_tv);
			showback = (Button) findViewById(R.id.showback);
			showback.setOnClickListener(BookRead.this);
			wordsize_tv.setText("字号：" + txtsize);
			linesize_tv.setText("行距：" + linesize);

			try {

				// Page bitmaps are kept in the ImageDownLoader memory cache under fixed keys, so
				// reopening the reader reuses them instead of allocating two full-screen bitmaps
				// again.
				String mCurKey = "book_read_mCurPageBitmap";
				mCurPageBitmap = ImageDownLoader.getInstance()
						.getBitmapFromMemCache(mCurKey);
				if (mCurPageBitmap == null) {
					// RGB_565 takes 2 bytes per pixel, so a 1080 by 1920 page is about 4 MB per
					// bitmap.
					mCurPageBitmap = Bitmap.createBitmap(dispw, disph,
							Bitmap.Config.RGB_565);
					ImageDownLoader.getInstance().addBitmapToMemoryCache(
							mCurKey, mCurPageBitmap);
					Mlog.i("BookRead", "add mCurPageBitmap to cache");
				} else {
					Mlog.i("BookRead", "get mCurPageBitmap from cache");
				}

				String mNextKey = "book_read_mNextPageBitmap";
				mNextPageBitmap = ImageDownLoader.getInstance()
						.getBitmapFromMemCache(mNextKey);
				if (mNextPageBitmap == null) {
					mNextPageBitmap = Bitmap.createBitmap(dispw, disph,
							Bitmap.Config.RGB_565);
					ImageDownLoader.getInstance().addBitmapToMemoryCache(
							mNextKey, mNextPageBitmap);
					Mlog.i("BookRead", "add mNextPageBitmap to cache");
				} else {
					Mlog.i("BookRead", "get mNextPageBitmap from cache");
				}

				// Canvases draw straight into the bitmaps, which is how DrawPage output reaches
				// the view.
				mCurPageCanvas = new Canvas(mCurPageBitmap);
				mNextPageCanvas = new Canvas(mNextPageBitmap);

			} catch (Throwable e) {

				// Any allocation failure (for example an out-of-memory error) closes the reader,
				// recycles what was made, empties the image cache and returns before any listener
				// is wired.
				MyDialogs.ShowTipDialog(mContext, 2,
						mContext.getString(R.string.open_failed) + "(103)", 1);
				back(false);

				if (mCurPageBitmap != null && !mCurPageBitmap.isRecycled()) {
					mCurPageBitmap.recycle();
					mCurPageBitmap = null;
				}
				if (mNextPageBitmap != null && !mNextPageBitmap.isRecycled()) {
					mNextPageBitmap.recycle();
					mNextPageBitmap = null;
				}
				ImageDownLoader.getInstance().clearCache();
				System.gc();

				Mlog.i("BookRead", Log.getStackTraceString(e));
				return;
			}

			final ColorImageAdapter colorAdapter = new ColorImageAdapter(
					BookRead.this, txtcolor);
			colorgrid = (GridView) findViewById(R.id.colorgrid);
			colorgrid.setAdapter(colorAdapter);
			colorgrid
					.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							// Choosing a color first clicks the custom mode, which reloads the
							// saved custom settings; the new color is applied and saved after
							// that, and only while a book is open.
							colorAdapter.setPosition(position);
							layout_custom.performClick();

							if (mbook != null) {
								mbook.setM_textColor(colors[position]);
								mbook.DrawPage(mCurPageCanvas);
								mbook.DrawPage(mNextPageCanvas);
								bookpageview.setBitmaps(mCurPageBitmap,
										mNextPageBitmap);
								bookpageview.postInvalidate();
								YuexinInfo.edit().putInt("txtcolor", position)
										.commit();
								txtcolor = position;
							}
						}
					});

			final ThemeImageAdapter themeAdapter = new ThemeImageAdapter(
					BookRead.this, readbg);
			themegrid = (GridView) findViewById(R.id.themegrid);
			themegrid.setAdapter(themeAdapter);

			themegrid
					.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							// Same order as the color grid: custom mode first, then the chosen
							// background is applied and its index saved under "readbg".
							themeAdapter.setPosition(position);
							layout_custom.performClick();

							if (mbook != null) {
								backg = ImageDownLoader.getInstance()
										.loadImage(backs[position]);
								mbook.setM_book_bg(backg);
								bookpageview.setBackg(mbook.getM_book_bg());
								mbook.DrawPage(mCurPageCanvas);
								mbook.DrawPage(mNextPageCanvas);
								bookpageview.setBitmaps(mCurPageBitmap,
										mNextPageBitmap);
								bookpageview.postInvalidate();
								YuexinInfo.edit().putInt("readbg", position)
										.commit();
							}

						}
					});

			NumberPickerButton btn_decrease = (NumberPickerButton) findViewById(R.id.progress_decrease);
			NumberPickerButton btn_increase = (NumberPickerButton) findViewById(R.id.progress_increase);
			// The +/- buttons work in percent. onStart loads the current position, parsing percent
			// for routes 5 and 6, and otherwise scaling mbook.getProgress(), so 0.375 becomes
			// 37.5. If percent is null or unparsable, or mbook is null, the previous progress is
			// kept. onStop commits through setNorvezaBookProgress.
			btn_decrease
					.setOnChangedListener(new NumberPickerButton.OnChangedListener() {
						@Override
						public void onStop() {
							// Releasing a +/- button commits the value; for routes 5 and 6 that
							// requests the chapter for pro_temp, elsewhere it does nothing.
							setNorvezaBookProgress(pro_temp);
						}

						@Override
						public void onChange() {
							// Each repeat step moves 0.1 percent; a value below 0 (or above 100
							// for the + button) is not applied to the book.
							progress = progress - 0.1f;
							if (progress < 0) {
								;
							} else {
								setLocalBookProgress(progress);
							}
						}

						@Override
						public void onStart() {
							try {
								if (route == 5 || route ==6) {
									progress = Float.parseFloat(percent);
								} else {
									progress = (mbook.getProgress() * 100);
								}

							} catch (Exception e) {
							}
						}
					});
			btn_increase
					.setOnChangedListener(new NumberPickerButton.OnChangedListener() {
						@Override
						public void onStop() {
							setNorvezaBookProgress(pro_temp);
						}

						@Override
						public void onChange() {
							progress = progress + 0.1f;
							if (progress > 100) {
								;
							} else {
								setLocalBookProgress(progress);
							}
						}

						@Override
						public void onStart() {
							try {
								if (route == 5 || route ==6) {
									progress = Float.parseFloat(percent);
								} else {
									progress = (mbook.getProgress() * 100);
								}

							} catch (Exception e) {
							}
						}
					});
			
			mseek = (SeekBar) findViewById(R.id.mseekbar);
			mseek.setProgress((int) progress);
			mseek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					setNorvezaBookProgress(pro_temp);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// A seek done in code when the menu opens is skipped here; only user drags
					// move the book while dragging.
					if (showprogress) {
						showprogress = false;
					} else if (fromUser) {
						// For routes 5 and 6 this only updates the label and pro_temp; the chapter
						// jump happens on release.
						setLocalBookProgress(progress);
					}
				}
			});

			mseek2 = (SeekBar) findViewById(R.id.mseekbar2);
			mseek2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					WindowManager.LayoutParams lp = getWindow().getAttributes();

					// The bar is a percentage: 50 sets brightness 0.5, while very low values such
					// as 5 (0.05) are ignored.
					if (progress > 0) {
						float pp = progress * 0.01f;
						if (pp > 0.1) {
							lp.screenBrightness = pp;
							getWindow().setAttributes(lp);

							// Only custom mode saves the level, so the fixed night and day levels
							// never overwrite the user's setting.
							int read_mode = YuexinInfo.getInt("read_mode", 1);
							if (read_mode == 1) {
								YuexinInfo.edit().putInt("light", progress)
										.commit();
							}
						}
					}
				}
			});
			// Night and day presets override the loaded color and brightness and mark the active
			// mode button.
			if (read_mode == 0) {
				txtcolor = 1;
				light = 20;
				layout_night.setBackgroundColor(0xff0000ff);
			} else if (read_mode == 2) {
				txtcolor = 0;
				light = 60;
				layout_day.setBackgroundColor(0xff0000ff);
			} else {
				layout_custom.setBackgroundColor(0xff0000ff);
			}
			// Missing canvases mean the bitmap setup failed, so the reader closes instead of
			// wiring the page view.
			if (mCurPageCanvas == null || mNextPageCanvas == null) {
				back(false);
				MyDialogs.ShowTipDialog(mContext, 2,
						mContext.getString(R.string.open_failed) + "(104)", 1);
			} else {
				bookpageview.init();
				bookpageview.setAnimationType(AnimationType);

				bookpageview.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent e) {
						// Online routes ignore page touches until their content is on disk;
						// returning true consumes the event.
						if ((route == 3 || route == 4 || route == 5 || route == 6 ||route == 8)
								&& !online_read_download) {
							return true;
						}
						if (v == bookpageview) {
							if (e.getAction() == MotionEvent.ACTION_DOWN) {
								// While the menu is open, any tap on the page only closes it.
								if (settingb.getVisibility() == View.VISIBLE) {
									bookpageview.setBugprotect(false);
									showController(false);
									return false;
								}
								float x = e.getX();
								float y = e.getY();
								
								
								// Center zone spans 12 percent of each dimension on either side of
								// the middle: on a 1080-wide screen that is 129 px, so x between
								// 411 and 669 toggles the menu.
								int xPading = (int) (dispw * 0.12);
								int yPading = (int) (disph * 0.12);

								int centerX = dispw / 2;
								int centerY = disph / 2;

								// Style 0 zones: the left quarter, the bottom of the left half,
								// and the right edge band (x beyond 86 percent, y between 25 and
								// 75 percent) turn with y pinned to 2.0; the right corners (x
								// beyond 60 percent, top or bottom 30 percent) curl from the
								// touch; touches elsewhere are ignored.
								midFangzhen = false;

								// 点击屏幕中央区域时切换菜单
								if (centerX - xPading < x
										&& x < centerX + xPading
										&& centerY - yPading < y
										&& y < centerY + yPading) {
									bookpageview.setBugprotect(false);

									if (settingb.getVisibility() == View.VISIBLE) {
										showController(false);
									} else if (settingb.getVisibility() == View.INVISIBLE) {
										showController(true);
									}
									return false;
								} else {

									// 只有落在各翻页方式的翻页区域内才开始翻页
									if (AnimationType == 0
											&& (x < 0.25 * dispw || (x < centerX && y > 0.84 * disph))) {
										midFangzhen = true;
									} else if (AnimationType == 0
											&& x > dispw * 0.86
											&& 0.25 * disph < y
											&& y < 0.75 * disph) {
										midFangzhen = true;
									} else if (AnimationType == 0
											&& x > dispw * 0.6
											&& (y >= disph * 0.7 || y <= disph * 0.3)) {

									} else if (AnimationType == 1
											&& (x < 0.3 * dispw || x > dispw
													* 0.85)) {

									} else if (AnimationType == 2
											&& (y < disph * 0.3 || y > disph * 0.75)) {

									} else if (AnimationType == 3
											&& (x < dispw * 0.3 || x > dispw * 0.7)) {

									} else {

										return false;
									}

								}
								// A page turn starts here, so the bookmark guard resets for the
								// new page.
								bookmarkcount = 0;
								st1.setImageResource(R.drawable.bookmark_n);
								bookpageview.abortAnimation();
								// Style 0 sets the corner before Draw because showpre reads the
								// corner x to pick the direction.
								if (AnimationType == 0) {
									if (midFangzhen) {
										bookpageview.calcCornerXY(e.getX(),
												2.0f);
									} else {
										bookpageview.calcCornerXY(e.getX(),
												e.getY());
									}
									Draw(false);
									if (midFangzhen) {
										bookpageview.setmTouch(e.getX(), 2.0f);
									} else {
										bookpageview.setmTouch(e.getX(),
												e.getY());
									}
									bookpageview.postInvalidate();

								} else if (AnimationType == 1
										|| AnimationType == 3) {

									// Styles 1 and 3 turn back when the left half is touched and
									// forward on the right half.
									if (e.getX() <= dispw / 2) {
										AnimationType13pre = true;
									} else if (e.getX() > dispw / 2) {

										AnimationType13pre = false;
									}
									bookpageview
											.setAnimationType13pre(AnimationType13pre);
									Draw(false);
									if (AnimationType == 3) {
										bookpageview.postInvalidate();
									} else if (AnimationType == 1) {
										bookpageview.setmTouch(e.getX(),
												e.getY());
										bookpageview.postInvalidate();
									}
								} else if (AnimationType == 2) {

									// Style 2 turns back from the upper half and forward from the
									// lower half.
									if (e.getY() <= disph / 2) {
										AnimationType13pre = true;
									} else if (e.getY() > disph / 2) {
										AnimationType13pre = false;
									}
									bookpageview
											.setAnimationType13pre(AnimationType13pre);
									Draw(false);
									bookpageview.setmTouch(e.getX(), e.getY());
									bookpageview.postInvalidate();
								}
							} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
								// Dragging feeds the finger to the view; style 0 keeps y at 2.0
								// for turns started in the pinned zones.
								if (AnimationType == 0) {
									if (midFangzhen) {
										bookpageview.setmTouch(e.getX(), 2.0f);
									} else {
										bookpageview.setmTouch(e.getX(),
												e.getY());
									}
								} else {
									bookpageview.setmTouch(e.getX(), e.getY());
								}
								bookpageview.postInvalidate();
							} else if (e.getAction() == MotionEvent.ACTION_UP) {

								// Lifting the finger runs the turn animation; style 3 has no start
								// call here, it was drawn on touch down.
								if (AnimationType == 0) {
									if (midFangzhen) {
										bookpageview.setmTouch(e.getX(), 2.0f);
									} else {
										bookpageview.setmTouch(e.getX(),
												e.getY());
									}
									bookpageview.startAnimation0(1700);

								} else if (AnimationType == 1) {
									bookpageview.setmTouch(e.getX(), e.getY());

									bookpageview.startAnimation1(700);
								} else if (AnimationType == 2) {
									bookpageview.setmTouch(e.getX(), e.getY());

									bookpageview
											.startAnimation2((int) (700));
								}
							}
							return true;
						}
						return false;
					}
				});

				mseek2.setProgress(light);
				layout_empty = (RelativeLayout) findViewById(R.id.layout_empty);

				layout_show_chapter_list = (LinearLayout) findViewById(R.id.layout_show_chapter_list);
				btn_chapter_list_back = (Button) findViewById(R.id.chapter_list_back);
				layout_chapter_list_loading = (LinearLayout) findViewById(R.id.layout_chapter_list_loading);
				layout_chapter_list_empty = (LinearLayout) findViewById(R.id.layout_chapter_list_empty);
				layout_chapter_list = (RelativeLayout) findViewById(R.id.layout_chapter_list);
				chapter_listview = (ListView) findViewById(R.id.chapter_listview);

				layout_show_chapter_list.setOnClickListener(BookRead.this);
				btn_chapter_list_back.setOnClickListener(BookRead.this);
				
				layout_mid_list = (RelativeLayout) findViewById(R.id.layout_mid_list);

				showmark.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

					}
				});
				layout_chapter_list.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

					}
				});

				if (chaptersPageIndex == 1) {
					btn_pre_page.setEnabled(false);
				}
				seekbar_chapter_page = (SeekBar) findViewById(R.id.seekbar_chapter_page);
				// Keyboard steps move one page of the chapter list at a time.
				seekbar_chapter_page.setKeyProgressIncrement(1);
				seekbar_chapter_page.setProgress(0);
				seekbar_chapter_page
						.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// The page is fetched only when the bar is released, using the
								// last dragged value plus one.
								if (seekProgress != -1) {
									getChaptersData(seekProgress + 1);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {

								seekProgress = progress;
							}
						});
				page_index_tv = (TextView) findViewById(R.id.page_index_tv);

				// 隐藏目录下面的翻页栏
				if (!AppUtils.isSqBookId(bookid)) {
					// Ids that are not Norveza books have no chapter paging, so the bar is hidden
					// and the list gets back the bottom margin reserved for it.
					layout_chapter_more.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chapter_listview
							.getLayoutParams();
					params.bottomMargin = 0;
					chapter_listview.setLayoutParams(params);
				}

				LinearLayout layout_comment = (LinearLayout) findViewById(R.id.layout_comment);
				layout_comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 进入评论页
						Intent intent = new Intent();
						intent.putExtra("bookid", bookid);
						intent.putExtra("name", Filename);
						intent.setClass(mContext, WriteBookComment.class);
						startActivity(intent);
						overridePendingTransition(R.anim.my_scale_action,
								R.anim.my_alpha_action);
					}
				});
				// The comment entry is shown only for books with a book id: routes 2, 3, 5 and 6.
				if (!(route == 2 || route == 3 || route == 5 ||route == 6)) {
					layout_comment.setVisibility(View.GONE);
				}

				final Button btn_back = (Button) findViewById(R.id.btn_back);
				btn_back.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Speech is stopped before leaving so it does not keep reading after the
						// reader closes.
						if (isTingshu && tts != null) {
							tingshuClose();
						}
						back(true);
					}
				});

				LinearLayout layout_back = (LinearLayout) findViewById(R.id.layout_btn_back);
				layout_back.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						btn_back.performClick();
					}
				});

				final ImageButton btn_screen_on = (ImageButton) findViewById(R.id.btn_screen_on);
				btn_screen_on.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the saved screen-on setting and the window flag; drawable level
						// 2 marks on and level 1 off.
						if (AppUtils.getScreenOn(BookRead.this)) {
							AppUtils.setScreenOn(BookRead.this, false);
							btn_screen_on.getBackground().setLevel(1);
							setScreenOn(false);
						} else {
							AppUtils.setScreenOn(BookRead.this, true);
							btn_screen_on.getBackground().setLevel(2);
							setScreenOn(true);
						}
					}
				});

				if (AppUtils.getScreenOn(BookRead.this)) {
					btn_screen_on.getBackground().setLevel(2);
					setScreenOn(true);
				} else {
					btn_screen_on.getBackground().setLevel(1);
				}

				LinearLayout layout_screen_on = (LinearLayout) findViewById(R.id.layout_screen_on);
				layout_screen_on.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						btn_screen_on.performClick();
					}
				});

				final TextView volume_page = (TextView) findViewById(R.id.volume_page);

				volume_page.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Toggles volume-key page turning, read by the key handlers, and recolors
						// the button to match.
						if (AppUtils.getVolumePageTurn(mContext)) {
							volume_page.setBackgroundResource(R.drawable.menu_back2);
							AppUtils.setVolumePageTurn(mContext, false);
						} else {
							volume_page
									.setBackgroundColor(getResources()
											.getColor(
													R.color.light_blue));
							AppUtils.setVolumePageTurn(mContext, true);
						}
					}
				});

				if (AppUtils.getVolumePageTurn(mContext)) {
					volume_page
							.setBackgroundColor(getResources().getColor(
									R.color.light_blue));
				} else {
					volume_page.setBackgroundResource(R.drawable.menu_back2);
				}

				TextView check_network = (TextView) findViewById(R.id.check_network_tv);
				check_network.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// API levels above 10 open the general settings screen, older ones the
							// wireless settings; a failure to start either is ignored.
							if (Build.VERSION.SDK_INT > 10) {
								startActivity(new Intent(
										Settings.ACTION_SETTINGS));
							} else {
								startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						} catch (Throwable ex) {
						}
					}
				});

				TextView submit_error = (TextView) findViewById(R.id.submit_error_tv);
				submit_error.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reports the last recorded error code and context, then leaves the
						// reader.
						BookReadHelper.submitError("from user:" + bookInfo,
								mGloabErrCode);
						MyDialogs
								.ShowTipDialog(
										mContext,
										2,
										"错误已反馈，我们会尽快修复，谢谢你的合作/smile00",
										1);
						back(true);
					}
				});
				// showAction1 slides the bottom menu up from one own-height below, showAction2
				// slides the top menu down from one own-height above, both in 300 ms.
				showAction1 = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 1,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
				showAction2 = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, -1,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
				showAction1.setDuration(300);
				showAction2.setDuration(300);

				// A stored light of 100 leaves the window's own brightness in place.
				if (light != 100) {
					lp.screenBrightness = light * 0.01f;
					getWindow().setAttributes(lp);
				}

				// Each route hides the bookmark buttons where bookmarks cannot be stored and
				// starts its own loader.
				if (route == 0) {

					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					handler_init.sendEmptyMessage(0);
				} else if (route == 3) {
					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					// Route 3 resumes the saved online record: its txt_file is the page number,
					// plus chapter order and offset.
					OnlineBookItem item = helper.existOnlineBook(bookid);
					pageid = item.getTxt_file();
					txt_order = item.getTxt_order();
					position = item.getCur_pos();
					handler_get_online_read_data.sendEmptyMessage(0);
				} else if (route == 8){
					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					// Share links get a book id built from the URL hash, so cached page files are
					// per link; a hash of -123 gives "share-123".
					bookid = "share" + contentUrl.hashCode() + "";
					pageid = 1;
					txt_order = 1;
					position = 0;
					handler_get_online_read_data.sendEmptyMessage(0);
				} else if (route == 4) {
					layout_add_mark.setVisibility(View.GONE);
					layout_show_mark.setVisibility(View.INVISIBLE);
					handler_get_instruction_data.sendEmptyMessage(0);
				} else if (route == 5) {
					// With history on, a saved chapter order other than 1 replaces the chapter id
					// from the intent and resumes at its offset.
					if (history) {
						OnlineBookItem item = helper.existOnlineBook(bookid);
						if (item.getTxt_order() != 1) {
							curChapterId = item.getTxt_order() + "";
							position = item.getCur_pos();
						}
					}
					// Bookmarks need a shelf entry, so their buttons are hidden for books not on
					// the shelf.
					if (!DBHelper.getInstance().isExistBook(bookid)) {
						layout_add_mark.setVisibility(View.GONE);
						layout_show_mark.setVisibility(View.INVISIBLE);
					}
					Message message = handler_get_online_shuqu_data
							.obtainMessage();
					message.what = 1;
					message.obj = curChapterId;
					message.sendToTarget();
				} else if (route == 6) {
					if (!DBHelper.getInstance().isExistBook(bookid)) {
						layout_add_mark.setVisibility(View.GONE);
						layout_show_mark.setVisibility(View.INVISIBLE);
					}
					// Route 6 already carries the content URL, so content is fetched directly with
					// what 2.
					Message message = handler_get_online_shuqu_data
							.obtainMessage();
					message.what = 2;
					message.obj = contentUrl;
					message.sendToTarget();
					// Without a usable next id, what 5 refreshes the chapter details in the
					// background so the next turn knows where to go.
					if (TextUtils.isEmpty(nextChapterId) ||nextChapterId.equals("0")) {
						Message message1 = handler_get_online_shuqu_data.obtainMessage();
						message1.what = 5;
						message1.obj = curChapterId;
						message1.sendToTarget();
					}
				} else {
					handler_init.sendEmptyMessage(0);
				}

				btn_speak = (ImageButton) findViewById(R.id.btn_speak);
				btn_speak.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The speak button needs the speech engine package named here; a second
						// press stops speech, otherwise the engine's voice data check runs and
						// onActivityResult starts reading.
						if (AppUtils.isAppInstall(BookRead.this, "com.iflytek.tts") > 0) {
							if (tts != null && (isTingshu || tts.isSpeaking())) {
								tingshuClose();
								updateTingshuState();
							} else {
								try {
									Intent checkIntent = new Intent();
									checkIntent
											.setPackage("com.iflytek.tts");
									checkIntent
											.setComponent(new ComponentName(
													"com.iflytek.tts",
													"com.iflytek.tts.CheckVoiceData"));

									checkIntent
											.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
									startActivityForResult(checkIntent,
											MY_DATA_CHECK_CODE);
									showController(false);
								} catch (Throwable throwable) {
									MyDialogs
											.ShowTipDialog(mContext, 2,
													"对不起，你手机不支持此功能！", 0);
								}
							}
						} else {
							downloadTingshuTip();
						}
					}
				});

				// 听书设置
				ImageButton btn_setting = (ImageButton) findViewById(R.id.btn_speak_setting);
				btn_setting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						if (AppUtils.isAppInstall(BookRead.this, "com.iflytek.tts") > 0) {
							SwitchPage.gotoTingshuSetting(BookRead.this);
						} else {
							downloadTingshuTip();
						}
					}
				});
				// 屏幕常亮设置
				defScreenOffTime = Settings.System.getInt(
						getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, defScreenOffTime);
				// The system screen-off timeout is set to 160000 ms (about 2.7 minutes) while
				// reading; onDestroy restores the saved value when it was above 0.
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, 160000);

				initCompleted = true;
			}
		}
	};

	/**
	 * Opens FilePath in mbook at the right place and shows its first page; every route and every
	 * chapter or page change ends here.
	 */
	private Handler handler_init=new Handler(){
		 public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        if(!isFinishing()&&!bclose){
	        if(chapterlistItem==null){
	        	chapterlistItem=new ArrayList<HashMap<String,Object>>();
	        }
	        // One BookPage serves the whole activity; later loads only rename it and reopen with
	        // the new file.
	        if(mbook==null){
	        	mbook=new BookPage(dispw,disph,FilePath,Filename);
	        }
            else{
            	mbook.setFileName(Filename);
            }
	        if(mbook==null){
	        	MyDialogs.ShowTipDialog(mContext,2, mContext.getString(R.string.open_failed) + "(108)",1);
	        	back(false);
	        }
	        else{
	        	// Route 2 gives the size of the earlier files and the whole book so progress
	        	// covers all files; routes 5 and 6 show the chapter percent string instead.
	        	if(route==2){
	        		mbook.SetPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid,txt_order));
	        		mbook.SetFileLength(DBHelper.getInstance().getInternalBookSize(bookid));
		    	 }
	        	else if(route==5||route==6){
	        		mbook.setProgressSelf(true);
	        		mbook.setProgressStr(percent);
	        		mbook.setTitle(chapterName);
	        	}
	             mbook.setM_lineSize(linesize);
		 	     mbook.setM_fontSize(txtsize);
		 	     mbook.setM_textColor(colors[txtcolor]);
		 	     if (backg != null) {
		 	    	 mbook.setM_book_bg(backg);
		 	     }
		 	     try {
					// Only a forward open jumps to position, which setNext has reset to 0 for a
					// chapter reached by turning, so the saved offset is used only on the first
					// open.
					mbook.reOpenBook(FilePath,isNext());
					if(isNext()){
						mbook.setM_mbBufBegin(position);
				    }    
					mbook.DrawPage(mCurPageCanvas);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		 	   
		 	     if(bookpageview!=null){
		 	    	 // If Draw rendered a neighbouring page before this reload, the next bitmap
		 	    	 // goes first with setBitmap2; otherwise the new page fills both slots.
		 	    	 if(mNextPageBitmap!=null&&nextPageHasDrawed){
			 	    	 bookpageview.setBitmaps( mNextPageBitmap,mCurPageBitmap);
			 	    	 bookpageview.setBitmap2();
			     	}
			     	else{
			     		 bookpageview.setBitmaps( mCurPageBitmap,mCurPageBitmap);
			     	}
		 	    	
					bookpageview.postInvalidate();
		 	     }
		 	     // Cleared so the swap above applies to this one reload only.
		 	     nextPageHasDrawed=false;
			 	 layout_loading.setVisibility(View.GONE);
			 	 if(!inited){
			 		inited=true;
			 		 // The battery broadcast is sticky, so the receiver gets the current level
			 		 // right after registering.
			 		 if(batteryLevelReceiver==null){
			 				batteryLevelReceiver=new BatteryLevelReceiver();
				 		      //register the receiver
			 				IntentFilter batteryLevelFilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			 				registerReceiver(batteryLevelReceiver, batteryLevelFilter);
			 		 }
			 		 
			 		 // Chat popups are registered only for a logged-in user with message tips on;
			 		 // onDestroy unregisters under the same test.
			 		 if(login_state==1&&b_mesTip){
		 	        	 arraylist_mes=new ArrayList<MesItem>();
		 	       		IntentFilter intentFilter = new IntentFilter();  
		 	           	intentFilter.addAction("com.chat.action.newmes.broadcast");
		 	           	mesReciver=new MesBroadCastReciver();
		 	       		BookRead.this.registerReceiver(mesReciver,intentFilter); 
		 	         }
			 		 
		 	         
			 		 
			 		 mbook.setChapterListListener(new BookPage.ChapterListListener() {
						 
		 				@Override
		 				public void finished(String taskId, ArrayList<BookChapterItem> alls) {
		 					 // Results carry a task id; route 1 uses the record id and other
		 					 // routes the book id, so a list generated for another book is
		 					 // ignored.
		 					 if ((route == 1 && taskId.equals(String.valueOf(id)))
			 							 || (route != 1 && taskId.equals(bookid))) {
			 						 v_chapterlist=alls;
			 						 if(v_chapterlist.size()!=0){
			 							 HashMap<String, Object> map;
				 						 chapterlistItem.clear();
				 						 int size=v_chapterlist.size();
				 						 for(int i=0;i<size;i++){
				 							 map=new HashMap<String, Object>();
				 							 map.put("content", v_chapterlist.get(i).getContent());
				 							 chapterlistItem.add(map);
				 						 }
				 						 SimpleAdapter listItemAdapter = new SimpleAdapter(mContext, chapterlistItem,
				 			 						R.layout.chapterlistitem,new String[] { "content" },
				 			 						new int[] {R.id.content_tv}
				 			       		 );
				 						layout_chapter_list_loading.setVisibility(View.GONE);
				 			 			chapter_listview.setAdapter(listItemAdapter);
				 			 			chapter_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													@Override
													public void onItemClick(
															AdapterView<?> parent,
															View view, int position,
															long id) {
														try {
															// Choosing a chapter jumps to its offset in the
															// already opened file and redraws.
															int pos = v_chapterlist.get(
																	position).getPos();
															mbook.setM_mbBufBegin(pos);
															layout_chapter_list
																	.setVisibility(View.INVISIBLE);
															layout_chapter_list
																	.startAnimation(lo);
									
															mbook.DrawPage(mCurPageCanvas);
															bookpageview
																	.setBitmaps(mCurPageBitmap,
																			mCurPageBitmap);
															
															bookpageview
																	.postInvalidate();
														} catch (Exception e) {
														}
													}
												});	
												// The finished tip is shown only when the user asked
												// for the list; background generation stays silent.
												if(showChapterResult){
													MyDialogs.ShowTipDialog(mContext,2,R.string.general_complete,0);
												}
			 						 } 
			 						 else{
			 							layout_chapter_list_loading.setVisibility(View.GONE);
			 							layout_chapter_list_empty.setVisibility(View.VISIBLE);
			 						 }
		 					 }
		 				}
		 				
		 			});
			 		 
		            	 
			    	
			 	 }

			
		         // The file has gone: the dialog offers to drop the shelf entry (route 1) or
		         // download the book again (route 2), and every way out closes the reader.
		         if(FilePath!=null&&!new File(FilePath).exists()){
		        	AlertDialog dlg=new AlertDialog.Builder(mContext).create();
		         	dlg.show();
		         	
				 	dlg.setCanceledOnTouchOutside(false);
					Window window = dlg.getWindow();
					window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); 
					window.setContentView(R.layout.dialog_style3);
					TextView title_tv=(TextView)window.findViewById(R.id.title_tv);
					ImageView avatar_iv=(ImageView)window.findViewById(R.id.avatar_iv);
					if(Config.bamei_name!=null){
						title_tv.setText(Config.bamei_name);
					}
					else{
						title_tv.setText(getResources().getString(R.string.bamei_name));
					}
					avatar_iv.setBackgroundResource(R.drawable.avatar_icon2);
					SmilesTextView content_tv=(SmilesTextView)window.findViewById(R.id.content_tv);
					String tips="图书《"+Filename+"》的文件不存在了，是否将其从书架移除？/smile31";
					if(route==2){
						tips="文件不存在了，是否重新下载本书？/smile31";
					}
				 	content_tv.setMultiText(tips);
					content_tv.setLinkHit(true);
					Button ok_btn=(Button)window.findViewById(R.id.btn_ok);
					ok_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							if(route==1){
								if(DBHelper.getInstance().deleteLocalBook(FilePath)){
								DBHelper.getInstance().delBookMarkAll(FilePath);
								}
							}
							else if(route==2){
								  BookDownloadManager.download(BookRead.this, bookid);
							}
							back(false);
						}
				  });
				   Button  retry_ok_cancel=(Button)dlg.findViewById(R.id.btn_cancel);
				   retry_ok_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						back(false);
					}
				});
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						back(false);
					}
				});
						
		         }
		         else{
		         	String path=bookid;
		         	if(route==1){
		         		path=String.valueOf(id);
		         	}
		         	showChapterResult=false;
		 			int	sdkVersion = Build.VERSION.SDK_INT;
		 			// Books matched by isSqBookId get their chapter list from the server in
		 			// getChaptersData; others are split into chapters from the file.
		 			if (!AppUtils.isSqBookId(bookid)) {
		 				mbook.GenerateChapter(path);
		 			}
		         }
	        	layout_loading.setVisibility(View.GONE);
	        	// After a new chapter or page loads, reading aloud continues with its first page.
	        	if(isTingshu){
	        		resumeTingshu();
	        	}
	        }
	        }
		 }
	};
	  //-----处理拉取数据.......begin---
	  private Handler handler_get_instruction_data=new Handler(){
		  // Route 4: shows the wait dialog and downloads cover_url on a worker into
		  // config/instruction.data, then posts state 1 on success or 0 on failure.
		  public void handleMessage(Message msg) {
			super.handleMessage(msg);
			waiting_dlg_show=true;
			tip_dialog.show();
			tip_dialog.setCanceledOnTouchOutside(false);
			Window window = tip_dialog.getWindow();
			window.setContentView(R.layout.toast_login_style);
			TextView tip_tv=(TextView) window.findViewById(R.id.tv_tip);
			tip_tv.setText("正在获取数据，请稍候...");
			layout_wait.setVisibility(View.GONE);
			//调用网络接口
			 ThreadPoolUtils.execute(new Runnable() {
				    @Override
					public void run() {
					 int ret=-1;
				     // The request helper returns the string "failed" on network failure.
				     String result=HttpRequest.getResultForHttpGet2(cover_url, 2);
				     if(!result.equals("failed")){
				    	FileUtils fileManager=new FileUtils();
				    	File file=fileManager.write2SDTextFromString(FileUtils.getCommonRootDir()+"config/", "instruction.data", result,errMsg);
						if(file!=null){
							ret=0;
						}
						else{
							mGloabErrCode=ErrorCode.LOCAL_IO_ERROR;
							bookInfo="instruction error "+errMsg[0];
							BookReadHelper.submitError(bookInfo, mGloabErrCode);
						}
				      }
					  else{
						  bookInfo="instruction error";
						  mGloabErrCode=ErrorCode.NET_ERROR;
					  }
				      Bundle b=new Bundle();
				      // FilePath is set on the worker before the message is posted, so the result
				      // handler can open it.
				      if(ret!=-1){
				    	  FilePath=FileUtils.getCommonRootDir()+"config/instruction.data"; //文件路径
				    	  b.putInt("state",1);
				      }
				      else{
				    	  b.putInt("state", 0);
				      }
				      Message msga=new Message();
				      msga.setData(b);
				      handler_get_instruction_result.sendMessage(msga);
				 }
				 });
		}
	  };
		private Handler handler_get_instruction_result=new Handler(){
			 public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        
		        // A result arriving after close is dropped; the dialog is dismissed with
		        // waiting_dlg_show already false so the dismiss listener does not close the
		        // reader.
		        if(!isFinishing() && !bclose){
		        waiting_dlg_show=false;
				if(tip_dialog!=null)
				tip_dialog.dismiss();
				 int state=msg.getData().getInt("state");
				 // online_read_download is set before handler_init runs, since that message is
				 // handled later on the same thread.
				 if(state==1){
		      	 handler_init.sendEmptyMessage(0);
		      	 online_read_download=true;
		      	 
		      	 
		      }
		      else{
		    	   //下载失败,就给图标，设置为无法下载
		    	   online_read_download=false;
		    	   // Failure blanks the page and shows the wait layout whose retry text repeats
		    	   // the fetch.
		    	   emptyTextTv.setTextColor(colors[txtcolor]);
		    	   bookpageview.setBugprotect(false);
		    	   bookpageview.setBitmapNull();
		    	   bookpageview.setBackg(backg);
		    	   layout_empty.setVisibility(View.INVISIBLE);
				   layout_wait.setVisibility(View.VISIBLE);
				   TextView retry=(TextView)findViewById(R.id.retry_tv);
				   retry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//再次请求加载中介数据
						handler_get_instruction_data.sendEmptyMessage(0);
					}
				});
		      }
		        }
			 }
		};
	//-----处理拉取数据.....end----
	 private Handler handler_get_online_read_data=new Handler(){
		  @Override
		  public void handleMessage(Message msg){	
		    super.handleMessage(msg);
		    // Routes 3 and 8: fetches one page on a worker, reusing the cached temp file when it
		    // exists, and reports state 0 with the path, 2 at the end of the readable text, or 1
		    // on failure.
		    if(!bclose){
		    layout_wait.setVisibility(View.GONE);  
		    layout_loading.setVisibility(View.VISIBLE);
		    
		    ThreadPoolUtils.execute(new Runnable() {
			   @Override
			   public void run() {
			      int error=0;
			      bookInfo="bookid:"+bookid+" txt_order:"+txt_order+" pageid:"+pageid;
			      // Pages are cached as bookid + "read" + pageid + ".data", so book 42 page 3 is
			      // "42read3.data".
			      String path=FileUtils.getTempDir()+bookid+"read"+pageid+".data";
		    	  File cover = new File(path);
			      if (!cover.exists()) {
			    	  error=1;
			    	  String url=UrlBuilder.makeOnLineReadUrl(bookid, txt_order, pageid);
			    	  if (route == 8) {
			    		  url=UrlBuilder.makeShareOnLineRead(contentUrl, pageid);
			    	  }
			          String result=HttpRequest.getResultForHttpGet2(url, 3);
			         
			          // Replies are checked by prefix: "failed" means no network, "/type_no" means
			          // no more content, and a valid page starts with "/online_read" and is longer
			          // than those 12 characters.
			          if(result.indexOf("failed")==0) {
			        	  error=1;
			        	  mGloabErrCode=ErrorCode.NET_ERROR;
			          } else if (result.indexOf("/type_no") == 0) {
			       	 error=2;
			          } else if (result.indexOf("/online_read") != 0
								|| result.length() <= 12) {
			        	  error=1;
			        	  mGloabErrCode=ErrorCode.DATA_ERROR;
			        	  BookReadHelper.submitError(bookInfo, mGloabErrCode);
					} else {
					     // The 12-character "/online_read" prefix is cut off so only the page text
					     // is written.
					     FileUtils fileManager=new FileUtils();
			  		     File file=fileManager.write2SDTextFromString(FileUtils.getTempDir(), bookid+"read"+pageid+".data", result.substring(
										12,
										result.length()),errMsg);
			  		     if(file!=null){
			  		    	 error=0;
			  		     }
			  		     else{
			  		    	 mGloabErrCode=ErrorCode.LOCAL_IO_ERROR;
			  		    	 BookReadHelper.submitError(bookInfo, mGloabErrCode);
			  		     }
							
						 }
							
			      }
			      Message msg=new Message();
			      Bundle b=new Bundle();
			      // The worker's error code becomes the state read by
			      // handler_init_online_read_result.
			      if(error==0){
			    	  b.putInt("state", 0);
			    	  b.putString("path", path);
			      }
			      else if(error==2){
			    	  b.putInt("state", 2);
			      }
			      else{
			    	  b.putInt("state", 1);
			      }
			      msg.setData(b);
			      handler_init_online_read_result.sendMessage(msg);
			   }
			});
		   }
		  }
		};

	
	//在线书章节加载结果
	private Handler handler_init_online_read_result = new Handler(){
        // Handles the online page result on the UI thread: opens it, shows retry, or shows the end
        // page with an add-to-shelf button.
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	if (!BookRead.this.isFinishing() && !bclose){
	            // A new page file makes the old file-derived chapter list stale.
	            v_chapterlist = null;
	        	layout_loading.setVisibility(View.GONE);
	        	Bundle b = msg.getData();
	        	int state = b.getInt("state");
	        	if(state == 0){
	        		FilePath = b.getString("path");
	        		handler_init.sendEmptyMessage(0);
					online_read_download = true;
	        	}else if(state == 1){
	        		emptyTextTv.setTextColor(colors[txtcolor]);
	    			bookpageview.setBugprotect(false);
	        		bookpageview.setBitmapNull();
	        		bookpageview.setBackg(backg);
					layout_empty.setVisibility(View.INVISIBLE);
					layout_wait.setVisibility(View.VISIBLE); //显示请求网络界面
					online_read_download = false;
					TextView retry = (TextView) findViewById(R.id.retry_tv);
					retry.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							handler_get_online_read_data.sendEmptyMessage(0);
						}
					});
	        	}else if(state == 2){
	        		bookpageview.setBugprotect(false);
		   			 bookpageview.setBackg(backg);
		   			 bookpageview.postInvalidate();
					layout_empty.setVisibility(View.VISIBLE);
					online_read_download = false;
					
					//空白界面
					add_shelf_tv = (TextView) findViewById(R.id.add_shelf_tv);
					TextView empty_tv = (TextView) findViewById(R.id.empty_tv);
					add_shelf_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							add_shelf_hit = true;
							handler_addshelf.sendEmptyMessage(0);
						}
					});
					// Books already on the shelf, and shared links, show the end text without the
					// add button.
					if(helper.isExistBook(bookid) || route == 8){
						add_shelf_tv.setVisibility(View.INVISIBLE);
						empty_tv.setText("试读结束了");
					}
	        	}
        	}
        }
    };

	/* 查询线上书章节信息，并下载章节内容 */  
    private Handler handler_get_online_shuqu_data = new Handler(){
        // Chapter loader for routes 5 and 6, keyed by what: 1 finds a chapter by id (local
        // database first), 3 finds one by progress key, 2 downloads the content of curChapterId, 4
        // prefetches neighbours, 5 refreshes chapter details; workers post results to
        // handler_init_online_norveza_read_result.
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	final int what = msg.what;
        	if (!BookRead.this.isFinishing() && !bclose){
	        	if(what == 1 || what == 3){ //取得当前章节相关信息
	        		final String chapterId = (String) msg.obj; //具体某一章节ID        		
	        		curRequestId = chapterId;
					bookInfo = "bookid:"+bookid+" curRequestId:"+curRequestId;
					ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							ChapterItem chapterItem = null;
							if(what == 1){ //如果是定位
								// Only what 1 checks the local database; what 3 first stops with
								// state 3 when the network is down.
								chapterItem = DBHelper.getInstance().existChapterItem(bookid, chapterId);
							}else{
								//what == 3，网络异常时直接提示
								if(HttpRequest.isNetException()){
									Bundle b = new Bundle();
									b.putInt("state", 3);
									Message msg = handler_init_online_norveza_read_result.obtainMessage();
									msg.setData(b);
									msg.sendToTarget();
									return;
								}
							}
							// A local hit requests its content at once; for a last chapter ("0"
							// next id) the server is asked again so a newly added chapter can be
							// found.
							if(chapterItem != null){
								preChapterId = chapterItem.getPreId();
								curChapterId = chapterItem.getCurId();
								nextChapterId = chapterItem.getNextId();
								chapterName = chapterItem.getChapterName();
								percent = chapterItem.getPercent();
								contentUrl = chapterItem.getContentUrl();
								//本地数据库读
								Message msg = handler_get_online_shuqu_data.obtainMessage();
								msg.what = 2;
								msg.obj = contentUrl;
								msg.sendToTarget();
								
								//如果nextChapterId 没有，说明请求的chapterId是最后一章
								//遇到这种情况用chapterId再从接口里查询一次
								if(chapterItem.getNextId().equals("0")){
									ChapterItem item = DataManager.getChapterInfo(bookid, chapterId);
									if(item != null){
										preChapterId = item.getPreId();
										curChapterId = item.getCurId();
										nextChapterId = item.getNextId();
										chapterName = item.getChapterName();
										percent = item.getPercent();
										contentUrl = item.getContentUrl();
									}
								}
							}else{
								ChapterItem item;
								if(what == 3){
									//what=3是从服务器返回内容，需要判断缓存
									String url = UrlBuilder.makeGetProChapterInfo(bookid, chapterId);
									// Cached replies count as fresh for 1800000 ms (30 minutes);
									// without one a network request follows, so the loading
									// overlay is shown.
									if(FsCache.hasValidCacheData(url, 1800000L).equals("failed")){ 
										showLoading();
									}
									item = DataManager.getProChapterInfo(bookid, chapterId);
								} else {
									String url = UrlBuilder.makeGetChapterInfo(bookid, chapterId);
									if(FsCache.hasValidCacheData(url, 1800000L).equals("failed")){
										showLoading();
									}
									item = DataManager.getChapterInfo(bookid, chapterId);
								}
								if(item != null){
									preChapterId = item.getPreId();
									curChapterId = item.getCurId();
									nextChapterId = item.getNextId();
									chapterName = item.getChapterName();
									percent = item.getPercent();
									contentUrl = item.getContentUrl();
									//合成线上书url
									Message msg = handler_get_online_shuqu_data.obtainMessage();
									msg.what = 2;
									msg.obj = contentUrl;
									msg.sendToTarget();
								}else{
									// A failed lookup reports which what to retry with.
									Bundle b = new Bundle();
									b.putInt("state", 1);
									b.putInt("what", what);
									Message msg = handler_init_online_norveza_read_result.obtainMessage();
									msg.setData(b);
									msg.sendToTarget();
								}			
							}
						}
					});
	        	}else if(what == 2){
	        		final String contentUrl = (String) msg.obj;
					
	        		ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							boolean existContent = true;
							int error = 1;
							// chapterContentExist gives the saved file path, or null or empty when
							// the chapter must be downloaded first.
							String path = BookReadHelper.chapterContentExist(bookid, curChapterId);
							if(path == null || path.equals("")){
								showLoading();
								existContent = BookReadHelper.getChapterContent(contentUrl, bookid, curChapterId, true, errMsg);
							}
							
							if (existContent) {
								error = 0;
							}else{
								//数据上报
								bookInfo = "bookid:"+bookid+" curChapterId:"+curChapterId+" contentUrl:"+contentUrl+"  errMsg:"+errMsg[0];
								mGloabErrCode = ErrorCode.NET_ERROR;
								BookReadHelper.submitError(bookInfo, mGloabErrCode);
							}
							
							// The path is looked up again after a download so FilePath names the
							// saved file.
							if(error == 0){
								path = BookReadHelper.chapterContentExist(bookid, curChapterId);
								FilePath = path;
								Bundle b = new Bundle();
								b.putInt("state", 0);
								b.putString("path", path);
								Message msg = handler_init_online_norveza_read_result.obtainMessage();
								msg.setData(b);
								msg.sendToTarget();
							}else{
								Bundle b = new Bundle();
								b.putInt("state", 1);
								b.putInt("what", what);
								Message msg = handler_init_online_norveza_read_result.obtainMessage();
								msg.setData(b);
								msg.sendToTarget();
							}
						}       	
	        		});
	        	}else if(what == 4){
	        		Bundle b = msg.getData();
	        		final String nextId = b.getString("nextChapterId");
	        		final String preId = b.getString("preChapterId");
	        		ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							// Two passes: the first downloads the next chapter, the second the
							// previous one; failures are ignored because this is only prefetching.
							for(int i=0; i<2; i++){
								String chapterId = nextId;
								if(i == 1)
									chapterId = preId;
								ChapterItem chapterItem = DataManager.getChapterInfo(bookid, chapterId);
								if(chapterItem != null){ 
									if(!TextUtils.isEmpty(chapterItem.getContentUrl())){
										BookReadHelper.getChapterContent(chapterItem.getContentUrl(), bookid, chapterItem.getCurId(), false, errMsg);
									}
								}
							}
						}       	
	        		});
	        	}else if(what == 5){
	        		final String chapterId = (String) msg.obj;
	        		ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							ChapterItem item = DataManager.getChapterInfo(bookid, chapterId);
							// Only the shared chapter fields change; nothing is reloaded.
							if(item != null){
								preChapterId = item.getPreId();
								curChapterId = item.getCurId();
								nextChapterId = item.getNextId();
								chapterName = item.getChapterName();
								percent = item.getPercent();
								contentUrl = item.getContentUrl();
							}
						}       	
	        		});
	        	}
        	}
        }
    };
    
    private Handler handler_init_online_norveza_read_result = new Handler(){
        // Result of the chapter loader: state 0 opens the file and prefetches neighbours, 1 shows
        // retry, 2 shows a message, 3 a network warning.
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	if (!BookRead.this.isFinishing() && !bclose){
	        	layout_loading.setVisibility(View.GONE);
	        	Bundle b = msg.getData();
	        	int state = b.getInt("state");
	        	if(state == 0){
	        		FilePath = b.getString("path");
	        		handler_init.sendEmptyMessage(0);
					online_read_download = true;
					//预下载前后章节
					Message msg2 = handler_get_online_shuqu_data.obtainMessage();
					Bundle b2 = new Bundle();
					b2.putString("nextChapterId", nextChapterId);
					b2.putString("preChapterId", preChapterId);
					msg2.setData(b2);
					msg2.what = 4;
					msg2.sendToTarget();
	        	}else if(state == 1){
	        		// Retry repeats the failed request: what 1 and 3 resend curRequestId, what 2
	        		// the current contentUrl.
	        		int what = b.getInt("what");
	        		emptyTextTv.setTextColor(colors[txtcolor]);
	    			bookpageview.setBugprotect(false);
	        		bookpageview.setBitmapNull();
	        		bookpageview.setBackg(backg);
					layout_empty.setVisibility(View.INVISIBLE);
					layout_wait.setVisibility(View.VISIBLE); //显示请求网络界面
					online_read_download = false;
					TextView retry = (TextView) findViewById(R.id.retry_tv);
					final int wt = what;
					retry.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(HttpRequest.isNetException()){
								MyDialogs.ShowTipDialog(YueApplication.getAppContext(), 2,
										"亲，网络连接异常，请检查网络是否连接/smile21", 0);
							}else{
								Message msg = handler_get_online_shuqu_data.obtainMessage();
								msg.what = wt;
								if(wt == 1) 
					    			msg.obj = curRequestId;
					    		else if(wt == 2)
					    			msg.obj = contentUrl;
					    		else if(wt == 3)
					    			msg.obj = curRequestId;
					    		msg.sendToTarget();
							}
						}
					});
	        	}else if(state == 2){
	        		String mes = b.getString("mes");
	        		MyDialogs.ShowTipDialog(mContext, 2, mes, 1);
	        	}else if(state == 3){
	        		if(HttpRequest.isNetException()){
						MyDialogs.ShowTipDialog(YueApplication.getAppContext(), 2,
								"亲，网络连接异常，请检查网络是否连接/smile21", 0);
					}
	        	}
        	}
        }
    };
    
    private Handler handler_addshelf = new Handler(){
        // Asks the rest of the app, by broadcast, to download the current book onto the shelf.
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	Intent intent = new Intent();
			intent.setAction("com.action.downloadbook.broadcast");
			mContext.sendBroadcast(intent);
        }
    };
    
    private Handler handler_close_add_shelf = new Handler(){
        // Offers to add the book to the shelf before leaving; both buttons finish the activity.
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	if(!bclose){
	        	final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
	    	    dlg.show();
	    	    dlg.setCanceledOnTouchOutside(false);
	    	    Window window = dlg.getWindow();
	    	    window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	    window.setContentView(R.layout.dialog_style3);
	    	    
	    	    TextView title_tv = (TextView) window.findViewById(R.id.title_tv);
	    	    ImageView avatar_iv = (ImageView) window.findViewById(R.id.avatar_iv);
	    	    avatar_iv.setBackgroundResource(Config.avatar_icon[35]);
	    	    if(Config.bamei_name != null){
	    	    	title_tv.setText(Config.bamei_name);
				}else{
					title_tv.setText(getResources().getString(R.string.bamei_name));
				}
	    			    	    
	    	    if(Config.bamei_avatar == 1){
	    	    	int avatarID;
	    			try{
	    				// A stored avatar index out of range falls back to 0, and a non-numeric
	    				// one to 35.
	    				avatarID = Integer.parseInt(Config.bamei_avatar_url);
	    				if(avatarID >= Config.avatar_icon.length || avatarID < 0)
	    					avatarID = 0;
	    			}catch(java.lang.NumberFormatException e){
	    				avatarID = 35;
	    			}
	    			avatar_iv.setBackgroundDrawable(mContext.getResources().getDrawable(Config.avatar_icon[avatarID]));
	    	    }else{
	    	    	String avatar_url = Config.bamei_avatar_url;
					if(avatar_url != null && !avatar_url.equals("")){
						Drawable d = null;
						d = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
						if(d != null)
							avatar_iv.setBackgroundDrawable(d);
					}
	    	    }
	    	    
	    	    SmilesTextView content_tv = (SmilesTextView) window.findViewById(R.id.content_tv);
	    	    content_tv.setMultiText("将图书《"+Filename+"》加入书架？/smile31");
	    	    
	    	    Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
	    	    btn_ok.setOnClickListener( new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 	dlg.dismiss();
	   				 	// Route 0 stores the opened file as an external shelf book; routes 3 and 5
	   				 	// ask for a shelf download.
	   				 	if(route == 0)
	   				 	{
		   				 	ContentValues values = new ContentValues();
							values.put("external", 1);
							values.put("bookid", "");
							values.put("name", Filename);
							values.put("author", "");
							values.put("cover_url", FilePath);
							values.put("cur_pos", 0);
		
							// File length is stored as txtnum, with 0 raised to 1 so an empty file
							// still gets a non-zero size.
							int length = (int) (new File(FilePath)).length();
							if (length == 0)
								length = 1;
							values.put("txtnum", length);
		
							values.put("update_flag", 0);
							values.put("downloaded", 1);
							SimpleDateFormat sDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String date = sDateFormat.format(new Date());
							values.put("last_visit", date);
		
							if (helper != null) {
								helper.insertShelf(values); //本地书从这里存进数据库
								MyDialogs.ShowTipDialog(mContext, 2, "《" + Filename+ "》添加到书架成功", 0);
								Intent intent = new Intent();
								intent.setAction("com.shelf.action.update.broadcast");
								intent.putExtra("which", 0);
								mContext.sendBroadcast(intent);
							}
	   				 	}else if(route == 3 || route ==5 ){
	   				 		handler_addshelf.sendEmptyMessage(0);
	   				 	}
						finish();
						BookRead.this.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_right_out);
	   			 }
	    	    });
	    	    
	    	    Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
	    	    btn_cancel.setOnClickListener( new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 	dlg.dismiss();
						finish();
						BookRead.this.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_right_out);
	   			 }
	    	    });
        	}
        }
    };
    
    private Handler handler_comment = new Handler(){
        // Shows the write-a-review prompt at most once per activity, guarded by comment_dlg_show.
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	if(!bclose && !comment_dlg_show){
	        	comment_dlg_show = true;
	    	    String content = "亲，读完图书《"+Filename+"》有何感想呢？去写写读后感吧！";
	    	    ShowCommentDlg(content);
        	}
        }
    };

	// 新消息头像闪烁提示，每500毫秒刷新一次
	private Handler handler_mes = new Handler() {

		// Each tick either starts a blink for the next queued message or advances the running one;
		// ticks repeat every 500 ms.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (bclose || (mesSplash == 0 && arraylist_mes.size() == 0))
				return;

			// A new cycle takes the first queued item and loads its avatar: avatar "1" means a
			// built-in icon index, otherwise a URL.
			if (mesSplash == 0) {
				newMesItem = arraylist_mes.get(0);
				arraylist_mes.remove(0);
				String avatar_url = newMesItem.getAvatar_url();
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
						mesSplash = 20;
						SwitchPage.gotoChat((Activity) mContext, newMesItem.getAccount(), newMesItem.getNickname(),
								newMesItem.getAvatar_url());
						Intent broadcast = new Intent();
						broadcast.setAction("com.contact.action.update");
						mContext.sendBroadcast(broadcast);
					}
				});
			}
			// Even counts show the avatar and odd counts hide it, so one cycle is 21 ticks, about
			// 10.5 seconds.
			if (mesSplash % 2 == 0)
				talker_iv.setVisibility(View.VISIBLE);
			else
				talker_iv.setVisibility(View.INVISIBLE);
			mesSplash++;
			// At 21 the cycle ends; the next tick stops unless another message is queued, and
			// tapping sets 20 so the cycle ends on the next tick.
			if (mesSplash == 21) {
				mesSplash = 0;
				talkerLayout.setVisibility(View.INVISIBLE);
			}
			BookRead.this.handler_mes.sendEmptyMessageDelayed(0, 500);
		}

	};
	private Handler handler_get_chapters_result = new Handler() {

		// Applies a server chapter page: what 0 shows it, 1 means there are no more pages,
		// anything else is a failure tip.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing() || bclose)
				return;

			try {
				if (tip_dialog_wait != null && tip_dialog_wait.isShowing())
					tip_dialog_wait.dismiss();
				// Cleared before anything else so a later page can be requested even if this
				// handler throws.
				chapterDataLoading = false;
				switch (msg.what) {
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
							// Choosing a chapter loads its content with what 2 from the start of
							// the chapter, since setNext resets position.
							ChapterItem item = array_chapters.get(index);
							layout_chapter_list.setVisibility(View.INVISIBLE);
							layout_chapter_list.startAnimation(lo);
							percent = item.getPercent();
							curChapterId = item.getCurId();
							nextChapterId = item.getNextId();
							preChapterId = item.getPreId();
							chapterName = item.getChapterName();
							setNext(true);
							nextPageHasDrawed = false;
							contentUrl = item.getContentUrl();
							Message contentMsg = handler_get_online_shuqu_data.obtainMessage();
							contentMsg.what = 2;
							contentMsg.obj = contentUrl;
							contentMsg.sendToTarget();
						}
					});
					// chaptersPageIndex is the 1-based page now shown; the previous button is off
					// on page 1.
					if (chaptersPageIndex <= 1)
						btn_pre_page.setEnabled(false);
					else
						btn_pre_page.setEnabled(true);
					// The bar runs from 0 to pageNums - 1: with 12 pages, page 5 sets progress 4
					// and the label "5/12".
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
				case 1:
					btn_next_page.setEnabled(false);
					MyDialogs.ShowTipDialog(mContext, 2, "\u6ca1\u6709\u66f4\u591a\u7ae0\u8282\u4fe1\u606f\u4e86/smile00", 1);
					break;
				default:
					seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
					MyDialogs.ShowTipDialog(mContext, 2,
							"\u7ae0\u8282\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\u4e86\uff0c\u8bf7\u91cd\u8bd5/smile09", 1);
					break;
				}
			} catch (Exception e) {
			}
		}

	};

	/**
	 * Reads the route and its extras, sets the window up and posts handler_delay_init; views built
	 * there are not touched here except the page view.
	 */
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
			// A file opened from another app is named by the text between the last "/" and the
			// last ".": "/sdcard/a/story.txt" gives "story"; with no dot after the slash the extra
			// name stays.
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri data = intent.getData();
				FilePath = data.getPath();
				// 获取文件名
				int s = FilePath.lastIndexOf("/");
				int e = FilePath.lastIndexOf(".");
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
				// Progress as a percent of file length: offset 5000 in a 20000-byte file gives 25.
				float length = fd.length();
				if (length > 0)
					progress = position * 100 / (length);
			}
		}
		else if (route == 2) {
			bookid = intent.getStringExtra("bookid");
			txt_order = intent.getIntExtra("position", 1);
			String txt_url = null;
			// Route 2 takes the saved offset and file URL of file txt_order from the database.
			Cursor cursor = helper.getBookTxtInfo(bookid, txt_order);
			int count = cursor.getCount();

			if (count > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					position = cursor.getInt(cursor.getColumnIndex("cur_pos"));
					txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
				}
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
			// A plain path is treated as an opened file from here on.
			route = 0;
		} else if (route == 8) {
		    contentUrl = intent.getStringExtra("url");
		    // A share link without a URL cannot load anything, so the activity closes at once.
		    if(TextUtils.isEmpty(contentUrl)){
		        finish();
		        return;
		    }
		}
		// Window features have to be requested before setContentView.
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
		// Night and day modes force their own backgrounds, overriding the saved readbg.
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
			// The rest of setup is posted with a 50 ms delay.
			handler_delay_init.sendEmptyMessageDelayed(0, 50);
		}
	}

	// 设置书籍进度
	private void setLocalBookProgress(float percentage) {
		// Sets the progress label; for routes other than 5 and 6 it also moves the book and
		// redraws both pages, and it always keeps the value in pro_temp for a later commit.
		textprogress.setText(BookReadHelper.formatFloat(percentage) + "%");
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
		// Routes 5 and 6 only: requests with what 3 the chapter for the given key, opening it from
		// its start.
		if (route == 5 || route == 6) {
			setNext(true);
			nextPageHasDrawed = false;
			Message msg = handler_get_online_shuqu_data.obtainMessage();
			msg.what = 3;
			msg.obj = percentage;
			msg.sendToTarget();
		}
	}

	/**
	 * Workers call this; posting to a main-thread handler is what lets it change views.
	 */
	private void showLoading() {
		handler_get_online_shuqu_data.post(new Runnable() {

			@Override
			public void run() {
				layout_loading.setVisibility(View.VISIBLE);
				layout_wait.setVisibility(View.GONE);
			}
		});
	}

	private void reSetTxtBg() {
		t1.setBackgroundResource(R.drawable.menu_back2);
		t2.setBackgroundResource(R.drawable.menu_back2);
		t3.setBackgroundResource(R.drawable.menu_back2);
		t4.setBackgroundResource(R.drawable.menu_back2);
	}


	/**
	 * Every menu view registered in setup lands here and is told apart by identity; each branch
	 * redraws or persists what it changed.
	 */
	@Override
	public void onClick(View v) {
		// Any menu click first clears the view's bugprotect flag.
		bookpageview.setBugprotect(false);
		if (v == layout_show_chapter_list) {
			layout_chapter_list.setVisibility(View.VISIBLE);
			Animation RightInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.right_in2);
			layout_chapter_list.startAnimation(RightInAnimation);

			showController(false);
			// Server chapter lists load page 1 on first open; file-derived lists are generated
			// once, with a tip when ready.
			if (AppUtils.isSqBookId(bookid)) {
				layout_chapter_list_loading.setVisibility(View.GONE);
				layout_chapter_list_empty.setVisibility(View.GONE);
				if (!loadDataSuc) {
					getChaptersData(1);
				}
			} else {
				if (v_chapterlist == null) {
					layout_chapter_list_loading.setVisibility(View.VISIBLE);
					String taskId = bookid;
					if (route == 1) {
						taskId = id + "";
					}
					showChapterResult = true;
					mbook.GenerateChapter(taskId);
				}
			}
		} else if (v == btn_chapter_list_back) {
			layout_chapter_list.setVisibility(View.INVISIBLE);
			layout_chapter_list.startAnimation(lo);
		} else if (v == showback) {
			showmark.setVisibility(View.INVISIBLE);
			showmark.startAnimation(lo);
		} else if (v == layout_add_mark) {
			st1.setImageDrawable(getResources().getDrawable(
					R.drawable.bookmark_p));
			// One bookmark per page: bookmarkcount stays 1 until the next touch turn.
			if (bookmarkcount == 0) {
				/* 添加书签 */

				int bookmark = mbook.getM_mbBufBegin();
				String content = mbook.GetMarkTextFromBegin(bookmark);
				if (content == null) {
					MyDialogs.ShowTipDialog(mContext, 2, "书签添加失败了", 0);
					return;
				}
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				ContentValues values = new ContentValues();
				int external = 0;
				// external marks the source: 1 an external file keyed by its path, 0 an internal
				// book file, 5 an online chapter whose id goes into txt_order; a non-numeric
				// chapter id stores nothing.
				if (route == 1) {
					/* 从文件传递进来的 */
					values.put("external", 1);
					values.put("bookid", FilePath);
					values.put("txt_order", 1);
					external = 1;
				} else if (route == 2) {
					values.put("external", 0);
					values.put("bookid", bookid);
					values.put("txt_order", txt_order);
					external = 0;
				} else if (route == 5 || route == 6) {
					
					values.put("external", 5);
					values.put("bookid", bookid);
				    try {
				    	txt_order = Integer.parseInt(curChapterId);
				    	values.put("txt_order", txt_order);
				    	external = 5;
				    } catch (Exception e) {
						return;
					}
				}
				values.put("mark_pos", bookmark);
				values.put("content", content);
				values.put("add_time", date);
				// The new row is also added to the lists in memory; if the list was never shown it
				// is reloaded from the database on first show and includes this mark.
				long markId = DBHelper.getInstance().insertBookMark(values);
				BookMarkItem item = new BookMarkItem((int) markId, external, bookid,
						txt_order, bookmark, content, date);
				arraylist_bookmark.add(item);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemTime", AppUtils.ShowTime(date));
				map.put("ItemText", "……" + content + "……");
				listItem.add(map);

				MyDialogs.ShowTipDialog(mContext, 2, "书签添加成功了哦/smile52", 0);
				bookmarkcount++;
			} else {
				MyDialogs.ShowTipDialog(mContext, 2, "亲，请不要重复添加哦/smile57", 0);
			}
		} else if (v == layout_show_mark) {
			/* 显示书签信息 */
			if (!bookMarkInit) {
				// Marks are read from the database only on the first show; later adds and deletes
				// keep both lists in step.
				arraylist_bookmark.clear();
				listItem.clear();
				String bookid_temp;
				if (route == 1) {
					bookid_temp = FilePath;
				} else {
					bookid_temp = bookid;
				}
				Cursor cursor = DBHelper.getInstance().queryBookMark(bookid_temp);
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						int external = cursor.getInt(cursor
								.getColumnIndex("external"));
						String bookid = cursor.getString(cursor
								.getColumnIndex("bookid"));
						int txt_order = cursor.getInt(cursor
								.getColumnIndex("txt_order"));
						int mark_pos = cursor.getInt(cursor
								.getColumnIndex("mark_pos"));
						String content = cursor.getString(cursor
								.getColumnIndex("content"));
						String time = cursor.getString(cursor
								.getColumnIndex("add_time"));

						BookMarkItem item = new BookMarkItem(id, external,
								bookid, txt_order, mark_pos, content, time);
						arraylist_bookmark.add(item);

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemTime", AppUtils.ShowTime(time));
						map.put("ItemText", "……" + content + "……");
						listItem.add(map);

						cursor.moveToNext();
					}
				}
				cursor.close();
				bookMarkInit = true;
			}
			final SimpleAdapter listItemAdapter = new SimpleAdapter(this,
					listItem, R.layout.marklistitem, new String[] { "ItemTime",
							"ItemText" }, new int[] { R.id.showtime,
							R.id.showmarktext });

			marklist.setAdapter(listItemAdapter);

			marklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3) {

					BookMarkItem item = arraylist_bookmark.get(pos);
					// Type 1 jumps within the file, type 0 may reopen another file of the book,
					// and type 5 loads the chapter and starts at the mark.
					if (item.getExternal() == 1) {
						mbook.setM_mbBufBegin(item.getMark_pos());
						mbook.DrawPage(mCurPageCanvas);
						bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
						bookpageview.postInvalidate();
					} else if (item.getExternal() == 0) {

						if (item.getTxt_order() == txt_order) {
							mbook.setM_mbBufBegin(item.getMark_pos());
						} else {
							String path = DBHelper.getInstance()
									.getInternalBookTxtUrl(bookid,
											item.getTxt_order(), BookRead.this);
							if (!path.equals("")) {
								try {
									if (mbook.reOpenBook(path, true)) {
										mbook.setM_mbBufBegin(item.getMark_pos());
										txt_order = item.getTxt_order();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						mbook.DrawPage(mCurPageCanvas);
						bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
						bookpageview.postInvalidate();
					} else if (item.getExternal() == 5) {
						// 在线书签
						setNext(true);
						nextPageHasDrawed = false;
						curChapterId = item.getTxt_order() +"";
						position = item.getMark_pos();
						Message msg = handler_get_online_shuqu_data
								.obtainMessage();
						msg.what = 1;
						msg.obj = curChapterId;
						msg.sendToTarget();
					}
					showmark.setVisibility(View.INVISIBLE);
					showmark.startAnimation(lo);

				}

			});

			marklist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {

					final AlertDialog dlg = new AlertDialog.Builder(mContext)
							.create();

					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					Window window = dlg.getWindow();
					window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setContentView(R.layout.uppopup_menu_three);
					TextView title_tv = (TextView) window
							.findViewById(R.id.title_tv);
					Button btn_del = (Button) window.findViewById(R.id.btn_one);
					Button btn_open = (Button) window.findViewById(R.id.btn_two);
					Button btn_cancel = (Button) window
							.findViewById(R.id.btn_four);
					title_tv.setText("书签操作");
					btn_del.setText("删除书签");
					btn_del.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dlg.dismiss();
							// Deletes the same index from both lists and the database row, then
							// refreshes the list and its empty text.
							BookMarkItem item = arraylist_bookmark.get(arg2);
							arraylist_bookmark.remove(arg2);
							listItem.remove(arg2);
							DBHelper.getInstance().delBookMarkItem(item.getId()+"");
							listItemAdapter.notifyDataSetChanged();
							if (arraylist_bookmark.isEmpty()) {
								book_mark_empty_tv.setVisibility(View.VISIBLE);
							} else {
								book_mark_empty_tv.setVisibility(View.INVISIBLE);
							}
						}
					});
					btn_open.setText("打开书签");
					btn_open.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							dlg.dismiss();
							BookMarkItem item = arraylist_bookmark.get(arg2);
							if (item.getExternal() == 1) {
								mbook.setM_mbBufBegin(item.getMark_pos());
							} else if (item.getExternal() == 0) {

								if (item.getTxt_order() == txt_order) {
									mbook.setM_mbBufBegin(item.getMark_pos());
								} else {
									String path = helper.getInternalBookTxtUrl(
											bookid, item.getTxt_order(),
											BookRead.this);
									if (!path.equals("")) {
										try {
											if (mbook.reOpenBook(path, true)) {
												mbook.setM_mbBufBegin(item
														.getMark_pos());
												txt_order = item
														.getTxt_order();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

							}
							showmark.setVisibility(View.INVISIBLE);
							showmark.startAnimation(lo);
							mbook.DrawPage(mCurPageCanvas);
							bookpageview.setBitmaps(mCurPageBitmap,
									mCurPageBitmap);
							bookpageview.postInvalidate();
						}

					});
					btn_cancel.setText("取消");
					btn_cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dlg.dismiss();
						}

					});
					return true;
				}

			});

			showmark.setVisibility(View.VISIBLE);
			if (arraylist_bookmark.isEmpty()) {
				book_mark_empty_tv.setVisibility(View.VISIBLE);
			} else {
				book_mark_empty_tv.setVisibility(View.INVISIBLE);
			}
			Animation RightInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.right_in2);
			showmark.startAnimation(RightInAnimation);

			showController(false);

		} else if (v == TS) {
			// Font size goes down by 1 with 5 as the floor; the new size is saved and both pages
			// are redrawn.
			int temp=5;
			/* 减小字大小 */
			if (mbook.getM_fontSize() > 5) {
				temp = mbook.getM_fontSize() - 1;
			}
			mbook.setM_fontSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			YuexinInfo.edit().putInt("txtsize", temp).commit();
			txtsize = temp;
			wordsize_tv.setText("字号：" + temp);
		} else if (v == TB) {
			// Font size goes up by 1 with 100 as the ceiling.
			int temp=100;
			/* 加大字大小 */
			if (mbook.getM_fontSize() < 100) {
				temp = mbook.getM_fontSize() + 1;
			}

			mbook.setM_fontSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			YuexinInfo.edit().putInt("txtsize", temp).commit();
			txtsize = temp;
			wordsize_tv.setText("字号：" + temp);
		} else if (v == btn_line_add) {
			// Line spacing goes up by 1 with 100 as the ceiling.
			int temp=100;
			if (mbook.getM_lineSize() < 100) {
				temp = mbook.getM_lineSize() + 1;
			}
			mbook.setM_lineSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			YuexinInfo.edit().putInt("linesize", temp).commit();
			linesize_tv.setText("间距：" + temp);
			linesize = temp;
		} else if (v == btn_line_reduce) {
			// Line spacing goes down by 1 with 0 as the floor.
			int temp=0;
			/* 减小行间距 */
			if (mbook.getM_lineSize() > 0) {
				temp = mbook.getM_lineSize() - 1;
			}
			mbook.setM_lineSize(temp);
			mbook.DrawPage(mCurPageCanvas);
			mbook.DrawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();

			YuexinInfo.edit().putInt("linesize", temp).commit();
			linesize_tv.setText("间距：" + temp);
			linesize = temp;
		} else if (v == layout_night) {
			layout_day.setBackgroundColor(0x00000000);
			layout_custom.setBackgroundColor(0x00000000);
			layout_night.setBackgroundColor(0xff0000ff);
			// Night mode uses background 4 and text color 1 and is saved as read_mode 0 only while
			// a book is open.
			if (mbook != null) {
				backg = ImageDownLoader.getInstance().loadImage(backs[4]);
				txtcolor = 1;
				mbook.setM_textColor(colors[1]);
				mbook.setM_book_bg(backg);
				bookpageview.setBackg(mbook.getM_book_bg());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
				YuexinInfo.edit().putInt("read_mode", 0).commit();
			}

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Brightness 20 percent gives 0.2, which passes the 0.1 check; the bar is set to
			// match.
			float pp = 20 * 0.01F;
			if (pp > 0.1) {
				lp.screenBrightness = pp;
				getWindow().setAttributes(lp);
			}
			mseek2.setProgress(20);

		} else if (v == layout_day) {
			layout_night.setBackgroundColor(0x00000000);
			layout_custom.setBackgroundColor(0x00000000);
			layout_day.setBackgroundColor(0xff0000ff);
			if (mbook != null) {
				backg = ImageDownLoader.getInstance().loadImage(backs[0]);
				txtcolor = 0;
				mbook.setM_textColor(colors[0]);
				mbook.setM_book_bg(backg);
				bookpageview.setBackg(mbook.getM_book_bg());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
				YuexinInfo.edit().putInt("read_mode", 2).commit();
			}

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			float pp = 60 * 0.01F;
			if (pp > 0.1) {
				lp.screenBrightness = pp;
				getWindow().setAttributes(lp);
			}
			mseek2.setProgress(60);
		} else if (v == layout_custom) {

			layout_night.setBackgroundColor(0x00000000);
			layout_day.setBackgroundColor(0x00000000);
			layout_custom.setBackgroundColor(0xff0000ff);
			// Custom mode restores the saved color, background and light; a missing light defaults
			// to 100.
			txtcolor = YuexinInfo.getInt("txtcolor", 0);
			readbg = YuexinInfo.getInt("readbg", 0);
			light = YuexinInfo.getInt("light", 100);
			if (mbook != null) {
				backg = ImageDownLoader.getInstance().loadImage(backs[readbg]);
				mbook.setM_textColor(colors[txtcolor]);
				mbook.setM_book_bg(backg);
				bookpageview.setBackg(mbook.getM_book_bg());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
				YuexinInfo.edit().putInt("read_mode", 1).commit();
			}
			// A light of 100 or more leaves brightness and the bar as they are.
			if (light < 100) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				float pp = light * 0.01F;
				if (pp > 0.1) {
					lp.screenBrightness = pp;
					getWindow().setAttributes(lp);
					mseek2.setProgress(light);
				}
			}

		} else if (v == t1) {
			reSetTxtBg();
			t1.setBackgroundColor(0xff0000ff);
			changeAnim(0);

		} else if (v == t2) {
			reSetTxtBg();
			t2.setBackgroundColor(0xff0000ff);
			changeAnim(1);

		} else if (v == t3) {
			reSetTxtBg();
			t3.setBackgroundColor(0xff0000ff);
			changeAnim(2);

		} else if (v == t4) {
			reSetTxtBg();
			t4.setBackgroundColor(0xff0000ff);
			changeAnim(3);
		} else if (v == m1) {
			// Tabs m1 to m5 each toggle their panel: opening one resets all icons and panels and
			// hides the middle list, closing it shows the list again.
			if (iv1.getVisibility() == View.INVISIBLE) {
				showMidList(false);
				clearMenu();
				clearMenuView();
				i1.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_1f));
				iv1.setVisibility(View.VISIBLE);
				showprogress = true;
				progress = mbook.getProgress() * 100.0F;
				// Routes 5 and 6 show the chapter's own percent string; other routes show the book
				// progress as a percent.
				if (mbook.isProgressSelf()) {
					String pro = mbook.getProgressStr();
					try {
						mseek.setProgress((int) Float.parseFloat(pro));
					} catch (NumberFormatException e) {

					}
					textprogress.setText(pro + "%");
				} else {
					mseek.setProgress((int) progress);
					textprogress.setText(BookReadHelper.formatFloat(progress)
							+ "%");
				}
			} else {
				i1.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_1));
				iv1.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m2) {
			if (iv2.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i2.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_2f));
				iv2.setVisibility(View.VISIBLE);
			} else {
				i2.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_2));
				iv2.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m3) {
			if (iv3.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i3.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_3f));
				iv3.setVisibility(View.VISIBLE);
			} else {
				i3.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_3));
				iv3.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m4) {
			if (iv4.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i4.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_4f));
				iv4.setVisibility(View.VISIBLE);
			} else {
				i4.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_4));
				iv4.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == m5) {
			if (iv5.getVisibility() == View.INVISIBLE) {
				clearMenu();
				clearMenuView();
				showMidList(false);
				i5.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_5f));
				iv5.setVisibility(View.VISIBLE);
			} else {
				i5.setImageDrawable(getResources().getDrawable(
						R.drawable.menu_5));
				iv5.setVisibility(View.INVISIBLE);
				clearMenu();
				showMidList(true);
			}
		} else if (v == btn_next_page) {
			// Server chapter list paging; getChaptersData ignores a request for the page already
			// shown.
			getChaptersData(chaptersPageIndex + 1);
		} else if (v == btn_pre_page) {
			getChaptersData(chaptersPageIndex - 1);
		} else if (v == switchCharSet) {
			if (mbook != null && bookpageview != null) {
				// After a charset switch the current offset is set again so the page is rebuilt
				// with the new decoding.
				mbook.switchCharSet();
				mbook.setM_mbBufBegin(mbook.getM_mbBufBegin());
				mbook.DrawPage(mCurPageCanvas);
				mbook.DrawPage(mNextPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				bookpageview.postInvalidate();
			}
		}
	}


    /**
     * Turns a page without a touch, for volume keys (btn true) and speech (btn false), by feeding
     * a fixed touch point to the view and calling Draw; returns Draw's result.
     */
    private boolean pageTurn(boolean next,boolean btn){
        boolean b = true;
        try{
            // 0 is View.VISIBLE: speech-driven turns stop while the bookmark or chapter overlay is
            // open.
            if(((route==3||route==4||route==5||route==6||route==8)&&!online_read_download)||
                    ((showmark.getVisibility()==0||layout_chapter_list.getVisibility()==0)&&!btn)){
                return false;
            }
            if(bookpageview!=null){
                if(settingb.getVisibility()==0){
                    bookpageview.setBugprotect(false);
                    showController(false);
                    return false;
                }
                bookpageview.abortAnimation();
                float x=0;
                float y=0;
                // Style 0 uses points in the lower fifths: on 1080 by 1920, forward is (864, 1600)
                // and back is (216, 1600).
                if(AnimationType==0){
                    if(next){
                        x=dispw*4/5;y=disph*5/6;
                    }else{x=dispw/5;y=disph*5/6;}
                    bookpageview.setmTouch(x, y);
                    bookpageview.calcCornerXY(x,y);
                    b = Draw(true);
                    bookpageview.postInvalidate();
                }
                else if(AnimationType==1||AnimationType==3){
                    // Styles 1 and 3 touch a quarter width from the left for back and three
                    // quarters for forward.
                    if(!next){
                        AnimationType13pre=true;x=dispw/4;y=0;}
                    else {AnimationType13pre=false;x=dispw*3/4;y=0;}
                    bookpageview.setmTouch(x, y);
                    bookpageview.setAnimationType13pre(AnimationType13pre);
                    b = Draw(true);
                    if(AnimationType==3){
                        bookpageview.postInvalidate();
                    }
                }
                else if(AnimationType==2){
                    // Style 2 touches one sixth down for back and five sixths down for forward.
                    if(!next){
                        AnimationType13pre=true;x=0;y=disph/6;}
                    else {AnimationType13pre=false;x=0;y=disph*5/6;}
                    bookpageview.setmTouch(x, y);
                    bookpageview.setAnimationType13pre(AnimationType13pre);
                    b = Draw(true);
                }
                // Style 3 has no start call, the same as a touch turn.
                if(AnimationType==0){
                    bookpageview.startAnimation0(1600);
                }
                else if(AnimationType==1){
                    bookpageview.startAnimation1(700);
                }
                else if(AnimationType==2){
                    bookpageview.startAnimation2(700);
                }
            }
        }catch(Throwable t){}
        return b;
    }
    
    
    public void clearMenuView(){
    	this.iv1.setVisibility(View.INVISIBLE);
    	this.iv2.setVisibility(View.INVISIBLE);
    	this.iv3.setVisibility(View.INVISIBLE);
    	this.iv4.setVisibility(View.INVISIBLE);
    	this.iv5.setVisibility(View.INVISIBLE);
    	
    }
    
    public void clearMenu(){
    	this.i1.setImageDrawable(getResources().getDrawable(R.drawable.menu_1));
    	this.i2.setImageDrawable(getResources().getDrawable(R.drawable.menu_2));
    	this.i3.setImageDrawable(getResources().getDrawable(R.drawable.menu_3));
    	this.i4.setImageDrawable(getResources().getDrawable(R.drawable.menu_4));
    	this.i5.setImageDrawable(getResources().getDrawable(R.drawable.menu_5));
    }
    
    

    /**
     * Stops any running turn before switching style and saves the choice under "animationtype".
     */
    public void changeAnim(int AnimationType) {
        this.AnimationType = AnimationType;
        bookpageview.abortAnimation();
        bookpageview.setAnimationType(AnimationType);
        YuexinInfo.edit().putInt("animationtype", AnimationType).commit();
    }
    
    
    private void updateTingshuState(){
        if(isTingshu){
            btn_speak.setBackgroundResource(R.drawable.ic_tingshu_select);
        }else {
            btn_speak.setBackgroundResource(R.drawable.ic_tingshu);
        }
    }
    
    /**
     * The long-press, repeat and key-up handlers consume volume keys while volume turning is on
     * and speech is off, so those keys turn pages in onKeyDown instead of changing the volume.
     */
    @Override
    public boolean onKeyLongPress(int keyCode ,KeyEvent event){
    	if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||
        		keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext))
        		return true;
        }
    	return super.onKeyLongPress(keyCode, event);
    }
    
    @Override
    public boolean onKeyMultiple(int keyCode ,int repeatCount,KeyEvent event){ 
    	if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||
        		keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext))
        		return true;
        }
    	return super.onKeyMultiple(keyCode, repeatCount, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||
        		keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext))
        		return true;
        }
    	return super.onKeyUp(keyCode, event);
    	
    }

    /**
     * Keys before setup finishes are swallowed; menu toggles the controls, volume keys turn pages
     * when enabled, and back closes overlays one at a time before leaving.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(!initCompleted)return true;
    	clearMenu();
    	clearMenuView();
        if(keyCode==KeyEvent.KEYCODE_MENU){
            // Menu is ignored while online content is missing or an overlay is open.
            if(((route==3||route==4||route==5||route==6||route==8)&&!online_read_download)||
                    showmark.getVisibility()==0||layout_chapter_list.getVisibility()==0){
                return true;
            }
            bookpageview.setBugprotect(false);
            if(settingb.getVisibility()==View.INVISIBLE){
                showController(true);
            }else
            if(settingb.getVisibility()==View.VISIBLE){
                showController(false);
            }
        }else
        if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN&&!isTingshu){
        	if(AppUtils.getVolumePageTurn(mContext)){
        		pageTurn(true,true);
        		return true;
        	}
        }else
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP&&!isTingshu){
	        if(AppUtils.getVolumePageTurn(mContext)){
	            pageTurn(false,true);
	            return true;
	        }
        }else
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Back always stops speech first, then closes the top overlay or leaves.
            if(tts!=null&&isTingshu){
                tingshuClose();
                updateTingshuState();
            }
            if(showmark.getVisibility()==View.VISIBLE){
                bookpageview.setBugprotect(false);
                showmark.setVisibility(View.INVISIBLE);
                showmark.startAnimation(lo);
                return false;
            }else
            if(layout_chapter_list.getVisibility()==View.VISIBLE){
                bookpageview.setBugprotect(false);
                layout_chapter_list.setVisibility(View.INVISIBLE);
                layout_chapter_list.startAnimation(lo);
                return false;
            }else
            if(settingb.getVisibility()==View.VISIBLE){
                bookpageview.setBugprotect(false);
                showController(false);
                return false;
            }else{
                back(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Style 0 turns back when the computed corner x is 0 or less; the other styles use the flag
     * set from the touched half.
     */
    public boolean showpre() {
        boolean b = false;
        switch (AnimationType) {
            case 0:
                if (bookpageview.getmCornerX()<=0) b = true;
                break;
            case 1: b = AnimationType13pre;break;
            case 2: b = AnimationType13pre;break;
            case 3: b = AnimationType13pre;break;
        }
        return b;
    }

    /**
     * An empty utterance is queued before stop and shutdown; after shutdown the engine cannot
     * speak again, so onActivityResult makes a new one.
     */
    private void tingshuClose(){
        tts.speak("", TextToSpeech.QUEUE_ADD, myHashAlarm);
        tts.stop();
        tts.shutdown();
        isTingshu=false;
    }

    /**
     * Renders the current page, then moves mbook one page and renders into the next canvas; at
     * either end of the file it moves to the neighbouring file, page or chapter by route. Returns
     * true when a new page is ready to animate and false when nothing was turned or an async load
     * began.
     */
    public boolean Draw(boolean btn) {
        if(mbook!=null&&mCurPageCanvas!=null&&bookpageview!=null){
            boolean isNextPage=true;
            // Touch turns pass false and stop speech; turns driven by speech or keys pass true and
            // keep it going.
            if(!btn&&tts!=null&&isTingshu){
                tingshuClose();
                updateTingshuState();
            }
            // Sets the view's bugprotect flag for the turn.
            if(!bookpageview.isBugprotect())bookpageview.setBugprotect(true);
            mbook.DrawPage(mCurPageCanvas);
            // Direction comes from showpre, which depends on the touch set just before.
            if (showpre()) {
                try {
                    mbook.prePage();
                } catch (IOException e) {
                }
                if (!mbook.isfirstPage()) {
                    mbook.DrawPage(mNextPageCanvas);
                    nextPageHasDrawed=true;
                }else if(route == 2){
                    isNextPage=false;
                    String path = DBHelper.getInstance().getInternalBookTxtUrl(bookid, txt_order-1,this);
                    if(path.equals(""))
                    {
                        MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                        return false;

                    }
                    try {
                        DBHelper.getInstance().setInternalBookProgress(bookid,txt_order,0);
                        mbook.SetPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid, txt_order-1));
                        boolean suc = mbook.reOpenBook(path,false);
                        if(suc){
                            txt_order--;
                            mbook.DrawPage(mCurPageCanvas);
                            mbook.DrawPage(mNextPageCanvas);
                            v_chapterlist = null;
                            showChapterResult = false;
                            isNextPage=true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(route == 3|| route ==8){
                    // Routes 3 and 8 load the previous online page with next false; page 1 has
                    // nothing before it.
                    isNextPage=false;
                    if (pageid == 1) {
                        MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                        return false;
                    }else if(pageid>1){
                        setNext(false);
                        pageid--;
                        handler_get_online_read_data.sendEmptyMessage(0);
                        return false;
                    }
                }else if(route == 5 || route == 6){
                    // Routes 5 and 6 load the previous chapter through what 1 unless its id is
                    // "0".
                    isNextPage=false;
                    if(!preChapterId.equals("0")){
                        setNext(false);
                        Message msg = handler_get_online_shuqu_data.obtainMessage();
                        msg.what = 1;
                        msg.obj = preChapterId;
                        msg.sendToTarget();
                    }else{
                        MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                        return false;
                    }
                }else{
                    MyDialogs.ShowTipDialog(mContext,2,"已经是第一页了/smile00",0);
                    return false;
                }
            }
            else {
                try {
                    mbook.nextPage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!mbook.islastPage()) {
                    mbook.DrawPage(mNextPageCanvas);
                    nextPageHasDrawed=true;
                }else if(route==2){
                    String path = DBHelper.getInstance().getInternalBookTxtUrl(bookid, txt_order+1,this);
                    if(path.equals(""))
                    {
                        MyDialogs.ShowTipDialog(mContext, 2, "已经是最后一页/smile00", 0);
                        handler_comment.sendEmptyMessageDelayed(0, 100);
                        return false;
                    }
                    try {
                        DBHelper.getInstance().setInternalBookReadFull(bookid,txt_order);
                        mbook.SetPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid, txt_order+1));
                        boolean suc = mbook.reOpenBook(path,true);
                        if(suc){
                            txt_order++;
                            mbook.DrawPage(mCurPageCanvas);
                            mbook.DrawPage(mNextPageCanvas);
                            bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                            v_chapterlist = null;
                            showChapterResult = false;
                            isNextPage=true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else
                if(route == 3 || route == 8) {
                    setNext(true);
                    pageid++;
                    handler_get_online_read_data.sendEmptyMessage(0);
                    return false;
                }else if(route == 5 || route == 6) {
                    // Routes 5 and 6 load the next chapter unless its id is "0", which ends the
                    // book with the review prompt.
                    isNextPage=false;
                    setNext(true);
                    if (!nextChapterId.equals("0")) {
                        Message msg = handler_get_online_shuqu_data.obtainMessage();
                        msg.what = 1;
                        msg.obj = nextChapterId;
                        msg.sendToTarget();
                    } else {
                        MyDialogs.ShowTipDialog(mContext, 2, "已经是最后一页/smile00", 0);
                        handler_comment.sendEmptyMessageDelayed(0, 100);
                        return false;
                    }
                }else{
                    MyDialogs.ShowTipDialog(mContext, 2, "已经是最后一页/smile00", 0);
                    return false;
                }
            }

            // Both bitmaps go to the view only when the turn stayed in the open file or a
            // neighbouring file opened.
            bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
            bookpageview.setBitmap2();
            return isNextPage;
        }
        else{
            MyDialogs.ShowTipDialog(mContext,2,mContext.getString(R.string.open_failed)+"(106)",1);
            back(false);
            return false;
        }
    }
    private void setFullScreen(){
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * Leaves full screen so the menus can show; with a known status bar height the window lays out
     * under it, matching the top menu's margin.
     */
    private void quitFullScreen(){
    	final WindowManager.LayoutParams attrs = getWindow().getAttributes();    
    	attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);   
    	getWindow().setAttributes(attrs);

    	if(Config.statusBarHeight!=0)
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    	else
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    
    
    /**
     * FLAG_KEEP_SCREEN_ON is set or cleared on this window only.
     */
    private void setScreenOn(boolean on){
    	if(on){
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}else{  
        	final WindowManager.LayoutParams attrs = getWindow().getAttributes();    
        	attrs.flags &=(~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
        	getWindow().setAttributes(attrs);
        }
    }

    /**
     * Opening the controls also leaves full screen and shows the middle list; closing restores
     * full screen.
     */
    private void showController(boolean show){
    	clearMenu();
    	clearMenuView();
    	if(show){
    		quitFullScreen();
    		settingb.startAnimation(showAction1);
    		settingt.startAnimation(showAction2);
    		settingb.setVisibility(View.VISIBLE);
    		settingt.setVisibility(View.VISIBLE);
    		showMidList(true);
    	}else{
    		setFullScreen();
    		settingb.setVisibility(View.INVISIBLE);
    		settingt.setVisibility(View.INVISIBLE);
    		showMidList(false);
    	}
    }
    
    private void showMidList(boolean show){
    	layout_mid_list.setVisibility(show?View.VISIBLE:View.INVISIBLE);
    }
    
    

    /**
     * Leaves the reader. With openAdd it saves progress first and may ask to add the book to the
     * shelf, in which case that dialog finishes the activity.
     */
    private void back(boolean openAdd){
        isExist = true;
        if(openAdd) {
            saveProgress(route);
            if (route == 0) {
                if (!DBHelper.getInstance().isExistLocalBook(FilePath)) {
                    handler_close_add_shelf.sendEmptyMessage(0);
                    return;
                }
            } else if (route == 3) {
                if (!add_shelf_hit && online_read_download && !DBHelper.getInstance().isExistBook(bookid)) {
                    handler_close_add_shelf.sendEmptyMessage(0);
                    return;
                }
            } else if (route == 5) {
                if (online_read_download && !DBHelper.getInstance().isExistBook(bookid)) {
                    handler_close_add_shelf.sendEmptyMessage(0);
                    return;
                }
            }
        }
        // route -1 matches no branch in saveProgress, so the save in onPause and onDestroy does
        // nothing afterwards.
        route = -1;
        if(headEnter){
            Intent intent = new Intent();
        	intent.setAction("com.shelf.action.page.open_close");
            Bundle b = new Bundle();
            b.putBoolean("open", false);
            intent.putExtras(b);
        	mContext.sendBroadcast(intent);
            finish();
        }else{
            Intent intent = new Intent();
            intent.setAction("com.shelf.action.update.broadcast");
            intent.putExtra("which", 0);
            mContext.sendBroadcast(intent);
            finish();
            this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        }
    }

    /**
     * Saves the position by route: route 1 the record offset, 2 the file offset and order, 3
     * order, page and offset, 5 the chapter id and percent as whole numbers ("37.5" becomes 37).
     */
    private void saveProgress(int route){
        if(mbook!=null){
            String date;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = sdf.format(new Date());
                if(route==1){
                    DBHelper.getInstance().setExternalBookProgress(id, mbook.getM_mbBufBegin());
                    DBHelper.getInstance().setExternalBookLastVisit(id,date);
                }
                else if(route==2){
                    DBHelper.getInstance().setInternalBookProgress(bookid,txt_order, mbook.getM_mbBufBegin());
                    DBHelper.getInstance().setInternalBookPos(bookid, txt_order);
                    DBHelper.getInstance().setInternalBookLastVisit(bookid,date);
                }
                else if(route==3){
                    DBHelper.getInstance().updateOnlineBook(bookid, txt_order, pageid, mbook.getM_mbBufBegin());
                }
                else if(route==5){
                    try{
                        int chapterOrder=Integer.parseInt(curChapterId);
                        int per= (int)Float.parseFloat(percent);
                        DBHelper.getInstance().updateOnlineBook(bookid, chapterOrder, per, mbook.getM_mbBufBegin());
                        DBHelper.getInstance().setInternalBookLastVisit(bookid,date);
                    }
                    catch (Exception e){}
                }
                // Routes with a book id also sync reading history.
                if(route==2||route==3||route==5){
                    DataManager.asycSaveHistory(bookid);
                }
            }
            catch (Exception e){}
        }
    }

    /**
     * Saves on every pause so the position survives the activity being killed.
     */
    @Override
    protected void onPause(){
        super.onPause();
        saveProgress(route);
    }

	
	/**
	 * Releases receivers, views and the book, restores the screen timeout and leaves through back
	 * if that did not happen yet.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveProgress(route);	
		bclose=true;
		if(batteryLevelReceiver!=null){
			unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver=null;
		}
		if(bookpageview!=null)bookpageview.destroy();
		if(mbook!=null) mbook.destroy();
		if(receiver!=null){
			try{
				unregisterReceiver(receiver);
			}catch(IllegalArgumentException e){}
			receiver=null;
		}
		if(listItem!=null) listItem.clear();
		
		if(login_state==1 && b_mesTip){
			if(mesReciver != null){
				unregisterReceiver(mesReciver);
				mesReciver=null;
			}
		}
		
		// The saved timeout is restored only when it was read as a positive value.
		if(defScreenOffTime>0){
			Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, defScreenOffTime);
		}
		
		if(!isExist)	{
			back(false);
		}	
		// Only messages with what 0 are removed; the bclose checks in the handlers cover the rest.
		handler_addshelf.removeMessages(0);
		handler_delay_init.removeMessages(0);
		handler_init.removeMessages(0);
		handler_get_chapters_result.removeMessages(0);
		handler_get_instruction_data.removeMessages(0);
		handler_get_instruction_result.removeMessages(0);
		handler_get_online_read_data.removeMessages(0);
		handler_get_online_shuqu_data.removeMessages(0);
		handler_init_online_read_result.removeMessages(0);
		handler_init_online_norveza_read_result.removeMessages(0);
		handler_mes.removeMessages(0);
		handler_close_add_shelf.removeMessages(0);
		System.gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Review prompt: the avatar comes from a file path when bamei_avatar is 0, otherwise from an
	 * icon index with 35 as fallback.
	 */
	private void ShowCommentDlg(String content){
		if(!bclose){
			final AlertDialog dlg=new AlertDialog.Builder(mContext).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);
			Window window = dlg.getWindow();
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setContentView(R.layout.dialog_style3);
			TextView title_tv=(TextView)window.findViewById(R.id.title_tv);
			ImageView avatar_iv=(ImageView)window.findViewById(R.id.avatar_iv);
			if(Config.bamei_name!=null){
				title_tv.setText(Config.bamei_name);
			}else{
				title_tv.setText(getResources().getString(R.string.bamei_name));
			}
			if(Config.bamei_avatar==0){
				if(Config.bamei_avatar_url!=null){
					String avatar_url=Config.bamei_avatar_url;
					Drawable d=Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
					avatar_iv.setImageDrawable(d);
				}else{
					avatar_iv.setBackgroundResource(R.drawable.avatar_icon2);
				}
			}else{
				int avatarID=0;
				try{
					if(Config.bamei_avatar_url!=null){
						avatarID=Integer.parseInt(Config.bamei_avatar_url);
						//超出头像范围时使用默认头像
						if(avatarID>=Config.avatar_icon.length || avatarID<0){
							avatarID=35;
						}
					}
				}catch (NumberFormatException e){
					avatarID=35;
				}
				avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
			}
			SmilesTextView content_tv=(SmilesTextView)window.findViewById(R.id.content_tv);
			content_tv.setMultiText(content);
			Button btn_ok=(Button)window.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					Intent intent=new Intent();
					intent.putExtra("bookid", bookid);
					intent.putExtra("name", Filename);
					intent.setClass(mContext, WriteBookComment.class);
					startActivity(intent);
					overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				}
			});
			Button btn_cancel=(Button)window.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}
	}
	
	/**
	 * Fetches one page of the server chapter list on a worker and posts what 0, 1 or -1 to
	 * handler_get_chapters_result; the wait dialog is built once and shown again each time.
	 */
	private void getChaptersData(final int pageid) {
		
		if(pageid!=chaptersPageIndex ){
			if(tip_dialog_wait==null){
				tip_dialog_wait=new AlertDialog.Builder(this).create();
				tip_dialog_wait.setOnDismissListener(null);
				tip_dialog_wait.show();
				tip_dialog_wait.setCanceledOnTouchOutside(false);
				Window window = tip_dialog_wait.getWindow();
				window.setContentView(R.layout.toast_login_style);
				TextView tv=(TextView)window.findViewById(R.id.tv_tip);
				tv.setText("正在获取数据，请稍候...");
			}
			if(tip_dialog_wait!=null) tip_dialog_wait.show();
			// A second request while one is loading only shows the dialog; its result dismisses
			// it.
			if(!chapterDataLoading){
				chapterDataLoading=true;
				ThreadPoolUtils.execute(new Runnable(){ // 定义一个任务 
					@Override
					public void run() {
						String url=UrlBuilder.makeGetChaptersUrl(bookid,pageid);
						boolean isFromNet[]=new boolean[1];
						// Cached replies younger than 7600000 ms (about 2.1 hours) are reused;
						// isFromNet reports whether the reply came from the network.
						String result=HttpRequest.fetchFromUrl(url,3,7600000L,true,isFromNet);
						int retFlag=-1;
						if(!result.equals("failed")){			
							try {						
								JSONObject jsonObj = new JSONObject(result);									
								int errcode=jsonObj.getInt("errCode");
								if(errcode==0){
									loadDataSuc=true;
									retFlag=0;
									// The total page count is read once, from the first reply
									// carrying allTotal.
									if(jsonObj.has("allTotal") && pageNums==0)
										pageNums=jsonObj.getInt("allTotal");
									if(array_chapters_temp==null) array_chapters_temp=new ArrayList<ChapterItem>();
									array_chapters_temp.clear();
									JSONArray jsonData = jsonObj.getJSONArray("data");
									for(int i=0;i<jsonData.length();i++)
									{ 
										JSONObject dataItem=jsonData.getJSONObject(i);		
										ChapterItem item = new ChapterItem();	
										item.setChapterName(dataItem.getString("BookChapter"));
										item.setContentUrl(dataItem.getString("ContentURL"));
										item.setCurId(dataItem.getString("ChapterId"));	
										item.setNextId(dataItem.getString("NextChapterId"));
										item.setPreId(dataItem.getString("PreChapterId"));
										item.setPercent(dataItem.getString("Percent"));	
										array_chapters_temp.add(item);									
									}
									// Set on the worker only after success, so a failed request
									// leaves the page index as it was.
									chaptersPageIndex=pageid;
									// Pages other than the last are cached when they came from the
									// network.
									if(pageid != pageNums && isFromNet[0])
										FsCache.getInstance().put(url,result);
								}else if(errcode==2){
									retFlag=1;
								}else{
									bookInfo="getchapter  bookid:"+bookid+"  pageid:"+pageid+"  cgi_err_code:"+errcode;
									mGloabErrCode=ErrorCode.DATA_ERROR;
								}
							} catch (Exception e) {
								retFlag=-1;
								bookInfo="getchapter  bookid:"+bookid+"  pageid:"+pageid+"  Exception:"+e.toString();
								mGloabErrCode=ErrorCode.DATA_ERROR;																			
							}
							if(retFlag==-1) BookReadHelper.submitError(bookInfo,mGloabErrCode);
						}
						Message msg=handler_get_chapters_result.obtainMessage();
						if(retFlag==0){  //获取数据成功							
							msg.what=0;							
						}else if(retFlag==1){
							msg.what=1;		
						}else{ //获取数据失败，或者是json错误
							msg.what=-1;
						}
						msg.sendToTarget();
					}
				});	
			}	
		}
	}
	
	public boolean isNext() {
		return next;
	}

	/**
	 * Choosing a direction also resets position, so a chapter reached by turning opens at its
	 * start.
	 */
	public void setNext(boolean next) {
		this.next = next;		 
		position =0;
	}
	
	/**
	 * Continues reading aloud on the page just loaded when speech is on.
	 */
	private void resumeTingshu(){
		if(isTingshu && mbook!=null && tts!=null){
			String text=mbook.getPageText();
			tts.speak(text,1,myHashAlarm);
			updateTingshuState();		
		}
	}
	
	/**
	 * After a passing voice data check, builds the speech engine; on init it selects the engine
	 * and the Chinese locale, then reads the current page and turns pages as each utterance ends.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            	try{
            		// An utterance id is needed for the completion listener to be called.
            		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(AudioManager.STREAM_MUSIC));
            		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"text end");
            		tts = new TextToSpeech(this,  
                            new TextToSpeech.OnInitListener() {  
                                @Override  
                                public void onInit(int status) {
                                	if (status == TextToSpeech.SUCCESS) { 
                                		
                                		// If the engine cannot be selected or lacks Chinese data,
                                		// a tip is shown and its settings are opened instead of
                                		// reading.
                                		int result=tts.setEngineByPackageName("com.iflytek.tts");
                                		if(result==TextToSpeech.ERROR){  
                                			MyDialogs.ShowTipDialog(BookRead.this,2,AppConfig.getConfig("tingshu_set_tip",getResources().getString(R.string.tingshu_setting_tip)),1);	
                                			SwitchPage.goTingshuSetting(BookRead.this);
                                		}
                                		else {
                                			int result2 = tts.setLanguage(Locale.CHINA); 
                                			if (result2==TextToSpeech.LANG_MISSING_DATA || result2==TextToSpeech.LANG_NOT_SUPPORTED) {                                		
                                				MyDialogs.ShowTipDialog(BookRead.this,2,AppConfig.getConfig("tingshu_set_tip2",getResources().getString(R.string.tingshu_setting_tip)),1);	
                                				SwitchPage.goTingshuSetting(BookRead.this);
                                			}else{
                                				if(mbook!= null){
                                					isTingshu=true;
                                					String text=mbook.getPageText();
                                					// Queue mode 1 is QUEUE_ADD.
                                					tts.speak(text,1,myHashAlarm);
                                					updateTingshuState();
                                					 
                                					tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
														@Override
														public void onUtteranceCompleted(
																String utteranceId) {
															// Called on the speech thread: the page turns on the UI thread.
															runOnUiThread(new Runnable() {
																public void run() {
															if(mbook!=null){
						                                		// btn false makes pageTurn refuse while an overlay
						                                		// is open; a failed turn, such as at the book's end,
						                                		// ends the reading chain.
						                                		boolean isPaged=pageTurn(true, false);
					                                			if(isPaged){
					                                				String text=mbook.getPageText();
					                                				// If speech was stopped meanwhile, an empty string
					                                				// is queued instead of the page text.
					                                				text=isTingshu?text:"";
					                                				tts.speak(text,1,myHashAlarm);
					                                			}
					                                		}
																}
															});
														}
                                					});
                                				}
                                			}
                                		}
                                    } else if (status == TextToSpeech.ERROR) {  
                                    	MyDialogs.ShowTipDialog(mContext,2,"语音播报初始化失败了 /smile00",0);
                                    }  
                                }  
                            }  
                    );
            	}catch (Throwable ex){
            		
            	}
            }else{
            	MyDialogs.ShowTipDialog(mContext,2,"语音朗读使用失败！",0);
            }
        }
    }
		
	/**
	 * Asks before downloading the speech engine, and only while the activity is open.
	 */
	private void downloadTingshuTip(){
		
		if(!isFinishing() && !bclose){
			MyDialogs.ShowConfirmDialog(BookRead.this, mContext.getString(R.string.tingshi_download_tip),
					mContext.getString(R.string.ok), mContext.getString(R.string.cancel), 
					new MyDialogs.MyDialogConfirmListener(){
						@Override
						public void onConfirm(){
							downloadApk();
						}
	
						@Override
						public void onCancel() {
						}		
					},false,true);	
		}
	}
	/**
	 * Starts a single download of the engine installer through DownloadManager and registers the
	 * completion receiver; if that fails it opens the download link in a viewer.
	 */
	private void downloadApk(){
		
		if(downloading==false){
			downloading=true;
			try{
				receiver=new DownloadCompleteReceiver();
				String filePath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/讯飞语音合成.apk";	
				File file=new File(filePath);	
				// Any older installer with the same name is deleted first.
				if(file!=null && file.exists()){
					file.delete();	
				}
	
				manager =(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
				DownloadManager.Request  request=
						new DownloadManager.Request(
								Uri.parse("http://files.example/com.iflytek.tts.apk"));
				// Wi-Fi and mobile data are allowed, roaming is not.
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);   
				request.setAllowedOverRoaming(false);  
				request.setShowRunningNotification(true);
				request.setVisibleInDownloadsUi(true);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"讯飞语音合成.apk");
				request.setTitle(mContext.getString(R.string.app_name));
				downloadingId=manager.enqueue(request);
				registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
				MyDialogs.ShowTipDialog(mContext,1,"亲，讯飞语音合成正在下载中，请稍候。。。",0);
			}catch (Throwable ex){
				try{
					Intent intent=new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url=Uri.parse("http://files.example/com.iflytek.tts.apk");
					intent.setData(content_url);
					startActivity(intent);
				}catch (Throwable ex1){
					MyDialogs.ShowTipDialog(mContext,1,"亲，讯飞语音合成下载失败了，请用其他方式下载安装",0);
				}
			}
		}else{
			MyDialogs.ShowTipDialog(mContext,1,"亲，讯飞语音合成正在下载中，请稍候。。。",0);
		}
	}

}
