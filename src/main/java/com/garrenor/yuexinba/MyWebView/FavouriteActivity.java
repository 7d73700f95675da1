/*
 * Shows two paged lists of saved web addresses, history and bookmarks, as tabs switched by the two
 * title-bar buttons, and opens or returns the address of a tapped row. Each tab loads its first
 * page of 80 rows from DBHelper3 the first time it is shown. getHistoryData and getFavouriteData
 * store the page in a temp field and post to an update handler, which appends it to the list
 * behind the adapter. A scroll listener, installed on the first fill, asks for the next page when
 * scrolling reaches the end, and a footer handler shows the no-more text when a later page comes
 * back null. The FROM intent extra decides whether a tap opens a new web page or hands the address
 * back to the caller.
 */
package com.garrenor.yuexinba.MyWebView;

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

import com.garrenor.yuexinba.DBHelper3;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

public class FavouriteActivity extends SlideActivity{
	/**
	 * Values of the FROM intent extra; FROM_SHELF is also the default when the extra is absent.
	 */
	public final static int FROM_SHELF=0;
	public final static int FROM_WEBVIEW=1;
	public final static String FROM="from";

	
	private RelativeLayout historyRe;
	private RelativeLayout favouriteRe;
	private ListView historyLv;
	private ListView favouriteLv;
	private FavouriteAdapter historyAdapter;
	private FavouriteAdapter favouriteAdapter;
	private ArrayList<WebUrlItem> historyList;
	private ArrayList<WebUrlItem> favouriteList;
	/**
	 * Holds the page just read from the database until the update handler appends it to
	 * historyList or favouriteList; each new read replaces the field.
	 */
	private ArrayList<WebUrlItem> historyListTemp;
	private ArrayList<WebUrlItem> favouriteListTemp;
	private Button leftBtn;
	private Button rightBtn;
	/**
	 * Set on the first switch to a tab so that its first page is loaded only once; later switches
	 * only change visibility.
	 */
	private boolean showLeftOnce;
	private boolean showRightOnce;
	
	private TextView historyEmptyTv;
	private TextView favouriteEmptyTv;

	/**
	 * Message.what codes understood by handler_footer_left and handler_footer_right.
	 */
	private final int DATA_GETTING=1;
	private final int DATA_GET_SUC=2;
	private final int DATA_GET_FAIL=3;
	private final int DATA_NO_MORE=4;
	private final int HIDE=5;
	
	private LinearLayout mFooterLinearLayoutLeft;//底部尾布局
	private ProgressBar mFooterProgressBarLeft;//底部卷轴
	private TextView mFooterTextViewLeft;//底部文本
	private LinearLayout mFooterLinearLayoutRight;//底部尾布局
	private ProgressBar mFooterProgressBarRight;//底部卷轴
	private TextView mFooterTextViewRight;//底部文本
	
	private int from=FROM_SHELF;
	/**
	 * Filled by onScroll as first visible position plus visible count, and as total rows including
	 * the footer; equal values mean the last row is on screen.
	 */
	private int left_last_visible; //左侧的最后一个可见条目的位置
	private int left_total_item; //左侧的总条数
	private int right_last_visible; //右侧的最后一个可见条目的位置
	private int right_total_item; //右侧的总条数
	
	
	/**
	 * Next page to request, starting at 1; it goes up only after a page comes back non-null.
	 */
	private int historypage=1;
	private int favouritepage=1;
	
	/**
	 * True after a non-null page and false after a null one; the scroll listeners load more only
	 * while it is true.
	 */
	private boolean left_data_more=false;
	private boolean right_data_more=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers this activity with YueApplication under a new id and passes the id one below
		// it to finishFaActivity.
		int finish_id=YueApplication.createFaActivityId();
		YueApplication.putFaActivity(finish_id, this);
		YueApplication.finishFaActivity(finish_id-1);
		
		setContentView(R.layout.page_favourite);
		
		// Read before initView so that a tap in either list can choose its action.
		from=getIntent().getIntExtra(FROM, FROM_SHELF);
		historyList=new ArrayList<WebUrlItem>();
		favouriteList=new ArrayList<WebUrlItem>();
		
		initView();
		// The history tab is shown first, so its data loads during creation.
		ShowLeft();
	}
	
	private void initView(){
		ProgressBar progressbar = (ProgressBar)findViewById(R.id.progressbar);
		progressbar.setVisibility(ProgressBar.INVISIBLE);
		
		TextView title_tv=(TextView)findViewById(R.id.title_tv);
		title_tv.setText("网页收藏");
		leftBtn=(Button)findViewById(R.id.left_button);
		leftBtn.setText("历史记录");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowLeft();
			}
		});
		rightBtn=(Button)findViewById(R.id.right_button);
		rightBtn.setText("书签");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowRight();
			}
		});
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FavouriteActivity.this.finish();
				FavouriteActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				// Every exit path calls createFaActivityId: this button, the back key and
				// onSlideBack.
				YueApplication.createFaActivityId();
			}
		});
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		
        // Each list gets its own footer, inflated with no parent; it stays invisible until a
        // footer handler shows it.
        mFooterLinearLayoutLeft = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.refresh_list_footer,null);//实例化底部布局
        mFooterProgressBarLeft = (ProgressBar) mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_progressbar);//底部卷轴控件
        mFooterTextViewLeft = (TextView) mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_text);//底部文本提示控件
        mFooterLinearLayoutLeft.setVisibility(LinearLayout.INVISIBLE);
        mFooterLinearLayoutRight = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.refresh_list_footer,null);//实例化底部布局
        mFooterProgressBarRight = (ProgressBar) mFooterLinearLayoutRight.findViewById(R.id.refresh_list_footer_progressbar);//底部卷轴控件
        mFooterTextViewRight = (TextView) mFooterLinearLayoutRight.findViewById(R.id.refresh_list_footer_text);//底部文本提示控件
        mFooterLinearLayoutRight.setVisibility(LinearLayout.INVISIBLE);
		
		historyLv=(ListView)findViewById(R.id.left_lv);
		favouriteLv=(ListView)findViewById(R.id.right_lv);
		historyRe=(RelativeLayout)findViewById(R.id.layout_left);
		favouriteRe=(RelativeLayout)findViewById(R.id.layout_right);
		
		historyEmptyTv=(TextView)findViewById(R.id.empty_left_tv);
		favouriteEmptyTv=(TextView)findViewById(R.id.empty_right_tv);
	}
	
	
	public void ShowLeft() {
		// Background level 1 marks the selected tab button and level 0 the other one.
		leftBtn.getBackground().setLevel(1);
		rightBtn.getBackground().setLevel(0);
		favouriteRe.setVisibility(View.GONE);
		historyRe.setVisibility(View.VISIBLE);
		
		if(!showLeftOnce){
			showLeftOnce=true;
			getHistoryData(historypage);
		}
	}

	public void ShowRight() {
		leftBtn.getBackground().setLevel(0);
		rightBtn.getBackground().setLevel(1);
		historyRe.setVisibility(View.GONE);
		favouriteRe.setVisibility(View.VISIBLE);
		
		if(!showRightOnce){
			showRightOnce=true;
			getFavouriteData(favouritepage);
		}
	}
	
	private void getHistoryData(int pageid){
		// Reads page pageid at 80 rows per page. A null result on page 1 shows the empty text, and
		// on a later page it shows the footer's no-more text; either way further scroll loads
		// stop.
		historyListTemp=DBHelper3.getInstance().queryHistoryList(pageid,80);
		if(historyListTemp==null){
			if(pageid==1){
				historyEmptyTv.setVisibility(View.VISIBLE);
			}else{
				handler_footer_left.sendEmptyMessage(DATA_NO_MORE);
			}
			left_data_more=false;
		}else{
			// The append happens when this message is handled after the method returns, so
			// historyListTemp must not be replaced before then; the page number is advanced here
			// already.
			handler_update_history_lv.sendEmptyMessage(0);
			historypage++;
			left_data_more=true;
		}
		
	}
	
	private void getFavouriteData(int pageid){
		// Same paging as getHistoryData, for the bookmark list, its empty text and its footer.
		favouriteListTemp=DBHelper3.getInstance().queryFavouriteList(pageid,80);
		if(favouriteListTemp==null){
			if(pageid==1){
				favouriteEmptyTv.setVisibility(View.VISIBLE);
			}else{
				handler_footer_right.sendEmptyMessage(DATA_NO_MORE);
			}
			right_data_more=false;
		}else{
			handler_update_favourite_lv.sendEmptyMessage(0);
			favouritepage++;
			right_data_more=true;
		}
		
	}
	
	
	/**
	 * On the first page it builds the adapter over historyList and wires up the list view; later
	 * pages are appended to that same list and the adapter is notified, so historyList must stay
	 * the list the adapter holds.
	 */
	private Handler handler_update_history_lv = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(historyAdapter==null){
				historyList.addAll(historyListTemp);
				historyAdapter=new FavouriteAdapter(historyList, FavouriteActivity.this);
				// The footer is added before setAdapter, which older Android versions require;
				// passing false for isSelectable keeps taps on it from reaching the click
				// listener.
				historyLv.addFooterView(
						mFooterLinearLayoutLeft, null, false);// 添加底部视图
				historyLv.setAdapter(historyAdapter);
				historyLv.setDivider(null);
				historyLv.setSelector(R.drawable.selector_white_listrow);
				historyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// With no header view, a data row's position equals its index in
						// historyList.
						itemOnClick(historyList.get(arg2));

					}
				});
				historyLv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView arg0, int arg1, int arg2,
							int arg3) {
						// Example: first visible 75 with 6 visible gives 81; with 80 rows plus the
						// footer the total is 81, so the end has been reached.
						left_last_visible = arg1 + arg2;
						left_total_item = arg3;
					}
					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
						// Runs on every scroll state change; when the last row is visible and more
						// may exist, it queries the next page directly on this thread.
						if (left_data_more && left_last_visible == left_total_item) {
							// 此时滚动到最底端
							// 加载数据
							getHistoryData(historypage);
						}
					}
				});
			}else{
				// The list is hidden while rows are appended and the adapter is notified, then
				// shown again.
				historyLv.setVisibility(View.INVISIBLE);
				historyList.addAll(historyListTemp);
				historyAdapter.notifyDataSetChanged();
				historyLv.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Same as handler_update_history_lv, for the bookmark list, its footer and the right-side
	 * scroll fields.
	 */
	private Handler handler_update_favourite_lv = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(favouriteAdapter==null){
				favouriteList.addAll(favouriteListTemp);
				favouriteAdapter=new FavouriteAdapter(favouriteList, FavouriteActivity.this);
				favouriteLv.addFooterView(
						mFooterLinearLayoutRight, null, false);// 添加底部视图
				favouriteLv.setAdapter(favouriteAdapter);
				favouriteLv.setDivider(null);
				favouriteLv.setSelector(R.drawable.selector_white_listrow);
				favouriteLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						itemOnClick(favouriteList.get(arg2));

					}
				});
				favouriteLv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView arg0, int arg1, int arg2,
							int arg3) {
						right_last_visible = arg1 + arg2;
						right_total_item = arg3;
					}
					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
						if (right_data_more && right_last_visible == right_total_item) {
							// 此时滚动到最底端
							// 加载数据
							getFavouriteData(favouritepage);
						}
					}
				});
			}else{
				favouriteLv.setVisibility(View.INVISIBLE);
				favouriteList.addAll(favouriteListTemp);
				favouriteAdapter.notifyDataSetChanged();
				favouriteLv.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Drives the left footer. The text states schedule HIDE, which hides the progress bar and the
	 * text but leaves the footer layout itself visible.
	 */
	private Handler handler_footer_left = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATA_GETTING:// 数据正在获取
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("数据正在加载中...");
				break;
			case DATA_GET_SUC:// 数据成功获取
				mFooterLinearLayoutLeft.setVisibility(LinearLayout.INVISIBLE);
				break;
			case DATA_GET_FAIL:// 数据获取失败
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("数据加载失败，请上拉重试");
				Message msg3=handler_footer_left.obtainMessage();
			    msg3.what=HIDE;
			    // The failure text stays for 2000 ms before HIDE.
			    handler_footer_left.sendMessageDelayed(msg3, 2000);
				break;
			case DATA_NO_MORE:// 没有更多数据
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("没有更多了");
				Message msg2=handler_footer_left.obtainMessage();
			    msg2.what=HIDE;
			    // The no-more text stays for 500 ms before HIDE.
			    handler_footer_left.sendMessageDelayed(msg2, 500);
				break;
			case HIDE:// 底部提示文字隐藏
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * Same states as handler_footer_left, for the bookmark footer, with HIDE after 2000 ms in both
	 * text cases.
	 */
	private Handler handler_footer_right = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATA_GETTING:// 数据正在获取
				mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
				mFooterProgressBarRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setText("数据正在加载中...");
				break;
			case DATA_GET_SUC:// 数据成功获取
				mFooterLinearLayoutRight.setVisibility(LinearLayout.INVISIBLE);
				break;
			case DATA_GET_FAIL:// 数据获取失败
				mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
				mFooterProgressBarRight.setVisibility(View.GONE);
				mFooterTextViewRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setText("数据加载失败，请上拉重试");
				Message msg3=handler_footer_right.obtainMessage();
			    msg3.what=HIDE;
			    handler_footer_right.sendMessageDelayed(msg3, 2000);
				break;
			case DATA_NO_MORE:// 没有更多数据
				mFooterLinearLayoutRight.setVisibility(View.VISIBLE);
				mFooterProgressBarRight.setVisibility(View.GONE);
				mFooterTextViewRight.setVisibility(View.VISIBLE);
				mFooterTextViewRight.setText("没有更多了");
				Message msg2=handler_footer_right.obtainMessage();
			    msg2.what=HIDE;
			    handler_footer_right.sendMessageDelayed(msg2, 2000);
				break;
			case HIDE:// 底部提示文字隐藏
				mFooterProgressBarRight.setVisibility(View.GONE);
				mFooterTextViewRight.setVisibility(View.GONE);
				break;
			}
		}
	};
	private void itemOnClick(WebUrlItem item){
		String url=item.getUrl();
		// A from value other than the two constants makes a tap do nothing.
		if(from==FROM_SHELF){
			SwitchPage.gotoWebView(FavouriteActivity.this, url);
		}else if(from==FROM_WEBVIEW){
			Bundle bundle = new Bundle();
			bundle.putString(YueWebView.URL, url);
			Intent intent=new Intent(FavouriteActivity.this,YueWebView.class);
			intent.putExtras(bundle);
			// Returns the address to the calling activity under YueWebView.URL, then closes this
			// one with the slide-out animation.
			FavouriteActivity.this.setResult(RESULT_OK, intent);
			FavouriteActivity.this.finish();
			FavouriteActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; every other key returns false, reporting it unhandled.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			YueApplication.createFaActivityId();
			FavouriteActivity.this.finish();
			FavouriteActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			handled = true;
		}
		return handled;
	}
	@Override
	public void onSlideBack() {
		// Sliding the page away closes it like the back key, with the same createFaActivityId
		// call.
		super.onSlideBack();
		YueApplication.createFaActivityId();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
