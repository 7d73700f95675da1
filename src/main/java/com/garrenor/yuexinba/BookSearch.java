/*
 * Runs the book search screen: a query typed in the box, or picked from hot words, history or live
 * suggestions, goes to handler_search, which hides the keyboard, shows the waiting layout, saves
 * the query to history and posts it to the server on a pool thread. The worker ends in
 * handler_update_listview, handler_no_result or handelr_search_failed, which swap the visible
 * panels on the main thread. The first successful result builds a new adapter and scroll listener,
 * and scrolling to the bottom loads further pages into arraylist_temp, which are merged on the
 * main thread. Both workers share keyWords and pageid and hold lock for their whole request, so a
 * search and a page load never run at the same time. Hot words come from a cache file or a
 * built-in list and are then refreshed from the server.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.lib.Utils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.PageSearchView;
import com.garrenor.ui.PageSearchView.OnSearchClickListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each background job reports back by sending a message to one of the Handler fields, so all view
 * changes happen on the main thread that created those handlers.
 */
public class BookSearch extends SlideActivity {
	
	private Context mContext;
	private ImageButton btn_search = null;
	
	private ProgressBar progressbar = null;
	private EditText edit_search = null;
	private FrameLayout search_fl = null;
	private TextView search_result_num_tv = null;
	private ListView search_result_lv = null;
	private RelativeLayout layout_no_result = null;
	private RelativeLayout layout_wait = null;
	private FrameLayout layout_search_history;
	private RelativeLayout layout_search_extra;
	
	// 滑动到底部显示的布局
	private LinearLayout mFooterLinearLayout = null;
	private ProgressBar mFooterProgressBar = null;
	private TextView mFooterTextView = null;
	
	private LinearLayout layout_loading;
	
	private LinearLayout layout_empty_show;
	
	/**
	 * Message codes for handler_footer, sent by the page-load worker; HIDE is only sent by
	 * handler_footer itself, 2000 ms after a failure or no-more notice.
	 */
	private final int DATA_GETTING = 1;
	private final int DATA_GET_SUC = 2;
	private final int DATA_GET_FAIL = 3;
	private final int DATA_NO_MORE = 4;
	private final int HIDE = 5;
	
	private ListView search_history_lv;
	private FrameLayout layout_search_tip_word;
	private ListView search_tip_lv;
	
	private SearchTipAdapter adapter_history_word;
	private SearchTipAdapter adapter_tip_word;
	
	private BookSearchListBaseAdapter adapter = null;
	private ArrayList<BookItem> arraylist = null;
	private ArrayList<String> arraylist_keywords = null;
	private ArrayList<String> array_tip_words;
	
	private ArrayList<String> values;
	
	private String keyWords = "";
	
	/**
	 * Total match count read from the first page's "total" field and shown only in the result
	 * count text.
	 */
	private int totalitem = 0;
	/**
	 * Number of the next page to request: each new search resets it to 1 and each successful page
	 * adds one, so after a first page it is 2 and the scroll load asks for page 2.
	 */
	private int pageid = 1;
	
	/**
	 * Held by the search worker and the page-load worker for their whole request, so their reads
	 * and writes of pageid, arraylist and net_data_more do not overlap.
	 */
	private Object lock = null;
	/**
	 * Guards arraylist_temp, which the page-load worker fills and handler_update_listview drains
	 * on the main thread.
	 */
	private Object lock_ui = null;
	/**
	 * Holds one loaded page until handler_update_listview appends it to arraylist, the list the
	 * adapter shows.
	 */
	private ArrayList<BookItem> arraylist_temp = null;
	/**
	 * Both are copied from onScroll and compared in onScrollStateChanged to tell when the last
	 * row, footer included, is on screen.
	 */
	private int lastVisibleIndex;
	/**
	 * True only while the last page received held 20 rows, so another page may exist; a scroll
	 * load is started only while it is true.
	 */
	private boolean net_data_more = false;
	private int totalnum;
	
	// 搜索记录
	private ArrayList<String> mHistoryValueList = new ArrayList<String>();
	private static final String SEARCH_HISTORY_DATA = "search_his";
	
	/**
	 * Built and refilled on pool threads and read on the main thread, hence volatile.
	 */
	private volatile ArrayList<String> hotwords_list = null;
	/**
	 * Fallback hot words, used only when the cache file cannot be read or parsed.
	 */
	private String[] hotkeywords_array = {"合租","魔法", "鬼吹灯", "少有人走的路", "错妃诱情", "法老的宠妃", "明朝那些事", "爱就这么简单", "校园"};
	
	// 搜索时设置输入框文本后，跳过一次提示词请求
	private boolean searching = false;
	
	// 防止底部重复加载
	private boolean loading = false;
	
	/**
	 * Used only to post the suggestion-list setup, so it runs after onCreate has returned.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);  	
		setContentView(R.layout.page_search);
		
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		search_fl = (FrameLayout) findViewById(R.id.search_fl);
		search_result_num_tv = (TextView) findViewById(R.id.search_result_count);		
		search_result_lv = (ListView) findViewById(R.id.search_listview);
		layout_no_result = (RelativeLayout) findViewById(R.id.search_no_result);
		layout_wait = (RelativeLayout) findViewById(R.id.layout_wait);
		layout_loading = (LinearLayout) layout_wait.findViewById(R.id.layout_loading);
		layout_empty_show = (LinearLayout) layout_wait.findViewById(R.id.empty_show);
		layout_search_history = (FrameLayout) findViewById(R.id.layout_search_word_history);
		search_history_lv = (ListView) findViewById(R.id.search_word_history_lv);
		layout_search_tip_word = (FrameLayout)findViewById(R.id.layout_search_word_tip);
		search_tip_lv = (ListView) findViewById(R.id.search_word_tip_lv);
		layout_search_extra = (RelativeLayout) findViewById(R.id.layout_search_extra);
		
		lock = new Object();
		lock_ui = new Object();		
		arraylist = new ArrayList<BookItem>();
		arraylist_temp = new ArrayList<BookItem>();
		arraylist_keywords = new ArrayList<String>();
		array_tip_words = new ArrayList<String>();
		values = new ArrayList<String>();
		
		// 滑动到底部时显示的布局
		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.refresh_list_footer, null);	
		mFooterProgressBar = (ProgressBar)mFooterLinearLayout.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView)mFooterLinearLayout.findViewById(R.id.refresh_list_footer_text);
		mFooterLinearLayout.setVisibility(View.INVISIBLE);		
		// Added before any adapter is set, as older ListView versions require; passing false keeps
		// the footer from being clicked or selected.
		search_result_lv.addFooterView(mFooterLinearLayout, null, false);
		
		btn_search = (ImageButton) findViewById(R.id.search_btn);
		edit_search = (EditText) findViewById(R.id.search_edit);
		btn_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyWords = edit_search.getText().toString();
				if (keyWords.equals("")) {
					MyDialogs.ShowTipDialog(mContext, 2, "亲，还没输入搜索内容呢/smile00", 0);
					return;
				}
				// A new query always starts from the first page.
				pageid = 1;
				handler_search.sendEmptyMessage(0);
				// Stays unclickable until a result, no-result or failure handler turns it back on,
				// so a second tap cannot start a parallel search.
				btn_search.setClickable(false);					
			}
		});
		
		// 任何时候当获取EditText时都需要对它的状态进行检查，然后显示不同的UI
		edit_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			// Runs on both gaining and losing focus, since hasFocus is not checked; with no
			// history nothing changes.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mHistoryValueList.size() > 0) {
					
					setSearchTipVisible(false);
					setSearchHotVisible(false);
					setSearchHistoryVisible(true);
				}
			}
		});
		
		edit_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing at least one character hides the history list; clearing the box returns
				// to the hot word panel and hides every result panel.
				if (count > 0) {
					
					setSearchHistoryVisible(false);
				}
				if (s.length() == 0) {
					
					layout_search_tip_word.setVisibility(View.GONE);
					
					layout_wait.setVisibility(View.GONE);
					layout_search_extra.setVisibility(View.GONE);
					search_result_lv.setVisibility(View.GONE);
					layout_no_result.setVisibility(View.GONE);
					search_fl.setVisibility(View.VISIBLE);
				}
				else {
					
					search_fl.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(final Editable s) {
				// Searches started from a hot word, tip or history item set searching before
				// calling setText, so this branch takes that one programmatic change and sends no
				// suggestion request for it.
				if (searching) {
					searching = false;
				}
				else {
					if (s.length() > 0) {
						
						ThreadPoolUtils.execute(new Runnable() {
							
							@Override
							public void run() {
								String keywords = s.toString();
								// The text is read on the worker thread when it runs, so quick
								// typing can start several requests whose answers arrive in any
								// order.
								String url = UrlBuilder.makeGetSearchTipUrl(keywords);
								try {
									
									boolean[] isFromNet = new boolean[1];
									// isFromNet is an out-parameter the fetch sets; only responses
									// that came from the network are written back to FsCache
									// below, so a cached answer is not stored again.
									String result = HttpRequest.fetchFromUrl(url, 1, FsCache.CACHE_EXPIRE_TIME_15MINUTE, true, isFromNet);
									if (!result.equals("failed")) {
										
										JSONObject jsonobj = new JSONObject(result);
										int errCode = jsonobj.getInt("errCode");		
										if (errCode == 0) {
											
											// Each request fills its own list, which is handed to
											// handler_search_tip_word on the main thread.
											ArrayList<String> words = new ArrayList<String>();
											JSONArray jsonarray = jsonobj.getJSONArray("data");
											int length = jsonarray.length();
											for (int i = 0; i < length; i++) {
												
												JSONObject jsondata = (JSONObject) jsonarray.get(i);
												String word = jsondata.getString("word");										
												words.add(word);
											}
											handler_search_tip_word.obtainMessage(0, words).sendToTarget();
											
											// An error code other than 0, or a "failed" result,
											// ends the job silently and leaves the current
											// suggestions in place.
											if (isFromNet[0]) {
												FsCache.getInstance().put(url, result);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
				
			}
		});
		
		Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		
		// Gives the title back button a larger touch area by passing clicks on to it.
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		TextView find_book_tv = (TextView) findViewById(R.id.find_book_tv);
		find_book_tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BookSearch.this, FindBook.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		// 外链搜索
		Button btnWebSearch = (Button) findViewById(R.id.web_search_btn);
		btnWebSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchPage.gotoWebView(BookSearch.this, AppUtils.getWebSearchUrl(BookSearch.this));
			}
		});
		
		MyAdManager adManager = MyAdManager.getInstance();
		adManager.setAdResultListener(new MyAdManager.AdResultListener() {
			
			@Override
			public void onSuccess(String spaceId, int which) {
				
				if (spaceId.equals("10012")) {
					
				}
				
			}

			@Override
			public void onFailed(String spaceId, int error) {
				
			}
		});
		adManager.requestAdWhich("10012");
		
		// The hot word list is built off the main thread because it may read a file;
		// handler_init_searchText then binds it to the view on the main thread.
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				hotwords_list = new ArrayList<String>();
				// On a cache miss or parse error nothing has been added to the list yet, so the
				// fallback words are the only entries.
				if (!getHotwordsFromCahce()) {
					for (int i = 0; i < hotkeywords_array.length; i++) {
						hotwords_list.add(hotkeywords_array[i]);
					}
				}
				handler_init_searchText.sendEmptyMessage(0);
				
			}
		});		
		// Loading the stored history is delayed 500 ms, so it runs after the first layout pass.
		handler_init_search_history.sendEmptyMessageDelayed(0, 500);
		// The suggestion adapter wraps array_tip_words, which handler_search_tip_word clears and
		// refills in place for each response.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				adapter_tip_word = new SearchTipAdapter(BookSearch.this, array_tip_words);
				search_tip_lv.setAdapter(adapter_tip_word);
				search_tip_lv.setSelector(R.drawable.layout_bage_bg);
				search_tip_lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						String word = adapter_tip_word.getItems().get(arg2);
						keyWords = word;
						pageid = 1;
						
						// The flag must be set before setText, whose watcher runs at once;
						// handler_search is only queued, so it runs after the text is set.
						searching = true;
						handler_search.sendEmptyMessage(0);
						edit_search.setText(word);
						edit_search.setSelection(word.length());
						
					}
				});
			}
		});
	}
	
	/**
	 * These three helpers switch a single panel between VISIBLE and GONE.
	 */
	private void setSearchHotVisible(boolean isVisible) {
		
		if (isVisible) {
			search_fl.setVisibility(View.VISIBLE);
		}
		else {
			search_fl.setVisibility(View.GONE);
		}
	}

	private void setSearchTipVisible(boolean isVisible) {
		
		if (isVisible) {
			layout_search_tip_word.setVisibility(View.VISIBLE);
		}
		else {
			layout_search_tip_word.setVisibility(View.GONE);
		}
	}
	
	private void setSearchHistoryVisible(boolean isVisible) {
		
		if (isVisible) {
			layout_search_history.setVisibility(View.VISIBLE);
		}
		else {
			layout_search_history.setVisibility(View.GONE);
		}
	}
	
	// 显示搜索提示词
	private Handler handler_search_tip_word = new Handler() {
		
		// Drops the response when the box was emptied while the request was running, so
		// suggestions do not reappear over the hot word panel.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (edit_search.getText().toString().length() > 0) {		
				
				search_fl.setVisibility(View.GONE);
				// The tip panel stays INVISIBLE if the adapter has not been created yet, and
				// becomes VISIBLE only after its items are swapped.
				layout_search_tip_word.setVisibility(View.INVISIBLE);
				if (adapter_tip_word != null) {
					
					adapter_tip_word.getItems().clear();
					adapter_tip_word.getItems().addAll((ArrayList<String>) msg.obj);
					adapter_tip_word.notifyDataSetChanged();
					layout_search_tip_word.setVisibility(View.VISIBLE);
				}
				// Nothing fills values; each response brings its own words in msg.obj.
				values.clear();
			}
		}
	};
	
	/**
	 * Reads hotwords.cache, the raw server response saved by handelr_get_hotwords, and adds every
	 * word and author in it to hotwords_list; hotwords_list must already exist, and true means the
	 * file was read and parsed.
	 */
	private boolean getHotwordsFromCahce() {
		
		int state = -1;
		try {
			// Lines are joined without separators, which leaves the JSON text intact.
			BufferedReader br = new BufferedReader(new FileReader(FileUtils.getTempDir() + "hotwords.cache"));
			String s1 = "";
			String r = br.readLine();
			while (r != null) {
				
				s1 = s1 + r;
				r = br.readLine();				
			}
			br.close();
			if (s1 != "") {
				
				JSONObject jsonobj = new JSONObject(s1);
				// The set drops duplicates, for example an author who also appears as a word, but
				// its iteration order is not the server order.
				HashSet<String> set = new HashSet<String>();	
				JSONArray jsonarray = jsonobj.getJSONArray("data");
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject jsondata = (JSONObject) jsonarray.opt(i);
					String word = jsondata.getString("word");
					String author = jsondata.getString("author");
					set.add(word);
					set.add(author);
				}
				Iterator<String> ite = set.iterator();
				while (ite.hasNext()) {
					hotwords_list.add(ite.next().toString());
				}
				state = 0;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			state = -1;
		} catch (IOException e) {
			e.printStackTrace();
			state = -1;
		} catch (JSONException e) {
			e.printStackTrace();
			state = -1;
		}
		
		// A missing file, a read error or bad JSON all give false, so the caller falls back to the
		// built-in words.
		if (state == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// initialize search text
	private Handler handler_init_searchText = new Handler() {
		
		// Runs once, after the pool thread has filled hotwords_list; the server refresh is started
		// only after the view has its first list.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);		
			PageSearchView mPageSearchView = (PageSearchView)findViewById(R.id.page_search_textview);
			mPageSearchView.setKeyWords(hotwords_list);
			mPageSearchView.setOnSearchClickListener(new OnSearchClickListener() {
				
				@Override
				public void onSearchClick(String key) {
					// Set before setText so the text watcher skips the suggestion request for the
					// chosen word; the search is queued to run after the text is set.
					searching = true;  
					keyWords = key;
					pageid = 1;
					edit_search.setText(key);
					edit_search.setSelection(key.length());
					handler_search.sendEmptyMessage(0);
				}
			});
			handelr_get_hotwords.sendEmptyMessage(0);
		}
	};
	// Get hot words
	private Handler handelr_get_hotwords = new Handler() {
		
		// Refreshes hot words on a pool thread: words shorter than 7 characters and every author
		// replace the contents of hotwords_list, and the raw response is saved for the next
		// launch's getHotwordsFromCahce.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					// get hotwords from server
					String _path = Config.REQUEST_URL + "get_keywords.php";
					try {
						boolean[] isFromNet = new boolean[1];
						// A "failed" result or a non-zero error code leaves both the list and the
						// cache file as they were.
						String result = HttpRequest.fetchFromUrl(_path, 3, FsCache.CACHE_EXPIRE_TIME_15MINUTE, false, isFromNet);
						if (result.equals("failed")) return;
						JSONObject jsonobj = new JSONObject(result);
						int errCode = jsonobj.getInt("errCode");		
						if (errCode == 0) {
							
							HashSet<String> set = new HashSet<String>();	
							JSONArray jsonarray = jsonobj.getJSONArray("data");
							for (int i = 0; i < jsonarray.length(); i++) {
								JSONObject jsondata = (JSONObject) jsonarray.opt(i);
								String word = jsondata.getString("word");
								String author = jsondata.getString("author");
								// A 7-character word is dropped while its author is kept; a
								// 6-character word is kept.
								if (word.length() < 7) {
									set.add(word);
								}
								set.add(author);
							}
							Iterator<String> ite = set.iterator();	
							// The list is cleared only after the whole response has parsed, so a
							// bad response does not empty it.
							hotwords_list.clear();
							while (ite.hasNext()) {
								hotwords_list.add(ite.next().toString());
							}
							FileWriter fw = new FileWriter(FileUtils.getTempDir() + "hotwords.cache");
							fw.write(result, 0, result.length());
							fw.flush();
							fw.close();
							if (isFromNet[0]) {
								FsCache.getInstance().put(_path, result);
							}
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});		
		}
	};
	
	/**
	 * Shown when the request fails, the server returns an error code other than 0, 1 or 2, or the
	 * JSON cannot be parsed: it hides every result panel and shows the retry view inside the
	 * waiting layout.
	 */
	private Handler handelr_search_failed = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			btn_search.setClickable(true);
			layout_search_tip_word.setVisibility(View.GONE);
			search_fl.setVisibility(View.GONE);
			layout_search_extra.setVisibility(View.GONE);
			search_result_lv.setVisibility(View.GONE);
			layout_no_result.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.INVISIBLE);
			layout_loading.setVisibility(View.GONE);
			layout_empty_show.setVisibility(View.VISIBLE);
			
			TextView retry_tv = (TextView) layout_wait.findViewById(R.id.retry_tv);
			retry_tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Retries with the current keyWords and pageid; a failed search never moved
					// pageid, so it asks for page 1 again.
					handler_search.sendEmptyMessage(0);
				}
			});
		}
	};
	
	/**
	 * Reached when the server answers with error code 1 or 2; it shows the no-result layout, whose
	 * button opens FindBook.
	 */
	private Handler handler_no_result = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			btn_search.setClickable(true);
			layout_search_tip_word.setVisibility(View.GONE);
			search_fl.setVisibility(View.GONE);
			progressbar.setVisibility(View.INVISIBLE);
			layout_wait.setVisibility(View.GONE);
			layout_search_extra.setVisibility(View.GONE);
			search_result_lv.setVisibility(View.GONE);
			layout_no_result.setVisibility(View.VISIBLE);
			
			Button btn_leave = (Button) findViewById(R.id.btn_leave);
			btn_leave.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, FindBook.class);
					startActivity(intent);
					overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				}
			});
		}
	};
	
	/**
	 * Runs in two modes: adapter is non-null only after a first page has been shown, so a later
	 * message appends a page, while a null adapter, set by handler_search, means a new search
	 * whose first page is already in arraylist.
	 */
	private Handler handler_update_listview = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (adapter != null) {
				// The list is hidden while rows are appended and shown again afterwards;
				// arraylist_temp is cleared under the same lock, so a page staged meanwhile is not
				// lost.
				synchronized (lock_ui) {

					search_result_lv.setVisibility(View.GONE);
					arraylist.addAll(arraylist_temp);
					adapter.notifyDataSetChanged();
					search_result_lv.setVisibility(View.VISIBLE);
					arraylist_temp.clear();
				}
			}
			else {
				
				// The first page re-enables the search button and shows the count, for example 37
				// in red when the server reports a total of 37.
				btn_search.setClickable(true);
				layout_search_tip_word.setVisibility(View.GONE);
				search_fl.setVisibility(View.GONE);
				progressbar.setVisibility(View.INVISIBLE);
				layout_wait.setVisibility(View.GONE);
				String str_temp = "共有<font size=\"3\" color=\"red\"> " + totalitem + " </font>" + "条搜索结果";
				CharSequence csq = Html.fromHtml(str_temp);
				search_result_num_tv.setText(csq);
				layout_search_extra.setVisibility(View.VISIBLE);
				search_result_lv.setVisibility(View.VISIBLE);	
				
				// A fresh adapter is built for each new search over the same arraylist and
				// arraylist_keywords, which the search worker has just filled.
				adapter = null;
				adapter = new BookSearchListBaseAdapter(mContext, search_result_lv, arraylist, arraylist_keywords);
				search_result_lv.setAdapter(adapter);	
				search_result_lv.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
				
				// The footer comes after all result rows, so arg2 indexes arraylist directly for
				// every clickable row.
				search_result_lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						BookItem item = arraylist.get(arg2);				
						Intent intent = new Intent();
						intent.putExtra("bookid", item.getId());
						intent.setClass(mContext, BookDetail.class);
						BookSearch.this.startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						
					}
				});
				
				// refresh
				search_result_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					// Each new search installs a new listener, replacing the previous one.
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// lastVisibleIndex equals totalnum when the footer is on screen: with 20
						// results plus the footer, totalnum is 21, and a first visible row of 12
						// with 9 rows on screen gives 21.
						if (net_data_more
								&& lastVisibleIndex == totalnum
								&& loading == false) {
							
							loading = true;
							ThreadPoolUtils.execute(new Runnable() {
								
								@Override
								public void run() {
									synchronized (lock) {
										// loading is also set before the worker is queued, so a
										// second scroll event cannot queue another load.
										loading = true;
										// The footer spinner is shown before the request, and the
										// matching result message is sent after it.
										Message msg2 = handler_footer.obtainMessage();
										msg2.what = DATA_GETTING;
										handler_footer.sendMessage(msg2);

										Map<String, String> map = new HashMap<String, String>();
										map.put("keywords", keyWords);
										map.put("pageid", pageid + "");
										map.put("verson_code", Config.getAppver() + "");
										// Same request as the first search, differing only by
										// pageid.
										String url = Config.HOST_URL + "segment_php/samples/search_book.php";
										int state = -1;			
										ArrayList<BookItem> items = new ArrayList<BookItem>();
										try {		
											String result = HttpRequest.sendPOSTRequestStr(url, map, 10);
											if (!result.equals("failed")) {
												
												JSONObject jsonobj = new JSONObject(result);
												int errCode = jsonobj.getInt("errCode");													
												if (errCode == 0) {													
													state = 0;		
													JSONArray jsonarray = jsonobj.getJSONArray("data");
													int length = jsonarray.length();
													for (int i = 0; i < length; i++) {													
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
													synchronized (lock_ui) {
														arraylist_temp.addAll(items);
													}
													handler_update_listview.sendEmptyMessage(0);
													
													// pageid advances only on success, so a failed load
													// requests the same page next time; with pages of
													// 20, 20 and then 13 rows, pageid goes from 2 to 3
													// to 4 and the 13-row page stops further loads.
													pageid++;
													if (length < 20) {
														net_data_more = false;
													}
												}
												else if (errCode == 2) {												
													
													// A "failed" result leaves state at -1, which
													// reports DATA_GET_FAIL below, the same as state 2.
													state = 1; // no more data from server
													net_data_more = false;
												}
												else {
													
													state = 2;
												}
											}
										}
										catch (JSONException e) {
											e.printStackTrace();
											state = 2;
										}
										
										Message msg3 = handler_footer.obtainMessage();
										if (state == 0) {
											
											msg3.what = DATA_GET_SUC;
										}
										else if (state == 1) {
											
											msg3.what = DATA_NO_MORE;
										}
										else {
											
											msg3.what = DATA_GET_FAIL;
										}
										handler_footer.sendMessage(msg3);
										// Cleared only after the result message is sent, so a
										// scroll during the request starts no second load.
										loading = false;
									}
								}
							});
						}
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// Only recorded here; the load decision waits for a scroll-state change.
						lastVisibleIndex = firstVisibleItem + visibleItemCount;
						totalnum = totalItemCount;
					}
				});
			} 
		}
	};
	
	/**
	 * Starts a search for keyWords at pageid; callers must set both first, and each caller resets
	 * pageid to 1.
	 */
	private Handler handler_search = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Queued rather than called, so the keyboard is hidden on a later main-thread turn.
			handler_hide_keyboard.sendEmptyMessage(0);		
			layout_search_tip_word.setVisibility(View.GONE);
			search_fl.setVisibility(View.GONE);
			layout_search_extra.setVisibility(View.GONE);
			search_result_lv.setVisibility(View.GONE);
			layout_no_result.setVisibility(View.GONE); 
			layout_wait.setVisibility(View.VISIBLE); 
			layout_empty_show.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.VISIBLE);
			// Every query is added to the stored history, including ones that later fail or find
			// nothing; the history list on screen is not reloaded here.
			FsCache.getInstance().putSearchKey(SEARCH_HISTORY_DATA, keyWords);
			
			// The page-load worker holds lock for its whole request. The search worker takes it
			// too, so its request waits for a running page load without blocking this thread.
			{
				// With adapter null, the next handler_update_listview message builds a new adapter
				// and count text instead of appending.
				adapter = null;				
			
				ThreadPoolUtils.execute(new Runnable() {
					
					@Override
					public void run() {	
					
						synchronized (lock) {
						// The previous results and keywords are dropped before the new request.
						arraylist.clear();
						arraylist_keywords.clear();
						int state = -1;
						
						Map<String, String> map = new HashMap<String, String>();
						map.put("keywords", keyWords);
						map.put("pageid", pageid + "");
						map.put("verson_code", Config.getAppver() + "");
						try {
							String url = Config.HOST_URL + "segment_php/samples/search_book.php";
							String result = HttpRequest.sendPOSTRequestStr(url, map, 10);
							if (!result.equals("failed")) {
								
								JSONObject jsonobj = new JSONObject(result);
								int errCode = jsonobj.getInt("errCode");									
								if (errCode == 0) {
									
									state = 0;
									// total is read only here, on the first page; page loads do
									// not change it.
									totalitem = jsonobj.getInt("total");
									JSONArray jsonarray = jsonobj.getJSONArray("data");
									int length = jsonarray.length();
									for (int i = 0; i < length; i++) {													
										JSONObject jsondata = (JSONObject) jsonarray.opt(i);
										String id = jsondata.getString("id");
										String name = jsondata.getString("name");
										String cover_url = jsondata.getString("cover_url");
										String author = jsondata.getString("author");
										String finish = jsondata.getString("finish");
										String brief = jsondata.getString("brief");
										String last_chapter = jsondata.getString("last_chapter");	
										
										BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
										arraylist.add(item);
									}
									
									pageid++;
									// Only a full page of exactly 20 rows enables loading more on
									// scroll; a shorter first page turns off what an earlier search left on.
									net_data_more = length == 20;
									
									// The server's keywords array is passed with the results to
									// the adapter.
									JSONArray json_keywords = jsonobj.getJSONArray("keywords");
									for (int i = 0; i < json_keywords.length(); i++) {													
										JSONObject jsondata = (JSONObject) json_keywords.opt(i);
										String str_word = jsondata.getString("word");
										arraylist_keywords.add(str_word);
									}
								}
								else if (errCode == 2) {	
									// 没有结果
									state = 1;
								}
								else if (errCode == 1) {
									state = 1;
								}
								else {
									
									state = 2;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							state = 2;
						}
						
						// state 0 is success, state 1 is error code 1 or 2 with no results, and
						// everything else, including a "failed" result that leaves state at -1,
						// goes to the failure view.
						if (state == 0) {
							
							handler_update_listview.sendEmptyMessage(0);
						}
						else if (state == 1) {
							
							handler_no_result.sendEmptyMessage(0);
						}
						else {
							
							handelr_search_failed.sendEmptyMessage(0);
						}
						}
						
					}
				});
			}						
		}
	};
	
	/**
	 * Runs once, 500 ms after onCreate: loads the stored queries, adds a footer that clears them,
	 * and wires item clicks to start a search.
	 */
	private Handler handler_init_search_history = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			fetchLocalSearchKey();
			
			// 清空搜索纪录
			final View mFooterLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.search_clear_nav, null);
			// The footer is added after the list is filled but before setAdapter, as the results
			// footer is.
			final View mFooterView = mFooterLayout.findViewById(R.id.search_nav);
			search_history_lv.addFooterView(mFooterLayout, null, false);
			mFooterLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mFooterView.setBackgroundResource(R.drawable.recommend_nav_select);
					// Clearing removes both the stored file and the in-memory list that the
					// adapter wraps, then drops the footer so the empty list shows no clear
					// button.
					FsCache.getInstance().deleteFile(SEARCH_HISTORY_DATA);
					mHistoryValueList.clear();
					if (adapter_history_word != null) {						
						adapter_history_word.notifyDataSetChanged();
					}
					search_history_lv.removeFooterView(mFooterLayout);
					search_history_lv.removeAllViewsInLayout();
				}
			});
			adapter_history_word = new SearchTipAdapter(mContext, mHistoryValueList);
			search_history_lv.setAdapter(adapter_history_word);
			search_history_lv.setSelector(R.drawable.layout_bage_bg);
			search_history_lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					String word = adapter_history_word.getItems().get(arg2);
					keyWords = word;
					pageid = 1;
					
					searching = true;
					handler_search.sendEmptyMessage(0);
					edit_search.setText(word);
					edit_search.setSelection(word.length());
				}
			});
			
			// A touch on the history list hides the keyboard; returning false lets the list still
			// scroll and handle clicks.
			search_history_lv.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {											
						handler_hide_keyboard.sendEmptyMessage(0);
					}
					return false;
				}
			});
		}
	};
	
	// 刷新底部效果
	private Handler handler_footer = new Handler() {
		
		// Drives the footer of the results list through the page-load states.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// Shows the spinner and loading text while a page request runs.
			case DATA_GETTING:
					mFooterLinearLayout.setVisibility(View.VISIBLE);
					mFooterProgressBar.setVisibility(View.VISIBLE);
					mFooterTextView.setText("数据正在加载中...");
				break;
			case DATA_GET_SUC:
				mFooterLinearLayout.setVisibility(View.INVISIBLE);
				break;
			// The failure and no-more texts stay for 2000 ms, then a HIDE message makes the footer
			// invisible again.
			case DATA_GET_FAIL:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setText("数据加载失败，请重试");	
				
				Message msg1 = handler_footer.obtainMessage();
				msg1.what = HIDE;
				handler_footer.sendMessageDelayed(msg1, 2000);
				break;
			case DATA_NO_MORE:
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setText("没有更多了");
				
				msg1 = handler_footer.obtainMessage();
				msg1.what = HIDE;
				handler_footer.sendMessageDelayed(msg1, 2000);
				break;
			case HIDE:
				mFooterLinearLayout.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}			
		}
	};
	
	// 隐藏软键盘
	private Handler handler_hide_keyboard = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Uses the search box's window token, so it works wherever focus is in this window.
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_search.getWindowToken(),
					0);
		}
	};
	
	/**
	 * Back finishes with the same slide-out animation as the title back button; every other key
	 * returns false, reporting it as not handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			result = true;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * History is stored as one newline-separated string, so "a\nb" gives the entries "a" and "b";
	 * an empty value leaves the current list unchanged.
	 */
	public void fetchLocalSearchKey() {
		
		String mHistorySearchkey = FsCache.getInstance().get(SEARCH_HISTORY_DATA);
		
		if (!Utils.isEmpty(mHistorySearchkey)) {
			mHistoryValueList.clear();
			String[] keys = mHistorySearchkey.split("\n");
			for (String mKey : keys) {
				mHistoryValueList.add(mKey);
			}
		}
	}

	@Override
	public void onSlideBack() {
		super.onSlideBack();
		
		// Hides the keyboard after the slide-back gesture has been handled by the base class.
		handler_hide_keyboard.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		System.gc();
	}
}
