package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.download.DownloadService;

import stubserver.Store;

/** B4 book detail, B5 comments and praise, and the coin rule of adding a book to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    private Activity main;

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Before
    public void login() {
        main = StoreSteps.startAndLogin();
    }

    @Test
    public void detailShowsTheBookReadsOnlineRecommendsAndAddsToTheShelfForCoins() {
        BookDetail detail = StoreSteps.openBook(main, "星河旅人");
        AppHarness.waitUntil("book info", () -> "星河旅人".equals(text(detail, R.id.book_name)));
        assertEquals("积  分：2", text(detail, R.id.book_value));
        AppHarness.waitUntil("comments and related books", () -> detail.findViewById(R.id.comment_lv) != null
                && ((ListView) detail.findViewById(R.id.comment_lv)).getAdapter() != null
                && AppHarness.texts(detail.findViewById(R.id.layout_recommend)).size() > 1);
        assertTrue(AppHarness.texts(detail.findViewById(R.id.comment_lv)).toString().contains("父亲到底去了哪里？"));

        detail.findViewById(R.id.book_online_read).performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookRead.class.getName(), read.getComponent().getClassName());
        assertEquals(3, read.getIntExtra("route", 0));
        assertEquals("b1002", read.getStringExtra("bookid"));

        int introduced = Store.books.get("b1002").introduced;
        detail.findViewById(R.id.book_introduce).performClick();
        AppHarness.waitUntil("introduced", () -> Store.books.get("b1002").introduced == introduced + 1);

        StoreSteps.me().coins = 5;
        detail.findViewById(R.id.layout_add_shelf).performClick();
        AppHarness.waitUntil("on the shelf", () -> DBHelper.getInstance().isExistBook("b1002"));
        assertEquals(3, StoreSteps.me().coins);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("已加入书架", text(detail, R.id.book_add_shelf));
    }

    @Test
    public void tooFewCoinsAreRefusedWithTheTipAndNothingDeducted() {
        BookDetail detail = StoreSteps.openBook(main, "星河旅人");
        AppHarness.waitUntil("book info", () -> "星河旅人".equals(text(detail, R.id.book_name)));
        StoreSteps.me().coins = 1;
        detail.findViewById(R.id.layout_add_shelf).performClick();
        AppHarness.waitUntil("the tip", () -> ShadowDialog.getLatestDialog() != null
                && shown(ShadowDialog.getLatestDialog()).contains("积分余额不足"));
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains("你当前的积分余额为：1"));
        assertEquals(1, StoreSteps.me().coins);
        assertFalse(DBHelper.getInstance().isExistBook("b1002"));
        assertFalse(StoreSteps.me().books.contains("b1002"));
    }

    @Test
    public void chapterBookListsChaptersAndGoesOnTheShelfWithItsChapterCount() {
        BookDetail detail = StoreSteps.openBook(main, "剑影江湖");
        AppHarness.waitUntil("book info", () -> "剑影江湖".equals(text(detail, R.id.book_name)));
        detail.findViewById(R.id.layout_chapters).performClick();
        Activity chapters = AppHarness.next(detail);
        ListView list = chapters.findViewById(R.id.chapter_listview);
        AppHarness.waitUntil("chapters", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent read = shadowOf(chapters).getNextStartedActivity();
        assertEquals(6, read.getIntExtra("route", 0));
        assertEquals("sque2001", read.getStringExtra("bookid"));

        detail.findViewById(R.id.layout_add_shelf).performClick();
        AppHarness.waitUntil("on the shelf", () -> DBHelper.getInstance().isExistBook("sque2001"));
        assertEquals(5, DBHelper.getInstance().getBookTxtNum("sque2001"));
    }

    static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static String shown(Dialog d) {
        return AppHarness.texts(d.getWindow().getDecorView()).toString();
    }
}
