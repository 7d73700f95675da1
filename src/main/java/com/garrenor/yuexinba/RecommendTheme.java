/*
 * Shows one recommended theme, named by the "id" extra of the launching intent: its title, its
 * description and a list of books. Each load goes through handler_get_data, which switches the
 * screen to the loading panel and runs the fetch and JSON parsing on a ThreadPoolUtils worker. The
 * worker fills the shared arraylist, str_title and str_content, then sends only a success flag to
 * handler_update_ui. That handler either shows the content with a RecommendThemeAdapter over the
 * list, or shows the empty panel with its retry link. The back key and both back controls close
 * the activity with the same slide animation.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyListViewThree;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendTheme extends SlideActivity{
	
	/**
	 * Kept so the anonymous handlers and listeners can build the adapter and read resources.
	 */
	private Context mContext = null;
	/**
	 * Used only to build the request URL through UrlBuilder.
	 */
	private String id=null;
	/**
	 * Written by the worker thread and read on the UI thread by the adapter and the item click
	 * listener, which all share this one instance.
	 */
	private ArrayList<BookItem> arraylist;
	private MyListViewThree theme_book_lv=null;
	private TextView theme_content_tv=null;
	private TextView theme_title_tv=null;
	/**
	 * Set by the worker before the success message is sent, so handler_update_ui sees the values
	 * from the latest good response.
	 */
	private String str_content=null;
	private String str_title=null;
	private LinearLayout layout_content=null;
	private ProgressBar progressbar=null;
	private RelativeLayout layout_wait=null;
	private LinearLayout layout_empty_show=null;
	private TextView retry_tv=null;
	private LinearLayout layout_loading=null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_theme);
		
		mContext = this;
		
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		arraylist = new ArrayList<BookItem>();
		theme_book_lv = (MyListViewThree) findViewById(R.id.theme_book_lv);
		theme_content_tv = (TextView) findViewById(R.id.theme_content_tv);
		theme_title_tv = (TextView) findViewById(R.id.theme_title_tv);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		layout_content = (LinearLayout) findViewById(R.id.layout_content);
		layout_wait = (RelativeLayout) findViewById(R.id.wait);
		layout_empty_show = (LinearLayout) layout_wait.findViewById(R.id.empty_show);
		layout_loading = (LinearLayout) layout_wait.findViewById(R.id.layout_loading);
		retry_tv = (TextView) layout_wait.findViewById(R.id.retry_tv);
		// Retry sends the same message as the first load, so the whole loading cycle runs again.
		retry_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler_get_data.sendEmptyMessage(0);
			}
		});
		
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// The wider layout forwards its taps to the button, so both share the finish-and-animate
		// action.
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		// Sent last because the handler touches the views found above.
		handler_get_data.sendEmptyMessage(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so that closing always plays the slide-right animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The message content is ignored: any message resets the screen to the loading look and starts
	 * one background fetch.
	 */
	private Handler handler_get_data=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Hiding an earlier error panel matters on retry, when the empty panel is still
			// showing.
			layout_content.setVisibility(View.GONE);
			layout_empty_show.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.VISIBLE);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					// Stays false when the fetch returns "failed", when errCode is not 0, or when
					// a JSONException is thrown, and each of these leads to the empty panel.
					boolean data_get_suc = false;
					String url = UrlBuilder.makeGetRecommendThemeData(id);
					try {
						// A one-element array lets fetchFromUrl report back a flag, which decides
						// below whether the response is cached.
						boolean[] isFromNet = new boolean[1];
						String result = HttpRequest.fetchFromUrl(url, 3, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
						if (!result.equals("failed")) {
							JSONObject jsonobj = new JSONObject(result);
							if(jsonobj.getInt("errCode")==0){
								// The old items are dropped only once the response reports errCode
								// 0.
								arraylist.clear();
								str_title=jsonobj.getString("title");
								str_content=jsonobj.getString("content");
								JSONArray jsonarray=jsonobj.getJSONArray("contain_data");
								for(int i=0;i<jsonarray.length();i++){
									// opt returns the element at index i, which is cast to a
									// JSONObject.
									JSONObject jsondata=(JSONObject) jsonarray.opt(i);
									String bookid=jsondata.getString("bookid");
									String cover_url=jsondata.getString("cover_url");
									String bookname=jsondata.getString("bookname");
									String author=jsondata.getString("author");
									String finish=jsondata.getString("finish");
									String brief=jsondata.getString("brief");
									BookItem item=new BookItem(bookid, cover_url, bookname, author, finish, brief, "");
									arraylist.add(item);
								}
								data_get_suc=true;
								// Only successful responses freshly fetched from the network are cached
								if (isFromNet[0]) {
									FsCache.getInstance().put(url, result);
								}
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Views cannot be touched from the worker, so only the outcome is sent to
					// handler_update_ui, which was created with the activity and handles messages
					// on the main thread.
					Message msg = new Message();
					Bundle data = new Bundle();
					if(data_get_suc){
						data.putBoolean("success", true);
					}else{
						data.putBoolean("success", false);
					}
					msg.setData(data);
					handler_update_ui.sendMessage(msg);					
				}
			});
		}
	};
	
	private Handler handler_update_ui=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			boolean b_suc = msg.getData().getBoolean("success");
			// The progress bar is hidden on both outcomes.
			progressbar.setVisibility(View.INVISIBLE);
			if(b_suc){
				layout_wait.setVisibility(View.GONE);
				layout_content.setVisibility(View.VISIBLE);
				// The leading spaces indent the first line of the description.
				theme_content_tv.setText("      "+str_content);
				theme_title_tv.setText(str_title);
				// A new adapter is built on each successful load, always over the same arraylist.
				RecommendThemeAdapter adapter=new RecommendThemeAdapter(mContext, theme_book_lv, arraylist);
				theme_book_lv.setAdapter(adapter);
				theme_book_lv.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
				theme_book_lv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The adapter indexes the same list, so the clicked position maps straight
						// to its BookItem.
						BookItem item = arraylist.get(position);
						SwitchPage.gotoBookDetail(RecommendTheme.this, item.getId());
					}
				});
			}else{
				// On failure the wait layout stays visible and only its loading row gives way to
				// the empty panel and retry link.
				layout_empty_show.setVisibility(View.VISIBLE);
				layout_loading.setVisibility(View.GONE);
			}
		}
	};
}
