/*
 * Activity that searches other users by keyword so one can be added as a friend. The search button
 * trims the keyword and calls searchData. searchData posts LOADING and runs getSearchFriend on a
 * pool thread, which POSTs the keyword and parses the JSON reply. The outcome reaches uiHandler as
 * FAILED, EMPTY or SUC, and each show method switches the loading, no-result and result panels.
 * isSearching is set when the loading message runs and cleared by each outcome; searchData ignores
 * calls while it is set. The keyboard is shown shortly after creation and hidden on search, back
 * and slide-back.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.lib.Utils;
import com.garrenor.ui.MyDialogs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//添加好友
public class SearchFriendActivity extends SlideActivity{
	private Context mContext;
	
	private EditText edit_search;// 输入框
	private RelativeLayout layout_search_result;
	private RelativeLayout layout_no_result;// 没有搜索到结果
	private RelativeLayout layout_loading;// 正在搜索
	private ProgressBar progressbar;
	private TextView search_result_num_tv;// 显示搜索到的结果个数
	private ListView search_result_lv;// 搜索结果列表
	private boolean isSearching = false;

	private OnlineListAdapter adapter;

	/**
	 * Message codes that the worker thread sends to uiHandler; only SUC carries an object.
	 */
	private static final int LOADING = 1;
	private static final int FAILED = 2;
	private static final int EMPTY = 3;
	private static final int SUC = 4;

	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING:
				showSearchLoading();
				break;
			case EMPTY:
				showSearchEmypt();
				break;
			case FAILED:
				showSearchFailed();
				break;
			case SUC: {
				// The list comes from searchData and always holds at least one user.
				ArrayList<UserInfo> list = (ArrayList<UserInfo>) msg.obj;
				showSearchResult(list);
			}
				break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = SearchFriendActivity.this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.page_search_friend);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		search_result_num_tv = (TextView) findViewById(R.id.search_result_count);
		search_result_lv = (ListView) findViewById(R.id.search_listview);
		layout_no_result = (RelativeLayout) findViewById(R.id.search_no_result);
		layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
		layout_search_result = (RelativeLayout) findViewById(R.id.layout_search_result);
		edit_search = (EditText) this.findViewById(R.id.search_edit);
		
		// Declared final so the surrounding layout can forward its click here, giving both the
		// same close path with the keyboard hidden.
		final Button btn_back = (Button) this.findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		ImageButton btn_search = (ImageButton) this.findViewById(R.id.search_btn);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = edit_search.getText().toString();
				// A keyword of only spaces passes the isEmpty check but trims to length zero and
				// is dropped.
				if (Utils.isEmpty(keyword) == false) {
					keyword = keyword.trim();
					if (keyword.length() == 0) {
						return;
					}
					searchData(keyword);
				}
			}
		});
		// The keyboard is requested through a message delayed by 300 ms, not directly from
		// onCreate.
		handler_show_keyBoard.sendEmptyMessageDelayed(0,300);
	}
	
	/**
	 * Drops the old adapter and list contents so earlier results vanish while the new search runs.
	 */
	private void showSearchLoading() {
		isSearching = true;
		adapter = null;
		hideKeyBoard();
		search_result_lv.setAdapter(null);
		progressbar.setVisibility(View.VISIBLE);
		layout_search_result.setVisibility(View.GONE);
		layout_no_result.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides all three panels and tells the user through a tip dialog instead.
	 */
	private void showSearchFailed() {
		progressbar.setVisibility(View.INVISIBLE);
		layout_search_result.setVisibility(View.GONE);
		layout_no_result.setVisibility(View.GONE);
		layout_loading.setVisibility(View.GONE);
		MyDialogs.ShowTipDialog(mContext, 2, "亲，搜索失败了，请重试  /smile00", 0);
		isSearching = false;
	}
	
	private void showSearchEmypt() {
		progressbar.setVisibility(View.INVISIBLE);
		layout_search_result.setVisibility(View.GONE);
		layout_loading.setVisibility(View.GONE);
		layout_no_result.setVisibility(View.VISIBLE);
		isSearching = false;
	}
	
	/**
	 * A null list changes nothing on screen.
	 */
	private void showSearchResult(final ArrayList<UserInfo> list) {
		if (list != null) {
			progressbar.setVisibility(View.INVISIBLE);
			layout_no_result.setVisibility(View.GONE);
			layout_loading.setVisibility(View.GONE);
			layout_search_result.setVisibility(View.VISIBLE);
			// For 5 results this reads the total with the number 5 shown in red.
			String str_temp = "共有<font size=\"3\" color=\"red\"> " + list.size()
					+ " </font>条搜索结果";
			search_result_num_tv.setText(Html.fromHtml(str_temp));
			adapter =new OnlineListAdapter(mContext, search_result_lv,
					list);
			search_result_lv.setAdapter(adapter);

			search_result_lv.setSelector(R.drawable.layout_bage_bg);
			search_result_lv.setDivider(null); // 去掉分割线
			search_result_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					try {
						// arg2 is the clicked position, used directly as the index into list.
						UserInfo data = list.get(arg2);
						// 判定为：添加好友
						boolean isAddFriend = true;
						SwitchPage.gotoPersonInfo(SearchFriendActivity.this,
								data, isAddFriend);
					} catch (Exception e) {
					}
				}
			});
			// A single match opens that user's page at once as an add-friend request, without
			// waiting for a tap, unless the user has left the search meanwhile.
			if(list.size()==1 && !isFinishing())
			{
				SwitchPage.gotoPersonInfo(SearchFriendActivity.this, list.get(0), true);
			}
			isSearching = false;
		}
	}
	
	private void searchData(final String keywords) {
		if (isSearching == false) {
			uiHandler.sendEmptyMessage(LOADING);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					// The second argument is sent as the request's "type" field.
					ArrayList<UserInfo> list = getSearchFriend(keywords,"0");
					// A null list means the request failed, the JSON could not be parsed or
					// errCode was neither 0 nor 2.
					if (list == null) {
						uiHandler.sendEmptyMessage(FAILED);
					} else {
						int size = list.size();
						if (size == 0) {
							uiHandler.sendEmptyMessage(EMPTY);
						} else {
							Message m = uiHandler.obtainMessage(SUC);
							m.obj = list;
							m.sendToTarget();
						}
					}
				}
			});
		}
	}

	/**
	 * Hides the keyboard when the activity is closed by the slide gesture.
	 */
	@Override
	public void onSlideBack() {
		super.onSlideBack();
		hideKeyBoard();
	}
	
	/**
	 * Uses the window token of the search box, so it works whichever view has focus.
	 */
	private void hideKeyBoard() {
		InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);// 隐藏键盘
	}

	private void showKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit_search, InputMethodManager.SHOW_FORCED);
	}

	private Handler handler_show_keyBoard = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showKeyBoard();
		}
	};
	
	/**
	 * Blocking network call, so it runs on the pool thread. It returns null unless the reply
	 * parses and errCode is 0 or 2; both codes read the "data" array.
	 */
	private ArrayList<UserInfo> getSearchFriend(String keyword,String type) {
		ArrayList<UserInfo> retList = null;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("keyword", keyword);
		map.put("type", type);
		String url = UrlBuilder.makeSearchFriendUrl();
		String result = HttpRequest.sendPOSTRequestStr(url, map, 4);
		if (result.equals("failed") == false) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int errCode = jsonObj.getInt("errCode");
				switch (errCode) {
				case 0:
				case 2:
					JSONArray jsonData = jsonObj.getJSONArray("data");
					retList = DataManager.parseUserInfos(jsonData);
					break;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return retList;
	}

	/**
	 * Back closes with the same right-slide animation as the title-bar button and consumes the
	 * key; any other key returns false.
	 */
	@Override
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
