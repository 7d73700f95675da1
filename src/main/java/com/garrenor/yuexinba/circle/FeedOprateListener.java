/*
 * Callback interfaces for a feed item's delete, like/comment popup and reply-to-reply actions,
 * each receiving the affected NewThingsItem.
 */
package com.garrenor.yuexinba.circle;

import android.view.View;

import com.garrenor.data.NewThingsItem;

public class FeedOprateListener {

    public interface OnDeleteListener {
        public void onClick(NewThingsItem item);
    }

    public interface OnLikeReplyClickListener {
        public void onClick(View view, NewThingsItem item);
    }

    public interface OnReplyClickListener {
        public void onClick(View view, NewThingsItem item, NewThingsItem.ReplyItem replyItem);
    }
}
