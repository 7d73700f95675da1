/*
 * Builds the all-categories page: it inflates the layout, and on the first initData call it loads
 * category data and shows it in a list. The load starts on the get-data handler, which shows the
 * loading state and fetches JSON on a ThreadPoolUtils worker. The worker refills the shared
 * arraylist and then messages either the update handler, which binds the adapter and item clicks,
 * or the fail handler, which shows the empty view with a retry link. Each of the three handlers
 * uses the no-argument Handler constructor, so it is tied to the looper of the thread that
 * constructs this object. Their UI work runs there, while the parsing runs on the worker thread.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCategoryView {
	private View view;
	private Context mContext;
	private LinearLayout layout_show;
	private MyListView all_category_lv;
	private RelativeLayout layout_wait;
	private LinearLayout layout_loading;
	private LinearLayout layout_empty_show;
	private TextView retry_tv;
	private ArrayList<AllCategoryItem> arraylist;

	/**
	 * Guards initData so the first fetch is started only once; a retry sends the message directly
	 * and bypasses this flag.
	 */
	private boolean init = false;
	
	public AllCategoryView(Context context){
		mContext = context;
		
		view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.page_all_category, null);
		layout_show = (LinearLayout)view.findViewById(R.id.layout_show);
		all_category_lv = (MyListView)view.findViewById(R.id.all_category_lv);
		layout_wait = (RelativeLayout)view.findViewById(R.id.wait);
		layout_loading = (LinearLayout)layout_wait.findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout)layout_wait.findViewById(R.id.empty_show);
		retry_tv = (TextView)layout_wait.findViewById(R.id.retry_tv);
		
		arraylist = new ArrayList<AllCategoryItem>();
	}
	
	public void initData(){
		if(!init){
			// The fetch is started through a message rather than a direct call, so the view
			// switching in handler_get_data runs on the handler's thread.
			handler_get_data.sendEmptyMessage(0);
			init = true;
		}
	}

	public void destroy() {
		
	}

	public View GetView() {
		return view;
	}

	private Handler handler_get_fail = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_show.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.GONE);
			layout_empty_show.setVisibility(View.VISIBLE);
			
			// The retry listener is installed again on each failure and replaces the previous one;
			// a tap restarts the whole load cycle.
			retry_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					handler_get_data.sendEmptyMessage(0);
				}
			});
		}
	};
	
	private Handler handler_update_listview = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			layout_wait.setVisibility(View.GONE);
			layout_show.setVisibility(View.VISIBLE);
			
			// A fresh adapter is built over the shared arraylist on every successful load.
			AllCategoryBaseAdapter adapter=new AllCategoryBaseAdapter(mContext, arraylist);
			all_category_lv.setAdapter(adapter);
			all_category_lv.setDivider(mContext.getResources().getDrawable(R.drawable.list_devider));
			
			all_category_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterview, View view, int pos, long arg3) {
					// The click position indexes straight into arraylist; the item's name and id
					// are passed as the "title" and "category" extras to the Category screen.
					AllCategoryItem category_item = (AllCategoryItem) arraylist.get(pos);
					
					Intent intent = new Intent();
					intent.putExtra("title", category_item.getCategoryName());
					intent.putExtra("category", category_item.getCategoryId());
					intent.setClass(mContext, Category.class);
					mContext.startActivity(intent);
					((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		}
	};
	
	private Handler handler_get_data = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_show.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					// 从网络获取数据
					String url = UrlBuilder.makeGetAllCategory();
					// Failure code: -1 stays when the response is "failed" or errCode is non-zero,
					// 2 means a JSON error, and 0 means success; any non-zero value shows the
					// failure view.
					int fail_state = -1;
					try {
						// A one-element array serves as an out-parameter that the fetch call fills
						// with the expired flag.
						boolean is_expired[] = new boolean[1];
						// The 15-minute cache expiry constant from FsCache is passed along with
						// the URL.
						String str_content = HttpRequest.fetchFromUrl(url, 3, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, is_expired);
						if(!str_content.equals("failed")){
							JSONObject jsonobj = new JSONObject(str_content);
							int errCode = jsonobj.getInt("errCode");
							if(errCode == 0){
								// 成功
								fail_state = 0;
								
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								// The list is cleared before refilling, so a retry or reload
								// replaces the entries instead of appending duplicates.
								arraylist.clear();
								for(int i=0; i<jsonarray.length(); i++){
									JSONObject jsondata = (JSONObject) jsonarray.opt(i);
									String category = jsondata.getString("category");
									String categoryName = jsondata.getString("categoryname");
									String title1 = jsondata.getString("title1");
									String title2 = jsondata.getString("title2");
									String title3 = jsondata.getString("title3");
									String bookname1 = jsondata.getString("bookname1");
									String bookname2 = jsondata.getString("bookname2");
									String bookname3 = jsondata.getString("bookname3");

									AllCategoryItem category_item = new AllCategoryItem(category, categoryName, 
											title1, title2, title3, bookname1, bookname2, bookname3);
									arraylist.add(category_item);
								}
								// The update message is sent before the response is cached, so the
								// list shows without waiting for the cache write.
								handler_update_listview.sendEmptyMessage(0);
								// The content is written to FsCache only when is_expired was set
								// by the fetch.
								if(is_expired[0]){
									// 下载到新的数据，存到缓存
									FsCache.getInstance().put(url, str_content);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// The JSON error is marked as code 2, so the check below shows the failure
						// view; only JSONException is caught here.
						fail_state = 2;
					}
					if(fail_state!=0){
						handler_get_fail.sendEmptyMessage(0);
					}
				}
			});
		}
	};
}
