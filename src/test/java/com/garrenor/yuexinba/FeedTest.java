package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrenor.data.NewThingsItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DataCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.ui.PullToRefreshBase;
import com.garrenor.yuexinba.circle.FeedDetailActivity;
import com.garrenor.yuexinba.circle.MsgListActivity;
import com.garrenor.yuexinba.circle.PersonTimeline;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.zalratec.main.R;
import stubserver.Store;

/** F1, F2, F4, F5, F6: the circle, reached from Main's friends tab, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private static int serial;
    String account;
    Main main;

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    /** A new account of the server, logged in through Login. */
    @Before
    public void logIn() {
        account = "feed" + (System.nanoTime() / 1000 % 1000000) + "_" + (++serial);
        synchronized (Store.class) {
            Store.newUser(account, "pw", "圈友" + serial);
        }
        Login login = AppHarness.launch(Login.class, new Intent());
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText("pw");
        login.findViewById(R.id.login_custom).performClick();
        AppHarness.waitUntil("login", () -> AppUtils.isLogined() && login.isFinishing());
    }

    /** Main started and opened on its friends tab (tab 3), then the feed row tapped. */
    NewThings openFeed() {
        main = AppHarness.launch(Main.class, new Intent(Intent.ACTION_MAIN));
        AppHarness.run(300);
        main.findViewById(R.id.flash).performClick();
        AppHarness.run(1600);
        main.findViewById(R.id.layout_bottom_tab3).performClick();
        AppHarness.run(200);
        main.findViewById(R.id.layout_new_thing).performClick();
        NewThings feed = (NewThings) AppHarness.next(main);
        ListView list = list(feed);
        AppHarness.waitUntil("the first page", () -> items(list).size() > 0);
        return feed;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    static List<NewThingsItem> items(ListView list) {
        List<NewThingsItem> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof NewThingsItem) {
                out.add((NewThingsItem) o);
            }
        }
        return out;
    }

    /** The shown row of the item with this content (scrolled to first). */
    static View row(ListView list, String content) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof NewThingsItem && content.equals(((NewThingsItem) o).getContent())) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + content);
    }

    /** A post made on the server by someone else, as the app posts it. */
    static String post(String who, String content) {
        Map<String, String> form = new HashMap<>();
        form.put("account", who);
        form.put("content", content);
        form.put("extra", "发表状态");
        return HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "post_newthing.php", form, 1);
    }

    static String get(String url) {
        return HttpRequest.getResultForHttpGet(url, 1);
    }

    /** A finger drawn down the view from y0 to y1, slowly, and lifted. */
    static void drag(View v, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, y1, 0));
        AppHarness.run(300);
    }

    @Test
    public void f1FeedRefreshesLoadsMoreAndCachesTheFirstPage() {
        NewThings feed = openFeed();
        ListView list = list(feed);
        AppHarness.waitUntil("a full first page", () -> items(list).size() == 10);
        String cached = DataCache.getInstance().get("new_thing_cache_key");
        assertTrue(cached.startsWith("[{\"id\":\"" + items(list).get(0).getId() + "\""));

        // load more: the list scrolled to its end asks for the page below the oldest shown
        for (int i = 0; i < 40 && items(list).size() == 10; i++) {
            drag(list, list.getHeight() - 20, 20);
        }
        AppHarness.waitUntil("the next page", () -> items(list).size() > 10);
        List<NewThingsItem> got = items(list);
        for (int i = 1; i < got.size(); i++) {
            assertTrue(Integer.parseInt(got.get(i).getId()) < Integer.parseInt(got.get(i - 1).getId()));
        }

        // pull to refresh: a new post of another reader comes on top
        assertTrue(post("reader01", "刷新出来的新说说" + account).contains("\"errCode\":0"));
        ((PullToRefreshBase<?>) feed.findViewById(R.id.layout_list)).pullDownToRefresh();
        AppHarness.waitUntil("the new post", () -> ("刷新出来的新说说" + account).equals(items(list).get(0).getContent()));
        assertTrue(DataCache.getInstance().get("new_thing_cache_key").contains("刷新出来的新说说" + account));
    }
}
