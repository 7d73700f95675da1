package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import com.garrenor.lib.CrashHandler;
import stubserver.Store;

/**
 * S7: the crash report. A thread of the opened app dies; the JVM hands the throwable to the default handler that the
 * program installed. The handler ends by killing the process and calling System.exit(10): a security manager turns
 * that exit into an exception here, so the test process lives on.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @BeforeClass
    public static void server() {
        AppHarness.server();
    }

    @Test
    public void aCrashIsReportedToTheServerAndASecondWithin60sGoesToThePlatform() throws Exception {
        Main main = ShellJobsTest.opened();
        List<Throwable> platform = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // the platform's handler, which the program keeps when it installs its own as YueApplication does
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        int reports = Store.crashes.size();
        List<Integer> exits = new CopyOnWriteArrayList<>();
        SecurityManager security = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("the test process stays");
            }
        });
        try {
            crash("S7 first crash");
            assertEquals(List.of(10), exits);
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            // the restart scheduled for after the kill opens Main again
            AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
            Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(Main.class.getName(), main.getPackageManager().resolveActivity(restart, 0).activityInfo.name);
            assertTrue(platform.isEmpty());
            crash("S7 second crash");
            assertEquals(1, platform.size());
            assertEquals(1, exits.size());
        } finally {
            System.setSecurityManager(security);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        AppHarness.waitUntil("the crash report", () -> Store.crashes.size() > reports);
        Map<String, String> report = Store.crashes.get(Store.crashes.size() - 1);
        assertTrue(report.get("errmsg").contains("S7 first crash"));
        assertEquals("0", report.get("app_which"));
        AppHarness.settle();
        assertEquals(reports + 1, Store.crashes.size()); // the second one is not reported
    }

    /** A daemon thread of the app dies of an uncaught exception. */
    private static void crash(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.setDaemon(true);
        t.start();
        t.join(10000);
    }
}
