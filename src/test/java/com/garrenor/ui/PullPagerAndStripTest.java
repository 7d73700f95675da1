/*
 * Exercises three custom views with hand-built touch events: PullToRefreshListView pulls,
 * ScrollLayout paging, and DoodleHorizontalList layout and taps. size forces an exact measure and
 * layout, and touch dispatches one MotionEvent. drag sends a down, a move to the midpoint, a move
 * to the end, then the given end action, so every gesture has the same timing.
 */
package com.garrenor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.tencent.qqlive.doodle.view.DoodleHorizontalList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullPagerAndStripTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void size(View v, int w, int h) {
        // EXACTLY specs force the given size regardless of layout params, then the view is placed
        // at the origin.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    private static void touch(View v, int action, long t, float x, float y) {
        // Down time is 0 for every event, so t is also time since the gesture began; the event
        // goes back to the pool after dispatch.
        MotionEvent e = MotionEvent.obtain(0, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(View v, float x0, float y0, float x1, float y1, int end) {
        touch(v, MotionEvent.ACTION_DOWN, 0, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, 50, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, 100, x1, y1);
        touch(v, end, 1000, x1, y1);
    }

    @Test
    public void pullingTheListDownPastTheHeaderRefreshesAndAddsNoHeaderRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView ptr = new PullToRefreshListView(activity);
        activity.setContentView(ptr); // attached, so the list takes the touch until the pull
        ptr.getRefreshableView().setAdapter(new ArrayAdapter<String>(app,
                android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        final List<String> calls = new ArrayList<String>();
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            public void onRefresh() { calls.add("refresh"); }
            public void onHeaderRefresh() { calls.add("header"); }
            public void onFooterRefresh() { calls.add("footer"); }
        });
        size(ptr, 480, 800);
        // The pull header must not show up as a ListView header row.
        assertEquals(0, ptr.getRefreshableView().getHeaderViewsCount());

        drag(ptr, 100, 100, 100, 160, MotionEvent.ACTION_UP); // 30 px of header: springs back
        // Gives the spring-back a second to finish before checking the scroll is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ptr.getScrollY());
        assertEquals(0, calls.size());

        // A 400 px pull passes the refresh threshold, and release fires onRefresh then
        // onHeaderRefresh, in that order.
        drag(ptr, 100, 100, 100, 500, MotionEvent.ACTION_UP);
        assertEquals("[refresh, header]", calls.toString());
        assertEquals(true, ptr.isRefreshing());
        // Completing the refresh clears the refreshing state that the pull set.
        ptr.onRefreshComplete();
        assertEquals(false, ptr.isRefreshing());
    }

    @Test
    public void scrollLayoutSnapsToTheDraggedScreenAndReportsIt() {
        ScrollLayout pager = new ScrollLayout(app);
        for (int i = 0; i < 3; i++) {
            pager.addView(new View(app));
        }
        final List<Integer> pages = new ArrayList<Integer>();
        pager.setPageListener(new ScrollLayout.PageListener() {
            public void page(int page) { pages.add(page); }
        });
        size(pager, 300, 100);

        // On 300 px screens, a 200 px leftward drag passes half a screen, so it settles on screen
        // 1.
        drag(pager, 250, 50, 50, 50, MotionEvent.ACTION_UP);
        assertEquals(1, pager.getCurScreen());
        // With only three children, asking for screen 5 is clamped to 2 and reported as 2.
        pager.snapToScreen(5);
        assertEquals("[1, 2]", pages.toString());
        // Once the animation time has passed, computeScroll applies the final position: screen 2
        // at 2 * 300 = 600.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pager.computeScroll();
        assertEquals(600, pager.getScrollX());
    }

    @Test
    public void horizontalListLaysItemsOutSideBySideAndReportsTheTappedOne() {
        DoodleHorizontalList list = new DoodleHorizontalList(app);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 10; }
            public Object getItem(int p) { return p; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View convert, ViewGroup parent) {
                View v = convert != null ? convert : new View(parent.getContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(50, ViewGroup.LayoutParams.MATCH_PARENT));
                return v;
            }
        });
        final List<Integer> clicked = new ArrayList<Integer>();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { clicked.add(pos); }
        });
        size(list, 200, 40);
        // At 50 px per item in a 200 px strip, four children are laid out at 0, 50, 100 and 150,
        // so the third starts at 100.
        assertEquals(4, list.getChildCount());
        assertEquals(100, list.getChildAt(2).getLeft());

        // A tap at x=120 falls in item 2, which spans 100 to 150.
        touch(list, MotionEvent.ACTION_DOWN, 0, 120, 20);
        touch(list, MotionEvent.ACTION_UP, 50, 120, 20);
        // Ending with a cancel scrolls without a click, and the re-layout then places the shifted
        // items.
        drag(list, 180, 20, 30, 20, MotionEvent.ACTION_CANCEL); // scrolls 150 px
        size(list, 200, 40);
        // After the 150 px scroll, x=10 is content x 160, inside item 3 (150 to 200).
        touch(list, MotionEvent.ACTION_DOWN, 2000, 10, 20);
        touch(list, MotionEvent.ACTION_UP, 2050, 10, 20);
        assertEquals("[2, 3]", clicked.toString());
    }
}
