package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.garrenor.lib.FsCache;
import com.garrenor.yuexinba.MyWebView.YueWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalratec.main.R;
import stubserver.Store;

/** B1, B2: the store tab's pages, reached from Main's bottom tab 2, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    /** Starts the app, opens it and taps the store tab, whose recommend page loads on that first tap. */
    static Main openStore() {
        Main main = AppHarness.launch(Main.class, new Intent());
        AppHarness.run(500);
        main.findViewById(R.id.flash).performClick();
        AppHarness.run(1600);
        main.findViewById(R.id.layout_bottom_tab2).performClick();
        AppHarness.run(300);
        return main;
    }

    static List<String> names(ExpandableListView list, int group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            out.add(((RecommendBookInfo) list.getExpandableListAdapter().getChild(group, i)).getBookname());
        }
        return out;
    }

    @Test
    public void recommendPagePicksNextBatchGuessAndBanner() {
        Main main = openStore();
        ExpandableListView list = main.findViewById(R.id.recommend_lv);
        AppHarness.waitUntil("recommend data", () -> list.getExpandableListAdapter().getChildrenCount(0) == 3
                && list.getExpandableListAdapter().getChildrenCount(2) > 0);
        assertEquals(View.GONE, main.findViewById(R.id.wait).getVisibility());

        // "next batch" on the editor picks: seven picks on the server, so the third batch wraps to the start
        List<String> first = names(list, 0);
        int group0 = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0));
        list.performItemClick(null, group0, 0);
        AppHarness.run(100);
        List<String> second = names(list, 0);
        assertNotEquals(first, second);
        list.performItemClick(null, group0, 0);
        AppHarness.run(100);
        assertEquals(3, names(list, 0).size());
        assertEquals(View.VISIBLE, list.getVisibility());

        // guess you like: a tap opens the book's detail page
        RecommendBookInfo guess = (RecommendBookInfo) list.getExpandableListAdapter().getChild(2, 0);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(guess.getId(), detail.getStringExtra("bookid"));

        // the focus banner: each type opens its own page
        Map<String, String> opened = new HashMap<>();
        ViewPager pager = main.findViewById(R.id.top_ads_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            AppHarness.run(50);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View v = pager.getChildAt(i);
                FocusItem item = (FocusItem) v.getTag();
                if (item != null && !opened.containsKey(item.getType())) {
                    v.performClick();
                    Intent started = shadowOf(main).getNextStartedActivity();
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

        // a refresh (retry after the cache is cleared) shows a paper added since
        RadioGroup dots = main.findViewById(R.id.radioGroup);
        int before = dots.getChildCount();
        Store.Paper p = new Store.Paper();
        p.id = String.valueOf(Store.newId());
        p.account = "reader01";
        p.title = "banner refresh";
        p.content = "x";
        Store.papers.add(p);
        try {
            FsCache.getInstance().clearInfoCache();
            main.findViewById(R.id.retry_tv).performClick();
            AppHarness.waitUntil("banner refreshed", () -> dots.getChildCount() == before + 1);
        } finally {
            Store.papers.remove(p);
        }
    }
}
