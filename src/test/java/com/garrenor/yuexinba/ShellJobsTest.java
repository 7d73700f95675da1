package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zalratec.main.R;
import com.garrenor.lib.AppUtils;
import stubserver.Store;

/** The shell's jobs S2..S6, each from Main as the program starts it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    /** Main launched from the launcher and opened through its flash screen. */
    static Main opened() {
        Main main = AppHarness.launch(Main.class, new Intent(Intent.ACTION_MAIN));
        AppHarness.open(main);
        return main;
    }

    static boolean shows(View root, String text) {
        return root != null && String.join("\n", AppHarness.texts(root)).contains(text);
    }

    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }

    static boolean toastShows(String text) {
        return ShadowToast.getLatestToast() != null && shows(ShadowToast.getLatestToast().getView(), text);
    }

    /** The name of the store's first book in the given order, highest first. */
    static String first(Comparator<Store.Book> order) {
        synchronized (Store.class) {
            List<Store.Book> all = new ArrayList<>(Store.books.values());
            all.removeIf(b -> b.off);
            all.sort(order.reversed());
            return all.get(0).name;
        }
    }

    /** S2: the four bottom tabs, and the store's four pages with their content from the server. */
    @Test
    public void theTabsAndTheStorePagesShowTheServersContent() {
        Main main = opened();
        main.findViewById(R.id.layout_bottom_tab2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shucheng).getVisibility());
        String mostIntroduced = first(Comparator.comparingInt(b -> b.introduced));
        AppHarness.waitUntil("the recommend page", () -> shows(main.findViewById(R.id.recommend_lv), mostIntroduced));

        main.findViewById(R.id.layout_bookstore_tab2).performClick();
        String newest = first(Comparator.comparing(b -> b.date));
        AppHarness.waitUntil("the latest page", () -> shows(main.findViewById(R.id.last_lv), newest));

        main.findViewById(R.id.layout_bookstore_tab3).performClick();
        AppHarness.waitUntil("the recommended ranking", () -> shows(main.findViewById(R.id.right_lv), mostIntroduced));
        main.findViewById(R.id.left_button).performClick();
        String mostDownloaded = first(Comparator.comparingInt(b -> b.downloads));
        AppHarness.waitUntil("the download ranking", () -> shows(main.findViewById(R.id.left_lv), mostDownloaded));

        main.findViewById(R.id.layout_bookstore_tab4).performClick();
        String category = Store.categories.values().iterator().next();
        AppHarness.waitUntil("all categories", () -> shows(main.findViewById(R.id.all_category_lv), category));

        main.findViewById(R.id.layout_bottom_tab3).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shuyou).getVisibility());
        String bage = Store.users.get("yuexinbage").nickname;
        AppHarness.waitUntil("the friends tab", () -> shows(main.findViewById(R.id.frame_shuyou), bage));

        main.findViewById(R.id.layout_bottom_tab4).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_set).getVisibility());
        assertTrue(shows(main.findViewById(R.id.frame_set), "当前版本"));

        main.findViewById(R.id.layout_bottom_tab1).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shujia).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.frame_set).getVisibility());
    }

    /** S3: the automatic check 8 s after opening offers the server's newer version; OK downloads it from the server. */
    @Test
    public void anUpdateIsOfferedAndDownloaded() throws Exception {
        Store.setConf("latest_vercode", "99");
        try {
            Main main = opened();
            AppHarness.waitUntil("the update offer", () -> dialogShows(Store.conf("feature")));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

            // the system's download manager: fetch the server's package to the destination, then tell the app
            long id = 0; // Robolectric numbers the queued downloads from 0
            DownloadManager.Request request = shadowOf(main.getSystemService(DownloadManager.class)).getRequest(id);
            assertNotNull(request);
            Uri uri = shadowOf(request).getUri();
            assertTrue(uri.toString().startsWith(AppHarness.server()));
            File apk = new File(shadowOf(request).getDestination().getPath());
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Files.write(apk.toPath(), in.readAllBytes());
            }
            main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            AppHarness.waitUntil("the package refused", () -> !apk.exists());
            // not signed as the app: refused and deleted
            assertFalse(apk.exists());
            assertTrue(toastShows(main.getString(R.string.update_failed_tip)));
        } finally {
            Store.setConf("latest_vercode", "1");
        }
    }

    /** S3 by hand: Settings › version update says it is the latest, and offers a newer version once the server has one. */
    @Test
    public void settingsVersionUpdateChecksByHand() {
        Main main = opened();
        main.findViewById(R.id.layout_bottom_tab4).performClick();
        main.findViewById(R.id.layout_version_update).performClick();
        AppHarness.waitUntil("the latest-version tip", () -> toastShows("已经是最新版本了"));
        Store.setConf("latest_vercode", "99");
        try {
            main.findViewById(R.id.layout_version_update).performClick();
            AppHarness.waitUntil("the update offer", () -> dialogShows(Store.conf("feature")));
        } finally {
            Store.setConf("latest_vercode", "1");
        }
    }

    /** S4: from the second start on, the server's newest notice shows 10 s after opening, once. */
    @Test
    public void theServersNoticeShowsAfterOpening() {
        opened().finish(); // the first start shows no notice
        String[] notice;
        synchronized (Store.class) {
            int id = 1;
            for (String[] n : Store.notices) {
                id = Math.max(id, Integer.parseInt(n[0]) + 1);
            }
            notice = new String[] {String.valueOf(id), "1", "S4 书城上新了，快去看看/smile01"};
            Store.notices.add(notice);
        }
        try {
            opened();
            AppHarness.waitUntil("the notice", () -> dialogShows("S4 书城上新了"));
            assertEquals(Integer.parseInt(notice[0]), AppUtils.getNotificationID());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            synchronized (Store.class) {
                Store.notices.remove(notice);
            }
        }
    }

    /** S5: the deep links, followed from Main as a tapped link is: JumpActivity to a category, BookDetail by id and by name. */
    @Test
    public void deepLinksOpenTheirScreens() {
        Main main = opened();
        Activity category = follow(main, "yue_book_jump://yuexinba?which=category&title=散文随笔&category=4");
        assertTrue(category instanceof Category);
        String essay = first(Comparator.comparing(b -> b.category.equals("4") ? b.date : ""));
        AppHarness.waitUntil("the category's books", () -> shows(category.getWindow().getDecorView(), essay));

        Store.Book b1004 = Store.books.get("b1004");
        Activity byId = follow(main, "yue_book_detail://yuexinba?type=1&bookid=" + b1004.id);
        assertTrue(byId instanceof BookDetail);
        AppHarness.waitUntil("the book by id", () -> shows(byId.getWindow().getDecorView(), b1004.author));
        Store.Book b1003 = Store.books.get("b1003");
        Activity byName = follow(main, "yue_book_detail://yuexinba?type=2&bookname=" + Uri.encode(b1003.name));
        AppHarness.waitUntil("the book by name", () -> shows(byName.getWindow().getDecorView(), b1003.author));
        main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("yue_book_jump://yuexinba?which=market")));
        Activity jump = AppHarness.launch(JumpActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(jump).getNextStartedActivity().getDataString());
    }

    /** Starts a link from the activity as a tapped link does, lets the manifest pick its screen, and follows a trampoline. */
    private static Activity follow(Activity from, String link) {
        from.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent sent = shadowOf(from).getNextStartedActivity();
        ResolveInfo info = from.getPackageManager().resolveActivity(sent, 0);
        assertNotNull("no screen takes " + link, info);
        sent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity to = AppHarness.launch(classOf(sent), sent);
        if (to instanceof JumpActivity) {
            assertTrue(to.isFinishing());
            to = AppHarness.next(to);
        }
        return to;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** S6: Back after opening asks; "stay" keeps the app, confirming closes it. */
    @Test
    public void backAsksThenQuits() {
        Main main = opened();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialogShows(main.getString(R.string.quit_tip)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        AppHarness.advance(1200); // past the close sequence that confirming runs (1.1 s)
        assertFalse(main.isFinishing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.flash).getVisibility()); // the halves close again
        AppHarness.waitUntil("the app closed", main::isFinishing);
        assertTrue(main.isFinishing());
    }

    /** Back before opening leaves at once. */
    @Test
    public void backOnTheFlashScreenLeaves() {
        Main main = AppHarness.launch(Main.class, new Intent(Intent.ACTION_MAIN));
        AppHarness.advance(200);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
