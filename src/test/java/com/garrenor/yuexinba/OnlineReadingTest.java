/*
 * Drives the app from its launcher intent to BookRead along five paths: a store book, a chapter
 * book from its detail and from its chapter list, a shared book, and the guide in settings. Each
 * test checks the route extra the reader was started with and some text on the laid-out page. The
 * history test also saves an entry on leaving, then lists, reopens and deletes it through
 * Store.history. The static helpers start, detail and pageText are package-visible; detail expects
 * a Main that start has already taken past its flash screen.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garrenor.ui.BookPage;

import stubserver.Store;

import cn.zalratec.main.R;

/** R6: reading online from the program's start, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OnlineReadingTest {

    /**
     * Runs once before any test in the class; the store, chapter, share and history data used
     * below come from the server replacement that AppHarness.server sets up.
     */
    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Test
    public void readsAStoreBookPageByPage() throws Exception {
        // b1001 has to be in the store's latest list, or detail fails its assertion before any
        // click is made.
        BookDetail detail = detail(start(), "b1001");
        detail.findViewById(R.id.book_online_read).performClick();
        BookRead read = (BookRead) AppHarness.next(detail);
        // The route extra differs by the way the reader was opened; this test pins the value for a
        // store book's detail to 3.
        assertEquals(3, read.getIntent().getIntExtra("route", -1));
        // pageText blocks until the reader's BookPage holds non-blank text, so the check doesn't
        // race the page layout.
        String text = pageText(read);
        assertTrue(text, text.contains("山"));
    }

    @Test
    public void readsAChapterBookFromItsDetailAndFromItsChapterList() throws Exception {
        BookDetail detail = detail(start(), "sque2001");
        detail.findViewById(R.id.book_online_read).performClick();
        BookRead read = (BookRead) AppHarness.next(detail);
        // The same book gets route 5 from its detail and route 6 from its chapter list, so each
        // entry is checked on its own.
        assertEquals(5, read.getIntent().getIntExtra("route", -1));
        assertTrue(pageText(read).contains("断剑"));

        // The detail activity is still usable after the reader started, so its chapter row can be
        // clicked without going back.
        detail.findViewById(R.id.layout_chapters).performClick();
        Activity chapters = AppHarness.next(detail);
        ListView list = (ListView) chapters.findViewById(R.id.chapter_listview);
        // More than one chapter is required because position 1 is clicked next; with a single
        // chapter that click would be out of range.
        AppHarness.waitUntil("the chapters", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 0);
        BookRead second = (BookRead) AppHarness.next(chapters);
        assertEquals(6, second.getIntent().getIntExtra("route", -1));
        assertTrue(pageText(second).contains("蓑衣客"));
    }

    @Test
    public void readsASharedBook() throws Exception {
        Store.Share share = new Store.Share();
        share.id = "rdonline" + Store.newId();
        share.account = "rdonline_sharer";
        share.name = "海边来信";
        share.time = Store.now();
        share.described = true;
        // The share is put straight into Store.shares and its text is stored as GBK bytes, so the
        // final page check covers reading that encoding.
        share.bytes = "海边来信\n潮水每天两次来到门前，带走脚印，也带回贝壳。".getBytes("GBK");
        Store.shares.add(share);

        Main main = start();
        main.findViewById(R.id.layout_bottom_tab2).performClick();
        // Moves the harness on by 300 so the tab's content is in place before its button is
        // clicked.
        AppHarness.advance(300);
        main.findViewById(R.id.btn_leave_message).performClick();
        Activity find = AppHarness.next(main);
        AppHarness.settle();
        find.findViewById(R.id.btn_scan_list).performClick();
        Activity shared = AppHarness.next(find);
        ListView list = (ListView) shared.findViewById(R.id.share_list_lv);
        AppHarness.waitUntil("the shared books", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row is built from the adapter because the test needs the row's read button, not an
        // item click on the list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.online_read_btn).performClick();
        BookRead read = (BookRead) AppHarness.next(shared);
        assertEquals(8, read.getIntent().getIntExtra("route", -1));
        assertTrue(pageText(read).contains("潮水"));
    }

    @Test
    public void readsTheGuideFromSettings() throws Exception {
        Main main = start();
        main.findViewById(R.id.layout_bottom_tab4).performClick();
        AppHarness.advance(300);
        main.findViewById(R.id.layout_direction).performClick();
        BookRead read = (BookRead) AppHarness.next(main);
        assertEquals(4, read.getIntent().getIntExtra("route", -1));
        assertTrue(pageText(read).length() > 0);
    }

    @Test
    public void savesHistoryOnLeavingAndListsOpensAndDeletesIt() throws Exception {
        // Signs in first, so the history entry is stored under this account's key in
        // Store.history.
        DownloadTest.login("rdonline_hist1");
        Main main = start();
        BookDetail detail = detail(main, "b1001");
        detail.findViewById(R.id.book_online_read).performClick();
        BookRead read = (BookRead) AppHarness.next(detail);
        pageText(read);
        // Back on the reader starts the history save; the wait allows for it finishing after this
        // call returns.
        read.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.waitUntil("the history saved", () -> Store.history.containsKey("a:rdonline_hist1")
                && Store.history.get("a:rdonline_hist1").size() == 1);

        main.findViewById(R.id.layout_bottom_tab1).performClick();
        main.findViewById(R.id.layout_bottom_tab4).performClick();
        AppHarness.advance(300);
        main.findViewById(R.id.layout_history).performClick();
        Activity history = AppHarness.next(main);
        ListView list = (ListView) history.findViewById(R.id.listView);
        AppHarness.waitUntil("the history list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // The first history row must show the title of book b1001.
        assertTrue(AppHarness.texts(row).contains("山间来信"));

        list.performItemClick(row, 0, 0);
        Activity opened = AppHarness.next(history);
        // Clicking the row opens a book activity whose bookid extra proves it points back at
        // b1001.
        assertEquals("b1001", opened.getIntent().getStringExtra("bookid"));

        history.findViewById(R.id.btn_manage).performClick();
        // The row is built again after Manage is clicked, so its delete button comes from the
        // adapter in that state.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        AppHarness.waitUntil("the history deleted", () -> Store.history.get("a:rdonline_hist1").isEmpty());
        // With the only entry deleted, the empty-history view has to be visible.
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_empty_history).getVisibility());
    }

    /** Main, past its flash screen. */
    static Main start() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package's own launch intent, so Main receives the same intent a home-screen
        // start would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = AppHarness.launch(Main.class, launch);
        AppHarness.open(main);
        return main;
    }

    /** The store's latest page → a book's detail, loaded. */
    static BookDetail detail(Main main, String bookid) {
        main.findViewById(R.id.layout_bottom_tab2).performClick();
        AppHarness.advance(300);
        main.findViewById(R.id.layout_bookstore_tab2).performClick();
        ListView list = (ListView) main.findViewById(R.id.last_lv);
        // Tab 2, then the store's second sub-tab, shows the latest list; at least two items are
        // awaited before the scan.
        AppHarness.waitUntil("the latest books", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // at stays -1 if no BookItem in the list has the id; with several matches the last
        // position wins.
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BookItem && bookid.equals(((BookItem) item).getId())) {
                at = i;
            }
        }
        assertTrue("book " + bookid + " listed", at >= 0);
        list.performItemClick(null, at, 0);
        BookDetail detail = (BookDetail) AppHarness.next(main);
        // The online-read button being shown is taken as the sign that the detail has loaded.
        AppHarness.waitUntil("the book's detail", () -> detail.findViewById(R.id.book_online_read).isShown());
        return detail;
    }

    /** The text of the reader's page once it is laid out. */
    static String pageText(BookRead read) throws Exception {
        // mbook is private in BookRead, so the page is reached by reflection; renaming that field
        // makes this throw NoSuchFieldException.
        java.lang.reflect.Field f = BookRead.class.getDeclaredField("mbook");
        f.setAccessible(true);
        AppHarness.waitUntil("the page", () -> {
            try {
                BookPage page = (BookPage) f.get(read);
                return page != null && page.getPageText() != null && page.getPageText().trim().length() > 0;
            } catch (IllegalAccessException e) {
                // Wrapped as an AssertionError so a checked exception need not pass through the
                // wait's condition lambda.
                throw new AssertionError(e);
            }
        });
        return ((BookPage) f.get(read)).getPageText();
    }
}
