/*
 * Shows one category's books in two tab-switched lists: the left is fed by the category URL and
 * the right by the category download URL, each paged 20 items at a time. The first time a tab is
 * opened, its get-data handler shows a wait panel and fetches page one on a pool thread. On
 * success the backing list is filled and the update handler builds the adapter, footer and
 * listeners; on failure a retry panel appears. Scrolling to the footer starts a worker that
 * fetches the next page into a temp list, which is merged on the UI thread, and the worker reports
 * the outcome to the footer handler. Responses that came from the network are stored in FsCache,
 * and while more pages are expected the next page is prefetched into the cache.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All network and JSON work runs on ThreadPoolUtils workers. Every view change goes back through
 * Handler fields, which are created with the activity on the main thread.
 */
public class Category extends SlideActivity{
    /**
     * Holds this activity so anonymous listeners can build intents and adapters, and can cast it
     * back to Activity for transition animations.
     */
    private Context mContext;
    
    //for left list
    private LinearLayout mFooterLinearLayoutLeft;
    /**
     * The progress bar and text inside the inflated left footer; only handler_footer_left changes
     * them after onCreate.
     */
    private ProgressBar mFooterProgressBarLeft;
    private TextView mFooterTextViewLeft;
    //for right list
    private LinearLayout mFooterLinearLayoutRight;
    /**
     * The progress bar and text inside the inflated right footer; only handler_footer_right
     * changes them after onCreate.
     */
    private ProgressBar mFooterProgressBarRight;
    private TextView mFooterTextViewRight;
    
    /**
     * Tab buttons; a background drawable level of 1 marks the selected tab and 0 the other, as set
     * in ShowLeft and ShowRight.
     */
    private Button btn_left;
	private Button btn_right;
	/**
	 * Outer containers toggled between VISIBLE and GONE so that only one tab's content is on
	 * screen.
	 */
	private LinearLayout layout_left;
	private LinearLayout layout_right;
	/**
	 * Content panels made visible only when the first page of that tab has loaded.
	 */
	private LinearLayout layout_left_show;
	private LinearLayout layout_right_show;
	private ListView listview_left;
	private ListView listview_right;
	/**
	 * Retry text views whose click listener is installed only by the failure handlers.
	 */
	private TextView retry_tv_left;
	private TextView retry_tv_right;
	/**
	 * Stays null until the first successful load; the update handlers use null to decide whether
	 * to build the list or merge new rows.
	 */
	private BookListBaseAdapter1 adapter_left = null;
	private BookListBaseAdapter1 adapter_right = null;
	/**
	 * Make ShowLeft and ShowRight start the first fetch only once per tab; later tab switches only
	 * toggle visibility.
	 */
	private boolean showLeftOnce = false;
	private boolean showRightOnce = false;
	/**
	 * Wait panels holding a loading view and an empty/retry view, switched between the loading and
	 * failure states.
	 */
	private RelativeLayout layout_left_wait;
	private RelativeLayout layout_right_wait;
	private LinearLayout layout_loading_left;
	private LinearLayout layout_loading_right;
	private LinearLayout layout_left_empty_show;
	private LinearLayout layout_right_empty_show;
	/**
	 * Spinner in the title bar, shown while a first page is fetched and hidden on success or
	 * failure.
	 */
	private ProgressBar titleprogressbar;
    
    /**
     * Category identifier taken from the "category" intent extra and passed into every URL built
     * for both lists.
     */
    private String categoryId;
    
    /**
     * Next page number to request for each list. It starts at 1 and goes up by one only after a
     * page is parsed with errCode 0, so a failed fetch repeats the same page.
     */
    private int left_pageid = 1;
    private int right_pageid = 1;
    /**
     * True only while the last page received had exactly 20 items. Scroll loads and prefetches are
     * started only while it is true.
     */
    private boolean left_data_more = false;
    private boolean right_data_more = false;
    
    /**
     * lock_left makes scroll loads of the left list run one at a time. lock_left_ui guards
     * arraylist_left_temp between the worker that appends to it and the UI handler that drains it.
     */
    private Object lock_left = null;
    private Object lock_left_ui = null;
    /**
     * Rows of a scroll-loaded page wait here until handler_update_left_listview moves them into
     * the adapter's list.
     */
    private ArrayList<BookItem> arraylist_left_temp = null;
    /**
     * Set by onScroll to first visible position plus visible count, and to total item count
     * (footer included); compared when the scroll state changes.
     */
    private int left_last_visible;
    private int left_total_item;
    /**
     * Same roles as the left locks, for the right list.
     */
    private Object lock_right = null;
    private Object lock_right_ui = null;
    private ArrayList<BookItem> arraylist_right_temp = null;
    private int right_last_visible;
    private int right_total_item;
    
    /**
     * The lists the adapters show; the first-page worker fills them directly, and later pages
     * reach them only through the temp lists on the UI thread.
     */
    private ArrayList<BookItem> arraylist_left;
    private ArrayList<BookItem> arraylist_right;
    
    /**
     * Message codes understood by the two footer handlers.
     */
    private final int DATA_GETTING = 1;
    private final int DATA_GET_SUC = 2;
    private final int DATA_GET_FAIL = 3;
    private final int DATA_NO_MORE = 4;
    private final int HIDE = 5;
    
    /**
     * One flag shared by both lists, so a scroll load running on one tab keeps the other tab from
     * starting its own.
     */
    private boolean loading = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.category);
		
		// Title and category id come from the launching intent; categoryId must be set before
		// ShowLeft runs at the end of onCreate.
		Intent intent = getIntent();
		String str_title = intent.getStringExtra("title");
		categoryId = intent.getStringExtra("category");
		
		TextView title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText(str_title);
		
		titleprogressbar = (ProgressBar) this.findViewById(R.id.progressbar);
		
		btn_left = (Button)findViewById(R.id.left_button);
		btn_right = (Button)findViewById(R.id.right_button);
		
		layout_left = (LinearLayout)findViewById(R.id.layout_left);
		layout_right = (LinearLayout)findViewById(R.id.layout_right);
		layout_left_show = (LinearLayout)findViewById(R.id.layout_left_show);
		layout_right_show = (LinearLayout)findViewById(R.id.layout_right_show);
		
		listview_left = (ListView)findViewById(R.id.left_lv);
		listview_right = (ListView)findViewById(R.id.right_lv);
		
		layout_left_wait = (RelativeLayout)findViewById(R.id.layout_left_wait);
		layout_right_wait = (RelativeLayout)findViewById(R.id.layout_right_wait);
		
		retry_tv_left = (TextView) layout_left_wait.findViewById(R.id.retry_tv);
		retry_tv_right = (TextView) layout_right.findViewById(R.id.retry_tv);
		
		layout_loading_left = (LinearLayout) layout_left_wait.findViewById(R.id.layout_loading);
		layout_loading_right = (LinearLayout) layout_right_wait.findViewById(R.id.layout_loading);
		
		layout_left_empty_show = (LinearLayout)layout_left_wait.findViewById(R.id.empty_show);
		layout_right_empty_show = (LinearLayout)layout_right_wait.findViewById(R.id.empty_show);
		
		// The locks and lists are created before ShowLeft posts the first fetch, because the
		// workers and handlers use them without null checks.
		lock_right = new Object();
    	lock_right_ui = new Object();
    	lock_left = new Object();
    	lock_left_ui = new Object();
    	
    	arraylist_left = new ArrayList<BookItem>();
		arraylist_right = new ArrayList<BookItem>();
		
		// The temp lists are reused for every page; the update handlers clear them after each
		// merge.
		arraylist_left_temp = new ArrayList<BookItem>();
		arraylist_right_temp = new ArrayList<BookItem>();
		
    	//for left list
    	mFooterLinearLayoutLeft = (LinearLayout)LayoutInflater.from(mContext)  
                .inflate(R.layout.refresh_list_footer, null); 
    	mFooterProgressBarLeft = (ProgressBar) mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_progressbar);
    	mFooterTextViewLeft = (TextView) mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_text);
    	// Footers start invisible and are first shown by a DATA_GETTING message when a scroll load
    	// begins.
    	mFooterLinearLayoutLeft.setVisibility(View.INVISIBLE);
    	//for right list
    	mFooterLinearLayoutRight = (LinearLayout)LayoutInflater.from(mContext)  
                .inflate(R.layout.refresh_list_footer, null); 
    	mFooterProgressBarRight = (ProgressBar) mFooterLinearLayoutRight.findViewById(R.id.refresh_list_footer_progressbar);
    	mFooterTextViewRight = (TextView) mFooterLinearLayoutRight.findViewById(R.id.refresh_list_footer_text);
    	mFooterLinearLayoutRight.setVisibility(View.INVISIBLE);
    	
		// Tab buttons only switch tabs; any loading is decided inside ShowLeft and ShowRight.
		btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Category.this.ShowLeft();
			}
		});

		btn_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Category.this.ShowRight();
			}
		});
		
		// 搜索按钮
		Button btn_search = (Button) findViewById(R.id.search_btn);
		// Opens BookSearch with the same left-slide animation used when opening book details.
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Category.this, BookSearch.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out );
			}
		});

		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out );
			}
		});
		
		// The wider back area forwards to the back button through performClick, so both paths
		// share the same finish and animation.
		final LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		// Opens on the left tab, which also posts the first left-list fetch.
		ShowLeft();

	}
	
	/**
	 * Handles the hardware back key like the title-bar back button and returns true to consume it;
	 * other keys return false and are not handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret_value;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out );
			ret_value = true;
		} else {
			ret_value = false;
		}
		return ret_value;
	}
	
	/**
	 * Marks the left tab selected, hides the right container, and posts the first left fetch only
	 * on the first call.
	 */
	public void ShowLeft() {
		this.btn_left.getBackground().setLevel(1);
		this.btn_right.getBackground().setLevel(0);
		this.layout_right.setVisibility(View.GONE);
		this.layout_left.setVisibility(View.VISIBLE);
		if (this.showLeftOnce == false) {
			this.showLeftOnce = true;
			handler_get_left_data.sendEmptyMessage(0);
		}
	}

	/**
	 * Mirror of ShowLeft for the right tab, which starts its fetch only when first opened rather
	 * than at launch.
	 */
	public void ShowRight() {
		this.btn_left.getBackground().setLevel(0);
		this.btn_right.getBackground().setLevel(1);
		this.layout_left.setVisibility(View.GONE);
		this.layout_right.setVisibility(View.VISIBLE);
		if (this.showRightOnce == false) {
			this.showRightOnce = true;
			handler_get_right_data.sendEmptyMessage(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//用于获取下载列表的数据
	private void preLoadDownloadData(String categoryId, int pageId) {
    	// Fetches a download-list page on the calling worker thread and stores the raw response in
    	// FsCache only when the server's errCode is 0. Parse errors are printed and ignored, so a
    	// failed prefetch only means the next scroll load goes to the network.
    	String url = UrlBuilder.makeGetBookByCapegoryDownloadUrl(categoryId, pageId);
    	// HttpRequest returns the literal "failed" on failure, which is checked before parsing.
    	String content = HttpRequest.getResultForHttpGet(url,2);
    	
    	if(!content.equals("failed")) {
    		try {
				JSONObject jsonobj = new JSONObject(content);
				
				int errCode = jsonobj.getInt("errCode");
				if(errCode == 0) {
					FsCache.getInstance().put(url, content);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	} 
    }
	
	//预先载入下一页最新列表
    private void preLoadLastData(String categoryId, int pageId) {
    	// Same prefetch as preLoadDownloadData but for the left list's category URL. It is called
    	// with the already incremented page id, so after page 2 arrives, page 3 is cached.
    	String url = UrlBuilder.makeGetBookByCapegoryUrl(categoryId, pageId);
    	String content = HttpRequest.getResultForHttpGet(url,2);
    	
    	if(!content.equals("failed")) {
    		try {
				JSONObject jsonobj = new JSONObject(content);
				
				int errCode = jsonobj.getInt("errCode");
				if(errCode == 0) {
					FsCache.getInstance().put(url, content);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	} 
    }
    
    /**
     * Shows the left empty/retry panel in place of the loading view. Because left_pageid only
     * increases on success, a retry refetches the same page.
     */
    private Handler handler_left_get_data_fail = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			titleprogressbar.setVisibility(View.INVISIBLE);
			layout_left_wait.setVisibility(View.VISIBLE);
			layout_loading_left.setVisibility(View.GONE);
			layout_left_empty_show.setVisibility(View.VISIBLE);
			// A new listener replaces the previous one on each failure; clicking posts to
			// handler_get_left_data, which switches back to the loading view and fetches again.
			retry_tv_left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handler_get_left_data.sendEmptyMessage(0);
				}
			});
		}
	};
	
	/**
	 * Right-tab counterpart of the failure handler, whose retry posts to handler_get_right_data.
	 */
	private Handler handler_right_get_data_fail = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			titleprogressbar.setVisibility(View.INVISIBLE);
			layout_right_wait.setVisibility(View.VISIBLE);
			layout_loading_right.setVisibility(View.GONE);
			layout_right_empty_show.setVisibility(View.VISIBLE);
			retry_tv_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handler_get_right_data.sendEmptyMessage(0);
				}
			});
		}
	};
	
    //更新底部标志信息
    private Handler handler_footer_left = new Handler() {
    	// Drives the left footer through its states. Every message is sent from a scroll-load
    	// worker, and HIDE is only ever sent by this handler to itself after a delay.
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		// DATA_GETTING shows the spinner and a "data is loading" text while the worker
    		// fetches.
    		switch(msg.what) {
    		case DATA_GETTING:
    			mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
    			mFooterProgressBarLeft.setVisibility(View.VISIBLE);
    			mFooterTextViewLeft.setVisibility(View.VISIBLE);
    			mFooterTextViewLeft.setText("数据正在加载中...");
    			break;
    		// On failure the text asks the user to pull up to retry, and after 2000 ms a HIDE
    		// clears the text and spinner. The container stays visible, so the list end still
    		// lines up with the footer for the next scroll check.
    		case DATA_GET_FAIL:
    			mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
    			mFooterProgressBarLeft.setVisibility(View.GONE);
    			mFooterTextViewLeft.setVisibility(View.VISIBLE);
    			mFooterTextViewLeft.setText("数据加载失败，请上拉重试");
    			Message msg3 = this.obtainMessage();
    			msg3.what = HIDE;
    			this.sendMessageDelayed(msg3, 2000);
    			break;
    		// Success makes the whole footer INVISIBLE, which keeps its row height while hiding it
    		// until the next DATA_GETTING.
    		case DATA_GET_SUC:
    			mFooterLinearLayoutLeft.setVisibility(View.INVISIBLE);
    			break;
    		// The "no more" text stays for 500 ms on the left list, then HIDE removes it.
    		case DATA_NO_MORE:
    			mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
    			mFooterProgressBarLeft.setVisibility(View.GONE);
    			mFooterTextViewLeft.setVisibility(View.VISIBLE);
    			mFooterTextViewLeft.setText("没有更多了");
    			Message msg2 = this.obtainMessage();
				msg2.what = HIDE;
				this.sendMessageDelayed(msg2, 500);
    			break;
    		// HIDE hides only the spinner and text; the footer container keeps whatever visibility
    		// the earlier state gave it.
    		case HIDE:
    			mFooterProgressBarLeft.setVisibility(View.GONE);
    			mFooterTextViewLeft.setVisibility(View.GONE);
    			break;
    		}
    	}
    };
    
    //更新底部标志信息
    private Handler handler_footer_right = new Handler() {
    	// Same state machine as the left footer, except that the "no more" text stays for 2000 ms
    	// before HIDE.
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		switch(msg.what) {
    		case DATA_GETTING:
    			mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
    			mFooterProgressBarRight.setVisibility(View.VISIBLE);
    			mFooterTextViewRight.setVisibility(View.VISIBLE);
    			mFooterTextViewRight.setText("数据正在加载中...");
    			break;
    		case DATA_GET_FAIL:
    			mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
    			mFooterProgressBarRight.setVisibility(View.GONE);
    			mFooterTextViewRight.setVisibility(View.VISIBLE);
    			mFooterTextViewRight.setText("数据加载失败，请上拉重试");
    			Message msg3 = this.obtainMessage();
    			msg3.what = HIDE;
    			this.sendMessageDelayed(msg3, 2000);
    			break;
    		case DATA_GET_SUC:
    			mFooterLinearLayoutRight.setVisibility(View.INVISIBLE);
    			break;
    		case DATA_NO_MORE:
    			mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
    			mFooterProgressBarRight.setVisibility(View.GONE);
    			mFooterTextViewRight.setVisibility(View.VISIBLE);
    			mFooterTextViewRight.setText("没有更多了");
    			Message msg2 = this.obtainMessage();
				msg2.what = HIDE;
				this.sendMessageDelayed(msg2, 2000);
    			break;
    		case HIDE:
    			mFooterProgressBarRight.setVisibility(View.GONE);
    			mFooterTextViewRight.setVisibility(View.GONE);
    			break;
    		}
    	}
    };
    
    //左侧listview数据获取成功则更新界面
    private Handler handler_update_left_listview = new Handler() {
    	// Runs on the UI thread after each successful page. On the first call it builds the list
    	// around arraylist_left, which the first-page worker has already filled. On later calls it
    	// merges arraylist_left_temp into it.
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// Later pages: the temp rows are moved and cleared under lock_left_ui so that a worker
    		// cannot append to the temp list in the middle of the merge.
    		if(adapter_left != null) {
    			synchronized(lock_left_ui) {
	                arraylist_left.addAll(arraylist_left_temp);
	                arraylist_left_temp.clear();
	                // The list is hidden, notified of the change, and shown again within this one
	                // message, so it is never left invisible.
	                listview_left.setVisibility(View.INVISIBLE);
	                adapter_left.notifyDataSetChanged();
	                listview_left.setVisibility(View.VISIBLE);
    			}
    		} else {
    			// First page: hide the title spinner, show the content panel, and wrap
    			// arraylist_left in an adapter that later merges update in place.
    			titleprogressbar.setVisibility(View.INVISIBLE);
    			layout_left_show.setVisibility(View.VISIBLE);
    			adapter_left = new BookListBaseAdapter1(mContext, listview_left, arraylist_left);
    			
    			// The footer is added before setAdapter, which older Android versions require. It
    			// is added as not selectable, so item clicks only come from book rows.
    			listview_left.addFooterView(mFooterLinearLayoutLeft, null, false);
    			listview_left.setAdapter(adapter_left);
    			listview_left.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
    			
    			listview_left.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
    						long arg3) {
    					// No header view is added, so a clicked position is also the book's index
    					// in arraylist_left.
    					BookItem bookitem = arraylist_left.get(arg2);
    							
    					Intent intent = new Intent();
    					intent.putExtra("bookid", bookitem.getId());
    					intent.setClass(mContext, BookDetail.class);
    					mContext.startActivity(intent);
    					((Activity)mContext).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out );
    				}
    			});
    			
    			// Installing the scroll listener only here means scroll loads cannot start before
    			// the first page has succeeded.
    			listview_left.setOnScrollListener(new AbsListView.OnScrollListener() {
    				
    				public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
    					// For example, a first visible row of 15 with 6 rows visible gives 21.
    					// With 20 books plus the footer the total is also 21, so the footer is on
    					// screen.
    					left_last_visible = arg1 + arg2;
    					left_total_item = arg3;
    				}
    				
    				public void onScrollStateChanged(AbsListView arg0, int arg1) {
    					// A load starts only when a scroll state change (touch, fling or idle)
    					// happens with more data expected, the footer in view, and no load running
    					// on either list.
    					if(left_data_more) {
    						if(left_last_visible == left_total_item) {
    							if(!loading) {
    								//启动数据获取线程获取数据
	                                loading = true;
	                                // The flag is set on the UI thread before execute, so repeated
	                                // scroll state changes do not queue duplicate workers.
	                                ThreadPoolUtils.execute(new Runnable() {
	                                    
	                                    @Override
	                                    public void run() {
	                                        // loading is set before execute and again inside the
	                                        // worker. It is cleared only after the footer message
	                                        // and any prefetch, so prefetch time also counts as
	                                        // busy.
	                                        loading = true;
	                                    	// Holding lock_left for the whole fetch, parse and
	                                    	// prefetch means scroll loads of this list run one at
	                                    	// a time.
	                                    	synchronized(lock_left){
	                                            
	                                        	Message msg = handler_footer_left.obtainMessage();
	                                            msg.what = DATA_GETTING;
	                                            handler_footer_left.sendMessage(msg);
	                                            
	                                            int errorCode = -1;
	                                            // Rows are parsed into a local list first, so a
	                                            // JSONException partway through a page adds none of
	                                            // that page's rows.
	                                            ArrayList<BookItem> items = new ArrayList<BookItem>();
	                                            // The URL is built from the current left_pageid,
	                                            // which already points past the last page received.
	                                            String url = UrlBuilder.makeGetBookByCapegoryUrl(categoryId, left_pageid);
	                                            
	                                            try {
	                                                boolean[] isFromNet = new boolean[1];
	                                                // Fetched with a 15-minute cache expiry. The
	                                                // one-element array is an out parameter the call
	                                                // fills, and it decides below whether the text is
	                                                // written back to FsCache.
	                                                String content = HttpRequest.fetchFromUrl(url,3,FsCache.CACHE_EXPIRE_TIME_15MINUTE,true,isFromNet);
	                                                
	                                                // A "failed" result skips parsing with errorCode
	                                                // still -1, which leads to the DATA_GET_FAIL footer.
	                                                if(!content.equals("failed")) {
	                                                	
	                                                	JSONObject jsonobj = new JSONObject(content);
	                                                	
	                                                    int errCode = jsonobj.getInt("errCode");
	                                                    // errCode 0 is a page of books. Any code other than
	                                                    // 0 or 2 leaves errorCode at -1 and is shown as a
	                                                    // failure.
	                                                    if(errCode == 0) {
	                                                    	
	                                                        JSONArray jsonarray = jsonobj.getJSONArray("data");
	                                                        for(int i = 0; i < jsonarray.length(); i++) {
	                                                        	
	                                                            // Each array entry is cast to JSONObject; a missing
	                                                            // string field throws JSONException, which drops the
	                                                            // whole page.
	                                                            JSONObject jsondata = (JSONObject) jsonarray.opt(i);
	                                                            String id = jsondata.getString("id");
	                                                            String name = jsondata.getString("name");
	                                                            String cover_url = jsondata.getString("cover_url");
	                                                            String author = jsondata.getString("author");
	                                                            String finish = jsondata.getString("finish");
	                                                            String brief = jsondata.getString("brief");
	                                                            String last_chapter = jsondata.getString("last_chapter");
	            
	                                                            BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
	                                                            items.add(item);
	                                                        }
	                                                        // The rows are handed over under lock_left_ui and
	                                                        // picked up by handler_update_left_listview on the
	                                                        // UI thread.
	                                                        synchronized(lock_left_ui) {
	                                                            arraylist_left_temp.addAll(items);
	                                                        }
	                                                        
	                                                        // A page with fewer than 20 items is taken as the
	                                                        // last one; for example, 13 rows stop further scroll
	                                                        // loads and prefetching.
	                                                        if(jsonarray.length() < 20) {
	                                                        	left_data_more = false;
	                                                        }
	                                                        errorCode = 0;
	            
	                                                        // Incremented before the prefetch below, so the
	                                                        // prefetch requests the page after the one just
	                                                        // parsed.
	                                                        left_pageid++;
	                                                        handler_update_left_listview.sendEmptyMessage(0);
	                                                        
	                                                        if(isFromNet[0]) {
															    FsCache.getInstance().put(url, content);
														    }
	                                                    } else if(errCode == 2) {
	                                                    	left_data_more = false;
	                                                    	errorCode = 1;
	                                                    	
	                                                    	if(isFromNet[0]) {
															    FsCache.getInstance().put(url, content);
														    }
	                                                    }	                                                    
	                                                    // Runs after both successful branches; the prefetch
	                                                    // blocks this worker, so the lock and the busy flag
	                                                    // stay held until it returns.
	                                                    if(left_data_more) {
	                                                    	//预先载入下一页数据
	                                                    	preLoadLastData(categoryId, left_pageid);
	                                                    }
	                                                }
	                                            } catch (JSONException e) {
	                                            	// Parse failures report DATA_GET_FAIL. left_pageid
	                                            	// is not incremented on that path, so the next
	                                            	// scroll retries the same page.
	                                            	errorCode = -1;
	                                                e.printStackTrace();
	                                            } 
	                                            
	                                            // The outcome is turned into one footer message: 0
	                                            // gives DATA_GET_SUC, 1 gives DATA_NO_MORE, anything
	                                            // else gives DATA_GET_FAIL.
	                                            Message msg_footer = handler_footer_left.obtainMessage();
	                                            
	                                            if(errorCode == 0) {
	                                            	//数据成功获取后只是恢复状态，去掉了底部header
	                                            	msg_footer.what = DATA_GET_SUC;
	                                            } else if(errorCode == 1) {
	                                            	msg_footer.what = DATA_NO_MORE;
	                                            } else {
	                                            	//数据获取失败
	                                            	msg_footer.what = DATA_GET_FAIL;
	                                            }
	                                            handler_footer_left.sendMessage(msg_footer);
	                                            // Cleared last, after the footer message and any
	                                            // prefetch, so the next footer scroll on either tab
	                                            // can start a load.
	                                            loading = false;
	                                        }
	                                    }	                                    
	                                });
    							}
    						}
    					}
    				}
    			});
    		}
    	}
    };
    
  //右侧listview数据获取成功则更新界面
    private Handler handler_update_right_listview = new Handler() {
    	// Right-list counterpart of handler_update_left_listview. It builds the list on the first
    	// success and merges arraylist_right_temp under lock_right_ui afterwards.
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if(adapter_right != null) {
    			synchronized(lock_right_ui) {
	                arraylist_right.addAll(arraylist_right_temp);
	                arraylist_right_temp.clear();
	                listview_right.setVisibility(View.INVISIBLE);
	                adapter_right.notifyDataSetChanged();
	                listview_right.setVisibility(View.VISIBLE);
    			}
    		} else {
    			titleprogressbar.setVisibility(View.INVISIBLE);
    			layout_right_show.setVisibility(View.VISIBLE);
    			adapter_right = new BookListBaseAdapter1(mContext, listview_right, arraylist_right);
    			
    			// As on the left, the non-selectable footer goes on before setAdapter, so clicked
    			// positions map directly onto arraylist_right.
    			listview_right.addFooterView(mFooterLinearLayoutRight, null, false);
    			listview_right.setAdapter(adapter_right);
    			listview_right.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
    			
    			listview_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
    						long arg3) {
    					BookItem bookitem = arraylist_right.get(arg2);
    							
    					Intent intent = new Intent();
    					intent.putExtra("bookid", bookitem.getId());
    					intent.setClass(mContext, BookDetail.class);
    					mContext.startActivity(intent);
    					((Activity)mContext).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out );
    				}
    			});
    			
    			// This scroll listener shares the single loading flag with the left list, so a
    			// load running on either tab blocks a load on the other.
    			listview_right.setOnScrollListener(new AbsListView.OnScrollListener() {
    				
    				public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
    					right_last_visible = arg1 + arg2;
    					right_total_item = arg3;
    				}
    				
    				public void onScrollStateChanged(AbsListView arg0, int arg1) {
    					if(right_data_more) {
    						if(right_last_visible == right_total_item) {
    							if(!loading) {
    								//启动数据获取线程获取数据
	                                loading = true;
	                                ThreadPoolUtils.execute(new Runnable() {
	                                    
	                                    @Override
	                                    public void run() {
	                                        // Same flow as the left scroll load, but it fetches
	                                        // and prefetches download-list pages and uses
	                                        // right_pageid, right_data_more and the right locks.
	                                        loading = true;
	                                    	synchronized(lock_right){
	                                            
	                                        	Message msg = handler_footer_right.obtainMessage();
	                                            msg.what = DATA_GETTING;
	                                            handler_footer_right.sendMessage(msg);
	                                            
	                                            int errorCode = -1;
	                                            ArrayList<BookItem> items = new ArrayList<BookItem>();
	                                            // Built with the download-list URL, the same
	                                            // endpoint used by handler_get_right_data and
	                                            // preLoadDownloadData, so prefetched pages match the
	                                            // key used here.
	                                            String url = UrlBuilder.makeGetBookByCapegoryDownloadUrl(categoryId, right_pageid);
	                                            
	                                            try {
	                                                boolean[] isFromNet = new boolean[1];
	                                                String content = HttpRequest.fetchFromUrl(url,3,FsCache.CACHE_EXPIRE_TIME_15MINUTE,true,isFromNet);
	                                                
	                                                if(!content.equals("failed")) {
	                                                	
	                                                	JSONObject jsonobj = new JSONObject(content);
	                                                	
	                                                    int errCode = jsonobj.getInt("errCode");
	                                                    if(errCode == 0) {
	                                                    	
	                                                        JSONArray jsonarray = jsonobj.getJSONArray("data");
	                                                        for(int i = 0; i < jsonarray.length(); i++) {
	                                                        	
	                                                            JSONObject jsondata = (JSONObject) jsonarray.opt(i);
	                                                            String id = jsondata.getString("id");
	                                                            String name = jsondata.getString("name");
	                                                            String cover_url = jsondata.getString("cover_url");
	                                                            String author = jsondata.getString("author");
	                                                            String finish = jsondata.getString("finish");
	                                                            String brief = jsondata.getString("brief");
	                                                            String last_chapter = jsondata.getString("last_chapter");
	            
	                                                            BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
	                                                            items.add(item);
	                                                        }
	                                                        synchronized(lock_right_ui) {
	                                                            arraylist_right_temp.addAll(items);
	                                                        }
	                                                        
	                                                        // Fewer than 20 rows ends paging for the right list,
	                                                        // just as on the left.
	                                                        if(jsonarray.length() < 20) {
	                                                        	right_data_more = false;
	                                                        }
	                                                        errorCode = 0;
	            
	                                                        right_pageid++;
	                                                        handler_update_right_listview.sendEmptyMessage(0);
	                                                        
	                                                        if(isFromNet[0]) {
															    FsCache.getInstance().put(url, content);
														    }
	                                                    } else if(errCode == 2) {
	                                                    	// errCode 2 ends paging and shows "no more" for 2000
	                                                    	// ms on this list.
	                                                    	right_data_more = false;
	                                                    	errorCode = 1;
	                                                    	
	                                                    	if(isFromNet[0]) {
															    FsCache.getInstance().put(url, content);
														    }
	                                                    }
	                                                    
	                                                    // The next download page is cached only while more
	                                                    // data is expected, using the right_pageid already
	                                                    // incremented above.
	                                                    if(right_data_more) {
	                                                    	//预先载入下一页数据
	                                                    	preLoadDownloadData(categoryId, right_pageid);
	                                                    } 
	                                                }
	                                            } catch (JSONException e) {
	                                            	errorCode = -1;
	                                                e.printStackTrace();
	                                            } 
	                                            
	                                            Message msg_footer = handler_footer_right.obtainMessage();
	                                            
	                                            if(errorCode == 0) {
	                                            	//数据成功获取后只是恢复状态，去掉了底部header
	                                            	msg_footer.what = DATA_GET_SUC;
	                                            } else if(errorCode == 1) {
	                                            	msg_footer.what = DATA_NO_MORE;
	                                            } else {
	                                            	//数据获取失败
	                                            	msg_footer.what = DATA_GET_FAIL;
	                                            }
	                                            // Cleared after the footer message and prefetch,
	                                            // which also frees the left list to start its own
	                                            // scroll load.
	                                            handler_footer_right.sendMessage(msg_footer);
	                                            loading = false;
	                                        }
	                                    }	                                    
	                                });
    							}
    						}
    					}
    				}
    			});
    		}
    	}
    };
    
    /**
     * Posted by ShowLeft and by the retry text. It switches the left wait panel to its loading
     * view and fetches the first page on a pool thread.
     */
    private Handler handler_get_left_data = new Handler() {
		
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			titleprogressbar.setVisibility(View.VISIBLE);
			layout_left_wait.setVisibility(View.VISIBLE);
			layout_left_empty_show.setVisibility(View.GONE);
			layout_loading_left.setVisibility(View.VISIBLE);
			//获取数据
			ThreadPoolUtils.execute(new Runnable() {
				// Unlike the scroll load, this worker takes no lock and writes arraylist_left
				// directly, before the adapter exists or while it still holds earlier rows.
				public void run() {
					int errorCode = -1;
					// Uses left_pageid as it stands: 1 on the first attempt, and still 1 on a
					// retry, because failures do not increment it.
					String url = UrlBuilder.makeGetBookByCapegoryUrl(categoryId, left_pageid);
					
					try {
						boolean[] isFromNet = new boolean[1];
						// Same cached fetch as the scroll load; network-sourced text is written
						// back to FsCache only when the page parses with errCode 0.
						String content = HttpRequest.fetchFromUrl(url,3,FsCache.CACHE_EXPIRE_TIME_15MINUTE,true,isFromNet);
                        if(!content.equals("failed")) {
                        	
                        	JSONObject jsonobj = new JSONObject(content);
                        	
                            int errCode = jsonobj.getInt("errCode");
                            if(errCode == 0) {
                            	
                                JSONArray jsonarray = jsonobj.getJSONArray("data");
                                // The list is cleared before parsing, so a repeated first load
                                // replaces rows instead of appending them.
                                arraylist_left.clear();
                                for(int i = 0; i < jsonarray.length(); i++) {
                                	
                                    JSONObject jsondata = (JSONObject) jsonarray.opt(i);
                                    String id = jsondata.getString("id");
                                    String name = jsondata.getString("name");
                                    String cover_url = jsondata.getString("cover_url");
                                    String author = jsondata.getString("author");
                                    String finish = jsondata.getString("finish");
                                    String brief = jsondata.getString("brief");
                                    String last_chapter = jsondata.getString("last_chapter");
    
                                    BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
                                    arraylist_left.add(item);
                                }
                                
                                // Exactly 20 rows enables scroll loading. For example, 20 rows set
                                // the flag and page 2 is prefetched; 7 rows leave it false and no
                                // footer load is ever started.
                                if(jsonarray.length() == 20) {
                                	left_data_more = true;
                                } else {
                                	left_data_more = false;
                                }
                                // Posted before left_pageid is incremented. The update handler
                                // only builds the list view, so the order of these two steps does
                                // not matter to it.
                                handler_update_left_listview.sendEmptyMessage(0);
                                errorCode = 0;
    
                                left_pageid++;
                                
                                if(isFromNet[0]) {
								    FsCache.getInstance().put(url, content);
							    }
                            }
                            // Checked even when errCode is not 0; on a first load the flag still
                            // holds its initial false, so no prefetch happens then.
                            if(left_data_more) {
                            	//预先载入下一页数据
                            	preLoadLastData(categoryId, left_pageid);
                            }
                        }
                    } catch (JSONException e) {
                    	errorCode = -1;
                        e.printStackTrace();
                    } 
					
					// A "failed" response, any errCode other than 0, or a parse error all show the
					// retry panel; success leaves the wait panel to the update handler.
					if(errorCode != 0) {
                    	handler_left_get_data_fail.sendEmptyMessage(0);
                    }
				}
			});
		}
	};
	
/**
 * Right-tab counterpart of handler_get_left_data, first posted when the right tab is opened for
 * the first time.
 */
private Handler handler_get_right_data = new Handler() {
		
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			titleprogressbar.setVisibility(View.VISIBLE);
			layout_right_wait.setVisibility(View.VISIBLE);
			layout_right_empty_show.setVisibility(View.GONE);
			layout_loading_right.setVisibility(View.VISIBLE);
			//获取数据
			ThreadPoolUtils.execute(new Runnable() {
				public void run() {
					int errorCode = -1;
					// Fetches from the download-list URL at right_pageid, which is 1 until a first
					// page succeeds.
					String url = UrlBuilder.makeGetBookByCapegoryDownloadUrl(categoryId, right_pageid);
					
					try {
						boolean[] isFromNet = new boolean[1];
						String content = HttpRequest.fetchFromUrl(url,3,FsCache.CACHE_EXPIRE_TIME_15MINUTE,true,isFromNet);
                        if(!content.equals("failed")) {
                        	
                        	JSONObject jsonobj = new JSONObject(content);
                        	
                            int errCode = jsonobj.getInt("errCode");
                            if(errCode == 0) {
                            	
                                JSONArray jsonarray = jsonobj.getJSONArray("data");
                                // Clears arraylist_right so a repeated first load replaces the
                                // earlier rows.
                                arraylist_right.clear();
                                for(int i = 0; i < jsonarray.length(); i++) {
                                	
                                    JSONObject jsondata = (JSONObject) jsonarray.opt(i);
                                    String id = jsondata.getString("id");
                                    String name = jsondata.getString("name");
                                    String cover_url = jsondata.getString("cover_url");
                                    String author = jsondata.getString("author");
                                    String finish = jsondata.getString("finish");
                                    String brief = jsondata.getString("brief");
                                    String last_chapter = jsondata.getString("last_chapter");
    
                                    BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
                                    arraylist_right.add(item);
                                }
                                
                                // Exactly 20 rows allows scroll loading of further download pages;
                                // any other count leaves the right list with this single page.
                                if(jsonarray.length() == 20) {
                                	right_data_more = true;
                                } else {
                                	right_data_more = false;
                                }
                                handler_update_right_listview.sendEmptyMessage(0);
                                errorCode = 0;
    
                                right_pageid++;
                                
                                if(isFromNet[0]) {
								    FsCache.getInstance().put(url, content);
							    }
                            }
                            // Prefetches the next download page into FsCache only when the first
                            // page was full.
                            if(right_data_more) {
                            	//预先载入下一页数据
                            	preLoadDownloadData(categoryId, right_pageid);
                            } 
                        }
                    } catch (JSONException e) {
                    	errorCode = -1;
                        e.printStackTrace();
                    } 
					
					// Any outcome other than a parsed errCode 0 page shows the right retry panel.
					if(errorCode != 0) {
                    	handler_right_get_data_fail.sendEmptyMessage(0);
                    }
				}
			});
		}
	};

}
