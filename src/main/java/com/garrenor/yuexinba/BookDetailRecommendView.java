/*
 * Shows a list of books related to the current one. The constructor inflates the layout and queues
 * handler_get_data, which fetches the list on a pool thread and fills arraylist. Only when errCode
 * is 0 does it post to handler_get_data_result, which reveals the title bar and list. On any
 * failure this class makes nothing visible. Tapping a book opens BookDetail for it and finishes
 * the current activity.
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

public class BookDetailRecommendView {
	private Context mContext = null;
	private View view = null;
	private LinearLayout layout_titlebar = null;
	private LinearLayout layout_content = null;
	private MyListViewThree recommend_lv = null;
	/**
	 * This is filled on the pool thread before the result message is sent, then handed to the
	 * adapter on the UI thread.
	 */
	private ArrayList<BookItem> arraylist = null;
	private BookListBaseAdapter1 adapter = null;
	private String bookid = null;
	
	public BookDetailRecommendView(Context context,String bookid){
		mContext = context;
		this.bookid = bookid;
		view = ((Activity)context).getLayoutInflater().inflate(R.layout.relate_recommend, null);
		layout_titlebar = (LinearLayout)view.findViewById(R.id.layout_titlebar);
		layout_content = (LinearLayout)view.findViewById(R.id.layout_content);
		recommend_lv = (MyListViewThree)view.findViewById(R.id.recommend_lv);
		arraylist = new ArrayList<BookItem>();
		handler_get_data.sendEmptyMessage(0);
	}
	public View getView(){
		return view;
	}
	
	/**
	 * Removes queued messages with what 0. A pool task already running can still post its result
	 * afterwards.
	 */
	public void onDestroy(){
		handler_get_data_result.removeMessages(0);
		handler_get_data.removeMessages(0);
	}
	
	private Handler handler_get_data = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					int errCode = -1;
					String url = UrlBuilder.makeGetRelateBookUrl(bookid);
					try {
						boolean from_net[] = new boolean[1];
						// from_net gates the cache write, so responses served from the 15-minute
						// cache are not written back.
						String result = HttpRequest.fetchFromUrl(url,3,FsCache.CACHE_EXPIRE_TIME_15MINUTE,true,from_net);
						if(!result.equals("failed")){
							JSONObject jsonobj = new JSONObject(result);
							errCode = jsonobj.getInt("errCode");
							if(errCode == 0){
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								int length = jsonarray.length();
								// A missing key throws and sets errCode to -1, so nothing is
								// shown. Items parsed before the bad one remain in arraylist.
								for(int i=0;i<length;i++){
									JSONObject jsondata = (JSONObject)jsonarray.opt(i);
									String id = jsondata.getString("id");
									String name = jsondata.getString("name");
									String cover_url = jsondata.getString("cover_url");
									String author = jsondata.getString("author");
									String finish = jsondata.getString("finish");
									String brief = jsondata.getString("brief");
									String last_chapter = jsondata.getString("last_chapter");
									BookItem item = new BookItem(id, cover_url, name, author, finish, brief,last_chapter);
									arraylist.add(item);
								}
								if(from_net[0]){
									FsCache.getInstance().put(url, result);//添加缓存
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errCode = -1;
					}
					if(errCode == 0){
						handler_get_data_result.sendEmptyMessage(0);
					}
				}
			});
		};
	};
	
	private Handler handler_get_data_result = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_titlebar.setVisibility(View.VISIBLE);
			layout_content.setVisibility(View.VISIBLE);
			// Each result message builds a new adapter over the same list.
			adapter = new BookListBaseAdapter1(mContext, recommend_lv, arraylist);
			recommend_lv.setAdapter(adapter);
			recommend_lv.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
			recommend_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					BookItem item = arraylist.get(position);
					Intent intent = new Intent();
					intent.putExtra("bookid", item.getId());
					intent.setClass(mContext, BookDetail.class);
					// Finishing the current activity replaces this detail page instead of stacking
					// a new one on top.
					mContext.startActivity(intent);
					((Activity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					((Activity)mContext).finish();
				}
			});
		};
	};
}
