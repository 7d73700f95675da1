/*
 * Shows one recommended article and its author, loaded as JSON by the id from the launching
 * intent, and links to contributing, chatting with the author and the author's profile. onCreate
 * wires the views and posts to handler_get_data, which shows the loading panel and hands the fetch
 * to the thread pool. On success the worker fills the string fields and posts to handelr_update_ui
 * and then to handler_update_avatar. On any failure it posts to handler_get_data_failed, whose
 * retry link starts the fetch again. The click listeners read the author fields as the latest
 * successful load left them, or their initial values before any load.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendPaper extends SlideActivity {
	/**
	 * The activity itself, kept for listeners and dialogs that need a Context.
	 */
	private Context mContext;
	/**
	 * Created once in onCreate and reused by every tap on the avatar.
	 */
	private AlertDialog show_avatar_dialog;
	private String id="";
	private Button btn_contribute;
	private RelativeLayout layout_wait;
	private LinearLayout layout_loading,layout_empty_show;
	private ProgressBar progressbar;
	private ScrollView scrollview;
	private TextView paper_title_tv,paper_content_tv,nickname_tv;
	private ImageView avatar_iv;
	private String str_paper_title=null;
	private String str_paper_content=null;
	private String str_account=null;
	private String str_nickname=null;
	/**
	 * "1" means avatar_url holds an index into Config.avatar_icon; any other value treats
	 * avatar_url as an image URL. A successful load replaces both fields.
	 */
	private String avatar="0";
	private String avatar_url="";
	@SuppressWarnings("unused")
	private Bitmap drawable_avatar=null;
	
	/**
	 * Same failure view as before a load, plus a retry link whose listener is replaced on each
	 * failure.
	 */
	private Handler handler_get_data_failed=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressbar.setVisibility(View.INVISIBLE);
			scrollview.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.GONE);
			layout_empty_show.setVisibility(View.VISIBLE);
			
			TextView retry_tv=(TextView)findViewById(R.id.retry_tv);
			retry_tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handler_get_data.sendEmptyMessage(0);
				}
			});
		}
	};
	
	
	
	/**
	 * The contribute button is made visible here, once an article has loaded, together with the
	 * text and the author name.
	 */
	private Handler handelr_update_ui=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressbar.setVisibility(View.GONE);
			btn_contribute.setVisibility(View.VISIBLE);
			layout_wait.setVisibility(View.GONE);
			scrollview.setVisibility(View.VISIBLE);
			paper_title_tv.setText(str_paper_title);
			paper_title_tv.setSelected(true);
			paper_content_tv.setText(str_paper_content);
			nickname_tv.setText("作者："+str_nickname);
		}
	};
	
	private Handler handler_update_avatar=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// For example, avatar_url "2" picks Config.avatar_icon[2]. An index past the end or
			// below zero, such as "-1", falls back to entry 0, and a non-numeric value leaves the
			// current image unchanged.
			if(avatar.equals("1")){
				try{
					int avatarID=Integer.parseInt(avatar_url);
					if(avatarID >= Config.avatar_icon.length || avatarID < 0 ){
						avatarID=0;
					}
					avatar_iv.setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]));
				}catch(NumberFormatException e){
					
				}
			}else{
				// A remote avatar, with default_person as the fallback image.
				ImageDownLoader.loadImage(avatar_url, avatar_iv, R.drawable.default_person);
			}
		}
	};
	
	private Handler handler_get_data=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressbar.setVisibility(View.VISIBLE);
			scrollview.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
			
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					String url =UrlBuilder.makeGetRecommendTopData(id);
					JSONObject jsonobj=null;
					String str=null;
					// Stays -1 for a "failed" reply or a parse error, so every outcome other than
					// errCode 0 reaches the failure handler.
					int errCode=-1;
					try {
						boolean[] isFromNet = new boolean[1];
						str = HttpRequest.fetchFromUrl(url, 3, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
						if(!str.equals("failed")){
							jsonobj=new JSONObject(str);
							errCode=jsonobj.getInt("errCode");
							if(errCode == 0){
								str_paper_title=jsonobj.getString("title");
								str_paper_content=jsonobj.getString("content");
								str_account=jsonobj.getString("account");
								str_nickname=jsonobj.getString("nickname");
								avatar=jsonobj.getString("avatar");
								avatar_url=jsonobj.getString("avatar_url");
								
								// Both handlers run on the same looper, and messages queue in
								// order, so the text is shown before the avatar update runs.
								handelr_update_ui.sendEmptyMessage(0);
								handler_update_avatar.sendEmptyMessage(0);
								
								// Only a network reply that parsed with errCode 0 is cached.
								if (isFromNet[0]) {
									FsCache.getInstance().put(url, str);
								}
							}
						}
					} catch (JSONException e) {
						// A missing field after errCode 0 was read still counts as a failure.
						errCode=-1;
						e.printStackTrace();
					}
					if(errCode != 0){
						handler_get_data_failed.sendEmptyMessage(0);
					}
				}
			});
		}
	};
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_paper);
		
		mContext=this;
		
		id=getIntent().getStringExtra("id");

		show_avatar_dialog=new AlertDialog.Builder(this).create();
		
		progressbar=(ProgressBar)findViewById(R.id.progressbar);
		btn_contribute=(Button)findViewById(R.id.btn_contribute);
		// Contributing requires a login; without one, only a tip dialog appears.
		btn_contribute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppUtils.isLogined()){
					MyDialogs.ShowTipDialog(mContext,2,"亲，你没有登录，不能投稿",0);
				}else{
					Intent intent=new Intent();
					intent.setClass(mContext, Contribute.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);			
				}
			}
		});
		
		
		scrollview=(ScrollView)findViewById(R.id.scrollview);
		paper_title_tv=(TextView)findViewById(R.id.paper_title_tv);
		paper_content_tv=(TextView)findViewById(R.id.paper_content_tv);
		avatar_iv=(ImageView)findViewById(R.id.avatar_iv);
		nickname_tv=(TextView)findViewById(R.id.nickname_tv);
		
		avatar_iv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// show() comes first because an AlertDialog installs its own content when it is
				// first shown, which would replace a content view set before that.
				show_avatar_dialog.show();  
			    Window window = show_avatar_dialog.getWindow();
			    window.setContentView(R.layout.dialog_style1);
			    WindowManager windowmanager = (WindowManager) RecommendPaper.this.getSystemService(Context.WINDOW_SERVICE);
			    // The dialog window is stretched to the screen size. The avatar view gets a square
			    // minimum size, screen width by screen width, and is centred vertically.
			    int width= windowmanager.getDefaultDisplay().getWidth();
			    int height=windowmanager.getDefaultDisplay().getHeight();
			    window.setLayout(width, height);
			    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			    layoutParams.addRule((RelativeLayout.CENTER_VERTICAL));
			    RelativeLayout layout = (RelativeLayout)window.findViewById(R.id.layout);
				ImageView imageview=new ImageView(mContext);
				imageview.setMinimumWidth(width);
				imageview.setMinimumHeight(width);
				ImageViewHelper.setAvatar(avatar, imageview, avatar_url);
				layout.addView(imageview, layoutParams);
				// Tapping anywhere on the layout closes the dialog.
				layout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						show_avatar_dialog.dismiss();
					}
				});
			}
		});
		
		
		LinearLayout layout_sendmes_btn=(LinearLayout)findViewById(R.id.layout_sendmes_btn);
		layout_sendmes_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppUtils.isLogined()){
					// When not logged in, a dialog in the author's name appears instead of the
					// chat.
					MyDialogs.ShowDialog(mContext, avatar, avatar_url, str_nickname,"你没有登录，还不能发消息给我呢/smile00", 1);
				}else{
					SwitchPage.gotoChat((Activity)mContext,str_account,str_nickname, avatar_url);
				}
			}
		});
		
		LinearLayout layout_personinfo_btn=(LinearLayout)findViewById(R.id.layout_personinfo_btn);
		layout_personinfo_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the author's details to the profile screen. The send button is shown
				// there only when the user is logged in.
				Intent intent=new Intent();
				intent.putExtra("account", str_account);
				intent.putExtra("nickname", str_nickname);
				// Personinfo reads avatar as the string "1" or "0".
				if(avatar.equals("1")){
					intent.putExtra("avatar", "1");
				}else{
					intent.putExtra("avatar", "0");
				}
				intent.putExtra("avatar_url", avatar_url);
				
				if(AppUtils.isLogined()){
					intent.putExtra("show_send_btn", true);
				}else{
					intent.putExtra("show_send_btn", false);
				}
				
				intent.setClass(mContext, Personinfo.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		layout_wait=(RelativeLayout)findViewById(R.id.layout_wait);
		layout_loading=(LinearLayout)layout_wait.findViewById(R.id.layout_loading);
		layout_empty_show=(LinearLayout)layout_wait.findViewById(R.id.empty_show);

		final Button btn_back=(Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back=(LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		// First load; later loads come only from the retry link.
		handler_get_data.sendEmptyMessage(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume=false;
		// The back key finishes with the title bar's slide-out animation. Other keys return false
		// without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			consume=true;
		}
		return consume;
	}
}
