/*
 * Shows a paged list of shared books loaded from the server. loadData rejects overlapping calls
 * through the loading flag, posts a progress message to uiHandler, then runs fetchData on a pool
 * thread, which parses the JSON reply into ShareBookInfo items. The worker reports the outcome
 * back to uiHandler, which drives the full-page wait and failure views for page 1 and the list
 * footer for later pages. showShareList appends each page to the list shared with the adapter, and
 * its scroll listener requests the next page once the bottom is reached and the previous page was
 * non-empty.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.UserInfo;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareBookListActivity extends SlideActivity {

	private Context mContext;
	/**
	 * Last page that loaded successfully. Only the worker writes it, and only on a non-null
	 * result, so after a failed page the scroll listener asks for the same gloabPageid+1 again.
	 */
	private volatile int gloabPageid = 1;
	/**
	 * True only when the most recent page had at least one item; the scroll listener uses it to
	 * decide whether another page is requested.
	 */
	private volatile boolean nextpage = false;
	private ProgressBar progressBar;
	private ListView listview;
	private RelativeLayout layout_wait;
	private LinearLayout layout_loading;
	private LinearLayout layout_empty_show;
	/**
	 * Handed to the adapter by reference, so pages are appended here in place and a
	 * notifyDataSetChanged call is enough to show them.
	 */
	private ArrayList<ShareBookInfo> arrayList=null;
	private ShareBookListAdapter adapter;
	/**
	 * Set on the UI thread by loadData and cleared by the worker when it finishes, so at most one
	 * request runs at a time; a call made while it is set is dropped, not queued.
	 */
	private volatile boolean loading = false;
	/**
	 * Filled by onScroll. The footer counts toward totalItemCount, so with first=5, visible=6 and
	 * total=11, the index is 11 == total and the list is at its bottom.
	 */
	private int lastVisibleIndex;
	private int totalnum;

	private LinearLayout mFooterLinearLayout;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterTextView;

	/**
	 * Codes 1–5 drive the footer while later pages load; codes 6–8 drive the full-page views used
	 * for page 1.
	 */
	private static final int FOOTER_DATA_GETTING = 1;
	private static final int FOOTER_DATA_GET_SUC = 2;
	private static final int FOOTER_DATA_GET_FAIL = 3;
	private static final int FOOTER_DATA_NO_MORE = 4;
	private static final int FOOTER_HIDE = 5;

	private static final int GETTING = 6;
	private static final int FAILED = 7;
	private static final int SHOW_LIST = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_share_list);
		mContext = this;
		arrayList = new ArrayList<ShareBookInfo>();
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		listview = (ListView)findViewById(R.id.share_list_lv);
		layout_wait = (RelativeLayout)findViewById(R.id.wait);
		layout_loading = (LinearLayout)layout_wait.findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout)layout_wait.findViewById(R.id.empty_show);
		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBar = (ProgressBar)mFooterLinearLayout.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView)mFooterLinearLayout.findViewById(R.id.refresh_list_footer_text);
		// INVISIBLE rather than GONE, so the footer row keeps its height while hidden.
		mFooterLinearLayout.setVisibility(View.INVISIBLE);
		listview.addFooterView(mFooterLinearLayout);

		final Button btn_back = (Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		// Gives the back button a larger tap area by forwarding clicks to it, so both share one
		// exit path.
		layout_btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		loadData(gloabPageid);
	}

	private void showLoadingView(){
		progressBar.setVisibility(View.VISIBLE);
		layout_wait.setVisibility(View.VISIBLE);
		layout_empty_show.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
	}

	private void showFailed(){
		progressBar.setVisibility(View.INVISIBLE);
		layout_wait.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
		layout_empty_show.setVisibility(View.VISIBLE);
		TextView retry_tv = (TextView)layout_wait.findViewById(R.id.retry_tv);
		// The retry listener is set again on each failure, replacing the previous one, and always
		// asks for page 1.
		retry_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(1);
			}
		});
	}

	private void showShareList(ArrayList<ShareBookInfo> data){
		progressBar.setVisibility(View.INVISIBLE);
		layout_wait.setVisibility(View.GONE);
		arrayList.addAll(data);
		// The adapter and scroll listener are created only on the first delivery, even when that
		// page is empty; later pages just refresh the adapter.
		if (adapter==null){
			adapter = new ShareBookListAdapter(arrayList,this);
			listview.setAdapter(adapter);
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					lastVisibleIndex = firstVisibleItem + visibleItemCount;
					totalnum = totalItemCount;
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Checked when the scroll state changes, using the positions recorded by
					// onScroll, so the next page is requested only when the bottom row is visible.
					if (nextpage && lastVisibleIndex == totalnum && !loading){
						loadData(gloabPageid+1);
					}
				}
			});
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	private void loadData(final int pageid) {
		if (loading){
			return;
		}
		// Set before any message is posted, so a scroll event arriving in the meantime is turned
		// away by the check above.
		loading = true;
		if (pageid==1){
			uiHandler.sendEmptyMessage(GETTING);
		}else{
			uiHandler.sendEmptyMessage(FOOTER_DATA_GETTING);
		}
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread. Views are never touched here; every UI change goes
				// through uiHandler.
				ArrayList<ShareBookInfo> ret = fetchData(pageid);
				if (ret==null){
					if (pageid==1){
						uiHandler.sendEmptyMessage(FAILED);
					}else{
						uiHandler.sendEmptyMessage(FOOTER_DATA_GET_FAIL);
					}
				}else{
					gloabPageid = pageid;
					if (ret.size() > 0){
						Message msg = null;
						if(pageid == 1){
							msg = uiHandler.obtainMessage(SHOW_LIST);
						}else{
							msg = uiHandler.obtainMessage(FOOTER_DATA_GET_SUC);
						}
						msg.obj = ret;
						msg.sendToTarget();
						nextpage = true;
					}else{
						Message msg = null;
						if(pageid == 1){
							msg = uiHandler.obtainMessage(SHOW_LIST);
						}else{
							msg = uiHandler.obtainMessage(FOOTER_DATA_NO_MORE);
						}
						msg.obj = ret;
						msg.sendToTarget();
						nextpage = false;
					}
				}
				// Reached on every path, including failure, so a later scroll or retry can start a
				// new request.
				loading = false;
			}
		});
	}

	/**
	 * Returns null when the request yields "failed", when errCode is neither 0 nor 3, or when any
	 * JSON step throws. In that last case, items parsed before the bad one are discarded. An empty
	 * data array gives an empty list. The fields read with getString are required; the optString
	 * ones may be absent.
	 */
	private ArrayList<ShareBookInfo> fetchData(int pageid){
		ArrayList<ShareBookInfo> retList = null;
		String result = HttpRequest.getResultForHttpGet(UrlBuilder.makeShareListUrl(pageid),3);
		if (!result.equals("failed")){
			try {
				JSONObject jsonObj = new JSONObject(result);
				int errCode = jsonObj.getInt("errCode");
				if (errCode ==0 || errCode == 3) {
					retList = new ArrayList<ShareBookInfo>();
					JSONArray dataJsonArray = jsonObj.getJSONArray("data");
					for (int i=0;i<dataJsonArray.length();i++){
						JSONObject itemObj = dataJsonArray.getJSONObject(i);
						ShareBookInfo item = new ShareBookInfo();
						item.setId(itemObj.getString("id"));
						item.setAuthor(itemObj.getString("author"));
						item.setBookName(itemObj.getString("bookname"));
						item.setBrief(itemObj.getString("brief"));
						item.setCoin(itemObj.getString("goldcoin"));
						item.setNum(itemObj.getString("num"));
						item.setUrl(itemObj.getString("url"));
						item.setTime(itemObj.optString("time"));

						String account = itemObj.optString("account");
						// With no account, shareUserInfo stays null, and the adapter then shows a
						// default avatar and nickname.
						if (!TextUtils.isEmpty(account)){
							UserInfo info = new UserInfo();
							info.setAccount(account);
							info.setAvatar_url(itemObj.optString("avatar"));
							info.setNickname(itemObj.optString("nickname"));
							item.shareUserInfo = info;
						}

						retList.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retList;
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case FOOTER_DATA_GETTING:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.VISIBLE);
				mFooterTextView.setText("数据正在加载中...");
				break;
			case FOOTER_DATA_GET_SUC:
				@SuppressWarnings("unchecked")
				ArrayList<ShareBookInfo> data = (ArrayList<ShareBookInfo>)msg.obj;
				showShareList(data);
				mFooterLinearLayout.setVisibility(View.INVISIBLE);
				break;
			case FOOTER_DATA_GET_FAIL:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setText("数据加载失败，请重试");
				Message retryMsg = uiHandler.obtainMessage();
				retryMsg.what = FOOTER_HIDE;
				// The failure text stays visible for 2000 ms; then FOOTER_HIDE hides the footer
				// again.
				uiHandler.sendMessageDelayed(retryMsg, 2000);
				break;
			case FOOTER_DATA_NO_MORE:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setText("没有更多了");
				Message hideMsg = uiHandler.obtainMessage();
				hideMsg.what = FOOTER_HIDE;
				uiHandler.sendMessageDelayed(hideMsg, 2000);
				break;
			case FOOTER_HIDE:
				mFooterLinearLayout.setVisibility(View.INVISIBLE);
				break;
			case GETTING:
				showLoadingView();
				break;
			case FAILED:
				showFailed();
				break;
			case SHOW_LIST:
				@SuppressWarnings("unchecked")
				ArrayList<ShareBookInfo> firstPageData = (ArrayList<ShareBookInfo>)msg.obj;
				showShareList(firstPageData);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret =false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			ret = true;
		}
		return ret;
	}

}
