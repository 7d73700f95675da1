/*
 * Shows one user's timeline page. The account, nickname, avatar kind and avatar URL come from the
 * launching Intent, and a CirclePersonView for that account fills the layout. Loading its data and
 * the header update are posted to the main Handler, so they run after onCreate returns. Avatar
 * decoding and blurring run on a thread pool, and each result is posted back to the main thread.
 * The static lastId and YueApplication's registry track timeline pages that are already open.
 */
package com.garrenor.yuexinba.circle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.lib.GaussianBlurUtil;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.YueApplication;

public class PersonTimeline extends SlideActivity {
	//背景模糊放到本类
	private RelativeLayout layout_all_newthing = null;
	private ImageView mBackgroungImg;

	/**
	 * This stays null if the Intent has no "account" extra; the lastId check in onCreate then
	 * takes the else branch.
	 */
	private String account=null;
	private String nickname;
	/**
	 * A value of 1 means avatarUrl holds an index into Config.avatar_icon; any other value loads
	 * avatarUrl as a remote image.
	 */
	private int avatar;
	private String avatarUrl;
	private boolean isAvatarClickable = false;

	private CirclePersonView circlePersonView;
	private Handler mHandler;

	/**
	 * Static, so it outlives each instance and is shared by all of them. It holds the account of
	 * the most recently created timeline.
	 */
	private static String lastId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newthings);
		// This must run before the view is built, because CirclePersonView receives account in its
		// constructor.
		parseIntent();

		mHandler=new Handler();
		mBackgroungImg = (ImageView) findViewById(R.id.backgroung_img);

		layout_all_newthing = (RelativeLayout) findViewById(R.id.layout_all_newthings);
		
		circlePersonView=new CirclePersonView(this,account);
		layout_all_newthing.addView(circlePersonView.getView());
		layout_all_newthing.setVisibility(View.VISIBLE);

		// Because this is posted, setNickname below runs before initData and updateUserHeader.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				circlePersonView.initData();
				updateUserHeader();
			}
		});
		circlePersonView.setNickname(nickname, avatar, avatarUrl,isAvatarClickable);
		// 顶部
		TextView title = (TextView) findViewById(R.id.titlebar_tv);
		title.setText(R.string.person_new_thing);
		Button button = (Button) findViewById(R.id.titlebar_btn_punlish);
		button.setVisibility(View.GONE);
		// 返回
		initTitleBack();
		// The call gets 0 when the same account is opened again in a row and 1 otherwise. This
		// page is then registered under a fresh id.
		if(account!=null&&account.equals(lastId)){
			YueApplication.finishTimelineActivity(0);
		}else{
			YueApplication.finishTimelineActivity(1);		
		}
		lastId=account;
		int timelineId=YueApplication.createTimelineActivityId();
		YueApplication.putTimelingActivity(timelineId, this);
	}
	private void parseIntent() {
		Intent intent = getIntent();
		account = intent.getStringExtra("account");
		nickname = intent.getStringExtra("nickname");
		avatar = intent.getIntExtra("avatar", 0);
		avatarUrl = intent.getStringExtra("avatarUrl");
		isAvatarClickable = intent.getBooleanExtra("isAvatarClickable", false);
	}

	private void updateUserHeader()
	{
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() 
			{
				Bitmap avatarBm=null;
				if(avatar == 1)//系统
				{
					try{
						// This uses the same index rule as the list rows: "5" gives entry 5, and
						// an out-of-range value gives entry 0. A non-numeric value leaves avatarBm
						// null.
						int index=Integer.parseInt(avatarUrl);
						if(index>=Config.avatar_icon.length||index<0)
							index=0;
						avatarBm=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[index]);
					}catch(NumberFormatException e)
					{

					}
				}else//从网络上加载
					avatarBm=ImageDownLoader.getInstance().sycLoadImage(
							avatarUrl
							);
				// Final copy so the posted Runnable can capture it.
				final Bitmap avatarBp = avatarBm;
				//显示头像
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						// A null bitmap leaves the header and the background as they were.
						if (avatarBp != null) {
							mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(avatarBp));
							circlePersonView.setAvatar(avatarBp);
						}
					}
				});
				//高斯 显示
				final Bitmap bitmap = GaussianBlurUtil.BoxBlurFilter(avatarBm);
				// Both posts go to the same Handler and run in order, so this blurred image
				// replaces the plain avatar that was just set as the background.
				final Bitmap fbitmap = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						if (fbitmap != null) 
						{
							mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(fbitmap));
						}
					}
				});
			}
		});

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// Back finishes the page with a slide-out animation and consumes the event. Other keys
		// return false, so they are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			ret=true;
		}
		return ret;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		circlePersonView.destroy();
	}	
}
