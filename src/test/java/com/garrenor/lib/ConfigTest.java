/*
 * Round-trips settings through Config.saveConfig and Config.readConfig. Values are saved, the
 * preferences are wiped and one key is rewritten, then everything is read back. The restored keys
 * return, while the rewritten mes_voice keeps its newer 5 rather than the saved 3.
 */
package com.garrenor.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.garrenor.yuexinba.YueApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void savedSettingsComeBackAfterAReinstallWithoutOverwritingNewerOnes() {
        Application app = RuntimeEnvironment.getApplication();
        // Points the static context at the test application so AppUtils reads the same preferences
        // written below.
        YueApplication.mContext = app;
        SharedPreferences prefs = app.getSharedPreferences(AppUtils.SHARED_CONFIG, 0);
        prefs.edit().putString("account", "reader1").putInt("mes_voice", 3)
                .putBoolean("health_tip", false).commit();
        Config.saveConfig();

        // Clearing plays the part of a reinstall, and the key written afterwards is a setting
        // newer than the saved copy.
        prefs.edit().clear().putInt("mes_voice", 5).commit();
        Config.readConfig();

        assertEquals("reader1", AppUtils.getAccount(app));
        assertEquals(false, AppUtils.getHealthTip());
        assertEquals(5, AppUtils.getMesSound());
    }
}
