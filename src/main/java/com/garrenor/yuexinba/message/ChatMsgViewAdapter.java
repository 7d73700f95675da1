/*
 * Backs the chat message list. It reports each row's view type from its MessageItem and gets a
 * ChatItemViewController for each new row from ChatItemViewControllerFactory, which inflates and
 * binds the row. The controller is stored as the row view's tag so a recycled row reuses it.
 * Delete and resend callbacks are built per row: delete edits both the list and the stored
 * messages, and resend is forwarded to the listener set through setOnReSendMessage.
 */
package com.garrenor.yuexinba.message;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ChatMsgViewAdapter extends BaseAdapter {

    private ArrayList<MessageItem> msgList;

    private LayoutInflater inflater = null;
    private Context context;

    public interface OnReSendMessage {
        void onReSend(MessageItem item);
    }

    public ChatMsgViewAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list by reference and does not refresh the list, so callers call
     * notifyDataSetChanged after replacing or editing it.
     */
    public void setMsgList(ArrayList<MessageItem> msgList) {
        this.msgList = msgList;
    }

    public ArrayList<MessageItem> getMsgList() {
        return msgList;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Rows are never selectable as list items, so clicks are handled only by listeners on views
     * inside each row.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return msgList == null ? 0 : msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList == null ? null : msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Falls back to type 0 when the list or the item at this position is null.
     */
    @Override
    public int getItemViewType(int position) {
        int ret = 0;
        if (msgList != null) {
            MessageItem msgItem = msgList.get(position);
            if (msgItem != null) {
                ret = msgItem.getViewType();
            }
        }
        return ret;
    }

    /**
     * This count must cover every value getItemViewType returns, so item view types have to lie in
     * 0 to 3.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            int type = getItemViewType(position);
            final MessageItem item = msgList.get(position);

            ChatItemViewController itemViewController;
            if (convertView == null) {
                itemViewController = ChatItemViewControllerFactory.getItemViewController(type, context, null);
                if (itemViewController != null) {
                    itemViewController.inflateDetailView(type, inflater);
                    convertView = itemViewController.view;
                    convertView.setTag(itemViewController);
                }
            } else {
                // A recycled row already carries the controller created for its type, so that
                // controller is reused instead of inflating again.
                itemViewController = (ChatItemViewController) convertView.getTag();
            }
            if (itemViewController != null) {
                itemViewController.fillDataToView(type, itemViewController.viewHolder, item, position, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the row and refreshes the list first, then deletes the stored
                        // copy by account and id.
                        msgList.remove(position);
                        ChatMsgViewAdapter.this.notifyDataSetChanged();

                        ChatMsgTask.getInstance().deleteMsgItem(item.account, item.id);
                    }
                }, new OnReSendMessage() {
                    @Override
                    public void onReSend(MessageItem item) {
                        // Reads the listener at click time, so a listener set after the row was
                        // bound still receives the call.
                        if (onReSendMessage != null) {
                            onReSendMessage.onReSend(item);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("ChatMsgViewAdapter", "Failed to bind row at position " + position, e);
        }

        // If binding threw or the factory returned no controller, a blank view is returned so the
        // list never receives null.
        if (convertView == null) {
            convertView = new View(context);
        }
        return convertView;
    }

    private OnReSendMessage onReSendMessage;

    public void setOnReSendMessage(OnReSendMessage listener) {
        onReSendMessage = listener;
    }
}
