/*
 * Drives the store's keyword search and its in-app browser end to end under Robolectric, against
 * the stub server brought up once for the class. openSearch reaches BookSearch from Main's store
 * tab. search fills the box and presses the button. items flattens a ListView's rows to names, so
 * waits and assertions compare plain strings. The tests cover hot words, tips, results and book
 * detail, the web-search link, the no-result path to FindBook and the history. They also cover
 * paging being reset between searches, and the browser's script bridge, favourites, history,
 * downloads and back key.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrenor.lib.Config;
import com.garrenor.lib.FsCache;
import com.garrenor.yuexinba.MyWebView.DownloadScan;
import com.garrenor.yuexinba.MyWebView.FavouriteActivity;
import com.garrenor.yuexinba.MyWebView.YueWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalratec.main.R;
import stubserver.Store;

/** B3 search by keyword and B8 the in-app browser, reached from Main's store tab. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    @BeforeClass
    public static void server() {
        // Called before any test so the stub server is up; elsewhere the same call supplies its
        // base URL, as in the websearch/ address.
        AppHarness.server();
    }

    static BookSearch openSearch() {
        Main main = StoreBrowseTest.openStore();
        main.findViewById(R.id.btn_search).performClick();
        return (BookSearch) AppHarness.next(main);
    }

    static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        // Testing the adapter for null in the loop condition turns a list with no adapter yet into
        // an empty result, so waitUntil conditions stay false instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // Rows whose item is null, such as added header or footer views without data, are
            // skipped.
            if (o != null) {
                // Book rows compare by book name; any other row, like a tip or history word,
                // compares by its toString.
                out.add(o instanceof BookItem ? ((BookItem) o).getName() : o.toString());
            }
        }
        return out;
    }

    static void search(BookSearch s, String words) {
        ((EditText) s.findViewById(R.id.search_edit)).setText(words);
        // Setting the text alone does not run the query; the click does.
        s.findViewById(R.id.search_btn).performClick();
    }

    @Test
    public void searchTipsResultsHistoryWebSearchAndFindBook() {
        BookSearch s = openSearch();
        // hot words
        TextView hot = s.findViewById(R.id.search_t1);
        // Hot words arrive asynchronously, so the test waits for the label to fill instead of
        // reading it at once.
        AppHarness.waitUntil("hot words", () -> hot.getText().length() > 0);
        // typing asks for tips; a tip searches
        ((EditText) s.findViewById(R.id.search_edit)).setText("星");
        ListView tips = s.findViewById(R.id.search_word_tip_lv);
        AppHarness.waitUntil("tips", () -> items(tips).contains("星河旅人"));
        // The tip is clicked at its current index, since other matching tips may come before it.
        tips.performItemClick(null, items(tips).indexOf("星河旅人"), 0);
        ListView results = s.findViewById(R.id.search_listview);
        AppHarness.waitUntil("results", () -> items(results).equals(List.of("星河旅人")));
        // Only the spaced number 1 is checked, leaving the words around the count free.
        assertTrue(((TextView) s.findViewById(R.id.search_result_count)).getText().toString().contains(" 1 "));
        results.performItemClick(null, 0, 0);
        Intent detail = shadowOf(s).getNextStartedActivity();
        // The detail screen gets the book's server id; the stub store lists this title under
        // b1002.
        assertEquals("b1002", detail.getStringExtra("bookid"));

        // the web search opens the in-app browser on the server's search page
        s.findViewById(R.id.web_search_btn).performClick();
        // The browser receives its address in the YueWebView.URL extra: the server base plus
        // websearch/.
        assertEquals(AppHarness.server() + "websearch/", shadowOf(s).getNextStartedActivity().getStringExtra(YueWebView.URL));

        // nothing found: "can't find it" leads to asking for the book
        search(s, "没有这本书zz");
        AppHarness.waitUntil("no result", () -> s.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
        // Both the leave button and the find-book label start FindBook; each click is checked
        // against its own started activity.
        s.findViewById(R.id.btn_leave).performClick();
        assertEquals(FindBook.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.find_book_tv).performClick();
        assertEquals(FindBook.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // the next visit lists both searches in the history
        BookSearch again = AppHarness.launch(BookSearch.class, new Intent());
        ListView history = again.findViewById(R.id.search_word_history_lv);
        AppHarness.waitUntil("history", () -> items(history).contains("星河旅人") && items(history).contains("没有这本书zz"));
    }

    @Test
    public void aNewSearchWithAShortPageDoesNotPageOnFromTheLastOne() {
        // Adds books named after the keyword until the listing reaches its current size plus 25.
        // Their ids are kept for removal, and the counts below expect exactly those 25 to match: a
        // first page of 20, then 5 more.
        List<String> ids = StoreBrowseTest.fillServerTo(Store.listed().size() + 25, "搜索分页");
        try {
            // Clearing the info cache stops earlier cached results from answering in place of the
            // server.
            FsCache.getInstance().clearInfoCache();
            BookSearch s = openSearch();
            ListView results = s.findViewById(R.id.search_listview);
            search(s, "搜索分页");
            AppHarness.waitUntil("first page", () -> items(results).size() == 20);
            StoreBrowseTest.scrollToEnd(results);
            AppHarness.waitUntil("second page", () -> items(results).size() == 25);

            // The same search again must restart at page one, so the list drops from 25 rows back
            // to 20.
            search(s, "搜索分页");
            AppHarness.waitUntil("full first page again", () -> items(results).size() == 20);
            // The one-book result must not page on from the earlier query. After scrolling to the
            // end and settling, there is still one row, and the footer does not show the checked
            // string.
            search(s, "山间");
            AppHarness.waitUntil("one book", () -> items(results).equals(List.of("山间来信")));
            StoreBrowseTest.scrollToEnd(results);
            AppHarness.settle();
            assertEquals(1, items(results).size());
            assertNotEquals("没有更多了", StoreBrowseTest.footerText(results).getText().toString());
        } finally {
            // Removing the added ids restores the stub store for other tests even when an
            // assertion failed.
            Store.books.keySet().removeAll(ids);
        }
    }

    @Test
    public void browserBridgeFavouritesHistoryAndDownloads() throws Exception {
        BookSearch s = openSearch();
        s.findViewById(R.id.web_search_btn).performClick();
        YueWebView web = (YueWebView) AppHarness.next(s);
        WebView view = web.findViewById(R.id.myview);
        String url = AppHarness.server() + "websearch/";
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // the JS bridge: every method is callable from the page
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        // The platform exposes a method to page script only if it carries @JavascriptInterface, so
        // each named method is checked for it.
        for (String m : new String[] {"goAccount", "login", "getDeviceId", "isLogined"}) {
            assertNotNull(m, bridge.getClass().getMethod(m).getAnnotation(JavascriptInterface.class));
        }
        // With no login yet, isLogined answers 0.
        assertEquals(0, bridge.getClass().getMethod("isLogined").invoke(bridge));
        // the device id is told to the app's own pages alone
        Config.setDeviceID("device-1");
        // onPageStarted is fed by hand. The bridge hands out the device id only while the started
        // page is on the server: another host gets an empty string.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        assertEquals("device-1", bridge.getClass().getMethod("getDeviceId").invoke(bridge));
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://elsewhere.example/", null);
        assertEquals("", bridge.getClass().getMethod("getDeviceId").invoke(bridge));
        bridge.getClass().getMethod("login").invoke(bridge);
        assertTrue(shadowOf(web).getNextStartedActivity().getComponent().getClassName().endsWith(".Login"));

        // a finished page goes into the history; "add to favourites" keeps it and puts the folder on the shelf
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // Advancing the harness clock lets work posted by the finished page run before the menu is
        // used.
        AppHarness.advance(100);
        web.findViewById(R.id.webview_more_btn).performClick();
        // This reference is reused for the later menu actions, so the test relies on the menu
        // keeping one popup.
        PopupWindow menu = shadowOf(web.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.layout_add_favourite).performClick();
        // Adding a favourite also puts a shelf entry with id fav0001 into the database.
        assertTrue(DBHelper.getInstance().isExistBook("fav0001"));

        web.findViewById(R.id.webview_more_btn).performClick();
        menu.getContentView().findViewById(R.id.layout_open_favourite).performClick();
        FavouriteActivity fav = (FavouriteActivity) AppHarness.next(web);
        ListView historyLv = fav.findViewById(R.id.left_lv);
        AppHarness.waitUntil("history row", () -> historyLv.getAdapter() != null && historyLv.getAdapter().getCount() > 0);
        assertTrue(AppHarness.texts(historyLv).contains(url));
        // right_button switches the screen to the favourites list.
        fav.findViewById(R.id.right_button).performClick();
        ListView favLv = fav.findViewById(R.id.right_lv);
        AppHarness.waitUntil("favourite row", () -> favLv.getAdapter() != null && favLv.getAdapter().getCount() > 0);
        // Picking a favourite finishes the screen with a result. Robolectric does not deliver that
        // result itself, so the test hands it back to the browser, which then loads the
        // favourite's address.
        favLv.performItemClick(null, 0, 0);
        assertTrue(fav.isFinishing());
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(fav).getResultIntent());
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // downloads: the download folder's files
        web.findViewById(R.id.webview_more_btn).performClick();
        menu.getContentView().findViewById(R.id.layout_download).performClick();
        DownloadScan scan = (DownloadScan) AppHarness.next(web);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                ((TextView) scan.findViewById(R.id.path_tv)).getText().toString());
    }

    /** Back in the browser on a second page shows the first page again; back on the first page leaves. */
    @Test
    public void backInTheBrowserGoesToTheEarlierPage() {
        BookSearch s = openSearch();
        s.findViewById(R.id.web_search_btn).performClick();
        YueWebView web = (YueWebView) AppHarness.next(s);
        WebView view = web.findViewById(R.id.myview);
        // a link followed on the page: the page before it is in the history
        shadowOf(view).pushEntryToHistory(AppHarness.server() + "websearch/");
        shadowOf(view).pushEntryToHistory(AppHarness.server() + "websearch/?page=2");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back steps the WebView back once and keeps the activity open.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // With the history at its first entry, the second back finishes the browser.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }
}
