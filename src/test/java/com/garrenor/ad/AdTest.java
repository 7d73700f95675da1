/*
 * Robolectric tests of the app's ads against a test server. The remote config turns ads on once
 * for the whole class, and before each test reflection clears the static ad singletons, so every
 * test starts as a fresh process would. Each test logs an account in, opens a screen of Main, taps
 * ads with real touch events sent through the window's root view, and waits through AppHarness
 * until the server's Store credits the account with coins. Coins are always compared with the
 * value read just before the tap, so earlier credits do not matter.
 */
package com.garrenor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.share.ShareTest;
import com.garrenor.ui.FullAdView;
import com.garrenor.ui.MyAdView;
import com.garrenor.view.HscrollPageView;
import com.garrenor.yuexinba.AppHarness;
import com.garrenor.yuexinba.BookDetail;
import com.garrenor.yuexinba.Main;
import com.jallatix.android.JallaTixAdBanner;
import com.sixth.adwoad.AdwoAdView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zalratec.main.R;
import stubserver.RemoteConfig;
import stubserver.Store;

/** X2: banners, the full-screen ad at open, native ads, the recommended-app page and coins for an ad install, with ads set on in the server's remote config. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @BeforeClass
    public static void adsOn() {
        AppHarness.server();
        // The app reads these values back from the server; loggedIn waits on ad_which_10010 to
        // know the config has arrived.
        RemoteConfig.ints.put("ad_which_40001", 3);
        RemoteConfig.ints.put("ad_which_10003", 1);
        RemoteConfig.ints.put("ad_which_10010", 4);
        RemoteConfig.ints.put("app_recommend_jallatix_state_new", 1);
        RemoteConfig.ints.put("app_recommend_adwo_detail_new", 1);
    }

    @AfterClass
    public static void adsOff() throws Exception {
        // Clearing the config and the singletons after the class keeps the ads set here from
        // carrying over.
        RemoteConfig.reset();
        managersGone();
    }

    /** The ad managers live as long as the process; each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        managersGone();
    }

    private static void managersGone() throws Exception {
        // Each of these classes holds its instance in a private static field named "instance";
        // setting it to null drops the instance kept from an earlier test.
        for (Class<?> type : new Class<?>[] {JallatixNativeAdManager.class, AdwoNativeAdManager.class, AdwoFocusAdManager.class}) {
            java.lang.reflect.Field f = type.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // FullAdView's static displayer and adv fields are cleared the same way.
        for (String name : new String[] {"displayer", "adv"}) {
            java.lang.reflect.Field f = FullAdView.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A saved login, and the remote config come from the server; returns the account's coins once the login has settled. */
    private static int loggedIn(String account) {
        // The account is created only once, with password "pw" and its own name as the third
        // argument, so repeated calls reuse it.
        if (Store.user(account) == null) {
            Store.newUser(account, "pw", account);
        }
        AppUtils.setAccount(account);
        AppUtils.setLoginState(1);
        // This waits until AppConfig returns the value set in adsOn rather than the default 10,
        // which shows the server's config has been read.
        AppHarness.waitUntil("remote config", () -> AppConfig.getConfig("ad_which_10010", 10) == 4);
        return Store.user(account).coins;
    }

    private static Main open(int tab, String account) {
        loggedIn(account);
        Main main = ShareTest.openTab(tab);
        // The test goes on only once the server marks the account online.
        AppHarness.waitUntil("login settled", () -> Store.user(account).online);
        return main;
    }

    /** A real tap: down, then up, at the view's centre, through its window's decor view. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Coordinates are in window space. Example: a view at (100, 200) measuring 80 by 40 is
            // tapped at (140, 220). Dispatching from the root view sends the touch through the
            // same hit testing a user's touch would take.
            MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        // Idling the main looper runs the click handling posted by the touch before tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paysOneCoinForATapOnEachBannerOnTheShelfAndInTheStore() throws Exception {
        Main main = open(1, "ads_banner");
        View root = main.getWindow().getDecorView();
        AppHarness.waitUntil("shelf banner", () -> ShareTest.find(root, AdwoAdView.class) != null);
        AdwoAdView shelfAd = ShareTest.find(root, AdwoAdView.class);
        // The banner sits two levels below a MyAdView.
        assertTrue(shelfAd.getParent().getParent() instanceof MyAdView);
        // a new user's shelf first shows a tip over it, gone after two taps
        View tip = main.findViewById(R.id.layout_tip);
        // Tapping only while the tip is shown lets the loop absorb however many taps the tip
        // needs.
        AppHarness.waitUntil("the shelf's tip tapped away", () -> {
            if (tip.isShown()) {
                tap(tip);
            }
            return !tip.isShown();
        });
        int coins = Store.user("ads_banner").coins;
        tap(shelfAd);
        AppHarness.waitUntil("coin", () -> Store.user("ads_banner").coins == coins + 1);
        // A second tap on the same banner must not pay again; settle lets any late credit arrive
        // before the check.
        tap(shelfAd);
        AppHarness.settle();
        assertEquals(coins + 1, Store.user("ads_banner").coins);

        main.findViewById(R.id.layout_bottom_tab2).performClick();
        // the store's banner is the recommend list's footer
        ListView list = (ListView) ShareTest.find(root, HscrollPageView.class).getParent();
        JallaTixAdBanner[] storeAd = new JallaTixAdBanner[1];
        // Each try moves the selection to the last row before searching, so the footer is brought
        // into view.
        AppHarness.waitUntil("store banner", () -> {
            list.setSelection(list.getCount() - 1);
            return (storeAd[0] = ShareTest.find(list, JallaTixAdBanner.class)) != null && storeAd[0].isShown();
        });
        tap(storeAd[0]);
        // The coins now exceed the start by two: one from the shelf banner and one from the store
        // banner.
        AppHarness.waitUntil("coin", () -> Store.user("ads_banner").coins == coins + 2);
    }

    @Test
    public void showsTheFullScreenAdFromTheSecondStartAndPaysForAClick() {
        ShareTest.openTab(1);
        // The first opening, before any login, must show no poster; opening again while logged in
        // must show it.
        assertTrue(!poster().isPresent());

        open(1, "ads_full");
        AppHarness.waitUntil("full-screen ad", () -> poster().isPresent());
        TextView poster = poster().get();
        int coins = Store.user("ads_full").coins;
        poster.performClick();
        AppHarness.waitUntil("coin", () -> Store.user("ads_full").coins == coins + 1);
        // One click both pays and closes the poster.
        assertTrue(!poster().isPresent());
    }

    /** The Jallatix poster, when it is shown. */
    private static java.util.Optional<TextView> poster() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs that are still showing count, since a dismissed dialog can stay in the
            // shadow's list.
            TextView t = d.isShowing() ? text(d.getWindow().getDecorView(), "Jallatix full-screen ad") : null;
            if (t != null) {
                return java.util.Optional.of(t);
            }
        }
        return java.util.Optional.empty();
    }

    private static TextView text(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
            return (TextView) v;
        }
        // Depth-first search: the instanceof test in the loop condition ends the loop at once for
        // a view that is not a group, and the first match in child order wins.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            TextView found = text(((android.view.ViewGroup) v).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the store banner's app-ad page, in view; returns the page it opens. */
    private static Activity appPage(String account) {
        Main main = open(2, account);
        // the ad is the banner's first item, page 1 of the pager
        ViewPager pager = (ViewPager) ShareTest.bannerPage(main, "mobi_ad").getParent();
        // Waiting until page 1 is current and fully scrolled in, with its scrollX equal to one
        // pager width, makes the tap at the pager's centre land on the ad page.
        AppHarness.waitUntil("the ad page in view", () -> pager.getCurrentItem() == 1 && pager.getScrollX() == pager.getWidth());
        tap(pager);
        // The activity the tap started from Main.
        return AppHarness.next(main);
    }

    @Test
    public void opensTheAppPageFromTheStoreBannersNativeAd() {
        Activity page = appPage("ads_native");
        assertTrue(page instanceof AppRmdActivity);
        String title = ((TextView) page.findViewById(R.id.native_sample_item_title)).getText().toString();
        assertTrue(title, title.matches("Jallatix ad \\d+ \\(stand-in\\)"));
        // a rating of 4.0: four full stars and one empty one
        assertEquals(5, ((LinearLayout) page.findViewById(R.id.native_sample_item_stars)).getChildCount());
    }

    @Test
    public void paysOneCoinInAllForRepeatedTapsOnOneJallatixAd() throws Exception {
        Activity page = appPage("ads_install");
        int coins = Store.user("ads_install").coins;
        TextView download = (TextView) page.findViewById(R.id.native_sample_item_downlaod_btn_bottom);
        assertEquals("免费下载", download.getText().toString());
        // The button, the image and the title of one ad are tapped in turn; together they must
        // earn a single coin.
        for (int id : new int[] {R.id.native_sample_item_downlaod_btn_bottom, R.id.native_sample_item_image, R.id.native_sample_item_title}) {
            tap(page.findViewById(id));
        }
        // The first tap changes the download button's text.
        assertEquals("下载中", download.getText().toString());
        AppHarness.waitUntil("coin", () -> Store.user("ads_install").coins == coins + 1);
        // settle lets any further credit arrive, so the assert checks that exactly one coin was
        // paid in total.
        AppHarness.settle();
        assertEquals(coins + 1, Store.user("ads_install").coins);
    }

    @Test
    public void showsANativeAdInTheBookPage() {
        Main main = open(2, "ads_detail");
        // The first opening is closed at once; only the second one is checked.
        ShareTest.openBook(main).finish();
        // the second visit: both networks have an ad ready, whichever the page picks
        BookDetail detail = ShareTest.openBook(main);
        AppHarness.waitUntil("native ad", () -> ((LinearLayout) detail.findViewById(R.id.layout_native_ad)).getChildCount() > 0);
        String title = ((TextView) detail.findViewById(R.id.layout_native_ad).findViewById(R.id.native_sample_item_title)).getText().toString();
        // An ad from either network passes.
        assertTrue(title, title.startsWith("Jallatix ad") || title.startsWith("Adwo ad"));
    }
}
