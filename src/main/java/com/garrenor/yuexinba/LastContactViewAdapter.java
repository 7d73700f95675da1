/*
 * Binds a list of recent contacts to list rows, showing each contact's nickname, formatted time,
 * last message, avatar and an unread badge. The count reports one extra trailing row, which is
 * drawn invisible and has no item. Recycled rows carry a ViewHolder in their tag, and the holder
 * looks up each child view on first use and then keeps it.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.message.ChatItemViewController;
import com.garrenor.yuexinba.message.ContactItem;

import java.util.ArrayList;

/**
 * The list passed in is used directly, not copied, so the caller must call notifyDataSetChanged
 * after changing it.
 */
public class LastContactViewAdapter extends BaseAdapter {

    private ArrayList<ContactItem> lastContactList;
    private ListView listView;
    private LayoutInflater inflater;

    public LastContactViewAdapter(Context context,
                                  ListView listView,
                                  ArrayList<ContactItem> msgList) {
        this.lastContactList = msgList;
        this.listView = listView;
        // The context must be an Activity, or the cast throws.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int arg0) {
        return true;
    }

    @Override
    public int getCount() {
        return lastContactList.size() + 1; // one extra invisible row at the end
    }

    @Override
    public Object getItem(int position) {
        // The trailing blank row has no contact.
        return position < lastContactList.size() ? lastContactList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * Bound to one inflated row. Each getter runs findViewById only on its first call and returns
     * the cached view after that.
     */
    class ViewHolder {

        public ViewHolder(View baseView) {
            this.baseView = baseView;
        }

        public View baseView;

        private SmilesTextView last_tv;
        private TextView mes_num_tv;
        private TextView nickname_tv;
        private TextView time_tv;
        private RCImageView avatar_iv;
        private LinearLayout layout_unread;

        public LinearLayout getLayout_unread() {
            if (layout_unread == null) {
                layout_unread = (LinearLayout) baseView.findViewById(R.id.layout_unread);
            }
            return layout_unread;
        }

        public TextView getMes_num_tv() {
            if (mes_num_tv == null) {
                mes_num_tv = (TextView) baseView.findViewById(R.id.tv_mes_num);
            }
            return mes_num_tv;
        }

        public TextView getNickname_tv() {
            if (nickname_tv == null) {
                nickname_tv = (TextView) baseView.findViewById(R.id.tv_nickname);
            }
            return nickname_tv;
        }

        public TextView getTime_tv() {
            if (time_tv == null) {
                time_tv = (TextView) baseView.findViewById(R.id.tv_time);
            }
            return time_tv;
        }

        public SmilesTextView getLast_tv() {
            if (last_tv == null) {
                last_tv = (SmilesTextView) baseView.findViewById(R.id.tv_last_mes);
            }
            return last_tv;
        }

        public RCImageView getAvatar_iv() {
            if (avatar_iv == null) {
                avatar_iv = (RCImageView) baseView.findViewById(R.id.iv_avatar);
            }
            return avatar_iv;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder viewHolder;
            // A new row is inflated and tagged only when there is no view to recycle; a recycled
            // row reuses the holder from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_icon_text, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The extra last row keeps its recycled content but is hidden, so it takes up space
            // without showing anything.
            if (position >= lastContactList.size()) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
                ContactItem item = lastContactList.get(position);
                // Zero unread hides the badge, 1 to 9 shows the digit, and 10 or more shows "+".
                // For example, 12 shows "+".
                int num = item.unReadMesNum;
                if (num == 0) {
                    viewHolder.getLayout_unread().setVisibility(View.GONE);
                } else {
                    viewHolder.getLayout_unread().setVisibility(View.VISIBLE);
                    if (num < 10) {
                        viewHolder.getMes_num_tv().setText(num + "");
                    } else {
                        viewHolder.getMes_num_tv().setText("+");
                    }
                }
                viewHolder.getNickname_tv().setText(item.nickname);
                viewHolder.getTime_tv().setText(TimeUtils.FormatChatTime(item.time));
                viewHolder.getLast_tv().setMultiTextWithoutHy(item.content, 0.55F);
                RCImageView avatar_iv = viewHolder.getAvatar_iv();
                ChatItemViewController.fillAvatarView(avatar_iv, item.avatar);
            }

        } catch (Throwable ex) {

        }
        // Any Throwable during binding is caught and ignored, so the row comes back in whatever
        // state it had reached.
        return convertView;
    }
}
