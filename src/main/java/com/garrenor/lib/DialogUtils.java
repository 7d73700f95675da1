/*
 * Shows a full-screen image viewer and one shared, non-cancelable wait dialog with optional
 * progress text. The viewer shows the bitmap returned by the loader at once, or fills it in from
 * the download callback. The static isLoadSuc flag, reset on each open, turns on the long-press
 * save menu once an image is present. showWait updates a dialog that is already showing; hideWait
 * dismisses and forgets it.
 */
package com.garrenor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.ui.CustomAlertDialog;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.message.ChatDialogUtils;

public class DialogUtils
{
	private static CustomAlertDialog dialog;

	public static void showFullImageDlg(final Activity activity, final String url, final String title)
	{
		// The flag is static, so opening another viewer resets it for all viewers.
		isLoadSuc = false;
		if (activity == null || activity.isFinishing())
			return;
		final AlertDialog showDialog = new AlertDialog.Builder(activity).create();
		showDialog.show();

		final Window window = showDialog.getWindow();

		window.setWindowAnimations(R.style.diagAnimation);
		window.setContentView(R.layout.layout_image_full);

		// The window takes the full screen width and the screen height minus the status bar.
		window.setLayout(AppUtils.getScreenWidth(YueApplication.getAppContext()), AppUtils.getScreenHeight(YueApplication.getAppContext())
				- AppUtils.getStatusBarHeight(activity));

		final ImageView bgIv = (ImageView) window.findViewById(R.id.bg_iv);
		final ColorDrawable drawable = new ColorDrawable(Color.BLACK);
		bgIv.setBackgroundDrawable(drawable);

		final ImageView contentIv = (ImageView) window.findViewById(R.id.content_iv);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentIv.getLayoutParams();
		// The returned bitmap is applied at once and may be null. The listener applies a later
		// result. Either non-null bitmap sets isLoadSuc.
		final Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(url, new ImageDownLoader.OnImageLoaderListener()
		{
			@Override
			public void onImageLoader(Bitmap bitmap, String url)
			{
				ImageViewHelper.setImageData(bitmap, contentIv, params, AppUtils.getScreenWidth(activity));
				if (bitmap != null)
				{
					isLoadSuc = true;
				}
			}
		});
		ImageViewHelper.setImageData(bitmap, contentIv, params, AppUtils.getScreenWidth(activity));
		if (bitmap != null)
		{
			isLoadSuc = true;
		}
		RelativeLayout layout = (RelativeLayout) window.findViewById(R.id.layout);
		contentIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showDialog.dismiss();
			}
		});

		layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showDialog.dismiss();
			}
		});

		contentIv.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				boolean result = false;
				// A long press does nothing until an image has loaded, and returning false lets it
				// pass on. A missing content view still consumes the press.
				if (isLoadSuc)
				{
					View content = window.findViewById(android.R.id.content);
					if (content == null)
					{
						result = true;

					} else
					{
						// The menu shows the title and one "保存到手机" item, which saves the image at
						// this url through PhotoUtils.
						ChatDialogUtils.showListUpMenu(activity, content, title, "保存到手机", new View.OnClickListener()
						{

							@Override
							public void onClick(View arg0)
							{
								//保存到图库
								PhotoUtils.saveBitmapToSD(url);
							}
						}, null, null, null, null, 150);
						result = true;
					}
				}

				return result;
			}
		});
	}

	static boolean isLoadSuc = false;

	public static void showWait(Activity context, String percent)
	{
		// A new dialog is built only when none exists or the current one is hidden; otherwise only
		// its text changes. The -2 sizes are WRAP_CONTENT.
		if (dialog == null || (!dialog.isShowing()))
		{
			dialog = new CustomAlertDialog(context);
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);//触摸外面不让对话消失
			dialog.setCancelable(false);//不可取消
			Window window = dialog.getWindow();
			window.setLayout(-2, -2);
			window.setContentView(R.layout.layout_trans_wait_dlg);
		}
		final TextView percent_tv = (TextView) dialog.getWindow().findViewById(R.id.percent_tv);
		// A null or empty percent hides the text but keeps its space, since INVISIBLE still takes
		// layout room.
		if (TextUtils.isEmpty(percent)){
			percent_tv.setVisibility(View.INVISIBLE);
		}else{
			percent_tv.setVisibility(View.VISIBLE);
			percent_tv.setText(percent);
		}
	}

	public static void hideWait()
	{
		try
		{
			if (dialog != null)
				dialog.dismiss();
			// The reference is cleared so the next showWait builds a fresh dialog. Dismiss errors
			// are ignored.
			dialog = null;
		} catch (Throwable e)
		{
		}
	}
}
