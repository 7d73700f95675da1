/*
 * Drives the book detail page of a logged-in session against the stub server, checking the page,
 * the local shelf database (DBHelper) and the server's Store records. Each test logs in afresh,
 * opens a book by its title through StoreSteps, taps views by id, and uses AppHarness.waitUntil to
 * poll until the app's background work shows up in one of those three places. Coin rules are
 * tested by setting the Store user's balance directly before the tap and reading it back
 * afterwards. The @After step waits for the app's threads to go idle, so requests started by one
 * test finish before the next test begins.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.download.DownloadService;

import stubserver.Store;

/** B4 book detail, B5 comments and praise, and the coin rule of adding a book to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * The Main activity left by the login step; every test opens its book from here.
     */
    private Activity main;

    @BeforeClass
    public static void server() {
        // Must run before any activity is built, because AppHarness.server sets the system
        // property that holds the server address; the stub is started once and reused by later
        // classes.
        AppHarness.server();
    }

    @Before
    public void login() {
        // Runs before each test, so every test starts from a new Main with a logged-in account.
        main = StoreSteps.startAndLogin();
    }

    @After
    public void settle() {
        // Waits until the pool threads wait and no plain "Thread-" thread runs, at two looks in a
        // row.
        AppHarness.settle();
    }

    @Test
    public void detailShowsTheBookReadsOnlineRecommendsAndAddsToTheShelfForCoins() {
        BookDetail detail = StoreSteps.openBook(main, "星河旅人");
        AppHarness.waitUntil("book info", () -> "星河旅人".equals(text(detail, R.id.book_name)));
        // Exact match, including the two spaces; the book's price here is 2, which the coin test
        // below relies on.
        assertEquals("积  分：2", text(detail, R.id.book_value));
        // Comments and related books load separately from the book info, so the wait covers both
        // the list's adapter and more than one shown text in the recommend panel.
        AppHarness.waitUntil("comments and related books", () -> detail.findViewById(R.id.comment_lv) != null
                && ((ListView) detail.findViewById(R.id.comment_lv)).getAdapter() != null
                && AppHarness.texts(detail.findViewById(R.id.layout_recommend)).size() > 1);
        assertTrue(AppHarness.texts(detail.findViewById(R.id.comment_lv)).toString().contains("父亲到底去了哪里？"));

        detail.findViewById(R.id.book_online_read).performClick();
        // The reader is not launched; only the intent is checked: route 3 and the book id b1002.
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookRead.class.getName(), read.getComponent().getClassName());
        assertEquals(3, read.getIntExtra("route", 0));
        assertEquals("b1002", read.getStringExtra("bookid"));

        // Taken before the tap; the wait then passes only once the Store counter is exactly one
        // higher.
        int introduced = Store.books.get("b1002").introduced;
        detail.findViewById(R.id.book_introduce).performClick();
        AppHarness.waitUntil("introduced", () -> Store.books.get("b1002").introduced == introduced + 1);

        // Worked case: a balance of 5 and a price of 2 must leave 5 - 2 = 3 after the book is
        // added.
        StoreSteps.me().coins = 5;
        detail.findViewById(R.id.layout_add_shelf).performClick();
        AppHarness.waitUntil("on the shelf", () -> DBHelper.getInstance().isExistBook("b1002"));
        assertEquals(3, StoreSteps.me().coins);
        // Removes the oldest service intent the application has started; it must be the download
        // service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("已加入书架", text(detail, R.id.book_add_shelf));
    }

    @Test
    public void tooFewCoinsAreRefusedWithTheTipAndNothingDeducted() {
        BookDetail detail = StoreSteps.openBook(main, "星河旅人");
        AppHarness.waitUntil("book info", () -> "星河旅人".equals(text(detail, R.id.book_name)));
        // A balance of 1 is below the price of 2, so the tap must raise the tip dialog and leave
        // every record unchanged.
        StoreSteps.me().coins = 1;
        detail.findViewById(R.id.layout_add_shelf).performClick();
        // No dialog may exist before the tap, so null is checked before the dialog's texts are
        // read.
        AppHarness.waitUntil("the tip", () -> ShadowDialog.getLatestDialog() != null
                && shown(ShadowDialog.getLatestDialog()).contains("积分余额不足"));
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains("你当前的积分余额为：1"));
        assertEquals(1, StoreSteps.me().coins);
        // Neither the local shelf nor the Store user's book list may gain the book.
        assertFalse(DBHelper.getInstance().isExistBook("b1002"));
        assertFalse(StoreSteps.me().books.contains("b1002"));
    }

    @Test
    public void chapterBookListsChaptersAndGoesOnTheShelfWithItsChapterCount() {
        BookDetail detail = StoreSteps.openBook(main, "剑影江湖");
        AppHarness.waitUntil("book info", () -> "剑影江湖".equals(text(detail, R.id.book_name)));
        detail.findViewById(R.id.layout_chapters).performClick();
        // AppHarness.next launches whatever activity the detail page started, in this case the
        // chapter list.
        Activity chapters = AppHarness.next(detail);
        ListView list = chapters.findViewById(R.id.chapter_listview);
        AppHarness.waitUntil("chapters", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // The row view is built through the adapter and clicked at position 1 with id 1; the
        // reader intent must carry route 6 and the book id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent read = shadowOf(chapters).getNextStartedActivity();
        assertEquals(6, read.getIntExtra("route", 0));
        assertEquals("sque2001", read.getStringExtra("bookid"));

        detail.findViewById(R.id.layout_add_shelf).performClick();
        AppHarness.waitUntil("on the shelf", () -> DBHelper.getInstance().isExistBook("sque2001"));
        // The stored chapter count must match the 5 rows the chapter list showed.
        assertEquals(5, DBHelper.getInstance().getBookTxtNum("sque2001"));
    }

    @Test
    public void commentIsWrittenAndShownThenAnotherIsPraisedWithItsBook() {
        BookDetail detail = StoreSteps.openBook(main, "山间来信");
        AppHarness.waitUntil("comments", () -> AppHarness.texts(detail.findViewById(R.id.layout_comment)).toString()
                .contains("很温柔的一本书。"));
        detail.findViewById(R.id.layout_writecomment).performClick();
        // The write page runs as a second activity while the detail page stays alive, so the
        // detail's comment list can update after publishing.
        Activity write = AppHarness.next(detail);
        ((EditText) write.findViewById(R.id.edit_content)).setText("读完想去山里走走");
        write.findViewById(R.id.titlebar_btn_punlish).performClick();
        AppHarness.waitUntil("comment shown", () -> AppHarness.texts(detail.findViewById(R.id.comment_lv)).toString()
                .contains("读完想去山里走走"));
        assertTrue(Store.comments.stream().anyMatch(c -> c.bookid.equals("b1001")
                && c.account.equals(StoreSteps.me().account) && c.content.equals("读完想去山里走走")));

        // A reference to the live Store object is kept, so the wait below reads its praise field
        // as the server changes it.
        Store.Comment theirs = Store.comments.stream().filter(c -> c.content.equals("很温柔的一本书。")).findFirst().get();
        int praise = theirs.praise;
        ViewGroup list = detail.findViewById(R.id.comment_lv);
        // Only rows that are laid out as children of the list are searched; each row whose texts
        // contain that comment gets its praise button tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.texts(list.getChildAt(i)).toString().contains("很温柔的一本书。")) {
                list.getChildAt(i).findViewById(R.id.btn_digg).performClick();
            }
        }
        AppHarness.waitUntil("praised", () -> theirs.praise == praise + 1);
    }

    @Test
    public void aCommentKeepsItsLineBreakAndOnlyTheSmileysLeftInIt() {
        BookDetail detail = StoreSteps.openBook(main, "山间来信");
        AppHarness.waitUntil("comments", () -> detail.findViewById(R.id.layout_writecomment) != null);
        detail.findViewById(R.id.layout_writecomment).performClick();
        Activity write = AppHarness.next(detail);
        EditText box = write.findViewById(R.id.edit_content);
        box.setText("第一行\n第二行");
        // The smiley grid is the first child of st_smile; tapping positions 1 and 2 inserts two
        // smileys into the box.
        android.widget.GridView smiles = (android.widget.GridView) ((ViewGroup) write.findViewById(R.id.st_smile)).getChildAt(0);
        smiles.performItemClick(null, 1, 1);
        smiles.performItemClick(null, 2, 2);
        // Each inserted smiley shows as an object replacement character; deleting the first one
        // removes one smiley, so the posted content must keep the line break and only the
        // "/smile02" token.
        int first = box.getText().toString().indexOf('\uFFFC');
        box.getText().delete(first, first + 1);
        write.findViewById(R.id.titlebar_btn_punlish).performClick();
        AppHarness.waitUntil("comment posted", () -> Store.comments.stream().anyMatch(c -> c.content.startsWith("第一行")));
        assertTrue(Store.comments.stream().anyMatch(c -> c.content.equals("第一行\n第二行/smile02")));
    }

    @Test
    public void moreCommentsTappedTwiceShowTheNextPageOnce() {
        // Twenty-five extra comments are seeded for b1004 before the page opens, so the book has
        // more comments than the first page.
        for (int n = 1; n <= 25; n++) {
            Store.Comment c = new Store.Comment();
            c.id = "more" + n;
            c.bookid = "b1004";
            c.account = "yuexinbage";
            c.date = "2014-05-01 10:00:00";
            c.content = "第" + n + "条评论";
            Store.comments.add(c);
        }
        BookDetail detail = StoreSteps.openBook(main, "长安夜雨");
        AppHarness.waitUntil("first comments", () -> detail.findViewById(R.id.comment_lv) != null
                && ((ListView) detail.findViewById(R.id.comment_lv)).getAdapter() != null);
        ListView list = detail.findViewById(R.id.comment_lv);
        int first = list.getAdapter().getCount();
        View more = detail.findViewById(R.id.layout_loadmore);
        // The second tap comes before the first load finishes; the test expects both taps together
        // to add exactly one page.
        more.performClick();
        more.performClick();
        AppHarness.waitUntil("more comments", () -> list.getAdapter().getCount() > first);
        // Settling after the first growth gives any second request time to land before the count
        // is checked.
        AppHarness.settle();
        assertEquals(first + 5, list.getAdapter().getCount());
    }

    @Test
    public void writeCommentPageLetsGoOfItsCommentListReceiver() {
        Intent intent = new Intent().putExtra("bookid", "b1001");
        // Builds the write page on its own, with no detail page behind it, to count only the
        // receiver it registers.
        ActivityController<WriteBookComment> page = Robolectric.buildActivity(WriteBookComment.class, intent).setup();
        assertEquals(1, commentReceivers());
        page.destroy();
        // After destroy, the receiver count for the add action must fall back to zero.
        assertEquals(0, commentReceivers());
    }

    private static long commentReceivers() {
        // Counts the application's registered receivers whose filter has the comment add action.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.bookcommment.action.add.broadcast")).count();
    }

    static String text(Activity a, int id) {
        // String.valueOf turns a null text into "null" instead of throwing, so equality checks
        // simply fail until the text arrives.
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static String shown(Dialog d) {
        // The dialog's shown texts, joined by List.toString, so contains can look for a phrase
        // anywhere.
        return AppHarness.texts(d.getWindow().getDecorView()).toString();
    }
}
