/*
 * Covers the online readers list, the readers of one book, friend search and the message sound
 * setting, each reached from Main opened on the friends tab. friendsTab and login are static,
 * package-visible helpers; login registers or signs in through the Login screen and waits until
 * the stub server marks the account online. The stub server is started once per class, and after
 * each test a logout is sent and the clock advanced so the polling that login started ends.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.yuexinba.login.LoginManager;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalratec.main.R;
import stubserver.Store;

/** F7 online readers, a book's readers, friend search; A4 the message sound. Reached from Main's tabs. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @BeforeClass
    public static void server() {
        // Starts the stub server once for every test in this class.
        AppHarness.server();
    }

    @After
    public void logout() {
        // stops ChatMsgTask's poll loop, which the login started
        LoginManager.getInstance().notifyLogout();
        // Moves the clock on so the stop work that the logout posts gets to run before the next
        // test.
        AppHarness.advance(100);
    }

    /** Main opened on the friends tab. */
    static Main friendsTab() {
        Main main = AppHarness.launch(Main.class, new android.content.Intent());
        AppHarness.open(main);
        main.findViewById(R.id.layout_bottom_tab3).performClick();
        AppHarness.settle();
        // The friends frame must be visible, which proves the third bottom tab was selected.
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shuyou).getVisibility());
        return main;
    }

    /** Registers (or logs in) an account through Login, started from Main; Login tells Main by broadcast. */
    static void login(Main main, String account, String password, boolean register) {
        // Starts Login from Main and takes that started activity as the screen to fill in.
        SwitchPage.goLoginActivity(main);
        Activity login = AppHarness.next(main);
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The register flag picks between the register button and the normal login button; the
        // account and password fields are filled the same way for both.
        login.findViewById(register ? R.id.login_register : R.id.login_custom).performClick();
        // Login finishing alone is not enough: the wait below also requires the server to mark the
        // account online, and the local account must then match.
        AppHarness.waitUntil("login of " + account, login::isFinishing);
        AppHarness.waitUntil("online " + account, () -> Store.user(account) != null && Store.user(account).online);
        assertEquals(account, AppUtils.getAccount());
    }

    @Test
    public void onlineReadersFromTheFriendsTabAndTheReadersOfABook() {
        Main main = friendsTab();
        login(main, "f7_other", "pw", true);
        // The second login leaves f7_me as the current account, so the online list must show
        // f7_other and not the user's own account.
        login(main, "f7_me", "pw", true);

        main.findViewById(R.id.layout_friend).performClick();
        Activity online = AppHarness.next(main);
        ListView list = online.findViewById(R.id.online_lv);
        AppHarness.waitUntil("online list", () -> list.getAdapter() != null);
        List<String> shown = AppHarness.texts(list);
        assertTrue(shown.toString(), shown.contains("f7_other"));
        assertFalse(shown.contains("f7_me"));

        // a book's readers: BookDetail's "scan_bookreaded" (reader01 owns b1001 in the seed)
        SwitchPage.gotoBookDetail(main, "b1001");
        Activity detail = AppHarness.next(main);
        AppHarness.waitUntil("book comments", () -> detail.findViewById(R.id.scan_bookreaded) != null);
        detail.findViewById(R.id.scan_bookreaded).performClick();
        Activity readers = AppHarness.next(detail);
        ListView rl = readers.findViewById(R.id.online_lv);
        AppHarness.waitUntil("readers", () -> rl.getAdapter() != null);
        // The readers screen must report exactly one reader and list 小书虫.
        assertTrue(AppHarness.texts(readers.getWindow().getDecorView()).contains("共1人读过此书"));
        assertTrue(AppHarness.texts(rl).contains("小书虫"));
    }

    @Test
    public void friendSearchFiltersByKeywordAndRefusesAnEmptyOne() {
        Main main = friendsTab();
        login(main, "f7_searcher", "pw", true);
        main.findViewById(R.id.layout_friend).performClick();
        Activity online = AppHarness.next(main);
        online.findViewById(R.id.search_btn).performClick();
        Activity search = AppHarness.next(online);
        EditText edit = search.findViewById(R.id.search_edit);
        View go = search.findViewById(R.id.search_btn);

        // A keyword of spaces only starts no search: after 200 ms the loading view is still GONE.
        edit.setText("   ");
        go.performClick();
        AppHarness.advance(200);
        assertEquals(View.GONE, search.findViewById(R.id.layout_loading).getVisibility());

        edit.setText("阅信吧");
        go.performClick();
        ListView result = search.findViewById(R.id.search_listview);
        AppHarness.waitUntil("search result", () -> result.getAdapter() != null);
        // Exactly two seeded names contain the keyword.
        assertEquals(2, result.getAdapter().getCount());
        assertTrue(AppHarness.texts(result).containsAll(List.of("阅信吧哥", "阅信吧妹")));

        edit.setText("nobody-like-this");
        go.performClick();
        AppHarness.waitUntil("no result", () -> search.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);

        // a single match comes after the user has left the search: no profile opens by itself
        edit.setText("阅信吧哥");
        go.performClick();
        // Back is pressed right after the search starts, so its single match arrives only after
        // the user has left.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.waitUntil("the late result", () -> result.getAdapter() != null && result.getAdapter().getCount() == 1);
        // Drains every activity the search screen started and checks that none is Personinfo.
        for (Intent started; (started = shadowOf(search).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith(".Personinfo"));
        }
    }

    @Test
    public void theMessageSoundIsChosenInSettings() {
        Main main = friendsTab();
        main.findViewById(R.id.layout_bottom_tab4).performClick();
        AppHarness.advance(300);
        main.findViewById(R.id.layout_mes_voice).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ListView voices = popup.getContentView().findViewById(R.id.dialog_content_lv);
        // Picks the third entry (index 2) of the sound list; OK must store 2 both in Config and in
        // the saved setting, and the row must then show names[2].
        shadowOf(voices).performItemClick(2);
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        assertEquals(2, Config.mes_voice);
        assertEquals(2, AppUtils.getMesSound());
        String[] names = main.getResources().getStringArray(R.array.mes_voice);
        assertTrue(AppHarness.texts(main.findViewById(R.id.layout_mes_voice)).contains(names[2]));
    }
}
