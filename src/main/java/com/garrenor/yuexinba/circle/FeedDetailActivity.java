/*
 * Shows one feed post with its likes and replies in a pull-to-refresh list, and lets the user like
 * it or post a comment that can contain inline smiley images. onCreate takes the post from the
 * intent and builds the comment bar and smiley pager. It then wraps the post in a one-item
 * NewThingsBaseAdapter and fetches the full details on a background thread, merging them in on the
 * UI thread through uiHandler. Adapter callbacks either open a like/comment popup or pick a reply
 * target, which is held in postReplyItem. The send button turns the edit text back into plain text
 * plus smiley codes, adds a pending reply and posts it; smiles_array_str and smileids_array_int
 * are kept in step with the image placeholders in the edit text.
 */
package com.garrenor.yuexinba.circle;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import cn.zalratec.main.R;

import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.Utils;
import com.garrenor.ui.CommentPopupWindow;
import com.garrenor.ui.PullToRefreshSimpleListView;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.ui.SmileListWatcher;
import com.garrenor.yuexinba.NewThingsBaseAdapter;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedDetailActivity extends SlideActivity {
    /**
     * Intent extra keys: DATA carries the NewThingsItem to show and is required, while SENDER
     * carries an optional UserInfo to reply to.
     */
    public static final String DATA = "data";
    public static final String SENDER = "sender";

    private Handler uiHandler;
    private PullToRefreshSimpleListView mPullToRefreshListView;
    private NewThingsItem newThingItem;
    /**
     * When non-null, the next sent comment is addressed to this item's sender; null means a
     * comment on the post itself.
     */
    private NewThingsItem.ReplyItem postReplyItem = null;
    private ListView listView = null;

    private NewThingsBaseAdapter adapter = null;

    private Button btn_smile;// 表情输入弹出按钮
    private Button btn_ok;// 发送消息按钮
    private RelativeLayout layout_smile_pane;
    private ScrollLayout st_comment_smile;
    private EditText et_comment_content;

    /**
     * Derived in initCommentView from smile_totalnum and numOfPage; the index math in
     * getSimpleAdapter and gridListener depends on every page except the last holding exactly
     * numOfPage icons.
     */
    private int smile_page_count = 0;// 总页数
    private int smile_totalnum = Config.smile_drawable_id.length;// 列表项
    private int numOfPage = 21;// 每页的条目数
    private LinearLayout layout_smile_bottom;

    /**
     * Parallel lists: entry k holds the text code and the drawable id of the k-th image
     * placeholder in et_comment_content, so their order must match the on-screen order.
     */
    private ArrayList<String> smiles_array_str = null;
    private ArrayList<Integer> smileids_array_int = null;
    private SmileListWatcher smileWatcher = null;

    private ProgressBar progressbar = null;

    private CommentPopupWindow mCommentPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without the post there is nothing to show, so the activity finishes and skips all view
        // setup.
        newThingItem = getIntent().getParcelableExtra(DATA);
        if (newThingItem == null) {
            finish();
        } else {
            // The original avatar value moves into avatar_url, and avatar becomes "0" when it
            // starts with http and "1" otherwise, null included.
            String avavtar = newThingItem.getAvatar();
            newThingItem.setAvatar_url(avavtar);
            if (avavtar != null && avavtar.startsWith("http")) {
                newThingItem.setAvatar("0");
            } else {
                newThingItem.setAvatar("1");
            }

            setContentView(R.layout.activity_feed_detail);
            initTitleBack();

            mPullToRefreshListView = (PullToRefreshSimpleListView) findViewById(R.id.listView);
            listView = mPullToRefreshListView.getRefreshableView();

            // Inverts whatever disable-scrolling-while-refreshing setting the view currently has.
            mPullToRefreshListView
                    .setDisableScrollingWhileRefreshing(!mPullToRefreshListView
                            .isDisableScrollingWhileRefreshing());

            progressbar = (ProgressBar) findViewById(R.id.progressbar);

            initCommentView();
            // uiHandler must exist before initAdapter runs, because the thread started by getData
            // posts to it.
            uiHandler = new Handler();
            initAdapter();

            // A SENDER extra preselects a reply target; it is handled after initCommentView so its
            // hint replaces the default one, and an empty nickname leaves the hint blank.
            UserInfo senderInfo = getIntent().getParcelableExtra(SENDER);
            if (senderInfo != null) {
                if (TextUtils.isEmpty(senderInfo.getNickname())) {
                    et_comment_content.setHint("");
                } else {
                    et_comment_content.setHint("回复：" + senderInfo.getNickname());
                }

                postReplyItem = new NewThingsItem.ReplyItem();
                postReplyItem.sender = senderInfo;
            }
        }
    }

    /**
     * Runs only while adapter is null. The list holds just the post, and details are fetched after
     * the adapter is attached, so the post shows at once with its intent data and fills in later.
     */
    private void initAdapter() {
        if (adapter == null) {
            ArrayList<NewThingsItem> list = new ArrayList<NewThingsItem>();
            list.add(newThingItem);

            String from = newThingItem.getFrom();
            newThingItem.setFrom(from);

            adapter = new NewThingsBaseAdapter(listView, list, this);
            adapter.setLoading(false);
            listView.setAdapter(adapter);
            adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
            adapter.setOnReplyClickListener(onReplyClickListener);
            getData(newThingItem.getId());
        }
    }

    /**
     * getFeedInfo runs off the UI thread and both the merge and the progress-bar hiding are posted
     * back to uiHandler; the bar is hidden even when the fetch returns null, which leaves the post
     * as it was passed in.
     */
    private void getData(final String id) {
        new Thread() {
            public void run() {
                super.run();
                final NewThingsItem item = NewthingModel.getFeedInfo(id);
                if (item != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // The fetched values are merged into the existing object rather than
                            // replacing it, because the adapter's list holds newThingItem itself.
                            newThingItem.height = item.height;
                            newThingItem.width = item.width;

                            if (!Utils.isEmpty(item.likerList)) {
                                for (int j = 0; j < item.likerList.size(); j++) {
                                    UserInfo info = item.likerList.get(j);
                                    // The current account's like is added only if the post is not
                                    // already marked liked, so a like carried in the intent is not
                                    // counted twice; every other liker is appended.
                                    if (info.getAccount() != null && info.getAccount().equals(AppUtils.getAccount())) {
                                        if (!newThingItem.isLiked()) {
                                            newThingItem.addLikeUser(info);
                                        }
                                    } else {
                                        newThingItem.addLikeUser(info);
                                    }
                                }
                            }

                            if (!Utils.isEmpty(item.replyList)) {
                                for (int j = 0; j < item.replyList.size(); j++) {
                                    NewThingsItem.ReplyItem replyItem = item.replyList.get(j);
                                    newThingItem.addReplyItem(replyItem);
                                }
                            }

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        progressbar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }.start();
    }

    /**
     * Wires the comment bar: the smiley text watcher, one grid page per numOfPage smileys, the
     * page dots, the keyboard-on-touch field, the smiley panel toggle and the send button.
     */
    private void initCommentView() {
        btn_smile = (Button) findViewById(R.id.btn_comment_smile);
        btn_ok = (Button) findViewById(R.id.btn_comment_ok);
        et_comment_content = (EditText) findViewById(R.id.et_comment_content);
        layout_smile_pane = (RelativeLayout) findViewById(R.id.layout_comment_smile_panel);

        st_comment_smile = (ScrollLayout) findViewById(R.id.st_comment_smile);
        layout_smile_bottom = (LinearLayout) findViewById(R.id.layout_smile_bottom);

        smiles_array_str = new ArrayList<String>();
        smileids_array_int = new ArrayList<Integer>();
        smileWatcher = new SmileListWatcher(smiles_array_str, smileids_array_int);
        et_comment_content.addTextChangedListener(smileWatcher);

        // The division is done in double so a partial last page counts, e.g. 45 smileys give
        // ceil(45 / 21.0) = 3 pages, the last holding 3.
        smile_page_count = (int) Math.ceil(smile_totalnum / (double) numOfPage);// 获得总页数

        for (int i = 0; i < smile_page_count; i++) {// 每次生成一个新的gridview，并将之加入到ScrollLayout中
            GridView gridView = new GridView(this);
            SimpleAdapter adapter = getSimpleAdapter((i + 1));
            gridView.setAdapter(adapter);
            gridView.setNumColumns(7);
            gridView.setHorizontalSpacing(8);
            gridView.setVerticalSpacing(10);
            gridView.setSelector(R.drawable.layout_bage_bg);
            gridView.setOnItemClickListener(gridListener);// 对每个GridView项设置监听事件
            st_comment_smile.addView(gridView);// 添加到ScrollLayout中
        }

        st_comment_smile.setPageListener(new ScrollLayout.PageListener() {
            public void page(int page) {
                setCurPage(page);
            }
        });
        // Draws the dots with the first page highlighted before any swipe.
        setCurPage(0);

        et_comment_content.setHint("发表评论");
        // TYPE_NULL keeps the soft keyboard from showing until the field is touched. The touch
        // switches it to multi-line text with the watcher paused, then forwards the event so focus
        // and the caret still work, and consumes it by returning true.
        et_comment_content.setInputType(InputType.TYPE_NULL);
        et_comment_content.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                smileWatcher.paused = true;
                et_comment_content.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                smileWatcher.paused = false;
                et_comment_content.onTouchEvent(arg1);
                return true;
            }
        });

        btn_smile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggles between VISIBLE and GONE and swaps the button image to match; an
                // INVISIBLE panel is left unchanged.
                if (layout_smile_pane.getVisibility() == View.VISIBLE) {
                    layout_smile_pane.setVisibility(View.GONE);
                    btn_smile.setBackgroundResource(R.drawable.smile_open_btn);
                } else if (layout_smile_pane.getVisibility() == View.GONE) {
                    layout_smile_pane.setVisibility(View.VISIBLE);
                    btn_smile.setBackgroundResource(R.drawable.smile_close_btn);
                }
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Smiley images in the field appear as U+FFFC characters, and each one is replaced
                // by the next code in smiles_array_str, e.g. "hi" followed by two smileys becomes
                // "hi" + code0 + code1. Placeholders beyond the list's size are dropped.
                String content_str = et_comment_content.getText().toString();
                String message_send_str = "";
                for (int i = 0, j = 0; i < content_str.length(); i++) {
                    char t = content_str.charAt(i);
                    if (t == '\uFFFC') {// 如果是obj字符
                        if (j < smiles_array_str.size()) {
                            message_send_str += smiles_array_str.get(j);
                            j++;
                        }
                    } else {
                        message_send_str += content_str.charAt(i);
                    }
                }

                // An empty result sends nothing and leaves the field as it is.
                if (!TextUtils.isEmpty(message_send_str)) {
                    et_comment_content.setText("");
                    if (newThingItem != null) {
                        // The reply is added locally at once in the sending state so it shows
                        // before the server answers; the callbacks later update the state on this
                        // same object.
                        final NewThingsItem.ReplyItem item = new NewThingsItem.ReplyItem();
                        UserInfo sender = new UserInfo();
                        sender.setAccount(AppUtils.getAccount());
                        sender.setNickname(AppUtils.getNickName());
                        sender.setAvatar_url(AppUtils.getAvatarUrl());
                        item.sender = sender;

                        // toAccount stays null for a comment on the post; otherwise it is the
                        // account of the reply target's sender.
                        String toAccount = null;
                        if (postReplyItem != null) {
                            UserInfo recever = postReplyItem.sender;
                            item.receiver = recever;
                            toAccount = recever.getAccount();
                        }

                        item.content = message_send_str;
                        item.state = 1;// 发送中
                        item.buildRichContent();
                        newThingItem.addReplyItem(item);

                        NewthingModel.postComment(newThingItem.getId(), toAccount, message_send_str, new NewthingModel.OnCommentReplyListener() {
                            @Override
                            public void onSuc() {
                                item.state = 2;// 发送成功
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFail() {
                                item.state = 3;// 发送失败
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // postReplyItem is not cleared here, so further sends go to the same
                        // target until the popup or a reply click changes it.
                        hideCommentEdit();
                    }
                }
            }
        });

    }


    /**
     * pageid is 1-based, and a page covers indices (pageid - 1) * numOfPage through start +
     * numOfPage - 1, clipped to the last icon; e.g. with 30 icons, page 2 covers 21..29. Only
     * GRID_VIEW_IMG is bound to the item image.
     */
    private SimpleAdapter getSimpleAdapter(int pageid) {

        int start = (pageid - 1) * numOfPage;
        int end = numOfPage + start - 1;
        if (end > (smile_totalnum - 1)) {
            end = (smile_totalnum - 1);
        }
        List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
        for (int i = start; i <= end; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("GRID_VIEW_ID", i + 1);
            map.put("GRID_VIEW_IMG", Config.smile_drawable_id[i]);// 添加图像资源的路径
            grid.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, grid,
                R.layout.grid_img_item, new String[]{"GRID_VIEW_IMG"},
                new int[]{R.id.gird_item_img});// 创建适配器

        return adapter;
    }

    public AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {// 对每个表情进行监听
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            // Converts a position within the shown page into a global smiley index, e.g. position
            // 3 on the second screen (1) gives 3 + 21 = 24.
            int PageCurrent = st_comment_smile.getCurScreen();
            int gridID = arg2 + numOfPage * PageCurrent;

            InsertSmile(Config.smile_drawable_id[gridID],
                    Config.smile_mes_str[gridID]);

        }
    };

    /**
     * Resolves the img src written by InsertSmile, a drawable resource id in decimal, and shrinks
     * the drawable to two thirds of its intrinsic size, e.g. 60x60 becomes 40x40.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable d = null;
            if (source == null) {
                return null;
            } else {
                int id = Integer.parseInt(source);
                d = getResources().getDrawable(id);
                if (d == null) {
                    return null;
                } else {
                    d.setBounds(0, 0, d.getIntrinsicWidth() * 2 / 3,
                            d.getIntrinsicHeight() * 2 / 3);
                }
                return d;
            }
        }
    };

    /**
     * Rebuilds the whole field as HTML and reloads it, so the new smiley is always appended at the
     * end regardless of where the caret was.
     */
    public void InsertSmile(int id, String smile) {
        String display_str = "";
        String content_tv = et_comment_content.getText().toString();
        // Escaping keeps typed angle brackets from being parsed as tags, and <br> preserves line
        // breaks through fromHtml.
        content_tv = content_tv.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>");

        int index = 0;

        for (int i = 0; i < content_tv.length(); i++) {
            char t = content_tv.charAt(i);

            if (t == '\uFFFC') {
                // index counts the placeholders seen so far, so the k-th U+FFFC gets the k-th
                // stored id. After the loop it equals the number of existing smileys, which puts
                // the new entries at the end of the lists, matching the appended image.
                display_str += "<img src='" + smileids_array_int.get(index) + "'/>";

                index++;
            } else {
                display_str += content_tv.charAt(i);
            }
        }

        display_str += ("<img src='" + id + "'/>");

        smiles_array_str.add(index, smile);
        smileids_array_int.add(index, id);

        // The watcher is paused while the whole content is swapped, because the two lists were
        // already updated above.
        smileWatcher.paused = true;
        et_comment_content.setText(Html
                .fromHtml(display_str, imageGetter, null));
        smileWatcher.paused = false;
        et_comment_content.setSelection(et_comment_content.getText().toString()
                .length());// 设置光标位置到最后
    }

    /**
     * Rebuilds the dots on every call: one per page with ids 0 to count - 1, and the dot whose id
     * equals page gets the highlighted background.
     */
    public void setCurPage(int page) {
        layout_smile_bottom.removeAllViews();
        for (int i = 0; i < smile_page_count; i++) {
            ImageView imgCur = new ImageView(this);
            imgCur.setBackgroundResource(R.drawable.bg_img_item);
            imgCur.setId(i);
            if (imgCur.getId() == page)
                imgCur.setBackgroundResource(R.drawable.bg_img_item_true);
            layout_smile_bottom.addView(imgCur);// 添加到页码指示栏中
        }
    }

    /**
     * Focuses the field and forces the soft keyboard open; a null or empty hint falls back to the
     * publishcomment string resource.
     */
    private void showCommentEdit(String hint) {
        et_comment_content.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_comment_content, InputMethodManager.SHOW_FORCED);

        if (TextUtils.isEmpty(hint)) {
            et_comment_content.setHint(R.string.publishcomment);
        } else {
            et_comment_content.setHint(hint);
        }
    }

    /**
     * Clears focus and hides the keyboard using the field's window token.
     */
    private void hideCommentEdit() {
        et_comment_content.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_comment_content.getWindowToken(), 0);
    }


    /**
     * The popup is created lazily once and then reused. isliked is captured when the popup is
     * shown, so onFeedLike toggles relative to that state.
     */
    private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener = new FeedOprateListener.OnLikeReplyClickListener() {

        @Override
        public void onClick(View view, final NewThingsItem item) {
            if (mCommentPopupWindow == null) {
                mCommentPopupWindow = new CommentPopupWindow(FeedDetailActivity.this);
            }

            final boolean isliked = item.isLiked();

            mCommentPopupWindow.showPopupWindow(view, isliked,
                    new CommentPopupWindow.OnFeedReplyCallBack() {

                        @Override
                        public void onFeedReply() {
                            // Clearing the target makes this comment go to the post itself; the
                            // editor opens after a 300 ms delay, or the login screen opens instead
                            // for a logged-out user.
                            postReplyItem = null;
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppUtils.isLogined()) {
                                        showCommentEdit(null);
                                    } else {
                                        SwitchPage
                                                .goLoginActivity(YueApplication
                                                        .getTopActivity());
                                    }
                                }
                            }, 300);

                        }

                        @Override
                        public void onFeedLike() {
                            // A logged-out user is sent to login; otherwise the like is flipped
                            // locally, the model is called, and the list is refreshed without
                            // waiting for any result.
                            if (!AppUtils.isLogined()) {
                                SwitchPage.goLoginActivity(YueApplication
                                        .getTopActivity());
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
     * Requires login. It sets the target even when replyItem has no sender, but opens the editor
     * with the hint "回复nickname:" after 300 ms only when the sender is known.
     */
    private FeedOprateListener.OnReplyClickListener onReplyClickListener = new FeedOprateListener.OnReplyClickListener() {
        @Override
        public void onClick(View view, final NewThingsItem item, final NewThingsItem.ReplyItem replyItem) {
            if (!AppUtils.isLogined()) {
                SwitchPage.goLoginActivity(FeedDetailActivity.this);
            } else {
                postReplyItem = replyItem;
                if (replyItem != null && replyItem.sender != null) {
                    final String nickname = replyItem.sender.getNickname();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCommentEdit("回复" + nickname + ":");
                        }
                    }, 300);
                }

            }
        }
    };
}
