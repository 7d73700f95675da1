/*
 * Tests the book-request page, sharing a TXT for coins, buying shared books, and submitting
 * articles, starting each time from the second bottom tab of a logged-in Main. Forms open as popup
 * windows and are read back through the application shadow's latest PopupWindow. Files are
 * supplied with StoreSteps.pickTxt. Results are checked in the stub server's Store lists and
 * users. List rows are found by their shown texts rather than by position, and coin transfers are
 * traced on both the buyer's and the sharer's accounts.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.download.DownloadService;

import stubserver.Store;

/** B6 asking for a book and sharing a TXT, B7 submitting an article, and the coin rule of a shared book. */
@RunWith(RobolectricTestRunner.class)
public class BookRequestTest {

    /**
     * The logged-in Main; each test starts from its second bottom tab.
     */
    private Activity main;

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Before
    public void login() {
        // Each test starts on the second bottom tab; the request button and the paper banner are
        // looked up in Main after this tap.
        main = StoreSteps.startAndLogin();
        main.findViewById(R.id.layout_bottom_tab2).performClick();
    }

    @After
    public void settle() {
        AppHarness.settle();
    }

    @Test
    public void requestIsPostedAndListedThenATxtIsSharedWithItsPrice() throws Exception {
        main.findViewById(R.id.btn_leave_message).performClick();
        FindBook find = (FindBook) AppHarness.next(main);
        ListView requests = find.findViewById(R.id.content_lv);
        // The list is filled from the server, so the test waits for a seeded request before adding
        // its own.
        AppHarness.waitUntil("requests", () -> AppHarness.texts(requests).toString().contains("海边的卡夫卡"));
        find.findViewById(R.id.titlebar_btn_leave).performClick();
        View form = popup();
        ((EditText) form.findViewById(R.id.booknamebox)).setText("白鹿原");
        ((EditText) form.findViewById(R.id.authorbox)).setText("陈忠实");
        form.findViewById(R.id.btn_ok).performClick();
        AppHarness.waitUntil("request listed", () -> AppHarness.texts(requests).toString().contains("白鹿原"));
        // The request must be stored under the logged-in account, not just appear on screen.
        assertTrue(Store.findbooks.stream().anyMatch(f -> f.name.equals("白鹿原") && f.account.equals(StoreSteps.me().account)));

        // findViewById on the list returns the first matching descendant, so this taps the share
        // button of the first laid-out row.
        requests.findViewById(R.id.btn_sharebook).performClick();
        // nanoTime makes the picked file's name unique, so repeated runs and the second share
        // below do not collide.
        String file = "share" + System.nanoTime();
        StoreSteps.pickTxt(find, file, "第一章 开始\n很久很久以前。");
        popup().findViewById(R.id.btn_ok).performClick();
        // Confirming the file popup opens a second popup; the wait passes once the latest popup is
        // the info form with its coin box.
        AppHarness.waitUntil("the info form", () -> popup().findViewById(R.id.coinbox) != null);
        View info = popup();
        ((EditText) info.findViewById(R.id.booknamebox)).setText("我的小书");
        ((EditText) info.findViewById(R.id.authorbox)).setText("无名");
        // Worked price: the form starts at 0, as the second share checks, and two taps on add give
        // 0 → 1 → 2, the price asserted below.
        info.findViewById(R.id.btn_add).performClick();
        info.findViewById(R.id.btn_add).performClick();
        info.findViewById(R.id.btn_ok).performClick();
        // The Store share is checked for the described flag and its name, so the wait ends only
        // after the info form's data has reached the server.
        AppHarness.waitUntil("shared", () -> Store.shares.stream().anyMatch(s -> s.described && s.name.equals("我的小书")));
        Store.Share share = Store.shares.stream().filter(s -> s.name.equals("我的小书")).findFirst().get();
        assertEquals(2, share.coin);
        assertEquals(StoreSteps.me().account, share.account);
        // The stored file name is the picked name plus ".txt".
        assertEquals(file + ".txt", share.fileName);

        // a second share in the same visit starts at the price its form shows
        requests.findViewById(R.id.btn_sharebook).performClick();
        StoreSteps.pickTxt(find, file + "b", "第一章 又一本\n从前。");
        popup().findViewById(R.id.btn_ok).performClick();
        // popup() != info makes sure a new form has opened, rather than the first one being read
        // again.
        AppHarness.waitUntil("the second form", () -> popup() != info && popup().findViewById(R.id.coinbox) != null);
        View second = popup();
        // A second share in the same visit must start again at 0, not at the first share's price
        // of 2; one add then gives 1.
        assertEquals("0", ((EditText) second.findViewById(R.id.coinbox)).getText().toString());
        ((EditText) second.findViewById(R.id.booknamebox)).setText("第二本小书");
        second.findViewById(R.id.btn_add).performClick();
        second.findViewById(R.id.btn_ok).performClick();
        AppHarness.waitUntil("shared again", () -> Store.shares.stream().anyMatch(s -> s.described && s.name.equals("第二本小书")));
        assertEquals(1, Store.shares.stream().filter(s -> s.name.equals("第二本小书")).findFirst().get().coin);
    }

    @Test
    public void sharedBookIsReadOnlineOrBoughtForCoinsAndRefusedWhenShort() {
        // Two shares of another account, priced 3 and 5, seeded straight into Store.
        Store.Share cheap = share("便宜的书", 3);
        Store.Share dear = share("贵的书", 5);
        main.findViewById(R.id.btn_leave_message).performClick();
        FindBook find = (FindBook) AppHarness.next(main);
        ListView requests = find.findViewById(R.id.content_lv);
        AppHarness.waitUntil("requests", () -> requests.findViewById(R.id.btn_scan_list) != null);
        requests.findViewById(R.id.btn_scan_list).performClick();
        Activity shares = AppHarness.next(find);
        ListView list = shares.findViewById(R.id.share_list_lv);
        // row matches one exact shown text, prefix included, so both books must be laid out before
        // the taps.
        AppHarness.waitUntil("share list", () -> row(list, "书名：便宜的书") != null && row(list, "书名：贵的书") != null);

        row(list, "书名：便宜的书").findViewById(R.id.online_read_btn).performClick();
        Intent read = shadowOf(shares).getNextStartedActivity();
        // Reading online starts the reader with route 8 and the share's url; only the intent is
        // checked.
        assertEquals(8, read.getIntExtra("route", 0));
        assertEquals(cheap.url(), read.getStringExtra("url"));

        // A balance of 4 is below the price of 5: a failure toast appears, the balance stays 4 and
        // the purchase count stays 0.
        StoreSteps.me().coins = 4;
        int sharerCoins = Store.user("reader01").coins;
        row(list, "书名：贵的书").findViewById(R.id.book_add_shelf).performClick();
        AppHarness.waitUntil("refused", () -> ShadowToast.getLatestToast() != null && AppHarness.texts(ShadowToast
                .getLatestToast().getView()).toString().contains("《贵的书》添加到书架失败"));
        assertEquals(4, StoreSteps.me().coins);
        assertEquals(0, dear.num);

        // 4 ≥ 3, so the buyer goes 4 - 3 = 1, the sharer gains 3 and the share's count goes from 0
        // to 1.
        row(list, "书名：便宜的书").findViewById(R.id.book_add_shelf).performClick();
        AppHarness.waitUntil("bought", () -> cheap.num == 1);
        assertEquals(1, StoreSteps.me().coins);
        assertEquals(sharerCoins + 3, Store.user("reader01").coins);
        // peek leaves the intent in place; the next line takes it, and it must carry the same url.
        AppHarness.waitUntil("the download", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(cheap.url(), download.getStringExtra("url"));
    }

    @Test
    public void articleIsUploadedAsTxtOrWrittenFromTheRecommendPaper() throws Exception {
        // The banner is found by its FocusItem tag of type "2", which may only be set after the
        // banner has loaded.
        AppHarness.waitUntil("the banner's paper", () -> paperBanner(main.getWindow().getDecorView()) != null);
        paperBanner(main.getWindow().getDecorView()).performClick();
        Activity paper = AppHarness.next(main);
        AppHarness.waitUntil("the paper", () -> AppHarness.texts(paper.findViewById(R.id.paper_title_tv)).size() > 0);
        paper.findViewById(R.id.btn_contribute).performClick();
        Activity contribute = AppHarness.next(paper);
        // New papers are appended to Store, so the two submissions below land at index papers and
        // papers + 1.
        int papers = Store.papers.size();

        contribute.findViewById(R.id.btn_contribute1).performClick();
        String title = "paper" + System.nanoTime();
        StoreSteps.pickTxt(contribute, title, "春天来了，山上的花都开了。");
        popup().findViewById(R.id.btn_ok).performClick();
        AppHarness.waitUntil("uploaded", () -> Store.papers.size() == papers + 1);
        Store.Paper up = Store.papers.get(papers);
        // An uploaded TXT takes the picked file's name, without its extension, as its title and
        // the file's text as its content.
        assertEquals(title, up.title);
        assertEquals("春天来了，山上的花都开了。", up.content);
        assertEquals(StoreSteps.me().account, up.account);

        contribute.findViewById(R.id.btn_contribute2).performClick();
        Activity write = AppHarness.next(contribute);
        ((EditText) write.findViewById(R.id.content_et)).setText("秋夜读书\n灯下一卷，窗外虫鸣。");
        write.findViewById(R.id.btn_post).performClick();
        AppHarness.waitUntil("written", () -> Store.papers.size() == papers + 2);
        // A written article takes its first line as its title.
        assertEquals("秋夜读书", Store.papers.get(papers + 1).title);
    }

    private static View popup() {
        // The latest popup window the application has shown; the form in it is read through its
        // content view.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window.getContentView();
    }

    private static Store.Share share(String name, int coin) {
        // Holds the Store class lock while it takes a new id and adds the share and its file to
        // Store's collections.
        synchronized (Store.class) {
            Store.Share s = new Store.Share();
            s.id = String.valueOf(Store.newId());
            s.account = "reader01";
            s.name = name;
            s.coin = coin;
            s.time = Store.now();
            s.described = true;
            Store.shares.add(s);
            // The share's file is stored under share<id>.txt, encoded with Store.GBK.
            Store.uploads.put("share" + s.id + ".txt", "第一章".getBytes(Store.GBK));
            return s;
        }
    }

    private static View row(ListView list, String text) {
        // Only the rows laid out as children of the list are searched; returns null when no row
        // shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search over the view tree that returns the first view whose FocusItem tag has
     * type "2".
     */
    private static View paperBanner(View view) {
        if (view.getTag() instanceof FocusItem && "2".equals(((FocusItem) view.getTag()).getType())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = paperBanner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
