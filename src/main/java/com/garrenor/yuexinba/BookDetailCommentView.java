/*
 * Builds the comment panel on a book's detail page. The constructor inflates the layout, wires the
 * write-comment and readers entries, registers a broadcast receiver and queues the first page load
 * through handler_get_data. Each load runs on a pool thread, parses the JSON into CommentListItem
 * objects and posts the outcome to UI handlers, which switch between the waiting, error, empty and
 * content layouts. pageid and total are shared by the worker tasks and the handlers, and pageid
 * advances only after a page parses with errCode 0. destroy() must be called to unregister the
 * receiver registered in the constructor.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.CommentUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyListViewThree;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailCommentView {
	private Context mContext = null;
	private String bookid=null;
	private View view = null;
	private TextView comment_num_tv = null;
	private LinearLayout layout_wait = null;
	private LinearLayout layout_error = null;
	private LinearLayout layout_suc = null;
	private LinearLayout layout_empty = null;
	private LinearLayout layout_content = null;
	private MyListViewThree comment_lv = null;
	private LinearLayout layout_loadmore = null;
	private ProgressBar loading_more_progressBar = null;
	private TextView loading_more_tv = null;
	
	/**
	 * Next page to request. It starts at 1 and is incremented on the worker thread after each page
	 * that parses successfully, so failed or empty loads retry the same page.
	 */
	private int pageid = 1;
	/**
	 * Comment count reported by the server on the first-page load, plus one per broadcast comment.
	 * It is shown in the title.
	 */
	private int total = 0;
	/**
	 * Stays null until content is first shown. handler_update_content uses null to choose a full
	 * setup over notifyDataSetChanged, and the receiver resets it to null to force that setup
	 * again.
	 */
	private CommentBookListBaseAdapter adapter = null;
	private ArrayList<CommentListItem> arraylist_comment = null;
	private AddCommentBroadcastReciver receiver = null;
	/**
	 * Makes loadOverListener.onFinish fire at most once. It is only set when a listener exists at
	 * the moment a first-page load ends.
	 */
	private boolean loaded = false;
	/**
	 * Volatile because it is set on the UI thread and cleared on a pool thread.
	 */
	private volatile boolean loading_more = false;
	
	public BookDetailCommentView(Context context, String bookid){
		mContext = context;
		this.bookid = bookid;
		// The context must be an Activity, or this cast throws ClassCastException. The layout is
		// inflated with no parent.
		view = ((Activity)context).getLayoutInflater().inflate(R.layout.book_detail_comment, null);
		comment_num_tv = (TextView)view.findViewById(R.id.comment_num_tv);
		layout_wait = (LinearLayout)view.findViewById(R.id.layout_wait);
		layout_error = (LinearLayout)view.findViewById(R.id.layout_error);
		layout_suc = (LinearLayout)view.findViewById(R.id.layout_suc);
		layout_empty = (LinearLayout)view.findViewById(R.id.layout_empty);
		layout_content = (LinearLayout)view.findViewById(R.id.layout_content);
		comment_lv = (MyListViewThree)view.findViewById(R.id.comment_lv);
		layout_loadmore = (LinearLayout)view.findViewById(R.id.layout_loadmore);
		loading_more_progressBar = (ProgressBar)view.findViewById(R.id.loading_more_progressBar);
		loading_more_tv = (TextView)view.findViewById(R.id.loading_more_tv);
		LinearLayout layout_writecomment = (LinearLayout)view.findViewById(R.id.layout_writecomment);
		layout_writecomment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("bookid", bookid);
				// The false flag is passed to WriteBookComment along with the book id.
				intent.putExtra("show_comment_list", false);
				intent.setClass(mContext, WriteBookComment.class);
				mContext.startActivity(intent);
				((Activity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		TextView bookreaded_tv = (TextView)view.findViewById(R.id.scan_bookreaded);
		bookreaded_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("bookReaded", true);
				intent.putExtra("bookid", bookid);
				intent.setClass(mContext,OnLineFriend.class);
				mContext.startActivity(intent);
				((Activity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		arraylist_comment = new ArrayList<CommentListItem>();
		// This queues the first load. The handlers are field initializers, so they bind to the
		// Looper of the constructing thread, which therefore needs one.
		handler_get_data.sendEmptyMessage(0);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bookcommment.action.add.broadcast");
		receiver = new AddCommentBroadcastReciver();
		// This stays registered until destroy(). Each broadcast with this action prepends one
		// comment.
		context.registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * handler_update_content overwrites this text with the count title whenever it rebuilds the
	 * adapter.
	 */
	public void setViewTitle(String title){
		if(comment_num_tv != null){
			comment_num_tv.setText(title);
		}
	}
	
	public void setCommentBtnInvisible(){
		// This is looked up again because the constructor keeps no field for it.
		LinearLayout layout_writecomment = (LinearLayout)view.findViewById(R.id.layout_writecomment);
		if(layout_writecomment != null){
			layout_writecomment.setVisibility(View.GONE);
		}
	}
	
	public View getView(){
		return view;
	}

	
	/**
	 * Loads page pageid for the first display and for the retry button. It shows the wait layout,
	 * then routes state -1 (failure), 0 (page) or 1 (errCode 4, no comments) to the matching
	 * handler.
	 */
	private Handler handler_get_data = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_error.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					int state = -1;
					ArrayList<CommentListItem> items = new ArrayList<CommentListItem>();
					String url = UrlBuilder.makeGetBookCommentUrl(bookid, pageid);
					try {
						boolean from_net[] = new boolean[1];
						// from_net reports whether the response came from the network, so only
						// fresh responses are written to FsCache.
						String result = HttpRequest.fetchFromUrl(url,3, FsCache.CACHE_EXPIRE_TIME_10MINUTE, true,from_net);
						// The string "failed" signals a failed fetch. state stays -1, and the
						// error layout is shown.
						if(!result.equals("failed")){
							JSONObject jsonobj = new JSONObject(result);
							// A missing key throws JSONException, which also ends in failure. Any
							// errCode other than 0 and 4 leaves state at -1.
							int errCode = jsonobj.getInt("errCode");
							if (errCode == 0) {
								state = 0;
								total = jsonobj.getInt("total");
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								int length = jsonarray.length();
								for (int i = 0; i < length; i++) {
									// Required fields use getString, so one comment lacking a key
									// discards the whole page.
									JSONObject jsondata = (JSONObject) jsonarray.opt(i);	
									String account = jsondata.getString("account");
									String avatar = jsondata.getString("avatar");
									String avatar_url = jsondata.getString("avatar_url");
									String nickname = jsondata.getString("nickname");
									String content = jsondata.getString("content");
									String date = jsondata.getString("date");
									CommentListItem item = new CommentListItem(account,nickname,avatar,avatar_url,content,date);
									String cId = jsondata.optString("c_id");
									int praiseNum = jsondata.optInt("praise_num");
									// If the current account has already upvoted this comment, the
									// shown count is praise_num plus one. For example, a server
									// count of 5 with a recorded upvote displays 6 and marks the
									// item as upvoted.
									if(CommentUtils.isHasUp(AppUtils.getAccount(), cId)){
										item.setHasUped(true);
										item.setUpNum(praiseNum+1);
									}else{
										item.setHasUped(false);
										item.setUpNum(praiseNum);
									}
									item.setCommentId(cId);
									items.add(item);
								}
								pageid++;
								if(from_net[0]){
									FsCache.getInstance().put(url, result);//添加缓存
								}
							}else if(errCode == 4){
								state = 1;
								if(from_net[0]){
									FsCache.getInstance().put(url, result);//添加缓存
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						state = -1;
					}
					if(state == 0){
						handler_update_content.obtainMessage(0, items).sendToTarget();
					}else if(state == 1){
						handler_data_empty.sendEmptyMessage(0);
					}else{
						handler_get_data_fail.sendEmptyMessage(0);
					}
					// onFinish runs on the pool thread, not the UI thread. If no listener is set
					// yet, loaded stays false, and a later retry can still fire it.
					if(!loaded){
						if(loadOverListener != null){
							loaded = true;
							loadOverListener.onFinish();
						}
					}
				}
			});
		};
	};
	
	/**
	 * Swaps the wait layout for the error layout and attaches the retry listener again each time.
	 * Retry reruns handler_get_data with the unchanged pageid.
	 */
	private Handler handler_get_data_fail = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_wait.setVisibility(View.GONE);
			layout_error.setVisibility(View.VISIBLE);
			Button btn_retry = (Button)view.findViewById(R.id.btn_retry);
			btn_retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler_get_data.sendEmptyMessage(0);
				}
			});
		};
	};
	
	/**
	 * Shows the success container with the empty placeholder. INVISIBLE keeps the load-more row's
	 * space in the layout.
	 */
	private Handler handler_data_empty = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_wait.setVisibility(View.GONE);
			layout_suc.setVisibility(View.VISIBLE);
			layout_empty.setVisibility(View.VISIBLE);
			layout_loadmore.setVisibility(View.INVISIBLE);
		};
	};
	
	/**
	 * Appends the posted items, which may be null when the receiver has already inserted its item.
	 * The first call after the adapter is null does the full setup, and later calls only refresh.
	 */
	private Handler handler_update_content = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj != null){
				arraylist_comment.addAll((ArrayList<CommentListItem>)msg.obj);
			}
			if(adapter == null){
				layout_wait.setVisibility(View.GONE);
				layout_suc.setVisibility(View.VISIBLE);
				layout_content.setVisibility(View.VISIBLE);
				// For total = 12, the title reads "评论(共12条)", which means comments (12 in total).
				comment_num_tv.setText("评论(共" + total+"条)");
				// The adapter gets arraylist_comment itself, so later addAll calls show up after
				// notifyDataSetChanged.
				adapter = new CommentBookListBaseAdapter(comment_lv,arraylist_comment,mContext);
				adapter.setBookId(bookid);
				comment_lv.setAdapter(adapter);
				comment_lv.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
				layout_loadmore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handler_load_more_get_data.sendEmptyMessage(0);
					}
				});
				comment_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
						// The clicked position is used directly as an index into
						// arraylist_comment.
						CommentListItem item = arraylist_comment.get(position);
						UserInfo info = new UserInfo();
						info.setAccount(item.getAccount());
						info.setAvatar(item.getAvatar());
						info.setAvatar_url(item.getAvatar_url());
						info.setNickname(item.getNickname());
						SwitchPage.gotoPersonInfo((Activity)mContext, info, true);
					}
				});
			}else{
				adapter.notifyDataSetChanged();
			}
		};
	};
	
	/**
	 * Loads the next page when the load-more row is clicked. Clicks are ignored while a load is in
	 * flight. Parsing matches handler_get_data, but total is not updated and onFinish is never
	 * fired.
	 */
	private Handler handler_load_more_get_data = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(loading_more){
				return;
			}
			loading_more = true;
			loading_more_progressBar.setVisibility(View.VISIBLE);
			loading_more_tv.setText("正在加载中...");
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					int state = -1;//-1:failed 0:success 1:no more
					ArrayList<CommentListItem> items = new ArrayList<CommentListItem>();
					String url = UrlBuilder.makeGetBookCommentUrl(bookid, pageid);
					try {
						boolean from_net[] = new boolean[1];
						String result = HttpRequest.fetchFromUrl(url,2, FsCache.CACHE_EXPIRE_TIME_10MINUTE, true,from_net);
						if(!result.equals("failed")){
							JSONObject jsonobj = new JSONObject(result);
							int errCode = jsonobj.getInt("errCode");
							if (errCode == 0) {
								state = 0;
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								int length = jsonarray.length();
								for (int i = 0; i < length; i++) {
									JSONObject jsondata = (JSONObject) jsonarray.opt(i);	
									String account = jsondata.getString("account");
									String avatar = jsondata.getString("avatar");
									String avatar_url = jsondata.getString("avatar_url");
									String nickname = jsondata.getString("nickname");
									String content = jsondata.getString("content");
									String date = jsondata.getString("date");
									CommentListItem item = new CommentListItem(account,nickname,avatar,avatar_url,content,date);
									String cId = jsondata.optString("c_id");
									int praiseNum = jsondata.optInt("praise_num");
									if(CommentUtils.isHasUp(AppUtils.getAccount(), cId)){
										item.setHasUped(true);
										item.setUpNum(praiseNum+1);
									}else{
										item.setHasUped(false);
										item.setUpNum(praiseNum);
									}
									item.setCommentId(cId);
									items.add(item);
								}
								pageid++;
								// The items are posted before the state message, so the list grows
								// before the label changes.
								handler_update_content.obtainMessage(0, items).sendToTarget();
								if(from_net[0]){
									FsCache.getInstance().put(url, result);//添加缓存
								}
							}else if(errCode == 4){
								state = 1;
								if(from_net[0]){
									FsCache.getInstance().put(url, result);//添加缓存
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						state = -1;
					}
					// Maps the worker state to the UI codes: 0 becomes 1, 1 becomes 2 and -1
					// becomes 3. Code 4 is used only by the delayed hide.
					Bundle b = new Bundle();
					if(state == 0){
						b.putInt("state", 1);
					}else if(state == 1){
						b.putInt("state", 2);
					}else{
						b.putInt("state", 3);
					}
					Message msg = new Message();
					msg.setData(b);
					// The flag is cleared before the UI message is sent, so another click can
					// start a load at once.
					loading_more = false;
					handler_load_more_update_ui.sendMessage(msg);
				}
			});
		};
	};
	
	/**
	 * Every state hides the spinner. State 1 restores the label "see more comments". State 2 shows
	 * "no more" and, 2 s later, state 4 hides the row. State 3 shows "fetch failed" and, 2 s
	 * later, state 1 restores the label.
	 */
	private Handler handler_load_more_update_ui = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int state = msg.getData().getInt("state");
			loading_more_progressBar.setVisibility(View.GONE);
			if(state == 1){
				loading_more_tv.setText("查看更多评论");
			}else if(state == 2){
				loading_more_tv.setText("没有了");
				Bundle b2 = new Bundle();
				b2.putInt("state", 4);
				Message msg2 = new Message();
				msg2.setData(b2);
				handler_load_more_update_ui.sendMessageDelayed(msg2, 2000);
			}else if(state == 3){
				loading_more_tv.setText("获取失败了");
				Bundle b2 = new Bundle();
				b2.putInt("state", 1);
				Message msg2 = new Message();
				msg2.setData(b2);
				handler_load_more_update_ui.sendMessageDelayed(msg2, 2000);
			}else{
				// Any other code, including 4, hides the row and keeps its space.
				layout_loadmore.setVisibility(View.INVISIBLE);
			}
		};
	};
	
	/**
	 * Builds a comment from the broadcast extras, inserts it first and bumps total. The new item
	 * gets no comment id and no upvote count here.
	 */
	private class AddCommentBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.bookcommment.action.add.broadcast")){
				layout_empty.setVisibility(View.GONE);
				layout_content.setVisibility(View.VISIBLE);
				Bundle b = intent.getExtras();
				String account = b.getString("account");
				String nickname = b.getString("nickname");
				String avatar = b.getString("avatar");
				String avatar_url = b.getString("avatar_url");
				String content = b.getString("content");
				String date = b.getString("date");
				CommentListItem item = new CommentListItem(account,nickname,avatar,avatar_url,content,date);
				arraylist_comment.add(0, item);
				// Clearing the adapter makes handler_update_content redo the first-display setup.
				// That refreshes the count title and attaches the listeners again.
				adapter = null;
				total++;
				handler_update_content.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Only a listener set before a handler_get_data task finishes receives onFinish.
	 */
	public void SetLoadOverListener(LoadOverListener listener){
		this.loadOverListener = listener;
	}
	private LoadOverListener loadOverListener = null;
	public interface LoadOverListener{
		public void onFinish();
	}

	/**
	 * Only the receiver is released. Handler messages and pool tasks already queued still run.
	 */
	public void destroy(){
		mContext.unregisterReceiver(receiver);
		receiver = null;
	}
}
