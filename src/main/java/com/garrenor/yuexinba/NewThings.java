/*
 * Shows the feed screen: a NewThingsListView placed in a full-size layout, a publish button and a
 * background image. On creation, and on each login or logout that LoginManager reports,
 * updateLoginState reloads the list and sets the nickname. It then starts updateUserHeader, which
 * loads a bitmap on a pool thread and posts it back through the main-thread Handler, first sharp
 * and then blurred. The login listener is registered in onCreate and removed in onDestroy, where
 * queued Handler posts are also cleared.
 */
package com.garrenor.yuexinba;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.GaussianBlurUtil;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.login.LoginManager;

public class NewThings extends SlideActivity {
	
	private RelativeLayout layout_all_newthing = null;
	private NewThingsListView newThingsListView;
	
	private Handler mHandler;
	private ImageView mBackgroungImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.newthings);
        // This Handler is built on the UI thread, so every Runnable posted to it runs there. It
        // must exist before updateLoginState first posts to it.
        mHandler = new Handler();
        mBackgroungImg=(ImageView) findViewById(R.id.backgroung_img);
        layout_all_newthing = (RelativeLayout)findViewById(R.id.layout_all_newthings);
        newThingsListView = new NewThingsListView(NewThings.this);
        layout_all_newthing.addView(newThingsListView.getView());
        layout_all_newthing.setVisibility(View.VISIBLE);
        // This first load happens directly here, because the listener registered later in onCreate
        // only fires on later login changes.
        updateLoginState();
        
        final Button titlebar_btn_punlish = (Button)findViewById(R.id.titlebar_btn_punlish);
        titlebar_btn_punlish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Publishing needs a logged-in user; without one the button opens the login screen
				// instead.
				if(AppUtils.isLogined()){
					SwitchPage.goNewThingPublish(NewThings.this);
				}else{
					SwitchPage.goLoginActivity(NewThings.this);
				}
				
			}
		});
        
        initTitleBack();
        
        ((TextView)findViewById(R.id.titlebar_tv)).setText(R.string.shubanewthing);
        //注册用户登录状态改变监听器
        LoginManager.getInstance().registerOnLoginStateChangeListster(onListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Both callbacks take the same path, because updateLoginState reads the current login state
	 * itself rather than relying on which event fired.
	 */
	private LoginManager.OnLoginStateChangeListster onListener=new LoginManager.OnLoginStateChangeListster() {
		
		@Override
		public void onLogout() {
			updateLoginState();
		}
		
		@Override
		public void onLogin() {
			updateLoginState();
		}
	};
	
	private void updateLoginState(){
		// The work is posted so that the list and nickname are always updated on the UI thread,
		// whichever thread reported the change.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				newThingsListView.initData();
				if(AppUtils.isLogined()){
					newThingsListView.setNickname(AppUtils.getNickName());
				}else{
					newThingsListView.setNickname("未登录");
				}	
				updateUserHeader();
			}
		});
		
	}
	
	private void updateUserHeader(){
		// Loading and blurring run on a pool thread, and each result reaches the views only
		// through mHandler.
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				Bitmap avatarBm=null;
				if(AppUtils.isLogined()){					
					int avatar=AppUtils.getAvatarType();
					String url=AppUtils.getAvatarUrl();
					//类型1：内置头像，url为头像序号
					if(avatar==1){
						try {
							int avatarID=Integer.parseInt(url);
							if(avatarID>=Config.avatar_icon.length || avatarID<0){
								avatarID=0;
							}
							avatarBm= ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]);
						} catch (NumberFormatException e) {
							avatarBm=null;
						}						
					}else{
						// For any other type the url is treated as an image address and loaded
						// synchronously on this pool thread.
						avatarBm=ImageDownLoader.getInstance().sycLoadImage(url);
					}
					
					final Bitmap avatarBp=avatarBm;
					// The sharp bitmap is shown first and also passed to the list as its avatar. A
					// null result changes nothing.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(avatarBp!=null){
								mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(avatarBp));
								newThingsListView.setAvatar(avatarBp);
							}
						}
					});
					
					// The blur runs after the sharp image is posted, so the background shows the
					// plain bitmap first and is then replaced by the blurred one. The list keeps
					// the sharp avatar.
					final Bitmap bitmap=GaussianBlurUtil.BoxBlurFilter(avatarBp);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(bitmap!=null){
								mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
							}
						}
					});
				}else{
					final Bitmap feedBp;
					// When logged out, a URL stored under new_thing_bg takes priority, and the
					// bundled new_bg drawable is used only when that value is empty.
					String url = AppConfig.getConfig("new_thing_bg", "");
					if(!TextUtils.isEmpty(url)){
						feedBp=ImageDownLoader.getInstance().sycLoadImage(url);
					}else{
						feedBp=ImageDownLoader.getInstance().loadImage(R.drawable.new_bg);
					}
					mHandler.post(new Runnable() {						
						@Override
						public void run() {
							if(feedBp!=null){
								mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(feedBp));
								newThingsListView.setAvatar(feedBp);
							}
						}
					});	
					final Bitmap bitmap=GaussianBlurUtil.BoxBlurFilter(feedBp);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(bitmap!=null){
								mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
							}
						}
					});
					
				}
			
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed. It closes the screen with a slide-right animation, and
		// every other key returns false without calling super.
		boolean isdown=false;
		// 当按下的是BACK键时
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			isdown=true;
		}		
		return isdown;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(newThingsListView!=null){
			newThingsListView.destroy();
		}
		// Removes Runnables still queued on mHandler so none of them run after the activity is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		// Pairs with the registration in onCreate, so LoginManager stops calling this activity's
		// listener.
		LoginManager.getInstance().unregisterOnLoginStateChangeListster(onListener);
		
	}
	
}
