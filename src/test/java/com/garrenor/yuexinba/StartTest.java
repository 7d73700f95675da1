/*
 * Robolectric tests that start the app as the launcher does and check that its flash screen opens
 * onto the shelf frame, either by a click on the flash view or by a tap or drag on the glow pad
 * among that view's children. Each test launches Main, waits until the flash view has a click
 * listener, and only then acts on it. Native graphics mode lets save render the decor view into a
 * real PNG under target.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.zalratec.main.R;
import com.fima.glowpadview.GlowPadView;
import stubserver.Store;

/** S1: the program starts from the manifest's launcher, shows its flash screen and opens. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Runs once before any test in the class, so the server replacement is up before Main first
     * asks it for the flash image and motto.
     */
    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Test
    public void startsShowsTheFlashScreenAndOpensOnTheShelf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YueApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // If the manifest's launcher names a class other than Main, null goes to launch in place
        // of Main.class, so Main is never started under another entry.
        Activity main = AppHarness.launch(Main.class.getName().equals(launch.getComponent().getClassName())
                ? Main.class : null, launch);
        View flash = main.findViewById(R.id.flash);
        // A click listener on the flash view is the sign that the flash screen is ready to be
        // opened.
        AppHarness.waitUntil("the flash screen", flash::hasOnClickListeners);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // the server's flash image and motto replace the built-in halves while the screen waits
        TextView motto = main.findViewById(R.id.flash_tv_bottom);
        AppHarness.waitUntil("the server's flash screen", () -> motto.isShown() && motto.getText().toString().equals(Store.conf("flash_motto")));
        GlowPadView pad = glowPad(flash);
        // A width above zero shows the pad has been laid out, not only inflated.
        assertTrue(pad.getWidth() > 0 && pad.isShown());
        save(main, "start-flash.png");

        flash.performClick();
        AppHarness.waitUntil("the flash screen open", () -> flash.getVisibility() == View.GONE);
        assertEquals(View.GONE, flash.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shujia).getVisibility());

        List<String> texts = AppHarness.texts(main.getWindow().getDecorView());
        System.out.println("On screen: " + texts);
        save(main, "start.png");
    }

    /** Opening through the glow pad: a tap on its handle, or a drag of the handle out to the ring. */
    @Test
    public void theGlowPadOpensByTapOrDrag() {
        // With drag 0 the move and the release stay on the pad's centre, which is a tap; with drag
        // 1 they go half the pad's width to the right. For a 400-pixel pad that is 200 pixels,
        // from the centre to the pad's right edge where the ring lies.
        for (int drag : new int[] {0, 1}) {
            // A new Main for each pass, so the second pass does not start from a flash screen the
            // first one already opened.
            Main main = AppHarness.launch(Main.class, new Intent());
            View flash = main.findViewById(R.id.flash);
            AppHarness.waitUntil("the glow pad", flash::hasOnClickListeners);
            GlowPadView pad = glowPad(flash);
            flash.setClickable(false); // only the pad can open it now
            int[] at = new int[2];
            pad.getLocationInWindow(at);
            // Window coordinates, because the events are sent through the activity's
            // dispatchTouchEvent and not to the pad itself.
            float x = at[0] + pad.getWidth() / 2f;
            float y = at[1] + pad.getHeight() / 2f;
            touch(main, MotionEvent.ACTION_DOWN, x, y);
            touch(main, MotionEvent.ACTION_MOVE, x + drag * pad.getWidth() / 2f, y);
            touch(main, MotionEvent.ACTION_UP, x + drag * pad.getWidth() / 2f, y);
            AppHarness.waitUntil("the flash screen open", () -> flash.getVisibility() == View.GONE);
            assertEquals(View.GONE, flash.getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shujia).getVisibility());
        }
    }

    /**
     * Only the flash view's direct children are searched, and a pad nested deeper is not found.
     */
    private static GlowPadView glowPad(View flash) {
        ViewGroup group = (ViewGroup) flash;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof GlowPadView) {
                return (GlowPadView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no glow pad on the flash screen");
    }

    private static void touch(Activity activity, int action, float x, float y) {
        // Down time and event time are both the current uptime, and meta state is 0.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of zero, so a view that is not laid out
        // still yields a 1-by-1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file goes into target under the working directory the tests
        // run in.
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
