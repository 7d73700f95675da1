/*
 * Runs the shelf's download paths against the stub server: store books added, downloaded, opened
 * from the shelf, updated, fetched again when files are gone, and chapter books cached for offline
 * reading. Accounts are logged in by setting state directly, and onShelf seeds shelf and txt rows,
 * with files on disk or without, for tests that start from an existing shelf. runService plays the
 * system: it takes the service intent the app queued, creates DownloadService on the first
 * request, and passes later requests to the same controller. Checks read the database through
 * count, the shelf adapter through row, and the files through the paths FileUtils derives from
 * each txt URL.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.FileUtils;
import com.garrenor.yuexinba.download.DownloadService;

import cn.zalratec.main.R;
import stubserver.Store;

/** R8: a store book downloaded, read from the shelf, updated and fetched again; against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The stub server's base URL, which tests join with paths such as uploads/.
     */
    static String base;
    /** The DownloadService running in this test: the system starts it once and hands it each later request. */
    static ServiceController<DownloadService> service;

    @BeforeClass
    public static void server() {
        base = AppHarness.server();
    }

    @Before
    public void fresh() {
        // The database helper is closed and the controller dropped before each test, so each test
        // creates its own DownloadService on its first runService call.
        DBHelper.getInstance().close();
        service = null;
    }

    @Test
    public void downloadsAStoreBookAndReadsItFromTheShelf() throws Exception {
        login("rdonline_dl1");
        Main main = OnlineReadingTest.start();
        // Adding the book writes its shelf row and asks for the service; after runService, the
        // test waits for two downloaded txt rows.
        BookDetail detail = OnlineReadingTest.detail(main, "b1003");
        detail.findViewById(R.id.layout_add_shelf).performClick();
        AppHarness.waitUntil("the shelf row", () -> DBHelper.getInstance().isExistBook("b1003"));
        runService();
        AppHarness.waitUntil("both files", () -> count("b1003") == 2);

        main.findViewById(R.id.layout_bottom_tab1).performClick();
        BookRead read = openFromShelf(main, "b1003");
        // The shelf opens a downloaded book in BookRead with route 2.
        assertEquals(2, read.getIntent().getIntExtra("route", -1));
        assertTrue(OnlineReadingTest.pageText(read).contains("修表铺"));
    }

    @Test
    public void twoDownloadedBooksKeepTheirOwnFilesAndDeletingOneLeavesTheOther() throws Exception {
        login("rdonline_dl2");
        Main main = OnlineReadingTest.start();
        // Each book is added and its service run before the next one, so the second request
        // reaches the same service through withIntent.
        for (String id : new String[] {"b1005", "b1004"}) {
            OnlineReadingTest.detail(main, id).findViewById(R.id.layout_add_shelf).performClick();
            runService();
            AppHarness.waitUntil("the files of " + id, () -> count(id) == 2);
            for (int n = 1; n <= 2; n++) {
                // Each file is read as GBK and must equal the store's text for that part.
                File f = new File(FileUtils.getTxtPath(Store.books.get(id).txtUrl(n)));
                assertEquals(Store.books.get(id).txts.get(n - 1), new String(java.nio.file.Files.readAllBytes(f.toPath()), "GBK"));
            }
        }
        main.findViewById(R.id.layout_bottom_tab1).performClick();
        assertTrue(OnlineReadingTest.pageText(openFromShelf(main, "b1005")).contains("Keeper"));
        ListView list = (ListView) main.findViewById(R.id.shelf_history_lv);
        // Delete is pressed on a row view the adapter builds directly, and then OK in the confirm
        // popup.
        list.getAdapter().getView(row(list, "b1005"), null, list).findViewById(R.id.btn_delete).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
        // Both the book's downloaded txt rows and its shelf row must go, while the other book
        // stays readable.
        AppHarness.waitUntil("b1005 deleted", () -> count("b1005") == 0 && !DBHelper.getInstance().isExistBook("b1005"));
        assertTrue(OnlineReadingTest.pageText(openFromShelf(main, "b1004")).contains("长安"));
    }

    @Test
    public void updatesADownloadedBookFromTheShelf() throws Exception {
        // b1002 starts with only its first txt row and file, so update has exactly one more part
        // to fetch.
        onShelf("b1002", "星河旅人", 1, true);
        Main main = OnlineReadingTest.start();
        ListView list = (ListView) main.findViewById(R.id.shelf_history_lv);
        AppHarness.waitUntil("the shelf", () -> row(list, "b1002") >= 0);
        View view = list.getAdapter().getView(row(list, "b1002"), null, list);
        view.findViewById(R.id.btn_update).performClick();
        // Done when there are two downloaded rows and the book's txt number reads 2.
        AppHarness.waitUntil("the second file", () -> count("b1002") == 2 && DBHelper.getInstance().getBookTxtNum("b1002") == 2);
        assertTrue(new File(FileUtils.getTxtPath(Store.books.get("b1002").txtUrl(2))).length() > 0);
    }

    @Test
    public void fetchesABookAgainWhenItsFileIsMissing() throws Exception {
        // The shelf row says downloaded, but no files are written, so opening the book must offer
        // to fetch it again.
        onShelf("b1005", "The Lighthouse Keeper", 2, false);
        Main main = OnlineReadingTest.start();
        BookRead read = openFromShelf(main, "b1005");
        AppHarness.waitUntil("the fetch-again dialog", () -> ShadowDialog.getLatestDialog() != null && AppHarness
                .texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("重新下载"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.texts(dialog.getWindow().getDecorView()).toString().contains("重新下载"));
        dialog.findViewById(R.id.btn_ok).performClick();
        // This local Intent named service hides the static controller only inside this method;
        // peek leaves the intent queued for runService to take.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        runService();
        AppHarness.waitUntil("the files again", () -> new File(FileUtils.getTxtPath(Store.books.get("b1005").txtUrl(1))).length() > 0);
        // After the fetch is confirmed, the reader closes.
        assertTrue(read.isFinishing());
    }

    @Test
    public void cachesAChapterBookForOfflineReading() throws Exception {
        login("rdonline_off1");
        BookDetail detail = OnlineReadingTest.detail(OnlineReadingTest.start(), "sque2002");
        // A chapter book opens the offline cache page instead of starting a plain download.
        detail.findViewById(R.id.layout_add_shelf).performClick();
        AppHarness.waitUntil("the offline cache page", () -> shadowOf(detail).peekNextStartedActivity() != null);
        android.app.Activity cache = AppHarness.next(detail);
        android.widget.GridView grid = (android.widget.GridView) cache.findViewById(R.id.grid);
        // The cache page's grid must show one page of chapters; clicking it starts the service.
        AppHarness.waitUntil("the chapter pages", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        AppHarness.waitUntil("the cache service", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runService();
        int chapters = Store.books.get("sque2002").chapters.size();
        // Each chapter from 1 to the store's chapter count must have cached content before the
        // wait ends.
        AppHarness.waitUntil("every chapter cached", () -> {
            for (int n = 1; n <= chapters; n++) {
                if (BookReadHelper.chapterContentExist("sque2002", String.valueOf(n)) == null) {
                    return false;
                }
            }
            return true;
        });
        // The loading flag must be down before the database is asked whether chapters 1 to that
        // count are all marked fetched.
        AppHarness.waitUntil("the caching done", () -> !DownloadService.getLoading());
        assertTrue(DBHelper.getInstance().isBookChaptersSuc("sque2002", 1, chapters));
    }

    @Test
    public void showsTheDownloadedShareOnTheShelfAsAPercentage() throws Exception {
        onShelf("b1004", "长安夜雨", 1, true);
        Main main = OnlineReadingTest.start();
        ListView list = (ListView) main.findViewById(R.id.shelf_history_lv);
        AppHarness.waitUntil("the shelf", () -> row(list, "b1004") >= 0);
        // A loading broadcast with 512 of 2048 bytes gives 512 / 2048 = 25 percent, shown as
        // progress 25 and the text 25.0%.
        Intent loading = new Intent("com.shelf.action.loading.broadcast");
        loading.putExtra("bookid", "b1004");
        loading.putExtra("total", 2048);
        loading.putExtra("downloaded", 512);
        main.sendBroadcast(loading);
        // The row is rebuilt through getView on each check, so the wait sees the adapter's current
        // data.
        AppHarness.waitUntil("the share shown", () -> ((android.widget.ProgressBar) list.getAdapter().getView(row(list,
                "b1004"), null, list).findViewById(R.id.downloading_progressBar)).getProgress() == 25);
        View view = list.getAdapter().getView(row(list, "b1004"), null, list);
        assertEquals(25, ((android.widget.ProgressBar) view.findViewById(R.id.downloading_progressBar)).getProgress());
        assertTrue(AppHarness.texts(view).contains("25.0%"));
    }

    @Test
    public void aBookWithNothingLeftToFetchIsNotMarkedDownloading() throws Exception {
        // With no txt rows there is nothing to fetch: download must start no service and leave the
        // row's seeded downloaded flag at 1.
        onShelf("b1001", "山间来信", 0, false);
        Main main = OnlineReadingTest.start();
        com.garrenor.yuexinba.download.BookDownloadManager.download(main, "b1001");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        for (ShelfItem item : DBHelper.getInstance().queryShelfByName()) {
            if ("b1001".equals(item.getBookid())) {
                assertEquals(1, item.getDownloaded());
            }
        }
    }

    @Test
    public void emptyChapterTextIsNotKeptAsFetched() throws Exception {
        AppHarness.server();
        // An empty upload served as chapter 99's text.
        Store.uploads.put("rdonline_empty.txt", new byte[0]);
        String[] extra = new String[1];
        OnlineReadingTest.start();
        // Fetching empty text must return false, keep nothing for the chapter, and report it to
        // the server's error list with its book and chapter ids.
        assertTrue(!BookReadHelper.getChapterContent(base + "uploads/rdonline_empty.txt", "sque2001", "99", false, extra));
        assertEquals(null, BookReadHelper.chapterContentExist("sque2001", "99"));
        AppHarness.waitUntil("the empty chapter reported", () -> Store.errors.stream()
                .anyMatch(e -> "99".equals(e.get("chapterId")) && "sque2001".equals(e.get("bookid"))));
    }

    @Test
    public void findsTheChapterOfAProgressByNumber() throws Exception {
        OnlineReadingTest.start();
        java.util.ArrayList<ChapterItem> chapters = new java.util.ArrayList<>();
        for (int n = 1; n <= 12; n++) {
            ChapterItem c = new ChapterItem();
            c.setBookId("sque2001");
            c.setCurId(String.valueOf(n));
            c.setPreId(String.valueOf(n - 1));
            c.setNextId(n < 12 ? String.valueOf(n + 1) : "0");
            c.setChapterName("第" + n + "章");
            c.setContentUrl(base + "interface/chapter_content.php?bookid=sque2001&chapterId=" + n);
            // Chapter n gets the percent (n - 1) * 100 / 12 with one decimal: 0.0, 8.3, 16.7,
            // 25.0, and so on up to 91.7. Locale.ROOT keeps the decimal point a dot.
            c.setPercent(String.format(java.util.Locale.ROOT, "%.1f", (n - 1) * 100f / 12));
            c.setStatus(0);
            chapters.add(c);
        }
        DBHelper.getInstance().insertChapters(chapters, 1);
        // The expected chapters are the first whose percent is not below the progress: 20 falls
        // after 16.7, giving chapter 4 at 25.0, and 83 gives chapter 11 at 83.3.
        assertEquals("4", DBHelper.getInstance().existChapterPro("sque2001", "20").getCurId());
        assertEquals("11", DBHelper.getInstance().existChapterPro("sque2001", "83").getCurId());
    }

    static void login(String account) {
        // Creates the account on the stub server only if it is missing, then marks the app logged
        // in without the Login screen.
        if (Store.user(account) == null) {
            Store.newUser(account, "pw", account);
        }
        AppUtils.setAccount(account);
        AppUtils.setLoginState(1);
    }

    /** Runs the DownloadService that the app asked for, as the system would. */
    static void runService() {
        AppHarness.waitUntil("the download service", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // The first request creates the service; later ones reuse the controller through
        // withIntent, and each gets startCommand with flags 0 and start id 1.
        service = service == null ? Robolectric.buildService(DownloadService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
    }

    /** A store book put on the shelf earlier with its first txts, downloaded (files written) or with files gone. */
    static void onShelf(String bookid, String name, int txts, boolean files) throws Exception {
        ContentValues shelf = new ContentValues();
        shelf.put("external", 0);
        shelf.put("bookid", bookid);
        shelf.put("name", name);
        shelf.put("author", "");
        shelf.put("cover_url", Store.coverUrl(bookid + ".png"));
        shelf.put("cur_pos", 1);
        shelf.put("txtnum", txts);
        shelf.put("update_flag", 0);
        // The shelf row always says downloaded 1, so the shelf treats the book as downloaded
        // whether or not files exist.
        shelf.put("downloaded", 1);
        shelf.put("last_visit", Store.now());
        DBHelper.getInstance().insertShelf(shelf);
        for (int n = 1; n <= txts; n++) {
            // Each txt row carries its order from 1, the store's URL for that part, and the byte
            // size of its GBK text.
            String url = Store.books.get(bookid).txtUrl(n);
            byte[] text = Store.books.get(bookid).txts.get(n - 1).getBytes("GBK");
            ContentValues txt = new ContentValues();
            txt.put("bookid", bookid);
            txt.put("txt_order", n);
            txt.put("txt_url", url);
            txt.put("downloaded", 1);
            txt.put("cur_pos", 0);
            txt.put("size", text.length);
            DBHelper.getInstance().insertBookTxt(txt);
            // The file is written at the path FileUtils derives from the URL only when files is
            // true; otherwise the rows point to missing files.
            if (files) {
                java.nio.file.Files.write(new File(FileUtils.getTxtPath(url)).toPath(), text);
            }
        }
    }

    static int count(String bookid) {
        // The number of rows queryBookTxtDownload returns for the book, with the cursor closed
        // after counting.
        android.database.Cursor c = DBHelper.getInstance().queryBookTxtDownload(bookid);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The shelf list's position of a book (the header holds the history grid). */
    static int row(ListView list, String bookid) {
        // Returns -1 while the adapter is unset or the book is absent; only ShelfItem entries are
        // matched.
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ShelfItem && bookid.equals(((ShelfItem) item).getBookid())) {
                return i;
            }
        }
        return -1;
    }

    static BookRead openFromShelf(Main main, String bookid) {
        ListView list = (ListView) main.findViewById(R.id.shelf_history_lv);
        // Waits for the book's row with downloaded 1, then clicks it by position and returns the
        // BookRead the shelf started.
        AppHarness.waitUntil("the book on the shelf, downloaded", () -> row(list, bookid) >= 0
                && ((ShelfItem) list.getAdapter().getItem(row(list, bookid))).getDownloaded() == 1);
        list.performItemClick(null, row(list, bookid), 0);
        return (BookRead) AppHarness.next(main);
    }
}
