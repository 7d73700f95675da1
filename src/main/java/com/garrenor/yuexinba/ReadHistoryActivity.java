/*
 * Shows the user's reading history as a paged list, with separate panels for loading, for a retry
 * prompt and for an empty history. Every load goes through uiHandler. LOADING_DATA runs
 * DataManager.sycGetReadHistory on a pool thread, passing a null id for the first page or the last
 * item's id for later pages. The worker posts a result code back, and the handler turns that code
 * into view changes on the main thread. The first successful page builds the adapter and listeners
 * in showLoadSucView, and later pages are appended to list. The loading and hasMore flags gate
 * getNextPageData, so one fetch runs at a time and none starts after a fetch reports no more data.
 */
package com.garrenor.yuexinba;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.DataManager;
import com.garrenor.data.ReadHistoryItem;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.ReadHistoryListAdapter.OnDeleteListener;

import java.util.ArrayList;

public class ReadHistoryActivity extends SlideActivity {

	private ListView listView;
	private RelativeLayout layout_empty_history;		//历史记录为空时的显示 整个窗口
	private RelativeLayout layout_wait;					//历史记录加载时显示
	private LinearLayout layout_loading;				//加载中
	private LinearLayout layout_empty_show;				//出错时显示
	private Button btnManage;
	private ReadHistoryListAdapter adapter;
	/**
	 * Backing list handed to the adapter. It grows by appended pages and shrinks when rows are
	 * deleted.
	 */
	ArrayList<ReadHistoryItem> list = null;
	/**
	 * Result of the latest fetch. The worker thread writes it, and the LOADING_SUC or
	 * FOOTER_DATA_GET_SUC handler reads it on the main thread.
	 */
	ArrayList<ReadHistoryItem> listTemp = null;
	/**
	 * Message codes for the first-page load. The worker picks one of these when it was given a
	 * null id.
	 */
	private final static int LOADING_DATA = 1;
	private final static int LOADING_SUC = 2;
	private final static int LOADING_FAILED = 3;
	private final static int LOADING_EMPTY = 4;
	
	/**
	 * Message codes for later pages, which are reported through the list footer.
	 */
	private final int FOOTER_DATA_GETTING = 5;
    private final int FOOTER_DATA_GET_SUC = 6;
    private final int FOOTER_DATA_GET_FAIL = 7;
    private final int FOOTER_DATA_NO_MORE = 9;
    private final int HIDE_FOOTER = 10;
    
    private LinearLayout mFooterLinearLayout;   //脚
    private ProgressBar mFooterProgressBar;
    private TextView mFooterTextView;
    /**
     * Set in onScroll to first visible position plus visible count. It equals totalnum only when
     * the last row, counting the footer, is on screen; for example, 10 + 8 = 18 with 18 items.
     */
    private int lastVisibleIndex;            //滑动的最后一个index
    private int totalnum;                     //总数
    private boolean hasMore = false;     	//是否还有更多可以下载
    /**
     * Held for each whole worker run, so two fetches never overlap while writing listTemp and
     * hasMore.
     */
    private Object lock = new Object();
    /**
     * True from the moment getNextPageData asks for a page until the worker finishes. It blocks
     * repeated page requests while scrolling.
     */
    private boolean loading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Must run before setContentView, or the window feature request is rejected.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.page_read_history);
		
		listView = (ListView) findViewById(R.id.listView); 
		layout_empty_history = (RelativeLayout) findViewById(R.id.layout_empty_history);
		layout_wait = (RelativeLayout) findViewById(R.id.layout_wait);
		layout_loading = (LinearLayout) layout_wait.findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout) layout_wait.findViewById(R.id.empty_show);
		
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				btn_back.performClick();
			}
		});
		
		btnManage = (Button) findViewById(R.id.btn_manage);
		btnManage.setVisibility(View.INVISIBLE);
		btnManage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(adapter != null){
					if(adapter.isShowDeleteBtn()){
						adapter.setShowDeleteBtn(false);
						btnManage.setText(R.string.read_history_manage);
					}else{
						adapter.setShowDeleteBtn(true);
						btnManage.setText(R.string.complete);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		//脚的初始化
		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(ReadHistoryActivity.this).inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBar = (ProgressBar)mFooterLinearLayout.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView)mFooterLinearLayout.findViewById(R.id.refresh_list_footer_text);
		mFooterLinearLayout.setVisibility(View.INVISIBLE);
		
		//加载中
		showLoadingView();
		
		//开线程，加载数据
		uiHandler.sendEmptyMessage(LOADING_DATA);
	}
	
	/**
	 * 显示加载界面
	 */
	private void showLoadingView(){
		layout_wait.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.VISIBLE);
		layout_empty_show.setVisibility(View.GONE);
	}
	
	/**
	 * 显示重试界面
	 */
	private void showLoadErrorView(){
		layout_wait.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
		layout_empty_show.setVisibility(View.VISIBLE);
		// The listener is set again on each call. A tap re-shows the spinner and reloads the first
		// page, because the message carries no id.
		TextView retry_tv = (TextView) layout_wait.findViewById(R.id.retry_tv);
		retry_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				showLoadingView();
				uiHandler.sendEmptyMessage(LOADING_DATA);
			}
		});
	}

	/**
	 * 显示浏览记录为空时的界面
	 */
	private void showEmptyView(){
		// With no rows there is nothing to manage, so the edit toggle is hidden.
		btnManage.setVisibility(View.INVISIBLE);
		layout_wait.setVisibility(View.INVISIBLE);
		layout_empty_history.setVisibility(View.VISIBLE);
		TextView go_book_store_tv = (TextView) findViewById(R.id.go_book_store);
		go_book_store_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {	
				// Opens Category with a title and a category extra, then finishes this screen so
				// Back does not return to the empty history.
				Intent intent = new Intent();
				intent.putExtra("title", "猜你喜欢");
				intent.putExtra("category", "3");
				intent.setClass(ReadHistoryActivity.this,
						Category.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				finish();
			}
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * This is what makes it safe to touch views from posted results.
	 */
	private Handler uiHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case LOADING_DATA:
					// Null for the first page. For later pages it is the id of the last loaded
					// item, used as the cursor.
					final String id = (String)msg.obj;
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							synchronized (lock) {
								loading = true;
								// A one-element array serves as an out parameter; the worker
								// copies its value into hasMore.
								boolean[] bl = new boolean[1];
								listTemp = DataManager.sycGetReadHistory(id, bl);
								// A null id routes the result to the full-screen first-page views,
								// and a non-null id routes it to the footer views. A null list
								// means the fetch failed, and an empty list means no rows.
								if (id == null) {
									if(listTemp == null){
										uiHandler.sendEmptyMessage(LOADING_FAILED);
									}else{
										int size = listTemp.size();
										if (size == 0) {
											uiHandler.sendEmptyMessage(LOADING_EMPTY);
										} else {
											uiHandler.sendEmptyMessage(LOADING_SUC);
										}
										// hasMore changes only when the fetch returned a list.
										// After a failure it keeps its previous value, so
										// scrolling can retry.
										hasMore = bl[0];
									}
								} else {
									if (listTemp == null) {
										uiHandler.sendEmptyMessage(FOOTER_DATA_GET_FAIL);
									} else {
										int size = listTemp.size();
										if (size == 0) {
											uiHandler.sendEmptyMessage(FOOTER_DATA_NO_MORE);
										}else {
											uiHandler.sendEmptyMessage(FOOTER_DATA_GET_SUC);
										}
										hasMore = bl[0];
									}
								}
								// Cleared after both success and failure, so a later scroll can
								// start another fetch.
								loading = false;
							}
						}
					});
					break;
				case LOADING_FAILED:
					showLoadErrorView();
					break;
				case LOADING_SUC:
					showLoadSucView();
					break;
				case LOADING_EMPTY:
					showEmptyView();
					break;
				case FOOTER_DATA_GETTING:
					// Sends LOADING_DATA with the last item's id as obj, then shows the footer
					// spinner and "loading" text.
					String lastId = list.get(list.size()-1).getId();
					Message message = uiHandler.obtainMessage(LOADING_DATA);
                    message.obj = lastId;
                    message.sendToTarget();
                    mFooterLinearLayout.setVisibility(View.VISIBLE);
                    mFooterProgressBar.setVisibility(View.VISIBLE);
                    mFooterTextView.setVisibility(View.VISIBLE);
                    mFooterTextView.setText("数据正在加载中...");
					break;
				case FOOTER_DATA_GET_SUC:		//获取数据成功
                    listView.setVisibility(View.INVISIBLE);
                    // Appends the page to the shared list, then refreshes the adapter so the new
                    // rows appear.
                    list.addAll(listTemp);
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                    listView.setVisibility(View.VISIBLE);
                    // Hides the footer's children once the rows are in place.
                    uiHandler.sendEmptyMessage(HIDE_FOOTER);
					break;
				case FOOTER_DATA_GET_FAIL:
					mFooterLinearLayout.setVisibility(View.VISIBLE);
                    mFooterProgressBar.setVisibility(View.GONE);
                    mFooterTextView.setVisibility(View.VISIBLE);
                    mFooterTextView.setText("数据加载失败，请上拉重试");
                    // The failure text stays for 2 seconds and the "no more" text for 0.5 seconds,
                    // then HIDE_FOOTER clears them.
                    uiHandler.sendEmptyMessageDelayed(HIDE_FOOTER, 2000);
					break;
				case FOOTER_DATA_NO_MORE:
					mFooterLinearLayout.setVisibility(View.VISIBLE);
                    mFooterProgressBar.setVisibility(View.GONE);
                    mFooterTextView.setVisibility(View.VISIBLE);
                    mFooterTextView.setText("没有更多了");
                    uiHandler.sendEmptyMessageDelayed(HIDE_FOOTER, 500);
					break;
				case HIDE_FOOTER:
					// Only the progress bar and text are hidden. The footer layout itself stays
					// VISIBLE as a blank row.
					mFooterProgressBar.setVisibility(View.GONE);
	                mFooterTextView.setVisibility(View.GONE);
					break;
			}
		};
	};
	
	/**
	 * 显示浏览记录
	 */
	private void showLoadSucView(){
		// Runs for each successful first-page load. It fills list from listTemp and builds the
		// adapter, footer and listeners around that list.
		btnManage.setVisibility(View.VISIBLE);
		layout_wait.setVisibility(View.INVISIBLE);
		layout_empty_history.setVisibility(View.INVISIBLE);
		if(list == null){
        	list = new ArrayList<ReadHistoryItem>();
        }
        if(listTemp != null){
        	list.addAll(listTemp);
        }
        adapter = new ReadHistoryListAdapter(ReadHistoryActivity.this, listView, list);
        // The footer is added before setAdapter, which older Android versions require. Passing
        // false makes the footer non-selectable.
        listView.addFooterView(mFooterLinearLayout,null,false);
        listView.setAdapter(adapter);
		Drawable drawable = this.getResources().getDrawable(R.drawable.devider_line);
		listView.setDivider(drawable);
		listView.setOnScrollListener(new OnScrollListener() {
	        @Override
	        public void onScroll(AbsListView listView, int i, int j, int k) {
	        	// i is the first visible position, j the visible count and k the total count,
	        	// footer included.
	        	lastVisibleIndex = i + j;
	            totalnum = k;
	        }
	        @Override
	        public void onScrollStateChanged(AbsListView absListView, int i) {
	            // Checked only when the scroll state changes. getNextPageData then applies the
	            // loading and hasMore guards.
	            if(lastVisibleIndex == totalnum){
	            	getNextPageData();
	            }
	        }
	    });
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes list directly, because the footer comes after all data
				// rows.
				ReadHistoryItem item = list.get(position);
				SwitchPage.gotoBookDetail(ReadHistoryActivity.this, item.getBookId());
			}
		});
		adapter.setOnDeleteListener(new OnDeleteListener() {
			@Override
			public void onDelete(int index) {
				listView.setVisibility(View.INVISIBLE);
				
				// The row is removed locally first, then DataManager.asycDeleteHistory deletes it
				// by book id.
				ReadHistoryItem item = list.remove(index);
                adapter.notifyDataSetChanged();
                
                listView.setVisibility(View.VISIBLE);
                
                DataManager.asycDeleteHistory(item.getBookId());
                // An empty list switches to the empty view. Below 15 rows another page is
                // requested to refill the screen: with 16 rows one delete leaves 15 and fetches
                // nothing, and a second delete leaves 14 and fetches.
                if(list.size() == 0){
                	showEmptyView();
                }else if(list.size() < 15){
                	getNextPageData();
                }
			}
		});
	}
	
	private void getNextPageData(){
		// Sets loading right away, so scroll events that arrive before the worker starts cannot
		// queue a second fetch.
		if(!loading && hasMore){
			loading = true;
			uiHandler.sendEmptyMessage(FOOTER_DATA_GETTING);
		}
	}
	

	/**
	 * Back finishes with the same slide-out as the title bar button. Other keys return false
	 * without calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			flag = true;
        }
        return flag;
	}

}
