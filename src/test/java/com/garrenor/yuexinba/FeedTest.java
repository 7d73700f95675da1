/*
 * Drives the circle feed (NewThings) against the stub server's Store. Each test first seeds posts,
 * likes or comments through the base class helpers, so the feed's first load already holds them.
 * It then opens the feed, clicks rows, popups and dialogs, and polls with AppHarness.waitUntil
 * until the list, the server's info for a post or a local cache shows the result. Post texts end
 * with the current account so that rows left by other tests cannot match. Store, DataCache and
 * CircleMsgDBHelper are shared singletons, so their state carries across steps.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.data.NewThingsItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.DataCache;
import com.garrenor.ui.PullToRefreshBase;
import com.garrenor.yuexinba.circle.CircleMsgDBHelper;
import com.garrenor.yuexinba.circle.FeedDetailActivity;
import com.garrenor.yuexinba.circle.MsgListActivity;
import com.garrenor.yuexinba.circle.PersonTimeline;
import com.garrenor.yuexinba.login.LoginManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.zalratec.main.R;
import stubserver.Store;

/** F1, F4, F5, F6: the circle, reached from Main's friends tab, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends CircleBase {

    /**
     * Checks paging and the first-page cache: a full page of 10, then load more until there are
     * more than 10, then a pull-down refresh that brings a newly seeded post to the top.
     */
    @Test
    public void f1FeedRefreshesLoadsMoreAndCachesTheFirstPage() throws Exception {
        NewThings feed = openFeed();
        ListView list = list(feed);
        AppHarness.waitUntil("a full first page", () -> items(list).size() == 10);
        // The cached JSON array must start with the id of the first shown row, so the cache is
        // written in display order.
        String cached = DataCache.getInstance().get("new_thing_cache_key");
        assertTrue(cached.startsWith("[{\"id\":\"" + items(list).get(0).getId() + "\""));

        // load more: the list drawn to its end asks for the page below the oldest shown
        for (int i = 0; i < 40 && items(list).size() == 10; i++) {
            // Each drag runs from near the bottom to near the top, which scrolls toward the end.
            // The loop stops once the list grows or after 40 drags, and the wait below is what
            // fails if no page ever comes.
            drag(list, list.getHeight() - 20, 20);
        }
        AppHarness.waitUntil("the next page", () -> items(list).size() > 10);
        List<NewThingsItem> got = items(list);
        // Ids must fall strictly across the whole list, the seam between pages included: if page
        // one ends at id 22, page two must start at 21 or lower.
        for (int i = 1; i < got.size(); i++) {
            assertTrue(Integer.parseInt(got.get(i).getId()) < Integer.parseInt(got.get(i - 1).getId()));
        }

        // refresh: a new post of another reader comes on top, and into the cached first page
        post("reader01", "刷新出来的新说说" + account, "");
        ((PullToRefreshBase<?>) feed.findViewById(R.id.layout_list)).pullDownToRefresh();
        // The refreshed post must now be the first row, ahead of every older post.
        AppHarness.waitUntil("the new post", () -> ("刷新出来的新说说" + account).equals(items(list).get(0).getContent()));
        assertTrue(DataCache.getInstance().get("new_thing_cache_key").contains("刷新出来的新说说" + account));
    }

    /** A feed that was closed is no longer told of a logout. */
    @Test
    public void aClosedFeedIsNoLongerToldOfALogout() {
        // setup() carries the activity through create, start and resume; keeping the controller
        // lets the test destroy it afterwards.
        ActivityController<NewThings> feed = Robolectric.buildActivity(NewThings.class, new Intent()).setup();
        TextView name = feed.get().findViewById(R.id.tv_user_name);
        AppHarness.settle();
        // The name shown while logged in, compared again after the logout.
        String shown = name.getText().toString();
        // The activity is destroyed before the logout is sent, so the name text must stay as it
        // was instead of following the logout.
        feed.pause().stop().destroy();
        AppUtils.setLoginState(0);
        AppUtils.setAccount("");
        LoginManager.getInstance().notifyLogout();
        AppHarness.settle();
        assertEquals(shown, name.getText().toString());
    }

    /**
     * Toggles a like twice, writes a plain comment, then replies to reader01's comment, and checks
     * the server's stored info after each step.
     */
    @Test
    public void f4LikesUnlikesCommentsAndReplies() throws Exception {
        // reader01's comment exists before the feed opens, so it is the first comment line used
        // for the reply below.
        String id = post(account, "请大家评论" + account, "");
        comment("reader01", id, "沙发");
        NewThings feed = openFeed();
        ListView list = list(feed);

        row(list, "请大家评论" + account).findViewById(R.id.reply).performClick();
        // The popup's like acts as a toggle, so the same two clicks below empty the like array
        // again.
        popup().findViewById(R.id.like).performClick();
        AppHarness.waitUntil("liked", () -> feedInfo(id).contains("\"like\":[{\"account\":\"" + account + "\""));
        row(list, "请大家评论" + account).findViewById(R.id.reply).performClick();
        popup().findViewById(R.id.like).performClick();
        AppHarness.waitUntil("unliked", () -> feedInfo(id).contains("\"like\":[]"));

        row(list, "请大家评论" + account).findViewById(R.id.reply).performClick();
        popup().findViewById(R.id.write).performClick();
        send(feed, "谢谢捧场");
        // A plain comment is stored with an empty reveiver object.
        AppHarness.waitUntil("commented", () -> feedInfo(id).contains("\"reveiver\":{},\"content\":\"谢谢捧场\""));

        ViewGroup replies = (ViewGroup) row(list, "请大家评论" + account).findViewById(R.id.ll_comment);
        // Tapping the first comment line turns the comment box into a reply to that comment's
        // author, which the hint shows by display name.
        replies.getChildAt(0).performClick();
        assertEquals("回复小书虫:", ((EditText) feed.findViewById(R.id.et_comment_content)).getHint().toString());
        send(feed, "你好呀");
        // The reply is stored with reader01 as its receiver.
        AppHarness.waitUntil("replied", () -> feedInfo(id).contains("\"reveiver\":{\"account\":\"reader01\""));
    }

    /**
     * Fills the comment box and taps OK, then settles so the work the click posted runs before the
     * caller starts polling.
     */
    static void send(Activity feed, String text) {
        ((EditText) feed.findViewById(R.id.et_comment_content)).setText(text);
        feed.findViewById(R.id.btn_comment_ok).performClick();
        AppHarness.settle();
    }

    /**
     * A comment sent while the account is missing from the server shows an error icon; tapping the
     * icon once the account is back resends it.
     */
    @Test
    public void f4RetriesAFailedComment() throws Exception {
        String id = post("reader01", "试试重发" + account, "");
        NewThings feed = openFeed();
        ListView list = list(feed);
        Store.User me;
        // Holding the Store class lock, removes this account from the server's user map and keeps
        // the User object so it can be put back.
        synchronized (Store.class) {
            me = Store.users.remove(account);
        }
        row(list, "试试重发" + account).findViewById(R.id.reply).performClick();
        popup().findViewById(R.id.write).performClick();
        send(feed, "会失败的评论");
        AppHarness.waitUntil("the failure shown", () -> row(list, "试试重发" + account).findViewById(R.id.error_iv).getVisibility() == View.VISIBLE);
        // The failed comment must not have reached the server.
        assertFalse(feedInfo(id).contains("会失败的评论"));

        synchronized (Store.class) {
            // Restores the same User object, so the retry below can succeed.
            Store.users.put(account, me);
        }
        row(list, "试试重发" + account).findViewById(R.id.error_iv).performClick();
        AppHarness.waitUntil("resent", () -> feedInfo(id).contains("会失败的评论"));
        // After the resend the row drops its error icon.
        AppHarness.waitUntil("shown sent", () -> row(list, "试试重发" + account).findViewById(R.id.error_iv).getVisibility() != View.VISIBLE);
    }

    @Test
    public void f4DeletesOwnPostCopiesTextAndShowsTheFullPicture() throws Exception {
        // The post carries a cover image URL, which gives its row a picture.
        String id = post(account, "带图的说说" + account, Store.coverUrl("b1001.png"));
        NewThings feed = openFeed();
        ListView list = list(feed);

        row(list, "带图的说说" + account).findViewById(R.id.layout_txt_content).performLongClick();
        // A long press on the text opens a popup whose first button copies the text to the
        // clipboard.
        popup().findViewById(R.id.btn_one).performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("带图的说说" + account, clip.getPrimaryClip().getItemAt(0).getText().toString());

        row(list, "带图的说说" + account).findViewById(R.id.content_iv).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertTrue(full.findViewById(R.id.content_iv) != null);
        // Closes the full-picture dialog before the delete step, whose confirmation then becomes
        // the latest dialog.
        full.dismiss();

        row(list, "带图的说说" + account).findViewById(R.id.del_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Waits until the server's info for the id carries errCode 1, which this test treats as
        // deleted.
        AppHarness.waitUntil("deleted", () -> feedInfo(id).contains("\"errCode\":1"));
        // The deleted post's id must also be gone from the list.
        for (NewThingsItem item : items(list)) {
            assertFalse(id.equals(item.getId()));
        }
    }

    @Test
    public void f5ShowsAPersonsTimeline() throws Exception {
        // Twelve older posts plus one newer one make 13 by reader01: more than the 10 of a first
        // page, so the timeline has a second page.
        for (int i = 0; i < 12; i++) {
            post("reader01", "小书虫的旧说说" + i, "");
        }
        post("reader01", "小书虫的新说说" + account, "");
        NewThings feed = openFeed();
        row(list(feed), "小书虫的新说说" + account).findViewById(R.id.avatar_iv).performClick();
        // Tapping the avatar must start PersonTimeline.
        Activity timeline = AppHarness.next(feed);
        assertTrue(timeline instanceof PersonTimeline);
        ListView list = list(timeline);
        AppHarness.waitUntil("the timeline", () -> items(list).size() == 10);
        assertEquals("小书虫的新说说" + account, items(list).get(0).getContent());
        // a full first page pages down: the list drawn to its end loads the rest
        for (int i = 0; i < 40 && items(list).size() == 10; i++) {
            drag(list, list.getHeight() - 20, 20);
        }
        AppHarness.waitUntil("the next page", () -> items(list).size() > 10);
        for (NewThingsItem item : items(list)) {
            // Both pages may hold only reader01's posts.
            assertEquals("reader01", item.getAccount());
        }
    }

    /**
     * Walks the circle notifications from fetch, through the tip and the list, to a post's detail,
     * then clears them.
     */
    @Test
    public void f6ListsClearsAndOpensCircleNotifications() throws Exception {
        String id = post(account, "等人来赞" + account, "");
        // One like and one comment from reader01 on the own post make two unread notifications.
        like("reader01", id);
        comment("reader01", id, "赞一个");
        openFriendsTab();
        // Opening the friends tab fetches the notifications into the local message database.
        AppHarness.waitUntil("the notifications fetched", () -> CircleMsgDBHelper.getInstance().queryUnreadCommentMesList().size() == 2);
        NewThings feed = feed();
        AppHarness.waitUntil("the tip", () -> feed.findViewById(R.id.layout_msg_tips).getVisibility() == View.VISIBLE);
        assertTrue(AppHarness.texts(feed.findViewById(R.id.layout_msg_tips)).contains("2条新消息"));

        feed.findViewById(R.id.layout_msg_tips).performClick();
        // Tapping the tip opens the message list.
        MsgListActivity msgs = (MsgListActivity) AppHarness.next(feed);
        ListView rows = (ListView) msgs.findViewById(R.id.listView);
        AppHarness.waitUntil("the list", () -> rows.getChildCount() == 2);
        assertTrue(AppHarness.texts(rows).contains("赞一个"));
        rows.getChildAt(0).performClick();
        // Tapping a message row opens the detail of the post it is about.
        FeedDetailActivity detail = (FeedDetailActivity) AppHarness.next(msgs);
        AppHarness.waitUntil("the post", () -> AppHarness.texts(detail.getWindow().getDecorView()).contains("等人来赞" + account));

        // Clearing finishes the list and must leave no unread notification in the database.
        msgs.findViewById(R.id.titlebar_clear).performClick();
        AppHarness.waitUntil("cleared", msgs::isFinishing);
        assertEquals(0, CircleMsgDBHelper.getInstance().queryUnreadCommentMesList().size());
    }
}
