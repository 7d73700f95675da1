/*
 * Walks account flows through the Login and EditPersonInfo screens reached from Main's settings
 * tab. The stubserver Store's users map is checked for passwords, online flags and coins. tip
 * reads the custom toast's text view, openLogin opens Login from the profile row, and type fills
 * the two login fields. The server is started once for the class.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.share.ShareTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.zalratec.main.R;
import stubserver.Store;

/** A1 (register, log in by password, phone or QQ, log out) and A6 (daily bonus), from Main's settings tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    /** The text of the last tip (MyDialogs' toast). */
    static String tip() {
        // Advances first so a toast raised by just-finished work is shown. Returns an empty string
        // when there is no toast or it has no custom view, so contains checks simply fail.
        AppHarness.advance(100);
        if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null) {
            return "";
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content_tv)).getText().toString();
    }

    static Login openLogin(Main main) {
        main.findViewById(R.id.layout_perinfo).performClick();
        // Login must be the next activity Main starts, or the cast fails.
        return (Login) AppHarness.next(main);
    }

    static void type(Activity a, String account, String password) {
        ((EditText) a.findViewById(R.id.login_account)).setText(account);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
    }

    @Test
    public void registersLogsInWithPasswordAndLogsOut() {
        Main main = ShareTest.openTab(4);
        Login login = openLogin(main);

        type(login, "acct2_reg", "");
        login.findViewById(R.id.login_register).performClick();
        // An empty password must be refused with a tip before any registration happens.
        assertTrue(tip(), tip().contains("密码还没输"));

        type(login, "acct2_reg", "pw1");
        login.findViewById(R.id.login_register).performClick();
        AppHarness.waitUntil("registered", () -> login.isFinishing());
        // The typed password reaches the server with the new account.
        assertEquals("pw1", Store.users.get("acct2_reg").password);
        assertTrue(AppUtils.isLogined());
        // After registering, Login goes on to EditPersonInfo.
        assertTrue(shadowOf(login).getNextStartedActivity().getComponent().getClassName().endsWith("EditPersonInfo"));
        // The online flag is set by a later call, so it is awaited separately from the finish.
        AppHarness.waitUntil("online", () -> Store.users.get("acct2_reg").online);

        // log out from the profile page that the settings tab opens
        main.findViewById(R.id.layout_perinfo).performClick();
        // Once logged in, the same row opens EditPersonInfo instead of Login.
        EditPersonInfo edit = (EditPersonInfo) AppHarness.next(main);
        android.view.View title = main.findViewById(R.id.layout_last_contact_title);
        assertEquals(android.view.View.VISIBLE, title.getVisibility());
        edit.findViewById(R.id.btn_login_out).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.btn_ok).performClick();
        // Confirming in the dialog must log out on the server, clear the local state and hide the
        // title.
        AppHarness.waitUntil("logged out", () -> !Store.users.get("acct2_reg").online);
        assertFalse(AppUtils.isLogined());
        assertEquals(android.view.View.GONE, title.getVisibility());

        // a wrong password, then the right one
        Login again = openLogin(main);
        type(again, "acct2_reg", "nope");
        again.findViewById(R.id.login_custom).performClick();
        // tip is polled because the refusal arrives asynchronously.
        AppHarness.waitUntil("refused", () -> tip().contains("账号或密码错误"));
        assertFalse(AppUtils.isLogined());
        type(again, "acct2_reg", "pw1");
        again.findViewById(R.id.login_custom).performClick();
        AppHarness.waitUntil("logged in", () -> again.isFinishing());
        assertEquals("acct2_reg", AppUtils.getAccount());
        assertTrue(AppUtils.isLogined());
    }

    @Test
    public void logsInByPhoneAndByQQ() {
        Main main = ShareTest.openTab(4);
        Login login = openLogin(main);
        TelephonyManager tm = (TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE);
        login.findViewById(R.id.login_mobile).performClick();
        // With no line number reported by the phone, mobile login fails with a tip.
        assertTrue(tip(), tip().contains("获取你的手机号码失败"));

        shadowOf(tm).setLine1Number("13800000001");
        login.findViewById(R.id.login_mobile).performClick();
        AppHarness.waitUntil("phone login", () -> login.isFinishing());
        // The Store is expected to map this number to the account reader01.
        assertEquals("reader01", AppUtils.getAccount());
        assertTrue(AppUtils.isLogined());

        // A local logout only, so the next openLogin shows Login again.
        AppUtils.setLoginState(0);
        Login qq = openLogin(main);
        qq.findViewById(R.id.login_qq).performClick();
        AppHarness.waitUntil("QQ login", () -> qq.isFinishing());
        String openid = AppUtils.getOpenId(qq);
        assertEquals(openid, AppUtils.getAccount());
        // QQ login uses the openid as the account and creates that user on the server.
        assertTrue(Store.users.containsKey(openid));
    }

    @Test
    public void givesTheDailyBonusOnceADay() {
        // A fresh user, so today's bonus has not been given yet.
        Store.newUser("acct2_bonus", "pw", "bonus");
        int coins = Store.user("acct2_bonus").coins;
        Main main = ShareTest.openTab(4);
        Login login = openLogin(main);
        type(login, "acct2_bonus", "pw");
        login.findViewById(R.id.login_custom).performClick();
        AppHarness.waitUntil("bonus tip", () -> tip().contains("今日登陆"));
        // The bonus adds 2 coins.
        assertEquals(coins + 2, Store.user("acct2_bonus").coins);

        // the program starts again the same day, logged in: no second bonus
        Store.user("acct2_bonus").online = false;
        ShareTest.openTab(4);
        AppHarness.waitUntil("login state", () -> Store.user("acct2_bonus").online);
        assertEquals(coins + 2, Store.user("acct2_bonus").coins);
    }

    @Test
    public void dropsALoginTheServerNoLongerKnows() {
        // Fakes a saved login for an account the Store never created; at startup the app should
        // clear both the login state and the account.
        AppUtils.setAccount("acct2_gone");
        AppUtils.setLoginState(1);
        ShareTest.openTab(4);
        AppHarness.waitUntil("logged out", () -> !AppUtils.isLogined());
        assertEquals("", AppUtils.getAccount());
    }
}
