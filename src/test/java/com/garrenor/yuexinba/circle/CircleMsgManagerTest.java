/*
 * Tests CircleMsgManager's unread count and last-feed query over rows stored through
 * CircleMsgDBHelper. The same JSON row is inserted twice, yet the count is 1. The listener is both
 * registered for updates and passed to queryUnreadNum; marking read later pushes it a second count
 * of 0. Work runs on pool threads, so await spins the main looper until enough callbacks came.
 */
package com.garrenor.yuexinba.circle;

import static org.junit.Assert.assertEquals;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.AppHarness;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircleMsgManagerTest {

    /** Runs the main looper until n results arrived (the work runs on pool threads). */
    private static void await(ArrayList<?> got, int n) {
        // Waiting for at least n and then asserting exactly n also catches an extra callback that
        // arrived by then.
        AppHarness.waitUntil(n + " results", () -> got.size() >= n);
        assertEquals(n, got.size());
    }

    @Test
    public void unreadCountsStoredRowsOnceAndDropsToZeroWhenRead() throws Exception {
        AppUtils.setAccount("me");
        JSONObject row = new JSONObject("{\"account\":\"ann\",\"nickname\":\"Ann\",\"avatar\":\"7\",\"date\":\"d\","
                + "\"type\":2,\"content\":\"nice\",\"feed\":{\"id\":\"5\",\"avatar\":\"0\",\"avatar_url\":\"http://x/a.png\"}}");
        ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
        rows.add(row);
        rows.add(row);
        CircleMsgDBHelper.getInstance().insertMsgList(rows);

        final ArrayList<Integer> counts = new ArrayList<Integer>();
        CircleMsgManager.OnMsgReceivedListener l = new CircleMsgManager.OnMsgReceivedListener() {
            public void onReceived(int total) {
                counts.add(total);
            }
        };
        CircleMsgManager manager = CircleMsgManager.getInstance();
        manager.register(l);
        manager.queryUnreadNum(l);
        await(counts, 1);
        assertEquals(1, (int) counts.get(0));

        final ArrayList<CircleMesItem> last = new ArrayList<CircleMesItem>();
        manager.queryLastFeed(new CircleMsgManager.OnQueryLastFeedListener() {
            public void OnResult(int total, CircleMesItem item) {
                last.add(item);
            }
        });
        await(last, 1);
        assertEquals("7", last.get(0).avatar);
        // The item's avatar comes from the row's top level, while the feed's avatar comes from
        // avatar_url, not the feed's own avatar field.
        assertEquals("http://x/a.png", last.get(0).feedItem.getAvatar());

        manager.setMsgReaded();
        // This second count reaches the registered listener without a new query.
        await(counts, 2);
        assertEquals(0, (int) counts.get(1));
        assertEquals(0, CircleMsgDBHelper.getInstance().queryUnreadCommentMesList().size());
    }
}
