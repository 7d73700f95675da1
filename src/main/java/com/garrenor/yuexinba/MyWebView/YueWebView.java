/*
 * Shows a web page, whose URL arrives in the launch intent, in an in-app WebView with a title bar,
 * back and refresh buttons and a drop-down menu for downloads, copying, opening externally,
 * sharing and favourites. onCreate checks the intent, configures the WebView in initBrowser, wires
 * the buttons in initView and only then loads the URL with headers from WebViewConfig. Page events
 * come back through mHander, the handler given to both web clients, which sets the title and the
 * progress bar, lifts the image block and writes history rows. The script bridge named "Android"
 * reads pageUrl, which is set on each page start, so that the account and the device id are
 * returned only on pages under Config.HOST_URL.
 */
package com.garrenor.yuexinba.MyWebView;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.Utils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.CommonActivity;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.DBHelper3;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.download.DownloadService;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class YueWebView extends CommonActivity {
	/**
	 * Intent extra key for the start URL, and also the key read from the favourites result bundle
	 * in onActivityResult.
	 */
	public static String URL = "url";
	private String mUrl;
	/** The page now shown, read by the script bridge on its own thread. */
	private volatile String pageUrl;
	private WebView mWebView;
	/**
	 * True from initBrowser until the first message 3, so network images stay blocked during the
	 * first load and are unblocked exactly once.
	 */
	boolean blockLoadingNetworkImage = false;

	private RelativeLayout layoutTitleBar;
	private TextView tilteTv;
	private ProgressBar progressBar;
	private Button btnBack,btnRefresh;
	private PopupWindow dropdown_menu = null;
	/**
	 * Horizontal offset for the popup, worked out when the popup is first built and reused each
	 * time it is shown again.
	 */
	private int downmenuPos = 0;
	private RelativeLayout layout_root = null;
	private static final String MEIZU_MODEL = "Meizu_M040";
	private static final int REQUEST_FAVOURITE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_webview);
		String manufacturer = android.os.Build.MANUFACTURER+"_"+android.os.Build.MODEL;
		
		// When the intent check fails the activity is already finishing and mWebView stays null,
		// so every later handler and listener guards on null.
		if(parserIntentData()) {
			initBrowser();
			initView();
			if(mWebView != null) {
				// Headers are added only to this first load; pages loaded from favourites or links
				// go without them.
				HashMap<String, String> map = WebViewConfig.getUrlHeader(mUrl);
				mWebView.loadUrl(mUrl, map);
			}
		}
	}
	
	private void initView() {
		layoutTitleBar = (RelativeLayout)findViewById(R.id.title_bar);
		tilteTv = (TextView) findViewById(R.id.title_tv);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.push_right_in,  
						R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		btnBack = (Button)findViewById(R.id.webview_back);
		// The back button starts disabled because a fresh WebView has no history; message 5 and
		// the listeners below enable it later.
		setBtnBackEnable(false);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes back in the WebView while history exists, otherwise closes the activity,
				// then sets the button's enabled state from canGoBack.
				if(mWebView != null) {
					if(mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						finish();
						overridePendingTransition(R.anim.push_right_in,  
								R.anim.push_right_out);
					}
					if(mWebView.canGoBack()) {
						setBtnBackEnable(true);
					} else {
						setBtnBackEnable(false);
					}
				}
			}
		});
		
		btnRefresh = (Button)findViewById(R.id.webview_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mWebView != null) 
					mWebView.reload();
			}
		});
		
		Button btn_more = (Button)findViewById(R.id.webview_more_btn);
		btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is built lazily on the first tap and shown at once; later taps only
				// toggle it. As a result initDropmenuBtn wires the inflated menu view a single
				// time.
				if (dropdown_menu == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View dropdown_view = inflater.inflate(R.layout.webview_more_uppopup_menu, null);
					int width = AppUtils.dip2px(getApplicationContext(), 150);
					int height =  AppUtils.dip2px(getApplicationContext(), 230);
					dropdown_menu = new PopupWindow(dropdown_view, 
							width, height);
					dropdown_menu.setOutsideTouchable(true);
					dropdown_menu.setFocusable(true);
					// A background drawable is set so that outside touches can dismiss the popup.
					dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
					WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);      
				    DisplayMetrics outMetrics = new DisplayMetrics();      
				    wm.getDefaultDisplay().getMetrics(outMetrics);     
				    // Right-aligns the popup under the title bar: on a 1080 px screen with density
				    // 3, the 150 dp width is 450 px, so the x offset is 630.
				    downmenuPos = outMetrics.widthPixels - width ;
					dropdown_menu.showAsDropDown(layoutTitleBar, downmenuPos, 0);
					initDropmenuBtn(dropdown_view);
				}else if(dropdown_menu.isShowing()) {
					dropdown_menu.dismiss();
				} else {
					dropdown_menu.showAsDropDown(layoutTitleBar, downmenuPos, 0);
				}
			}
		});
	}
	private void initDropmenuBtn(View view) {
		RelativeLayout layout_download = (RelativeLayout)view.findViewById(R.id.layout_download);
		RelativeLayout layout_copyUrl = (RelativeLayout)view.findViewById(R.id.layout_copy_url);
		RelativeLayout layout_openUrl = (RelativeLayout)view.findViewById(R.id.layout_open_with_browser);
		RelativeLayout layout_share = (RelativeLayout)view.findViewById(R.id.layout_share);
		RelativeLayout layout_favourite = (RelativeLayout)view.findViewById(R.id.layout_add_favourite);
		RelativeLayout layout_open_favourite = (RelativeLayout)view.findViewById(R.id.layout_open_favourite);
		
		layout_download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwitchPage.gotoDownloadScan(YueWebView.this);
				if(dropdown_menu != null) 
					dropdown_menu.dismiss();
			}
		});
		layout_copyUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dropdown_menu != null) 
					dropdown_menu.dismiss();
				if (mWebView != null) {
					ClipboardManager c = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the URL currently shown, which can differ from mUrl after navigation.
                    c.setText(mWebView.getUrl());
				}
				// The tip is shown even when mWebView is null and nothing was copied.
				MyDialogs.ShowTipDialog(YueWebView.this, 2, "链接复制成功/smile00", 0);
			}
		});
		layout_openUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwitchPage.gotoExternalBrowser(YueWebView.this, mWebView.getUrl());
				if(dropdown_menu != null) 
					dropdown_menu.dismiss();
			}
		});
		layout_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String title = mWebView.getTitle();
				if(Utils.isEmpty(title)) {
					title ="网页分享";
				}
				// Shares plain text made of the page title (or a default title when it is empty)
				// followed by the current URL.
				SwitchPage.gotoSysShare(YueWebView.this, title, title+" 链接地址："+
						(mWebView.getUrl()));
				if(dropdown_menu != null) 
					dropdown_menu.dismiss();
			}
		});
		layout_favourite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				String title = mWebView.getTitle();
				if(Utils.isEmpty(title)) {
					title = "未知";
				}
				String url = mWebView.getUrl();
				// Stores the title, URL and a "yyyy-MM-dd HH:mm:ss" timestamp, then makes sure the
				// favourites shelf entry exists or has its last_visit refreshed.
				DBHelper3.getInstance().insertFavouriteUrl(title, url, date);
				YueWebView.addFavouriteShelf();
				if(dropdown_menu != null) 
					dropdown_menu.dismiss();
				MyDialogs.ShowTipDialog(YueWebView.this, 2, "添加到收藏夹成功", 0);
			}
		});
		layout_open_favourite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(YueWebView.this, FavouriteActivity.class);
				intent.putExtra("from", 1);
				// The result comes back in onActivityResult under REQUEST_FAVOURITE carrying the
				// chosen URL.
				startActivityForResult(intent, REQUEST_FAVOURITE);
				overridePendingTransition(R.anim.push_left_in,  
						R.anim.push_left_out);
				if(dropdown_menu != null) 
					dropdown_menu.dismiss();
			}
		});
	}
	
	private void setTitle(String title) {
		if(tilteTv != null) {
			tilteTv.setText(title);
		}
	}
	private void setProbarVisible(boolean visible) {
		if(progressBar != null) {
			if(visible)
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setBtnBackEnable(boolean enable) {
		if(btnBack != null)
			btnBack.setEnabled(enable);
	}
	
	/**
	 * Runs on the main thread and switches on msg.what: 1 sets the title from msg.obj as a String,
	 * 2 shows the progress bar, 3 hides it and records history, and 5 enables the back button and
	 * touches the favourites shelf. Any other code is ignored.
	 */
	private Handler mHander = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String title = (String) msg.obj;
				setTitle(title);
				break;
			case 2:
				setProbarVisible(true);
				break;
			case 3:
				setProbarVisible(false);
				// Images were blocked in initBrowser to speed the first load; the flag makes sure
				// they are unblocked only once.
				if(blockLoadingNetworkImage && mWebView != null) {
					mWebView.getSettings().setBlockNetworkImage(false);
					blockLoadingNetworkImage = false;
				}
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				String title2 = mWebView.getTitle();
				if(Utils.isEmpty(title2)) {
					title2 = "未知";
				}
				String url = mWebView.getUrl();
				// Every message 3 adds a history row, with "未知" as the title when the page has
				// none.
				DBHelper3.getInstance().insertHistoryUrl(title2, url, date);    
				break;
			case 5:
				setBtnBackEnable(true);
				YueWebView.addFavouriteShelf();
				break;
			default:
				break;
			}
		}
	};
	
	
	private void initBrowser() {
		layout_root = (RelativeLayout) findViewById(R.id.root_view);
		if (mWebView == null) {
			mWebView = (WebView) findViewById(R.id.myview);
		}
		// layout_root is set here as well, which means that whenever mWebView is non-null,
		// onDestroy can remove it from layout_root.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setBlockNetworkImage(true);
		blockLoadingNetworkImage = true;
		
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient(mHander, this) {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records the URL before the parent client runs, so the script bridge checks the
				// page that is now loading and not the one before it.
				pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}
		});
		
		mWebView.setWebChromeClient(new MyWebChromeClient(mHander, this));
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setBuiltInZoomControls(true);// 设置支持缩放
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);
		

		// plugins
		if(android.os.Build.VERSION.SDK_INT >= 8) {
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// 允许将表单数据保存
		mWebView.getSettings().setSaveFormData(true);
		// 设置可以运行JavaScript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 允许保存密码
		mWebView.getSettings().setSavePassword(true);
		// 获取webkit默认的useragent
		String ua = mWebView.getSettings().getUserAgentString();
		// Adds a marker to the default user agent, which lets pages tell they are shown inside
		// this app.
		ua += " yuexinba";
		mWebView.getSettings().setUserAgentString(ua);
		mWebView.requestFocus();
		mWebView.setFocusableInTouchMode(true);

		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent,
					final String contentDisposition, final String mimetype,
					final long contentLength) {
				// Each download asks the user first, and only a confirmation starts
				// DownloadService.
				if(isValidUrl(url)) {
					String tip;
					// The URL is decoded only for the prompt text; a malformed percent escape
					// raises IllegalArgumentException, and then the raw URL is shown instead.
					try {
						tip = "是否要下载文件："+URLDecoder.decode(url);
					} catch (IllegalArgumentException e) {
						tip = "是否要下载文件："+url;
					}
					MyDialogs.MyDialogConfirmListener listener = new MyDialogs.MyDialogConfirmListener() {
						public void onConfirm() {
							Intent intent = new Intent(YueWebView.this, DownloadService.class);
							intent.putExtra("which", 3);
							intent.putExtra("url", url);
							// The raw URL is sent as the title, and the file name is taken from
							// the URL by AppUtils.getFileName.
							intent.putExtra("title", url);
							intent.putExtra("mimetype", mimetype);
							intent.putExtra("addshelf", false);
							intent.putExtra("filename", AppUtils.getFileName(url));
							YueWebView.this.startService(intent);
						}
						public void onCancel() {}
					};
					MyDialogs.ShowConfirmDialog(YueWebView.this, tip, "下载", "取消", listener, false, true);
				}
			}
		});
		// Exposed to page scripts as the global object "Android"; its methods run on a WebView
		// thread, not on the main thread.
		mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
	}
	

	public class WebAppInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** The account and the device id are told only to the app's own pages. */
	    private boolean isOwnPage() {
	        String url = pageUrl;
	        // A plain prefix match against Config.HOST_URL; a null page URL or an empty host gives
	        // false, so nothing is disclosed then.
	        return url != null && !TextUtils.isEmpty(Config.HOST_URL) && url.startsWith(Config.HOST_URL);
	    }

	    @JavascriptInterface
	    public String goAccount() {
	        // Pages outside the host get an empty string rather than an error, so their scripts
	        // still receive a value.
	        return isOwnPage() ? AppUtils.getAccount() : "";
	    }
	    
	    @JavascriptInterface
	    public  void login() {
	    	// The cast is valid because the bridge is built with this activity in initBrowser.
	    	SwitchPage.goLoginActivity((Activity)mContext);
	    }
	    @JavascriptInterface
	    public String getDeviceId() {
	    	return isOwnPage() ? Config.getDeviceID() : "";
	    }
	    @JavascriptInterface
	    public int isLogined() {
	    	// Returns 1 or 0 rather than a boolean, and unlike the account it answers for any
	    	// page.
	    	return (AppUtils.isLogined()) ? 1 : 0;
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// The WebView is hidden and detached from layout_root before destroy, so the layout no
			// longer holds a destroyed view.
			mWebView.setVisibility(View.GONE);
			layout_root.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.freeMemory();
			mWebView.destroy();
		}
	}

	private boolean parserIntentData() {
		boolean ret = true;
		Intent intent = getIntent();
		// The URL is read under the key held in the static field URL.
		mUrl = intent.getStringExtra(URL);
		if(!isValidUrl(mUrl)) {	
			MyDialogs.ShowTipDialog(this, 2, getResources().getString(R.string.invalid_url), 0);
			finish();
			ret = false;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode ==RESULT_OK) {
			switch(requestCode) {
			case REQUEST_FAVOURITE:
				// Only runs for RESULT_OK; the favourites screen is expected to put the URL under
				// the same URL key, and it is loaded without the extra headers.
				Bundle bundle = data.getExtras();
				String url = bundle.getString(URL);
				if(mWebView != null) {
					mWebView.loadUrl(url);
				}
				break;
			default:
				break;
			}
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Consumes the back key whenever a WebView exists; any other key returns false here
		// without calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				// After going back, the back button stays enabled only if further history remains.
				setBtnBackEnable(mWebView.canGoBack());
			} else {
				setBtnBackEnable(false);
				finish();
				overridePendingTransition(R.anim.push_right_in,  
						R.anim.push_right_out);
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns false only when Uri.parse throws; the parsed result itself is not used.
	 */
	private boolean isValidUrl(String url) {
		boolean ret = true;
		try {
			Uri uri = Uri.parse(url);
		}catch(Exception e) {
			ret = false;
		}
		return ret;
	}
	/**
	 * Keeps a single shelf row with bookid "fav0001" for web favourites. The first call inserts it
	 * with fixed fields, and any later call only updates last_visit to the current "yyyy-MM-dd
	 * HH:mm:ss" time.
	 */
	public static void addFavouriteShelf() {
		String bookid = "fav0001";
		if(!DBHelper.getInstance().isExistBook(bookid)) {
			ContentValues values = new ContentValues();
			// Marks the row with external value 5, and cover_url reuses the book id.
			values.put("external", 5);
			values.put("bookid", bookid);
			values.put("name", "网页收藏夹");
			values.put("author", "");
	        values.put("cover_url", "fav0001");
			values.put("cur_pos", 0);
			values.put("txtnum", 1);
			values.put("update_flag", 0);
			values.put("downloaded", 1);
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String date = sDateFormat.format(new Date());
	        values.put("last_visit", date);
	        DBHelper.getInstance().insertShelf(values); 
		} else {
			ContentValues values = new ContentValues();
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String date = sDateFormat.format(new Date());
	        values.put("last_visit", date);
	        DBHelper.getInstance().updateShelf(bookid, values);  
		}
	}
}
