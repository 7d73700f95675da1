/*
 * Runs the app's main screen: a splash image split into two halves that slide apart when the open
 * control fires, followed by four bottom tabs for the shelf, the bookstore pager, messages and
 * contacts, and settings. Almost all sequencing goes through uiHandler message codes, and
 * background work runs on ThreadPoolUtils and posts results back to main-thread handlers. onCreate
 * decodes the splash and posts code 2 (delayInit), which builds the shelf and bookstore tabs and
 * registers the broadcast receiver. open() animates the splash away and leads, through code 4, to
 * openInit, which builds the messages and settings tabs once and schedules the update check, ads,
 * notification and storage check. The contact list is filled into contact_list_temp by workers
 * under lock and copied into contact_list on the main thread, and quitting replays the splash
 * closed before closeApp and onDestroy.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.fima.glowpadview.GlowPadView;
import com.jallatix.android.JallaTixManager;
import com.garrenor.ad.AdwoFocusAdManager;
import com.garrenor.ad.JallatixNativeAdManager;
import com.garrenor.ad.MyAdManager;
import com.garrenor.data.AppUpdateItem;
import com.garrenor.data.DataManager;
import com.garrenor.data.FindItem;
import com.garrenor.data.FlashScreenItem;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AndroidUtils;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.CacheUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.MtaReporter;
import com.garrenor.lib.NetExceptionListener;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.TextUpdateManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.share.WBLoginManager;
import com.garrenor.ui.CusViewPager;
import com.garrenor.ui.FullAdView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.MyDialogs.MyDialogConfirmListener;
import com.garrenor.ui.PullToRefreshSimpleListView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.circle.CircleMsgManager;
import com.garrenor.yuexinba.download.DownloadService;
import com.garrenor.yuexinba.login.LoginManager;
import com.garrenor.yuexinba.message.ChatDialogUtils;
import com.garrenor.yuexinba.message.ChatMsgTask;
import com.garrenor.yuexinba.message.ContactItem;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.message.MessageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab state uses one pattern for both bars: a static highlight tagged "first" sits inside the
 * selected tab until the first click, when it is swapped for a free-moving copy tagged "move" that
 * is then translated between tabs.
 */
public class Main extends CommonActivity
{
	/**
	 * These are what-codes for mesUiHandler only. updateContactList sends the VISIBLE variants
	 * with the unread count in arg1, and the HIDE variants with no arguments.
	 */
	private static final int BAGE_UNREAD_VISIBLE = 2;
	private static final int BAGE_UNREAD_HIDE = 3;
	private static final int BAMEI_UNREAD_VISIBLE = 4;
	private static final int BAMEI_UNREAD_HIDE = 5;
	private static final int CONTACT_SHOW = 7;
	/**
	 * These are ad space ids passed to MyAdManager.requestAdWhich. getFullAdVisible's listener
	 * tells the two results apart by comparing the returned spaceId against them.
	 */
	private static final String MainFullAd_OPEN = "40001";
	private static final String MainFullAd_CLOSE = "40002";
	/**
	 * Set to the activity itself in onCreate and exposed through getContext(), so it stays null
	 * until the first onCreate runs.
	 */
	private static Context mContext = null;
	/**
	 * Read from the display metrics in onCreate. They give the size the splash image is scaled to
	 * and half of each one's width for the slide distance of the open and close animations.
	 */
	private int winWidth,winHeight;
	private RelativeLayout layout_bottom_tab1 = null,layout_bottom_tab2 = null,layout_bottom_tab3 = null,layout_bottom_tab4 = null;
	private ImageView iv_bottom_tab1 = null,iv_bottom_tab2 = null,iv_bottom_tab3 = null,iv_bottom_tab4 = null;
	private ImageView mesTip_iv = null;
	private FrameLayout framelayout1 = null,framelayout2 = null,framelayout3 = null,framelayout4 = null;
	/**
	 * Starts as a 1-based tab index. InitBottomTab rewrites it to the R.id of the selected tab's
	 * icon, and from then on every comparison is against those ids.
	 */
	private int current_bottom_frame = 1;
	private RelativeLayout layout_main_bottom = null;
	/**
	 * firstLeft_bottom is the x position where the moving highlight was first placed.
	 * startLeft_bottom is its current translation offset from there, so each new animation starts
	 * where the last one ended.
	 */
	private int firstLeft_bottom,startLeft_bottom;
	private int select_width,select_width_bottom,select_height,select_height_bottom;
	/**
	 * Becomes true on the first tap of the bookstore tab, so the delayed recommend-data load (code
	 * 17) is posted only once per activity.
	 */
	private boolean b_shucheng_hit = false;

	private ImageView first;
	private RelativeLayout layout_bookstore_root = null,layout_bookstore_tab1 = null,layout_bookstore_tab2 = null,layout_bookstore_tab3 = null,layout_bookstore_tab4 = null;
	private ImageView iv_bookstore_tab1 = null,iv_bookstore_tab2 = null,iv_bookstore_tab3 = null,iv_bookstore_tab4 = null;
	private int firstLeft,startLeft;
	/**
	 * Works like current_bottom_frame for the bookstore's top tabs: a 1-based index until
	 * InitShuchengUI replaces it with an icon id.
	 */
	private int current = 1;
	private CusViewPager viewPager;
	private RecommendView recommendView;
	private RankView rankView;
	private LastBookView lastBookView;
	private AllCategoryView allCategoryView;
	/**
	 * The order of this list defines the pager positions: 0 recommend, 1 last book, 2 rank, 3 all
	 * categories. ChangeTab, the top-tab click listener and onPageSelected all hard-code that
	 * mapping.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	private String str_bage_motto = null;
	private String str_bamei_motto = null;
	private String str_bage_name = null;
	private String str_bamei_name = null;
	private int bage_avatar = 1;
	private int bamei_avatar = 1;
	private String str_bage_avatar_url = null;
	private String str_bamei_avatar_url = null;
	private SharedPreferences YuexinInfo = null;
	private ListView lastContactView = null;
	private LinearLayout layout_un_contact = null;
	private TextView un_contact_tv = null;
	private Button btn_login_chat = null;
	private LastContactViewAdapter lastadapter = null;
	/**
	 * Backs the contact adapter and is changed only on the main thread, inside mesUiHandler's
	 * CONTACT_SHOW case and the list click handlers.
	 */
	private ArrayList<ContactItem> contact_list  = null;
	/**
	 * Filled by worker threads in updateContactList and cleared in handler_clear_last_contact,
	 * always while holding lock. It is only copied into contact_list, never shown directly.
	 */
	private ArrayList<ContactItem> contact_list_temp = null;
	private LinearLayout layout_bage_unread = null,layout_bamei_unread = null;
	private ImageView avatar_bage_iv2 = null,avatar_bamei_iv2 = null;
	private TextView name_bage_tv2 = null,name_bamei_tv2 = null;
	private TextView motto_bage_tv2 = null,motto_bamei_tv2 = null;
	private ImageView new_thing_tip_iv =  null;
	private ImageView content_iv,cover_iv;
	private RelativeLayout layoutFlash = null;
	private ImageView imageview1,imageview2;
	private TextView flash_tv_bottom = null;
	private TextView flash_tv_top = null;
	private LinearLayout layout_last_contact_title;
	private View space_title_view;
	private SmilesTextView newThingTipsTv,friendTipsTv;
	/**
	 * Set by openInit and cleared by closeAdShow. While it is false the back key finishes the
	 * activity immediately instead of asking first.
	 */
	private boolean opened = false;
	/**
	 * Set when the splash starts opening, so a splash image that arrives late from
	 * getFlashScreenData is no longer applied.
	 */
	private boolean open_btn_hit = false;
    /**
     * Set once quitting is confirmed. It suppresses the update dialog and server notifications and
     * makes the back key ignore further presses.
     */
    private boolean close_btn_hit = false;
    /**
     * True while the quit dialog is up, so ShowVerUpdateDlg does not stack an update prompt on top
     * of it.
     */
    private boolean quit_dlg_show = false;
 
	private RelativeLayout layout_contain;
	private ShelfView shelfView;
	private MyMainBroadcastReciver pageReciver = null;
	/**
	 * The shelf position of the book being opened, taken from the open broadcast. It is reused to
	 * animate the book back to the same spot on close.
	 */
	private int topMargin = 0,leftMargin = 0;
	private FrameLayout layout_main_root = null;
	/**
	 * The splash image file path that onCreate tried to load. getFlashScreenData compares it with
	 * the newly fetched path to decide whether to swap the image right away.
	 */
	private String path = null;
	private GlowPadView mGlowPadView;
	private ImageButton btnOpen;
	/**
	 * True from the book-open broadcast until sendClosePageBroadcast runs. The back key is ignored
	 * in between so a quit cannot start mid-animation.
	 */
	private boolean book_opening = false;
	/**
	 * Static, so the value chosen for the close ad space lasts across instances. It is written by
	 * the ad result listener and read by closeAdShow.
	 */
	private static int mainFullAdCloseWhich = 0;
	/**
	 * Guards contact_list_temp between the worker threads that fill it and the main-thread
	 * handlers that copy or clear it.
	 */
	private Object lock = new Object();
	/**
	 * True when the bundled splash drawables are showing. This lets a freshly fetched splash image
	 * replace them immediately.
	 */
	private boolean showDefault = false;
	/**
	 * Created during activity construction on the main thread, so every case runs on the main
	 * looper. Worker threads send it codes to get UI work done, usually with data in obj and a
	 * flag in arg1.
	 */
	private Handler uiHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
  			   // Code 2 is posted 200 ms after onCreate, so delayInit runs once the splash content
  			   // view has been set.
  			   case 2:	
  				   delayInit();
  				   break;
				case 1:
					open();
					break;
				// This is a fallback fired 1300 ms after open(). It only acts if the slide
				// animation's end callback has not already hidden the splash, and both paths send
				// code 4, whose openInit runs only once.
				case 3:					
				{					
					if(layoutFlash.getVisibility() != View.GONE)
					{
						layoutFlash.setVisibility(View.GONE);
						uiHandler.sendEmptyMessage(4);					
					}
				}
				    break;
  				   
				case 4:
				{
					openInit();
				}
				   break;
				
				case 5:
				{
					 getFlashScreenData();
				}
				 break;
				
				// Sent by the getFlashScreenData worker with the decoded bitmap in obj. The motto
				// text, colour and position are read back from AppUtils, which the worker wrote
				// before posting.
				case 6:	
			    {
			        Bitmap bitmap = (Bitmap)msg.obj;
				    String content = AppUtils.getFlashScreenMottoContent();
				    String color = AppUtils.getFlashScreenMottoColor();
				    int pos = AppUtils.getFlashScreenMottoPos();
				    updateFlashScreen(bitmap,content,color,pos);
			    }
				  break;
				
				case 7:
				  MyDialogs.ShowTipDialog(mContext,1, R.string.update_check_failed,0);
				break;
				
				// This is the result of updateCheck. arg1 is 1 only for a check the user started,
				// so the "already latest" tip appears only then and stays silent for automatic
				// checks.
				case 8:
				{
					AppUpdateItem appUpdateItem = (AppUpdateItem)msg.obj;
					boolean ret = false;
					final int openLastTip = msg.arg1;
					if(appUpdateItem != null)
					{
						ret = appUpdateItem.isHasUpdate();				
						if(ret && !TextUtils.isEmpty(appUpdateItem.getFeature()) 
								&& !TextUtils.isEmpty(appUpdateItem.getDownloadUrl()))
						{
							ShowVerUpdateDlg(appUpdateItem.getFeature(),appUpdateItem.getDownloadUrl());	
						}else
						{
							if(openLastTip == 1)
							{
								MyDialogs.ShowTipDialog(mContext,1, R.string.update_check_last,0);
							}
							
						}
					}	
   				}
				  break;
				  
				case 9:
					hideWaitDlg();
					break;
					
				// openInit schedules this with arg1 = 1, which becomes isAutoCheck = true.
				// quitTipDialog removes it if it is still pending when the user quits.
				case 10:
					updateCheck(msg.arg1 == 1, null);
					break;
			
				case 11:
				  getFullAdVisible();
				break;		
				
				case 12:
				{
					 getNotification();
				}
				break;
			
				case 13:
				{
					externalMemoryCheck();
				}
				break;
				
				case 14:
					sendClosePageBroadcast();
				  break;
				  
				case 15:
					showTabUnread();
					break;
				  
				  
				case 16:
					hideTabUnread();
				  break;
			
				case 17:
					 initBookStore();
			     break;
			
				case 18:
					 recommendMoreClick();
			     break;
			     
				// Shows a tip whose text is in obj. arg1 == 1 passes 1 instead of 0 as the last
				// ShowTipDialog argument, and the network-exception listener leaves arg1 at 0.
				case 19:
					String message = (String)msg.obj;
					if(!TextUtils.isEmpty(message))
					{
						int islong = msg.arg1;
						int curtime = 0;
						if(islong == 1)
						{
							curtime = 1;
						}
						MyDialogs.ShowTipDialog(Main.this,1,message,curtime);
					
					}
					break;
									    
				case 23:
				{
					String notification = (String)msg.obj;
					int type = msg.arg1;
					showNotification(notification,type);
				}	
				    break;
				    
				case 24:
				{
					launchDataReport();
				}
				    break;
				  
				case 25:
					closeApp();	  
				  break;
				 
				case 26:
					closeAdShow();
				  break;
				  
				case 29:
					updatePersonInfo();
					break;
					
				// Sent after updatePersonInfo has stored the profile, so the settings page can
				// reload its avatar. It is skipped if InitSet has not created the page yet.
				case 28:
					if(settingView != null)
					{
						settingView.updateAvatar();
					}
					break;
				   
			}
		}
	};

	/**
	 * Shows the splash as fast as possible: a downloaded image if one decodes, otherwise the
	 * bundled left and right halves. Everything else is deferred to delayInit through code 2.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;

		CrashHandler.initRestartIntent(this);

		setContentView(R.layout.main);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		winWidth = dm.widthPixels;
		winHeight = dm.heightPixels;		

		// This preferences file caches the bage and bamei profiles, the last day a login bonus was
		// granted ("preday") and a login_state flag.
		YuexinInfo = getSharedPreferences("yuexininfo",0);
		layoutFlash = (RelativeLayout) findViewById(R.id.flash);
		imageview1 = (ImageView) findViewById(R.id.imageView1);
		imageview2 = (ImageView) findViewById(R.id.imageView2);
		flash_tv_bottom = (TextView) findViewById(R.id.flash_tv_bottom);
		flash_tv_top = (TextView) findViewById(R.id.flash_tv_top);
		
		// ARGB_8888 keeps full colour for the splash. The purgeable and input-shareable flags let
		// older platforms reclaim the decoded pixel memory.
		BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inInputShareable = true;
        opt.inPurgeable = true;
       
        boolean error = false;
        // The path saved by the previous launch's getFlashScreenData. If it is null or the file
        // cannot be opened, is stays null and the bundled halves are used.
        path = AppUtils.getFlashScreenPath();
        InputStream is = null;
        boolean internal = true;
        if(path != null)
        {         
            try 
            {
		            is = new FileInputStream(path);
		            internal = false;
            } catch (FileNotFoundException e) 
            {
            	
            }         	
        }
        
        try
        {
	        // internal stays true unless the FileInputStream opened, so any missing or unreadable
	        // file falls to the bundled drawables.
	        if(internal || is == null)
	        { 	        		        	
		      imageview1.setBackgroundResource(R.drawable.flash_left);
		      imageview2.setBackgroundResource(R.drawable.flash_right);		
		      showDefault = true;
	        }else
	        {	
		     // showFlashScreen returns false for a null bitmap (decode failure) or when scaling
		     // throws. Either case sets error and drops to the bundled fallback below.
		     Bitmap bitmapOrg = BitmapFactory.decodeStream(is, null, opt);		      
		     if(!showFlashScreen(bitmapOrg,AppUtils.getFlashScreenMottoContent(),AppUtils.getFlashScreenMottoColor(),AppUtils.getFlashScreenMottoPos()))				    	  
		     {
		    	  error = true;
		     }	    	 
			     
	        }
         } catch (Exception e)
        {
        	 error = true;	
        }catch (OutOfMemoryError e) 
        {
        	// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. A GC is
        	// requested before falling back.
        	System.gc();		  
        	error = true;
		}
        // The stream is closed on every path after decoding, whether decoding succeeded or failed,
        // and close errors are ignored.
        if(is != null)
        {
        	try
        	{
        		is.close();
        	} catch (Exception e)
        	{
        		
        	}
        }
        
        
         // If even the bundled drawables run out of memory, the splash is opened on its own after
         // 600 ms (code 1) so the user is not stuck on a blank screen.
         if(error)
         {
        	 try
        	 {
	        	 imageview1.setBackgroundResource(R.drawable.flash_left);
			     imageview2.setBackgroundResource(R.drawable.flash_right);	
			     showDefault = true;
        	  }catch (OutOfMemoryError e) 
        	  {
        		  uiHandler.sendEmptyMessageDelayed(1, 600);
        	  }
		  
         }	           
		 
		 uiHandler.sendEmptyMessageDelayed(2, 200);	    	   
		
    }
	private AlertDialog wait_dialog;
	
	/**
	 * Dismisses only a dialog that exists, is showing and belongs to a live activity. Any
	 * exception from dismiss is swallowed.
	 */
	private void hideWaitDlg()
	{
		if (wait_dialog != null
				&& wait_dialog.isShowing() && !isFinishing()) 
		{
			try
			{
				wait_dialog.dismiss();
			}catch (Throwable e) 
			{
				
			}
		}
	}
	
	/**
	 * Requires wait_dialog, which delayInit creates. show() must come before setContentView on the
	 * window, because the dialog installs its own content when first shown and would replace a
	 * layout set earlier.
	 */
	private void showWaitDlg(String tip)
	{
		wait_dialog.show();
		wait_dialog.setCanceledOnTouchOutside(false);
		Window window = wait_dialog.getWindow();
		window.setContentView(R.layout.toast_login_style);
		TextView tip_tv = (TextView)window.findViewById(R.id.tv_tip);
		tip_tv.setText(tip);
	}
	
	/**
	 * Runs 200 ms after onCreate. It sets up the SDKs, database and login tokens, then builds the
	 * shelf and bookstore tabs, the open control and the broadcast receiver, and starts the
	 * splash-data fetch. The messages and settings tabs wait until openInit.
	 */
	private void delayInit()
	{
		YueApplication.delayInit();
		
        QQLoginManager.check();
        WBLoginManager.checkToken();
        
        // The ad SDK is set up only when the remote config flag is 1 (default 0). Any failure
        // during its setup is ignored.
        int jallatix_state = AppConfig.getConfig("app_recommend_jallatix_state_new",0);
        if(jallatix_state == 1)
        {
        	try
        	{
                JallaTixManager.getInstance().initJallaTixManager(this, MyAdManager.getJallatixPublishID());
                
            }catch (Throwable e) 
        	{
				
			}
        }      
        MtaReporter.init(mContext);
        DBHelper.getInstance();
		// Created here, so showWaitDlg must not run before delayInit. In practice it is reached
		// only from the settings page, which openInit builds later.
		wait_dialog = new AlertDialog.Builder(mContext).create(); 
        
        // Both lists are allocated here. updateContactList and the contact handlers assume they
        // are non-null.
        contact_list = new ArrayList<ContactItem>();
        contact_list_temp = new ArrayList<ContactItem>();
		
		layout_main_root = (FrameLayout) findViewById(R.id.layout_main_root);
		
		// A tap anywhere on the splash also opens it, in addition to the glow pad or the button.
		layoutFlash.setOnClickListener(new OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				open();				
			}
		});
		layout_contain = (RelativeLayout) findViewById(R.id.bookshelf_container);
		content_iv = (ImageView)findViewById(R.id.content_iv);
		cover_iv  = (ImageView)findViewById(R.id.cover_iv);

		InitBottomTab();
		InitShelf();
			
		InitShuchengUI();
		
        // One receiver handles both the login notice and the shelf's book open/close notices.
        // onDestroy unregisters it.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.action.logined.broadcast");
		intentfilter.addAction("com.shelf.action.page.open_close");
        pageReciver = new MyMainBroadcastReciver();
        registerReceiver(pageReciver, intentfilter);
        
        Config.statusBarHeight = AppUtils.getStatusBarHeight(mContext);
		
        // Code 5 starts the background fetch of the splash image and motto. It mostly prepares the
        // next launch, and also updates the current splash when the conditions in
        // getFlashScreenData hold.
        uiHandler.sendEmptyMessage(5);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);     
        boolean hasGlow = false;       
        // The glow pad is used only on Honeycomb or later and when config "open_btn_new" is 1 (the
        // default). If inflation throws, hasGlow stays false and the plain button below is used.
        if(AndroidUtils.hasHoneycomb() && AppConfig.getConfig("open_btn_new", 1) == 1)
        {
	        try
	        {
	            mGlowPadView = (GlowPadView) getLayoutInflater().inflate(R.layout.open_btn_layout, null);		            
		        mGlowPadView.setOnTriggerListener(new GlowPadView.OnTriggerListener() 
			    {
					@Override
					public void onTrigger(View v, int target) 
					{
						
					}
	
					@Override
					public void onReleased(View v, int handle) 
					{
						if(mGlowPadView != null)
						{
							mGlowPadView.ping();
						}
					}
	
					@Override
					public void onGrabbedStateChange(View v, int handle) 
					{	
						
					}
	
					@Override
					public void onGrabbed(View v, int handle) 
					{
						
					}
	
					// open() fires when the pad finishes its final animation, not in onTrigger.
					// onReleased only re-pings the pad so it keeps inviting a drag.
					@Override
					public void onFinishFinalAnimation() 
					{
				       open();	
					}
				});
		        layoutFlash.addView(mGlowPadView,params);
		        hasGlow = true;
			} catch (Exception e) 
			{
				
			} 
         	
		} 
        // This fallback button is 120 dp square and partly transparent (alpha 170 of 255). It
        // vibrates with the pattern wait 10 ms then buzz 60 ms, with -1 meaning no repeat, before
        // opening.
        if(!hasGlow) 
        {
        	btnOpen = new ImageButton(this);
	        params.width = AppUtils.dip2px(mContext,120);       
	        params.height = AppUtils.dip2px(mContext,120); 
	        btnOpen.setBackgroundResource(R.drawable.selector_open_btn);
	        btnOpen.setOnClickListener(new OnClickListener() 
	        {	
				 @Override
				public void onClick(View arg0) 
				{
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				    long[] pattern = {10, 60};
				    vibrator.vibrate(pattern,-1); 
					
					open();
				}
			});
	       
	        btnOpen.getBackground().setAlpha(170);
	        layoutFlash.addView(btnOpen,params);
        }
         
	}
	
	/**
	 * isOpen makes open() run its animation only once, and init does the same for openInit.
	 */
	private boolean isOpen = false;
	private boolean init = false;
	/**
	 * Slides the two splash halves off-screen, left and right by half the screen width each, over
	 * 1100 ms. It removes the open controls, hides the motto text and may stop the glow pad.
	 * openInit is requested from the animation end callback and again by the 1300 ms fallback code
	 * 3.
	 */
	private void open()
	{
		if(!isOpen)
		{
			isOpen = true;
			Animation amLeft = new TranslateAnimation(0, -winWidth / 2, 0, 0);
			amLeft.setDuration(1100);
	        Animation amRight = new TranslateAnimation(0, winWidth / 2, 0,0);
	        amRight.setDuration(1100);	 
	        amRight.setAnimationListener(new Animation.AnimationListener() 
			{
				
				@Override
				public void onAnimationStart(Animation animation) 
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) 
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) 
				{		 
					 // Hiding the splash and sending code 4 here means the tabs become usable as
					 // soon as the slide finishes. The delayed code 3 sees GONE and does nothing.
					 layoutFlash.setVisibility(View.GONE); 
					 uiHandler.sendEmptyMessage(4);				     
				}
			});
	        open_btn_hit = true;
	        if(mGlowPadView != null)
	        {
	        	mGlowPadView.setVisibility(View.GONE);
	        }
	       
	        // The button is fully removed and dropped. The glow pad is only hidden, and is stopped
	        // and released below only when the config allows it.
	        if(btnOpen != null)
	        {
	    	    btnOpen.setVisibility(View.GONE);
	    	    layoutFlash.removeView(btnOpen);
	    	    btnOpen = null;
	        }
		   
	        flash_tv_bottom.setVisibility(View.GONE);
	        flash_tv_top.setVisibility(View.GONE);
	        imageview1.setAnimation(amLeft);
	        imageview2.setAnimation(amRight);
		    amLeft.start();
		    amRight.start();
		    
		    // Config "release_open_resource" defaults to 1. When set, the glow pad's animation is
		    // stopped and the field is nulled, so later code skips it.
		    int release_open_res_state  = AppConfig.getConfig("release_open_resource", 1);		       
	        if(release_open_res_state == 1 && mGlowPadView != null)
		    {  	
	        	mGlowPadView.stop();
	        	mGlowPadView = null;
		    }

	        uiHandler.sendEmptyMessageDelayed(3, 1300);
		    	
		}
		
	}
	
	/**
	 * Installs the result listener before requesting, so both callbacks are caught. For the open
	 * space, which 2 and 3 show full-screen ads of different kinds and 1 does nothing. For the
	 * close space the value is only stored for closeAdShow.
	 */
	private void getFullAdVisible()
	{
	    MyAdManager adManager = MyAdManager.getInstance();
	    
	    adManager.setAdResultListener(new MyAdManager.AdResultListener() 
	    {	
			@Override
			public void onSuccess(String spaceId, int which) 
			{ 
				if(spaceId.equals(MainFullAd_OPEN))
				{	
					 if(which == 1)
					 {
						
					 }else if(which == 2)
					 {
						 FullAdView.ShowAdwoView(Main.this, layout_main_root);
					 }else if(which == 3)
					 {
						 FullAdView.showAdJallatix(Main.this);
					 }
				}else if(spaceId.equals(MainFullAd_CLOSE))
				{
					mainFullAdCloseWhich = which;
				}
			}
			
			@Override
			public void onFailed(String spaceId, int error) 
			{
				
			}
		});
		
		adManager.requestAdWhich(MainFullAd_OPEN);
		adManager.requestAdWhich(MainFullAd_CLOSE);
	}
	
	/**
	 * Runs as code 14, 1000 ms after a book-close broadcast, once the 900 ms close animation has
	 * finished. It hides the animation overlay and tells the shelf (which = 0) that the page is
	 * closed.
	 */
	private void sendClosePageBroadcast()
	{
		book_opening = false;
		layout_contain.setVisibility(View.INVISIBLE);
        Intent intent = new Intent();
        intent.setAction("com.shelf.action.update.broadcast");  
        intent.putExtra("which", 0); 
        mContext.sendBroadcast(intent);
	}
	
	/**
	 * Runs once, after the splash has gone. It builds the messages and settings tabs, marks the
	 * screen opened for the back key, then posts one task that decides which timed startup checks
	 * to schedule.
	 */
	private void openInit()
	{
		 if(!init)
		 {
			 init = true;
		     InitShuyou();
		     InitSet();
		     opened = true;
		     uiHandler.post(new Runnable() 
		     {	
				@Override
				public void run() 
				{
					 // When TextUpdateManager.update returns true, the automatic update check, the
					 // full-screen ads and the server notification are all skipped for this
					 // launch. The launched flag and the storage check are always set up.
					 boolean ret = TextUpdateManager.update(Main.this);
					 if(!ret)
					 {
				         Message msg = uiHandler.obtainMessage(10);
				         msg.arg1 = 1;
					 
				         // Timeline from this point: full-screen ads at 5 s and the notification
				         // at 10 s (both only when this is not the first launch), the automatic
				         // update check at 8 s, and the storage check at 15 s.
				         uiHandler.sendMessageDelayed(msg, 8000);
					     if(!AppUtils.isFirstLaunch(mContext))
					     {
							uiHandler.sendEmptyMessageDelayed(11,5000);						
							uiHandler.sendEmptyMessageDelayed(12,10000);
		
					     }
					 }
					 // Marked after isFirstLaunch has been read above, so the first launch skips
					 // ads and notifications and later launches get them.
					 AppUtils.setAppLaunched(mContext);
					 uiHandler.sendEmptyMessageDelayed(13, 15000);
					     
				}
			});
		     

		 }
	
	}
	
	/**
	 * Fetches the current splash settings on a worker and stores the image URL, its local path,
	 * and the motto text, colour and position for the next onCreate. It downloads the image and,
	 * when needed, sends it to the UI as code 6.
	 */
	private void getFlashScreenData()
	{
		ThreadPoolUtils.execute(new Runnable()
        {							
			@Override
			public void run() 
			{
				FlashScreenItem item = DataManager.sycGetFlashScreenData();
				if(item != null)
				{
					AppUtils.setSplashImgUrl(item.getImgUrl());
					String imgpath = FileUtils.getTempPath(item.getImgUrl());
					AppUtils.setFlashScreenPath(imgpath);
					AppUtils.setFlashScreenMottoColor(item.getMottoColor());
				    AppUtils.setFlashScreenMottoContent(item.getMotto());
				    AppUtils.setFlashScreenMottoPos(item.getMottoPos());	
	
					Bitmap bitmap  = ImageDownLoader.getInstance().sycLoadImage(item.getImgUrl());
						
					// && binds tighter than ||, so the image is applied when the defaults are
					// showing, or when the stored path differs from the new one. For example
					// "/x/a.jpg" against "/x/b.jpg" applies it, while equal paths mean the same
					// image is already up.
					if(bitmap != null && (showDefault || path != null && imgpath != null && !path.equals(imgpath)))
					{
						 Message msg = uiHandler.obtainMessage(6);
					     msg.obj = bitmap;	
					     msg.sendToTarget();	
					     
					     PhotoUtils.fileScan(imgpath);
					}
				 }
				
			}
        });
		
	}
	
	/**
	 * Stretches the image to exactly winWidth by winHeight, ignoring its aspect ratio, and splits
	 * it into the two halves that open() slides apart. It returns true only when both halves were
	 * installed.
	 */
	private boolean showFlashScreen(Bitmap bitmapOrg,String content,String colorString,int pos)
	{
		boolean ret = false;
		if(bitmapOrg != null)
		{
			int imgWidth = bitmapOrg.getWidth();
			int imgHeight = bitmapOrg.getHeight();
			// For example, a 1080x1920 image on a 720x1280 screen gives a scale of 0.667 on both
			// axes. The full bitmap becomes 720x1280 and each half 360x1280. Odd widths lose the
			// last column to the integer halving.
			float scaleWidth = ((float)winWidth) / imgWidth;
			float scaleHeight = ((float)winHeight) / imgHeight;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			try 
			{
				 Bitmap bitmapFull = Bitmap.createBitmap(bitmapOrg,0,0, imgWidth, imgHeight,matrix,true);    
			     Bitmap bitmapLeft = Bitmap.createBitmap(bitmapFull,0,0,winWidth / 2, winHeight);
			     Bitmap bitmapRight = Bitmap.createBitmap(bitmapFull,winWidth / 2, 0,winWidth / 2,winHeight);  
			     
			     BitmapDrawable bitmapDrawableLeft = new BitmapDrawable(bitmapLeft);
			     BitmapDrawable bitmapDrawableRight = new BitmapDrawable(bitmapRight);
			     
			     imageview1.setBackgroundDrawable(bitmapDrawableLeft);
				 imageview2.setBackgroundDrawable(bitmapDrawableRight);
				 // The full and original bitmaps are recycled once the halves are cut. Only the
				 // two half bitmaps stay alive, held by the background drawables.
				 if(!bitmapFull.isRecycled())
				 {
					 bitmapFull.recycle();
				 }

				 if(!bitmapOrg.isRecycled())
				 {
					 bitmapOrg.recycle();
				 }
				  
				 flash_tv_bottom.setVisibility(View.GONE);
				 flash_tv_top.setVisibility(View.GONE);
				 
				 // Line breaks are removed so the motto stays on one line. Position 0 uses the
				 // bottom text view and any other value the top one, and a colour that
				 // Color.parseColor rejects leaves the default colour in place.
				 if(content != null)
				 {
					content = content.replaceAll("\n", ""); 
					content = content.replaceAll("\r", "");
					if(pos == 0)
					{
						flash_tv_bottom.setVisibility(View.VISIBLE);
						flash_tv_bottom.setText(content);
					}else
					{
						flash_tv_top.setVisibility(View.VISIBLE);
						flash_tv_top.setText(content);
					}
					 
				    if(!TextUtils.isEmpty(colorString))
				    {
				    	 try 
				    	 {
					    	 int color = Color.parseColor(colorString);
					         flash_tv_top.setTextColor(color);
					         flash_tv_bottom.setTextColor(color);
				    	 } catch (Throwable e) 
				    	 {
							
				    	 }
				     }
						
				 }

				 ret = true;
				      
			} catch (OutOfMemoryError e) 
			{
				System.gc();								
			} catch (Exception e)
			{
					  
			}
			     
		}
		
		return ret;
	}
	
	/**
	 * Does nothing once the open control has been hit, because the halves are already animating
	 * out. A late download then only takes effect on the next launch.
	 */
	private void updateFlashScreen(Bitmap bitmapOrg,String content,String colorString,int pos)
	{
		if(open_btn_hit)
		{
			return;
		}
		
		showFlashScreen(bitmapOrg,content,colorString,pos);		
	}
	
	/**
	 * Finds the four tab containers and icons, wires them to one shared listener, and places the
	 * static highlight "first" inside the initial tab (tab 1). It then turns current_bottom_frame
	 * into that tab's icon id.
	 */
	private void InitBottomTab()
	{
		framelayout1 = (FrameLayout)findViewById(R.id.frame_shujia);
		framelayout2 = (FrameLayout)findViewById(R.id.frame_shucheng);
		framelayout3 = (FrameLayout)findViewById(R.id.frame_shuyou);
		framelayout4 = (FrameLayout)findViewById(R.id.frame_set);
		layout_main_bottom = (RelativeLayout)findViewById(R.id.layout_main_bottom);
		layout_bottom_tab1 = (RelativeLayout)findViewById(R.id.layout_bottom_tab1);
		layout_bottom_tab2 = (RelativeLayout)findViewById(R.id.layout_bottom_tab2);
		layout_bottom_tab3 = (RelativeLayout)findViewById(R.id.layout_bottom_tab3);
		layout_bottom_tab4 = (RelativeLayout)findViewById(R.id.layout_bottom_tab4);
		
		iv_bottom_tab1 = (ImageView)findViewById(R.id.iv_bottom_tab1);
		iv_bottom_tab2 = (ImageView)findViewById(R.id.iv_bottom_tab2);
		iv_bottom_tab3 = (ImageView)findViewById(R.id.iv_bottom_tab3);
		iv_bottom_tab4 = (ImageView)findViewById(R.id.iv_bottom_tab4);
		
		layout_bottom_tab1.setOnClickListener(onBottomTabClickListener);
		layout_bottom_tab2.setOnClickListener(onBottomTabClickListener);
		layout_bottom_tab3.setOnClickListener(onBottomTabClickListener);
		layout_bottom_tab4.setOnClickListener(onBottomTabClickListener);
		
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1,-1);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL,12);
		ImageView first = new ImageView(this);
		first.setTag("first");
		first.setImageResource(R.drawable.bottombar_select);
		
		// Maps the 1-based index to a container and to the icon id that all later tab comparisons
		// use.
		switch (current_bottom_frame) 
		{
		case 1:
			layout_bottom_tab1.addView(first,rl);
			layout_bottom_tab1.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab1;
			break;
		case 2:
			layout_bottom_tab2.addView(first,rl);
			layout_bottom_tab2.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab2;
			break;
		case 3:
			layout_bottom_tab3.addView(first,rl);
			layout_bottom_tab3.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab3;
			break;
		case 4:
			layout_bottom_tab4.addView(first,rl);
			layout_bottom_tab4.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab4;
			break;
		default:
			break;
		}
		
	}

	/**
	 * Shows the small unread dot on the messages tab. Code 15 calls it, and code 16 calls
	 * hideTabUnread.
	 */
	private void showTabUnread()
	{
		findViewById(R.id.msg_tips_iv).setVisibility(View.VISIBLE);
	}
	
	private void hideTabUnread()
	{
		findViewById(R.id.msg_tips_iv).setVisibility(View.GONE);
	}
	
	/**
	 * Converts the stored icon id back to its container and swaps that container's static
	 * highlight for a movable one.
	 */
	private void ReplaceBottom()
	{
		switch (current_bottom_frame) 
		{
		case R.id.iv_bottom_tab1:
			changeBottom(layout_bottom_tab1);
			break;
		case R.id.iv_bottom_tab2:
			changeBottom(layout_bottom_tab2);
			break;
		case R.id.iv_bottom_tab3:
			changeBottom(layout_bottom_tab3);
			break;
		case R.id.iv_bottom_tab4:
			changeBottom(layout_bottom_tab4);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Handles a bottom-tab tap. On the first tap it swaps in the movable highlight. If the tab
	 * changes, it computes the highlight's target x, animates it over 150 ms and records the new
	 * offset, then resets all four tabs and marks the tapped one selected and visible.
	 */
	private View.OnClickListener onBottomTabClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// The swap needs laid-out views to copy their size and position, so it waits for the
			// first tap rather than happening at init time.
			if (isAdd == false) 
			{
				ReplaceBottom();
				isAdd = true;
			}
			// The movable highlight lives in layout_main_bottom, so it can be translated across
			// tab boundaries.
			ImageView bottom_select = (ImageView) layout_main_bottom.findViewWithTag("move");
			int left = 0;
			int width = 0;
			boolean run = false;
			switch (v.getId()) 
			{
			case R.id.layout_bottom_tab1:
				if (current_bottom_frame != R.id.iv_bottom_tab1) 
				{
					// The target is the icon's centre in bar coordinates, less half the highlight
					// width. For example, a container left of 180, icon left 40 and icon width 60
					// give a centre of 250. With a 100-px highlight, left is 200.
					width = ((RelativeLayout) iv_bottom_tab1.getParent()).getLeft() + 
						iv_bottom_tab1.getLeft() + iv_bottom_tab1.getWidth() / 2;
					left = width - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab1;
					run = true;
				}
				break;
			case R.id.layout_bottom_tab2:
				if (current_bottom_frame != R.id.iv_bottom_tab2)
				{
					width = ((RelativeLayout) iv_bottom_tab2.getParent()).getLeft() +
							iv_bottom_tab2.getLeft() + iv_bottom_tab2.getWidth() / 2;
					left = width - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab2;
					run = true;
				}
				
				// The first visit to the bookstore tab loads recommend data 300 ms later through
				// code 17, whether or not the tab actually changed.
				if(!b_shucheng_hit)
				{
					b_shucheng_hit = true;
					uiHandler.sendEmptyMessageDelayed(17, 300);
				}
				break;
			case R.id.layout_bottom_tab3:
				if (current_bottom_frame != R.id.iv_bottom_tab3)
				{
					width = ((RelativeLayout) iv_bottom_tab3.getParent()).getLeft() +
						iv_bottom_tab3.getLeft() + iv_bottom_tab3.getWidth() / 2;
					left = width - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab3;
					run = true;
					// Switching to the messages tab refreshes the find data and unread counts.
					// Tapping it again while it is selected scrolls the contact list back to the
					// top.
					updateFindData();
				}else
				{
					if(lastContactView != null)
					{
					   lastContactView.setSelection(0);
					}
				}
				break;
			case R.id.layout_bottom_tab4:
				if (current_bottom_frame != R.id.iv_bottom_tab4)
				{
					
					width = ((RelativeLayout) iv_bottom_tab4.getParent()).getLeft() +
					iv_bottom_tab4.getLeft() + iv_bottom_tab4.getWidth() / 2;
					left = width - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab4;
					run = true;
				}
				break;
			}
			if (run == true) 
			{
				// Offsets are relative to where the highlight was first placed. Continuing the
				// example with firstLeft_bottom at 20, it moves from the previous offset to 180.
				// fillAfter keeps it there once the animation ends.
				TranslateAnimation animation = new TranslateAnimation(startLeft_bottom, left - firstLeft_bottom, 0, 0);
				startLeft_bottom = left - firstLeft_bottom;
				animation.setDuration(150L);
				animation.setFillAfter(true);
				bottom_select.bringToFront();
				bottom_select.startAnimation(animation);
			}
			// Every tap, even on the current tab, first resets all tabs to unselected and hidden,
			// then re-selects the tapped one in the switch below.
			RestorePreLayout();

			switch (v.getId()) 
			{
			case R.id.layout_bottom_tab1:
				layout_bottom_tab1.setSelected(true);
				iv_bottom_tab1.setImageResource(R.drawable.ic_level_shelf_selcted);
				framelayout1.setVisibility(View.VISIBLE);
				break;
			case R.id.layout_bottom_tab2:
				layout_bottom_tab2.setSelected(true);
				iv_bottom_tab2.setImageResource(R.drawable.ic_level_yuexin_selected);
				framelayout2.setVisibility(View.VISIBLE);
				break;
			case R.id.layout_bottom_tab3:
				layout_bottom_tab3.setSelected(true);
				iv_bottom_tab3.setImageResource(R.drawable.ic_level_account_selected);	
				layout_bottom_tab3.removeView(mesTip_iv);
				framelayout3.setVisibility(View.VISIBLE);
				break;
			case R.id.layout_bottom_tab4:
				layout_bottom_tab4.setSelected(true);
				iv_bottom_tab4.setImageResource(R.drawable.ic_level_setting_selected);				
				framelayout4.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Puts all four tabs back to their normal icons and unselected state and makes their frames
	 * INVISIBLE. The frames keep their layout, so hidden pages are not remeasured.
	 */
	private void RestorePreLayout()
	{
		layout_bottom_tab1.setSelected(false);
		layout_bottom_tab2.setSelected(false);
		layout_bottom_tab3.setSelected(false);
		layout_bottom_tab4.setSelected(false);
	
		iv_bottom_tab1.setImageResource(R.drawable.ic_level_shelf_normal);
		iv_bottom_tab2.setImageResource(R.drawable.ic_level_yuexin_normal);
		iv_bottom_tab3.setImageResource(R.drawable.ic_level_account_normal);
		iv_bottom_tab4.setImageResource(R.drawable.ic_level_setting_normal);
		
		framelayout1.setVisibility(View.INVISIBLE);
		framelayout2.setVisibility(View.INVISIBLE);
		framelayout3.setVisibility(View.INVISIBLE);
		framelayout4.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reads the static highlight's measured size and position, adds an identical image tagged
	 * "move" to layout_main_bottom at the same spot, then removes the original. firstLeft_bottom
	 * records that origin for the offset maths in the click listener.
	 */
	private void changeBottom(RelativeLayout relativeLayout) 
	{
		
		ImageView old = (ImageView) relativeLayout.findViewWithTag("first");
		select_width_bottom = old.getWidth();
		select_height_bottom = old.getHeight();
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(select_width_bottom, select_height_bottom);
		// The margins are in the bar's coordinates: the container's left and top plus the
		// highlight's offset inside it.
		rl.leftMargin = ((RelativeLayout) old.getParent()).getLeft() + old.getLeft();
		rl.topMargin = ((RelativeLayout) old.getParent()).getTop() + old.getTop();
		firstLeft_bottom = ((RelativeLayout) old.getParent()).getLeft() + old.getLeft();
		ImageView iv = new ImageView(this);
		iv.setTag("move");
		iv.setImageResource(R.drawable.bottombar_select);
		layout_main_bottom.addView(iv, rl);
		relativeLayout.removeView(old);
	}
	
	/**
	 * These record whether the static highlight has already been swapped for a movable one: isAdd
	 * for the bottom bar, isAdd2 for the bookstore top bar.
	 */
	private boolean isAdd = false;
	private boolean isAdd2 = false;
	
	/**
	 * Builds the shelf page in the first tab. Its "add book" action clicks the bookstore tab, so
	 * it runs through the same tab listener as a real tap.
	 */
	private void InitShelf()
	{  
		shelfView = new ShelfView(this);	
		framelayout1.addView(shelfView.getView());
		shelfView.setAddBookClickListener(new ShelfView.AddBookClickListener() 
		{	
			@Override
			public void click() 
			{
				if(layout_bottom_tab2 != null)
				{
					layout_bottom_tab2.performClick();
				}
			}
		});
	}
	
	/**
	 * Builds the bookstore tab: a pager of four pre-built pages plus a top tab bar, kept in step
	 * in both directions. Swipes update the bar through ChangeTab, and tab taps move the pager. It
	 * also wires search and find-book buttons and starts loading the ad managers after 1 s.
	 */
	private void InitShuchengUI()
	{
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				JallatixNativeAdManager.getInstance(mContext);

				AdwoFocusAdManager.getInstance().load(mContext);

			}

		}, 1000);

		viewPager = new CusViewPager(mContext);
		viewPager.setLayoutParams(new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT));
		recommendView = new RecommendView(mContext);
	    // "More" on the recommend page is routed through code 18 to recommendMoreClick, which
	    // jumps to the rank tab.
	    recommendView.setMoreListener(new RecommendView.MoreListener() 
	    {		
			@Override
			public void more() 
			{
				uiHandler.sendEmptyMessage(18);			
			}
		});
	    
		rankView = new RankView(mContext);

		lastBookView = new LastBookView(mContext);
		
		allCategoryView = new AllCategoryView(mContext);
		
		pageViews.add(recommendView.GetView());
		pageViews.add(lastBookView.GetView());
		pageViews.add(rankView.GetView());
		pageViews.add(allCategoryView.GetView());
		
		viewPager.setAdapter(new myPagerView());
		viewPager.clearAnimation();
		// When a page is selected, the top-bar highlight is moved and that page's initData is
		// called, so each page loads its data when first shown.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override
			public void onPageSelected(int arg0) 
			{
				ChangeTab(arg0);
			    viewPager.clearFocus();
				if(arg0 == 0)
				{
				   recommendView.initData();
				   recommendView.GetView().requestFocus();
				}else if(arg0 == 1)
				{
				   lastBookView.initData();
				   lastBookView.GetView().requestFocus();
				}else if(arg0 == 2)
				{
				   rankView.initData();
				   rankView.GetView().requestFocus();
				}else if(arg0 == 3)
				{
					allCategoryView.initData();
					allCategoryView.GetView().requestFocus();
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) 
			{
	
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) 
			{
				
			}
		});
		
		View shuView = getLayoutInflater().inflate(R.layout.page_shucheng,null);
		framelayout2.addView(shuView);
		LinearLayout layout = (LinearLayout)shuView.findViewById(R.id.layout_bookstore);
		layout.addView(viewPager); 
		
		layout_bookstore_root = (RelativeLayout)shuView.findViewById(R.id.layout_bookstore_root);
		layout_bookstore_tab1 = (RelativeLayout)shuView.findViewById(R.id.layout_bookstore_tab1);
		layout_bookstore_tab2 = (RelativeLayout)shuView.findViewById(R.id.layout_bookstore_tab2);
		layout_bookstore_tab3 = (RelativeLayout)shuView.findViewById(R.id.layout_bookstore_tab3);
		layout_bookstore_tab4 = (RelativeLayout)shuView.findViewById(R.id.layout_bookstore_tab4);
		
		iv_bookstore_tab1 = (ImageView)shuView.findViewById(R.id.iv_bookstore_tab1);
		iv_bookstore_tab2 = (ImageView)shuView.findViewById(R.id.iv_bookstore_tab2);
		iv_bookstore_tab3 = (ImageView)shuView.findViewById(R.id.iv_bookstore_tab3);
		iv_bookstore_tab4 = (ImageView)shuView.findViewById(R.id.iv_bookstore_tab4);	

		layout_bookstore_tab1.setOnClickListener(onShuchengClickListener);
		layout_bookstore_tab2.setOnClickListener(onShuchengClickListener);
		layout_bookstore_tab3.setOnClickListener(onShuchengClickListener);
		layout_bookstore_tab4.setOnClickListener(onShuchengClickListener);
		
		
		
		// Same static-then-movable highlight pattern as the bottom bar, here centred in the first
		// top tab. current becomes its icon id.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-2,-2);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		first = new ImageView(this);
		first.setTag("first");
		first.setImageResource(R.drawable.topbar_select);
		
		switch (current)
		{
		case 1:
			layout_bookstore_tab1.addView(first,rl);
		   current = R.id.iv_bookstore_tab1;
		   break;
		case 2:
			layout_bookstore_tab2.addView(first,rl);
		   current = R.id.iv_bookstore_tab2;
		   break;
		case 3:
			layout_bookstore_tab3.addView(first,rl);
			 current = R.id.iv_bookstore_tab3;
			break;
		case 4:
			layout_bookstore_tab4.addView(first,rl);
			current = R.id.iv_bookstore_tab4;
			break;
		default:
			break;
		}
		
		// The field is cleared once the view is attached. The highlight stays in the tab layout
		// and is later found again by its tag.
		first = null;
		
		
		LinearLayout layout_title_bar = (LinearLayout)shuView.findViewById(R.id.title_bar);
		Button btn_search = (Button)layout_title_bar.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
                Intent intent = new Intent();
                intent.setClass(mContext,BookSearch.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		Button btn_leave_message = (Button)layout_title_bar.findViewById(R.id.btn_leave_message);
		btn_leave_message.setOnClickListener(new OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
                Intent intent = new Intent();
                intent.setClass(mContext,FindBook.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

	}
	/**
	 * Swaps the top bar's static highlight in whichever tab current points at, mirroring
	 * ReplaceBottom.
	 */
	private void replace()
	{		
		switch (current) 
		{
		case R.id.iv_bookstore_tab1:
			changeTop(layout_bookstore_tab1);
			break;
		case R.id.iv_bookstore_tab2:
			changeTop(layout_bookstore_tab2);
			break;
		case R.id.iv_bookstore_tab3:
			changeTop(layout_bookstore_tab3);
			break;
		case R.id.iv_bookstore_tab4:
			changeTop(layout_bookstore_tab4);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Top-bar counterpart of changeBottom. It copies the static highlight into
	 * layout_bookstore_root as "move" and records its origin in firstLeft.
	 */
	private void changeTop(RelativeLayout relativeLayout)
	{
		ImageView old = (ImageView) relativeLayout.findViewWithTag("first");
		select_width = old.getWidth();
		select_height = old.getHeight();
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(select_width, select_height);
		rl.leftMargin = ((RelativeLayout) old.getParent()).getLeft() + old.getLeft();
		rl.topMargin = ((RelativeLayout) old.getParent()).getTop() + old.getTop();
		firstLeft = ((RelativeLayout) old.getParent()).getLeft() + old.getLeft();
		ImageView iv = new ImageView(this);
		iv.setTag("move");
		iv.setImageResource(R.drawable.topbar_select);
		layout_bookstore_root.addView(iv,rl);
		relativeLayout.removeView(old);
	}
	
	/**
	 * Handles a top-tab tap. The highlight animates over 400 ms and the pager switches to the
	 * matching page. The resulting onPageSelected calls ChangeTab, which finds current already
	 * updated and does not animate a second time.
	 */
	private OnClickListener onShuchengClickListener = new OnClickListener() 
	{	
		@Override
		public void onClick(View v)
		{
			if(isAdd2 == false)
			{
			    replace();
			    isAdd2 = true;
			    
			}	    

			ImageView top_select = (ImageView)layout_bookstore_root.findViewWithTag("move");
			int left = 0;
			int width = 0;
			boolean run = false;
			switch (v.getId()) 
			{
			case R.id.layout_bookstore_tab1:
				if(current != R.id.iv_bookstore_tab1)
				{

					run = true;
					width = ((RelativeLayout) iv_bookstore_tab1.getParent()).getLeft() +
							iv_bookstore_tab1.getLeft() + iv_bookstore_tab1.getWidth() / 2;
					left = width - select_width / 2;
					current = R.id.iv_bookstore_tab1;
				}
				break;
			case R.id.layout_bookstore_tab2:
				if(current != R.id.iv_bookstore_tab2)
				{
					run = true;	
					width = ((RelativeLayout) iv_bookstore_tab2.getParent()).getLeft() +
							iv_bookstore_tab2.getLeft() + iv_bookstore_tab2.getWidth() / 2;
					left = width - select_width / 2;
					current = R.id.iv_bookstore_tab2;
				}
				break;
			case R.id.layout_bookstore_tab3:
				if(current != R.id.iv_bookstore_tab3)
				{
					run = true;
					width = ((RelativeLayout) iv_bookstore_tab3.getParent()).getLeft() +
					iv_bookstore_tab3.getLeft() + iv_bookstore_tab3.getWidth() / 2;
					left = width - select_width / 2;
					current = R.id.iv_bookstore_tab3;
				}
				break;
			case R.id.layout_bookstore_tab4:
				if(current != R.id.iv_bookstore_tab4)
				{
					run = true;
					width = ((RelativeLayout) iv_bookstore_tab4.getParent()).getLeft() +
					iv_bookstore_tab4.getLeft() + iv_bookstore_tab4.getWidth() / 2;
					left = width - select_width / 2;
					current = R.id.iv_bookstore_tab4;
				}
				break;
			}
			if(run == true)
			{		
				TranslateAnimation animation = new TranslateAnimation(startLeft,left-firstLeft,0,0);
				startLeft = left - firstLeft;            
				animation.setDuration(400);
				animation.setFillAfter(true);	
				top_select.bringToFront();                   
				top_select.startAnimation(animation);
				
				// The pager index follows the pageViews order: tab1 to 0, tab2 to 1, tab3 to 2,
				// tab4 to 3.
				switch (v.getId()) 
				{
					case R.id.layout_bookstore_tab1:
						viewPager.setCurrentItem(0,true);
						break;
					case R.id.layout_bookstore_tab2:
						viewPager.setCurrentItem(1,true);
						break;
					case R.id.layout_bookstore_tab3:
						viewPager.setCurrentItem(2,true);
						break;
					case R.id.layout_bookstore_tab4:
						viewPager.setCurrentItem(3,true);
						break;
				}
				
			
			}
		}
	};
	
	/**
	 * Moves the top-bar highlight after a swipe. It maps the page index to a throwaway view whose
	 * id is the matching icon id, so the same switch as the click listener can be reused.
	 */
	private void ChangeTab(int index)
	{
		if(isAdd2 == false)
		{
		    replace();
		    isAdd2 = true;
		}    

		ImageView top_select = (ImageView)layout_bookstore_root.findViewWithTag("move");
		int left = 0;
		int width = 0;
		boolean run = false;
		// An index outside 0 to 3 leaves the view with no id. No case matches and nothing moves.
		View v = new View(mContext);
		if(index == 0)
		{
		   v.setId(R.id.iv_bookstore_tab1);	 
		}else if(index == 1)
		{
		   v.setId(R.id.iv_bookstore_tab2);
		}else if(index == 2)
		{
	       v.setId(R.id.iv_bookstore_tab3);
		}else if(index == 3)
		{
		   v.setId(R.id.iv_bookstore_tab4);
		}
		
		switch (v.getId()) 
		{
		case R.id.iv_bookstore_tab1:
			if(current != R.id.iv_bookstore_tab1)
			{

				run = true;
				width = ((RelativeLayout) iv_bookstore_tab1.getParent()).getLeft() +
						iv_bookstore_tab1.getLeft() + iv_bookstore_tab1.getWidth() / 2;
				left = width - select_width / 2;
				current = R.id.iv_bookstore_tab1;
			}
			break;
		case R.id.iv_bookstore_tab2:
			if(current != R.id.iv_bookstore_tab2)
			{
				run = true;	
				width = ((RelativeLayout) iv_bookstore_tab2.getParent()).getLeft() +
						iv_bookstore_tab2.getLeft() + iv_bookstore_tab2.getWidth() / 2;
				left = width - select_width / 2;
				current = R.id.iv_bookstore_tab2;
			}
			break;
		case R.id.iv_bookstore_tab3:
			if(current != R.id.iv_bookstore_tab3)
			{
				run = true;
				width = ((RelativeLayout) iv_bookstore_tab3.getParent()).getLeft() +
				iv_bookstore_tab3.getLeft() + iv_bookstore_tab3.getWidth() / 2;
				left = width - select_width / 2;
				current = R.id.iv_bookstore_tab3;
			}
			break;
		case R.id.iv_bookstore_tab4:
			if(current != R.id.iv_bookstore_tab4)
			{
				run = true;
				width = ((RelativeLayout) iv_bookstore_tab4.getParent()).getLeft() +
				iv_bookstore_tab4.getLeft() + iv_bookstore_tab4.getWidth() / 2;
				left = width - select_width / 2;
				current = R.id.iv_bookstore_tab4;
			}
			break;
		}
		
		
		if(run == true)
		{		
			TranslateAnimation animation = new TranslateAnimation(startLeft,left-firstLeft,0,0);
			startLeft = left - firstLeft;            
			animation.setDuration(400);
			animation.setFillAfter(true);	
			top_select.bringToFront();                   
			top_select.startAnimation(animation);
		}
		
		
	}
	
	/**
	 * Adapter over the pre-built views in pageViews. instantiateItem attaches the existing view,
	 * destroyItem detaches it, and the view itself is the key object, which is why
	 * isViewFromObject compares by identity.
	 */
	class myPagerView extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}
		
		@Override
        public int getItemPosition(Object object) 
		{
            // The default returns POSITION_UNCHANGED, so notifyDataSetChanged never rebuilds these
            // fixed pages.
            return super.getItemPosition(object);
        }
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) 
		{
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}
		
		@Override
		public Object instantiateItem(View arg0, int arg1)
		{
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}
	
	}
	
	private void initBookStore()
	{
		recommendView.initData();
		
		
	}
	
	/**
	 * Clicks the third top tab (the rank page at pager index 2) through the normal listener, then
	 * asks the rank view to show its right-hand part.
	 */
	private void recommendMoreClick()
	{
		layout_bookstore_tab3.performClick();
		rankView.ShowRight();
		
	}
	
	private TextView newthing_msg_count_tv;
	/**
	 * Builds the messages tab: a pull-to-refresh contact list whose header holds the bage and
	 * bamei rows, the friend and new-thing entries and the empty placeholder. It then loads
	 * profiles, runs the login or logged-out path, reports launch data, and registers the network
	 * and message listeners.
	 */
	private void InitShuyou()
	{
		Config.mes_voice = AppUtils.getMesSound();
		
		View MesView = getLayoutInflater().inflate(R.layout.page_shuyou,null);
		framelayout3.addView(MesView);	
		
		final View headerView = getLayoutInflater().inflate(R.layout.layout_shuyou_header,null);			
		
		new_thing_tip_iv = (ImageView)headerView.findViewById(R.id.new_thing_tip_iv);		
		newThingTipsTv = (SmilesTextView)headerView.findViewById(R.id.new_thing_tips_tv);
		newthing_msg_count_tv = (TextView)headerView.findViewById(R.id.new_thing_msg_count);
		friendTipsTv = (SmilesTextView)headerView.findViewById(R.id.friend_tips_tv);
		friendTipsTv.setMultiTextWithoutHy(getResources().getString(R.string.find_frind_tips),0.55f);
		
		layout_bage_unread = (LinearLayout)headerView.findViewById(R.id.layout_bage_unread);
		layout_bamei_unread = (LinearLayout)headerView.findViewById(R.id.layout_bamei_unread);		
		avatar_bage_iv2 = (ImageView)headerView.findViewById(R.id.iv_bage_avatar2);
		avatar_bamei_iv2 = (ImageView)headerView.findViewById(R.id.iv_bamei_avatar2);
		name_bage_tv2 = (TextView)headerView.findViewById(R.id.tv_bage_name2);
		name_bamei_tv2 = (TextView)headerView.findViewById(R.id.tv_bamei_name2);
		motto_bage_tv2 = (TextView)headerView.findViewById(R.id.tv_bage_motto2);
		motto_bamei_tv2 = (TextView)headerView.findViewById(R.id.tv_bamei_motto2);
		
		avatar_bage_iv2.setBackgroundResource(R.drawable.avatar_icon1);
		avatar_bamei_iv2.setBackgroundResource(R.drawable.avatar_icon2);
		
		layout_last_contact_title = (LinearLayout)headerView.findViewById(R.id.layout_last_contact_title);
		space_title_view = (View)headerView.findViewById(R.id.space_title_view);
		
		PullToRefreshSimpleListView mPullToRefreshListView =((PullToRefreshSimpleListView)MesView.findViewById(R.id.last_contact_lv));		
		lastContactView = mPullToRefreshListView.getRefreshableView();

		layout_un_contact = (LinearLayout)headerView.findViewById(R.id.layout_un_contact);
		un_contact_tv = (TextView)headerView.findViewById(R.id.un_contact_tips);
		btn_login_chat = (Button)headerView.findViewById(R.id.btn_login_chat);		
		
		// The header is added as not selectable. It still occupies list position 0, so the item
		// listeners subtract 1 to index contact_list.
		lastContactView.addHeaderView(headerView,null,false);
		
		// Runs on a worker. It fills the bage and bamei rows from cache first and refreshes them
		// from the server afterwards.
		GetBagemei();
		
		RelativeLayout layout_bage2 = (RelativeLayout)headerView.findViewById(R.id.layout_bage2);
		RelativeLayout layout_bamei2 = (RelativeLayout)headerView.findViewById(R.id.layout_bamei2);
		
		layout_bage2.setOnClickListener(new OnClickListener() 
		{		
			@Override
			public void onClick(View v)
			{
				ActionOfBageLayout();
				
			}
		});
		
		layout_bamei2.setOnClickListener(new OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
				ActionOfBameiLayout();
			}
		});
		
		RelativeLayout btn_online_friend = (RelativeLayout)headerView.findViewById(R.id.layout_friend);
		btn_online_friend.setOnClickListener(new OnClickListener() 
		{		
			@Override
			public void onClick(View v)
			{
				SwitchPage.gotoOnLineFriend(Main.this);
				
			}
		});
		
		RelativeLayout btn_newthing = (RelativeLayout)MesView.findViewById(R.id.layout_new_thing);
		btn_newthing.setOnClickListener(new OnClickListener() 
		{		
			@Override
			public void onClick(View v)
			{
				SwitchPage.gotoNewThing(Main.this);
				setNewThingTiVisible(false);
				AppUtils.setNewThingTipVisible(false);
				
			}
		});
		
		// The stored config is read here only when no account is saved.
		if(TextUtils.isEmpty(AppUtils.getAccount())) // 在这里加载数据
		{
			Config.readConfig();
		}
		// Both branches go through the same handlers that the login broadcast and the logout
		// listener use, so start-up state and later changes are handled by one path.
		if(AppUtils.isLogined())
		{
			handler_logined.sendEmptyMessage(0);
		}else
		{
			handler_unlogin.sendEmptyMessage(0);
		}
		
		uiHandler.sendEmptyMessage(24);		
			
		// A global listener. Any request that reports a network exception shows a tip through code
		// 19.
		HttpRequest.setNetExceptionListener(new NetExceptionListener() 
	    {
			@Override
			public void onShow()
			{
				Message msg = uiHandler.obtainMessage(19);
				msg.obj = Main.this.getResources().getString(R.string.network_exception_tip);						
				msg.sendToTarget();											
			}
		});
			
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateFindData();
			}
		}, 1000);
     
        CircleMsgManager.getInstance().register(onMsgReceivedListener);
        ChatMsgTask.getInstance().registerOnReceivedNewMsgListster(onReceivedNewMsgListener);
	}
	
	/**
	 * The per-message callback is empty. Only the end of a batch triggers a reload of the contact
	 * list from the database.
	 */
	private ChatMsgTask.OnReceivedNewMsgListener onReceivedNewMsgListener = new ChatMsgTask.OnReceivedNewMsgListener()
        {	
		@Override
		public void onReceived(String account,MessageItem message) 
		{	
									
		}
		
		@Override
		public void onReceivedComplete() 
		{		
		    updateContactList();							
		}
	};
	
	/**
	 * source holds a drawable resource id as a decimal string, as built in
	 * setUnContactViewVisible. The drawable is shrunk to two thirds, for example 48x48 to 32x32. A
	 * non-numeric source would throw NumberFormatException.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter()
	{
		@Override
		public Drawable getDrawable(String source)
		{
			if(source == null)
			{
				return null;
			}
			int id = Integer.parseInt(source);
			Drawable d = getResources().getDrawable(id);
			if(d != null)
			{
				d.setBounds(0, 0, d.getIntrinsicWidth() * 2 / 3, d.getIntrinsicHeight() * 2 / 3);
			}
			return d;
		}
	};
    
	/**
	 * Shows or hides the empty-contacts placeholder. When logged in it offers a coloured HTML
	 * button leading to the online friends page. Otherwise it shows the login prompt and sends the
	 * user to log in.
	 */
	private void setUnContactViewVisible(boolean visible)
	{
		if(visible)
		{
			layout_un_contact.setVisibility(View.VISIBLE);
			if(AppUtils.isLogined())
			{
				 un_contact_tv.setText(R.string.nopersonmes);
				 // The smiley is embedded by putting the resource id at index 24 of
				 // Config.smile_drawable_id into the img tag, which imageGetter resolves.
				 int id = Config.smile_drawable_id[24];
		         String str_text = "<font size=\"3\" color=\"red\">去</font><font size=\"3\" color=\"green\"> 搭</font>"
		         		+"<font size=\"3\" color=\"#912CEE\"> 讪   </font>" +
		         		"<img src='" + id + "'/>";					  
				 btn_login_chat.setText(Html.fromHtml(str_text,imageGetter,null));
				 btn_login_chat.setOnClickListener(new OnClickListener() 
				 {		
					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent();                
	                    intent.setClass(Main.this,OnLineFriend.class);
	                    startActivity(intent);
	        		    overridePendingTransition(R.anim.my_scale_action,R.anim.my_alpha_action);
					}
				});
			}else
			{
				un_contact_tv.setText(R.string.login_to_find_surprise);
				btn_login_chat.setText(R.string.start_book_read);
				btn_login_chat.setOnClickListener(new OnClickListener() 
				{		
					@Override
					public void onClick(View v) 
					{	
						 SwitchPage.goLoginActivity(Main.this);
					}
				});
			}
		
		}else
		{
			layout_un_contact.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Toggles the new-thing dot in the list header together with the tab dot, since both report
	 * the same state.
	 */
	private void setNewThingTiVisible(boolean visible)
	{
		ImageView tabMsgTips = (ImageView)findViewById(R.id.msg_tips_iv);
		if(visible)
		{			
			new_thing_tip_iv.setVisibility(View.VISIBLE);
			tabMsgTips.setVisibility(View.VISIBLE);
		}else
		{
			new_thing_tip_iv.setVisibility(View.GONE);
			tabMsgTips.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches find data on a worker and applies it on the main thread: the new-thing dot and the
	 * two tip texts. If logged in it refreshes circle messages and their unread count, and it
	 * always refreshes the chat unread count through a fresh listener.
	 */
	private void updateFindData()
	{
		 ThreadPoolUtils.execute(new Runnable() 
         {					
			@Override
			public void run() 
			{
				 final FindItem item = DataManager.getFindData(AppUtils.getAccount());
				 if(item != null)
				 {  
					 // post() with a Runnable runs only that Runnable. handler_logined's
					 // handleMessage is not called, so no login handling is triggered here.
					 handler_logined.post(new Runnable()
					 {
						 @Override
						 public void run() 
						 {
							 String maxId = AppUtils.getNewThingMaxId();
							 // The dot appears whenever the server's max id differs from the
							 // stored one, newer or not. Tapping the new-thing row hides it again.
							 if(!maxId.equals(String.valueOf(item.getMaxId())))
							 {
								 setNewThingTiVisible(true);
							 }
							 
							 if(!TextUtils.isEmpty(item.getNewThingsTips()))
							 {
								 newThingTipsTv.setMultiTextWithoutHy(item.getNewThingsTips(),0.55f);
							 }
							 
							 if(!TextUtils.isEmpty(item.getFriendTips()))
							 {
								 friendTipsTv.setMultiTextWithoutHy(item.getFriendTips(),0.55f);
							 }
							 
						 }
					 });
					 	 
				 }
		
			}
        });
		
		// Circle data needs an account, but chat unread counts are refreshed whether or not the
		// user is logged in.
		if(AppUtils.isLogined())
		{
		    CircleMsgManager.getInstance().requestData();
		    CircleMsgManager.getInstance().queryUnreadNum(onMsgReceivedListener);
		}
		
		ChatMsgTask.getInstance().setOnUnreadMsgCountListener(new ChatMsgTask.OnUnreadMsgCountListener() 
		{		
			@Override
			public void onCount(int num) 
			{
				chatMsgCount = num;
				updateMsgCountTips();
			}
		});
		
		ChatMsgTask.getInstance().refreskUnreadMsgCount();
	}
	
	/**
	 * Both counts are kept so updateMsgCountTips can show their sum on the tab. Each listener
	 * updates only its own part.
	 */
	private int circleMsgCount = 0;
	private int chatMsgCount = 0;
    private CircleMsgManager.OnMsgReceivedListener onMsgReceivedListener = new CircleMsgManager.OnMsgReceivedListener() 
    {				
		@Override
		public void onReceived(int totalUnReadNum)
		{
			circleMsgCount = totalUnReadNum;						
			updateMsgCountTips();			

		}
	};
	
	/**
	 * Updates two badges: the circle count on the new-thing row and the combined count on the tab.
	 * Each is capped to 99 for display.
	 */
	private void updateMsgCountTips()
	{
		TextView msgCountTv = (TextView)findViewById(R.id.msg_count);
		ImageView tabMsgTips = (ImageView)findViewById(R.id.msg_tips_iv);
		
		// The total is summed before clamping. For example, circle 120 and chat 5 give 125, shown
		// as "99". The clamp also writes 99 back into circleMsgCount.
		int totalUnReadNum = circleMsgCount + chatMsgCount;
		if(circleMsgCount > 0)
		{
			 if(circleMsgCount >= 100)
			 {
				 circleMsgCount = 99;
			 }
			 newthing_msg_count_tv.setVisibility(View.VISIBLE);
			 newthing_msg_count_tv.setText(new StringBuilder().append(circleMsgCount).toString());
		}else
		{
			newthing_msg_count_tv.setVisibility(View.GONE);
		}
		
		if(totalUnReadNum > 0)
		{
			 if(totalUnReadNum >= 100)
			 {
				 totalUnReadNum = 99;
			 }
			 	
			 msgCountTv.setVisibility(View.VISIBLE);
			 msgCountTv.setText(new StringBuilder().append(totalUnReadNum).toString());
			 // A numeric tab badge replaces the plain dot, so both are never shown at once.
			 tabMsgTips.setVisibility(View.GONE);
	    
		}else
		{
			 // INVISIBLE rather than GONE keeps the tab layout stable. A zero total also hides the
			 // new-thing badge.
			 msgCountTv.setVisibility(View.INVISIBLE);	
			 newthing_msg_count_tv.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Main-thread handler for contact list updates. Workers send it the bage and bamei unread
	 * badge changes and CONTACT_SHOW after rebuilding contact_list_temp.
	 */
	private Handler mesUiHandler = new Handler()
	{ 
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			
			   case BAGE_UNREAD_VISIBLE:
				{
					int count = msg.arg1;
					TextView bageMsgNum = (TextView)findViewById(R.id.bage_mes_num);
					bageMsgNum.setText(new StringBuilder().append(count).toString());
				} 
				   layout_bage_unread.setVisibility(View.VISIBLE);
			       break;
			   case BAGE_UNREAD_HIDE:
				   layout_bage_unread.setVisibility(View.GONE);
				   break;
				   
			   case BAMEI_UNREAD_VISIBLE:
			   {
				   int count = msg.arg1;
				   TextView bameiMsgNum = (TextView)findViewById(R.id.bamei_mes_num);
				   bameiMsgNum.setText(new StringBuilder().append(count).toString());
			   }
				  layout_bamei_unread.setVisibility(View.VISIBLE);
				  break;
				  
			   case BAMEI_UNREAD_HIDE:
				   layout_bamei_unread.setVisibility(View.GONE);
				   break;
				  
				// On the first CONTACT_SHOW the adapter and listeners are created. The refresh
				// block below then runs in the same pass as well, so the first display copies
				// contact_list_temp twice.
				case CONTACT_SHOW:
				{					
					if(Main.this.lastadapter == null)
					{
	                     Main.this.contact_list.clear();
	                     // contact_list_temp is read under lock because updateContactList may be
	                     // clearing or filling it on a worker at the same moment.
	                     synchronized(lock)
	                     {
	                     if(contact_list_temp != null)
	                     {
	                         Main.this.contact_list.addAll(Main.this.contact_list_temp);
	                     }	                
	                     }
	                     Main.this.lastadapter = new LastContactViewAdapter(mContext, lastContactView, contact_list);             
	                     Main.this.lastContactView.setDivider(null);
	                     Main.this.lastContactView.setAdapter(Main.this.lastadapter);
	                     Main.this.lastContactView.setSelector(R.drawable.selector_white_listrow);
	                     Main.this.lastContactView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	                    {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,int pos, long arg3) 
							{
								try 
								{
								    // pos - 1 skips the header row. The unread count is zeroed
								    // locally before opening the chat, so the badge disappears
								    // without a database reload. Any exception, such as a stale
								    // index, is ignored.
								    ContactItem item = Main.this.contact_list.get(pos - 1);
								    item.unReadMesNum = 0;
								    Main.this.lastadapter.notifyDataSetChanged();
								    SwitchPage.gotoChat(Main.this, item.account, item.nickname, item.avatar);
								} catch (Exception e) 
								{
									
								}
							}
	                    });
	                     
	                    Main.this.lastContactView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	                    {
							@Override
							public boolean onItemLongClick(AdapterView<?> arg0,View arg1, int pos, long arg3) 
							{
								try 
								{
								    final ContactItem item = Main.this.contact_list.get(pos - 1);
								    
									ChatDialogUtils.showListUpMenu(Main.this, findViewById(R.id.layout_main_shuyou), 
										item.nickname, "Ta的信息", new View.OnClickListener()
										{
											public void onClick(View arg0) 
											{
												SwitchPage.gotoPersonInfo(Main.this,item.account,
														item.nickname, item.avatar,true);
											
											}
										}, "删除该聊天", new View.OnClickListener() 
											{
											public void onClick(View arg0)
											{
												// Removes the contact from the visible list and
												// calls deletePersonContact with the account and
												// false.
												Main.this.contact_list.remove(item);
												Main.this.lastadapter.notifyDataSetChanged();
												ChatMsgTask.getInstance().deletePersonContact(item.account,false);
											}
										}, null, null);	 
								} catch (Exception e) 
								{
									
								}
								
								return true;
							}
						});
					}
					if(Main.this.lastadapter != null)
				    {
					     // The list is hidden while its contents are swapped and shown again
					     // afterwards. The adapter is re-attached if it was ever detached.
					     Main.this.lastContactView.setVisibility(View.INVISIBLE);
					     Main.this.contact_list.clear();
	                     synchronized(lock)
	                     {
	                     if(contact_list_temp != null)
	                     {
                             Main.this.contact_list.addAll(Main.this.contact_list_temp);
	                     }
	                     }
					     Main.this.lastadapter.notifyDataSetChanged();
					     if(lastContactView.getAdapter() == null)
					     {
					    	 lastContactView.setAdapter(Main.this.lastadapter);
					     }					
					     lastContactView.setVisibility(View.VISIBLE);
					}
					
					// The placeholder is the only content when the list is empty, and it is hidden
					// as soon as one contact exists.
					if(Main.this.contact_list.size() > 0)
					{					
	 				    setUnContactViewVisible(false);					    
					}else
					{
					    setUnContactViewVisible(true);
					}
				}
				break;
		
			}
		}
    };
	
	/**
	 * Any message runs the logged-in path: notify LoginManager, reload contacts, show the contacts
	 * title, report login to the server, and refresh the profile (code 29).
	 */
	private Handler handler_logined = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			LoginManager.getInstance().notifyLogin();
			updateContactList();	
			
  		    layout_last_contact_title.setVisibility(View.VISIBLE);
            space_title_view.setVisibility(View.GONE);
            
            // The login state is passed to handler_update_login_state in the message bundle, where
            // 1 means logged in and 0 means logged out.
            Message msg2 = new Message();				
            Bundle b = new Bundle();
            b.putInt("login_state", 1);
            msg2.setData(b);      
            handler_update_login_state.sendMessage(msg2);      
            uiHandler.sendEmptyMessage(29);
			
		}
	};
	
	/**
	 * Any message runs the logged-out path: hide the tab count and contacts title, clear the
	 * contacts, hide the tab dot (code 16), show the login placeholder, and report logout.
	 * closeApp also runs it on exit.
	 */
	private Handler handler_unlogin = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			TextView msgCountTv = (TextView)findViewById(R.id.msg_count);
			msgCountTv.setVisibility(View.GONE);
            layout_last_contact_title.setVisibility(View.GONE);
            space_title_view.setVisibility(View.VISIBLE);
			handler_clear_last_contact.sendEmptyMessage(0);
			uiHandler.sendEmptyMessage(16);			
			setUnContactViewVisible(true);
			
			Message msg2 = new Message();				
            Bundle b = new Bundle();
            b.putInt("login_state", 0);
            msg2.setData(b);      
            handler_update_login_state.sendMessage(msg2);      
			
		}
	};
	
	/**
	 * Clears the temp list under lock and sends CONTACT_SHOW, which copies the now-empty list into
	 * the adapter. It also hides both header unread badges.
	 */
	private Handler handler_clear_last_contact = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);			
			synchronized(lock)
			{
				contact_list_temp.clear();
				mesUiHandler.sendEmptyMessage(CONTACT_SHOW);
			}
			layout_bage_unread.setVisibility(View.GONE);
			layout_bamei_unread.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Rebuilds contact_list_temp on a worker from the message database. The accounts "yuexinbage"
	 * and "yuexinbamei" are not added to the list; their unread counts go to their header rows
	 * instead. The lock is held for the whole rebuild, including the database queries.
	 */
	private void updateContactList()
	{
		 ThreadPoolUtils.execute(new Runnable() 
	     {					
			@Override
			public void run() 
			{
				synchronized(lock)
				{
					contact_list_temp.clear();					
					ArrayList<ContactItem> list = MessageDBHelper.getInstance().queryContactList();
					final int size;
					if(list != null)
					{
						size = list.size();
						ContactItem item;
						for(int i = 0; i < size; i ++)
						{							
							item = list.get(i);
							int unReadMessNum;	
							String account = item.account;	
							// Rows with a null account are dropped silently and appear neither in
							// the list nor in the header.
							if(account != null)
							{
								if(account.equals("yuexinbage"))
								{	
									unReadMessNum = MessageDBHelper.getInstance().queryUnReadChatMesNum("yuexinbage");
									if(unReadMessNum > 0)
									{
										Message msg = mesUiHandler.obtainMessage(BAGE_UNREAD_VISIBLE);
										msg.arg1 = unReadMessNum;
										mesUiHandler.sendMessage(msg);
									}else
									{
										mesUiHandler.sendEmptyMessage(BAGE_UNREAD_HIDE);
									}	
								}else if(account.equals("yuexinbamei"))
								{
									unReadMessNum = MessageDBHelper.getInstance().queryUnReadChatMesNum("yuexinbamei");
									if(unReadMessNum > 0)
									{
										Message msg = mesUiHandler.obtainMessage(BAMEI_UNREAD_VISIBLE);
										msg.arg1 = unReadMessNum;
										mesUiHandler.sendMessage(msg);
									}else
									{
										mesUiHandler.sendEmptyMessage(BAMEI_UNREAD_HIDE);
									}	
									
								}else
								{
									contact_list_temp.add(item);
								}
							}
		
						}
					}	
					
					// Sent while still holding the lock. The handler takes the lock again on the
					// main thread, so it waits until this block ends before copying.
					mesUiHandler.sendEmptyMessage(CONTACT_SHOW);
				}
				
			}
	     });

	}
	
	/**
	 * Loads the bage and bamei profiles on a worker. Cached values from preferences are shown at
	 * once, then each profile is fetched (with a 15-minute file cache), saved and shown again.
	 * Finally Config receives the values for other screens, such as the notification dialog.
	 */
	private void GetBagemei()
	{
		 ThreadPoolUtils.execute(new Runnable() 
	     {					
			@Override
			public void run() 
			{
			   // These fields are written on the worker and read by handler_update_bage and
			   // handler_update_bamei on the main thread, after the matching message is sent.
			   str_bage_name = YuexinInfo.getString("bage_name", null);
			   str_bage_motto = YuexinInfo.getString("bage_motto", null);
				
			   bage_avatar = YuexinInfo.getInt("bage_avatar",1);
			   str_bage_avatar_url = YuexinInfo.getString("bage_avatar_url", "");
			   handler_update_bage.sendEmptyMessage(0);
			   
			   str_bamei_name = YuexinInfo.getString("bamei_name", null);
			   str_bamei_motto = YuexinInfo.getString("bamei_motto", null);
			   bamei_avatar = YuexinInfo.getInt("bamei_avatar",1);
			   str_bamei_avatar_url = YuexinInfo.getString("bamei_avatar_url", "");
			   handler_update_bamei.sendEmptyMessage(0);		   
			 
			   String str_url_getinfo = Config.REQUEST_URL + "getpersoninfo.php?account=";			
	           String url = str_url_getinfo +  "yuexinbage";
	          
	           boolean isFromNet[] = new boolean[1];
			   // fetchFromUrl returns the string "failed" on failure. isFromNet[0] is filled in so
			   // that only a fresh network response is written back to FsCache below.
			   String result = HttpRequest.fetchFromUrl(url, 
					   2,FsCache.CACHE_EXPIRE_TIME_15MINUTE,false,isFromNet);

			   if(!result.equals("failed"))
			   {
				  try 
				  {
					  JSONObject jsonObject = new JSONObject(result);
					  int errCode = jsonObject.getInt("errCode");
					  if(errCode == 0)
					  {
						  JSONArray jsonData = jsonObject.getJSONArray("data");
						  // Only the first element of "data" is used. A missing key makes
						  // getString throw JSONException, which leaves the earlier cached values
						  // in place.
						  JSONObject jsonObject_data = (JSONObject) jsonData.opt(0);
						  
						  str_bage_name = jsonObject_data.getString("nickname");
						  str_bage_motto = jsonObject_data.getString("motto");
						  
						  YuexinInfo.edit().putString("bage_name", str_bage_name).commit();
						  YuexinInfo.edit().putString("bage_motto", str_bage_motto).commit();
						  							  
						  str_bage_avatar_url = jsonObject_data.getString("avatar_url");
						  YuexinInfo.edit().putString("bage_avatar_url", str_bage_avatar_url).commit();
						  String str_bage_avatar = jsonObject_data.getString("avatar");
						  // "1" is stored as avatar type 1 and any other value as 0.
						  // showNotification treats type 0 as a downloaded image at avatar_url,
						  // and any other type as avatar_url holding an index into
						  // Config.avatar_icon.
						  if(str_bage_avatar.equals("1"))
						  {
							 bage_avatar = 1;	
							 YuexinInfo.edit().putInt("bage_avatar", 1).commit();	
						  }else
						  {
						     YuexinInfo.edit().putInt("bage_avatar", 0).commit();	
						     bage_avatar = 0;
						  }
						  
						  handler_update_bage.sendEmptyMessage(0);	
						  
						  if(isFromNet[0])
						  {
						     FsCache.getInstance().put(url, result);
						  }
	
					  }
				  } catch (JSONException e) 
				  {
					 
					 e.printStackTrace();
				  }

			   }
			   // The same flow for bamei. The isFromNet array is reused, so it reflects only this
			   // second request.
			   url = str_url_getinfo +  "yuexinbamei";
			   String result2 = HttpRequest.fetchFromUrl(url, 
					   2,FsCache.CACHE_EXPIRE_TIME_15MINUTE,false,isFromNet);


			   if(!result2.equals("failed"))
			   {
				  try 
				  {
					  JSONObject jsonObject = new JSONObject(result2);
					  int errCode = jsonObject.getInt("errCode");
					  if(errCode == 0)
					  {
						  JSONArray jsonData = jsonObject.getJSONArray("data");
						  JSONObject jsonObject_data = (JSONObject) jsonData.opt(0);
						  
						  str_bamei_name = jsonObject_data.getString("nickname");
						  str_bamei_motto = jsonObject_data.getString("motto");
						  
						  str_bamei_avatar_url = jsonObject_data.getString("avatar_url");
						  YuexinInfo.edit().putString("bamei_name", str_bamei_name).commit();
						  YuexinInfo.edit().putString("bamei_motto", str_bamei_motto).commit();
						  YuexinInfo.edit().putString("bamei_avatar_url", str_bamei_avatar_url).commit();
						  String str_bamei_avatar = jsonObject_data.getString("avatar");
						  if(str_bamei_avatar.equals("1"))
						  {
							  bamei_avatar = 1;
							  YuexinInfo.edit().putInt("bamei_avatar", 1).commit();
						  }else
						  {
							  bamei_avatar = 0;
							  YuexinInfo.edit().putInt("bamei_avatar", 0).commit();
						  }
						  handler_update_bamei.sendEmptyMessage(0);
						  
						  if(isFromNet[0])
						  {
							 FsCache.getInstance().put(url, result2);
						  }

					  }
				  } catch (JSONException e) 
				  {
					 
					 e.printStackTrace();
				  }

			  }
			  
			  // These are copied after both requests, even when they failed, in which case the
			  // cached preference values are used.
			  Config.bage_avatar = bage_avatar;
			  Config.bage_avatar_url = str_bage_avatar_url;
			  Config.bamei_avatar = bamei_avatar;
			  Config.bamei_avatar_url = str_bamei_avatar_url;
			  Config.bage_name = str_bage_name;
			  Config.bamei_name = str_bamei_name;
			  
					
			}
	     });
		
		
	}
	
	/**
	 * Logged-in users open the chat with "yuexinbage" and its badge is hidden. Otherwise a tip is
	 * shown and the login page opens.
	 */
	private void ActionOfBageLayout()
	{
		if(AppUtils.isLogined())
		{
			SwitchPage.gotoChat(this, "yuexinbage", str_bage_name, Config.bage_avatar_url);
			layout_bage_unread.setVisibility(View.GONE);
		}else
		{
			String str_tip = "亲，你还没有登录，没法呼叫我啊！/smile00";
			MyDialogs.ShowTipDialog(mContext,1,str_tip,0);
			SwitchPage.goLoginActivity(this);
		}
	}
	
	private void ActionOfBameiLayout()
	{
		if(AppUtils.isLogined())
		{
			SwitchPage.gotoChat(this, "yuexinbamei", str_bamei_name, Config.bamei_avatar_url);
			layout_bamei_unread.setVisibility(View.GONE);
		}else
		{
			String str_tip = "亲，你没有登陆，还不能给我发消息呢！/smile12";
			MyDialogs.ShowTipDialog(mContext,2,str_tip,0);
			SwitchPage.goLoginActivity(this);
		}
	}
	
	/**
	 * Refreshes the bage row on the main thread from the fields GetBagemei set. It may run twice:
	 * once with cached values, once after the fetch. A null name or motto leaves the previous
	 * text.
	 */
	private Handler handler_update_bage = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			ImageViewHelper.setAvatar(new StringBuilder()
			.append(Main.this.bage_avatar).toString(), Main.this.avatar_bage_iv2,Main.this.str_bage_avatar_url);

    		if(str_bage_name != null)
    		{
    			name_bage_tv2.setText("吧哥(" + str_bage_name + ")");
    		}
    		if(str_bage_motto != null)
    		{
    			motto_bage_tv2.setText(str_bage_motto);
    			motto_bage_tv2.setVisibility(View.VISIBLE);
    		}
		}
	};
	
	private Handler handler_update_bamei = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			ImageViewHelper.setAvatar(new StringBuilder()
			.append(Main.this.bamei_avatar).toString(), Main.this.avatar_bamei_iv2,Main.this.str_bamei_avatar_url);
    		if(str_bamei_name != null)
    		{
    			name_bamei_tv2.setText("吧妹(" + str_bamei_name + ")");
    		}
    		if(str_bamei_motto != null)
    		{
    			motto_bamei_tv2.setText(str_bamei_motto);
    			motto_bamei_tv2.setVisibility(View.VISIBLE);
    		}
		}
	};
	
	/**
	 * Reports login or logout to the server on a worker. It also grants at most one daily login
	 * bonus by comparing today's yyyy-MM-dd string with the stored "preday".
	 */
	private Handler handler_update_login_state = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			final int state = msg.getData().getInt("login_state");
			ThreadPoolUtils.execute(new Runnable() 
			{					
				@Override
				public void run() 
				{
					SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd");    
					String today = sDateFormat.format(new Date());  
					String preday = YuexinInfo.getString("preday", "");
					String url;
					if(state == 1)
					{
						int goldCoid = 0;
						// goldCoid is 1 only when no bonus has been recorded for today's date,
						// which asks the server to grant the bonus with this login report.
						if(!preday.equals(today))
						{
							goldCoid = 1;
						}
						url = UrlBuilder.makeLoginStateUrl(AppUtils.getAccount(),goldCoid);
					}else 
					{
						url = UrlBuilder.makeUnLoginStateUrl(AppUtils.getAccount());
					}
					
					
					try 
					{
						String result = HttpRequest.getResultForHttpGet(url, 
								5,false);
						if(!result.equals("failed"))
						{
							JSONObject jsonobj = new JSONObject(result);
							int errCode = jsonobj.getInt("errCode");
							// errCode 3 on a login report clears the local account and login
							// state, then runs the logged-out path.
							if(state == 1 && errCode == 3)
							{	
								YuexinInfo.edit().putInt("login_state", 0).commit();
								AppUtils.setAccount("");
								AppUtils.setLoginState(0);
								handler_unlogin.sendEmptyMessage(0);
							}
							// errCode 10 confirms the bonus. Today is recorded so later logins
							// that day send 0, and the points tip is shown.
							if(errCode == 10)
							{
								YuexinInfo.edit().putString("preday", today).commit();
								handler_goldcoin_add_tip.sendEmptyMessage(0);									
							}
						}
						
					} catch (JSONException e)
					{	
						e.printStackTrace();
					}
					
					
				}
			});
			
		}
	};
	
	private Handler handler_goldcoin_add_tip = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);	
			String message = "亲，今日登陆，增加2个积分。/smile00";
		    MyDialogs.ShowTipDialog(mContext,1,message,0);
	
		}
	};
	
    /**
     * A logout reported by LoginManager is routed through the same handler as a start-up with no
     * login. onLogin does nothing, because login arrives through the broadcast instead.
     */
    private LoginManager.OnLoginStateChangeListster onListener = new LoginManager.OnLoginStateChangeListster() 
    {		
		@Override
		public void onLogout() 
		{
			handler_unlogin.sendEmptyMessage(0);
		}
		
		@Override
		public void onLogin() 
		{

		}
	};
	
	/**
	 * Stops a second update dialog while one is open. The dismiss listener clears it.
	 */
	private boolean verUpdateDlgShowed = false;
	/**
	 * The DownloadManager id of the APK download, used to pick out its completion broadcast from
	 * other downloads.
	 */
	private long downloadingId = 0;
	/**
	 * True from enqueue until completion or failure. Another confirm during that time only repeats
	 * the waiting tip.
	 */
	private boolean downloading = false;
	/**
	 * Offers an update unless the activity is finishing, quitting or showing the quit dialog, and
	 * only one dialog at a time. It is shown over the top activity when YueApplication knows one,
	 * so it is visible on other screens.
	 */
	private void ShowVerUpdateDlg(final String content,final String downloadUrl)
	{
		if(isFinishing() || close_btn_hit || quit_dlg_show)
		{
			 return;
		}

		if(verUpdateDlgShowed)
		{
			return;
		}
		
		CommonActivity topActivity = YueApplication.getTopActivity();
		if(topActivity == null)
		{
			topActivity = this;
		}
		
		AlertDialog dialog = MyDialogs.ShowConfirmDialog(
			topActivity,
			content,
			mContext.getString(R.string.ok),
			mContext.getString(R.string.cancel),
		    new MyDialogConfirmListener() 
			{		
				@Override
				public void onConfirm() 
				{
                    downloadApk(downloadUrl);
				}
				
				@Override
				public void onCancel()
				{
					
				}
			}, false, true);
		if(dialog != null)
		{
			verUpdateDlgShowed = true;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{	
				@Override
				public void onDismiss(DialogInterface arg0) 
				{
					verUpdateDlgShowed = false;
				}
			});
		}
	}
	DownloadManager manager;
	DownloadCompleteReceiver receiver;
	/**
	 * Downloads the new APK into the common root directory with DownloadManager and waits for the
	 * completion broadcast. If setup throws, it tries to open the URL in a viewer instead. If that
	 * also fails, a failure tip is shown.
	 */
	private void downloadApk(String downloadUrl)
	{
		if(!downloading)
		{		
			
			downloading = true;
			try 
			{
				 receiver = new DownloadCompleteReceiver();		
				 // A leftover APK from an earlier attempt is deleted first, so the completion
				 // check reads only the new file.
				 String filePath = FileUtils.getCommonRootDir() + "yuexinba.apk";
		         File file = new File(filePath);
		         if(file != null && file.exists())
		         {
		        	 file.delete();
		         }
	             manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
	             DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(downloadUrl));

                 // Allowed over mobile or Wi-Fi but not while roaming. The download is visible in
                 // the notification area and the downloads UI.
                 request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);

                 request.setAllowedOverRoaming(false);
                 request.setShowRunningNotification(true);
                 request.setVisibleInDownloadsUi(true);
                
                 request.setDestinationUri(Uri.fromFile(file));
                
                 request.setTitle(mContext.getString(R.string.app_name));

                 downloadingId = manager.enqueue(request);
                 registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		         
		         MyDialogs.ShowTipDialog(mContext,1,
						R.string.update_wait_tip,0);
			
			} catch (Throwable e) 
			{
				// Reset so a later confirm can retry the download.
				downloading = false;
				try 
				{
					Intent intent = new Intent(); 
					intent.setAction("android.intent.action.VIEW"); 
					Uri content_url = Uri.parse(downloadUrl); 
					intent.setData(content_url); 
					startActivity(intent);
						
				}catch (Throwable e2) 
				{
					MyDialogs.ShowTipDialog(mContext,1,
							R.string.update_failed_tip,0);
					
				}
				
			}
		}else
		{
			MyDialogs.ShowTipDialog(mContext,1,
					R.string.update_wait_tip,0);
		}
	
	}
	
	/**
	 * Handles two actions: the login notice, which runs handler_logined, and the shelf's book
	 * open/close notice. The latter animates the cover and page views between the book's shelf
	 * position and full screen.
	 */
	private class MyMainBroadcastReciver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("com.action.logined.broadcast"))
			{
			   handler_logined.sendEmptyMessage(0);
			}
			if(action.equals("com.shelf.action.page.open_close"))
			{	
				Bundle b = intent.getExtras();
				boolean state = b.getBoolean("open");
				// 80x110 dp is the book size the scale factors are based on. For example, at
				// density 2 that is 160x220 px, and a 720x1280 screen gives scales of 4.5 and
				// about 5.82.
				int width = AppUtils.dip2px(context, 80);
				int height = AppUtils.dip2px(context, 110);			
				
				if(state)
				{
					// Opening places both views at the book's shelf position, then over 800 ms the
					// page grows to fill the screen while moving to the top-left corner.
					book_opening = true;
					topMargin = b.getInt("topMargin");
					leftMargin = b.getInt("leftMargin");
					Bitmap bitmap = b.getParcelable("bitmap");	
					// The extras are read first, then cleared. Only the bitmap reference and the
					// two margins are kept.
					b.clear();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
					     content_iv.getLayoutParams();
					params.leftMargin = leftMargin;
					params.topMargin = topMargin;
					
					// Both views share one LayoutParams object, so they always sit in the same
					// place.
					cover_iv.setLayoutParams(params);
					content_iv.setLayoutParams(params);
					cover_iv.setImageBitmap(bitmap);
									
					Animation animation = new TranslateAnimation(0,-leftMargin, 0,-topMargin); 
					animation.setDuration((long)800);
					AnimationSet animationSet1 = new AnimationSet(true);
					ScaleAnimation scaleAnimation1 = new ScaleAnimation(1, (float)layoutFlash.getWidth()/(float)width,
					        1,(float)layoutFlash.getHeight()/(float)height,
					        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation1.setDuration((long)800); 
					animationSet1.addAnimation(scaleAnimation1);
					animationSet1.addAnimation(animation);
					animationSet1.setFillAfter(true);
					
					AnimationSet animationSet2 = new AnimationSet(true);
					// The cover's width scales to 0 around its left edge while its height grows,
					// so it folds away as the page expands. Both sets keep their end state through
					// fillAfter.
					ScaleAnimation scaleAnimation2 = new ScaleAnimation(1, 0,
					        1,(float)layoutFlash.getHeight()/(float)height,
					        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation2.setDuration((long)800); 
					animationSet2.addAnimation(scaleAnimation2);
					animationSet2.addAnimation(animation);
					animationSet2.setFillAfter(true);
					 
					content_iv.startAnimation(animationSet1);
					cover_iv.startAnimation(animationSet2);
					layout_contain.setVisibility(View.VISIBLE);
                    
				}else
				{

					// Closing reverses the open: both views start at 0,0 scaled up to full screen
					// and shrink back to the saved shelf position over 900 ms, while the cover
					// unfolds from zero width.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content_iv.getLayoutParams(); 	   
					params.leftMargin = 0;
					params.topMargin = 0;
					cover_iv.setLayoutParams(params);
					content_iv.setLayoutParams(params);
					
					Animation animation = new TranslateAnimation(0,leftMargin, 0,topMargin);          
					animation.setDuration((long)900);

					AnimationSet animationSet = new AnimationSet(true);
					ScaleAnimation scaleAnimation = new ScaleAnimation((float)layoutFlash.getWidth()/(float)width, 1,
							(float)layoutFlash.getHeight()/(float)height, 1,
					        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation.setDuration((long)900); 
					animationSet.addAnimation(scaleAnimation);
					animationSet.addAnimation(animation);
					animationSet.setFillAfter(true);
					
					AnimationSet animationSet2 = new AnimationSet(true);
					ScaleAnimation scaleAnimation2 = new ScaleAnimation(0,1 ,
							(float)layoutFlash.getHeight()/(float)height, 1,
					        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation2.setDuration((long)900); 
					animationSet2.addAnimation(scaleAnimation2);
					animationSet2.addAnimation(animation);
					animationSet2.setFillAfter(true);

					content_iv.startAnimation(animationSet);
					cover_iv.startAnimation(animationSet2);
					   
					// Code 14, 1000 ms later, runs sendClosePageBroadcast just after the 900 ms
					// animation ends.
					Message msg = uiHandler.obtainMessage(14);
                    uiHandler.sendMessageDelayed(msg,1000); 
				}
			}
			
		}
	}

	/**
	 * Returns the last Main instance that ran onCreate, or null before any has.
	 */
	public static Context getContext()
	{
		return mContext;
	}
	 
	/**
	 * Fetches the user's profile on a worker and stores it through AppUtils. Avatar "0" becomes
	 * type 0 and anything else 1, sex "1" becomes 1 and anything else 2. It then sends code 28 so
	 * settings can refresh the avatar.
	 */
	private void updatePersonInfo()
	{
		ThreadPoolUtils.execute(new Runnable() 
        {					
			@Override
			public void run() 
			{
				 UserInfo userInfo = DataManager.getUserInfo(AppUtils.getAccount());
				 if(userInfo != null)
				 {
					 if(userInfo.getNickname() != null)
					 {
						 AppUtils.setNickName(userInfo.getNickname());
					 }
					 
					 if(userInfo.getAvatar() != null)
					 {
						 if(userInfo.getAvatar().equals("0"))
						 {
						     AppUtils.setAvatarType(0);
						 }else
						 {
							 AppUtils.setAvatarType(1);
						 }
					 }

					 AppUtils.setAvatarUrl(userInfo.getAvatar_url());
					
					 if(userInfo.getSexy() != null)
					 {
						 if(userInfo.getSexy().equals("1"))
						 {
						     AppUtils.setSexy(YueApplication.getAppContext(), 1);
						 }else
						 {						    
						     AppUtils.setSexy(YueApplication.getAppContext(), 2);
						 }
					 }
					 AppUtils.setMotto(userInfo.getMotto());
					 AppUtils.setFavAuthor(userInfo.getFavAuthor());
					 AppUtils.setFavNovel(userInfo.getFavNovel());
					
				     uiHandler.sendEmptyMessage(28);					     
				 }
					
			}
       });
		
	}
	
	/**
	 * Ensures the exit-time save runs once per activity, even though both the quit-confirm path
	 * and the quit-failure path call dbCopy.
	 */
	private boolean isCopyed = false;
	private void dbCopy()
	{
		if(!isCopyed)
		{
			isCopyed = true;
			ThreadPoolUtils.execute(new Runnable() 
		    {					
				@Override
				public void run() 
				{
					Config.saveConfig();
					MessageDBHelper.getInstance().setLoadMsgError();
						
				}
		    });
				
		}
	}

	private SettingView settingView;
	/**
	 * Builds the settings page in the fourth tab. It routes its update button and contact-refresh
	 * request back here, and registers the login-state listener.
	 */
	private void InitSet()
	{
		settingView = new SettingView(this);
		framelayout4.addView(settingView.getView());
	    settingView.setOnUpdateClickListener(new SettingView.OnUpdateClickListener()
		{
			
			@Override
			public void onClick(AppUpdateItem appUpdateItem)
			{
				// A null item means settings has no update info yet, so a manual check runs behind
				// the waiting dialog. A non-null item is passed straight through and skips the
				// network.
				if(appUpdateItem == null)
				{
					showWaitDlg(getString(R.string.update_waiting));
				}
				updateCheck(false, appUpdateItem);
				
			}
		});
	    settingView.setUpdateMesListListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View arg0)
			{
				updateContactList();
			}
		});
		LoginManager.getInstance().registerOnLoginStateChangeListster(onListener); 
	}

	/**
	 * Uses the given update info or fetches it on a worker, then reports back through uiHandler. A
	 * manual check (isAutoCheck false) hides the waiting dialog (9), reports failure (7) and sets
	 * arg1 1 on the result (8). An automatic check does none of these.
	 */
	private void updateCheck(final boolean isAutoCheck,final AppUpdateItem appUpdateItem)
	{
		 ThreadPoolUtils.execute(new Runnable() 
         {					
			@Override
			public void run() 
			{
			     AppUpdateItem appUpdateItem2 = appUpdateItem;
			     if(appUpdateItem2 == null)
			     {
			         appUpdateItem2 = DataManager.sycUpdateCheck(isAutoCheck);
			     }
			     
			     if(!isAutoCheck)
			     {
			    	 uiHandler.sendEmptyMessage(9);
			     }
			     if(appUpdateItem2 == null)
			     {
			    	 if(!isAutoCheck)
			    	 {
			             uiHandler.sendEmptyMessage(7);		     
			    	 }
			     }else
			     {	 
			    	 Message msg = uiHandler.obtainMessage(8);	
				     msg.obj = appUpdateItem2;
				     int openTip = !isAutoCheck ? 1 : 0;
				     msg.arg1 = openTip;
				     msg.sendToTarget();					     
			     }
						
			}
         });
	}
	
	/**
	 * Only the back key is consumed. Before openInit it finishes directly. Afterwards it opens the
	 * quit dialog, unless quitting is already under way or a book animation is running. Other keys
	 * return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			ret = true;
			if(opened)
			{
				if(!close_btn_hit && !book_opening)
			    {
					quitTipDialog();
				}
			}else
			{
				finish();
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Releases the pages, both receivers and the ad notification. It then ends the whole process
	 * with System.exit(0) unless DownloadService is still loading, in which case that service is
	 * flagged as closed instead.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		if(recommendView != null)
		{
			recommendView.destroy();
			recommendView  = null;
		}
		
		if(shelfView != null)
		{
			shelfView.destroy();
		}
		
		if(lastBookView != null)
		{
			lastBookView.destroy();
			lastBookView = null;
		}
		
		if(rankView != null)
		{
			rankView.destroy();
			rankView = null;
		}
		
		if(allCategoryView != null)
		{
			allCategoryView.destroy();
			allCategoryView = null;
		}
		
		if(pageReciver != null)
		{
			unregisterReceiver(pageReciver);
			pageReciver = null;
		}

		// unregisterReceiver throws when the receiver has already been removed, for example by a
		// completed download, so the call is wrapped and any error is ignored.
		if(receiver != null)
		{
			try
			{
				unregisterReceiver(receiver);
			} catch (Throwable e)
			{
				
			}
			receiver = null;
		}

		MyAdManager.cancelNitification(mContext);
		
		Config.destroyTminiAdview();
		if(!DownloadService.getLoading())
		{
	        System.exit(0);
		}else
		{
			DownloadService.setClosed();
		}

	}

	/**
	 * Shows the quit dialog. On confirm the splash is shown again and its halves slide back in
	 * over 900 ms. Code 26 at 1000 ms runs closeAdShow, which sends code 25 after 100 ms to run
	 * closeApp. If the dialog cannot be shown, the app closes at once.
	 */
	private void quitTipDialog()
	{
	    try 
	    {
	    	
	    	quit_dlg_show = true;
			final  Animation amLeftclose = new TranslateAnimation(
						-winWidth / 2, 0, 0, 0);
			amLeftclose.setDuration(900);
			final  Animation amRightclose = new TranslateAnimation(winWidth / 2, 0, 0,
						0);
			amRightclose.setDuration(900);
			// The sex value (1 or 2 as stored by updatePersonInfo) minus 1 is passed as the dialog
			// variant, so 0 or 1.
			int sexy = AppUtils.getSexy(YueApplication.getAppContext());
			
			AlertDialog dlg = MyDialogs.showQuitDlg(this, 
					sexy - 1,getResources().getString(R.string.quit_tip),new MyDialogConfirmListener() 
			{		
				@Override
				public void onConfirm() 
				{
					// Marks quitting so pending update dialogs and notifications stay hidden, and
					// cancels an automatic update check that has not run yet.
					close_btn_hit = true;
					uiHandler.removeMessages(10);
					
					// The background is made transparent so only the two halves sliding back in
					// are visible over the tabs.
					layoutFlash.setBackgroundColor(0);
					layoutFlash.setVisibility(View.VISIBLE);
					imageview1.startAnimation(amLeftclose);
					imageview2.startAnimation(amRightclose);
					uiHandler.sendEmptyMessageDelayed(26, 1000);
			        dbCopy();
				}
				
				@Override
				public void onCancel() 
				{
				   quit_dlg_show = false;	
				}
			 });
	    
			if(dlg != null)
			{
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
			    {					
					@Override
					public void onCancel(DialogInterface arg0) 
					{
						quit_dlg_show = false;					
					}
				});
			}
			
	    } catch (Throwable e) 
		{
			close_btn_hit = true;
			uiHandler.removeMessages(10);
			closeApp();
	        dbCopy();
		}
	}
	
	/**
	 * Runs the logged-out path before finishing, which also reports logout to the server, then
	 * finishes the activity.
	 */
	private void closeApp()
	{
		handler_unlogin.sendEmptyMessage(0);
	    this.finish();
	}
	
	/**
	 * Clears opened so a back press during shutdown finishes directly, then schedules closeApp 100
	 * ms later via code 25.
	 */
	private void closeAdShow()
	{
		opened = false;
		if(mainFullAdCloseWhich == 1)
		{  
		
		}else if(mainFullAdCloseWhich == 2)
		{ 
			
		}
		uiHandler.sendEmptyMessageDelayed(25, 100);	
		
	}
	
	@Override
	protected void onPause() 
	{  
		super.onPause();
	}
	
	@Override	     
    protected void onResume() 
    {
         super.onResume();    
         if(settingView != null)
         {
        	 settingView.onResume();
         }
         
    }

	/**
	 * Reacts only to completion of the download this activity started. It verifies the APK's
	 * signatures before installing and deletes a file that does not match, then shows a failure
	 * tip.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver
	{
	   @Override
	   public void onReceive(Context context, Intent intent) 
	   {
		     if (intent.getAction().equals
		    		 (DownloadManager.ACTION_DOWNLOAD_COMPLETE)) 
		     {
			      long downId = intent.getLongExtra(
			    		DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			      if(downId == downloadingId)
			      {
			    	  downloading = false; 
			    	  unregisterReceiver(this);
			    	  receiver = null;
			    	  String filePath  = new StringBuilder().append(FileUtils.getCommonRootDir()).
			    				 append("yuexinba.apk").toString();
			         
			    	  if(hasSameSigner(filePath))
			    	  {
			    	      AppUtils.installApk(Main.this,filePath);
			    	  }else
			    	  {
			    		  new File(filePath).delete();
			    		  MyDialogs.ShowTipDialog(mContext,1,
									R.string.update_failed_tip,0);
			    	  }
			      }
		      }
			
	   }
	
    }
	
	/**
	 * Compares the archive's signatures with the installed app's as unordered sets, so the order
	 * does not matter. For example, {A} against {A} is true and {A,B} against {A} is false. Any
	 * null, empty or thrown case returns false.
	 */
	private boolean hasSameSigner(String apkPath)
	{
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null)
			{
				return false;
			}
			return new HashSet<Object>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Object>(Arrays.asList(installed.signatures)));
		} catch (Throwable e)
		{
			return false;
		}
	}
	
	/**
	 * Sends an install report until one succeeds, then stops sending it, and sends an open report
	 * on every call with its result ignored. isFirstRun is read on the calling thread before the
	 * worker starts.
	 */
	private void launchDataReport()
	{
		 final boolean isFirstRun = AppUtils.isFirstLaunchForReport();			
		 ThreadPoolUtils.execute(new Runnable() 
        {					
			@Override
			public void run() 
			{
			    	String url = UrlBuilder.makeReportInstallUrl();
			    	String url2 = UrlBuilder.makeReportOpenUrl();
			    	if(isFirstRun)
			    	{  		  
			    		String result = HttpRequest.getResultForHttpGet(url, 2,false);
			    		if(!result.equals("failed"))
			    		{
			    			AppUtils.setFirstLaunchForReport(false);
			    		}
			    	}
					HttpRequest.getResultForHttpGet(url2, 2,false);
			}
       });
		
	}
	
	/**
	 * Requests the server notification that follows the last seen id, with a 15-minute file cache.
	 * On errCode 0 it stores the new lastId and sends the content to code 23, with type defaulting
	 * to 1. A fresh network response is cached.
	 */
	private void getNotification()
	{
		ThreadPoolUtils.execute(new Runnable() 
        {					
			@Override
			public void run() 
			{		
			     int id = AppUtils.getNotificationID();
			     String url = UrlBuilder.makeGetNotificationUrl(id);	
			     boolean isFromNet[] = new boolean[1];
			     String result = HttpRequest.fetchFromUrl(url, 
						     1,FsCache.CACHE_EXPIRE_TIME_15MINUTE,false,isFromNet);
			     if(!result.equals("failed"))
			     {
				     try 
				     {
					     JSONObject jsonobj = new JSONObject(result);
					     int errCode = jsonobj.getInt("errCode");
					     if(errCode == 0)
					     {					    	
					         int lastID = jsonobj.getInt("lastId");
					         String content = jsonobj.getString("content");
					         int type = jsonobj.optInt("type",1);
					         
					         AppUtils.setNotificationID(lastID);
					         Message msg = uiHandler.obtainMessage(23);
					         msg.obj = content;
					         msg.arg1 = type;					     					       
						     msg.sendToTarget();
						     if(isFromNet[0])
							 {
								FsCache.getInstance().put(url, result);
							 }						     
					     }

				     } catch (JSONException e) 
				     {
					     e.printStackTrace();
				     }

			      }
					
			 }
        });
		
		
	}
	
	/**
	 * Shows a server notification in a dialog styled as coming from bage, unless quitting,
	 * finishing or the content is empty. Type 1 renders multi-line text and any other type renders
	 * HTML. The only button dismisses it.
	 */
	private void showNotification(String content,int type)
	{ 
		if(close_btn_hit)
		{
			return;
		}
		    
		if(isFinishing() || TextUtils.isEmpty(content))
		{
			return;
		}
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();

		dlg.show();
		dlg.setCanceledOnTouchOutside(false);	
		Window window = dlg.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.dialog_style3);
		
		TextView title_tv = (TextView)window.findViewById(R.id.title_tv);
		ImageView avatar_iv = (ImageView)window.findViewById(R.id.avatar_iv);
		
		if(Config.bage_name != null)
		{
		    title_tv.setText(Config.bage_name);
		}else
		{
			title_tv.setText(getResources().getString(R.string.bage_name));
		}

		// Avatar type 0 loads the image file cached at the URL's temp path, with a default icon if
		// the file is missing. When the URL itself is null, no background is set.
		if(Config.bage_avatar == 0)
		{
		    	if(Config.bage_avatar_url != null)
		    	{
		    		String avatar_url = Config.bage_avatar_url;
		    		Drawable d = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
		    		if(d != null)
		    		{
		    		    avatar_iv.setBackgroundDrawable(d);
		    		}else
		    		{
		    			avatar_iv.setBackgroundResource(R.drawable.avatar_icon1);		    	
		    		}  		    
		    	}
		    			
			}else
			{
				// For other types the URL is parsed as an index into Config.avatar_icon. A
				// negative, too-large or non-numeric value falls back to index 34, and a null URL
				// uses index 0.
				int avatarID = 0;
			    try
			    {
			    	if(Config.bage_avatar_url != null)
			    	{
			    	   avatarID = Integer.parseInt(Config.bage_avatar_url);
			    	}
				    if(avatarID >= Config.avatar_icon.length || avatarID < 0)
				    {
				    	avatarID = 34;
				    }
			     }catch (NumberFormatException e)
				 {
					    avatarID = 34;
				 }  			
	             avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);			     
			}
				
			SmilesTextView content_tv = (SmilesTextView)window.findViewById(R.id.content_tv);
			content_tv.setActivity(this);
			if(type == 1)
			{
			   content_tv.setMultiText(content);
			}else
			{
			   content_tv.setHtmlText(content);
			}

			Button btn_ok = (Button)window.findViewById(R.id.btn_ok);
			btn_ok.setText("知道了");
			btn_ok.setOnClickListener(new OnClickListener() 
			{			
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});

			Button btn_cancel = (Button)window.findViewById(R.id.btn_cancel);
			btn_cancel.setVisibility(View.GONE);
		
	}
	
	/**
	 * Warns about external storage. -1 shows the first tip. A size above 0 but below 150 MiB
	 * (157,286,400 bytes) shows the second tip and clears the text cache on a worker. Zero or
	 * larger sizes do nothing.
	 */
	private void externalMemoryCheck() 
	{
		long size = AppUtils.getAvailableExternalMemorySize(this);
		if (size == -1) 
		{
			MyDialogs.ShowTipDialog(mContext, 2,
					R.string.external_check_tip1, 1);
		} else if (size < 150 * 1024 * 1024 && size > 0) 
		{
			MyDialogs.ShowTipDialog(mContext, 2,
					R.string.external_check_tip2, 1);

			ThreadPoolUtils.execute(new Runnable() 
			{	
				@Override
				public void run()
				{
					CacheUtils.clearTxtCache();
				}
			});

		} 
	}
	

	
}
