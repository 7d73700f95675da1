/*
 * Shows a paged list of users: the general online list, or, when started with the bookReaded
 * extra, the users who have read the book given by bookid. The first page is fetched on a pool
 * thread started by hander_getData, which reports progress to handler_wait's full-screen overlay
 * and then asks handler_update_list to build the adapter, footer and listeners. Later pages are
 * fetched from the scroll listener when the list end is reached; they are parsed into
 * arraylist_temp and merged by handler_update_list, while handler_wait_bottom drives a bottom
 * status bar. Both fetch paths take lock and share pageid, nextpage and lasttime.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.ad.MyAdManager;
import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnLineFriend extends SlideActivity {
	private LinearLayout layout_wait;
	private ProgressBar progressBar;
	private Button btn_retry;
	private TextView tv_wait;
	private LinearLayout layout_wait_bottom;
	private ProgressBar progressBar_bottom;
	private TextView tv_wait_bottom;
	private ListView listview;
	private TextView title_tv;
	/**
	 * lock makes the first-page and next-page fetches run one at a time, so pageid advances once
	 * per response; lock_ui guards arraylist_temp, which a pool thread fills and the UI thread
	 * drains.
	 */
	private Object lock=null;
	private Object lock_ui = null;
	/**
	 * The rows the adapter shows; the first-page fetch assigns a newly parsed list here, and the
	 * adapter keeps the list object it was constructed with.
	 */
	private ArrayList<UserInfo> arraylist=null;
	/**
	 * Parsed users of later pages wait here until handler_update_list appends them to arraylist on
	 * the UI thread.
	 */
	private ArrayList<UserInfo> arraylist_temp=null;
	private Context context;
	private OnlineListAdapter adapter=null;
	
	/**
	 * Page number sent with the next request; it starts at 1 and goes up by one after each
	 * response with errCode 0.
	 */
	private int pageid=1;
	/**
	 * True only while the last successful page held at least one entry; the scroll listener
	 * fetches more only when it is set.
	 */
	private boolean nextpage=false;
	private int totalnum;
	/**
	 * Set by onScroll; lastVisibleIndex equals totalnum when the last row, the footer included, is
	 * on screen.
	 */
	private int lastVisibleIndex;
	
	/**
	 * What codes shared by handler_wait and handler_wait_bottom; DATA_NOMORE is only sent to
	 * handler_wait_bottom.
	 */
	private static final int DATA_GETTING =0;
	private static final int DATA_GETFAIL =1;
	private static final int DATA_GETSUCCESS =2;
	private static final int DATA_GETDONE =3;
	private static final int DATA_NOMORE = 4;
	private static final int DATA_NO = 5;
	/**
	 * Taken from the first online-list response and sent URL-encoded with each later online-list
	 * page request.
	 */
	private String lasttime;
	
	private boolean bookReaded=false;
	private String bookid;
	/**
	 * Read from total_num of the first book-readers response and shown in the title once the list
	 * is built.
	 */
	private int bookReaderTotalNum=0;
    private static String OnLineFriendFullAd="10013";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, as the window features are fixed once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
		
		setContentView(R.layout.onlinefriend);
		context =this;

		Intent intent =getIntent();
		bookReaded =intent.getBooleanExtra("bookReaded", false);
		if(bookReaded){
			bookid =intent.getStringExtra("bookid");
		}
		
		arraylist=new ArrayList<UserInfo>();

		arraylist_temp=new ArrayList<UserInfo>();
		
		lock =new Object();
		lock_ui =new Object();

		
		title_tv =(TextView)findViewById(R.id.title_tv);

		layout_wait =(LinearLayout)findViewById(R.id.layout_wait);
		progressBar =(ProgressBar)findViewById(R.id.wait_progressbar);
		this.btn_retry =(Button)findViewById(R.id.btn_retry);
		tv_wait =(TextView)findViewById(R.id.wait_tv);
		
		layout_wait_bottom =(LinearLayout)findViewById(R.id.layout_wait_bottom);
		// Alpha 80 out of 255 makes the bottom status bar's background mostly see-through.
		layout_wait_bottom.getBackground().setAlpha(80);	
		progressBar_bottom =(ProgressBar)findViewById(R.id.wait_progressbar_bottom);
		this.tv_wait_bottom =(TextView)findViewById(R.id.wait_tv_bottom);
		
		listview =(ListView)findViewById(R.id.online_lv);
		
		
		btn_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry repeats the first-page fetch using the current pageid.
				hander_getData.sendEmptyMessage(0);
			}
		});
		// Starts the first-page fetch; the Handler field is already set up because field
		// initializers run before onCreate.
		hander_getData.sendEmptyMessage(0);
		
		final Button btn_back=(Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnLineFriend.this.finish();
				OnLineFriend.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
		
		LinearLayout layout_btn_back=(LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
			
		});

		
		MyAdManager adManager =MyAdManager.getInstance();
		adManager.setAdResultListener(new MyAdManager.AdResultListener() {
			@Override
			public void onSuccess(String spaceId, int which) {
				if(spaceId.equals(OnLineFriendFullAd)){
				}
			}

			@Override
			public void onFailed(String spaceId, int error) {
			}
		});
		adManager.requestAdWhich(OnLineFriendFullAd);

		Button btn_search=(Button)findViewById(R.id.search_btn);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.gotoSearchFriend(OnLineFriend.this);
			}
		});
		
		// In book mode the title text is replaced and the search button is hidden.
		if(bookReaded){
			title_tv.setText("读过此书的吧友");
			btn_search.setVisibility(View.GONE);
		}
		
		
	}
	
	/**
	 * Runs on the thread that created the activity; the message content is ignored, and each
	 * message shows the loading overlay and then fetches one page on a pool thread.
	 */
	private Handler hander_getData=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Message msg2=handler_wait.obtainMessage();
			msg2.what=DATA_GETTING;
			handler_wait.sendMessage(msg2);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					synchronized(lock){
						// Starts as failure, so a "failed" response, an errCode other than 0 or 2,
						// or a JSONException all end as DATA_GETFAIL.
						int state=DATA_GETFAIL;
						String str_url="";
						if(bookReaded){
							str_url=Config.REQUEST_URL+"get_bookreaded_person.php?bookid="+bookid+"&pageid="+pageid+"&account="+AppUtils.getAccount();
						}
						else{
							str_url=Config.REQUEST_URL+"getonlineperson_new.php?pageid="+pageid+"&account="+AppUtils.getAccount();
						}
					    String result_Http;
						try {
							result_Http = HttpRequest.getResultForHttpGet(str_url,10);
							if(!result_Http.equals("failed")){
								JSONObject jsonobj=new JSONObject(result_Http); 
								int errCode=jsonobj.getInt("errCode");
								if(errCode==0){
									if(bookReaded){
										bookReaderTotalNum =jsonobj.getInt("total_num");
									}
									else{
										lasttime =jsonobj.getString("lasttime");
									}
									JSONArray jsonarray=jsonobj.getJSONArray("data");
									// Replaces arraylist with the newly parsed page rather than
									// appending to it.
									arraylist =DataManager.parseUserInfos(jsonarray);

									handler_update_list.sendEmptyMessage(0);
									state =DATA_GETSUCCESS;
									pageid++;
									// An empty data array ends paging, so scrolling to the end
									// fetches nothing more.
									if(jsonarray.length()>0){
										nextpage =true;
									}
									else{
										nextpage =false;
									}
								}
								else if(errCode ==2){
									state =DATA_NO;
									nextpage =false;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Message msg=handler_wait.obtainMessage();
						if(state==DATA_GETSUCCESS){
							msg.what=DATA_GETSUCCESS;
						}
						else if(state == DATA_NO){
							msg.what = DATA_NO;
						}
						else{
							msg.what=DATA_GETFAIL;
						}
						handler_wait.sendMessage(msg);
					}
				}
			});		
		}
	};

	/**
	 * Drives the full-screen overlay: loading shows the spinner, failure shows the retry button,
	 * and success hides the overlay.
	 */
	private Handler handler_wait = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Message msg2=null;
			switch(msg.what){
				case DATA_GETTING://正在获取数据
					layout_wait.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					tv_wait.setText("数据正在获取中....");
					btn_retry.setVisibility(View.GONE);
					break;
				case DATA_GETSUCCESS://获取数据成功
					msg2=handler_wait.obtainMessage();
					msg2.what =DATA_GETDONE;
					// Success hides the overlay through a separate DATA_GETDONE message queued
					// behind any messages already waiting.
					handler_wait.sendMessageDelayed(msg2, 0);
					break;
				case DATA_GETDONE:
					layout_wait.setVisibility(View.GONE);
					break;
				case DATA_GETFAIL:	
					layout_wait.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					tv_wait.setText("数据获取失败了");
					btn_retry.setVisibility(View.VISIBLE);
					break;
				case DATA_NO:
					layout_wait.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					tv_wait.setText("暂时还没有其他吧友在线");
					if(bookReaded){
						tv_wait.setText("暂时还没有其他吧友读过此书");
					}
					btn_retry.setVisibility(View.GONE);
					
					break;
				
				default:
					break;
			}
		}
	};
	
	/**
	 * Drives the translucent bottom status bar for later pages; the failure text stays 1.5 s and
	 * the all-loaded text 2.5 s before DATA_GETDONE hides the bar.
	 */
	private Handler handler_wait_bottom=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case DATA_GETTING:
					layout_wait_bottom .setVisibility(View.VISIBLE);
					progressBar_bottom .setVisibility(View.VISIBLE);
					tv_wait_bottom .setVisibility(View.VISIBLE);
					tv_wait_bottom .setText("数据正在获取中...");
					break;
				case DATA_GETFAIL:
					layout_wait_bottom .setVisibility(View.VISIBLE);
					progressBar_bottom .setVisibility(View.GONE);
					tv_wait_bottom .setVisibility(View.VISIBLE);
					tv_wait_bottom .setText("数据获取失败");
					Message msg4 = handler_wait_bottom.obtainMessage();
					msg4.what = DATA_GETDONE;
					handler_wait_bottom.sendMessageDelayed(msg4, 1500);

					break;
				case DATA_GETSUCCESS:
					Message msg2 = handler_wait_bottom.obtainMessage();
					msg2.what =DATA_GETDONE;
					handler_wait_bottom.sendMessage(msg2);
					break;
				case DATA_GETDONE:
					layout_wait_bottom .setVisibility(View.GONE);
					break;
				case DATA_NOMORE:
					layout_wait_bottom .setVisibility(View.VISIBLE);
					progressBar_bottom .setVisibility(View.GONE);
					tv_wait_bottom .setVisibility(View.VISIBLE);
					tv_wait_bottom .setText("数据已全部获取");
					Message msg3 = handler_wait_bottom.obtainMessage();
					msg3.what = DATA_GETDONE;
					handler_wait_bottom.sendMessageDelayed(msg3, 2500);
					break;
				default:
					break;
			}
		}
	};
	
	private Handler handler_update_list = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The first call builds the footer, adapter and listeners; each later call only merges
			// arraylist_temp into the shown list.
			if(adapter ==null){
				if(bookReaded){
					title_tv.setText("共"+bookReaderTotalNum+"人读过此书");
				}
				//在最后插入一个空的view，用以排版
				TextView tv=new TextView(context);
				tv.setHeight(AppUtils.dip2px(context, 60));
				tv.setText("");
				listview.addFooterView(tv, null, false);
				adapter =new OnlineListAdapter(context, listview, arraylist);
				listview.setAdapter(adapter);
				listview.setSelector(R.drawable.selector_white_listrow);
				listview.setDivider(null);

				// 监听事件
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// As the footer is not selectable, clicks carry positions inside
						// arraylist.
						UserInfo item = arraylist.get(position);
						boolean isServer = item.isServer();
						// Server entries open a chat directly; other users open their profile
						// page.
						if(isServer){
							SwitchPage.gotoChat(OnLineFriend.this, item.getAccount(), item.getNickname(), item.getAvatar_url());
						}
						else{
							SwitchPage.gotoPersonInfo(OnLineFriend.this, item, true);
						}
					}

				});
				
				listview.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,int scrollState) {
						// Example: with 10 users plus the footer, totalnum is 11; when rows 5
						// through 10 are visible, onScroll sets lastVisibleIndex to 5 + 6 = 11, so
						// a scroll state change starts a fetch.
						if(nextpage&&lastVisibleIndex==totalnum){
							ThreadPoolUtils.execute(new Runnable() {
								@Override
								public void run() {
									synchronized(lock){
										Message msg=handler_wait_bottom.obtainMessage();
										msg.what=DATA_GETTING;
										handler_wait_bottom.sendMessage(msg);
										
										String str_url="";
										String user_account=AppUtils.getAccount();
										if(!bookReaded){
											String encode_lasttime;
											try {
												// Any exception here, such as a null lasttime, falls
												// back to the other endpoint without the lasttime
												// parameter.
												encode_lasttime = URLEncoder.encode(lasttime, "utf-8");
												str_url=Config.REQUEST_URL+"getonlineperson_new.php?pageid="+pageid+"&account="+user_account+"&lasttime="+encode_lasttime;
											} catch (Exception e) {
												str_url=Config.REQUEST_URL+"getonlineperson.php?pageid="+pageid+"&account="+user_account;
											}
										}
										else{
											str_url=Config.REQUEST_URL+"get_bookreaded_person.php?bookid="+bookid+"&pageid="+pageid+"&account="+user_account;
										}
									
										// -1 stays when the response is "failed" and is reported
										// as DATA_GETFAIL below.
										int state=-1;
										try {
											String result_Http=HttpRequest.getResultForHttpGet(str_url,10);
											if(!result_Http.equals("failed")){
												JSONObject jsonobj=new JSONObject(result_Http); 
												int errCode=jsonobj.getInt("errCode");
												if(errCode==0){
													JSONArray jsonarray=jsonobj.getJSONArray("data");
													// Only appends under lock_ui; the shown list is
													// changed on the UI thread by handler_update_list.
													synchronized(lock_ui){
														arraylist_temp.addAll(DataManager.parseUserInfos(jsonarray));
													}
													
													// Posted before pageid and nextpage change, but the
													// merge itself reads neither.
													handler_update_list.sendEmptyMessage(0);
													state =DATA_GETSUCCESS;
													pageid++;
													if(jsonarray.length()>0){
														nextpage =true;
													}
													else{
														nextpage =false;
													}
												}
												else if(errCode ==2){
													state =DATA_NO;
													nextpage =false;
												}
												else{
													state =DATA_GETFAIL;
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
											state =DATA_GETFAIL;
										}
										
										Message msg2=handler_wait_bottom.obtainMessage();
										if(state ==DATA_GETSUCCESS){
											msg2.what=DATA_GETSUCCESS;
										}
										else if(state ==DATA_NO){
											// errCode 2 on a later page is shown as the all-loaded
											// message instead of the no-users text.
											msg2.what=DATA_NOMORE;
										}
										else{
											msg2.what=DATA_GETFAIL;
										}
										handler_wait_bottom.sendMessage(msg2);
									}
								}
							});	

						}
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
						// Example: firstVisibleItem 3 and visibleItemCount 8 give lastVisibleIndex
						// 11.
						lastVisibleIndex=firstVisibleItem+visibleItemCount;
						totalnum=totalItemCount;
					}
				});

			}
			else{//当有下一页的信息时，更新UI，使更多信息显示在listview中
				// Appending, clearing and notifying under lock_ui means a page being added by the
				// pool thread is not lost or merged twice.
				synchronized(lock_ui){
					arraylist.addAll(arraylist_temp);
					arraylist_temp.clear();
					listview.setVisibility(View.INVISIBLE);
					adapter.notifyDataSetChanged();
					listview.setVisibility(View.VISIBLE);
				}
				
			}
		}
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean flag=false;
		 // The back key closes the screen with the slide-right animation; other keys return false
		 // without calling super, so the Activity's default key handling does not run for them.
		 if(keyCode==KeyEvent.KEYCODE_BACK){
		 	flag=true;
			OnLineFriend.this.finish();
			this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
		 }		
		return flag; 
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
}
