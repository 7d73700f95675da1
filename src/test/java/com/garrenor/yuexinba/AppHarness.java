package com.garrenor.yuexinba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.zalratec.main.R;
import stubserver.StubServer;

/** Test helper: the server replacement, the program's start, and waiting on its threads. */
public final class AppHarness {

    private AppHarness() {
    }

    /** Starts the server replacement once and points the app's setting at it; call before the app starts. */
    public static String server() {
        String base = StubServer.base();
        if (base == null) {
            base = StubServer.start(0);
        }
        System.setProperty("yuexinba.server", base);
        return base;
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app's clock ahead, through the delayed messages due by then; for waits that no thread takes part in. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits until the app's threads have been idle at two looks in a row: its pool threads wait for work and none of
     *  its own threads (new Thread()) runs. */
    public static void settle() {
        int[] idle = {0};
        waitUntil("the app's threads", () -> (Thread.getAllStackTraces().keySet().stream().allMatch(t -> t.getName()
                .startsWith("pool-") ? t.getState() == Thread.State.WAITING : !t.getName().startsWith("Thread-")
                || t.getState() != Thread.State.RUNNABLE) ? ++idle[0] : (idle[0] = 0)) >= 2);
    }

    /** Taps Main's flash screen once it takes taps and waits until it has opened, then runs the clock past the
     *  start-up work (update check 8 s, notice 10 s, the shelf's update check 20 s) and waits for its threads. */
    public static void open(Activity main) {
        View flash = main.findViewById(R.id.flash);
        waitUntil("the flash screen", flash::hasOnClickListeners);
        flash.performClick();
        waitUntil("the flash screen open", () -> flash.getVisibility() == View.GONE);
        advance(20000);
        settle();
    }

    /** Launches an activity as the system would, created, started, resumed and shown. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().visible().get();
    }

    /** The activity the given one started last, launched in turn. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started by " + from);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown text views under a view. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
