/*
 * Builds the app's pop-up messages: toast-style tips with an avatar, a title and rich text,
 * confirm and quit dialogs on a shared layout, a loading dialog and a bottom delete sheet. Tips
 * run from ShowTipDialog (string resource or string) into ShowDialog. The sexy flag picks one of
 * two avatar and name sets from the static Config fields, with built-in defaults when the name is
 * null. ShowTipDialog2 feeds ShowDialog2 the same way, but with no defaults and no error catching.
 * Each avatar is either an index into Config.avatar_icon, replaced by a fallback when out of range
 * or unparsable, or an image file found through FileUtils.getTempPath. Confirm and quit dialogs
 * report button presses through MyDialogConfirmListener.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalratec.main.R;

import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;

public class MyDialogs
{
	/**
	 * 显示小贴士，内容为字符串资源
	 */
	public static void ShowTipDialog(Context context, int sexy, int message,
			int longFlag)
	{
		// A null context makes the call a no-op; getString throws Resources.NotFoundException if
		// message is not a valid string resource id.
		if (context != null)
		{
			String message_str = context.getResources().getString(message);
			ShowTipDialog(context, sexy, message_str, longFlag);
		}
	}

	/**
	 * 显示小贴士
	 */
	public static void ShowTipDialog(Context context, int sexy, String tip,
			int longFlag)
	{
		// Every Exception and Error raised while resolving the avatar or showing the tip is caught
		// and dropped here, so the caller sees no failure.
		try
		{
			// sexy == 1 selects the bage set; any other value, including 0, selects the bamei set.
			// A null configured name switches to the hard-coded pair, where "1" marks the avatar
			// as a built-in icon and the second string is its index.
			if (sexy == 1)
			{
				if (Config.bage_name != null)
				{
					// The int avatar is turned into a string, so a value of 1 reaches ShowDialog
					// as "1" and takes the built-in icon branch; any other value makes
					// bage_avatar_url a file name.
					ShowDialog(context, Config.bage_avatar + "",
							Config.bage_avatar_url, Config.bage_name, tip,
							longFlag);
				} else
				{
					ShowDialog(context, "1", "34",
							"神预飞翔", tip, longFlag);
				}
			} else
			{
				if (Config.bamei_name != null)
				{
					ShowDialog(context, Config.bamei_avatar + "",
							Config.bamei_avatar_url, Config.bamei_name, tip,
							longFlag);
				} else
				{
					ShowDialog(context, "1", "35",
							"红颜伤", tip, longFlag);
				}
			}
		} catch (Exception e)
		{
		} catch (Error e)
		{
		}
	}

	/**
	 * 显示消息
	 * 
	 * @param mcontext
	 * @param avatar
	 *            头像为1表示系统表情，非1为自定义表情
	 * @param avatar_url
	 *            自定义头像本地url
	 * @param nick_name
	 *            昵称
	 * @param tip
	 *            提示内容
	 */
	public static void ShowDialog(Context mcontext, String avatar,
			String avatar_url, String nick_name, String tip, int longFlag)
	{
		// Only avatar and avatar_url are checked; nick_name and tip are passed on as given.
		if (avatar == null || avatar_url == null)
			return;
		try
		{
			LayoutInflater inflaterDl = (LayoutInflater) mcontext
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflaterDl.inflate(R.layout.toast_tip_style, null);
			TextView toast_title_tv = (TextView) layout
					.findViewById(R.id.toast_title_tv);
			ImageView toast_avatar_iv = (ImageView) layout
					.findViewById(R.id.toast_avatar_iv);
			SmilesTextView toast_content_tv = (SmilesTextView) layout
					.findViewById(R.id.toast_content_tv);

			// "1" means avatar_url holds an index into Config.avatar_icon. For example, "5" shows
			// avatar_icon[5], while "-2", a value one past the end, or "abc" all fall back to
			// index 0.
			if (avatar.equals("1"))
			{// 系统表情
				int avatarID = 0;
				try
				{
					avatarID = Integer.parseInt(avatar_url);
					if (avatarID >= Config.avatar_icon.length || avatarID < 0)
						avatarID = 0;
				} catch (NumberFormatException ne)
				{
					avatarID = 0;
				}
				toast_avatar_iv.setBackgroundDrawable(mcontext.getResources()
						.getDrawable(Config.avatar_icon[avatarID]));
			} else
			{// 自定义头像

				// Otherwise avatar_url is turned into a local path by FileUtils.getTempPath; if no
				// Drawable can be decoded, the image view keeps the background the layout gave it.
				Drawable d = Drawable.createFromPath(FileUtils
						.getTempPath(avatar_url));
				if (d != null)
				{
					toast_avatar_iv.setBackgroundDrawable(d);
				}
			}
			toast_title_tv.setText(nick_name);
			toast_content_tv.setMultiText(tip);
			// The inflated layout replaces the toast's default view, and longFlag goes straight to
			// setDuration, so callers pass Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
			Toast toast = new Toast(mcontext);
			toast.setDuration(longFlag);
			toast.setView(layout);
			toast.show();
		} catch (OutOfMemoryError oe)
		{
			System.gc();
		} catch (Exception e)
		{
		}
		return;
	}

	/**
	 * Unlike ShowTipDialog, this passes names through even when null, and nothing here or in
	 * ShowDialog2 catches exceptions, so failures reach the caller.
	 */
	public static void ShowTipDialog2(Context context, int sexy, String tip,
			int longFlag)
	{

		if (sexy == 1)
		{
			ShowDialog2(context, Config.bage_avatar + "",
					Config.bage_avatar_url, Config.bage_name, tip, longFlag);
		} else
		{
			ShowDialog2(context, Config.bamei_avatar + "",
					Config.bamei_avatar_url, Config.bamei_name, tip, longFlag);
		}
	}

	/**
	 * 显示消息
	 * 
	 * @param mcontext
	 * @param avatar
	 *            头像为1表示系统表情，非1为自定义表情
	 * @param avatar_url
	 *            自定义头像本地url
	 * @param nick_name
	 *            昵称
	 * @param tip
	 *            提示内容
	 */
	public static void ShowDialog2(Context mcontext, String avatar,
			String avatar_url, String nick_name, String tip, int longFlag)
	{
		if (avatar == null || avatar_url == null)
			return;
		LayoutInflater inflaterDl = (LayoutInflater) mcontext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflaterDl.inflate(R.layout.toast_tip_style, null);
		TextView toast_title_tv = (TextView) layout
				.findViewById(R.id.toast_title_tv);
		ImageView toast_avatar_iv = (ImageView) layout
				.findViewById(R.id.toast_avatar_iv);
		SmilesTextView toast_content_tv = (SmilesTextView) layout
				.findViewById(R.id.toast_content_tv);

		if (avatar.equals("1"))
		{// 系统表情
			int avatarID = 0;
			try
			{
				avatarID = Integer.parseInt(avatar_url);
				if (avatarID >= Config.avatar_icon.length || avatarID < 0)
				{
					avatarID = 0;
				}
			} catch (NumberFormatException ne)
			{
				avatarID = 0;
			}
			toast_avatar_iv.setBackgroundDrawable(mcontext.getResources()
					.getDrawable(Config.avatar_icon[avatarID]));
		} else
		{// 自定义头像

			Drawable d = Drawable
					.createFromPath(FileUtils.getTempPath(avatar_url));
			if (d != null)
			{
				toast_avatar_iv.setBackgroundDrawable(d);
			}
		}
		toast_title_tv.setText(nick_name);
		toast_content_tv.setMultiText(tip);
		// Display goes through CustomToast, which receives longFlag through showTime rather than a
		// Toast duration.
		CustomToast toast = new CustomToast(mcontext);
		toast.setView(layout);
		toast.showTime(longFlag);
		return;
	}

	/**
	 * Shows a two-button dialog on dialog_style3 with the bage name and avatar and returns it. It
	 * returns null if the activity is null or finishing, or if any step throws. A null button2Text
	 * hides the second button, maskKeyEvent swallows every key, and linkHit is handed to the
	 * content view.
	 */
	public static AlertDialog ShowConfirmDialog(Activity context, String msg,
			String button1Text, final String button2Text, final MyDialogConfirmListener listener, boolean maskKeyEvent, boolean linkHit) {
		AlertDialog dlg = null;

		if (context != null && !context.isFinishing()) {
			try {

				dlg = new AlertDialog.Builder(context).create();
				// show() comes before setContentView so the AlertDialog has already installed its
				// own content; setting the layout first would let the dialog's own content
				// overwrite it when the dialog is created.
				dlg.show();
				dlg.setCanceledOnTouchOutside(false);
				Window window = dlg.getWindow();
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				window.setContentView(R.layout.dialog_style3);
				TextView title_tv = (TextView) window
						.findViewById(R.id.title_tv);
				ImageView avatar_iv = (ImageView) window
						.findViewById(R.id.avatar_iv);

				if (Config.bage_name != null)
				{
					title_tv.setText(Config.bage_name);
				} else {
					title_tv.setText(context.getResources().getString(
							R.string.bage_name));
				}
				// Here bage_avatar 0 means a custom image file, and any other value makes
				// bage_avatar_url an icon index. An index outside avatar_icon, or unparsable text,
				// falls back to index 34, so avatar_icon must hold at least 35 entries.
				if (Config.bage_avatar == 0) {
					Drawable d = Drawable.createFromPath(FileUtils
							.getTempPath(Config.bage_avatar_url));
					if (d != null) {
						avatar_iv.setBackgroundDrawable(d);
					}
				} else {
					int avatarID = 0;
					try {
						avatarID = Integer.parseInt(Config.bage_avatar_url);
						if (avatarID >= Config.avatar_icon.length || avatarID < 0)
							avatarID = 34;
					} catch (NumberFormatException ne) {
						avatarID = 34;
					}

					avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
				}

				SmilesTextView content_tv = (SmilesTextView) window
						.findViewById(R.id.content_tv);
				content_tv.setActivity(context);
				content_tv.setMultiText(msg);
				content_tv.setLinkHit(linkHit);
				Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
				btn_ok.setText(button1Text);

				// The anonymous listeners need a final reference to capture, and dlg itself is
				// reassigned in the catch block.
				final AlertDialog dialog = dlg;
				btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// dismiss() does not fire the OnCancelListener, so each button press
						// reaches the listener once, through onConfirm or onCancel.
						dialog.dismiss();
						if (listener != null)
						{
							listener.onConfirm();
						}
					}
				});

				Button btn_cancel = (Button) window
						.findViewById(R.id.btn_cancel);

				if (button2Text != null) {
					btn_cancel.setText(button2Text);
				} else {
					btn_cancel.setVisibility(View.GONE);
				}

				btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (listener != null) {
							listener.onCancel();
						}
					}
				});

				// Covers cancellation that bypasses the buttons, such as the back key. Touch
				// outside is already disabled, and with maskKeyEvent the back key is swallowed
				// too, which leaves the buttons as the only way to close the dialog.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (listener != null) {
							listener.onCancel();
						}
					}
				});

				if (maskKeyEvent) {
					// 屏蔽所有按键
					dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Returning true marks every key as consumed, so the dialog never
							// reacts to back or menu.
							return true;
						}
					});
				}
			} catch (final Exception e) {
				dlg = null;
			}
		}
		return dlg;
	}

	/**
	 * No finishing check and no exception handling. The returned dialog is already showing, and it
	 * closes only when the caller dismisses it or the user cancels it with back.
	 */
	public static AlertDialog showLoadingDlg(Activity activity, String tip)
	{
		AlertDialog dialog = null;
		dialog = new AlertDialog.Builder(activity).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();

		window.setContentView(R.layout.toast_login_style);
		TextView tv = (TextView) window.findViewById(R.id.tv_tip);
		tv.setText(tip);
		return dialog;
	}

	/**
	 * Works like ShowConfirmDialog but with fixed button texts and the title text as content at
	 * size 18. Style 1 selects the bage set and any other style the bamei set. There is no
	 * try/catch and no cancel listener, so closing it with back calls neither listener method.
	 */
	public static AlertDialog showQuitDlg(Activity activity, int style, String title, final MyDialogConfirmListener listener)
	{
		AlertDialog dlg = null;
		if (activity != null && !activity.isFinishing()) {
			dlg = new AlertDialog.Builder(activity).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);
			Window window = dlg.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			window.setContentView(R.layout.dialog_style3);
			TextView title_tv = (TextView) window
					.findViewById(R.id.title_tv);
			ImageView avatar_iv = (ImageView) window
					.findViewById(R.id.avatar_iv);
			
			SmilesTextView content_tv = (SmilesTextView) window
					.findViewById(R.id.content_tv);
			content_tv.setTextSize(18);
			content_tv.setMultiText3(title);
			
			if (style == 1) {
				// The bage branch treats an empty name like null, whereas the bamei branch below
				// checks only for null.
				if (!TextUtils.isEmpty(Config.bage_name)) {
					title_tv.setText(Config.bage_name);
				} else {
					title_tv.setText(activity.getResources().getString(
							R.string.bage_name));
				}
				if (Config.bage_avatar == 0) {
					Drawable d = Drawable.createFromPath(FileUtils
							.getTempPath(Config.bage_avatar_url));
					if (d != null) {
						avatar_iv.setBackgroundDrawable(d);
					}
				} else {
					int avatarID = 0;
					try {
						avatarID = Integer.parseInt(Config.bage_avatar_url);
						if (avatarID >= Config.avatar_icon.length || avatarID < 0)
							avatarID = 34;
					} catch (NumberFormatException ne) {
						avatarID = 34;
					}
					avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
				}
			} else {
				if (Config.bamei_name != null) {
					title_tv.setText(Config.bamei_name);
				} else {
					title_tv.setText(activity.getResources().getString(
							R.string.bamei_name));
				}
				// Same rule as the bage avatar, with 35 as the fallback index.
				if (Config.bamei_avatar == 0) {
					Drawable d = Drawable.createFromPath(FileUtils
							.getTempPath(Config.bamei_avatar_url));
					if (d != null) {
						avatar_iv.setBackgroundDrawable(d);
					}
				} else {
					int avatarID = 0;
					try {
						avatarID = Integer.parseInt(Config.bamei_avatar_url);
						if (avatarID >= Config.avatar_icon.length || avatarID < 0)
							avatarID = 35;
					} catch (NumberFormatException ne) {
						avatarID = 35;
					}
					avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
				}
			}
			Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
			btn_ok.setText("嗯，要走了");

			final AlertDialog dialog = dlg;
			btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					if (listener != null)
					{
						listener.onConfirm();
					}
				}
			});

			Button btn_cancel = (Button) window
					.findViewById(R.id.btn_cancel);
			btn_cancel.setText("哟，按错了");

			btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
		}
		return dlg;
	}
	
	/**
	 * Callback for the confirm and quit dialogs: onConfirm follows the first button, and onCancel
	 * follows the second button or, in ShowConfirmDialog, any other cancellation.
	 */
	public static  interface MyDialogConfirmListener
	{
		public void onConfirm();
		public void onCancel();
	}
	
	/**
	 * The delete button dismisses the sheet and then forwards its click with the delete button as
	 * the view; the cancel button and a touch outside only dismiss it.
	 */
	public static void showBottomConfirmDlg(final Activity activity,
			final View.OnClickListener onClickListener) {
		final Dialog mCommentDelMenuDlg = new Dialog(activity, 
				R.style.CustomDialogStyleWithFadeInFadeOutFromBottom);
		View contentView = LayoutInflater.from(activity).inflate(R.layout.circle_comment_delete_dlg, null);
		mCommentDelMenuDlg.setContentView(contentView);

		Button deleteBtn = (Button) mCommentDelMenuDlg.findViewById(R.id.delete);
		deleteBtn.setText(R.string.popup_window_delete_feed);
		deleteBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCommentDelMenuDlg.dismiss();
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
			}
		});
		Button cancelBtn = (Button) mCommentDelMenuDlg.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCommentDelMenuDlg.dismiss();
			}
		});
		Window window = mCommentDelMenuDlg.getWindow();
		// Width, height and gravity go into the window attributes before show(), so the sheet
		// opens at the bottom spanning the full width.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
		mCommentDelMenuDlg.setCanceledOnTouchOutside(true);
		mCommentDelMenuDlg.show();
	}
}
