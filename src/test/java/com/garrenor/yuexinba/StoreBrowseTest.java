/*
 * Robolectric tests of the store tab's pages: the recommend page with its next batch, guess and
 * banner; the latest list, the rankings and the categories; and the paging of the latest list.
 * Each test opens the store through openStore and compares what the lists hold with orders it
 * computes from the stubserver Store. Data a test adds to Store is removed again in a finally
 * block, so later tests see the server as it was. FsCache's info cache is cleared wherever a list
 * has to be fetched afresh from the server.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioGroup;

import com.garrenor.lib.FsCache;
import com.garrenor.yuexinba.MyWebView.YueWebView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.zalratec.main.R;
import stubserver.Store;

/** B1, B2: the store tab's pages, reached from Main's bottom tab 2, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    /**
     * Starts the server replacement once before any test in the class runs.
     */
    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    /** Starts the app, opens it and taps the store tab, whose recommend page loads on that first tap. */
    static Main openStore() {
        Main main = AppHarness.launch(Main.class, new Intent());
        AppHarness.open(main);
        main.findViewById(R.id.layout_bottom_tab2).performClick();
        // Lets 300 ms pass through the harness, so the load that the first tap starts is under way
        // before callers look at the pages.
        AppHarness.advance(300);
        return main;
    }

    /**
     * Reads the group's children straight from the adapter, so it sees the data and not only the
     * rows on screen; any child that is not a RecommendBookInfo throws ClassCastException.
     */
    static List<String> names(ExpandableListView list, int group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            out.add(((RecommendBookInfo) list.getExpandableListAdapter().getChild(group, i)).getBookname());
        }
        return out;
    }

    @Test
    public void recommendPagePicksNextBatchGuessAndBanner() throws Exception {
        Main main = openStore();
        ExpandableListView list = main.findViewById(R.id.recommend_lv);
        // Three children in group 0, the editor picks, and any in group 2, guess you like, mean
        // both requests have come back.
        AppHarness.waitUntil("recommend data", () -> list.getExpandableListAdapter().getChildrenCount(0) == 3
                && list.getExpandableListAdapter().getChildrenCount(2) > 0);
        assertEquals(View.GONE, main.findViewById(R.id.wait).getVisibility());

        // "next batch" on the editor picks: seven picks on the server, so the third batch wraps to the start
        List<String> first = names(list, 0);
        // The flat list position of group 0's header, which is the row that a click on "next
        // batch" goes through.
        int group0 = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0));
        list.performItemClick(null, group0, 0);
        AppHarness.advance(100);
        List<String> second = names(list, 0);
        assertNotEquals(first, second);
        list.performItemClick(null, group0, 0);
        AppHarness.advance(100);
        // Only the size of the wrapped batch is checked: seven picks in batches of three leave a
        // single pick for the third batch, and it still shows three rows.
        assertEquals(3, names(list, 0).size());
        assertEquals(View.VISIBLE, list.getVisibility());

        // guess you like: a tap opens the book's detail page
        RecommendBookInfo guess = (RecommendBookInfo) list.getExpandableListAdapter().getChild(2, 0);
        // Flat position of the first child of group 2, the first guess-you-like book.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(guess.getId(), detail.getStringExtra("bookid"));

        // the focus banner: each type opens its own page
        Map<String, String> opened = new HashMap<>();
        Map<String, Intent> intents = new HashMap<>();
        ViewPager pager = main.findViewById(R.id.top_ads_pager);
        // The ViewPager holds only the current page and its neighbours as children, so each page
        // is made current in turn and whatever children it then holds are checked.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            AppHarness.advance(50);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View v = pager.getChildAt(i);
                FocusItem item = (FocusItem) v.getTag();
                // Only the first item of each type is clicked, so one banner entry decides what
                // each type's assertion sees.
                if (item != null && !opened.containsKey(item.getType())) {
                    v.performClick();
                    Intent started = shadowOf(main).getNextStartedActivity();
                    intents.put(item.getType(), started);
                    // For type 5 the URL extra is appended to the class name, so the assertion
                    // below also checks where the web view is sent; a click that starts nothing
                    // records null.
                    opened.put(item.getType(), started == null ? null : started.getComponent().getClassName()
                            + (item.getType().equals("5") ? " " + started.getStringExtra(YueWebView.URL) : ""));
                }
            }
        }
        assertEquals(RecommendTheme.class.getName(), opened.get("1"));
        assertEquals(RecommendPaper.class.getName(), opened.get("2"));
        assertEquals(RecommendInform.class.getName(), opened.get("3"));
        assertEquals(BookDetail.class.getName(), opened.get("4"));
        assertTrue(opened.get("5"), opened.get("5").startsWith(YueWebView.class.getName() + " " + AppHarness.server() + "websearch/"));
        // the theme, inform and paper pages the banner opened show what the server holds
        for (String[] page : new String[][] {{"1", "春日书单"}, {"3", "书城更新公告"}, {"2", "我读《山间来信》"}}) {
            Intent intent = intents.get(page[0]);
            Activity shown = AppHarness.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            AppHarness.waitUntil(page[1], () -> AppHarness.texts(shown.getWindow().getDecorView()).contains(page[1]));
        }

        // a refresh (retry after the cache is cleared) shows a paper added since
        RadioGroup dots = main.findViewById(R.id.radioGroup);
        // One radio dot is expected for each banner entry, so adding one paper should add exactly
        // one dot.
        int before = dots.getChildCount();
        Store.Paper p = new Store.Paper();
        p.id = String.valueOf(Store.newId());
        p.account = "reader01";
        p.title = "banner refresh";
        p.content = "x";
        Store.papers.add(p);
        try {
            // Without clearing the info cache, the retry could be answered from cached data and
            // the new paper would not appear.
            FsCache.getInstance().clearInfoCache();
            main.findViewById(R.id.retry_tv).performClick();
            AppHarness.waitUntil("banner refreshed", () -> dots.getChildCount() == before + 1);
        } finally {
            // The paper comes off the server even if the wait times out.
            Store.papers.remove(p);
        }
    }

    /** The book names a list's adapter holds (footer rows left out). */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // The adapter is checked for null on every pass, so a list that has no adapter yet gives
        // an empty list rather than throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Footer rows are left out because only BookItem rows are counted.
            if (list.getItemAtPosition(i) instanceof BookItem) {
                out.add(((BookItem) list.getItemAtPosition(i)).getName());
            }
        }
        return out;
    }

    /**
     * A null category takes every listed book. List.sort is stable, so books that tie keep the
     * order Store.listed returns them in.
     */
    static List<String> serverOrder(String category, Comparator<Store.Book> order) {
        List<Store.Book> l = new ArrayList<>();
        for (Store.Book b : Store.listed()) {
            if (category == null || b.category.equals(category)) {
                l.add(b);
            }
        }
        l.sort(order);
        List<String> out = new ArrayList<>();
        for (Store.Book b : l) {
            out.add(b.name);
        }
        return out;
    }

    @Test
    public void latestRankingsAllCategoriesAndACategory() {
        Main main = openStore();
        main.findViewById(R.id.layout_bookstore_tab2).performClick();
        ListView last = main.findViewById(R.id.last_lv);
        // Dates of the form 2014-04-01 00:00:00 compare as strings in the same order as in time,
        // so reversing the comparison puts the newest first.
        List<String> latest = serverOrder(null, Comparator.comparing((Store.Book b) -> b.date).reversed());
        AppHarness.waitUntil("latest books", () -> rows(last).equals(latest));

        // rankings open on the recommended tab; the left tab ranks by downloads
        main.findViewById(R.id.layout_bookstore_tab3).performClick();
        ListView introduced = main.findViewById(R.id.right_lv);
        AppHarness.waitUntil("recommended ranking", () -> rows(introduced).equals(
                serverOrder(null, Comparator.comparingInt((Store.Book b) -> -b.introduced))));
        main.findViewById(R.id.left_button).performClick();
        ListView downloads = main.findViewById(R.id.left_lv);
        AppHarness.waitUntil("downloads ranking", () -> rows(downloads).equals(
                serverOrder(null, Comparator.comparingInt((Store.Book b) -> -b.downloads))));
        // a row taken over for the first place shows its badge, not the number it had
        BookListBaseAdapter2 ranks = (BookListBaseAdapter2) ((HeaderViewListAdapter) introduced.getAdapter()).getWrappedAdapter();
        // A new row for position 3 shows the number 4. Passing that same row back as convertView
        // for position 0 must clear the number, or the badge row would keep the 4.
        View row = ranks.getView(3, null, introduced);
        TextView number = row.findViewById(R.id.item_list_book_top_number);
        assertEquals("4", number.getText().toString());
        ranks.getView(0, row, introduced);
        assertEquals("", number.getText().toString());

        main.findViewById(R.id.layout_bookstore_tab4).performClick();
        ListView categories = main.findViewById(R.id.all_category_lv);
        // Waits until the adapter exists and holds at least as many rows as the store has
        // categories.
        AppHarness.waitUntil("all categories", () -> categories.getAdapter() != null
                && categories.getAdapter().getCount() >= Store.categories.size());
        assertTrue(AppHarness.texts(categories).contains("玄幻武侠"));
        categories.performItemClick(null, 0, 0);
        // A screen other than Category here throws ClassCastException.
        Category category = (Category) AppHarness.next(main);
        assertEquals("玄幻武侠", ((TextView) category.findViewById(R.id.title_tv)).getText().toString());
        ListView newest = category.findViewById(R.id.left_lv);
        AppHarness.waitUntil("category latest", () -> rows(newest).equals(
                serverOrder("1", Comparator.comparing((Store.Book b) -> b.date).reversed())));
        category.findViewById(R.id.right_button).performClick();
        ListView most = category.findViewById(R.id.right_lv);
        AppHarness.waitUntil("category downloads", () -> rows(most).equals(
                serverOrder("1", Comparator.comparingInt((Store.Book b) -> -b.downloads))));
    }

    /** Adds books to the server until it holds the given number; the caller removes the ids returned. */
    static List<String> fillServerTo(int total, String name) {
        List<String> ids = new ArrayList<>();
        // Starts from the number of books already listed. With 25 listed and a total of 40, it
        // adds fifteen books named name25 to name39; if the total is already reached, it adds none
        // and returns an empty list.
        for (int i = Store.listed().size(); i < total; i++) {
            Store.Book b = new Store.Book();
            b.id = "tmp" + Store.newId();
            b.name = name + i;
            b.author = "分页";
            b.category = "4";
            b.finish = "1";
            // Every added book has the same date, so their order among themselves in the latest
            // list rests on how the server breaks ties.
            b.date = "2014-04-01 00:00:00";
            b.brief = "";
            Store.books.put(b.id, b);
            ids.add(b.id);
        }
        return ids;
    }

    /** What a fling to the list's end reports to its scroll listener. */
    static void scrollToEnd(ListView list) {
        // Reads AbsListView's private listener field by reflection and calls it directly,
        // reporting the last row as the first visible row and the scroll as settled.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        int total = list.getAdapter().getCount();
        l.onScroll(list, total - 1, 1, total);
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static TextView footerText(ListView list) {
        HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
        // For a footer position HeaderViewListAdapter returns the footer view itself, so this
        // reads the text the list really shows.
        return a.getView(a.getCount() - 1, null, list).findViewById(R.id.refresh_list_footer_text);
    }

    @Test
    public void latestBooksPageTwentyRowsUntilErrCode2() {
        // Forty books fill exactly two pages of twenty rows.
        List<String> ids = fillServerTo(40, "分页书");
        try {
            // Cleared so the first page is fetched with the forty books and not taken from an
            // earlier test's cache.
            FsCache.getInstance().clearInfoCache();
            Main main = openStore();
            main.findViewById(R.id.layout_bookstore_tab2).performClick();
            ListView last = main.findViewById(R.id.last_lv);
            AppHarness.waitUntil("first page", () -> rows(last).size() == 20);
            // A user scrolls to the end again while the page is still loading.
            AppHarness.waitUntil("second page", () -> {
                if (rows(last).size() == 40) {
                    return true;
                }
                scrollToEnd(last);
                return false;
            });
            // Keeps scrolling until the footer says there is nothing more, and the row count after
            // that must still be 40.
            AppHarness.waitUntil("no more", () -> {
                if ("没有更多了".equals(footerText(last).getText().toString())) {
                    return true;
                }
                scrollToEnd(last);
                return false;
            });
            assertEquals(40, rows(last).size());
        } finally {
            // Removes only the ids fillServerTo added, leaving the books that were there before.
            Store.books.keySet().removeAll(ids);
        }
    }
}
