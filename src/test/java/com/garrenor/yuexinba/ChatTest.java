/*
 * Runs chats between pairs of test accounts on one device, switching the logged-in account with
 * FriendsTest.login, and checks the local message database through MessageDBHelper alongside the
 * chat screens. The sender reaches the chat through the friends tab; the receiver's chat is
 * launched directly with a to_account extra. ChatMsgTask.refreshChatMsg triggers the poll that
 * brings messages in. Rows are found through the adapter's items, not the laid-out children, so
 * rows that are not on screen are still found. Each test logs out afterwards, so the next test
 * starts without an account.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.data.UserInfo;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.ui.PullToRefreshSimpleListView;
import com.garrenor.yuexinba.login.LoginManager;
import com.garrenor.yuexinba.message.ChatActivity;
import com.garrenor.yuexinba.message.ChatMsgTask;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.message.MessageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.zalratec.main.R;
import stubserver.Store;

/** F8: two accounts talking through the chat, the recent contacts and the background poll. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void server() {
        // Sets the server property before any activity in this class starts.
        AppHarness.server();
    }

    @After
    public void logout() {
        // Logging out after each test keeps one test's account from carrying into the next.
        LoginManager.getInstance().notifyLogout();
        // Runs delayed messages due within 100 ms, so work posted by the logout runs before the
        // next test.
        AppHarness.advance(100);
    }

    /** From the friends tab: online readers → the person → "send a message" → ChatActivity. */
    private static Activity chatFromFriendsTab(Main main, String to) {
        main.findViewById(R.id.layout_friend).performClick();
        Activity online = AppHarness.next(main);
        ListView list = online.findViewById(R.id.online_lv);
        AppHarness.waitUntil("online list", () -> list.getAdapter() != null);
        // Scans the adapter's items for the account; if the account appears more than once, the
        // last match wins.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof UserInfo && to.equals(((UserInfo) o).getAccount())) {
                pos = i;
            }
        }
        assertTrue(to + " online", pos >= 0);
        // The shadow's item click goes through the list's item click listener, which opens the
        // person page.
        shadowOf(list).performItemClick(pos);
        Activity person = AppHarness.next(online);
        person.findViewById(R.id.send_mes_btn).performClick();
        return AppHarness.next(person);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chatting_content_et)).setText(text);
        chat.findViewById(R.id.chatting_send_btn).performClick();
    }

    private static List<MessageItem> history(String with) {
        // Stored messages of the conversation with that account, as seen by the account logged in
        // now.
        return MessageDBHelper.getInstance().queryChatMes(with);
    }

    private static View withText(View root, String text) {
        // Exact, whole-text match; depth-first, first hit wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static View popupButton(Activity a, String text) {
        // A button in the latest popup window, found by its exact text.
        return withText(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    /** The row of the list's item whose content, nickname or picture is text, as the adapter makes it; null when none. */
    private static View row(ListView lv, String text) {
        // getView(i, null, lv) builds a new row through the adapter, so its listeners are the
        // adapter's even when the item is not on screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof MessageItem && (text.equals(((MessageItem) o).content)
                    || text.equals(((MessageItem) o).nickname) || text.equals(((MessageItem) o).imgUrl))) {
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        return null;
    }

    private static ListView rows(Activity chat) {
        // The chat list is a pull-to-refresh wrapper; its inner ListView holds the rows.
        return ((PullToRefreshSimpleListView) chat.findViewById(R.id.chat_lv)).getRefreshableView();
    }

    @Test
    public void textChatSendsResendsCopiesDeletesAndTheOtherAccountReceivesItOnce() {
        Main main = FriendsTest.friendsTab();
        // The account logged in last sends, so here the second account writes to the first.
        FriendsTest.login(main, "c8_bob", "pw", true);
        FriendsTest.login(main, "c8_ann", "pw", true);
        Activity chat = chatFromFriendsTab(main, "c8_bob");

        // An empty text must store nothing; the settle gives any request time to finish before the
        // check.
        send(chat, "");
        AppHarness.settle();
        assertTrue(history("c8_bob").isEmpty());

        send(chat, "你好 bob");
        // State 1 marks a message the server accepted.
        AppHarness.waitUntil("sent", () -> history("c8_bob").size() == 1 && history("c8_bob").get(0).state == 1);

        // a send the server refuses (the account is gone for a moment) fails, then the red icon resends it
        Store.User bob = Store.users.remove("c8_bob");
        send(chat, "second");
        AppHarness.waitUntil("failed", () -> history("c8_bob").size() == 2 && history("c8_bob").get(1).state == 3);
        Store.users.put("c8_bob", bob);
        AppHarness.waitUntil("the failure shown", () -> row(rows(chat), "second").findViewById(R.id.chatting_state_iv).getVisibility() == View.VISIBLE);
        View state = row(rows(chat), "second").findViewById(R.id.chatting_state_iv);
        assertEquals(View.VISIBLE, state.getVisibility());
        state.performClick();
        AppHarness.waitUntil("resent", () -> history("c8_bob").get(1).state == 1);

        send(chat, "third");
        AppHarness.waitUntil("third sent", () -> history("c8_bob").size() == 3 && history("c8_bob").get(2).state == 1);
        // A long press on the content opens a popup; its copy button must put the exact text on
        // the clipboard.
        row(rows(chat), "third").findViewById(R.id.chatting_content_itv).performLongClick();
        popupButton(chat, "复制").performClick();
        ClipboardManager cm = (ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("third", cm.getPrimaryClip().getItemAt(0).getText().toString());
        row(rows(chat), "third").findViewById(R.id.chatting_content_itv).performLongClick();
        popupButton(chat, "删除").performClick();
        // Deleting drops the local history from 3 messages to 2 and removes the row.
        AppHarness.waitUntil("deleted", () -> history("c8_bob").size() == 2 && row(rows(chat), "third") == null);

        // bob logs in on this device; the poll brings both messages into his open chat, once
        FriendsTest.login(main, "c8_bob", "pw", false);
        Activity bobChat = AppHarness.launch(com.garrenor.yuexinba.message.ChatActivity.class, new Intent()
                .putExtra("to_account", "c8_ann").putExtra("to_name", "c8_ann"));
        AppHarness.waitUntil("received", () -> row(rows(bobChat), "second") != null);
        assertNotNull(row(rows(bobChat), "你好 bob"));
        // A second poll after the first delivery must not add duplicates.
        ChatMsgTask.getInstance().refreshChatMsg();
        AppHarness.settle();
        // a message deleted on the sender's side was already delivered: 3 arrive, each once
        assertEquals(3, history("c8_ann").size());

        // the whole conversation goes from "more"; the profile opens from it too
        bobChat.findViewById(R.id.titlebar_btn_more).performClick();
        // The profile item only starts Personinfo; the intent is checked, not launched.
        popupLayout(bobChat, R.id.layout_scan_perinfo).performClick();
        assertEquals(Personinfo.class.getName(), shadowOf(bobChat).getNextStartedActivity().getComponent().getClassName());
        bobChat.findViewById(R.id.titlebar_btn_more).performClick();
        popupLayout(bobChat, R.id.layout_del_chat_record).performClick();
        // Deleting the conversation needs the confirm button of the following popup.
        popupLayout(bobChat, R.id.btn_ok).performClick();
        AppHarness.waitUntil("conversation deleted", () -> history("c8_ann").isEmpty() && row(rows(bobChat), "second") == null);
    }

    @Test
    public void aMessageEndingInACutSmileyTokenIsShown() {
        Main main = FriendsTest.friendsTab();
        FriendsTest.login(main, "c8_smb", "pw", true);
        FriendsTest.login(main, "c8_sma", "pw", true);
        Activity chat = chatFromFriendsTab(main, "c8_smb");
        // "/smile" is the start of a smiley token with nothing after it; the row must show the
        // text as typed.
        send(chat, "see you /smile");
        AppHarness.waitUntil("sent", () -> history("c8_smb").size() == 1 && history("c8_smb").get(0).state == 1);
        TextView content = row(rows(chat), "see you /smile").findViewById(R.id.chatting_content_itv);
        assertEquals("see you /smile", content.getText().toString());
    }

    @Test
    public void aClosedChatIsNoLongerToldOfNewMessages() {
        Main main = FriendsTest.friendsTab();
        FriendsTest.login(main, "c8_gob", "pw", true);
        FriendsTest.login(main, "c8_goa", "pw", true);
        // The chat is built and then taken through pause, stop and destroy before any message
        // arrives.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("to_account", "c8_gob")).setup();
        AppHarness.waitUntil("the chat list", () -> rows(chat.get()).getAdapter() != null);
        int shown = rows(chat.get()).getAdapter().getCount();
        chat.pause().stop().destroy();

        Map<String, String> mes = new HashMap<>();
        mes.put("from", "c8_gob");
        mes.put("to", "c8_goa");
        mes.put("mes", "are you there");
        // Posts a message straight to the server, bypassing the UI, so only the poll can deliver
        // it.
        HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "send_message.php", mes, 1);
        ChatMsgTask.getInstance().refreshChatMsg();
        AppHarness.waitUntil("received", () -> history("c8_gob").size() == 1);
        AppHarness.settle();
        // The closed chat's list must keep the row count it had before the message arrived.
        assertEquals(shown, rows(chat.get()).getAdapter().getCount());
    }

    private static View popupLayout(Activity a, int id) {
        return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void aPictureIsSentAndTheReceiverSavesIt() throws Exception {
        // Storage is marked mounted before the picture is taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = FriendsTest.friendsTab();
        FriendsTest.login(main, "c8_pia", "pw", true);
        FriendsTest.login(main, "c8_pib", "pw", true);
        Activity chat = chatFromFriendsTab(main, "c8_pia");
        chat.findViewById(R.id.upload_iv).performClick();
        // The picker intent names its output file; the test writes a 40x30 JPEG there and returns
        // RESULT_OK, as a camera would.
        Intent pick = shadowOf(chat).getNextStartedActivity();
        Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent());
        AppHarness.waitUntil("picture sent", () -> history("c8_pia").size() == 1 && history("c8_pia").get(0).state == 1);
        String url = history("c8_pia").get(0).imgUrl;
        // Sent pictures are uploaded, so the stored url points under the stub server's uploads
        // path.
        assertTrue(url, url.startsWith(AppHarness.server() + "uploads/"));

        // The receiver logs in and polls; its history with the sender must hold the same url.
        FriendsTest.login(main, "c8_pia", "pw", false);
        ChatMsgTask.getInstance().refreshChatMsg();
        AppHarness.waitUntil("picture received", () -> history("c8_pib").size() == 1);
        assertEquals(url, history("c8_pib").get(0).imgUrl);
        Activity piaChat = AppHarness.launch(com.garrenor.yuexinba.message.ChatActivity.class, new Intent()
                .putExtra("to_account", "c8_pib"));
        AppHarness.waitUntil("picture row", () -> row(rows(piaChat), url) != null);
        row(rows(piaChat), url).findViewById(R.id.chatting_content_iv).performLongClick();
        popupButton(piaChat, "保存到手机").performClick();
        // The saved file is looked up in the folder of the url's local image path, by the url's
        // last path segment.
        File dir = new File(com.garrenor.lib.AppUtils.getImagePath(url)).getParentFile();
        String name = url.substring(url.lastIndexOf('/') + 1);
        AppHarness.waitUntil("saved", () -> dir.list((d, n) -> n.endsWith(name)).length == 1);
    }

    @Test
    public void recentContactsShowUnreadBadgesThePollPlaysTheSoundAndCountsOnTheTab() {
        List<Object> played = new ArrayList<>();
        // An empty MediaInfo for any data source lets players be prepared, and the create listener
        // records each player the app builds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        Main main = FriendsTest.friendsTab();
        FriendsTest.login(main, "c8_cid", "pw", true);
        FriendsTest.login(main, "c8_cal", "pw", true);
        Activity chat = chatFromFriendsTab(main, "c8_cid");
        send(chat, "one");
        send(chat, "two");
        AppHarness.waitUntil("sent", () -> history("c8_cid").size() == 2 && history("c8_cid").get(1).state == 1);
        chat.finish();

        FriendsTest.login(main, "c8_cid", "pw", false);
        // Cleared after the login, so only the poll's sound counts toward the one expected player.
        played.clear();
        ChatMsgTask.getInstance().refreshChatMsg();
        ListView contacts = ((PullToRefreshSimpleListView) main.findViewById(R.id.last_contact_lv)).getRefreshableView();
        AppHarness.waitUntil("contact row", () -> row(contacts, "c8_cal") != null);
        // Two unread messages give both the row badge and the tab count "2".
        assertEquals("2", ((TextView) row(contacts, "c8_cal").findViewById(R.id.tv_mes_num)).getText().toString());
        AppHarness.waitUntil("tab count", () -> "2".equals(((TextView) main.findViewById(R.id.msg_count)).getText().toString()));
        // the reader (BookRead) is told who wrote, to blink the avatar
        Intent newMes = null;
        // Keeps the last new-message broadcast sent; its bundle must name the sender account and
        // the avatar "1".
        for (Intent i : shadowOf(main.getApplication()).getBroadcastIntents()) {
            newMes = "com.chat.action.newmes.broadcast".equals(i.getAction()) ? i : newMes;
        }
        assertEquals("c8_cal", newMes.getBundleExtra("MesItem").getString("account"));
        assertEquals("1", newMes.getBundleExtra("MesItem").getString("avatar"));
        assertEquals(4, Config.mes_voice);
        assertEquals(1, played.size());

        // long press → "删除该聊天": the contact and its messages go
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 1, 0);
        popupButton(main, "删除该聊天").performClick();
        // Deleting the chat must clear both the stored messages and the contact row.
        AppHarness.waitUntil("contact deleted", () -> history("c8_cal").isEmpty() && row(contacts, "c8_cal") == null);
    }
}
