/*
 * Sizes views to a target width while keeping the aspect ratio, and sets avatars either from a
 * built-in resource list or through ImageDownLoader's URL loading.
 */
package com.garrenor.image.utils;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.zalratec.main.R;

import com.garrenor.lib.Config;

public class ImageViewHelper {
	public static void setLayoutParam(ViewGroup viewGroup, ViewGroup.LayoutParams params,
			int fillWidth, int viewWidth, int viewHeight) {
		if (viewGroup != null && params != null && fillWidth > 0
				&& viewHeight > 0 && viewWidth > 0) {
			params.width = fillWidth;
			// Height follows the view's own aspect ratio with integer division, e.g. a 400x300
			// view filled to 800 wide gets 300*800/400 = 600.
			params.height = viewHeight * fillWidth / viewWidth;
			viewGroup.setLayoutParams(params);
		}
	}

	public static void setImageData(Bitmap bitmap, ImageView imageView,
			ViewGroup.LayoutParams params, int fillWidth) {
		if (bitmap != null && imageView != null) {
			if (params != null && fillWidth > 0) {
				params.width = fillWidth;
				// A 1000x500 bitmap with fillWidth 720 gets height 500*720/1000 = 360; FIT_XY then
				// stretches the image into that aspect-matched box.
				params.height = bitmap.getHeight() * fillWidth
						/ bitmap.getWidth();
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			imageView.setImageBitmap(bitmap);
			imageView.requestLayout();
		}
	}

	public static void setAvatar(final String avatar, final ImageView imageView,
			String url) {
		if (avatar == null || url == null) {
			return;
		}
		// "1" means url holds an index into Config.avatar_icon; a non-numeric index is ignored and
		// the view keeps its current image.
		if (avatar.equals("1")) {
			try {
				int avatarID = Integer.parseInt(url);
				// 超出内置头像范围时使用第一个
				if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
					avatarID = 0;
				}
				imageView.setTag(url);
				imageView
						.setImageBitmap(ImageDownLoader.getInstance()
								.loadImage(Config.avatar_icon[avatarID]));
			} catch (NumberFormatException e) {
			}
		} else {
			ImageDownLoader.loadImage(url, imageView,
					R.drawable.default_person);
		}
	}
}
