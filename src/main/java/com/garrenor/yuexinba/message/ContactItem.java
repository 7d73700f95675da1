/*
 * A message item that also carries an unread-message count, starting at zero.
 */
package com.garrenor.yuexinba.message;

public class ContactItem extends MessageItem {
    public int unReadMesNum = 0;
}
