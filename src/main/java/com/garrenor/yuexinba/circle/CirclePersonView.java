/*
 * Builds and drives one account's timeline screen: a pull-to-refresh list of feed items under a
 * header with avatar and nickname, a footer for paging, and a bottom comment bar with a paged
 * smiley picker. The constructor inflates and wires the views, and initData must follow once to
 * create the item list and adapter and start loading, first from DataCache and then from the
 * server. Network work runs on ThreadPoolUtils threads that post MessageInfo codes to uiHandler,
 * which merges the fetched pages into arrayData and refreshes the adapter. The flags loading,
 * freshing, hasData, upMore and downMore are read and written by both the pool threads and the UI
 * thread. Likes, deletes and comments change the local item at once and then call NewthingModel.
 */
package com.garrenor.yuexinba.circle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.DataManager;
import com.garrenor.data.NewThingGroup;
import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DataCache;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.CircularImageView;
import com.garrenor.ui.CommentPopupWindow;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.PullToRefreshBase;
import com.garrenor.ui.PullToRefreshListView;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.ui.SmileListWatcher;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CirclePersonView implements PullToRefreshBase.OnRefreshListener,
		AdapterView.OnItemClickListener {
	
	private View view;
	private ImageButton btnTop;
	// Listview组件
	private ListView mListView = null;
	private PullToRefreshListView pullToRefreshListview;
	
	/**
	 * Key for the DataCache entry holding this account's timeline; the constructor sets it to the
	 * account followed by "person_timeline", so each account keeps its own cached copy.
	 */
	private String cacheKey = "";
	
	// item数据
	private ArrayList<NewThingsItem> arrayData = null;
	/**
	 * Holds items parsed from DataCache on a pool thread until GET_DATA_SUC moves them to the head
	 * of arrayData on the UI thread; getFromCache replaces the reference instead of filling the
	 * existing list.
	 */
	private ArrayList<NewThingsItem> arrayData_temp = null;
	private CirclePersonAdapter adapter = null;

	// 标识是否在刷新中
	private boolean loading = false;
	// 标识是否有更多数据
	private boolean upMore = true;
	/**
	 * Enables paging down from the last item. It starts false and becomes true once a head refresh
	 * leaves at least 10 items; after that each getMoreData success sets it from the server's
	 * has-more answer. upMore, above it, is reset from the server on every head refresh.
	 */
	private boolean downMore = false;
	private boolean init = false;// listview只初始化一次
	/**
	 * Number of smiley pages, computed in initCommentView from smile_totalnum and numOfPage; it
	 * also sets how many indicator dots setCurPage draws.
	 */
	private int smile_page_count = 0;
	// 表情容器
	private ScrollLayout st_comment_smile;
	private int smile_totalnum = Config.smile_drawable_id.length;
	/**
	 * Smileys per page; the grids use 7 columns, so a full page is 3 rows. gridListener and
	 * getSimpleAdapter both use it to map between a page position and an index into Config's
	 * smiley arrays.
	 */
	private int numOfPage = 21;
	// 评论框
	private RelativeLayout layout_comment_bottom;
	private RelativeLayout layout_smile_pane;
	private LinearLayout layout_smile_bottom;
	private Button btn_smile, btn_ok; // 表情按钮,发送按钮
	private EditText et_comment_content;

	//该变量用户存放表情文本
	private ArrayList<String> smiles_array_str = null;
	//该变量用于存放表情id
	private ArrayList<Integer> smileids_array_int = null;
	/**
	 * Watches the comment box and is given the two smiley lists; its paused flag is raised around
	 * the text and input-type changes this class makes itself.
	 */
	private SmileListWatcher smileWatcher = null;

	private String account = null;
	private String nickname;
	private String avatarUrl;
	/**
	 * Avatar number, together with avatarUrl and nickname, is set by setNickname and copied into
	 * the UserInfo built when the header avatar is clicked.
	 */
	private int avatar;
	private boolean isAvatarClickable = false;//是否可点击头像，可点击的话进入个人信息页
	/**
	 * Turns a tap in one smiley grid into a global smiley index and inserts that smiley into the
	 * comment box.
	 */
	public GridView.OnItemClickListener gridListener = new GridView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int PageCurrent = st_comment_smile.getCurScreen();
			// Each page holds numOfPage smileys, so the global index is the position plus all
			// smileys on earlier pages: position 3 on page 2 gives 3 + 21 * 2 = 45.
			int gridID = position + numOfPage * PageCurrent;
			InsertSmile(Config.smile_drawable_id[gridID],
					Config.smile_mes_str[gridID]);
		}

	};
	/**
	 * Resolves the img tags built by InsertSmile: the src holds a drawable resource id written as
	 * a decimal number, and that drawable is loaded from the activity's resources.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if(source==null){
				drawable = null;
			}else{
				int id = Integer.parseInt(source);		
				drawable = mActivity.getResources().getDrawable(id);
				if(drawable==null){
					drawable = null;
				}else{
					// Draws the smiley at two thirds of its natural size; a 60 by 60 drawable gets
					// bounds of 40 by 40.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*2/3, drawable.getIntrinsicHeight()*2/3);
				}			
			}		
			return drawable;
		}
	};
	
	

	/**
	 * Message codes for uiHandler; the pool-thread loaders and the handler itself send them, and
	 * handleMessage switches on them.
	 */
	public class MessageInfo {
		public static final int HEADER_REFRESH = 0;
		public static final int FOOTER_REFRESH = 1;
		public static final int HEAD_NO_DATA = 2;
		public static final int HEAD_ERROR = 3;
		public static final int NET_ERROR = 4;
		public static final int HEAD_FADE = 5;

		public static final int GET_DATA_SUC = 6;
		public static final int FOOTER_NO_DATA = 7;
		public static final int FOOTER_ERROR = 8;
		public static final int FOOTER_FADE = 9;

		public static final int GET_DATA_ERROR = 10;
		public static final int SHOW_FULL_IMAGE = 11;
		public static final int GO_VIDEO_DETAIL = 12;
		public static final int MSG_SHOW_ROTATION_LOCK = 13;
		public static final int MSG_HIDE_ROTATION_LOCK = 14;
		public static final int MSG_PRE_LOAD_MORE_DATA = 15;
		public static final int MSG_DISMISS = 16;
	};

	private int lastVisibleIndex;// 最后一个视见的项目
	private int totalnum;// 加载的项目总数
	private LinearLayout mFooterLoadingLayout;// 上拉加载视图
	private ProgressBar mFooterProgressBar;// 上拉加载的进度条
	private TextView mFooterTextView;// 上拉加载文字

	private Activity mActivity;
	/**
	 * Bound to the thread that creates this object, and the only place where fetched pages are
	 * merged into arrayData. The delayed HEAD_FADE and FOOTER_FADE messages hide the notice and
	 * the footer one second after they were shown.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MessageInfo.HEADER_REFRESH:
				pullToRefreshListview.onRefreshComplete();
				mListView.setVisibility(View.INVISIBLE);
				// upMore was just set by getFreshData from the server's has-more flag, or forced
				// true on a first load; when set, the fetched page replaces the whole list instead
				// of being prepended. Example: with 15 items shown and 3 new, upMore false leaves
				// 18 items, upMore true leaves only the new page.
				if (upMore) {
					arrayData.clear();
				}
				// New items go at the head; each message carries its own page in msg.obj.
				arrayData.addAll(0, (ArrayList<NewThingsItem>) msg.obj);
				if (adapter != null) {
					// The adapter is told through setLoading whether the list is still empty.
					if(arrayData.size()>0){
						adapter.setLoading(false);
					}else{
						adapter.setLoading(true);
					}
					adapter.notifyDataSetChanged();
				}
				mListView.setVisibility(View.VISIBLE);
				// arg1 is the server's new-item count, set only when an incremental refresh finds
				// items; a first load leaves it 0, so no notice appears.
				int totalNum = msg.arg1;
				if (totalNum > 0) {
					notifyView.setVisibility(View.VISIBLE);
					notifyView.setText(totalNum + "条新动态");
					uiHandler.sendEmptyMessageDelayed(MessageInfo.HEAD_FADE,
							1000);
				}
				// After a replacing refresh, the page below the new last item is fetched ahead in
				// the background by preLoadMore.
				if (upMore) {
					preLoadMore();
				}
				// A full first page (10 items) enables paging down; getMoreData then sets it from
				// the server.
				if(arrayData.size()>=10){
					downMore = true;
				}
				break;

			// Appends a page fetched by getMoreData below the current items, hides the footer and
			// preloads the page after it.
			case MessageInfo.FOOTER_REFRESH:
				mListView.setVisibility(View.INVISIBLE);
				arrayData.addAll((ArrayList<NewThingsItem>) msg.obj);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				mListView.setVisibility(View.VISIBLE);
				setFootViewComplete();
				preLoadMore();
				break;

			// The refresh found nothing newer; the notice text stays for one second before
			// HEAD_FADE hides it.
			case MessageInfo.HEAD_NO_DATA:
				pullToRefreshListview.onRefreshComplete();
				notifyView.setVisibility(View.VISIBLE);
				notifyView.setText("暂无新动态");
				uiHandler.sendEmptyMessageDelayed(MessageInfo.HEAD_FADE, 1000);
				break;
			case MessageInfo.HEAD_ERROR:
				pullToRefreshListview.onRefreshComplete();
				notifyView.setVisibility(View.VISIBLE);
				notifyView.setText("刷新失败，请重试");
				uiHandler.sendEmptyMessageDelayed(MessageInfo.HEAD_FADE, 1000);
				break;
			case MessageInfo.FOOTER_NO_DATA:
				setFootViewLoadNoMore();
				uiHandler
						.sendEmptyMessageDelayed(MessageInfo.FOOTER_FADE, 1000);
				break;
			// The failure text stays in the footer for one second, then FOOTER_FADE hides the
			// footer.
			case MessageInfo.FOOTER_ERROR:
				setFootViewLoadFailed();
				uiHandler
						.sendEmptyMessageDelayed(MessageInfo.FOOTER_FADE, 1000);
				break;
			case MessageInfo.FOOTER_FADE:
				setFootViewComplete();
				break;
			case MessageInfo.HEAD_FADE:
				notifyView.setVisibility(View.GONE);
				break;
			// Cache path: items read by getFromCache are moved to the head of arrayData and the
			// temporary list is emptied. initData has already built an adapter, so the branch that
			// builds one and attaches its listeners only runs if adapter is null at that moment.
			case MessageInfo.GET_DATA_SUC:
				arrayData.addAll(0, arrayData_temp);
				arrayData_temp.clear();
				if (adapter == null) {
					adapter = new CirclePersonAdapter(mListView, arrayData, mActivity);
					if(arrayData.size()>0){
						adapter.setLoading(false);
					}else{
						adapter.setLoading(true);
					}
					mListView.setAdapter(adapter);
					adapter.setUserInfo(nickname,account);
					adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
					adapter.setOnReplyClickListener(onReplyClickListener);
					adapter.setOnDeleteListener(onDeleteListener);
					
				} else {
					if(arrayData.size()>0){
						adapter.setLoading(false);
					}else{
						adapter.setLoading(true);
					}
					adapter.notifyDataSetChanged();
				}	
				pullToRefreshListview.onRefreshComplete();
				preLoadMore();
				break;

			// A first load failed with nothing on screen: only the refresh spinner is stopped, and
			// no notice is shown.
			case MessageInfo.GET_DATA_ERROR:
				pullToRefreshListview.onRefreshComplete();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * True once items are shown or loaded from cache. It picks between the first-load and
	 * incremental branches of getFreshData and decides whether footer texts are shown at all.
	 */
	private boolean hasData = false;
	/**
	 * Keeps a single head refresh running at a time; set before the task is queued and cleared
	 * when the task ends.
	 */
	private boolean freshing = false;
	/**
	 * Deletion asks for confirmation in a bottom dialog, then removes the item locally and
	 * refreshes the list before calling NewthingModel.delFeed, so the row disappears without
	 * waiting for the server.
	 */
	private FeedOprateListener.OnDeleteListener onDeleteListener = new FeedOprateListener.OnDeleteListener(){
		@Override
		public void onClick(final NewThingsItem item) {
			MyDialogs.showBottomConfirmDlg(mActivity, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(item!=null&&arrayData!=null){
						arrayData.remove(item);
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
						NewthingModel.delFeed(item.getId());
					}
				}
			});
		}
	};
	/**
	 * Opens a popup with reply and like actions for a feed item; the popup is created on first use
	 * and reused afterwards.
	 */
	private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener = new FeedOprateListener.OnLikeReplyClickListener(){
		@Override
		public void onClick(View view,final NewThingsItem item) {
			if(mCommentPopupWindow ==null){
				mCommentPopupWindow = new CommentPopupWindow(mActivity);
			}
			// The like state is read when the popup opens, so the like action toggles from that
			// snapshot: a liked item is unliked, any other is liked.
			final boolean isliked = item.isLiked();
			mCommentPopupWindow.showPopupWindow(view,isliked,new CommentPopupWindow.OnFeedReplyCallBack() {
				@Override
				public void onFeedReply() {
					if(AppUtils.isLogined()){
						showCommentEdit(null);
						// Replying to the feed itself: postItem is the target and postReplyItem is
						// cleared, so btn_ok sends no receiver account.
						postItem = item;
						postReplyItem = null;
					}else{
						//未登录状态
						SwitchPage.goLoginActivity(mActivity);
					}
				}

				@Override
				public void onFeedLike() {
					if (!AppUtils.isLogined()) {
						SwitchPage.goLoginActivity(
								YueApplication.getTopActivity());
					} else {
						if(isliked){
							item.removeLike();
							NewthingModel.calcelLike(item.getId());
						}else{
							item.addLike();
							NewthingModel.addLike(item.getId());
						}
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	};
	private CommentPopupWindow mCommentPopupWindow;
	/**
	 * Reply to an existing reply: both the feed item and the reply are kept for btn_ok, and the
	 * editor opens with a hint naming the reply's sender. If the reply has no sender, the targets
	 * are still set but the editor stays closed.
	 */
	private FeedOprateListener.OnReplyClickListener onReplyClickListener = new FeedOprateListener.OnReplyClickListener(){
		@Override
		public void onClick(View view,final NewThingsItem item, final NewThingsItem.ReplyItem replyItem) {
			if (AppUtils.isLogined()) {
				postItem = item;
				postReplyItem = replyItem;
				if(replyItem!=null&&replyItem.sender!=null){
					String nickname = replyItem.sender.getNickname();
					showCommentEdit("回复"+nickname+":");
				}
			} else {
				SwitchPage.goLoginActivity(mActivity);
			}
		}
	};
	private TextView notifyView;
	/**
	 * Target of the next comment sent from btn_ok; postReplyItem, when set, makes that reply's
	 * sender the receiver.
	 */
	private NewThingsItem postItem = null;
	private NewThingsItem.ReplyItem postReplyItem = null;

	
	/**
	 * Builds every view at once; initData must be called afterwards before any data is loaded,
	 * since arrayData and the adapter are created there.
	 */
	public CirclePersonView(Activity mActivity,String account) {
		this.mActivity = mActivity;
		this.account = account;
		cacheKey = account+"person_timeline";
		initListView();
	}

	/**
	 * Runs its body only on the first call: creates the item lists and adapter, attaches the like,
	 * reply and delete listeners, and starts getFromCache. setNickname may run earlier, because
	 * the stored nickname is handed to the adapter here.
	 */
	public void initData() {
		if(!init){
			arrayData = new ArrayList<NewThingsItem>();
			arrayData_temp = new ArrayList<NewThingsItem>();
			adapter = new CirclePersonAdapter(mListView, arrayData, mActivity);
			adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
			adapter.setOnReplyClickListener(onReplyClickListener);
			adapter.setOnDeleteListener(onDeleteListener);
			adapter.setUserInfo(nickname,account);
			mListView.setAdapter(adapter);
			getFromCache();
			init = true;
		}
	}
	
	/**
	 * Id of the newest, first item, used as the anchor for an "up" fetch; "0" when the list is
	 * empty or that item has no id.
	 */
	private String getUpId(){
		String id = "0";
		if(arrayData!=null&&arrayData.size() > 0){
			NewThingsItem item = arrayData.get(0);
			if(item!=null&&!TextUtils.isEmpty(item.getId())){
				id = item.getId();
			}
		}
		return id;
	}
	
	/**
	 * Id of the oldest, last item, used as the anchor for a "down" fetch; when the list is empty
	 * or that item has no id it is Integer.MAX_VALUE, written as "2147483647".
	 */
	private String getDownId(){
		String id = String.valueOf(Integer.MAX_VALUE);
		if(arrayData!=null&&arrayData.size() > 0){
			NewThingsItem item = arrayData.get(arrayData.size()-1);
			if(item!=null&&!TextUtils.isEmpty(item.getId())){
				id = item.getId();
			}
		}
		return id;
	}

	/**
	 * Inflates the screen, the header with avatar and nickname, and the paging footer, then wires
	 * touch, scroll and click handlers before setting up the comment bar.
	 */
	private void initListView() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		view = inflater.inflate(R.layout.activity_new_things_list, null);

		View headerView = inflater.inflate(R.layout.layout_new_thing_header, null);
		avatarIv = (CircularImageView)headerView.findViewById(R.id.iv_account);
		nickNameTv = (TextView)headerView.findViewById(R.id.tv_user_name);
		notifyView = (TextView)view.findViewById(R.id.notify_view);
		pullToRefreshListview = (PullToRefreshListView) view.findViewById(R.id.layout_list);
		pullToRefreshListview.setOnRefreshListener(this);
		mListView = pullToRefreshListview.getRefreshableView();
		mListView.setSelector(R.drawable.white);
		mListView.setDivider(null);
		mListView.setWillNotCacheDrawing(true);
		mListView.setCacheColorHint(mActivity.getResources().getColor(R.color.transparent));

		mFooterLoadingLayout = (LinearLayout) LayoutInflater.from(mActivity)
				.inflate(R.layout.refresh_list_footer, null);

		mFooterProgressBar = (ProgressBar) mFooterLoadingLayout
				.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView) mFooterLoadingLayout
				.findViewById(R.id.refresh_list_footer_text);
		// Header and footer are added as non-selectable rows, and both count in the totals the
		// scroll listener compares.
		mListView.addHeaderView(headerView, null, false);
		mListView.addFooterView(mFooterLoadingLayout, null, false);
		setFootViewComplete();

		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// 触屏时隐藏软键盘
				if(arg1.getAction()==MotionEvent.ACTION_DOWN){
					hideCommentEdit();	
				}
				// Returning false lets the list still handle the touch and scroll; a press only
				// closes the comment bar.
				return false;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// totalItemCount counts header and footer rows too, so the test holds when the
				// last row is on screen. Example: with 12 rows in all, showing 7 rows from index 5
				// gives 5 + 7 = 12, and paging starts if downMore is set and nothing is loading.
				if (lastVisibleIndex == totalnum && !loading) {
					if (downMore) {
						loadMore();
					} else {
						setFootViewComplete();
					}
				}
				// The back-to-top button is shown only while scrolling is idle, state 0.
				if (scrollState == 0) {
					btnTop.setVisibility(View.VISIBLE);
				} else {
					btnTop.setVisibility(View.INVISIBLE);
				}
				// Every scroll state change closes the comment bar, and the adapter receives the
				// same scroll events.
				hideCommentEdit();
				if (adapter != null) {
					adapter.onScrollListener.onScrollStateChanged(view,
							scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
				totalnum = totalItemCount;
				if (adapter != null) {
					adapter.onScrollListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
				// Once the list is scrolled past its first two rows the background turns solid
				// white; near the top it stays transparent.
				if (firstVisibleItem > 1) {
					mListView.setBackgroundColor(mActivity.getResources().getColor(R.color.white_full));
				} else {
					mListView.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
				}
			}
		});
		// Opens the person's info page only when setNickname allowed it, passing the account and
		// the profile fields it stored.
		avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isAvatarClickable){
					UserInfo info = new UserInfo();
					info.setAccount(CirclePersonView.this.account);
					info.setAvatar(avatar+"");
					info.setAvatar_url(CirclePersonView.this.avatarUrl);
					info.setNickname(CirclePersonView.this.nickname);
					SwitchPage.gotoPersonInfo(mActivity,info,true);
				}
			}
		});

		btnTop = (ImageButton) view.findViewById(R.id.btn_up_top);
		btnTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					mListView.setSelection(0);
				} catch (Exception e) {
				}
			}
		});

		initCommentView();
	}

	/**
	 * Sets up the comment bar: the smiley pager with one grid per page, its page dots, the text
	 * box, the smiley toggle and the send button.
	 */
	private void initCommentView(){
		layout_comment_bottom = (RelativeLayout) view
				.findViewById(R.id.layout_comment_bottom);
		btn_smile = (Button) view.findViewById(R.id.btn_comment_smile);
		btn_ok = (Button) view.findViewById(R.id.btn_comment_ok);
		et_comment_content = (EditText) view.findViewById(R.id.et_comment_content);
		layout_smile_pane = (RelativeLayout) view
				.findViewById(R.id.layout_comment_smile_panel);
		st_comment_smile = (ScrollLayout) view
				.findViewById(R.id.st_comment_smile);
		layout_smile_bottom = (LinearLayout) view
				.findViewById(R.id.layout_smile_bottom);

		smiles_array_str = new ArrayList<String>();
		smileids_array_int = new ArrayList<Integer>();
		smileWatcher = new SmileListWatcher(smiles_array_str, smileids_array_int);
		et_comment_content.addTextChangedListener(smileWatcher);
		// 有几页是整除关系走完页数走掉余数的页加一
		smile_page_count = (int) Math.ceil(smile_totalnum
				/ ((double) numOfPage));
		// smile_page_count rounds up so a partial last page gets its own grid; with 50 smileys and
		// 21 per page that is 3 pages, the last holding 8.
		for (int i = 0; i < smile_page_count; i++) {
			GridView gridView = new GridView(mActivity);

			// getSimpleAdapter counts pages from 1, hence i + 1.
			SimpleAdapter adapter = getSimpleAdapter(i + 1);
			gridView.setAdapter(adapter);
			gridView.setNumColumns(7);
			gridView.setHorizontalSpacing(8);
			gridView.setVerticalSpacing(10);
			gridView.setSelector(R.drawable.layout_bage_bg);
			gridView.setOnItemClickListener(gridListener);
			st_comment_smile.addView(gridView);
		}

		st_comment_smile.setPageListener(new ScrollLayout.PageListener() {

			@Override
			public void page(int page) {
				setCurPage(page);
			}
		});
		setCurPage(0);

		et_comment_content.setHint("发表评论");
		// The box starts with no input type, so a press does not bring up a keyboard by itself;
		// the touch listener below switches it to multi-line text.
		et_comment_content.setInputType(InputType.TYPE_NULL);
		et_comment_content.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				smileWatcher.paused = true;
				et_comment_content.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				smileWatcher.paused = false;
				et_comment_content.onTouchEvent(event);
				// The event is handed to the box by hand and then reported as consumed.
				return true;
			}
		});

		btn_smile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the smiley panel and swaps the button icon between its open and close
				// images.
				if (layout_smile_pane.getVisibility() == View.VISIBLE) {
					layout_smile_pane.setVisibility(View.GONE);
					btn_smile.setBackgroundResource(R.drawable.smile_open_btn);
				} else if (layout_smile_pane.getVisibility() == View.GONE) {
					layout_smile_pane.setVisibility(View.VISIBLE);
					btn_smile.setBackgroundResource(R.drawable.smile_close_btn);
				}
			}
		});

		// Sends the comment: rebuilds plain text with smiley codes, adds the reply to the target
		// item at once, and posts it to the server.
		btn_ok.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 处理信息
						String content_str = et_comment_content.getText().toString();

						String message_send_str = "";
						int index = 0; // 该下标指向smiles_str中正在替换的对象
						// Each U+FFFC placeholder is replaced by the next stored smiley text, in
						// order. Example: "hi", one placeholder and "!" with stored text S give
						// "hiS!". Placeholders beyond the stored list are dropped.
						for (int i = 0; i < content_str.length(); i++) {
							if (content_str.charAt(i) == '\uFFFC') // EditText中的表情图片用'\uFFFC'来代替的
							{
								if (index < smiles_array_str.size()) {
									message_send_str = message_send_str
											+ smiles_array_str.get(index);
									index++;
								}
							} else {
								message_send_str = message_send_str
										+ content_str.charAt(i);
							}
						}
						
						// An empty message sends nothing; otherwise the box is cleared, whether or
						// not a target item is set.
						if(!TextUtils.isEmpty(message_send_str)){
							et_comment_content.setText("");
							if(postItem != null){
								final NewThingsItem.ReplyItem item = new NewThingsItem.ReplyItem();
								UserInfo sender = new UserInfo();
								sender.setAccount(AppUtils.getAccount());
								sender.setNickname(AppUtils.getNickName());
								sender.setAvatar_url(AppUtils.getAvatarUrl());
								item.sender = sender;
								String toAccount = null;
								// When replying to a reply, its sender becomes both the receiver
								// and toAccount; for a comment on the feed both stay null.
								if(postReplyItem!=null){
									UserInfo recever = postReplyItem.sender;
									item.receiver = recever;
									toAccount = recever.getAccount();
								}
								item.content = message_send_str;
								// 1: 发送中, 2: 已发送, 3: 发送失败
								item.state = 1;
								item.buildRichContent();
								// The reply shows at once with state 1, before the server answers;
								// the callback later sets 2 or 3 and refreshes the list.
								postItem.addReplyItem(item);
								NewthingModel.postComment(postItem.getId(),
										toAccount, message_send_str, new NewthingModel.OnCommentReplyListener(){

											@Override
											public void onSuc() {
												item.state = 2;
												if(adapter!=null){
													adapter.notifyDataSetChanged();
												}
											}

											@Override
											public void onFail() {
												item.state = 3;
												if(adapter!=null){
													adapter.notifyDataSetChanged();
												}
											}
										});
								if(adapter!=null){
									adapter.notifyDataSetChanged();
								}
								// The bar closes 200 ms later, after the list has been refreshed.
								uiHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										hideCommentEdit();
									}
								}, 200);
							}
						}
						
					}
				});
	}
	
	/**
	 * Builds the adapter for one page, counted from 1. Example with 50 smileys: page 3 starts at
	 * 42, its end 62 is clamped to 49, so it shows 8 images.
	 */
	private SimpleAdapter getSimpleAdapter(int pageid) {
		int start = (pageid - 1) * numOfPage;
		int end = start + numOfPage - 1;
		if (end > smile_totalnum - 1) {
			end = smile_totalnum - 1;
		}
		List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
		for (int i = start; i <= end; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Only GRID_VIEW_IMG is bound to the item layout.
			map.put("GRID_VIEW_ID", i + 1);
			map.put("GRID_VIEW_IMG", Config.smile_drawable_id[i]);
			grid.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(mActivity, grid,
				R.layout.grid_img_item, new String[] { "GRID_VIEW_IMG" },
				new int[] { R.id.gird_item_img });
		return adapter;
	}

	/**
	 * Appends a smiley by rebuilding the whole box as HTML: each existing placeholder becomes an
	 * img tag with its stored id and the new one goes at the end, so Html.fromHtml with
	 * imageGetter redraws every smiley as an image.
	 */
	public void InsertSmile(int id, String smile) {
		String display_str = ""; // 填出表情图的字符串(可含有文字)
		// Angle brackets typed by the user are escaped so they stay text rather than being parsed
		// as tags.
		String content_tv = et_comment_content.getText().toString()
				.replaceAll("<", "&lt;").replaceAll(">", "&gt;"); // 输入框填出内容
		
		int index = 0; // 该下标指向smiles_str中正在替换的对象

		// Html.fromHtml puts a U+FFFC character under each image, which is how earlier smileys are
		// found; index walks smileids_array_int in step with them.
		for (int i = 0; i < content_tv.length(); i++) {
			if (content_tv.charAt(i) == '\uFFFC') // EditText中的表情图片用'\uFFFC'来代替的
			{
				display_str = display_str + "<img src='"
						+ smileids_array_int.get(index) + "'/>";
				index++;
			} else {
				display_str = display_str + content_tv.charAt(i);
			}
		}
		//在末尾添加表情
		int current = index;
		
		// index now counts the smileys already in the box, so the new text and id are inserted at
		// that position in both lists, keeping them aligned with the placeholders' order.
		display_str = display_str + "<img src='" + id + "'/>";
		// 添加在smiles_str中
		smiles_array_str.add(current, smile);
		smileids_array_int.add(current,id);
		smileWatcher.paused = true;
		et_comment_content.setText(Html.fromHtml(display_str, imageGetter, null));
		smileWatcher.paused = false;
		// The cursor moves to the end, after the smiley just added.
		et_comment_content.setSelection(et_comment_content.getText().toString()
				.length());
	}

	/**
	 * Redraws the page dots: one per smiley page, with the dot whose index equals page
	 * highlighted. Called on every page change and once with 0 at setup.
	 */
	public void setCurPage(int page) {
		layout_smile_bottom.removeAllViews();

		for (int i = 0; i < smile_page_count; i++) {
			ImageView imgCur = new ImageView(mActivity);
			imgCur.setBackgroundResource(R.drawable.bg_img_item);
			imgCur.setId(i);
			if (imgCur.getId() == page) {
				imgCur.setBackgroundResource(R.drawable.bg_img_item_true);
			}
			layout_smile_bottom.addView(imgCur);
		}
	}
	
	/**
	 * A pull-down asks the server for items newer than the current first item.
	 */
	@Override
	public void onHeaderRefresh() {
		getFreshData(getUpId());
	}

	/**
	 * onRefresh, onFooterRefresh and onItemClick do nothing; paging down is driven by the scroll
	 * listener instead.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onFooterRefresh() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}


	public View getView() {
		return view;
	}

	/**
	 * Starts a page-down fetch unless one is running or downMore is off; loading is set here and
	 * cleared by getMoreData on its pool thread.
	 */
	private void loadMore() {
		if (!loading && downMore) {
			loading = true;
			setFootViewLoading();
			getMoreData(getDownId());
		}
	}
	
	/**
	 * Tapping the tab again refreshes when already at the top, otherwise scrolls to the top.
	 */
	public void onTabClick(){
		if(mListView.getFirstVisiblePosition()==0){
			pullToRefreshListview.pullDownToRefresh();
		}else{
			mListView.setSelection(0);
		}	
	}

	/**
	 * Reads the cached timeline on a pool thread. If it held items, they are shown via
	 * GET_DATA_SUC and 200 ms later a reload from the server starts; otherwise the server is asked
	 * straight away. A cache value that fails to parse is ignored.
	 */
	private void getFromCache() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String result = DataCache.getInstance().get(cacheKey);
				try {
					if(!TextUtils.isEmpty(result)){
						JSONArray jsonArray = new JSONArray(result);
						arrayData_temp = DataManager.parseItemList(jsonArray);
						if(arrayData_temp!=null&&arrayData_temp.size()>0){
							hasData = true;
						}
					}
				} catch (JSONException e) { }
				if (hasData) {//从缓存中初始化数据
					uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_SUC);
					// The reload runs getFreshData with "0" after hasData is reset, so it takes
					// the first-load branch: upMore is forced true and HEADER_REFRESH clears the
					// cached items before adding the server's page.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							hasData = false;//再刷新一次，把缓存覆盖
							getFreshData("0");
						}
					}, 200);
					//延迟200ms，显示刷新状态
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pullToRefreshListview.setRefreshing();
						}
					}, 200);
				} else {
					getFreshData("0");
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pullToRefreshListview.setRefreshing();
						}
					}, 0);
				}
			}
		});
	}

	/**
	 * Fetches the "up" page for upId on a pool thread and reports through uiHandler. With hasData
	 * set, new items give HEADER_REFRESH with their count, none give HEAD_NO_DATA and errors
	 * HEAD_ERROR; without it, a success is a first load and errors give GET_DATA_ERROR.
	 */
	private void getFreshData(final String upId) {
		if(!freshing){
			// Set before queueing, so a second call made before the task starts is ignored as
			// well.
			freshing = true;
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					freshing = true;
					String result = HttpRequest
							.getResultForHttpGet(
									UrlBuilder.getPersonTimeLineUrl(upId,"up",account),3);
					NewThingGroup essayGroup = DataManager
							.parseNewThingsGroup(result);
					int errCode = essayGroup.getErrCode();
					// upMore is taken from the server on every reply, errors included, and the
					// handler reads it when HEADER_REFRESH arrives.
					upMore = essayGroup.isHasMore();
					if (errCode == 0) {
						if(hasData){
							int newCount = essayGroup.getNewCount();
							if(newCount>0){
								Message msg = uiHandler
										.obtainMessage(MessageInfo.HEADER_REFRESH, essayGroup.getDataList());
								msg.arg1 = newCount;
								msg.sendToTarget();
							}else{
								uiHandler.sendEmptyMessage(MessageInfo.HEAD_NO_DATA);//没有新动态
							}
						}else{
							// First load: hasData is set and upMore forced true, so the handler
							// replaces the list instead of prepending.
							hasData = true;
							upMore = true;
							Message msg = uiHandler.obtainMessage(MessageInfo.HEADER_REFRESH, essayGroup.getDataList());
							msg.sendToTarget();
						}
					} else { // 刷新失败
						if(hasData){
							uiHandler.sendEmptyMessage(MessageInfo.HEAD_ERROR);
						}else{
							uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_ERROR);
						}
					}
					// Whatever the server marks for caching is stored under cacheKey, the key the
					// next getFromCache reads.
					if (!TextUtils.isEmpty(essayGroup.getNeedCacheData())) {
						DataCache.getInstance().put(cacheKey, essayGroup.getNeedCacheData());
					}
					freshing = false;
				}
			});
		}
	}
	
	/**
	 * Fetches the page below the last item ahead of need without touching the list: a successful
	 * reply is stored in FsCache keyed by its URL, the same URL getMoreData builds while the last
	 * item is unchanged.
	 */
	private void preLoadMore(){
		if (!loading && downMore) {
			loading = true;
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					loading = true;
					String url = UrlBuilder.getPersonTimeLineUrl(getDownId(),"down",account);
					String result = HttpRequest.getResultForHttpGet(url,2);
					NewThingGroup essayGroup = DataManager.parseNewThingsGroup(result);
					int errCode = essayGroup.getErrCode();
					if (errCode == 0) {
						FsCache.getInstance().put(url, result);
					}
					if (!TextUtils.isEmpty(essayGroup.getNeedCacheData())) {
						DataCache.getInstance().put(cacheKey, essayGroup.getNeedCacheData());
					}
					loading = false;
				}
			});
		}
	}

	/**
	 * Runs on the pool. The page is handed to the UI thread in FOOTER_REFRESH's msg.obj, and that
	 * handler appends it and then preloads the following page.
	 */
	private void getMoreData(final String downId) {
		ThreadPoolUtils.execute(new Runnable() {
					@Override
					public void run() {
						loading = true;
						// Built the same way as in preLoadMore, so a preloaded reply for this
						// anchor shares its key.
						String url = UrlBuilder.getPersonTimeLineUrl(downId,"down",account);
						String result = HttpRequest.fetchFromUrl(url,3,FsCache.CACHE_EXPIRE_TIME_10MINUTE,false,null);
						NewThingGroup essayGroup = DataManager.parseNewThingsGroup(result);
						int errCode = essayGroup.getErrCode();
						if (errCode == 0) {
							uiHandler.obtainMessage(MessageInfo.FOOTER_REFRESH, essayGroup.getDataList()).sendToTarget();
							// downMore is updated after the page is posted, from the server's
							// has-more flag; once false, the scroll listener only hides the
							// footer.
							downMore = essayGroup.isHasMore();
							FsCache.getInstance().put(url, result);
						} else {// 加载失败
							uiHandler.sendEmptyMessage(MessageInfo.FOOTER_ERROR);
						}
						loading = false;
					}
				});
	}

	/**
	 * This and the two texts below appear only when hasData is set; before any data the footer
	 * shows a blank line.
	 */
	private void setFootViewLoading() {
		if (mFooterLoadingLayout != null)
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		if (mFooterProgressBar != null)
			mFooterProgressBar.setVisibility(View.VISIBLE);
		if (mFooterTextView != null) {
			if(hasData){
				mFooterTextView.setText(R.string.loading);
			}else{
				mFooterTextView.setText("");
			}		
		}
	}

	private void setFootViewLoadFailed() {
		if (mFooterLoadingLayout != null)
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		if (mFooterProgressBar != null)
			mFooterProgressBar.setVisibility(View.GONE);
		if (mFooterTextView != null) {
			if(hasData){
				mFooterTextView.setText(R.string.load_data_error);
			}else{
				mFooterTextView.setText("");
			}	
		}
	}

	private void setFootViewLoadNoMore() {
		if (mFooterLoadingLayout != null)
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		if (mFooterProgressBar != null)
			mFooterProgressBar.setVisibility(View.GONE);
		if (mFooterTextView != null) {
			if(hasData){
				mFooterTextView.setText(R.string.no_more_data);
			}else{
				mFooterTextView.setText("");
			}	
		}
	}

	/**
	 * Hides the footer; used after each page and as the fade after a failure text.
	 */
	private void setFootViewComplete() {
		if (mFooterLoadingLayout != null)
			mFooterLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Clears the items and drops every pending uiHandler message and runnable, including delayed
	 * fades and the cache-to-server reload.
	 */
	public void destroy() {
		if (arrayData != null) {
			arrayData.clear();
		}
		uiHandler.removeCallbacksAndMessages(null);
	}
	
	private CircularImageView avatarIv;
	private TextView nickNameTv;
	/**
	 * Only the header image changes; the fields used by the avatar click come from setNickname.
	 */
	public void setAvatar(Bitmap bitmap){
		if(avatarIv!=null){
			avatarIv.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Updates the header name and stores the profile used when the avatar is clicked; the adapter
	 * gets the nickname now if it exists, otherwise initData passes it on.
	 */
	public void setNickname(String nickname,int avatar,String avatarUrl,boolean isAvatarClickable) {
		if(nickNameTv!=null)
		nickNameTv.setText(nickname);
		this.nickname = nickname;
		this.avatar = avatar;
		this.avatarUrl = avatarUrl;
		this.isAvatarClickable = isAvatarClickable;
		if (adapter != null) {
			adapter.setUserInfo(nickname,account);
		}
	}

	/**
	 * Shows the comment bar with the given hint or the default string, then 150 ms later focuses
	 * the box and forces the soft keyboard open.
	 */
	private void showCommentEdit(String hint) {
		if(TextUtils.isEmpty(hint)){
			et_comment_content.setHint(R.string.publishcomment);
		}else{
			et_comment_content.setHint(hint);
		}
		layout_comment_bottom.setVisibility(View.VISIBLE);
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				et_comment_content.requestFocus();
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_comment_content,
						InputMethodManager.SHOW_FORCED);
			}
		},150);	
	}

	/**
	 * Closes the smiley panel at once, then 100 ms later hides the keyboard and makes the bar
	 * invisible; INVISIBLE keeps its space in the layout.
	 */
	private void hideCommentEdit() {
		layout_smile_pane.setVisibility(View.GONE);
		btn_smile.setBackgroundResource(R.drawable.smile_open_btn);
		et_comment_content.clearFocus();
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						et_comment_content.getWindowToken(), 0);
				layout_comment_bottom.setVisibility(View.INVISIBLE);
			}
		}, 100);	
	}
}
