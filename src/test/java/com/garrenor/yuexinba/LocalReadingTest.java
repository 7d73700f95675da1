/*
 * Tests local TXT reading: generated GBK files are imported through FileSelect2, opened in
 * BookRead from the shelf, from another app's VIEW intent or from DownloadScan, and then turned,
 * searched and deleted. The reader's engine is read through reflection to check which text the
 * current page shows. The static helpers chain together: txt writes a file, tapInFileSelect
 * imports it, shelfRow reads the shelf list, and opened waits for the first page. Each test closes
 * the DBHelper singleton first, and the stub server is started once per class.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.ui.BookPage;
import com.garrenor.ui.FileSelectItem;
import com.garrenor.ui.FileSelectView2;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.yuexinba.MyWebView.DownloadScan;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.zalratec.main.R;

/** R1, R2, R11: local TXT files imported from FileSelect2, read from the shelf or from another app, searched and deleted on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class LocalReadingTest {

    @BeforeClass
    public static void server() {
        // Starts the stub server once for every test in this class.
        AppHarness.server();
    }

    @Before
    public void freshDatabase() {
        // Runs before every test, so what the shared DBHelper holds open from the previous test is
        // closed first.
        DBHelper.getInstance().close();
    }

    /**
     * Builds a book of three chapters, each a heading plus 60 numbered paragraphs, which is long
     * enough that forward taps move off the first chapter's heading.
     */
    static File txt(File dir, String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 山行\r\n");
            for (int p = 0; p < 60; p++) sb.append("　　山路弯弯，溪水清清，他走了很久才到村口。第").append(c).append("章第").append(p).append("段\r\n");
        }
        dir.mkdirs();
        File f = new File(dir, name + ".txt");
        // The text is written as GBK bytes, not UTF-8, so the reader has to open a GBK file; the
        // parent directory is created first.
        Files.write(f.toPath(), sb.toString().getBytes("GBK"));
        return f;
    }

    /**
     * Writes the book into the external storage root.
     */
    static File txt(String name) throws Exception {
        return txt(Environment.getExternalStorageDirectory(), name);
    }

    static Activity shelf() {
        Activity main = AppHarness.launch(Main.class, new Intent(Intent.ACTION_MAIN));
        AppHarness.open(main);
        return main;
    }

    /**
     * Returns the adapter position of the item with the given name, or -1 if the list has no
     * adapter yet or no such item.
     */
    static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileSelectItem) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** Taps the file's row in FileSelect2, opened from the shelf's title-bar left button. */
    static void tapInFileSelect(Activity main, String name) {
        main.findViewById(R.id.common_titlebar_left).performClick();
        Activity select = AppHarness.next(main);
        // The file list is the first child of layout_root and must be a FileSelectView2.
        ListView list = (ListView) ((ViewGroup) select.findViewById(R.id.layout_root)).getChildAt(0);
        assertTrue(list instanceof FileSelectView2);
        AppHarness.waitUntil("file list", () -> row(list, name) >= 0);
        // Tapping an unimported file imports it; tapping it again removes it, as
        // importsAndRemovesALocalTxt shows. Finishing the selector brings the test back to the
        // shelf.
        list.performItemClick(null, row(list, name), 0);
        select.finish();
    }

    static ShelfItem shelfRow(Activity main, int i) {
        ListView books = main.findViewById(R.id.shelf_history_lv);
        // Row i of the shelf is adapter item i+1, and it counts only while the count exceeds i+2,
        // so the first and last items are never books. With one book the count is 3: shelfRow(0)
        // is item 1 and shelfRow(1) is null because 3 <= 3.
        return books.getAdapter() == null || books.getAdapter().getCount() <= i + 2 ? null
                : (ShelfItem) books.getAdapter().getItem(i + 1);
    }

    /** Imports the file and opens it from the shelf's book list (route 1). */
    static BookRead openFromShelf(Activity main, String name) {
        tapInFileSelect(main, name);
        AppHarness.waitUntil("shelf row " + name, () -> shelfRow(main, 0) != null && name.equals(shelfRow(main, 0).getName()));
        ((ListView) main.findViewById(R.id.shelf_history_lv)).performItemClick(null, 1, 0);
        return opened((BookRead) AppHarness.next(main));
    }

    static BookRead opened(BookRead read) {
        // Waits until the loading view is GONE and the engine field is set, so page text can be
        // read.
        AppHarness.waitUntil("first page", () -> read.findViewById(R.id.layout_loading) != null
                && read.findViewById(R.id.layout_loading).getVisibility() == View.GONE && book(read) != null);
        return read;
    }

    /** The reader's engine: what its page bitmaps show. */
    static BookPage book(BookRead read) {
        try {
            // Reads the private mbook field; a reflection failure becomes an AssertionError so the
            // test fails.
            Field f = BookRead.class.getDeclaredField("mbook");
            f.setAccessible(true);
            return (BookPage) f.get(read);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void touch(BookRead read, float xPart, float yPart) {
        View page = read.findViewById(R.id.bookpageview);
        // The tap point is a fraction of the page's size: the tests use 0.95 of the width to turn
        // forward and 0.05 to turn back.
        float x = page.getWidth() * xPart, y = page.getHeight() * yPart;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; the clock is then advanced so
        // the page turn can finish.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.advance(300);
    }

    static void clickDialogOk() {
        // Advances the clock so the dialog is shown before its OK button is looked up in the
        // dialog's window.
        AppHarness.advance(200);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dlg.getWindow().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void importsAndRemovesALocalTxt() throws Exception {
        File f = txt("山行记");
        Activity main = shelf();
        tapInFileSelect(main, "山行记");
        assertTrue(DBHelper.getInstance().isExistLocalBook(f.getPath()));
        AppHarness.waitUntil("row on the shelf", () -> shelfRow(main, 0) != null);
        assertEquals("山行记", shelfRow(main, 0).getName());
        tapInFileSelect(main, "山行记");
        // A second tap on the same file removes it from the database and from the shelf.
        assertFalse(DBHelper.getInstance().isExistLocalBook(f.getPath()));
        AppHarness.waitUntil("row gone", () -> shelfRow(main, 0) == null);
    }

    @Test
    public void opensALocalTxtFromTheShelfTurnsPagesAndKeepsThePlace() throws Exception {
        txt("溪水");
        Activity main = shelf();
        BookRead read = openFromShelf(main, "溪水");
        assertTrue(book(read).getPageText().startsWith("第1章 山行"));
        touch(read, 0.95f, 0.5f);
        touch(read, 0.95f, 0.5f);
        // After two forward turns the buffer start is past 0, and the first heading is no longer
        // on the page.
        int begin = book(read).getM_mbBufBegin();
        assertTrue(begin > 0);
        assertFalse(book(read).getPageText().contains("第1章 山行"));
        touch(read, 0.05f, 0.5f);
        // One backward turn must move the buffer start back before the recorded value.
        assertTrue(book(read).getM_mbBufBegin() < begin);
        read.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(read.isFinishing());
        // Back finishes the reader, and the shelf row then keeps a reading position above 0.
        AppHarness.waitUntil("place kept", () -> shelfRow(main, 0) != null && shelfRow(main, 0).getCurPos() > 0);
    }

    @Test
    public void opensATxtFromAnotherAppAndAddsItToTheShelf() throws Exception {
        File f = txt("借来的书");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
        // The VIEW intent for a text/plain file must resolve to BookRead.
        assertEquals(BookRead.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        BookRead read = opened(AppHarness.launch(BookRead.class, view));
        assertTrue(book(read).getPageText().startsWith("第1章 山行"));
        read.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Leaving a book opened from another app shows a dialog; OK must add the file to the local
        // books.
        clickDialogOk();
        assertTrue(read.isFinishing());
        assertTrue(DBHelper.getInstance().isExistLocalBook(f.getPath()));
    }

    @Test
    public void opensADownloadedTxtFromDownloadScan() throws Exception {
        txt(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "下载的书");
        Activity scan = AppHarness.launch(DownloadScan.class, new Intent());
        ListView list = (ListView) ((ViewGroup) scan.findViewById(R.id.layout_root)).getChildAt(0);
        AppHarness.waitUntil("download list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Finds the row whose name is the file name without its extension; if several match,
            // the last one is used.
            if ("下载的书".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) pos = i;
        }
        list.performItemClick(null, pos, 0);
        BookRead read = opened((BookRead) AppHarness.next(scan));
        assertTrue(book(read).getPageText().startsWith("第1章 山行"));
    }

    @Test
    public void searchesTheShelfShowsGridAndListAndDeletesALocalBook() throws Exception {
        File f = txt("河");
        txt("山");
        Activity main = shelf();
        tapInFileSelect(main, "河");
        tapInFileSelect(main, "山");
        AppHarness.waitUntil("two rows", () -> shelfRow(main, 1) != null);
        main.findViewById(R.id.title_bar_search).performClick();
        ListView found = main.findViewById(R.id.shelf_search_lv);
        // Before any keyword is typed, the search list holds 3 entries for the two imported books.
        AppHarness.waitUntil("all books", () -> found.getAdapter() != null && found.getAdapter().getCount() == 3);
        ((TextView) main.findViewById(R.id.page_search_searchedit)).setText("河");
        AppHarness.waitUntil("search result", () -> found.getAdapter().getCount() == 2);
        // With the keyword 河 the list holds 2 entries, and the first is the matching book.
        assertEquals("河", ((ShelfItem) found.getAdapter().getItem(0)).getName());
        main.findViewById(R.id.page_search_cancel).performClick();

        ScrollLayout pages = main.findViewById(R.id.shelf_history_st);
        AppHarness.waitUntil("history grid", () -> pages.getChildCount() == 1 && ((GridView) pages.getChildAt(0)).getAdapter().getCount() == 2);
        GridView grid = (GridView) pages.getChildAt(0);
        // The grid order is not fixed here, so the position of 河 is looked up.
        int pos = ((ShelfItem) grid.getAdapter().getItem(0)).getName().equals("河") ? 0 : 1;
        // Adds a bookmark for the book first, so the delete has to remove the bookmark as well.
        DBHelper.getInstance().insertBookMark(mark(f.getPath()));
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, 0);
        AppHarness.advance(100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().findViewById(R.id.btn_delete).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
        assertFalse(DBHelper.getInstance().isExistLocalBook(f.getPath()));
        android.database.Cursor marks = DBHelper.getInstance().queryBookMark(f.getPath());
        assertEquals(0, marks.getCount());
        marks.close();
        // One book stays: the list shows a single row and the grid page holds one item.
        AppHarness.waitUntil("one book left", () -> shelfRow(main, 0) != null && shelfRow(main, 1) == null
                && ((GridView) pages.getChildAt(0)).getAdapter().getCount() == 1);
    }

    @Test
    public void firstShelfShowsTheTwoStepTipOnce() {
        Activity main = shelf();
        ViewGroup tip = main.findViewById(R.id.layout_tip);
        assertTrue(AppHarness.texts(tip).get(0).startsWith("点击这个按钮，可以导入外部的图书"));
        tip.performClick();
        assertTrue(AppHarness.texts(tip).get(0).startsWith("如果要搜索已经下载好的书"));
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        // A second shelf launch builds no tip at all, so the tip is shown only once.
        assertEquals(0, ((ViewGroup) shelf().findViewById(R.id.layout_tip)).getChildCount());
    }

    @Test
    public void removingABookStaysOnAPageThatStillExists() {
        // Seeds 7 external shelf books straight into the database, with last_visit values rising
        // with i.
        for (int i = 0; i < 7; i++) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("external", 1);
            v.put("name", "书" + i);
            v.put("cover_url", "/sdcard/书" + i + ".txt");
            v.put("downloaded", 1);
            v.put("last_visit", "2020-01-0" + (i + 1) + " 00:00:00");
            DBHelper.getInstance().insertShelf(v);
        }
        Activity main = shelf();
        ScrollLayout pages = main.findViewById(R.id.shelf_history_st);
        AppHarness.waitUntil("three pages", () -> pages.getChildCount() == 3);
        // Shows the second page and then removes one of the 7 books, which leaves two pages.
        pages.snapToScreen(1);
        DBHelper.getInstance().deleteLocalBook("/sdcard/书0.txt");
        // This broadcast with which 0 makes the shelf reload; the current page must then remain 1,
        // which still exists.
        main.sendBroadcast(new Intent("com.shelf.action.update.broadcast").putExtra("which", 0));
        AppHarness.waitUntil("two pages", () -> pages.getChildCount() == 2);
        assertEquals(1, pages.getCurScreen());
    }

    @Test
    public void downloadScanListsOtherFilesWithOneLetterExtensions() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Writes a one-byte file with a one-letter extension next to the scanned downloads.
        Files.write(new File(downloads, "main.c").toPath(), new byte[] {1});
        Activity scan = AppHarness.launch(DownloadScan.class, new Intent());
        ListView list = (ListView) ((ViewGroup) scan.findViewById(R.id.layout_root)).getChildAt(0);
        AppHarness.waitUntil("download list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The new file is the last row, with its name and its extension stored apart.
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("main", row.get("name"));
        assertEquals("c", row.get("type"));
    }

    /**
     * Bookmark values keyed by the book's file path, used to check that deleting the book also
     * deletes its bookmarks.
     */
    static android.content.ContentValues mark(String key) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("external", 1);
        v.put("bookid", key);
        v.put("mark_pos", 0);
        v.put("content", "山路");
        return v;
    }
}
