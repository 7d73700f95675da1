/*
 * Checks that MyAdManager gives each ad-choice result to the AdResultListener that was set when
 * requestAdWhich was called, not the one set last. The recorder listener appends "spaceId=which"
 * on success and "spaceId failed" on failure to a list.
 */
package com.garrenor.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrenor.lib.AppConfig;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAdManagerTest {

    private static MyAdManager.AdResultListener recorder(final ArrayList<String> got) {
        return new MyAdManager.AdResultListener() {
            public void onSuccess(String spaceId, int which) {
                got.add(spaceId + "=" + which);
            }

            public void onFailed(String spaceId, int error) {
                got.add(spaceId + " failed");
            }
        };
    }

    @Test
    public void eachRequestReportsToTheListenerSetWhenItWasMade() throws Exception {
        // Only space 40001 gets a configured value (2). The assertions expect 40002 and 10010 to
        // come back with 10.
        AppConfig.setAppConfig(new JSONObject("{\"config_int\":{\"ad_which_40001\":2}}"));
        ArrayList<String> main = new ArrayList<String>(), shelf = new ArrayList<String>();
        MyAdManager manager = MyAdManager.getInstance();

        manager.setAdResultListener(recorder(main));
        manager.requestAdWhich("40001");
        manager.requestAdWhich("40002");
        manager.setAdResultListener(recorder(shelf));
        manager.requestAdWhich("10010");
        // Results are posted to the main looper, so nothing is recorded until it is idled here. By
        // then the second listener is already set, which is what makes the first two results a
        // real check of per-request binding.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[40001=2, 40002=10]", main.toString());
        assertEquals("[10010=10]", shelf.toString());
    }
}
