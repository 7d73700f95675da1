package com.garrenor.yuexinba;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Keeps the test JVM alive: the app ends its process with System.exit (Main and DownloadService on
 * destroy, CrashHandler after a crash). An app thread still running when its test has ended can crash
 * on the reset environment and reach that exit; here it fails with a SecurityException instead, until
 * the run is over and the test runner itself exits.
 */
public class NoExitListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ") in a test");
            }
        });
    }

    @Override
    public void testRunFinished(org.junit.runner.Result result) {
        System.setSecurityManager(null);
    }
}
