package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garrenor.ui.BookPage;

import cn.zalratec.main.R;

/** R6: reading online from the program's start, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OnlineReadingTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Test
    public void readsAStoreBookPageByPage() throws Exception {
        BookDetail detail = detail(start(), "b1001");
        detail.findViewById(R.id.book_online_read).performClick();
        BookRead read = (BookRead) AppHarness.next(detail);
        assertEquals(3, read.getIntent().getIntExtra("route", -1));
        String text = pageText(read);
        assertTrue(text, text.contains("山"));
    }

    /** Main, past its flash screen. */
    static Main start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = AppHarness.launch(Main.class, launch);
        AppHarness.run(300);
        main.findViewById(R.id.flash).performClick();
        AppHarness.run(1600);
        return main;
    }

    /** The store's latest page → a book's detail, loaded. */
    static BookDetail detail(Main main, String bookid) {
        main.findViewById(R.id.layout_bottom_tab2).performClick();
        AppHarness.run(300);
        main.findViewById(R.id.layout_bookstore_tab2).performClick();
        ListView list = (ListView) main.findViewById(R.id.last_lv);
        AppHarness.waitUntil("the latest books", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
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
        AppHarness.waitUntil("the book's detail", () -> detail.findViewById(R.id.book_online_read).isShown());
        return detail;
    }

    /** The text of the reader's page once it is laid out. */
    static String pageText(BookRead read) throws Exception {
        java.lang.reflect.Field f = BookRead.class.getDeclaredField("mbook");
        f.setAccessible(true);
        AppHarness.waitUntil("the page", () -> {
            try {
                BookPage page = (BookPage) f.get(read);
                return page != null && page.getPageText() != null && page.getPageText().trim().length() > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return ((BookPage) f.get(read)).getPageText();
    }
}
