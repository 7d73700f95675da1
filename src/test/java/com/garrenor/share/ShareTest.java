/*
 * Drives the app's share flows end to end under Robolectric. openTab launches Main and picks a
 * bottom tab, openBook follows the store banner into BookDetail, and shareTo taps a share button
 * and then one cell of the six-cell share grid. Each network's SDK class keeps what it was sent in
 * static fields, and clear resets them before every test so waits like sent.size() == 1 count only
 * this test's posts. Grid positions 0 to 5 map, in order, to WeChat friend, WeChat timeline, Sina
 * Weibo, QZone, QQ and Tencent Weibo.
 */
package com.garrenor.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garrenor.lib.AppUtils;
import com.garrenor.view.HscrollPageView;
import com.garrenor.yuexinba.AppHarness;
import com.garrenor.yuexinba.BookDetail;
import com.garrenor.yuexinba.FocusItem;
import com.garrenor.yuexinba.Login;
import com.garrenor.yuexinba.Main;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.t.Weibo;
import com.tencent.tauth.Tencent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zalratec.main.R;

/** X1: share a book (BookDetail) or the app (settings) to each network's stand-in; Weibo login; the daily post after a QQ login. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @BeforeClass
    public static void server() {
        // Started once for the class; its returned address is also what the daily-post image URL
        // is checked against in the last test.
        AppHarness.server();
    }

    @Before
    public void clear() {
        StatusesAPI.sent.clear();
        Weibo.sent.clear();
        WXAPIFactory.sent.clear();
        QQShare.lastParams = null;
        Tencent.lastQzoneParams = null;
    }

    /** Starts the program, opens it and shows the given bottom tab (1..4). */
    public static Main openTab(int tab) {
        Application app = RuntimeEnvironment.getApplication();
        Main main = AppHarness.launch(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppHarness.open(main);
        // Indexed by tab - 1, so tab must be 1 to 4; any other value throws
        // ArrayIndexOutOfBoundsException.
        int[] tabs = {R.id.layout_bottom_tab1, R.id.layout_bottom_tab2, R.id.layout_bottom_tab3, R.id.layout_bottom_tab4};
        main.findViewById(tabs[tab - 1]).performClick();
        // Advances the harness clock by 300 so the tab switch has settled before callers look for
        // its views.
        AppHarness.advance(300);
        return main;
    }

    /** The first view under root of the given type. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, pre-order: root itself is tested first, then children left to right, so the
        // outermost match wins; null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown store-banner page whose item is of the given type, once the banner has it. */
    public static View bannerPage(Main main, String type) {
        HscrollPageView banner = find(main.getWindow().getDecorView(), HscrollPageView.class);
        // A one-slot array because the lambda cannot assign a local; each poll stores its latest
        // search result here.
        View[] page = new View[1];
        // The banner fills its pages over time, so this polls until a page tagged with a FocusItem
        // of that type exists.
        AppHarness.waitUntil("a banner page of type " + type, () -> (page[0] = withTag(banner, type)) != null);
        return page[0];
    }

    private static View withTag(View v, String type) {
        // Matches on the FocusItem tag's type string, not on the view class, with the same
        // pre-order walk as find.
        if (v.getTag() instanceof FocusItem && type.equals(((FocusItem) v.getTag()).getType())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withTag(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Store tab → the banner's book page → BookDetail with its data shown. */
    public static BookDetail openBook(Main main) {
        // The banner page of type "4" is the one expected to open BookDetail as the next activity.
        bannerPage(main, "4").performClick();
        BookDetail detail = (BookDetail) AppHarness.next(main);
        // Waits for the book's title to appear, which shows the detail data has arrived and been
        // put on screen.
        AppHarness.waitUntil("book data", () -> AppHarness.texts(detail.getWindow().getDecorView()).contains("星河旅人"));
        return detail;
    }

    /** Taps the share button, then the network at the given place of the share grid. */
    private static void shareTo(View button, int position) {
        button.performClick();
        AppHarness.advance(200);
        // The share grid lives in the dialog the button opened, taken as the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.share_grid);
        // Fails at once unless the grid offers exactly six networks, which the position arguments
        // rely on.
        assertEquals(6, grid.getAdapter().getCount());
        // Clicks by child index, so position must be a child the grid has already laid out.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void sharesABookToEachNetworkAndLogsInToWeibo() {
        Main main = openTab(2);
        BookDetail detail = openBook(main);
        View introduce = detail.findViewById(R.id.book_introduce);
        // Book links are the ad share URL plus the bookid query for this book.
        String url = Config_shareUrl() + "?bookid=b1002";

        shareTo(introduce, 0);
        // Each wait counts total sends, so the timeline share is only confirmed once the list
        // grows to two.
        AppHarness.waitUntil("WeChat friend", () -> WXAPIFactory.sent.size() == 1);
        shareTo(introduce, 1);
        AppHarness.waitUntil("WeChat timeline", () -> WXAPIFactory.sent.size() == 2);
        assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.sent.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.sent.get(1).scene);
        assertEquals("《星河旅人》,这本书不错，值得看看!", WXAPIFactory.sent.get(1).message.title);

        // Sina Weibo: no token yet, so WBLoginActivity signs in first, then the post goes out
        assertTrue(!WBLoginManager.isTokenValid());
        shareTo(introduce, 2);
        // The Sina login screen is expected to be started from BookDetail itself.
        Activity login = AppHarness.next(detail);
        assertTrue(login instanceof WBLoginActivity);
        AppHarness.waitUntil("Weibo post", () -> StatusesAPI.sent.size() == 1);
        assertTrue(login.isFinishing());
        assertTrue(WBLoginManager.isTokenValid());
        String text = StatusesAPI.sent.get(0);
        // The posted text is passed as the assertion message so a failure shows what was actually
        // sent.
        assertTrue(text, text.startsWith("#悦心吧#《星河旅人》") && text.endsWith(" " + url));
        AppHarness.waitUntil("success toast", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

        shareTo(introduce, 3);
        AppHarness.waitUntil("QZone", () -> Tencent.lastQzoneParams != null);
        // QZone carries the book link, while QQ below carries the brief with its label as the
        // summary.
        assertEquals(url, Tencent.lastQzoneParams.getString("targetUrl"));
        shareTo(introduce, 4);
        AppHarness.waitUntil("QQ", () -> QQShare.lastParams != null);
        assertEquals("简介：" + detail_brief(), QQShare.lastParams.getString("summary"));
        shareTo(introduce, 5);
        AppHarness.waitUntil("Tencent Weibo", () -> Weibo.sent.size() == 1);
        assertTrue(Weibo.sent.get(0).endsWith(" " + url));
    }

    @Test
    public void sharesTheAppToTencentWeiboWithTheSameTextAfterALoginAgain() {
        Main main = openTab(4);
        // Makes Tencent Weibo answer the next post with 100030. The app is expected to log in
        // again and resend, giving two identical posts.
        Weibo.nextRet = 100030;
        shareTo(main.findViewById(R.id.layout_share), 5);
        AppHarness.waitUntil("two posts", () -> Weibo.sent.size() == 2);
        assertEquals(Weibo.sent.get(0), Weibo.sent.get(1));
        assertEquals("#悦心吧#推荐一个读书应用  我在用悦心吧读书，海量小说免费看，快来一起读吧！ " + Config_shareUrl(), Weibo.sent.get(1));
        AppHarness.waitUntil("success toast", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportsAFailedTencentWeiboPost() {
        Main main = openTab(4);
        // A return code of 1 should end in the failure toast with no resend, hence exactly one
        // post.
        Weibo.nextRet = 1;
        shareTo(main.findViewById(R.id.layout_share), 5);
        AppHarness.waitUntil("failure toast", () -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Weibo.sent.size());
    }

    @Test
    public void postsTheAppToTencentWeiboOnceADayAfterAQQLogin() {
        Main main = openTab(4);
        main.findViewById(R.id.layout_perinfo).performClick();
        Login login = (Login) AppHarness.next(main);
        login.findViewById(R.id.login_qq).performClick();
        // A QQ login alone should produce one Tencent Weibo post of the app.
        AppHarness.waitUntil("daily post", () -> Weibo.sent.size() == 1);
        assertTrue(Weibo.sent.get(0), Weibo.sent.get(0).contains("appshow"));
        assertTrue(com.garrenor.lib.AppConfig.getConfig("login_share_img_url", "").startsWith(AppHarness.server()));
        // The post's day is stored, and that stored day is what must keep the second login below
        // from posting again.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), AppUtils.getShareWeiboDay());

        // Logs out locally so the next QQ login runs the whole flow again on the same day.
        AppUtils.setLoginState(0);
        main.findViewById(R.id.layout_perinfo).performClick();
        Login again = (Login) AppHarness.next(main);
        again.findViewById(R.id.login_qq).performClick();
        AppHarness.waitUntil("logged in again", () -> again.isFinishing());
        // Drains pending work so that a late second post would already be counted by the size
        // check.
        AppHarness.settle();
        assertEquals(1, Weibo.sent.size());
    }

    /**
     * The share URL comes from MyAdManager, the same source the app's shared links are compared
     * against.
     */
    private static String Config_shareUrl() {
        return com.garrenor.ad.MyAdManager.getAdShareUrl();
    }

    private static String detail_brief() {
        return "少年驾驶旧飞船穿越星河，寻找失踪的父亲，也寻找自己的来处。";
    }
}
