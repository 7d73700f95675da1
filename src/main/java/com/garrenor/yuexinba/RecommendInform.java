/*
 * Shows one recommended notice, loaded as JSON by the id passed in the launching intent. onCreate
 * binds the views and posts to handler_get_data, which shows the loading panel and starts a worker
 * thread. That thread stores the title and content in fields, then posts either to
 * handelr_update_ui, which reveals the scroll view with that text, or to handler_get_data_failed.
 * The failure handler shows the empty panel with a retry link that posts to handler_get_data
 * again. Each handler is built without a Looper argument, so its messages run on the thread that
 * creates the activity, where the views may be changed.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendInform extends CommonActivity{
	
	/**
	 * Notice id from the intent extra "id"; it is set in onCreate before the first fetch is
	 * posted, and every retry reuses it.
	 */
	private String id;
	private RelativeLayout layout_wait;
	private LinearLayout layout_loading,layout_empty_show;
	private ProgressBar progressbar;
	private ScrollView scrollview;
	private TextView inform_title_tv,infrom_content_tv;
	/**
	 * Written by the worker thread before it posts to handelr_update_ui, which then reads these
	 * fields on the UI thread.
	 */
	private String str_infrom_title=null;
	private String str_infrom_content=null;
	
	
	/**
	 * Hides the spinner and the loading row and shows the empty panel. It then sets the retry
	 * link's listener, which replaces any listener set by an earlier failure, so one click starts
	 * one new fetch.
	 */
	private Handler handler_get_data_failed=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressbar.setVisibility(View.INVISIBLE);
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
	
	
	private Handler handelr_update_ui=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressbar.setVisibility(View.INVISIBLE);
			layout_wait.setVisibility(View.GONE);
			scrollview.setVisibility(View.VISIBLE);
			inform_title_tv.setText(str_infrom_title);
			inform_title_tv.setSelected(true);
			infrom_content_tv.setText(str_infrom_content);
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
			
			new Thread(){
				public void run() {
					super.run();
					String url =UrlBuilder.makeGetRecommendInformData(id);
					JSONObject jsonobj=null;
					String str=null;
					// Stays -1 unless the reply carries a code. Any value other than 0, including
					// -1 for a "failed" reply or a parse error, ends in the failure handler below.
					int errCode=-1;
					try {
						boolean[] isFromNet = new boolean[1];
						str = HttpRequest.fetchFromUrl(url, 3, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
						if(!str.equals("failed")){
							jsonobj=new JSONObject(str);
							errCode=jsonobj.getInt("errCode");
							if(errCode == 0){
								str_infrom_title=jsonobj.getString("title");
								str_infrom_content=jsonobj.getString("content");

								handelr_update_ui.sendEmptyMessage(0);

								// Only a network reply that parsed with errCode 0 is written to
								// the file cache, so error replies are never stored.
								if (isFromNet[0]) {
									FsCache.getInstance().put(url, str);
								}
							}
						}
					} catch (JSONException e) {
						// This also catches a missing title or content after errCode 0 was read,
						// which turns the result back into a failure.
						errCode=-1;
						e.printStackTrace();
					}
					if(errCode != 0){
						handler_get_data_failed.sendEmptyMessage(0);
					}
				}
			}.start();
		}
	};
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_infrom);
		
		id=getIntent().getStringExtra("id");
		progressbar=(ProgressBar)findViewById(R.id.progressbar);
		scrollview=(ScrollView)findViewById(R.id.scrollview);
		inform_title_tv=(TextView)findViewById(R.id.infrom_title_tv);
		infrom_content_tv=(TextView)findViewById(R.id.infrom_content_tv);
		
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
		// The larger back area forwards its click to the button, so both share one exit path and
		// animation.
		layout_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		// Starts the first load; later loads come only from the retry link.
		handler_get_data.sendEmptyMessage(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume=false;
		// The back key finishes with the same slide-out animation as the title bar button. Other
		// keys return false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			consume=true;
		}
		return consume;
	}
	
	
}
