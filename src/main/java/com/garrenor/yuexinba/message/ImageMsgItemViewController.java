/*
 * Shared binding for image chat rows, used by both the sent and received image controllers. A
 * subclass inflates its layout and calls fillholder to look up the row's views into an
 * ImageMsgholder. At bind time, fillView sets the time text and send state, sizes the image box
 * from the image's own width and height, and loads the bitmap. It also wires the image's tap and
 * long-press actions. The image view's tag holds the URL being shown, so a late-arriving image
 * cannot overwrite a recycled row.
 */
package com.garrenor.yuexinba.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.RCImageView;
import com.garrenor.yuexinba.YueApplication;

public abstract class ImageMsgItemViewController extends ChatItemViewController {
    /**
     * Views of one image row, found once per inflated layout and reused while the row is recycled.
     */
    public class ImageMsgholder extends ItemViewHolder {
        public RCImageView userAvatar;
        public ImageView chattingStateIv;
        public ProgressBar uploadingPb;
        public ImageView contentIv;
        public LinearLayout layoutImage;
    }

    public ImageMsgItemViewController(Context context, Handler mUiHandler) {
        super(context, mUiHandler);
    }

    public void fillholder(ImageMsgholder holder, View convertView) {
        // Returns without finding views when the holder or the controller's inflated view is null.
        if (holder == null || view == null) {
            return;
        }
        holder.timeTv = (TextView) convertView.findViewById(R.id.chatting_time_tv);
        holder.userAvatar = (RCImageView) convertView.findViewById(R.id.chatting_avatar_iv);
        holder.chattingStateIv = (ImageView) convertView.findViewById(R.id.chatting_state_iv);
        holder.uploadingPb = (ProgressBar) convertView.findViewById(R.id.uploading_pb);
        holder.contentIv = (ImageView) convertView.findViewById(R.id.chatting_content_iv);
        holder.layoutImage = (LinearLayout) convertView.findViewById(R.id.layout_image);
    }

    public void fillView(ImageMsgholder holder, final MessageItem item, int position, final View.OnClickListener onItemDeleteListener, final ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
        holder.timeTv.setText(TimeUtils.FormatChatTime(item.time));

        // State 1 hides both the progress bar and the status icon, and state 2 shows only the
        // progress bar. State 3 shows the failed icon, which resends the item through
        // onReSendMessage when tapped.
        if (item.state == 1) {
            holder.uploadingPb.setVisibility(View.GONE);
            holder.chattingStateIv.setVisibility(View.GONE);
        } else if (item.state == 2) {
            holder.uploadingPb.setVisibility(View.VISIBLE);
            holder.chattingStateIv.setVisibility(View.GONE);
        } else if (item.state == 3) {
            holder.uploadingPb.setVisibility(View.GONE);
            holder.chattingStateIv.setVisibility(View.VISIBLE);
            holder.chattingStateIv.setImageResource(R.drawable.msg_state_failed_resend);

            holder.chattingStateIv.setClickable(true);

            holder.chattingStateIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onReSendMessage != null) {
                        onReSendMessage.onReSend(item);
                    }
                }
            });
        }

        int imgWidth = item.imgWidth;
        int imgHeight = item.imgHeight;

        fillImageView(holder.contentIv, holder.layoutImage, item.imgUrl, imgWidth, imgHeight, R.drawable.readbg_01);

        final String imgUrl = item.imgUrl;
        // from == 1: message received from the other side
        final String nickname = item.from == 1 ? item.nickname : AppUtils.getNickName();

        holder.contentIv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu is anchored to the chat screen's root view, so context must be an
                // Activity containing layout_chatting_root.
                View parent = ((Activity) context).getWindow().findViewById(R.id.layout_chatting_root);

                // Offers two entries: one saves the image at imgUrl to storage, and one deletes
                // the row through the adapter's delete listener.
                ChatDialogUtils.showListUpMenu(context, parent, nickname,
                        "保存到手机", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoUtils.saveBitmapToSD(imgUrl);
                    }
                }, "删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemDeleteListener != null) {
                            onItemDeleteListener.onClick(v);
                        }
                    }
                }, null, null);
                return true;
            }
        });

        // A plain tap opens the image full size over the current top activity, passing the
        // nickname along with the URL.
        holder.contentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showFullImageDlg(YueApplication.getTopActivity(), imgUrl, nickname);
            }
        });
    }

    // 填充图片
    private void fillImageView(final ImageView iv, LinearLayout layoutImage, final String imgUrl, int imgWidth, int imgHeight, final int resId) {
        // Tagging the view with the URL lets the download callback check that the view still shows
        // this image before setting the bitmap.
        iv.setTag(imgUrl);

        ViewGroup.LayoutParams params = layoutImage.getLayoutParams();
        // Box sizes are in dp, with a fixed 150 dp height for non-square images, and integer
        // arithmetic truncates. For landscape, 400x200 gives 150*400/200 = 300, which is capped to
        // 210 with CENTER_CROP, while 280x200 gives exactly 210 and stays FIT_XY.
        if (imgWidth > imgHeight) {
            params.height = AppUtils.dip2px(context, 150);
            int width = 150 * imgWidth / imgHeight;
            if (width > 210) {
                width = 210;
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            params.width = AppUtils.dip2px(context, width);
        } else if (imgWidth < imgHeight) {
            params.height = AppUtils.dip2px(context, 150);
            int width = 150 * imgWidth / imgHeight;
            if (width < 90) {
                width = 90;
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            params.width = AppUtils.dip2px(context, width);
        } else {
            params.width = AppUtils.dip2px(context, 150);
            params.height = AppUtils.dip2px(context, 150);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        layoutImage.setLayoutParams(params);

        // The returned bitmap, if any, is shown at once, and the callback handles later delivery.
        // Both paths fall back to resId when the bitmap is null.
        Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(imgUrl, new ImageDownLoader.OnImageLoaderListener() {

            @Override
            public void onImageLoader(Bitmap bitmap, String url) {
                // Ignored when the view has since been rebound to another URL.
                if (iv.getTag() != null && iv.getTag().equals(url)) {
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    } else {
                        iv.setImageResource(resId);
                    }
                }
            }
        });

        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else {
            iv.setImageResource(resId);
        }
    }

}
