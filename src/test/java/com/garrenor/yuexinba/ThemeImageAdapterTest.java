/*
 * Checks ThemeImageAdapter's cells with theme 1 selected. Position 1 yields a RelativeLayout whose
 * first child is pinned to the parent's top and right edges. Position 0, unselected, yields a cell
 * with no children at all.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeImageAdapterTest {

    @Test
    public void selectedThemeCellShowsTheCheckAtTopRight() {
        Application app = RuntimeEnvironment.getApplication();
        ThemeImageAdapter adapter = new ThemeImageAdapter(app, 1);
        FrameLayout parent = new FrameLayout(app);

        RelativeLayout cell = (RelativeLayout) adapter.getView(1, null, parent);
        int[] rules = ((RelativeLayout.LayoutParams) cell.getChildAt(0).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(0, ((RelativeLayout) adapter.getView(0, null, parent)).getChildCount());
    }
}
