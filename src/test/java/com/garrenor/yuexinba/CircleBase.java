package com.garrenor.yuexinba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrenor.data.NewThingsItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import cn.zalratec.main.R;
import stubserver.Store;

/** The circle's tests: a new account logged in through Login, Main opened on its friends tab, the feed. */
public abstract class CircleBase {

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

    /** Main started and opened on its friends tab (tab 3). */
    Main openFriendsTab() {
        main = AppHarness.launch(Main.class, new Intent(Intent.ACTION_MAIN));
        AppHarness.open(main);
        main.findViewById(R.id.layout_bottom_tab3).performClick();
        AppHarness.settle();
        return main;
    }

    /** The friends tab's feed row tapped: the feed with its first page. */
    NewThings feed() {
        main.findViewById(R.id.layout_new_thing).performClick();
        NewThings feed = (NewThings) AppHarness.next(main);
        ListView list = list(feed);
        AppHarness.waitUntil("the first page", () -> items(list).size() > 0);
        return feed;
    }

    NewThings openFeed() {
        openFriendsTab();
        return feed();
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

    /** The shown row of the item with this content, the list scrolled to it. */
    static View row(ListView list, String content) {
        AppHarness.waitUntil("the row " + content, () -> {
            for (NewThingsItem item : items(list)) {
                if (content.equals(item.getContent())) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof NewThingsItem && content.equals(((NewThingsItem) o).getContent())) {
                list.setSelection(i);
                AppHarness.advance(200);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + content);
    }

    /** The content view of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A post made on the server as the app posts it; its id. */
    static String post(String who, String content, String img) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("account", who);
        form.put("content", content);
        form.put("extra", "发表状态");
        form.put("img_url", img);
        form.put("width", "48");
        form.put("height", "64");
        return new JSONObject(HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "post_newthing.php", form, 1)).getString("id");
    }

    /** A comment made on the server as the app sends it. */
    static void comment(String who, String id, String content) {
        Map<String, String> form = new HashMap<>();
        form.put("account", who);
        form.put("id", id);
        form.put("content", content);
        HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "post_newthing_comment_new.php", form, 1);
    }

    static void like(String who, String id) {
        HttpRequest.getResultForHttpGet(Config.REQUEST_URL + "new_thing_like.php?c_id=" + id + "&account=" + who + "&mode=add", 1);
    }

    /** The post as the server holds it (get_feed_info.php's data). */
    static String feedInfo(String id) {
        return HttpRequest.getResultForHttpGet(Config.REQUEST_URL + "circle/get_feed_info.php?id=" + id, 1);
    }

    /** A finger drawn over the view from y0 to y1, slowly, and lifted. */
    static void drag(View v, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, y1, 0));
        AppHarness.advance(300);
        AppHarness.settle();
    }
}
