/*
 * Drives the profile editor, a person's profile page, the settings tab and the feedback screen
 * against stubserver.Store, signing accounts in through loggedIn. Most tests open Main on a tab
 * with ShareTest.openTab, click through its rows and popups, then check both the screen and what
 * was saved in Store, AppUtils or MessageDBHelper. popup() looks up the latest popup window on
 * every call, so each lookup reaches the dialog opened most recently. Activities started for a
 * result are launched by hand from the recorded intent, and their result is handed back with
 * receiveResult.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.FileUtils;
import com.garrenor.share.ShareTest;
import com.garrenor.yuexinba.message.ChatActivity;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.message.MessageItem;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.zalratec.main.R;
import stubserver.Store;

/** A2 edit the profile, A3 a person's profile, A4 settings, A5 feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    /** An account on the server, stored as logged in on this device. */
    static void loggedIn(String account) {
        // Creates the account only when the Store lacks it, with password pw, so repeated calls
        // reuse it; the local account and login state are set either way.
        if (Store.user(account) == null) {
            Store.newUser(account, "pw", "昵称" + account);
        }
        AppUtils.setAccount(account);
        AppUtils.setLoginState(1);
    }

    static View popup() {
        // Returns the content view of the popup window most recently shown in the application, as
        // the Robolectric shadow records it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void editsAndSavesTheProfile() {
        loggedIn("acct2_edit");
        Main main = ShareTest.openTab(4);
        main.findViewById(R.id.layout_perinfo).performClick();
        EditPersonInfo edit = (EditPersonInfo) AppHarness.next(main);
        TextView nick = edit.findViewById(R.id.nickname_tv);
        TextView coins = edit.findViewById(R.id.goldcoin_num_tv);
        // the server's profile loaded (its coins shown), so it can't overwrite the edits below
        AppHarness.waitUntil("profile", () -> nick.getText().toString().equals("昵称acct2_edit") && coins.getText().length() > 0);

        edit.findViewById(R.id.layout_nickname).performClick();
        ((EditText) popup().findViewById(R.id.edit_content)).setText("  ");
        popup().findViewById(R.id.ok).performClick();
        edit.findViewById(R.id.titlebar_btn_save).performClick();
        assertTrue(AccountTest.tip().contains("昵称还没有填"));

        edit.findViewById(R.id.layout_nickname).performClick();
        ((EditText) popup().findViewById(R.id.edit_content)).setText("新昵称");
        popup().findViewById(R.id.ok).performClick();
        edit.findViewById(R.id.layout_sexy).performClick();
        popup().findViewById(R.id.layout_female).performClick();
        // The female choice is stored through OK and ends up saved as sexy 2 in the check below.
        popup().findViewById(R.id.ok).performClick();
        edit.findViewById(R.id.layout_motto).performClick();
        ((EditText) popup().findViewById(R.id.edit_content)).setText("座右铭");
        popup().findViewById(R.id.ok).performClick();
        edit.findViewById(R.id.layout_favourit_novel).performClick();
        ((EditText) popup().findViewById(R.id.edit_content)).setText("山间来信");
        popup().findViewById(R.id.ok).performClick();
        edit.findViewById(R.id.layout_favourite_author).performClick();
        ((EditText) popup().findViewById(R.id.edit_content)).setText("林远");
        popup().findViewById(R.id.ok).performClick();
        edit.findViewById(R.id.location_tv).performClick();
        // The location dialog has two steps; picking the first item in each gives a value with a
        // space between its parts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String location = ((TextView) edit.findViewById(R.id.location_tv)).getText().toString();
        assertTrue(location, location.contains(" "));

        edit.findViewById(R.id.layout_avatar).performClick();
        popup().findViewById(R.id.layout_system_avatar).performClick();
        Intent asked = shadowOf(edit).getNextStartedActivity();
        // Robolectric doesn't run started activities, so the avatar screen is launched from the
        // recorded intent and its result is passed back to the editor.
        SystemAvatar avatars = (SystemAvatar) AppHarness.launch(SystemAvatar.class, asked);
        GridView grid = avatars.findViewById(R.id.grid);
        // Item 4 is picked, which shows up below as avatarUrl 4 with avatar 1.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        shadowOf(edit).receiveResult(asked, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());

        edit.findViewById(R.id.titlebar_btn_save).performClick();
        AppHarness.waitUntil("saved", edit::isFinishing);
        Store.User u = Store.user("acct2_edit");
        // Fields in order: nickname, sexy, motto, favNovel, favAuthor, location, avatar and
        // avatarUrl, joined by "|".
        assertEquals("新昵称|2|座右铭|山间来信|林远|" + location + "|1|4",
                String.join("|", u.nickname, u.sexy, u.motto, u.favNovel, u.favAuthor, u.location, u.avatar, u.avatarUrl));
        // The new nickname is also kept locally through AppUtils.
        assertEquals("新昵称", AppUtils.getNickName());
    }

    @Test
    public void showsAPersonsProfileFromAPaper() {
        loggedIn("acct2_viewer");
        Main main = ShareTest.openTab(2);
        // A one-element array lets the wait's lambda keep the view it found.
        View[] banner = new View[1];
        // find walks the whole window for a view tagged with a FocusItem of type "2", and that
        // view is clicked as the banner.
        AppHarness.waitUntil("focus banner", () -> (banner[0] = find(main.getWindow().getDecorView())) != null);
        banner[0].performClick();
        Activity paper = AppHarness.next(main);
        AppHarness.waitUntil("paper", () -> ((TextView) paper.findViewById(R.id.nickname_tv)).getText().length() > 0);
        paper.findViewById(R.id.layout_personinfo_btn).performClick();
        Intent intent = shadowOf(paper).getNextStartedActivity();
        // The person button on the paper passes avatar "1" on to the profile activity.
        assertEquals("1", intent.getStringExtra("avatar"));

        Personinfo person = AppHarness.launch(Personinfo.class, intent);
        ViewGroup books = person.findViewById(R.id.bookinfo_st);
        // The profile's books arrive as one GridView added to bookinfo_st, holding a single book.
        AppHarness.waitUntil("books", () -> books.getChildCount() == 1);
        assertEquals(1, ((GridView) books.getChildAt(0)).getAdapter().getCount());
        assertEquals("小书虫", ((TextView) person.findViewById(R.id.nickname_tv)).getText().toString());
        AppHarness.waitUntil("last post", () -> ((TextView) person.findViewById(R.id.last_feed_tv)).getText().toString().contains("书签夹在第九十九页"));
        person.findViewById(R.id.send_mes_btn).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(person).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first search in child order: returns the first view whose tag is a FocusItem of type
     * "2", or null if the tree has none.
     */
    private static View find(View v) {
        if (v.getTag() instanceof FocusItem && "2".equals(((FocusItem) v.getTag()).getType())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void enlargesTheFirstSystemAvatar() {
        Intent intent = new Intent().putExtra(Personinfo.ACCOUNT, "acct2_none").putExtra(Personinfo.AVATAR, "1")
                .putExtra(Personinfo.AVATAR_URL, "0");
        Personinfo person = AppHarness.launch(Personinfo.class, intent);
        person.findViewById(R.id.avatar_iv).performClick();
        // The enlarged image is the last child of the dialog's layout, and it must have a drawable
        // set.
        ViewGroup layout = ShadowDialog.getLatestDialog().findViewById(R.id.layout);
        assertNotNull(((ImageView) layout.getChildAt(layout.getChildCount() - 1)).getDrawable());
    }

    @Test
    public void changesTheSettings() throws Exception {
        // Both tips are saved off before the tab opens, so their dialogs below start from off.
        AppUtils.setHealthTip(false);
        AppUtils.setMesTip(false);
        Main main = ShareTest.openTab(4);
        main.findViewById(R.id.layout_mes_voice).performClick();
        ListView voices = popup().findViewById(R.id.dialog_content_lv);
        voices.performItemClick(null, 2, 2);
        popup().findViewById(R.id.btn_ok).performClick();
        // Position 2 in the sound list is saved as sound 2 once OK is clicked.
        assertEquals(2, AppUtils.getMesSound());
        // a cancelled choice is not saved by OK the next time the dialog opens
        main.findViewById(R.id.layout_mes_voice).performClick();
        ((ListView) popup().findViewById(R.id.dialog_content_lv)).performItemClick(null, 1, 1);
        popup().findViewById(R.id.btn_cancel).performClick();
        main.findViewById(R.id.layout_mes_voice).performClick();
        popup().findViewById(R.id.btn_ok).performClick();
        assertEquals(2, AppUtils.getMesSound());

        // both tips were saved off: OK without a tap keeps them off; a tap on On turns one on
        for (int row : new int[] {R.id.layout_helath_tip, R.id.layout_mes_tip}) {
            main.findViewById(row).performClick();
            popup().findViewById(R.id.ok).performClick();
        }
        assertFalse(AppUtils.getHealthTip());
        assertFalse(AppUtils.getMesTip());
        main.findViewById(R.id.layout_mes_tip).performClick();
        popup().findViewById(R.id.layout_male).performClick();
        popup().findViewById(R.id.ok).performClick();
        assertTrue(AppUtils.getMesTip());
        // The health tip row still shows off, so turning the message tip on left it alone.
        assertEquals(main.getString(R.string.off), ((TextView) main.findViewById(R.id.health_tip_tv)).getText().toString());

        // A file in the temp folder under the common root must be deleted by clearing the cache,
        // after which the row shows the success text.
        File cached = new File(FileUtils.getCommonRootDir() + "temp/old.tmp");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        main.findViewById(R.id.layout_clear_cache).performClick();
        TextView cacheTv = main.findViewById(R.id.cache_extra_tv);
        AppHarness.waitUntil("cache cleared", () -> cacheTv.getText().toString().equals("清除成功"));
        assertFalse(cached.exists());

        main.findViewById(R.id.layout_clear_chat_log).performClick();
        // Without a login the chat log can't be cleared and only a tip appears; the account is
        // signed in before the second try.
        assertTrue(AccountTest.tip().contains("没有登录"));
        loggedIn("acct2_set");
        MessageItem item = new MessageItem();
        item.account = "yuexinbage";
        item.meAccount = "acct2_set";
        item.content = "你好";
        // One chat row with this peer is inserted so clearing has something to remove; the wait
        // checks that peer's conversation is empty.
        MessageDBHelper.getInstance().insertChatMesItem(item);
        main.findViewById(R.id.layout_clear_chat_log).performClick();
        popup().findViewById(R.id.btn_ok).performClick();
        AppHarness.waitUntil("chat log cleared", () -> MessageDBHelper.getInstance().queryChatMes("yuexinbage").isEmpty());

        main.findViewById(R.id.layout_about).performClick();
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.layout_direction).performClick();
        // The guide row starts the reader with route 4, the value OnlineReadingTest checks for
        // that path.
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("route", 0));
    }

    @Test
    public void sendsFeedback() {
        loggedIn("acct2_fb");
        Main main = ShareTest.openTab(4);
        main.findViewById(R.id.layout_feedback).performClick();
        Feedback feedback = (Feedback) AppHarness.next(main);
        feedback.findViewById(R.id.btn_commit).performClick();
        assertTrue(AccountTest.tip().contains("还没有输入意见"));
        // Counted after the empty attempt, so the real message must add exactly one entry, found
        // at index before.
        int before = Store.feedback.size();
        ((EditText) feedback.findViewById(R.id.edit_content)).setText("希望多些武侠书");
        feedback.findViewById(R.id.btn_commit).performClick();
        AppHarness.waitUntil("sent", () -> AccountTest.tip().contains("发送成功"));
        assertEquals(before + 1, Store.feedback.size());
        assertEquals("acct2_fb", Store.feedback.get(before).get("account"));
    }
}
