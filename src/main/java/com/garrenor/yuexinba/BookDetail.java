/*
 * Shows the detail page for one book and lets the user read it, share it or add it to the shelf.
 * The book id comes from a deep-link URI, from an intent extra, or from a server lookup by book
 * name. Network work runs on ThreadPoolUtils workers, which fill the string fields and then post a
 * message code to UiHandler, so all view changes happen on the main thread. A successful load
 * chains into comments, a native ad and recommendations. Adding to the shelf needs a login; on
 * success a worker writes the chapter rows, the main thread inserts the shelf row, and then the
 * download service or the offline-cache screen starts. The close flag, set in onDestroy, makes
 * late messages do nothing.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.jallatix.android.JallaTixAdNative;
import com.jallatix.android.JallaTixAdStatusListener;
import com.garrenor.ad.ADInfo;
import com.garrenor.ad.AdwoNativeAdManager;
import com.garrenor.ad.JallatixNativeAdManager;
import com.garrenor.ad.MyAdManager;
import com.garrenor.ad.MyAdManager.AdResultListener;
import com.garrenor.ad.StringUtils;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ImageUtils;
import com.garrenor.lib.TextViewUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.FullAdView;
import com.garrenor.ui.MyAdView2;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.BookDetailCommentView.LoadOverListener;
import com.garrenor.yuexinba.download.DownloadBook;
import com.garrenor.yuexinba.download.DownloadBookItem;
import com.garrenor.yuexinba.download.DownloadService;
import com.sixth.adwoad.NativeAdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetail extends SlideActivity {
	
	private RelativeLayout layout_content = null;
	private ProgressBar progressbar = null;
	private ImageView book_cover_iv = null;
	private ImageView book_online_iv = null;
	private TextView book_name_tv = null;
	private TextView book_author_tv = null;
	private TextView book_size_tv = null;
	private TextView book_type_tv = null;
	private TextView book_desc_tv = null;
	private TextView book_value_tv = null;
	private Button btn_introduce = null;
	private Button btn_addshelf = null;
	private Button btn_off_line = null;
	private RelativeLayout layout_add_shelf = null;
	private ProgressBar progressAddShelf = null;
	private LinearLayout layout_comment = null;
	private BookDetailCommentView commentView = null;
	private LinearLayout layout_recommend = null;
	private BookDetailRecommendView recommendView = null;
	
	/**
	 * Every request and every screen opened from here is keyed on this id. It comes from the
	 * intent extra or the URI, or getBookidResult sets it after a lookup by name.
	 */
	private String str_bookid = null;
	private TextView book_state_tv = null;
	private Bitmap book_cover_bm = null;
	private String str_book_name = null;
	private String bookname = null;
	private String cover_url = "";
	private String str_book_author = null;
	private String str_book_size = null;
	private String str_book_type = null;
	private String str_brief = null;
	/**
	 * Starts as an empty string, not null, so that the finish check in updateBookInfo cannot throw
	 * when the server leaves the field out.
	 */
	private String str_finish = "";
	private String str_last_chapter = null;
	private String str_book_goldcoin = null;
	private String str_last_chapter_time = null;
	private String str_last_chapter_id = null;
	private String str_first_chapter_id = null;
	/**
	 * Whether the description is expanded. The show-more button flips it.
	 */
	private boolean b_showmore = false;
	private DownloadBookBroadcast downloadReciver = null;
	/**
	 * Set first thing in onDestroy. UiHandler and the dialog methods check it so that work
	 * finishing after the page is gone is ignored.
	 */
	private boolean close = false;
	private RelativeLayout layout_wait = null;  //等待界面
	private LinearLayout layout_loading = null;       //正在加载
	private LinearLayout layout_empty_show = null;  //重试
	/**
	 * Records which step failed so that the retry text repeats it: 1 means the lookup of the id by
	 * name failed and 2 means the detail fetch failed. With 0, retry does nothing.
	 */
	private int failed_step = 0;
	private Handler handler = null;
	private RelativeLayout layout_scan_chapter = null;
	private LinearLayout layout_last_chapter = null;
	private TextView last_chapter_name = null;
	private TextView last_chapter_time = null;
	/**
	 * Static, so one banner view outlives each page and is reset and reused by the next one.
	 */
	private static MyAdView2 adview = null;
	private LinearLayout layoutNativeAd = null;
	/**
	 * Ad space id for the full-screen ad. The result listener compares against it and ignores
	 * callbacks meant for other spaces.
	 */
	private static String BookDetaiFullAd = "40003";
	private Activity mActivity = null;
	/**
	 * Time of the last shelf-result tip. A new tip shows only after more than 8000 ms have passed;
	 * for example, two failures 3 s apart show one dialog.
	 */
	private long lastTime = 0;
	private String appName;
	private JallaTixAdNative nativead;
	/**
	 * Filled from the last chapter id read as an int. It becomes txtnum on the shelf row for books
	 * where isSqBookId is true.
	 */
	private int chapterNum = 0;
	
	/**
	 * The what codes UiHandler switches on. REQUEST_LOGIN_CODE shares the value 1 but is used only
	 * as a startActivityForResult request code, so the two never meet.
	 */
	private static final int UPDATE_BOOK_INFO = 1;
	private static final int UPDATE_BOOK_COVER = 2;
	private static final int GET_DATA = 3;
	private static final int GET_DATA_FAILED = 4;
	private static final int GET_BOOK_ID = 5;
	private static final int GET_COMMNET = 6;
	private static final int GET_RECOMMEND = 7;
	private static final int REQUEST_LOGIN_CODE = 1;
	private static final int GET_BOOKID_RESULT = 8;
	private static final int ADD_SHELF = 9;
	private static final int ADD_SHELF_RESULT = 10;
	private static final int DOWNLOAD_BOOK = 11;
	private static final int GET_FULLAD_VISIBLE = 12;
	private static final int GOLDCOIN_TIP = 13;
	private static final int SHOW_FULL_ADWO = 14;
	private static final int SHOW_FULL_ADCHINA = 15;
	private static final int INTRODUCE_BOOK = 16;
	private static final int SHOW_FULL_ADMOBISAGE = 17;
	private static final int SHOW_OFF_LINE = 18;
	private static final int SHOW_TOAST = 19;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView adds content, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.book_detai);
		
		mActivity = this;
		handler = new UiHandler();
		
		initView();
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		
		// A deep link with type 1 carries the id and loads at once. Type 2 carries only a name, so
		// the chain is GET_BOOK_ID, then GET_BOOKID_RESULT, then GET_DATA. Any other type,
		// including a missing one, closes the page.
		if(uri != null){
		    String type = uri.getQueryParameter("type");
		    
			if("1".equals(type)){
			   str_bookid = uri.getQueryParameter("bookid");
			   // Sent as a message rather than called directly, so the load starts on the main
			   // loop after onCreate returns.
			   handler.sendEmptyMessage(GET_DATA);
			}else if("2".equals(type)){
				bookname = uri.getQueryParameter("bookname");
				handler.sendEmptyMessage(GET_BOOK_ID);
			}else{
				finish();
			}
		}else{
			str_bookid = intent.getStringExtra("bookid");
			handler.sendEmptyMessage(GET_DATA);
		}
	}

	private void initView(){
		layout_content = (RelativeLayout) findViewById(R.id.layout_content);
		Button changeCoverBtn = (Button) findViewById(R.id.changeCover);
		Button changeState = (Button) findViewById(R.id.state);
		// These two admin buttons appear only for one specific logged-in account. They regenerate
		// and upload the cover, or ask the server to take the book offline.
		if(AppUtils.isLogined() && AppUtils.getAccount().equals("demo_admin")){
			changeCoverBtn.setVisibility(View.VISIBLE);
			changeCoverBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Draws a cover from the book name and saves it to a file at quality 95. The
					// upload starts only if the save reported success.
					String path = ImageUtils.createScreenShotPath(BookDetail.this, str_bookid);
					boolean ret = ImageUtils.saveBitmapFile(ImageUtils.generalCover(str_book_name), path, 95);
					if(ret){
						uploadCover(str_bookid, path);
					}
				}
			});
			
			changeState.setVisibility(View.VISIBLE);
			changeState.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					setOff(str_bookid);
				}
			});
		}
		
		layoutNativeAd = (LinearLayout) findViewById(R.id.layout_native_ad);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		book_cover_iv = (ImageView) findViewById(R.id.book_covert);
		book_online_iv = (ImageView) findViewById(R.id.book_online_iv);
		book_name_tv = (TextView) findViewById(R.id.book_name);
		book_author_tv = (TextView) findViewById(R.id.book_author);
		book_size_tv = (TextView) findViewById(R.id.book_size);
		book_type_tv = (TextView) findViewById(R.id.book_type);
		book_state_tv = (TextView) findViewById(R.id.book_state);
		book_desc_tv = (TextView) findViewById(R.id.book_desc);
		book_value_tv = (TextView) findViewById(R.id.book_value);
		layout_scan_chapter = (RelativeLayout) findViewById(R.id.layout_chapters);
		layout_scan_chapter.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("bookid", str_bookid);
					intent.putExtra("name", str_book_name);
					intent.setClass(mActivity, BookChapter.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		// Opens the reader in route 5 at the server's latest chapter id, with history set to
		// false.
		layout_last_chapter = (LinearLayout) findViewById(R.id.layout_last_chapter);
		last_chapter_name = (TextView) findViewById(R.id.last_chapter_name);
		last_chapter_time = (TextView) findViewById(R.id.last_chapter_time);
		layout_last_chapter.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("route", 5);
					intent.putExtra("chapterid", str_last_chapter_id);
					intent.putExtra("name", str_book_name);
					intent.putExtra("bookid", str_bookid);
					intent.putExtra("history", false);
					intent.setClass(mActivity, BookRead.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		btn_off_line = (Button) findViewById(R.id.book_off_line);
		// Hidden until setAddSuc shows it for a shelved book where isSqBookId is true.
		btn_off_line.setVisibility(View.GONE);
		btn_off_line.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("bookid", str_bookid);
				intent.putExtra("name", str_book_name);
				intent.setClass(mActivity, OffLineCache.class);
				startActivity(intent);
				overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
			}
		});
		layout_comment = (LinearLayout) findViewById(R.id.layout_comment);
		layout_recommend = (LinearLayout) findViewById(R.id.layout_recommend);
		layout_wait = (RelativeLayout) findViewById(R.id.layout_wait);
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout) findViewById(R.id.empty_show);
		btn_introduce = (Button) findViewById(R.id.book_introduce);
		btn_addshelf = (Button) findViewById(R.id.book_add_shelf);
		Button btn_online_read = (Button) findViewById(R.id.book_online_read);
		btn_online_read.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Books where isSqBookId is true open by chapter in route 5, starting at the
					// first chapter id. Other books use route 3 with no chapter.
					if(AppUtils.isSqBookId(str_bookid)){
						intent.putExtra("route", 5);
						intent.putExtra("chapterid", str_first_chapter_id);
					}else{
						intent.putExtra("route", 3);
					}
					intent.putExtra("name", str_book_name);
					intent.putExtra("bookid", str_bookid);
					intent.setClass(mActivity, BookRead.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					// 1.5 s after the reader opens, this asks the ad manager whether to show a
					// full-screen ad.
					handler.sendEmptyMessageDelayed(GET_FULLAD_VISIBLE, 1500);
				}
			});
		btn_introduce.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(INTRODUCE_BOOK);
				}
			});
		
		progressAddShelf = (ProgressBar) findViewById(R.id.add_shelf_progressbar);
		layout_add_shelf = (RelativeLayout) findViewById(R.id.layout_add_shelf);
		layout_add_shelf.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						addshelf();
					}
				});
		
		Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
		});
		
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
   		   	    
                @Override
                public void onClick(View v) {
                	// The wider back area just forwards to the back button, so both share one exit
                	// path and animation.
                	btn_back.performClick();
                }
            });
		
		TextView retry_tv = (TextView)layout_wait.findViewById(R.id.retry_tv);
		retry_tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Repeats only the step that failed, so a failed lookup by name is not skipped by
				// jumping straight to the detail fetch.
				if(failed_step == 1){
				   handler.sendEmptyMessage(GET_BOOK_ID);
				}else if(failed_step == 2){
				   handler.sendEmptyMessage(GET_DATA);
				}
			}
		});
		
		try{
			   // Prefers Main's context so the shared static banner does not depend on this
			   // activity. It falls back to this activity when Main's context is null.
			   Context context = Main.getContext();
			   if(context == null){
				  context = this;
			   }
			   if(adview == null){
				  adview = new MyAdView2(context, "10009");
			   }else{
				  adview.reset();
			   }
			   // A view can have only one parent, and addView throws if the reused banner is still
			   // attached to an earlier page's layout.
			   ViewGroup parent = (ViewGroup)adview.getParent();
			   if(parent != null){
				  parent.removeView(adview);
			   }
			   RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			   params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 14);
				  layout_content.addView(adview, params);
		}catch(Throwable t){}
	}
	
	/**
	 * Disables both the shelf row and its button while a request runs, so a second tap cannot
	 * start a duplicate add.
	 */
	private void setAddBookLoading(boolean isLoading){
		if(isLoading){
			layout_add_shelf.setEnabled(false);
			progressAddShelf.setVisibility(View.VISIBLE);
			btn_addshelf.setEnabled(false);
		}else{
			layout_add_shelf.setEnabled(true);
			progressAddShelf.setVisibility(View.GONE);
			btn_addshelf.setEnabled(true);
		}
	}
	
	private void setAddVisible(boolean bVisible){
		if(bVisible){
			layout_add_shelf.setVisibility(View.VISIBLE);
		}else{
			layout_add_shelf.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Books where isSqBookId is true hide the add row and show the offline-cache button. Other
	 * books keep the row visible but disabled and labeled as already added.
	 */
	private void setAddSuc(){
		if(AppUtils.isSqBookId(str_bookid)){
			   setAddVisible(false);
			   btn_off_line.setVisibility(View.VISIBLE);
			}else{
			   setAddVisible(true);
			   btn_addshelf.setEnabled(false);
			   btn_addshelf.setText("已加入书架");
			   layout_add_shelf.setEnabled(false);
			   progressAddShelf.setVisibility(View.GONE);
			}
	}
	/**
	 * Runs on the main thread after the worker in getData has filled the string fields. The
	 * message send is the handoff point.
	 */
	private void updateBookInfo(){
		progressbar.setVisibility(View.INVISIBLE);
		layout_wait.setVisibility(View.GONE);
		layout_content.setVisibility(View.VISIBLE);
		
		book_name_tv.setText(str_book_name);
		book_name_tv.setSelected(true);
		book_author_tv.setText("作  者：" + str_book_author);
		book_size_tv.setText("字 数：" + str_book_size);
		book_type_tv.setText("类  型：" + str_book_type);
		String str_temp = "状  态：";
		// "1" marks a finished book. Any other value is shown as ongoing, with the latest chapter
		// name in brackets.
		if(str_finish.equals("1")){
			   str_temp += "全 本";
		}else{
			   str_temp += "连 载（"+"最新章节："+str_last_chapter+"）";
		}
		// For books where isSqBookId is true, the ongoing status drops the bracketed chapter name,
		// because the latest chapter gets its own row with name and time.
		if(AppUtils.isSqBookId(str_bookid)){
		   if(!str_finish.equals("1")){
		      str_temp = "状  态：连 载";
		   }
		   last_chapter_name.setText(str_last_chapter);
		   last_chapter_time.setText(str_last_chapter_time);
		   layout_scan_chapter.setVisibility(View.VISIBLE);
		   layout_last_chapter.setVisibility(View.VISIBLE);
		   book_online_iv.setVisibility(View.VISIBLE);
		}
		book_state_tv.setText(str_temp);
		book_state_tv.setSelected(true);
		book_value_tv.setText("积  分：" + str_book_goldcoin);
		book_desc_tv.setText(str_brief);
		// The description starts collapsed at 5 lines. Tapping show-more switches between 5 and
		// 100 lines.
		book_desc_tv.setMaxLines(5);
		
		final Button btn_book_desc_more = (Button)findViewById(R.id.book_detail_showmore);
		btn_book_desc_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(b_showmore){
					b_showmore = false;
					btn_book_desc_more.setBackgroundResource(R.drawable.ic_book_detail_arrow);
					book_desc_tv.setMaxLines(5);
					book_desc_tv.postInvalidate();
				}else{
					b_showmore = true;
					btn_book_desc_more.setBackgroundResource(R.drawable.ic_book_detail_arrow_back);
					book_desc_tv.setMaxLines(100);
					book_desc_tv.postInvalidate();
				}
			}
		});
		btn_book_desc_more.setVisibility(View.INVISIBLE);
		
		// Posted instead of run inline, so the more-than-5-lines check runs on a later pass of the
		// main loop, after the new text has been set. The button stays invisible unless the check
		// passes.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean is_show = TextViewUtils.isMore5Lines(book_desc_tv);
				if(is_show){
					btn_book_desc_more.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Comments start 100 ms later. getComment then chains the native ad and the
		// recommendations.
		handler.sendEmptyMessageDelayed(GET_COMMNET, 100);
		
		IntentFilter intentfilter = new IntentFilter();
		// When this broadcast arrives, addshelf runs again. onDestroy unregisters the receiver.
		intentfilter.addAction("com.action.downloadbook.broadcast");
		downloadReciver = new DownloadBookBroadcast();
		registerReceiver(downloadReciver, intentfilter);
	}
	
	private void updateBookCover(){
		book_cover_iv.setImageBitmap(book_cover_bm);
	}
	
	/**
	 * Shows the retry view and marks step 2, so retry reruns GET_DATA.
	 */
	private void getDataFailed(){
		failed_step = 2;
		progressbar.setVisibility(View.INVISIBLE);
		layout_wait.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
		layout_empty_show.setVisibility(View.VISIBLE);
	}
	
	/**
	 * With no id there is nothing to show, so the page closes.
	 */
	private void getData(){
		if(str_bookid == null){
			finish();
		}else{
			// Checks the local shelf database first, so the add button shows its state before the
			// network answers.
			if(DBHelper.getInstance().isExistBook(str_bookid)){
			   setAddSuc();
			}
			
			layout_content.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
			
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					// Stays -1 unless the server answers with errCode. Only 0 leads to
					// UPDATE_BOOK_INFO; "failed", a JSON error or any other code leads to
					// GET_DATA_FAILED.
					int errCode = -1;
					String url = UrlBuilder.makeGetBookInfo(str_bookid);
					try {
						// A one-element array used as an out parameter. fetchFromUrl uses it to
						// report whether the text came from the network rather than the cache.
						boolean[] isFromNet = new boolean[1];
						// Uses a 15-minute file cache. The string "failed" is the error sentinel
						// that is checked next.
						String result = HttpRequest.fetchFromUrl(url, 4, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
						if(!result.equals("failed")){
							JSONObject jsonobj = new JSONObject(result);
							errCode = jsonobj.getInt("errCode");
							if(errCode == 0){
							   JSONArray jsonarray = jsonobj.getJSONArray("data");
							   // Only the first element of data is read.
							   JSONObject jsondata = (JSONObject)jsonarray.opt(0);
							   str_book_name = jsondata.optString("name");
							   str_book_author = jsondata.optString("author");
							   str_book_goldcoin = jsondata.optString("goldcoin");
							   str_book_size = jsondata.optString("size");
							   str_book_type = jsondata.optString("category");
							   str_brief = jsondata.optString("brief");
							   str_finish = jsondata.optString("finish");
							   str_last_chapter = jsondata.optString("last_chapter");
							   cover_url = jsondata.optString("cover_url");
							   if(jsondata.has("last_chapter_time")){
								  str_last_chapter_time = jsondata.optString("last_chapter_time");
							   }
							   if(jsondata.has("last_chapter_id")){
								  str_last_chapter_id = jsondata.optString("last_chapter_id");
								  chapterNum = jsondata.optInt("last_chapter_id");
							   }
							   if(jsondata.has("first_chapter_id")){
							      str_first_chapter_id = jsondata.optString("first_chapter_id");
							   }
							   appName = jsondata.optString("app_name");
							   // Only a fresh network answer is written back to the cache, so a
							   // cached copy does not renew its own entry.
							   if(isFromNet[0]){
								  FsCache.getInstance().put(url, result);
							   }
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errCode = -1;
					}
					if(errCode == 0){
					   handler.sendEmptyMessage(UPDATE_BOOK_INFO);
					}else{
					   handler.sendEmptyMessage(GET_DATA_FAILED);
					}
					
					// The cover loads after the info message is sent, whatever the outcome. If
					// parsing failed, cover_url stays as it was, which is empty the first time.
					// The bitmap is handed over only when one loaded.
					book_cover_bm = ImageDownLoader.getInstance().sycLoadImage(cover_url);
					if(book_cover_bm != null){
					   handler.sendEmptyMessage(UPDATE_BOOK_COVER);
					}
				}
			});
		}
	}

	/**
	 * Like getData, this closes the page when there is no name to look up.
	 */
	private void getBookId(){
		if(bookname == null){
			finish();
		}else{
			layout_wait.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.VISIBLE);
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					// 1 only when the server returns errCode 0 with a bookid. Network failures and
					// JSON errors leave it at 0.
					int ret = 0;
					String bookid = null;
					Map<String, String> map = new HashMap<String, String>();
					map.put("bookname", bookname);
					String s = UrlBuilder.makeGetBookId();
					try {
						String temp = HttpRequest.sendPOSTRequestStr(s, map, 3);
						if(!temp.equals("failed")){
							JSONObject jsonobj = new JSONObject(temp);
							int errCode = jsonobj.getInt("errCode");
							if(errCode == 0){
								ret = 1;
								bookid = jsonobj.getString("bookid");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The result travels in a Bundle on the message, so the main thread reads it
					// from msg.getData instead of from shared fields.
					Bundle b = new Bundle();
					b.putInt("ret", ret);
					b.putString("bookid", bookid);
					Message msg = handler.obtainMessage();
					msg.what = GET_BOOKID_RESULT;
					msg.setData(b);
					handler.sendMessage(msg);
				}
			});
		}
	}
	
	private void getBookidResult(Bundle b){
		// A missing bundle is handled the same as ret 0: the retry view shows with step 1.
		if(b == null){
			failed_step = 1;
			layout_loading.setVisibility(View.GONE);
			progressbar.setVisibility(View.INVISIBLE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.VISIBLE);
			return ;
		}
		int ret = b.getInt("ret");
		String bookid = b.getString("bookid");
		// Stops here if the page was destroyed while the lookup ran.
		if(close){
			return ;
		}
		if(ret == 0){
		   failed_step = 1;
		   layout_loading.setVisibility(View.GONE);
		   progressbar.setVisibility(View.INVISIBLE);
		   layout_wait.setVisibility(View.VISIBLE);
		   layout_empty_show.setVisibility(View.VISIBLE);
		}else{
		   // On success the resolved id is stored and the normal detail load starts.
		   str_bookid = bookid;
		   handler.sendEmptyMessage(GET_DATA);
		}
	}
	
	private void getComment(){
		commentView = new BookDetailCommentView(mActivity, str_bookid);
		layout_comment.addView(commentView.getView());
		// The listener is empty, so nothing waits for the comments to finish loading.
		commentView.SetLoadOverListener(new LoadOverListener() {
			
			@Override
			public void onFinish() {
			}
		});
		// Picks one of the two native ad sources with equal odds for this page.
		Random r = new Random(System.currentTimeMillis());
		if(r.nextInt(2) == 1){
		   initMobiNativeAd();
		}else{
			initAdwoNativeAd();
		}
		// If the second manager has no ad ready, a load starts so one may be cached for a later
		// page.
		if(AdwoNativeAdManager.getInstance().getNativeAd() == null){
			AdwoNativeAdManager.getInstance().load(mActivity);
		}
		handler.sendEmptyMessage(GET_RECOMMEND);
	}
	
	private void getRecommend(){
		recommendView = new BookDetailRecommendView(mActivity, str_bookid);
		layout_recommend.addView(recommendView.getView());
	}
	
	/**
	 * Without a login, the login dialog appears. After a successful login, onActivityResult sends
	 * ADD_SHELF and this runs again.
	 */
	private void addshelf(){
		if(AppUtils.isLogined()){
		  // A book already in the local database is not requested again. A tip shows and the
		  // button switches to its added state.
		  if(DBHelper.getInstance().isExistBook(str_bookid)){
		     MyDialogs.ShowTipDialog(mActivity, 2, "本书已经在书架中/smile00", 0);
		     setAddSuc();
		  }else{
		     setAddBookLoading(true);
		     ThreadPoolUtils.execute(new Runnable() {
			
			     @Override
			     public void run() {
				      // Result codes for addshelfResult: 0 added, 10 too few points, 1 network
				      // failure or other server error, -1 unreadable JSON.
				      int state = -1;
				      String result = "failed";
				      ContentValues values = null;
				      // The request carries the book's point cost and the account.
				      String url = UrlBuilder.makeGetDownBookUrl(str_bookid, str_book_goldcoin, AppUtils.getAccount());
				      try {
					      result = HttpRequest.getResultForHttpGet(url, 5);
					      if(!result.equals("failed")){
					         JSONObject jsonobj = new JSONObject(result);
					         int errCode = jsonobj.getInt("errCode");
					         // errMsg replaces the raw text. On success and on code 10 it is shown
					         // to the user as the account's point balance.
					         result = jsonobj.getString("errMsg");
					         if(errCode == 0){
					    	    values = new ContentValues();
					    	    // Text rows left from any earlier download of this book are
					    	    // deleted before the new list is written.
					    	    DBHelper.getInstance().delBookTxt(str_bookid);
							 if(!AppUtils.isSqBookId(str_bookid)){
							    JSONArray jsonarray = jsonobj.getJSONArray("data");
							    // One undownloaded row per server entry, keyed by book and
							    // txt_order. A txt_order that is not a number stops the loop, and
							    // no rows are written after it.
							    for(int i=0; i < jsonarray.length();i++){
								    JSONObject jsondata = (JSONObject)jsonarray.opt(i);
								    String txt_order = jsondata.getString("txt_order");
								    String txt_url = jsondata.getString("txt_url");

								    int order = 0;
								    try{
								        order = Integer.parseInt(txt_order);
								    }catch(NumberFormatException e){
									   break;
								    }
								    ContentValues values1 = new ContentValues();
								    values1.put("bookid", str_bookid);
								    values1.put("txt_order", order);
								    values1.put("txt_url", txt_url);
								    values1.put("downloaded", 0);
								    values1.put("cur_pos", 0);
								    values1.put("size", 0);
								    DBHelper.getInstance().insertBookTxt(values1);
							    }
							    values.put("external", 0);
							    values.put("cur_pos", 1);
							    // For these books, txtnum is the full length of the server list
							    // and downloaded is set to 2.
							    values.put("txtnum", jsonarray.length());
							    values.put("downloaded", 2);
							 }else{
								// cur_pos becomes the first chapter id. If that id is missing or
								// not a number, cur_pos is simply not set.
								try{
								  values.put("cur_pos",Integer.parseInt(str_first_chapter_id));
								}catch(Exception e){}
								values.put("txtnum", chapterNum);
								values.put("external", 2);
								values.put("downloaded", 1);
							 }
							    values.put("update_flag", 0);
							    values.put("name", str_book_name);
							    values.put("author", str_book_author);
							    values.put("cover_url", cover_url);
							    values.put("bookid", str_bookid);
							    // The last_visit stamp uses local time in yyyy-MM-dd HH:mm:ss
							    // form.
							    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
							    String date = sDateFormat.format(new Date()); 
							    values.put("last_visit", date);
							    state = 0;
					         }else if(errCode == 10){
					        	state = 10;
					         }else{
					        	state = 1;
					         }
					    }else{
						   state = 1;
					    }
				     }catch (JSONException e) {
					    e.printStackTrace();
					    state = -1;
				     }
				     Bundle b = new Bundle();
				     b.putInt("state", state);
				     b.putString("msg", result);
				     // The shelf row is not inserted on this worker. The ContentValues is passed
				     // as a Parcelable so the main thread inserts it in addshelfResult.
				     b.putParcelable("value", values);
				     Message msg = handler.obtainMessage();
				     msg.what = ADD_SHELF_RESULT;
				     msg.setData(b);
				     handler.sendMessage(msg);
				}
			});
		}
	}else{
		ShowLoginDlg();
	}
   }
	
	private void addshelfResult(Bundle b){
		String str_tip = null;
		int time = 0;
		if(b != null){
			int state = b.getInt("state");
			String errorMsg = b.getString("msg");
			ContentValues values = (ContentValues)b.getParcelable("value");
			if(state == 0){
			  // The tip differs only in whether it mentions the download that is about to start.
			  if(AppUtils.isSqBookId(str_bookid)){
			     str_tip = "添加到书架成功了/smile51。\n你的账户剩余积分为：" + errorMsg;
			  }else{
			     str_tip = "添加到书架成功了/smile51。现在正在下载图书，请稍后..\n你的账户剩余积分为：" + errorMsg;
			  }
			  time = 1;
			  
			  // Tells the shelf screen to refresh, with which set to 0.
			  Intent intent = new Intent();
			  intent.setAction("com.shelf.action.update.broadcast");
			  intent.putExtra("which", 0);
			  mActivity.sendBroadcast(intent);
			  
			  // Books where isSqBookId is false download their text files through the service.
			  // Books where it is true open the offline-cache screen.
			  if(!AppUtils.isSqBookId(str_bookid)){
			     handler.sendEmptyMessage(DOWNLOAD_BOOK);
			  }else{
				 handler.sendEmptyMessage(SHOW_OFF_LINE);
			  }
			  // Checks again that the book is absent before inserting, so a repeated result cannot
			  // add a second shelf row.
			  synchronized(this){
				if(values != null){
			       if(!DBHelper.getInstance().isExistBook(str_bookid)){
			          DBHelper.getInstance().insertShelf(values);
			       }
				}
			  }
			  setAddSuc();
			  // Reset to 0 so the success tip always passes the 8000 ms check below.
			  lastTime = 0;
			}else if(state == 10){
			  setAddBookLoading(false);
			  ShowDownloadTipDlg(errorMsg);
			  return ;
			}else if(state == 1){
			   str_tip = "亲，网络不给了，添加图书失败了。再试试吧！/smile30";  
			   setAddBookLoading(false);
			}else{
			   str_tip = "亲，添加图书失败了。再试试吧！/smile30";
			   setAddBookLoading(false);
			}
		}else{
		   str_tip = "亲，添加图书失败了。再试试吧！/smile30";
		   setAddBookLoading(false);
		}
		long now = System.currentTimeMillis();
		// Failure tips closer than 8000 ms to the last tip are dropped.
		if((now - lastTime) > 8000){
		     MyDialogs.ShowTipDialog(mActivity, 2, str_tip, time);
		     lastTime = now;
		}
	}

	/**
	 * Opens the platform share flow first. A background call then reports the share for this
	 * account, and its answer is parsed and not used.
	 */
	private void introduceBook(){
		 String title = "《"+str_book_name + "》,这本书不错，值得看看!";
		 String con = "简介：" + str_brief;
		 String shareUrl = MyAdManager.getAdShareUrl() + "?bookid=" + str_bookid;
		 String sysShareContent = "《" + str_book_name+"》这本书不错，推荐给你看看！「悦心书吧:http://bookapp.example/」";
		 AppUtils.share(this, title, con, shareUrl, cover_url, sysShareContent);
		 ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				String url = UrlBuilder.makeIntroduceBookUlr(str_bookid, AppUtils.getAccount());
				String result;
				try {
					result = HttpRequest.getResultForHttpGet(url, 1);
					if(!result.equals("failed")){
						JSONObject jsonobj = new JSONObject(result);
						jsonobj.getInt("errCode");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	private void downloadBook(){
		long size = AppUtils.getAvailableExternalMemorySize(this);
		// Warns once per process when external storage reports less than 50 MiB (52,428,800 bytes)
		// free. A size of 0 or below gives no warning.
		if(size < 50*1024*1024 && size > 0 && Config.downloadTip == false){
			MyDialogs.ShowTipDialog(mActivity, 2, "亲，你手机的存储卡空间不足，可能会导致小说下载失败或不全，建议你清理下存储卡空间。/smile00", 1);
			Config.downloadTip = true;
		}
		Cursor cursor = DBHelper.getInstance().queryBookTxtUnDownload(str_bookid);
		// An empty or null cursor means nothing is left to download, so no service starts.
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null){
				cursor.close();
			}
			return ;
		}
		DownloadBook book = new DownloadBook(str_bookid);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			int txt_order = cursor.getInt(cursor.getColumnIndex("txt_order"));
			String txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
			DownloadBookItem item = new DownloadBookItem();
			item.setBookId(str_bookid);
			item.setDownloaded_size(0);
			item.setTxtOrder(txt_order);
			item.setTxtUrl(txt_url);
			// Each undownloaded row becomes one item with size 0 and status 3, in the order the
			// query returns them.
			item.setStatus(3);
			book.addItems(item);
			cursor.moveToNext();
		}
		// The book is published in the static Config.downloadBook before the service start, with
		// which set to 1.
		Config.downloadBook = book;
		Intent intent = new Intent(mActivity, DownloadService.class);
		intent.putExtra("which", 1);
		startService(intent);
		if(cursor != null){
			cursor.close();
		}
	}
	
	private void StartOffLine(){
		// Starting a screen or showing a dialog from a page that is finishing is skipped.
		if(isFinishing() || close){
			return ;
		}
		Intent intent = new Intent();
		intent.putExtra("bookid", str_bookid);
		intent.putExtra("name", str_book_name);
		intent.setClass(mActivity, OffLineCache.class);
		startActivity(intent);
		overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
	}
	
	private void ShowLoginDlg(){
		if(isFinishing() || close){
			return ;
		}
		String content = "亲，系统检测到你未登录。登录之后就可以下载图书了。\n是否要登录？/smile31";
		// The dialog is shown before its window gets a custom layout, so the window content
		// replaces the default dialog body.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		Window window = dlg.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.dialog_style3);
		TextView title_tv = (TextView)window.findViewById(R.id.title_tv);
		ImageView avatar_iv = (ImageView)window.findViewById(R.id.avatar_iv);
		if(Config.bage_name != null){
			title_tv.setText(Config.bage_name);
		}else{
			title_tv.setText(getResources().getString(R.string.bage_name));
		}
		// An avatar value of 0 means a custom image loaded from the temp file for the URL, falling
		// back to avatar_icon1. If there is no URL, the layout's own image stays.
		if(Config.bage_avatar == 0){
			if(Config.bage_avatar_url != null){
			   String avatar_url = Config.bage_avatar_url;
			   Drawable d = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
			   if(d != null){
				  avatar_iv.setBackgroundDrawable(d);
			   }else{
				  avatar_iv.setBackgroundResource(R.drawable.avatar_icon1);
			   }
			}
		}else{
			int avatarID = 0;
			try{
				if(Config.bage_avatar_url != null){
				   avatarID = Integer.parseInt(Config.bage_avatar_url);
				}
				// Any other avatar value indexes Config.avatar_icon with the URL string parsed as
				// a number. Out-of-range or non-number values use 34; for example "7" gives icon
				// 7, while "-1" and "abc" both give 34.
				if(avatarID >= Config.avatar_icon.length || avatarID < 0){
					avatarID = 34;
					
				}
			}catch(NumberFormatException e){
				avatarID = 34;
			}
			avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
		}
		
		SmilesTextView content_tv = (SmilesTextView)window.findViewById(R.id.content_tv);
	    content_tv.setMultiText(content);
	    Button btn_ok = (Button)window.findViewById(R.id.btn_ok);
	    btn_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				Intent intent = new Intent();
				intent.setClass(BookDetail.this, Login.class);
				// The result returns through onActivityResult, which retries the shelf add only
				// when the result is RESULT_OK.
				startActivityForResult(intent, REQUEST_LOGIN_CODE);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	    Button btn_cancel = (Button)window.findViewById(R.id.btn_cancel);
	    btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}
	
	/**
	 * Receives the balance text from the server's errMsg. It reuses the login dialog layout and
	 * avatar rules.
	 */
	private void ShowDownloadTipDlg(String goldcoin){
		if(isFinishing() || close){
			return ;
		}
		String content = "亲，你的积分余额不足，不能下载本图书。/smile09 \n\n你当前的积分余额为：" + goldcoin;
		final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		Window window = dlg.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.dialog_style3);
		TextView title_tv = (TextView)window.findViewById(R.id.title_tv);
		ImageView avatar_iv = (ImageView)window.findViewById(R.id.avatar_iv);
		if(Config.bage_name != null){
			title_tv.setText(Config.bage_name);
		}else{
			title_tv.setText(getResources().getString(R.string.bage_name));
		}
		if(Config.bage_avatar == 0){
			if(Config.bage_avatar_url != null){
			   String avatar_url = Config.bage_avatar_url;
			   Drawable d = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
			   if(d != null){
				  avatar_iv.setBackgroundDrawable(d);
			   }else{
				  avatar_iv.setBackgroundResource(R.drawable.avatar_icon1);
			   }
			}
		}else{
			int avatarID = 0;
			try{
				if(Config.bage_avatar_url != null){
				   avatarID = Integer.parseInt(Config.bage_avatar_url);
				}
				if(avatarID >= Config.avatar_icon.length || avatarID < 0){
					avatarID = 34;
				}
			}catch(NumberFormatException e){
				avatarID = 34;
			}
			avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
		}
		
		SmilesTextView content_tv = (SmilesTextView)window.findViewById(R.id.content_tv);
	    content_tv.setMultiText(content);
	    Button btn_ok = (Button)window.findViewById(R.id.btn_ok);
	    // The OK button is relabeled to open the points explanation. It does this through the
	    // handler, after this dialog is dismissed.
	    btn_ok.setText("积分说明");
	    btn_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				handler.sendEmptyMessage(GOLDCOIN_TIP);
			}
		});
	    Button btn_cancel = (Button)window.findViewById(R.id.btn_cancel);
	    btn_cancel.setText("知道了！");
	    btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}
	
	/**
	 * Unlike the other two dialogs, this one has no finishing or close guard. It shows a single
	 * button because cancel is hidden.
	 */
	private void goldcoinTip(){
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		Window window = dlg.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.dialog_style3);
		TextView title_tv = (TextView)window.findViewById(R.id.title_tv);
		ImageView avatar_iv = (ImageView)window.findViewById(R.id.avatar_iv);
		if(Config.bage_name != null){
			title_tv.setText(Config.bage_name);
		}else{
			title_tv.setText(getResources().getString(R.string.bage_name));
		}
		if(Config.bage_avatar == 0){
			if(Config.bage_avatar_url != null){
			   String avatar_url = Config.bage_avatar_url;
			   Drawable d = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
			   if(d != null){
				  avatar_iv.setBackgroundDrawable(d);
			   }else{
				  avatar_iv.setBackgroundResource(R.drawable.avatar_icon1);
			   }
			}
		}else{
			int avatarID = 0;
			try{
				if(Config.bage_avatar_url != null){
				   avatarID = Integer.parseInt(Config.bage_avatar_url);
				}
				if(avatarID >= Config.avatar_icon.length || avatarID < 0){
					avatarID = 34;
				}
			}catch(NumberFormatException e){
				avatarID = 34;
			}
			avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
		}
		
		SmilesTextView content_tv = (SmilesTextView)window.findViewById(R.id.content_tv);
	    content_tv.setMultiText(mActivity.getResources().getString(R.string.goldicon_tip));
	    // Lets the text react to links inside the explanation string.
	    content_tv.setLinkHit(true);
	    Button btn_ok = (Button)window.findViewById(R.id.btn_ok);
	    btn_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	    Button btn_cancel = (Button)window.findViewById(R.id.btn_cancel);
	    btn_cancel.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes with the right-slide animation. Other keys return false without calling
		// super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			handled = true;
		}
		return handled;
	}
	
	private class DownloadBookBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any broadcast with this action runs addshelf again. The shelf check inside it
			// decides between showing a tip and sending a new request.
			if(action.equals("com.action.downloadbook.broadcast")){
				handler.sendEmptyMessage(ADD_SHELF);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the cleanup below, so messages still queued or still coming from workers are
		// ignored.
		close = true;
		
		if(commentView != null){
		   commentView.destroy();
		   commentView = null;
		}
		if(recommendView != null){
			recommendView.onDestroy();
			recommendView = null;
		}
		if(adview != null && layout_content != null){
		   layout_content.removeView(adview);
		}
		// The static banner is forgotten only if it was built on this activity's context. One
		// built on Main's context is kept for the next page.
		if(adview != null && adview.getContext() == this){
		   adview = null;
		}
		if(downloadReciver != null){
			unregisterReceiver(downloadReciver);
			downloadReciver = null;
		}
		// Detaches the native ad that initMobiNativeAd attached to this layout.
		if(nativead != null){
		   nativead.detachFromView();
		   nativead = null;
		}
		FullAdView.destroy();
	}
	
	private void getFullAdVisible(){
		MyAdManager adManager = MyAdManager.getInstance();
		adManager.setAdResultListener(new AdResultListener() {
			
			@Override
			public void onSuccess(String spaceId, int which) {
				if(!spaceId.equals(BookDetaiFullAd)){
					return ;
				}
				if(which == 1){
					handler.sendEmptyMessage(SHOW_FULL_ADCHINA);
				}else if(which == 2){
					handler.sendEmptyMessage(SHOW_FULL_ADWO);
				}else if(which == 3){
					handler.sendEmptyMessage(SHOW_FULL_ADMOBISAGE);
				}else if(which == 4){
					handler.sendEmptyMessage(SHOW_FULL_ADCHINA);
					handler.sendEmptyMessage(SHOW_FULL_ADWO);
				}else if(which == 5){
					handler.sendEmptyMessage(SHOW_FULL_ADCHINA);
					handler.sendEmptyMessage(SHOW_FULL_ADMOBISAGE);
				}else if(which == 6){
					handler.sendEmptyMessage(SHOW_FULL_ADWO);
					handler.sendEmptyMessage(SHOW_FULL_ADMOBISAGE);
				}else if(which == 7){
					handler.sendEmptyMessage(SHOW_FULL_ADCHINA);
					handler.sendEmptyMessage(SHOW_FULL_ADWO);
					handler.sendEmptyMessage(SHOW_FULL_ADMOBISAGE);
				}
			}
			
			@Override
			public void onFailed(String spaceId, int error) {
				
			}
		});
		adManager.requestAdWhich(BookDetaiFullAd);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the login screen acts, and it retries the shelf add.
		switch(resultCode){
		   case Activity.RESULT_OK:
		   switch(requestCode){
		    	case REQUEST_LOGIN_CODE:
		    	handler.sendEmptyMessage(ADD_SHELF);
		    	break;
		   }
		}
	}
	
	private void initAdwoNativeAd(){
		// Starts a load, then shows only an ad that is ready right now. When nothing is cached
		// yet, this page shows no ad from this source.
		AdwoNativeAdManager.getInstance().load(mActivity);
    	final NativeAdView mAdwoNativeAd = AdwoNativeAdManager.getInstance().getNativeAd();
    	final ADInfo adInfo = AdwoNativeAdManager.getInstance().getAdInfo();
        if (mAdwoNativeAd != null && adInfo != null) {
        	final View nativeAdView = getLayoutInflater().inflate(R.layout.native_diy_one_ad_item, null);
            TextView appRmdTitleTv = (TextView) nativeAdView.findViewById(R.id.app_recommend_title);
            appRmdTitleTv.setText(AppConfig.getConfigTips("app_recommend_tips", R.string.app_recommend_tis));
        	ImageView logoIv = (ImageView) nativeAdView.findViewById(R.id.native_sample_item_lgo);
        	String url = adInfo.icon;
        	ImageDownLoader.loadImage(url, logoIv, 0);
        	TextView titleTv = (TextView) nativeAdView.findViewById(R.id.native_sample_item_title);
        	String title = adInfo.title;
        	titleTv.setText(title);
        	TextView descTv = (TextView) nativeAdView.findViewById(R.id.native_sample_item_desc);
        	descTv.setText(adInfo.desc);
        	Button download = (Button) nativeAdView.findViewById(R.id.native_sample_item_downlaod_btn);
        	download.setText(StringUtils.convertStatus(8));
        	// The button is status text only. Clicks go to the ad view added below.
        	download.setClickable(false);
        	layoutNativeAd.addView(nativeAdView);
        	RelativeLayout layoutAdContent = (RelativeLayout) nativeAdView.findViewById(R.id.layout_ad_content);
            // The shared ad view may still be inside an earlier page's layout and must leave it
            // before it can be added here.
            if(mAdwoNativeAd.getParent() != null){
            	((ViewGroup) mAdwoNativeAd.getParent()).removeView(mAdwoNativeAd);
            }
            layoutAdContent.addView(mAdwoNativeAd);
        }
	}
	
	private void initMobiNativeAd(){
		// The ad is chosen by the app name from the book data and by the book id. It is kept in a
		// field so onDestroy can detach it.
		nativead = JallatixNativeAdManager.getInstance(mActivity).getNativeAdByName(appName, str_bookid);
   	    if(nativead != null){
   	       final View nativeAdView = getLayoutInflater().inflate(R.layout.native_diy_one_ad_item, null);
           TextView appRmdTitleTv = (TextView) nativeAdView.findViewById(R.id.app_recommend_title);
           appRmdTitleTv.setText(AppConfig.getConfigTips("app_recommend_tips", R.string.app_recommend_tis));
   	       ImageView logoIv = (ImageView) nativeAdView.findViewById(R.id.native_sample_item_lgo);
   	       String url = nativead.getLogo();
   	       ImageDownLoader.loadImage(url, logoIv, 0);
   	       TextView titleTv = (TextView) nativeAdView.findViewById(R.id.native_sample_item_title);
   	       String title = nativead.getTitle();
   	       titleTv.setText(title);
   	       TextView descTv = (TextView) nativeAdView.findViewById(R.id.native_sample_item_desc);
   	       descTv.setText(nativead.getDesc());
   	       final Button download = (Button) nativeAdView.findViewById(R.id.native_sample_item_downlaod_btn);
   	       int status = nativead.getState();
   	       download.setText(StringUtils.convertStatus(status));
   	       download.setClickable(false);
   	       nativead.setJallaTixAdStatusListener(new JallaTixAdStatusListener() {
			
			@Override
			public void updateAdStatus(int id, int status) {
				download.setText(StringUtils.convertStatus(status));
				if(status == 3){
				    Config.add_goldcion(YueApplication.getAppContext());
				}
			}
		});
   	       layoutNativeAd.addView(nativeAdView);
   	       RelativeLayout layoutAdContent = (RelativeLayout) nativeAdView.findViewById(R.id.layout_ad_content);
   	       nativead.attachToView(layoutAdContent);
   	    }
	}
	
	private void uploadCover(final String bookid, final String filePath){
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				String str_url = Config.HOST_URL + "admin/coverupload2.php";
			    // A null result from the upload is shown as a network failure. Either way the text
			    // reaches the user through SHOW_TOAST.
			    String result = UploadUtil.uploadFile(new File(filePath), str_url, bookid);
			    Message msg = handler.obtainMessage(SHOW_TOAST);
			    if(result == null){
			    	result = "网络连接失败";
			    }
			    msg.obj = result;
			    msg.sendToTarget();
			}
		});
	}
	
	private void setOff(final String bookid){
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				String result = HttpRequest.getResultForHttpGet(Config.HOST_URL + "admin/set_off.php?id="+bookid, 3);
				Message msg = handler.obtainMessage(SHOW_TOAST);
			    // The HttpRequest.REQUEST_FAILED sentinel becomes a network failure message. Any
			    // other reply is shown as is.
			    if(HttpRequest.REQUEST_FAILED.equals(result)){
			    	result = "网络连接失败";
			    }
			    msg.obj = result;
			    msg.sendToTarget();
			}
		});
	}
	/**
	 * Created in onCreate on the main thread, so every case below runs on the UI thread. Workers
	 * reach the views only by sending these codes.
	 */
	class UiHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops every message after onDestroy, including delayed ones such as
			// GET_FULLAD_VISIBLE and GET_COMMNET.
			if(close){
				return ;
			}
			switch (msg.what) {
			case UPDATE_BOOK_INFO:
				updateBookInfo();
				break;
			case UPDATE_BOOK_COVER:
				updateBookCover();
				break;
			case GET_DATA:
				getData();
				break;
			case GET_DATA_FAILED:
				getDataFailed();
				break;
			case GET_BOOK_ID:
				getBookId();
				break;
			case GET_COMMNET:
				getComment();
				break;
			case GET_RECOMMEND:
				getRecommend();
				break;
			case GET_BOOKID_RESULT:
				getBookidResult(msg.getData());
				break;
			case ADD_SHELF:
				addshelf();
				break;
			case ADD_SHELF_RESULT:
				addshelfResult(msg.getData());
				break;
			case DOWNLOAD_BOOK:
				downloadBook();
				break;
			case GET_FULLAD_VISIBLE:
			    getFullAdVisible();
			break;
			case GOLDCOIN_TIP:
				goldcoinTip();
			break;
			case SHOW_FULL_ADCHINA:
				// the project has no AdChina full-screen view: like Main's which == 1, none is shown
			break;
			case SHOW_FULL_ADWO:
				FullAdView.ShowAdwoView(mActivity, layout_content);
			break;
			case SHOW_FULL_ADMOBISAGE:
				FullAdView.showAdJallatix(mActivity);
			break;
			case INTRODUCE_BOOK:
				introduceBook();
			break;
			case SHOW_OFF_LINE:
				StartOffLine();
			break;
			case SHOW_TOAST:
				// Worker results for the admin actions come in obj as a string, not in a Bundle.
				String tip = (String)msg.obj;
				MyDialogs.ShowTipDialog(BookDetail.this, 1, tip, 1);
			break;
			default:
				break;
		    }
	     }
     }
}
