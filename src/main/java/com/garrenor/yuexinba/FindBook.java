/*
 * Shows a paged list of book requests fetched as JSON from the server, and lets the user post a
 * new request or upload a book file and then describe it. Network work runs on ThreadPoolUtils
 * threads, which hand results back to main-thread Handlers through Messages. handler_get_data
 * loads the first page, handler_update_ui moves parsed items from arraylist_temp into arraylist
 * under lock_ui and builds the list the first time, and handler_footer shows paging status.
 * Scrolling to the end fetches the next page while nextpage is true, and pageid advances after
 * each page that parses. The request form, the share confirmation and the share-info form all
 * reuse the one dropdown_menu popup, and an upload's progress is polled until
 * handler_upload_result sets upload_close.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.lib.Utils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.NumberPickerButton;
import com.garrenor.ui.NumberPickerButton.OnChangedListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindBook extends SlideActivity {
	private Context mContext;
	private ListView listview;
	/**
	 * Items the adapter displays; it is only changed on the main thread, by handler_update_ui and
	 * handler_leave_mes_result.
	 */
	private ArrayList<FindBookItem> arraylist;
	/**
	 * Staging list that worker threads fill under lock_ui; handler_update_ui drains it into
	 * arraylist on the main thread, so the adapter's list is not touched from a worker.
	 */
	private ArrayList<FindBookItem> arraylist_temp;
	private FindBookListBaseAdapter adapter;
	/**
	 * lock wraps each scroll-triggered page fetch so two never run their request-and-parse at
	 * once; lock_ui guards the move of items between arraylist_temp and arraylist.
	 */
	private Object lock;
	private Object lock_ui;
	/**
	 * Page number sent as the pageid query parameter; starts at 0 and is incremented only after a
	 * page returns errCode 0, so a failed fetch retries the same page.
	 */
	private int pageid;
	/**
	 * Set true only when the first page returns exactly 20 items; cleared when a later page
	 * returns fewer than 20 or errCode 2, which stops further scroll fetches.
	 */
	private boolean nextpage;
	private AlertDialog tip_dialog;
	/**
	 * Set by handler_upload_result to stop handler_update_uploaddlg from rescheduling itself.
	 */
	private boolean upload_close;
	private TextView top_tv;
	private ProgressBar progressBar;
	private AlertDialog dlg_upload;
	/**
	 * Set on the main thread before a scroll fetch is queued and cleared by the worker when it
	 * finishes, so onScrollStateChanged does not queue another fetch meanwhile.
	 */
	private boolean loading;
	/**
	 * Message codes for handler_footer; each maps to one footer state.
	 */
	private final int DATA_GETTING = 1;
	private final int DATA_GET_SUC = 2;
	private final int DATA_GET_FAIL = 3;
	private final int DATA_NO_MORE = 4;
	private final int HIDE = 5;
	@SuppressWarnings("unused")
	private final int SELECT = 6;
	private LinearLayout layout_loading;
	private LinearLayout layout_empty_show;
	private LinearLayout mFooterLinearLayout;
	private TextView mFooterTextView;
	private ProgressBar mFooterProgressBar;
	private RelativeLayout mHeadLinearLayout;
	private RelativeLayout layout_wait;
	/**
	 * lastVisibleIndex and totalnum are updated by onScroll; when they are equal, the last row,
	 * the footer included, is on screen.
	 */
	private int lastVisibleIndex;
	private int totalnum;
	/**
	 * The single popup shared by all three forms; hideDropMenu closes whichever one is open before
	 * a new one replaces it.
	 */
	private PopupWindow dropdown_menu = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.findbook);
		
		mContext = this;
		lock = new Object();
		lock_ui = new Object();
		tip_dialog = new AlertDialog.Builder(this).create();
		
		listview = (ListView)this.findViewById(R.id.content_lv);
		layout_wait = (RelativeLayout)findViewById(R.id.layout_wait);
		layout_loading = (LinearLayout)layout_wait.findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout)layout_wait.findViewById(R.id.empty_show);
		// The footer is only added to the list when the adapter is first built; INVISIBLE rather
		// than GONE keeps its space so the list does not jump when status text appears.
		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBar = (ProgressBar) mFooterLinearLayout.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView) mFooterLinearLayout.findViewById(R.id.refresh_list_footer_text);
		mFooterLinearLayout.setVisibility(View.INVISIBLE);		
		mHeadLinearLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.list_item_findbook_head, null);  
		Button btn_share = (Button)mHeadLinearLayout.findViewById(R.id.btn_sharebook);
		// Opens the book request form, in which at least one of name, author or brief must be
		// filled in.
		Button btn_leave_mes = (Button)findViewById(R.id.titlebar_btn_leave);
		btn_leave_mes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//隐藏下拉菜单
				hideDropMenu();
				
			    final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.leave_mes_dialoge, null); 
			    WindowManager windowmanager = (WindowManager)getSystemService(WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics(); 
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int width = outMetrics.widthPixels;
				int view_height = AppUtils.dip2px(mContext, 360);
				// The popup is the screen width minus 20 px wide and 360 dp tall; on a
				// 1080-px-wide screen it is 1060 px wide.
				dropdown_menu = new PopupWindow(view, width - 20, view_height);
				dropdown_menu.setOutsideTouchable(true);
				dropdown_menu.setFocusable(true);
				// Called after the popup is created so the back key closes it.
				setDropMenuKeyListener();
				dropdown_menu.setAnimationStyle(-1);
		    	// Lets the soft keyboard appear for the form's EditTexts and resizes the popup
		    	// instead of covering it.
		    	dropdown_menu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		    	dropdown_menu.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		    	dropdown_menu.showAtLocation((View) findViewById(R.id.layout_root), Gravity.CENTER, 0, 0);

				TextView title_tv = (TextView)view.findViewById(R.id.dialog_title_tv);
				title_tv.setText("图书信息(不能全为空)");
				final EditText bookname_et = (EditText)view.findViewById(R.id.booknamebox);
				final EditText bookauthor_et = (EditText)view.findViewById(R.id.authorbox);
				final EditText brief_et = (EditText)view.findViewById(R.id.briefbox);
				
				Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
				Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final String str_bookname = bookname_et.getText().toString();
						final String str_author = bookauthor_et.getText().toString();
						final String str_brief = brief_et.getText().toString();
						// The form is rejected only when all three fields are empty; any one
						// non-empty field is enough to submit.
						if(str_bookname.equals("") && str_author.equals("") && str_brief.equals("")){
							MyDialogs.ShowTipDialog(mContext, 2, "亲，输入内容不能全为空/smile00.", 0);
						}
						else{
							dropdown_menu.dismiss();
							// show() comes first and the dialog window's content is then replaced
							// with the waiting layout and its text.
							tip_dialog.show();
							tip_dialog.setCanceledOnTouchOutside(false);
							Window window = tip_dialog.getWindow();
							window.setContentView(R.layout.toast_login_style);
							TextView tv_tip = (TextView)window.findViewById(R.id.tv_tip);
							tv_tip.setText("数据正在提交中，请稍候...");
							ThreadPoolUtils.execute(new Runnable(){
								public void run(){
									// -1 means the request returned "failed" or the JSON did not
									// parse, 0 means errCode 0, and 1 means any other errCode;
									// handler_leave_mes_result picks its message from this.
									int state = -1;
									
									String url = Config.REQUEST_URL + "post_findbook.php";
							    	Map<String, String> map = new HashMap<String, String>();
							    	// When no user is logged in, an empty account is sent.
							    	if(AppUtils.isLogined())
										map.put("account", AppUtils.getAccount());
									else
										map.put("account", "");
									map.put("name", str_bookname);
									map.put("author", str_author);
									map.put("brief", str_brief);
									
									try {
										String result = HttpRequest.sendPOSTRequestStr(url, map, 5);
										if (result.equals("failed") == false) {
											JSONObject jsonobj = new JSONObject(result);
											int errCode = jsonobj.getInt("errCode");

											if (errCode == 0) {
												state = 0;
											} else {
												state = 1; // 失败
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// The entered text goes back with the result so a successful
									// submit can add the item to the list without fetching again.
									Message msg = new Message();
									Bundle b = new Bundle();
									b.putInt("state", state);
									b.putString("name", str_bookname);
									b.putString("author", str_author);
									b.putString("brief", str_brief);
									msg.setData(b);
									handler_leave_mes_result.sendMessage(msg);
								}
							});		
						}
					}
				});
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dropdown_menu.dismiss();
					}
				});
			}
		});
		btn_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				// Request code 6 matches the only case that onActivityResult handles, where the
				// chosen file's path and name come back.
				intent.putExtra("which", 2);
				intent.setClass(mContext, FileSelect.class);
				startActivityForResult(intent, 6);
				((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		// Opens the list of shared books.
		Button btn_scan_list = (Button)mHeadLinearLayout.findViewById(R.id.btn_scan_list);
		btn_scan_list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();      
				intent.setClass(mContext, ShareBookListActivity.class);   
				startActivity(intent);
				((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		//返回上级页面
		final Button btn_back = (Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {      
				finish();
				((Activity) mContext).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// The wider layout around the back button forwards its clicks, so the whole area acts as
		// the button.
		final LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		arraylist = new ArrayList<FindBookItem>();
		arraylist_temp = new ArrayList<FindBookItem>();
		// Starts the first page load; handler_get_data shows the spinner and queues the fetch.
		handler_get_data.sendEmptyMessage(0);
	}
	
    /**
     * Only request code 6 with RESULT_OK is handled; it shows a confirmation popup for the chosen
     * file. Any exception while building it, for example a null data Intent, is caught and
     * ignored, so no popup appears.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(resultCode == RESULT_OK){     
    		switch(requestCode){
    			case 6: 
    				try { 
    					hideDropMenu();
    					Bundle b = data.getExtras(); //data为B中回传的Intent   
    					final String path = b.getString("path");
    					final String name = b.getString("name");
    					View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_confirm, null);     			
    			    	WindowManager windowmanager = (WindowManager)getSystemService(WINDOW_SERVICE);
    			    	DisplayMetrics outMetrics = new DisplayMetrics(); 
    			    	windowmanager.getDefaultDisplay().getMetrics(outMetrics);
    			    	int width = outMetrics.widthPixels;
    			    	int view_height = AppUtils.dip2px(mContext, 180);
    			    	// Same sizing as the request form but 180 dp tall.
    			    	dropdown_menu = new PopupWindow(view, width - 20, view_height);
    			    	dropdown_menu.setOutsideTouchable(true);
    			    	dropdown_menu.setFocusable(true); 
    					setDropMenuKeyListener();  
    			    	dropdown_menu.setAnimationStyle(-1);
    					dropdown_menu.showAtLocation((View) findViewById(R.id.layout_root), Gravity.CENTER, 0, 0);

    					TextView title_tv = (TextView)view.findViewById(R.id.dialog_title_tv);
    					TextView content_tv = (TextView)view.findViewById(R.id.dialog_content_tv);  
    					title_tv.setText("提示");     					
    					content_tv.setText("确认要分享\"" + name + "\"吗？");
 					              
    					Button retry_ok_btn = (Button)view.findViewById(R.id.btn_ok);
    					retry_ok_btn.setOnClickListener(new OnClickListener(){
    						public void onClick(View v) {
    							// Reset before polling starts; after an earlier upload it would
    							// still be true and the progress loop would stop on its first
    							// message.
    							upload_close = false;
    							dropdown_menu.dismiss();

    						    // A fresh progress dialog is made for each upload;
    						    // handler_upload_result dismisses it.
    						    dlg_upload = new AlertDialog.Builder(mContext).create();
    						    dlg_upload.show();
    						    dlg_upload.setCanceledOnTouchOutside(false);
    							Window window2 = dlg_upload.getWindow();
     							window2.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
     							window2.setContentView(R.layout.dialog_style4);

     							top_tv = (TextView)window2.findViewById(R.id.tv_top);
     							top_tv.setText("上传中...");
     							
     							progressBar = (ProgressBar)window2.findViewById(R.id.progress_bar);
     							progressBar.setMax(100); 
     							      				    					    						    					
     							// Starts the progress loop on the main thread while the upload
     							// runs on a worker thread.
     							handler_update_uploaddlg.sendEmptyMessage(0);
     		    	    	      				    					
    							ThreadPoolUtils.execute(new Runnable(){
    								public void run(){
    				    				int state = -1;
    				    				String id = "";
    			    					String str_url = Config.REQUEST_URL + "db2/bookshare_upload.php";
    				    				// A null result means the upload failed and leaves state
    				    				// at -1.
    				    				String result = UploadUtil.uploadFile(new File(path), str_url, AppUtils.getAccount());
    				    				if (result == null) {
    				    					state = -1; // 添加失败
    				    				} else {
    				    					try {
    				    						JSONObject jsonobj = new JSONObject(result);
    				    						int errCode = jsonobj.getInt("errCode");
    				    						
    				    						// errCode 0 gives state 1 (uploaded), 1 gives state
    				    						// 2 (file too large), and anything else gives -1;
    				    						// errMsg is then read as the id of the uploaded
    				    						// book.
    				    						if (errCode == 0)
    				    							state = 1;
    				    						else if (errCode == 1)
    				    							state = 2;		// 文件太大
    				    						else
    				    							state = -1;

    				    						id = jsonobj.getString("errMsg");
    				    					} catch (JSONException e) {
    				    						e.printStackTrace();
    				    					}
    				    				}
    								
    							    	// The state and id go back to the main thread, where
    							    	// handler_upload_result shows the outcome.
    							    	Bundle b = new Bundle();
    							    	b.putInt("state", state);
    							    	b.putString("id", id);
    							    	Message msg = new Message();
    							     	msg.setData(b);	
    							    	handler_upload_result.sendMessage(msg);
    								}
    						 	});
    						}
    					});
    					Button retry_ok_cancel = (Button)view.findViewById(R.id.btn_cancel);
    					retry_ok_cancel.setOnClickListener(new OnClickListener(){
    						public void onClick(View v) {
        						dropdown_menu.dismiss();
        					}
    					});
    				} catch(Exception e) {
    				}
    				break;
    			default:
    				break;
    		}
    	}
	}
    
	/**
	 * Back finishes the activity with a slide-out animation; other keys return false so they are
	 * not consumed here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			finish();
			((Activity) mContext).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			ret = true;
			break;
		default:
			break;
		}
		
		return ret;
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Replaces the spinner with the empty view and wires its retry text to run the first-page load
	 * again; pageid is unchanged after a failure, so the same page is asked for.
	 */
	private Handler handler_get_data_error = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
				
			layout_loading.setVisibility(View.GONE);
			layout_empty_show.setVisibility(View.VISIBLE);
	    	
	    	TextView retry_tv = (TextView)layout_wait.findViewById(R.id.retry_tv);
	    	retry_tv.setOnClickListener(new OnClickListener() { 
	    		public void onClick(View v) {
	    			handler_get_data.sendEmptyMessage(0);
	    		}
	    	});
		}
	};
	
	/**
	 * Runs on the main thread after a page has parsed. Once the adapter exists it only drains the
	 * staging list and refreshes; on the first call it hides the wait layout, adds header and
	 * footer, creates the adapter and installs the click and scroll listeners.
	 */
	private Handler handler_update_ui = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			
			if(adapter != null) {
				synchronized (lock_ui){
					arraylist.addAll(arraylist_temp);
					arraylist_temp.clear();
				
					listview.setVisibility(View.INVISIBLE);
					adapter.notifyDataSetChanged();
					listview.setVisibility(View.VISIBLE);
				}
			}
			else {
				layout_wait.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				// Header and footer are added before setAdapter, which older Android versions
				// require; the false arguments make them unselectable.
				listview.addHeaderView(mHeadLinearLayout,null,false);
				listview.addFooterView(mFooterLinearLayout, null, false);
				synchronized (lock_ui){
					arraylist.addAll(arraylist_temp);
					arraylist_temp.clear();
				}
				adapter = new FindBookListBaseAdapter(listview, arraylist, mContext);
				listview.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// The header takes position 0, so rows are shifted by one: tapping the
						// first book gives position 1 and arraylist index 0.
						FindBookItem item = arraylist.get(arg2 - 1);
						UserInfo info = new UserInfo();
						info.setAccount(item.getAccount());
						info.setAvatar(item.getAvatar());
						info.setAvatar_url(item.getAvatar_url());
						info.setNickname(item.getNickname());
						
						SwitchPage.gotoPersonInfo(FindBook.this, info, true);
					}
				});
				
			    listview.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// Example: with the first visible row at 15, 7 rows visible and 22 in
						// total (header, 20 books, footer), 15 + 7 = 22 matches totalnum, so the
						// next scroll state change fetches.
						lastVisibleIndex = firstVisibleItem + visibleItemCount;
						totalnum = totalItemCount;
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Checked on every scroll state change, so a fetch starts when scrolling
						// starts or stops with the footer in view and no fetch running.
						if(nextpage && lastVisibleIndex == totalnum && loading == false){  //滚动到最后，then...
							loading = true;
							ThreadPoolUtils.execute(new Runnable(){
								public void run(){
									// Set again inside the worker and cleared only after the
									// locked block, whether the fetch succeeded or not.
									loading = true;
									synchronized(lock){
										// The footer switches to its loading state before the
										// request so the user sees progress during the fetch.
										Message msg2 = handler_footer.obtainMessage();
										msg2.what = DATA_GETTING;
										handler_footer.sendMessage(msg2);
										
										int state = -1; 
										ArrayList<FindBookItem> items = new ArrayList<FindBookItem>();
										String url = Config.REQUEST_URL + "get_findbook.php?&pageid=" + pageid;
										try{
											boolean[] isFromNet = new boolean[1];
											// Later pages accept a cached response up to 15
											// minutes old, while the first page allows only 1
											// minute; isFromNet reports whether the network was
											// used.
											String result = HttpRequest.fetchFromUrl(url, 5, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
											if(result.equals("failed") == false){
												JSONObject jsonobj = new JSONObject(result);	
												int errCode = jsonobj.getInt("errCode");
												
												if(errCode == 0){
													JSONArray jsonarray = jsonobj.getJSONArray("data");
													for(int i = 0; i < jsonarray.length(); i ++){
														JSONObject jsondata = (JSONObject)jsonarray.opt(i);
														String account = jsondata.getString("account");
														String avatar = jsondata.getString("avatar");
														String avatar_url = jsondata.getString("avatar_url");
														String nickname = jsondata.getString("nickname");
														String name = jsondata.getString("name");
														String author = jsondata.getString("author");
														String brief = jsondata.getString("brief");
														String date = jsondata.getString("date");
													    
														FindBookItem item = new FindBookItem(account, avatar, avatar_url, nickname, name, author, date, brief);
														items.add(item);
													}
													synchronized(lock_ui){
														arraylist_temp.addAll(items);
													}
													// A page shorter than 20 items is taken as the last
													// one.
													if(jsonarray.length() < 20)
														nextpage = false;
													state = 0;
													pageid ++;
													
													// The list is refreshed before the footer message
													// below is sent, so new rows appear as the footer
													// hides.
													handler_update_ui.sendEmptyMessage(0);

													//缓存数据
													if(isFromNet[0]) {
														FsCache.getInstance().put(url, result);
													}
												}
												else if(errCode == 2){  //没有更多了
													state = 1;
													nextpage = false;

													//缓存数据
													if(isFromNet[0]) {
														FsCache.getInstance().put(url, result);
													}
												}
											}
										}catch(JSONException e){
											e.printStackTrace();
										}
										
										Message msg3 = handler_footer.obtainMessage();
										if(state == 0)
											msg3.what = DATA_GET_SUC;
										else if(state == 1)
											msg3.what = DATA_NO_MORE;
										else
											msg3.what = DATA_GET_FAIL;
										handler_footer.sendMessage(msg3);						
									}
									loading = false;
								}
							});
						}
					}
			    });  
			}
		}
	};
	
	/**
	 * Runs on the main thread for the first load and for each retry: it swaps the empty view for
	 * the spinner, then fetches the current pageid on a worker thread.
	 */
	private Handler handler_get_data = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				
			layout_empty_show.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
			
			ThreadPoolUtils.execute(new Runnable(){
				public void run(){
					int state = -1; 
					ArrayList<FindBookItem> items = new ArrayList<FindBookItem>();
					String url = Config.REQUEST_URL + "get_findbook.php?&pageid=" + pageid;
					try{
						boolean[] isFromNet = new boolean[1];
						// The first page accepts a cached response only up to 1 minute old.
						String result = HttpRequest.fetchFromUrl(url, 3, FsCache.CACHE_EXPIRE_TIME_1MINUTE, true, isFromNet);
						
						if(result.equals("failed") == false){
							JSONObject jsonobj = new JSONObject(result);	
							int errCode = jsonobj.getInt("errCode");
							
							if(errCode == 0){
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								for(int i = 0; i < jsonarray.length(); i ++){
									JSONObject jsondata = (JSONObject)jsonarray.opt(i);
									String account = jsondata.getString("account");
									String avatar = jsondata.getString("avatar");
									String avatar_url = jsondata.getString("avatar_url");
									String nickname = jsondata.getString("nickname");
									String name = jsondata.getString("name");
									String author = jsondata.getString("author");
									String brief = jsondata.getString("brief");
									String date = jsondata.getString("date");
								    
									FindBookItem item = new FindBookItem(account, avatar, avatar_url, nickname, name, author, date, brief);
									items.add(item);
									
									//缓存数据
									if(isFromNet[0]) {
										FsCache.getInstance().put(url, result);
									}
								}
								synchronized(lock_ui){
									arraylist_temp.addAll(items);
								}
								// Paging is enabled only when the first page is full at exactly 20
								// items; a shorter page leaves nextpage false and scrolling never
								// fetches more.
								if(jsonarray.length() == 20)
									nextpage = true;
								state = 0;
								pageid ++;
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
					// Success goes to handler_update_ui to build or refresh the list, and anything
					// else goes to the error view.
					if(state == 0)
						handler_update_ui.sendEmptyMessage(0);
					else
						handler_get_data_error.sendEmptyMessage(0);
				}
			});
		}
	};
	
	/**
	 * Drives the footer: DATA_GETTING shows the spinner and loading text, DATA_GET_SUC hides it,
	 * and DATA_NO_MORE and DATA_GET_FAIL show a message and post HIDE 2000 ms later to hide it
	 * again.
	 */
	private Handler handler_footer = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	super.handleMessage(msg);
	    	
	        switch (msg.what)
	        {
	          	case DATA_GETTING:
	          		mFooterLinearLayout.setVisibility(View.VISIBLE);
	          		mFooterProgressBar.setVisibility(View.VISIBLE);
	          		mFooterTextView.setText("数据正在加载中...");
	          		break;
	          	case DATA_GET_SUC:
	          		mFooterLinearLayout.setVisibility(View.INVISIBLE);
	          		break;
	          	case DATA_NO_MORE:
	          		mFooterLinearLayout.setVisibility(View.VISIBLE);
	          		mFooterProgressBar.setVisibility(View.GONE);
	          		mFooterTextView.setText("没有更多了");
	          		Message msg2 = handler_footer.obtainMessage();
	          		msg2.what = HIDE;
	          		handler_footer.sendMessageDelayed(msg2, 2000);
	          		break;	          		
	          	case DATA_GET_FAIL:
	          		mFooterLinearLayout.setVisibility(View.VISIBLE);
	          		mFooterProgressBar.setVisibility(View.GONE);
	          		mFooterTextView.setText("数据加载失败，请重试");
	          		Message msg3 = handler_footer.obtainMessage();
	          		msg3.what = HIDE;
	          		handler_footer.sendMessageDelayed(msg3, 2000);
	          		break;
	          	case HIDE:
	          		mFooterLinearLayout.setVisibility(View.INVISIBLE);
	          		break;
	        }
	    }
	};
	
	/**
	 * Dismisses the waiting dialog and reports the request result. On success the new request is
	 * put at the top of the list with the current time and the logged-in user's details, or blank
	 * user fields when no one is logged in, so it shows at once without a refetch.
	 */
	private Handler handler_leave_mes_result = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			tip_dialog.dismiss();
			Bundle b = msg.getData();
			int state = b.getInt("state");

			int time = 1;
			String str_tip = "";
			if(state == 0) {
				str_tip = "亲，信息提交成功了/smile52。我们将会尽快上传你想看的图书";
				time = 1;
				
				String name = b.getString("name");
				String author = b.getString("author");
				String brief = b.getString("brief");
				// Formats the local time as yyyy-MM-dd HH:mm:ss for the new item's date.
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				FindBookItem item = null;
				if(AppUtils.isLogined()){
					item = new FindBookItem(AppUtils.getAccount(), 
							String.valueOf(AppUtils.getAvatarType()), 
							AppUtils.getAvatarUrl(), 
							AppUtils.getNickName(), 
							name, author, date, brief);
				}
				else{
					item = new FindBookItem("", "", "", "", name, author, date, brief);
				}
				arraylist.add(0, item);				
				// With the adapter already built this only refreshes the list, since the item is
				// put straight into arraylist and the staging list may be empty.
				handler_update_ui.sendEmptyMessage(0);
			}
			else if(state == 1) {
				str_tip = "亲，提交失败了。再试一次吧!";
				time = 0;
			}
			else {
				str_tip = "亲，网络原因导致提交失败了。再试一次吧!";
				time = 0;
			}
			MyDialogs.ShowTipDialog(mContext, 2, str_tip, time);
		}
	};
	
	/**
	 * Polls UploadUtil's sent percentage every 100 ms, writing it into the title and the 0 to 100
	 * bar; a reading of 42 shows "(42%)" and fills the bar to 42. The loop ends when upload_close
	 * is true.
	 */
	private Handler handler_update_uploaddlg = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		if(upload_close == false) {
        		top_tv.setText("上传中..." + "(" + UploadUtil.getSendedPercentage() + "%)");
        		progressBar.setProgress(UploadUtil.getSendedPercentage());
    			handler_update_uploaddlg.sendEmptyMessageDelayed(0, 100);
    		}
    	}
    };
    
	private Handler handler_upload_result = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		// Set first so the next progress poll stops rescheduling, even when the activity is
    		// finishing and no dialog is touched.
    		upload_close = true;
    		if(isFinishing() == false) {
    			dlg_upload.dismiss();
    			Bundle b = msg.getData(); 
    			int state = b.getInt("state"); 
    			String id = b.getString("id");
    			String str_tip = "";
    			if(state == 1) {
    				// Only a successful upload opens the form that describes the book, using the
    				// id from errMsg.
    				updateShareInfoTip(id);
    				str_tip = "图书上传成功了!请填写分享图书的信息/smile00";
    			}
    			else if(state == 2)
    				str_tip = "图书分享失败了。文件太大了，确认文件大小不能超过5M。";
    			else
    				str_tip = "分享失败了/smile05。你再试试吧！";
    			MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);
    		}
    	}
    };
    
    /**
     * Coin count chosen in the share-info form; reset to 0 each time the form opens and kept
     * between 0 and 5 by the plus and minus buttons.
     */
    private int coin = 0;
    /**
     * Opens the form that describes an uploaded book; an id that Utils.isEmpty rejects returns
     * without showing anything.
     */
    private void updateShareInfoTip(final String id) {
    	if(Utils.isEmpty(id)) {
    		return;
    	}
    	
    	hideDropMenu();
    	coin = 0;
    	final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.leave_mes_dialoge, null);
    	WindowManager windowmanager = (WindowManager)getSystemService(WINDOW_SERVICE);
    	DisplayMetrics outMetrics = new DisplayMetrics(); 
    	windowmanager.getDefaultDisplay().getMetrics(outMetrics);
    	int width = outMetrics.widthPixels;
    	// Taller than the request form, at 380 dp, to make room for the coin row made visible
    	// below.
    	int view_height = AppUtils.dip2px(mContext, 380);
    	dropdown_menu = new PopupWindow(view, width - 20, view_height);
    	dropdown_menu.setOutsideTouchable(true);
    	dropdown_menu.setFocusable(true);
    	setDropMenuKeyListener();
    	dropdown_menu.setAnimationStyle(-1);
    	dropdown_menu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    	dropdown_menu.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	dropdown_menu.showAtLocation((View) findViewById(R.id.layout_root), Gravity.CENTER, 0, 0);

    	TextView title_tv = (TextView)view.findViewById(R.id.dialog_title_tv);
    	title_tv.setText("分享图书的信息");
    	LinearLayout layout_coin = (LinearLayout)view.findViewById(R.id.layout_coin);
    	layout_coin.setVisibility(View.VISIBLE);
    	final EditText bookname_et = (EditText)view.findViewById(R.id.booknamebox);
    	final EditText bookauthor_et = (EditText)view.findViewById(R.id.authorbox);
    	final EditText brief_et = (EditText)view.findViewById(R.id.briefbox);
    	final EditText coin_et = (EditText)view.findViewById(R.id.coinbox);
    	// TYPE_NULL keeps the keyboard from opening, so the coin value changes only through the
    	// two NumberPickerButtons.
    	coin_et.setInputType(InputType.TYPE_NULL);
    	NumberPickerButton btn_add = (NumberPickerButton) view.findViewById(R.id.btn_add);
    	btn_add.setOnChangedListener(new OnChangedListener(){
			public void onStart() {
			}
    		public void onChange() {
    			// Raises coin by one per onChange up to 5; further presses at 5 change nothing.
    			if(coin < 5) {
    				coin ++;
    				coin_et.setText(coin + "");
    			}
			}
			public void onStop() {
			}
    	});
    	NumberPickerButton btn_minus = (NumberPickerButton) view.findViewById(R.id.btn_minus);
    	btn_minus.setOnChangedListener(new OnChangedListener(){
    		public void onStart() {
    		}
			public void onChange() {
    			// Lowers coin by one per onChange down to 0.
    			if(coin > 0) {
    				coin --;
    				coin_et.setText(coin + "");
    			}
			}
			public void onStop() {
			}
    	});
		// Main-thread handler for the submit result: 0 closes the form and the waiting dialog and
		// reports success, and 1 closes only the waiting dialog, so the form stays open with its
		// input for another try.
		Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				switch(msg.what)
				{
					case 0:
						dropdown_menu.dismiss();
						tip_dialog.dismiss();
						MyDialogs.ShowTipDialog(mContext, 2, "亲，图书分享成功了，感谢你的分享/smile00.", 0);
						break;
					case 1:
						tip_dialog.dismiss();
						MyDialogs.ShowTipDialog(mContext, 2, "亲，图书信息提交失败了，请重试！", 0);
						break;
				}		
			}
		};   	  		
    	Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
    	Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
    	btn_ok.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			final String str_bookname = bookname_et.getText().toString();
    			final String str_author = bookauthor_et.getText().toString();
    			final String str_brief = brief_et.getText().toString();
    			// Here only the book name is required; author and brief may be empty.
    			if(Utils.isEmpty(str_bookname)){
    				MyDialogs.ShowTipDialog(mContext, 2, "亲，图书名称不能为空/smile00.", 0);
    			}
    			else{
    				tip_dialog.show();
					tip_dialog.setCanceledOnTouchOutside(false);
					Window window = tip_dialog.getWindow();
					window.setContentView(R.layout.toast_login_style);
					TextView tv_tip = (TextView)window.findViewById(R.id.tv_tip);
					tv_tip.setText("数据正在提交中，请稍候...");
    				ThreadPoolUtils.execute(new Runnable(){
    					public void run(){
    						int state = -1;
    						
							String url = Config.REQUEST_URL + "db2/bookshare_info.php";
					    	Map<String, String> map = new HashMap<String, String>();
							map.put("id", id);
							map.put("bookname", str_bookname);
							map.put("author", str_author);
							map.put("brief", str_brief);
							// coin is read when the worker runs, which holds the value the buttons
							// last set.
							map.put("gold_coin", coin + "");
							try {
								String result = HttpRequest.sendPOSTRequestStr(url, map, 5);
								if (result.equals("failed") == false) {
									JSONObject jsonobj = new JSONObject(result);
									int errCode = jsonobj.getInt("errCode");

									if (errCode == 0) {
										state = 0;
									} else {
										state = 1; // 失败
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Any state other than 0, whether a "failed" request, a parse error or
							// a nonzero errCode, is reported as failure 1.
							if(state == 0) {
								handler.sendEmptyMessage(0);
							}
							else {
								handler.sendEmptyMessage(1);							
							}
    					}
				 	});    					
    			}
			}
		});
    	btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dropdown_menu.dismiss();
			}
		});
    }
	
	/**
	 * 隐藏下拉菜单
	 * @return	下拉菜单正在显示并被隐藏时返回true，否则返回false
	 */
	private boolean hideDropMenu() {
		boolean ret = false;
		
		// dropdown_menu is null until the first form is shown.
		if(dropdown_menu != null && dropdown_menu.isShowing()){
			//隐藏下拉菜单
			dropdown_menu.dismiss();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * The popup's content view is made focusable so it receives key events; back always returns
	 * true and closes a showing popup, and other keys are left unhandled.
	 */
	private void setDropMenuKeyListener() {
		if(dropdown_menu != null){
			dropdown_menu.getContentView().setFocusableInTouchMode(true);
			dropdown_menu.getContentView().setFocusable(true);
			dropdown_menu.getContentView().setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					
					switch(keyCode){
					case KeyEvent.KEYCODE_BACK:
						if(dropdown_menu != null && dropdown_menu.isShowing()){
							//隐藏下拉菜单
							dropdown_menu.dismiss();
						}
						ret = true;
						break;
					default:
						break;
					}
					
					return ret;
				}
			});   		
		}   	
	}
}
