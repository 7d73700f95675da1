/*
 * Builds and runs a pull-to-refresh feed screen, with a user header, a loading footer and a
 * comment bar that has an emoticon pager. After initData, the list is filled first from a cached
 * JSON feed. It then fetches newer items ("up", from the first item's id) on pull-down, and older
 * ones ("down", from the last item's id) when the user scrolls to the end. Network calls run on
 * ThreadPoolUtils workers, which post MessageInfo codes to uiHandler; uiHandler changes arrayData
 * and the adapter on the UI thread. Emoticons are shown as inline images in the input, kept in two
 * parallel lists, and turned back into their text codes when a reply is sent. destroy saves the
 * newest id and drops any pending messages and delayed tasks.
 */
package com.garrenor.yuexinba;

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
import com.garrenor.image.utils.ImageDownLoader;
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
import com.garrenor.yuexinba.circle.CircleMesItem;
import com.garrenor.yuexinba.circle.CircleMsgManager;
import com.garrenor.yuexinba.circle.FeedOprateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class NewThingsListView implements PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * DataCache key for the last feed JSON that the refresh and preload workers store;
     * getFromCache reads it so something can be shown before the network answers.
     */
    private String cacheKey = "new_thing_cache_key";
    /**
     * List backing the adapter, newest first: getUpId reads index 0 and getDownId reads the last
     * index. It is created in initData, so it stays null until that is called.
     */
    private ArrayList<NewThingsItem> arrayData = null;
    /**
     * Written by the cache worker thread, then prepended to arrayData and emptied by the
     * GET_DATA_SUC case on the UI thread.
     */
    private ArrayList<NewThingsItem> arrayData_temp = null;

    private NewThingsBaseAdapter adapter = null;
    private ListView mListView;
    /**
     * Set in onScroll. When first visible plus visible count equals the total, the footer row is
     * on screen: for example, first 8, visible 4, total 12 gives 12 == 12, which makes
     * onScrollStateChanged try loadMore.
     */
    private int lastVisibleIndex, totalnum;
    private ImageButton btnTop;

    private TextView nickNameTv;
    private CircularImageView avatarIv;

    private View view;

    private Activity mActivity;
    private  PullToRefreshListView pullToRefreshListview;
    private TextView notifyView;

    /**
     * True while a next-page or preload request is running, so reaching the end again does not
     * start a second request; the worker clears it when it finishes.
     */
    private boolean loading = false;
    /**
     * Has-more flag from the latest refresh response. In HEADER_REFRESH, true replaces the whole
     * list instead of prepending to it, and also starts a preload of the next page.
     */
    private boolean upMore = true;
    /**
     * Has-more flag from the latest next-page response; once it is false, reaching the end only
     * hides the footer.
     */
    private boolean downMore = true;

    /**
     * Makes initData run its setup only once.
     */
    private boolean init = false;
    private RelativeLayout layout_comment_bottom;
    private Button btn_smile;
    private EditText et_comment_content;
    private RelativeLayout layout_smile_pane;
    private ScrollLayout st_comment_smile;
    private LinearLayout layout_smile_bottom;
    private Button btn_ok;

    /**
     * Emoticon pager settings: the total comes from the Config drawable table, and each page holds
     * 21 (7 columns, 3 rows). The page count is computed in initCommentView.
     */
    private int smile_page_count = 0;
    private int smile_totalnum = Config.smile_drawable_id.length;
    private int numOfPage = 21;

    /**
     * Parallel lists with one entry for each emoticon placeholder in the input, in text order: the
     * text code that gets sent, and the drawable id used to redraw it. Both are shared with
     * smileWatcher, which is paused whenever this code rewrites the text.
     */
    private ArrayList<String> smiles_array_str = null;
    private ArrayList<Integer> smileids_array_int = null;
    private SmileListWatcher smileWatcher = null;

    /**
     * Only hides the unread banner, when the count drops to zero or below; updateMsgTips is what
     * shows it. Registered only when the user is logged in.
     */
    private CircleMsgManager.OnMsgReceivedListener onMsgReceivedListener = new CircleMsgManager.OnMsgReceivedListener() {
        @Override
        public void onReceived(int totalUnReadNum) {
            if (totalUnReadNum <= 0) {
                RelativeLayout layoutMsgTips = (RelativeLayout) view.findViewById(R.id.layout_msg_tips);
                layoutMsgTips.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the whole view tree at once but loads no data; the caller must call initData for
     * that. The static publish hook makes a successful new post trigger a pull-down refresh here,
     * and destroy clears it.
     */
    public NewThingsListView(Activity activity) {
        this.mActivity = activity;
        initListView();

        NewThingsPublish.onNewThingPublishListener = new NewThingsPublish.OnNewThingPublishListener() {
            @Override
            public void onSuc() {
                pullToRefreshListview.pullDownToRefresh();
            }
        };
    }

    /**
     * On the first call, creates the lists and adapter, wires the delete, like/reply and reply
     * callbacks, attaches the adapter and starts the cache load. Later calls do nothing.
     */
    public void initData() {
        if (!init) {
            arrayData = new ArrayList<NewThingsItem>();
            arrayData_temp = new ArrayList<NewThingsItem>();
            adapter = new NewThingsBaseAdapter(mListView, arrayData, mActivity);
            adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
            adapter.setOnReplyClickListener(onReplyClickListener);
            adapter.setOnDeleteListener(onDeleteListener);

            mListView.setAdapter(adapter);
            getFromCache();

            init = true;
        }
    }

    /**
     * Id of the newest item, used as the lower bound for "up" requests. It falls back to "0" when
     * the list is empty or the first item has no id; getFromCache also passes "0" directly to ask
     * for a full latest page.
     */
    private String getUpId() {
        String id = "0";
        if (arrayData != null && arrayData.size() > 0) {
            NewThingsItem item = arrayData.get(0);
            if (item != null && !TextUtils.isEmpty(item.getId())) {
                id = item.getId();
            }
        }
        return id;
    }

    /**
     * Id of the oldest item, used as the bound for "down" requests. It falls back to
     * Integer.MAX_VALUE as text when there is nothing to page from.
     */
    private String getDownId() {
        String id = String.valueOf(Integer.MAX_VALUE);
        if (arrayData != null && arrayData.size() > 0) {
            NewThingsItem item = arrayData.get(arrayData.size() - 1);
            if (item != null && !TextUtils.isEmpty(item.getId())) {
                id = item.getId();
            }
        }
        return id;
    }

    /**
     * Inflates the screen and header, gets the inner ListView from the pull-to-refresh wrapper,
     * adds the header and footer, then wires the touch, scroll and back-to-top handling, the
     * unread banner and the comment bar.
     */
    private void initListView() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        view = inflater.inflate(R.layout.activity_new_things_list, null);
        View headerView = inflater.inflate(R.layout.layout_new_thing_header, null);
        avatarIv = (CircularImageView) headerView.findViewById(R.id.iv_account);
        avatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isLogined()) {
                    SwitchPage.goPersonTimeLine(mActivity,
                            AppUtils.getAccount(),
                            AppUtils.getNickName(),
                            AppUtils.getAvatarType(),
                            AppUtils.getAvatarUrl(),
                            true);
                } else {
                    SwitchPage.goLoginActivity(mActivity);
                }
            }
        });

        nickNameTv = (TextView) headerView.findViewById(R.id.tv_user_name);
        notifyView = (TextView) view.findViewById(R.id.notify_view);

        pullToRefreshListview = (PullToRefreshListView) view.findViewById(R.id.layout_list);
        pullToRefreshListview.setOnRefreshListener(this);

        mListView = pullToRefreshListview.getRefreshableView();
        mListView.setSelector(R.drawable.layout_none_normal);
        mListView.setDivider(null);

        // The footer must exist before setFootViewComplete runs below, because that method hides
        // it until a next-page load starts.
        mFooterLoadingLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.refresh_list_footer,
                null);
        mFooterProgressBar = (ProgressBar) mFooterLoadingLayout.findViewById(R.id.refresh_list_footer_progressbar);
        mFooterTextView = (TextView) mFooterLoadingLayout.findViewById(R.id.refresh_list_footer_text);

        // The header and footer are added as non-selectable rows. Their positions count in the
        // scroll indices, so the footer being visible is what makes lastVisibleIndex reach
        // totalnum.
        mListView.addHeaderView(headerView, null, false);
        mListView.addFooterView(mFooterLoadingLayout, null, false);
        setFootViewComplete();

        // Returns false so the list still scrolls; a touch-down only closes the comment bar and
        // keyboard.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideCommentEdit();
                }
                return false;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // This runs on every scroll state change, including when a fling starts, so
                // reaching the end with downMore still true begins loading before the list
                // settles.
                if (lastVisibleIndex == totalnum) {
                    if (!loading) {
                        if (downMore) {
                            loadMore();
                        } else {
                            setFootViewComplete();
                        }
                    }
                }

                // The back-to-top button shows only while the list is idle.
                if (scrollState == SCROLL_STATE_IDLE) {
                    btnTop.setVisibility(View.VISIBLE);
                } else {
                    btnTop.setVisibility(View.INVISIBLE);
                }
                
                hideCommentEdit();
                
                // Passes the same events on to the adapter's own scroll listener, so it stays in
                // step with the list.
                if (adapter != null) {
                    adapter.onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
                totalnum = totalItemCount;

                if (adapter != null) {
                    adapter.onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // Once the first visible position is above 1, the list gets an opaque white
                // background; near the top it stays transparent over the header.
                if (firstVisibleItem > 1) {
                    mListView.setBackgroundColor(mActivity.getResources().getColor(R.color.white_full));
                } else {
                    mListView.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                }
            }
        });

        btnTop = (ImageButton) view.findViewById(R.id.btn_up_top);
        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from jumping to the top is swallowed, so a tap can never crash the
                // screen.
                try {
                    mListView.setSelection(0);
                } catch (Exception e) {
                }
            }
        });

        updateMsgTips();
        
        initCommentView();
    }
    /**
     * Does nothing for guests. Otherwise, it asks CircleMsgManager for the latest feed message: a
     * count above zero shows the banner with that count and the sender's avatar and opens the
     * message list on tap, and a zero count hides it. It then registers onMsgReceivedListener for
     * later count changes.
     */
    private void updateMsgTips(){
        if (AppUtils.isLogined()) {
            final RelativeLayout layoutMsgTips = (RelativeLayout) view.findViewById(R.id.layout_msg_tips);
            final TextView tvMsgNum = (TextView) layoutMsgTips.findViewById(R.id.tv_msg_num);
            final CircularImageView msgAvatar = (CircularImageView) layoutMsgTips.findViewById(R.id.iv_msg_logo);

            CircleMsgManager.getInstance().queryLastFeed(new CircleMsgManager.OnQueryLastFeedListener() {
                @Override
                public void OnResult(int total, CircleMesItem item) {
                    if (total > 0) {
                        if (item != null && !TextUtils.isEmpty(item.avatar)) {
                            // The avatar is either an http URL loaded remotely, or a numeric index
                            // into the built-in Config.avatar_icon table.
                            if (item.avatar.startsWith("http")) {
                                ImageDownLoader.loadImage(item.avatar, msgAvatar, 0);
                            } else {
                                try {
                                    int index = Integer.parseInt(item.avatar);
                                    // Out-of-range indexes fall back to icon 0: with 5 icons, "7"
                                    // or "-1" both show icon 0. Anything that is not a number is
                                    // caught below and leaves the image unchanged.
                                    if (index >= Config.avatar_icon.length || index < 0) {
                                        index = 0;
                                    }
                                    msgAvatar.setImageBitmap(ImageDownLoader.getInstance().loadImage(
                                            Config.avatar_icon[index]));
                                } catch (Throwable e) {

                                }
                            }
                        }
                        tvMsgNum.setText(total + "条新消息");
                        layoutMsgTips.setVisibility(View.VISIBLE);
                        layoutMsgTips.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SwitchPage.goCircleMsgListActivity(mActivity);
                            }
                        });
                    } else {
                        layoutMsgTips.setVisibility(View.GONE);
                    }
                }
            });

            CircleMsgManager.getInstance().register(onMsgReceivedListener);
        }
    }

    /**
     * Finds the comment bar views, attaches smileWatcher to the input, builds one emoticon
     * GridView page for each block of 21, and sets up the page dots, the keyboard-on-touch
     * behaviour, the panel toggle and sending.
     */
    private void initCommentView() {

        layout_comment_bottom = (RelativeLayout) view.findViewById(R.id.layout_comment_bottom);
        btn_smile = (Button) view.findViewById(R.id.btn_comment_smile);
        btn_ok = (Button) view.findViewById(R.id.btn_comment_ok);
        et_comment_content = (EditText) view.findViewById(R.id.et_comment_content);
        layout_smile_pane = (RelativeLayout) view.findViewById(R.id.layout_comment_smile_panel);
        st_comment_smile = (ScrollLayout) view.findViewById(R.id.st_comment_smile);
        layout_smile_bottom = (LinearLayout) view.findViewById(R.id.layout_smile_bottom);

        smiles_array_str = new ArrayList<String>();
        smileids_array_int = new ArrayList<Integer>();

        smileWatcher = new SmileListWatcher(smiles_array_str, smileids_array_int);
        et_comment_content.addTextChangedListener(smileWatcher);

        // Rounds up so a partly filled last page still gets a page: if there were 50 emoticons,
        // ceil(50 / 21) = 3 pages, the last holding 8.
        smile_page_count = (int) Math.ceil((double) smile_totalnum / numOfPage);
        for (int i = 0; i < smile_page_count; i++) {
            GridView gridView = new GridView(mActivity);
            // getSimpleAdapter takes 1-based page numbers, hence i + 1.
            SimpleAdapter adapter = getSimpleAdapter(i + 1);
            gridView.setAdapter(adapter);
            gridView.setNumColumns(7);
            gridView.setHorizontalSpacing(8);
            gridView.setVerticalSpacing(10);
            gridView.setSelector(R.drawable.layout_bage_bg);
            gridView.setOnItemClickListener(gridListener);
            st_comment_smile.addView(gridView);
        }

        // Redraws the page dots whenever the pager settles on a page; page 0 is marked at startup.
        st_comment_smile.setPageListener(new ScrollLayout.PageListener() {
            @Override
            public void page(int page) {
                setCurPage(page);
            }
        });
        setCurPage(0);

        et_comment_content.setHint("发表评论");
        et_comment_content.setInputType(InputType.TYPE_NULL);// 关键，此行代码是关闭输入法显示
        // On each touch, switches the input to multi-line text while smileWatcher is paused, so
        // the type change is not treated as an edit. It then forwards the event and returns true
        // to consume it.
        et_comment_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                smileWatcher.paused = true;
                et_comment_content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);// 这句话的目的是在获取焦点后怎么把输入法点出来
                smileWatcher.paused = false;
                et_comment_content.onTouchEvent(event);// 注意顺序，先设置输入类型再把触摸事件交给输入框
                return true;
            }
        });
        // Toggles the emoticon panel and swaps the button icon; if the panel is INVISIBLE, neither
        // branch matches and nothing changes.
        btn_smile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_smile_pane.getVisibility() == View.VISIBLE) {
                    layout_smile_pane.setVisibility(View.GONE);
                    btn_smile.setBackgroundResource(R.drawable.smile_open_btn);
                } else if (layout_smile_pane.getVisibility() == View.GONE) {
                    layout_smile_pane.setVisibility(View.VISIBLE);
                    btn_smile.setBackgroundResource(R.drawable.smile_close_btn);
                }
            }
        });
        // Builds the text to send by replacing each U+FFFC placeholder with the next code from
        // smiles_array_str, in order. For example, "hi", a placeholder and "!", with codes
        // [":a:"], gives "hi:a:!". Placeholders beyond the list size are dropped.
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String message_send_str = ""; // 字符串需初始化
                String content_str = et_comment_content.getText().toString();
                int alFaceCahr = 0; // 循环变量，用于增加到第几个表情
                for (int i = 0; i < content_str.length(); i++) {

                    if (content_str.charAt(i) == '\uFFFC') {
                        if (alFaceCahr < smiles_array_str.size()) { // 防止ArrayList越界
                            message_send_str = message_send_str + smiles_array_str.get(alFaceCahr);
                            alFaceCahr++;
                        }
                    } else {
                        message_send_str = message_send_str + content_str.charAt(i);
                    }
                }

                // Blank input sends nothing. The input is cleared before postItem is checked, so
                // with no target set the text is discarded without a request.
                if (!TextUtils.isEmpty(message_send_str)) {
                    et_comment_content.setText("");
                    
                    if (postItem != null) {
                        // Optimistic reply: it is added to the item at once with state 1, and the
                        // callbacks set 2 on success or 3 on failure. The adapter is refreshed
                        // each time so the row reflects the state.
                        final NewThingsItem.ReplyItem item = new NewThingsItem.ReplyItem();
                        final UserInfo sender = new UserInfo();
                        sender.setAccount(AppUtils.getAccount());
                        sender.setNickname(AppUtils.getNickName());
                        sender.setAvatar_url(AppUtils.getAvatarUrl());
                        item.sender = sender;
                        String toAccount = null;
                        // A receiver and toAccount are set only when replying to another comment;
                        // a null toAccount posts a comment on the feed item itself.
                        if (postReplyItem != null) {
                            UserInfo recever = postReplyItem.sender;
                            item.receiver = recever;
                            toAccount = recever.getAccount();
                        }
                        item.content = message_send_str;
                        item.state = 1;
                        item.buildRichContent();
                        postItem.addReplyItem(item);

                        NewthingModel.postComment(postItem.getId(),
                                toAccount,
                                message_send_str,
                                new NewthingModel.OnCommentReplyListener() {
                                    @Override
                                    public void onSuc() {
                                        item.state = 2;
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFail() {
                                        item.state = 3;
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // The bar and keyboard are closed 200 ms after sending, through the same
                        // handler that destroy clears.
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
     * Maps a 1-based page to a slice of Config.smile_drawable_id, clamped to the last index. For
     * example, page 2 covers 21..41, and with 50 emoticons page 3 covers 42..49. Only the image
     * key is bound to the grid cell.
     */
    private SimpleAdapter getSimpleAdapter(int pageid) {
        final int start = (pageid - 1) * (numOfPage);
        int end = start + (numOfPage) - 1;
        if (end > smile_totalnum - 1) {
            end = smile_totalnum - 1;
        }

        List<Map<String, Object>> gird = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        for (int i = start; i <= end; i++) {
            map = new HashMap<String, Object>();
            map.put("GRID_VIEW_ID", i + 1);
            map.put("GRID_VIEW_IMG", Config.smile_drawable_id[i]);
            gird.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(mActivity, gird, R.layout.grid_img_item,
                new String[] { "GRID_VIEW_IMG" }, new int[] { R.id.gird_item_img });
        return adapter;
    }

    /**
     * Turns a cell into a global index as position + 21 × current screen (page 1, cell 3 gives
     * 24). It then uses that index in both smile_mes_str and smile_drawable_id, so those two
     * Config tables must stay aligned.
     */
    public AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int PageCurrent = st_comment_smile.getCurScreen();
            int gridID = position + numOfPage * PageCurrent;
            String smile_text = Config.smile_mes_str[gridID];
            InsertSmile(Config.smile_drawable_id[gridID], smile_text);
        }
    };

    /**
     * Rebuilds the whole input as HTML: existing placeholders become img tags carrying their
     * stored drawable ids in order, and the new emoticon is appended at the end. Its code and id
     * are inserted at index alFaceCahr, which then equals the number of existing placeholders, so
     * the lists stay in text order. smileWatcher is paused around setText, and the cursor moves to
     * the end.
     */
    public void InsertSmile(int id, String smile) {
        String display_str = ""; // 字符串需初始化
        String content_tv = et_comment_content.getText().toString();
        // Typed angle brackets are escaped so Html.fromHtml keeps them as text and does not read
        // them as tags.
        content_tv = content_tv.replaceAll("<", "&lt;"); // 字符串中有“<“和”>“需替换，避免和textview冲突
        content_tv = content_tv.replaceAll(">", "&gt;");
        int alFaceCahr = 0;

        for (int i = 0; i < content_tv.length(); i++) { // 用于加字符串
            if (content_tv.charAt(i) == '\uFFFC') { // 已插入的表情图片在文本中以对象替换符表示
                // Relies on smileids_array_int holding at least as many ids as there are
                // placeholders in the text.
                display_str = display_str + "<img src='" + smileids_array_int.get(alFaceCahr) + "'/>";
                alFaceCahr++;
            } else {
                display_str = display_str + content_tv.charAt(i);
            }
        }

        display_str = display_str + "<img src='" + id + "'/>";
        smiles_array_str.add(alFaceCahr, smile);
        smileids_array_int.add(alFaceCahr, id);
        smileWatcher.paused = true;
        et_comment_content.setText(Html.fromHtml(display_str, imageGetter, null));
        smileWatcher.paused = false;
        et_comment_content.setSelection(et_comment_content.getText().toString().length());
    }

    /**
     * The img src is the drawable resource id written by InsertSmile; each image is scaled to two
     * thirds of its intrinsic size, so 48×48 draws at 32×32.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {

        // 根据传过来的ID显示表情
        public Drawable getDrawable(String source) {
            if (source == null)
                return null;
            int id = Integer.parseInt(source);
            Drawable d = mActivity.getResources().getDrawable(id);
            if (d == null)
                return null;
            d.setBounds(0, 0, d.getIntrinsicWidth() * 2 / 3, d.getIntrinsicHeight() * 2 / 3);

            return d;
        }
    };

    /**
     * Recreates one dot for each page; a dot's view id is its page index, and only the dot for the
     * given page gets the highlighted background.
     */
    public void setCurPage(int page) {
        layout_smile_bottom.removeAllViews();

        int count = smile_page_count;
        for (int i = 0; i < count; i++) {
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
     * Pull-down is handled through onHeaderRefresh; next pages are started by the scroll listener
     * rather than by a footer callback.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Asks for items newer than the current top item; getFreshData ignores this call while another
     * refresh is running.
     */
    @Override
    public void onHeaderRefresh() {
        getFreshData(getUpId());
    }

    @Override
    public void onFooterRefresh() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public View getView() {
        return view;
    }

    /**
     * Marks loading, shows the footer spinner, then requests the page after the oldest item
     * currently shown.
     */
    private void loadMore() {
        if (!loading && downMore) {
            loading = true;
            setFootViewLoading();
            getMoreData(getDownId());
        }
    }

    /**
     * A tap on the tab refreshes when the list is already at the top, and otherwise only scrolls
     * back to the top.
     */
    public void onTabClick() {

        if (mListView.getFirstVisiblePosition() == 0) {
            pullToRefreshListview.pullDownToRefresh();
        } else {
            mListView.setSelection(0);
        }
    }

    /**
     * True once a feed has been shown. It decides whether a refresh response is read as new items
     * counted in newCount or as a full first list, and whether footer messages show text.
     */
    private boolean hasData = false;
    /**
     * Keeps refreshes to one at a time; it is set on the calling thread before the worker starts
     * and cleared by the worker at the end.
     */
    private boolean freshing = false;

    /**
     * On a worker thread, parses the cached feed. If it yields items, GET_DATA_SUC shows them, and
     * after 200 ms hasData is reset and a full refresh from "0" starts alongside the spinner.
     * Resetting hasData makes that response replace the list rather than count as new items. With
     * no usable cache, the spinner shows at once and the refresh starts directly from this worker.
     */
    private void getFromCache() {
        ThreadPoolUtils.execute(new Runnable() {

            @Override
            public void run() {
                String result = DataCache.getInstance().get(cacheKey);
                try {
                    if (!TextUtils.isEmpty(result)) {
                        JSONArray jsonArray = new JSONArray(result);
                        arrayData_temp = DataManager.parseItemList(jsonArray);
                        if (arrayData_temp != null && arrayData_temp.size() > 0) {
                            hasData = true;
                        }
                    }
                } catch (JSONException e) {

                }

                if (hasData) {
                    uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_SUC);
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            hasData = false;
                            getFreshData("0");
                        }
                    }, 200);
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            pullToRefreshListview.setRefreshing();
                        }
                    }, 200);

                } else {
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            pullToRefreshListview.setRefreshing();
                        }
                    }, 0);
                    getFreshData("0");
                }
            }
        });
    }

    /**
     * Fetches items above upId on a worker. When data is already shown, a positive newCount posts
     * HEADER_REFRESH with the count in arg1, and zero posts HEAD_NO_DATA. A first load posts the
     * full list with arg1 0, then sets hasData and upMore. Failures post HEAD_ERROR or
     * GET_DATA_ERROR, depending on whether data is already shown. Cache data returned by the
     * server is stored even when errCode is nonzero.
     */
    private void getFreshData(final String upId) {
        if (!freshing) {
            freshing = true;
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    freshing = true;
                    String result = HttpRequest.getResultForHttpGet(UrlBuilder.getNewThingsUrl(upId, "up"), 3);
                    NewThingGroup essayGroup = DataManager.parseNewThingsGroup(result);
                    int errCode = essayGroup.getErrCode();
                    upMore = essayGroup.isHasMore();

                    if (errCode == 0) {
                        if (hasData) {
                            int newCount = essayGroup.getNewCount();
                            if (newCount > 0) {
                                Message msg = uiHandler.obtainMessage(MessageInfo.HEADER_REFRESH,
                                        essayGroup.getDataList());
                                msg.arg1 = newCount;
                                msg.sendToTarget();
                            } else {
                                uiHandler.sendEmptyMessage(MessageInfo.HEAD_NO_DATA);
                            }
                        } else {
                            Message msg = uiHandler.obtainMessage(MessageInfo.HEADER_REFRESH,
                                    essayGroup.getDataList());
                            msg.sendToTarget();
                            hasData = true;
                            upMore = true;
                        }
                    } else {
                        if (hasData) {
                            uiHandler.sendEmptyMessage(MessageInfo.HEAD_ERROR);
                        } else {
                            uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_ERROR);
                        }
                    }
                    if (!TextUtils.isEmpty(essayGroup.getNeedCacheData())) {
                        DataCache.getInstance().put(cacheKey, essayGroup.getNeedCacheData());
                    }
                    freshing = false;
                }
            });
        }
    }

    /**
     * Fetches the next older page ahead of time without changing the list, and stores the raw
     * result in FsCache under the request URL when errCode is 0. getMoreData later builds the same
     * URL from getDownId and passes it to fetchFromUrl with a ten-minute FsCache expiry. The
     * loading flag also blocks loadMore while this runs.
     */
    private void preLoadMore() {
        if (!loading && downMore) {
            loading = true;
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    NewThingsListView.this.loading = true;
                    String url = UrlBuilder.getNewThingsUrl(getDownId(), "down");
                    String result = HttpRequest.getResultForHttpGet(url, 2);
                    NewThingGroup essayGroup = DataManager.parseNewThingsGroup(result);
                    int errCode = essayGroup.getErrCode();
                    if (errCode == 0) {
                        FsCache.getInstance().put(url, result);
                    }

                    if (!TextUtils.isEmpty(essayGroup.getNeedCacheData())) {
                        DataCache.getInstance().put(cacheKey, essayGroup.getNeedCacheData());
                    }
                    NewThingsListView.this.loading = false;
                }
            });
        }
    }

    /**
     * Loads the page below downId. On success it posts FOOTER_REFRESH with the items, updates
     * downMore from the response and caches the raw result. On failure it posts FOOTER_ERROR.
     * loading, already set by loadMore, is cleared when the request finishes.
     */
    private void getMoreData(final String downId) {
        ThreadPoolUtils.execute(new Runnable() {

            @Override
            public void run() {
                NewThingsListView.this.loading = true;
                String url = UrlBuilder.getNewThingsUrl(downId, "down");
                String result = HttpRequest.fetchFromUrl(url, 3, FsCache.CACHE_EXPIRE_TIME_10MINUTE, false, null);
                NewThingGroup essayGroup = DataManager.parseNewThingsGroup(result);
                int errCode = essayGroup.getErrCode();
                if (errCode == 0) {
                    uiHandler.obtainMessage(MessageInfo.FOOTER_REFRESH, essayGroup.getDataList()).sendToTarget();

                    downMore = essayGroup.isHasMore();

                    FsCache.getInstance().put(url, result);
                } else {
                    uiHandler.sendEmptyMessage(MessageInfo.FOOTER_ERROR);
                }
                NewThingsListView.this.loading = false;
            }
        });
    }

    /**
     * Every change to arrayData happens here, on the looper of the thread that created this
     * object. Worker threads pass refreshed and next-page items in msg.obj; the cached feed comes
     * through arrayData_temp, which GET_DATA_SUC clears after use.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Hides the list while changing it. When upMore is true the list is replaced by
                // the response; otherwise the new items are prepended. A positive arg1 shows the
                // new-count banner, which HEAD_FADE hides after 1000 ms; for example, a newCount
                // of 3 shows the banner for about a second. Finally, upMore starts a preload of
                // the next page.
                case MessageInfo.HEADER_REFRESH:
                    pullToRefreshListview.onRefreshComplete();
                    mListView.setVisibility(View.INVISIBLE);
                    if (upMore){
                        arrayData.clear();
                    }
                    arrayData.addAll(0, (ArrayList<NewThingsItem>) msg.obj);

                    // setLoading(true) is used only when the list ends up empty.
                    if (adapter != null) {
                        if (arrayData.size() > 0) {
                            adapter.setLoading(false);
                        } else {
                            adapter.setLoading(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    adapter.showFirstPage();
                    
                    mListView.setVisibility(View.VISIBLE);

                    int totalNum = msg.arg1;
                    if (totalNum > 0) {
                        notifyView.setVisibility(View.VISIBLE);
                        notifyView.setText("" + totalNum + "条新动态");
                        uiHandler.sendEmptyMessageDelayed(MessageInfo.HEAD_FADE, 1000);
                    }

                    if (upMore){
                        preLoadMore();
                    }
                    break;

                // HEAD_NO_DATA and HEAD_ERROR both stop the spinner and show a short notice that
                // HEAD_FADE hides one second later.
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

                case MessageInfo.HEAD_FADE:
                    notifyView.setVisibility(View.GONE);
                    break;

                // Appends the older page, hides the footer and immediately preloads the page after
                // it, so the next scroll to the end can be served from FsCache.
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

                // FOOTER_NO_DATA and FOOTER_ERROR show their footer text for one second before
                // FOOTER_FADE hides the footer.
                case MessageInfo.FOOTER_NO_DATA:
                    setFootViewLoadNoMore();
                    uiHandler.sendEmptyMessageDelayed(MessageInfo.FOOTER_FADE, 1000);
                    break;

                case MessageInfo.FOOTER_ERROR:
                    setFootViewLoadFailed();
                    uiHandler.sendEmptyMessageDelayed(MessageInfo.FOOTER_FADE, 1000);
                    break;

                case MessageInfo.FOOTER_FADE:
                    setFootViewComplete();
                    break;

                case MessageInfo.GET_DATA_ERROR:
                    pullToRefreshListview.onRefreshComplete();
                    break;
                // Prepends the cached items and empties the temp list. If no adapter exists yet,
                // it is created and wired like in initData; then the spinner stops, the adapter
                // shows its first page, and a preload starts.
                case MessageInfo.GET_DATA_SUC:
                    arrayData.addAll(0, arrayData_temp);
                    arrayData_temp.clear();

                    if (adapter == null) {
                        adapter = new NewThingsBaseAdapter(mListView, arrayData, mActivity);
                        if (arrayData.size() > 0) {
                            adapter.setLoading(false);
                        } else {
                            adapter.setLoading(true);
                        }
                        mListView.setAdapter(adapter);
                        adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
                        adapter.setOnReplyClickListener(onReplyClickListener);
                        adapter.setOnDeleteListener(onDeleteListener);
                    } else {
                        if (arrayData.size() > 0) {
                            adapter.setLoading(false);
                        } else {
                            adapter.setLoading(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    pullToRefreshListview.onRefreshComplete();
                    adapter.showFirstPage();
                    preLoadMore();
                default:
                    break;
            }
        }
    };

    /**
     * Values for msg.what sent to uiHandler; only the feed codes are handled in its switch, and
     * any other value reaches the default branch.
     */
    public class MessageInfo {
        public static final int HEADER_REFRESH = 0;
        public static final int FOOTER_REFRESH = 1;
        public static final int HEAD_NO_DATA = 2;
        public static final int HEAD_ERROR = 3;
        public static final int NET_ERROR = 4; // 网络端错误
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
    }

    /**
     * Footer views created in initListView; the setFootView methods check each one for null before
     * use.
     */
    private LinearLayout mFooterLoadingLayout;
    private ProgressBar mFooterProgressBar;
    private TextView mFooterTextView;

    /**
     * Shows the footer with its spinner. The text stays empty until a feed has been shown, so the
     * first load shows only the spinner.
     */
    private void setFootViewLoading() {
        if (mFooterLoadingLayout != null) {
            mFooterLoadingLayout.setVisibility(View.VISIBLE);
        }

        if (mFooterProgressBar != null) {
            mFooterProgressBar.setVisibility(View.VISIBLE);
        }

        if (mFooterTextView != null) {
            if (hasData) {
                mFooterTextView.setText(R.string.loading);
            } else {
                mFooterTextView.setText("");
            }
        }
    }

    /**
     * Shows the error text (with no spinner) only when data exists; otherwise the footer is
     * visible but blank.
     */
    private void setFootViewLoadFailed() {
        if (mFooterLoadingLayout != null) {
            mFooterLoadingLayout.setVisibility(View.VISIBLE);
        }

        if (mFooterProgressBar != null) {
            mFooterProgressBar.setVisibility(View.GONE);
        }

        if (mFooterTextView != null) {
            if (hasData) {
                mFooterTextView.setText(R.string.load_data_error);
            } else {
                mFooterTextView.setText("");
            }
        }
    }

    /**
     * Same pattern as the failure state, with the no-more-data text.
     */
    private void setFootViewLoadNoMore() {
        if (mFooterLoadingLayout != null) {
            mFooterLoadingLayout.setVisibility(View.VISIBLE);
        }

        if (mFooterProgressBar != null) {
            mFooterProgressBar.setVisibility(View.GONE);
        }

        if (mFooterTextView != null) {
            if (hasData) {
                mFooterTextView.setText(R.string.no_more_data);
            } else {
                mFooterTextView.setText("");
            }
        }
    }

    /**
     * Hides the whole footer; this is the resting state between loads.
     */
    private void setFootViewComplete() {
        if (mFooterLoadingLayout != null) {
            mFooterLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * getUpId must run before the list is cleared, because it reads the first item. Clearing the
     * static publish hook stops new posts from refreshing this screen, and removing all callbacks
     * drops pending messages and delayed tasks.
     */
    public void destroy() {
        AppUtils.setNewThingMaxId(getUpId());

        if (arrayData != null) {
            arrayData.clear();
        }

        NewThingsPublish.onNewThingPublishListener = null;
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Both setters do nothing until initListView has found their views.
     */
    public void setAvatar(Bitmap bitmap) {
        if (avatarIv != null) {
            avatarIv.setImageBitmap(bitmap);
        }
    }

    public void setNickname(String nickname) {
        if (nickNameTv != null) {
            nickNameTv.setText(nickname);
        }
    }

    private CommentPopupWindow mCommentPopupWindow;
    
    /**
     * After the bottom confirm dialog, removes the item from the list and redraws before sending
     * the delete request; remove matches the item through equals.
     */
    private FeedOprateListener.OnDeleteListener onDeleteListener = new FeedOprateListener.OnDeleteListener() {
        @Override
        public void onClick(final NewThingsItem item) {
            MyDialogs.showBottomConfirmDlg(mActivity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null && arrayData != null) {
                        arrayData.remove(item);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        NewthingModel.delFeed(item.getId());
                    }
                }
            });
        }
    };

    /**
     * Creates the like/comment popup on first use and reuses it. isliked is captured when the
     * popup opens, and it decides whether the tap adds or removes a like. The like count changes
     * locally before the request is sent.
     */
    private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener = new FeedOprateListener.OnLikeReplyClickListener() {
        @Override
        public void onClick(View view, final NewThingsItem item) {

            if (mCommentPopupWindow == null) {
                mCommentPopupWindow = new CommentPopupWindow(mActivity);
            }

            final boolean isliked = item.isLiked();
            mCommentPopupWindow.showPopupWindow(view, isliked, new CommentPopupWindow.OnFeedReplyCallBack() {

                @Override
                public void onFeedReply() {
                    if (AppUtils.isLogined()) {
                        // The edit bar opens first, then the target is set; a null postReplyItem
                        // makes btn_ok comment on the feed item itself.
                        showCommentEdit(null);
                        postItem = item;
                        // 直接评论动态，不回复之前选中的评论
                        postReplyItem = null;
                    } else {
                        SwitchPage.goLoginActivity(mActivity);
                    }
                }

                @Override
                public void onFeedLike() {
                    if (!AppUtils.isLogined()) {
                        // Guests are sent to login from the application's top activity rather than
                        // mActivity.
                        SwitchPage.goLoginActivity(YueApplication.getTopActivity());
                    } else {
                        if (isliked) {
                            item.removeLike();
                            NewthingModel.calcelLike(item.getId());
                        } else {
                            item.addLike();
                            NewthingModel.addLike(item.getId());
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * Target of the next send, set by the popup or a reply tap and read by btn_ok; postReplyItem
     * null means a plain comment on postItem.
     */
    private NewThingsItem postItem = null;
    private NewThingsItem.ReplyItem postReplyItem = null;
    /**
     * For logged-in users, records the item and reply as the send target. The edit bar opens with
     * a reply hint naming the sender only when the reply has a sender; otherwise the target is set
     * but the bar is left as it is.
     */
    private FeedOprateListener.OnReplyClickListener onReplyClickListener = new FeedOprateListener.OnReplyClickListener() {
        @Override
        public void onClick(View view, final NewThingsItem item, final NewThingsItem.ReplyItem replyItem) {
            if (AppUtils.isLogined()) {
                postItem = item;
                postReplyItem = replyItem;
                
                if (replyItem != null && replyItem.sender != null) {
                    String nickname = replyItem.sender.getNickname();
                    showCommentEdit("回复" + nickname + ":");
                }
            } else {
                SwitchPage.goLoginActivity(mActivity);
            }
        }
    };
    
    /**
     * An empty or null hint falls back to the default comment hint resource. The bar is shown at
     * once, and focus plus the forced keyboard follow 150 ms later, after the bar has become
     * visible.
     */
    private void showCommentEdit(String hint) {
        if (TextUtils.isEmpty(hint)) {
            et_comment_content.setHint(R.string.publishcomment);
        } else {
            et_comment_content.setHint(hint);
        }

        layout_comment_bottom.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                et_comment_content.requestFocus();
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_comment_content, InputMethodManager.SHOW_FORCED);
            }
        }, 150);

    }

    /**
     * Runs on every list touch-down and scroll state change. Focus and the emoticon panel are
     * dropped at once; the keyboard is hidden and the bar set INVISIBLE (still taking its space)
     * 100 ms later.
     */
    private void hideCommentEdit() {
        et_comment_content.clearFocus();
        layout_smile_pane.setVisibility(View.GONE);
        btn_smile.setBackgroundResource(R.drawable.smile_open_btn);
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_comment_content.getWindowToken(), 0);
                layout_comment_bottom.setVisibility(View.INVISIBLE);
            }
        }, 100);

    }
}
