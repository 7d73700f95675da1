/*
 * Builds and shows three kinds of PopupWindow menus from layout resources, sized in dp through
 * AppUtils.dip2px or from the display width. Each method inflates its layout, sets up the popup so
 * a touch outside it closes it, and shows it. Only after that does it wire the buttons, which
 * works because clicks can only arrive once the popup is showing. A button handler first dismisses
 * the popup and then, where it has one, calls the caller's listener with the tapped view rather
 * than the anchor. Nothing is kept between calls, so each call makes a fresh popup.
 */
package com.garrenor.yuexinba.message;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;

/**
 * 操作弹出框
 */
public class ChatDialogUtils
	{

		// 聊天记录显示更多时，弹出更多按钮
		public static void showMoreDownMenu(Context context, View view, final OnClickListener scanListener, final OnClickListener deleteListener)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View contentView = inflater.inflate(R.layout.dropdown_menu, null);
				// The menu is fixed at 140 by 120 dp, which is 420 by 360 px on a density-3
				// screen.
				int width = AppUtils.dip2px(context, 140);
				int height = AppUtils.dip2px(context, 120);
				final PopupWindow dropdown_menu = new PopupWindow(contentView, width, height);
				dropdown_menu.setOutsideTouchable(true);
				dropdown_menu.setFocusable(true);
				// A PopupWindow closes on outside touches only when it has a background, so an
				// empty BitmapDrawable is set just to enable that.
				dropdown_menu.setBackgroundDrawable(new BitmapDrawable());

				WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				// showAsDropDown offsets from the anchor's bottom-left corner. When the anchor
				// starts at x 0, this puts the menu's right edge 5 px from the screen edge; a 1080
				// px screen and a 420 px menu give 1080 - 420 - 5 = 655.
				int pos = outMetrics.widthPixels - width - 5;
				dropdown_menu.showAsDropDown(view, pos, 0);

				final LinearLayout layout_scan_perinfo = (LinearLayout) contentView.findViewById(R.id.layout_scan_perinfo);
				// A null scanListener still closes the menu, so callers may pass null for a row
				// they do not handle.
				layout_scan_perinfo.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
							{
								dropdown_menu.dismiss();
								if (scanListener != null)
									{
										scanListener.onClick(layout_scan_perinfo);
									}
							}
					});
				final LinearLayout layout_del_chat_record = (LinearLayout) contentView.findViewById(R.id.layout_del_chat_record);
				layout_del_chat_record.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
							{
								dropdown_menu.dismiss();
								if (deleteListener != null)
									{
										deleteListener.onClick(layout_del_chat_record);
									}

							}
					});
			}

		/**
		 * Centers a two-button confirm popup over the window that holds view. Title and content
		 * are always set, but a null or empty sure or cancel text leaves that button's label from
		 * the layout.
		 */
		public static void showConfirmDialog(Context context, View view, String title, String content, String sure, String cancel, final OnClickListener okListener, final OnClickListener cancelListener)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view_temp = inflater.inflate(R.layout.dialog_confirm, null);
				WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int width = outMetrics.widthPixels;
				int view_height = AppUtils.dip2px(context, 180);
				// The popup spans the screen width less 20 px and is 180 dp high, so on a 1080 px
				// screen it is 1060 px wide.
				final PopupWindow dropdown_menu = new PopupWindow(view_temp, width - 20, view_height);
				dropdown_menu.setOutsideTouchable(true);
				dropdown_menu.setFocusable(true);
				dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
				// -1 asks PopupWindow for its default animation, whereas 0 would mean none.
				dropdown_menu.setAnimationStyle(-1);
				dropdown_menu.showAtLocation(view, Gravity.CENTER, 0, 0);
				TextView title_tv = (TextView) view_temp.findViewById(R.id.dialog_title_tv);
				TextView content_tv = (TextView) view_temp.findViewById(R.id.dialog_content_tv);
				title_tv.setText(title);
				content_tv.setText(content);

				final Button btn_ok = (Button) view_temp.findViewById(R.id.btn_ok);
				if (!TextUtils.isEmpty(sure))
					{
						btn_ok.setText(sure);
					}

				final Button btn_cancel = (Button) view_temp.findViewById(R.id.btn_cancel);
				if (!TextUtils.isEmpty(cancel))
					{
						btn_cancel.setText(cancel);
					}

				// Both buttons behave alike: dismiss, then call the matching listener with its own
				// button if that listener is not null.
				btn_ok.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
							{
								dropdown_menu.dismiss();
								if (okListener != null)
									{
										okListener.onClick(btn_ok);
									}

							}
					});
				btn_cancel.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
							{
								dropdown_menu.dismiss();
								if (cancelListener != null)
									{
										cancelListener.onClick(btn_cancel);
									}
							}
					});
			}

		/**
		 * Shorter form that uses a fixed height of 200 dp.
		 */
		public static void showListUpMenu(Context context, View view, String title, String tips1, final OnClickListener listener1, String tips2, final OnClickListener listener2, String tips3, final OnClickListener listener3)
			{
				showListUpMenu(context, view, title, tips1, listener1, tips2, listener2, tips3, listener3, 200);
			}

		/**
		 * Shows a centered list of up to three option buttons plus a fixed cancel button. height
		 * is in dp and is converted with dip2px, so 200 dp becomes 600 px at density 3.
		 */
		public static void showListUpMenu(Context context, View view, String title, String tips1, final OnClickListener listener1, String tips2, final OnClickListener listener2, String tips3, final OnClickListener listener3, int height)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View contentView = inflater.inflate(R.layout.uppopup_menu_two, null);
				WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int width = outMetrics.widthPixels;
				int view_height = AppUtils.dip2px(context, height);
				final PopupWindow dropdown_menu = new PopupWindow(contentView, width - 20, view_height);
				dropdown_menu.setOutsideTouchable(true);
				dropdown_menu.setFocusable(true);
				dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
				dropdown_menu.setAnimationStyle(-1);
				dropdown_menu.showAtLocation(view, Gravity.CENTER, 0, 0);
				TextView title_tv = (TextView) contentView.findViewById(R.id.title_tv);
				final Button btn_one = (Button) contentView.findViewById(R.id.btn_one);
				final Button btn_two = (Button) contentView.findViewById(R.id.btn_two);
				final Button btn_three = (Button) contentView.findViewById(R.id.btn_three);
				// The fourth button is always the cancel button: its text comes from
				// R.string.cancel and its handler only dismisses.
				final Button btn_cancel = (Button) contentView.findViewById(R.id.btn_four);
				btn_cancel.setText(R.string.cancel);
				title_tv.setText(title);
				btn_cancel.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
							{
								dropdown_menu.dismiss();
							}
					});
				// An option whose text is null or empty is hidden with GONE and gets no click
				// handler. Passing null for tips2, for example, yields buttons one, three and
				// cancel.
				if (!TextUtils.isEmpty(tips1))
					{
						btn_one.setText(tips1);
						btn_one.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View arg0)
									{
										dropdown_menu.dismiss();
										if (listener1 != null)
											{
												listener1.onClick(btn_one);
											}

									}
							});
					}
				else
					{
						btn_one.setVisibility(View.GONE);
					}
				if (!TextUtils.isEmpty(tips2))
					{
						btn_two.setText(tips2);
						btn_two.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View arg0)
									{
										dropdown_menu.dismiss();
										if (listener2 != null)
											{
												listener2.onClick(btn_two);
											}

									}
							});
					}
				else
					{
						btn_two.setVisibility(View.GONE);
					}
				if (!TextUtils.isEmpty(tips3))
					{

						btn_three.setText(tips3);
						btn_three.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View arg0)
									{
										dropdown_menu.dismiss();
										if (listener3 != null)
											{
												listener3.onClick(btn_three);
											}

									}
							});
					}
				else
					{
						btn_three.setVisibility(View.GONE);
					}

			}

	}
