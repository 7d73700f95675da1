/*
 * Checks in Robolectric that the colour adapter draws the selected cell as a bitmap of its colour
 * with a check view pinned to its top right, and that an unselected cell holds no child.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorImageAdapterTest {

    @Test
    public void selectedColourCellShowsItsColourAndTheCheckAtTopRight() {
        Application app = RuntimeEnvironment.getApplication();
        // Built with 2, which the test treats as the selected position: position 2 gets the check
        // below and position 0 does not.
        ColorImageAdapter adapter = new ColorImageAdapter(app, 2);
        FrameLayout parent = new FrameLayout(app);

        RelativeLayout cell = (RelativeLayout) adapter.getView(2, null, parent);
        Bitmap red = ((BitmapDrawable) cell.getBackground()).getBitmap();
        // One sampled pixel of the cell's background bitmap stands for its fill colour.
        assertEquals(0xFFE53935, red.getPixel(10, 10));

        View check = cell.getChildAt(0);
        assertNotNull(check.getBackground());
        int[] rules = ((RelativeLayout.LayoutParams) check.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // Position 0 is not the selected one, so its cell has no check view at all.
        assertEquals(0, ((RelativeLayout) adapter.getView(0, null, parent)).getChildCount());
    }
}
