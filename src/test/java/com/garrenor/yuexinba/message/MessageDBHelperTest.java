/*
 * Tests MessageDBHelper's chat rows for account me. It covers ids filled in on insert, unread
 * counts per contact and in total, the contact list with each peer's newest message, the state
 * change on load error, and deletion. msg builds a row with state 2 and content "hi " plus selfId.
 */
package com.garrenor.yuexinba.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrenor.lib.AppUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDBHelperTest {

    private static MessageItem msg(String account, int from, int readed, int selfId) {
        MessageItem item = new MessageItem();
        item.account = account;
        item.nickname = account + "-nick";
        item.content = "hi " + selfId;
        item.from = from;
        item.readed = readed;
        item.state = 2;
        item.selfId = selfId;
        return item;
    }

    @Test
    public void insertSetsTheIdAndContactsUnreadAndDeletesFollowTheRows() {
        AppUtils.setAccount("me");
        MessageDBHelper db = MessageDBHelper.getInstance();
        // alice gets two rows with from 1 and readed 0; bob gets one row already read, so their
        // unread counts are 2 and 0.
        MessageItem a1 = msg("alice", 1, 0, 11), a2 = msg("alice", 1, 0, 12), b1 = msg("bob", 0, 1, 13);
        db.insertChatMesItem(a1);
        db.insertChatMesItem(a2);
        db.insertChatMesItem(b1);

        assertTrue(a1.id > 0);
        assertEquals(a2.id, db.queryChatMessageId(12));
        assertEquals(2, db.queryUnReadChatMesNum("alice"));
        assertEquals(0, db.queryUnReadChatMesNum("bob"));
        assertEquals(2, db.queryAllUnreadMsgNum());

        ArrayList<ContactItem> contacts = db.queryContactList();
        assertEquals(2, contacts.size());
        // bob's entry comes first; alice's entry shows her newest content, hi 12, and her 2
        // unread.
        assertEquals("bob", contacts.get(0).account);
        assertEquals("hi 12", contacts.get(1).content);
        assertEquals(2, contacts.get(1).unReadMesNum);

        // A message still sending when the app closes becomes failed; a sent one stays sent.
        db.updateChatMesState(13, 1);
        // setLoadMsgError turns alice's state-2 rows into 3, while bob's row, set to 1 just
        // before, keeps 1.
        db.setLoadMsgError();
        assertEquals(3, db.queryChatMes("alice").get(0).state);
        assertEquals(1, db.queryChatMes("bob").get(0).state);

        // Only deleting a conversation's newest message reports it.
        assertFalse(db.delChatMsg(a1.id, "alice"));
        assertTrue(db.delChatMsg(a2.id, "alice"));
        db.setChatMesReaded("alice", 1);
        // With both of alice's rows deleted, only bob remains as a contact.
        assertEquals(0, db.queryAllUnreadMsgNum());
        assertEquals(1, db.queryContactList().size());
    }
}
