/*
 * Shows a bottom sheet of share targets and runs the chosen one. The constructor fixes the target
 * list: the two WeChat entries only when WeChat is installed, then Sina, QZone, QQ and Tencent
 * Weibo. show() inflates the sheet, sizes the grid, attaches listeners and adapter, and pins the
 * window to the bottom. A click either runs the item's own click listener or switches on the item
 * id to drive a platform share class, with a Toast on the outcome. dismiss() tears the dialog down
 * and clears it so the next show() starts fresh.
 */
package com.garrenor.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.zalratec.main.R;

import com.garrenor.lib.AppConfig;

import java.util.ArrayList;

public class ShareDialog {

	private Activity activity;
	/**
	 * List order is grid order; click positions index this list directly, so the adapter must
	 * receive it unchanged.
	 */
	private ArrayList<ShareItem> groupList;
	
	private GridView shareListView;
	private RelativeLayout mLinearLayout;
	private ShareListAdapter groupAdapter;
	private ImageView share_cut_event;

	private Dialog shareGroupdlg;
	
	/**
	 * Default content for every target; an item's own ShareInfo takes precedence when set.
	 */
	private ShareInfo shareInfo;
	
	public ShareDialog(Activity activity, ShareInfo shareInfo) {
		this.activity = activity;
		this.shareInfo = shareInfo;
		groupList = new ArrayList<ShareItem>();
		// With WeChat installed the list holds six items, otherwise four; setShareListColumnSize
		// turns these into 3 or 4 columns.
		if (WXShareAPI.isInstallWeixin(activity)) {
			groupList.add(new ShareItem(ShareType.SHARE_TO_WEIXIN_FRIEND, R.drawable.share_weixin_icon,
					this.activity.getResources().getString(R.string.share_weixin_friend)));
			groupList.add(new ShareItem(ShareType.SHARE_TO_WEIXIN_CIRCLE, R.drawable.share_friends_icon,
					this.activity.getResources().getString(R.string.share_weixin_circel)));
		}

		groupList.add(new ShareItem(ShareType.SHARE_TO_SINA_BLOG, R.drawable.share_sina_icon,
				this.activity.getResources().getString(R.string.share_sina_blog)));
		groupList.add(new ShareItem(ShareType.SHARE_TO_QZONE, R.drawable.share_qzone_icon,
				this.activity.getResources().getString(R.string.share_qzone)));
		groupList.add(new ShareItem(ShareType.SHARE_TO_MOBLEQQ, R.drawable.share_qq_icon,
				this.activity.getResources().getString(R.string.share_mobile_qq)));
		groupList.add(new ShareItem(ShareType.SHARE_TO_TENCENT_BLOG, R.drawable.share_weibo_icon,
				this.activity.getResources().getString(R.string.share_qq_weibo)));
	}

	public void show() {
		// Any exception during setup is swallowed, so a failed show() leaves no sheet and reports
		// nothing.
		try {
			// dismiss() nulls shareGroupdlg, so the check below creates a new Dialog on every
			// show().
			if (shareGroupdlg != null) {
				dismiss();
			}
			if (shareGroupdlg == null) {
				shareGroupdlg = new Dialog(activity, R.style.MMTheme_DataSheet);
			}
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLinearLayout = (RelativeLayout) inflater.inflate(R.layout.view_share_list_black, null);
			// Sets a minimum width far above any screen width, so the sheet asks for as much width
			// as the dialog window allows.
			mLinearLayout.setMinimumWidth(10000);

			// A finishing Activity skips show(), but the remaining setup still runs; an exception
			// from show() is ignored.
			if (!activity.isFinishing()) {
				try {
					shareGroupdlg.show();
				} catch (Exception e) { }
			}

			share_cut_event = (ImageView) mLinearLayout.findViewById(R.id.share_cut_event);
			shareListView = (GridView) mLinearLayout.findViewById(R.id.share_grid);
			
			setShareListColumnSize(groupList.size());
			installListener();
			
			groupAdapter = new ShareListAdapter(activity, shareListView, R.layout.view_share_list_item);
			groupAdapter.setAppList(groupList);
			shareListView.setAdapter(groupAdapter);
			
			// Content and attributes go to the window after show(): full width, content height,
			// gravity BOTTOM with x 0 and y -1000, pushed through onWindowAttributesChanged.
			Window w = shareGroupdlg.getWindow();
			w.setContentView(mLinearLayout);
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.x = 0;
			int y = -1000;
			lp.y = y;
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.gravity = android.view.Gravity.BOTTOM;
			shareGroupdlg.onWindowAttributesChanged(lp);
			shareGroupdlg.setCancelable(true);
			shareGroupdlg.setCanceledOnTouchOutside(true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Must run after show() has looked up share_cut_event and shareListView, which it
	 * dereferences.
	 */
	private void installListener(){
		share_cut_event.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ShareItem shareItem = groupList.get(position);
				// An item with its own click listener bypasses the platform switch; the sheet is
				// dismissed before that listener runs.
				if (shareItem.getOnClickListener() != null) {
					dismiss();
					shareItem.getOnClickListener().onClick(view);
				} else {
					ShareInfo info = shareInfo;
					if (shareItem.getShareInfo() != null) {
						info = shareItem.getShareInfo();
					}
					
					// Each case creates a new share object, copies the four fields from info,
					// starts the share and dismisses the sheet immediately. Results arrive later
					// through the listener, which shows a short Toast (duration 0) for the
					// outcomes it handles. An id with no case does nothing and leaves the sheet
					// open.
					switch (shareItem.getId()) {
					case ShareType.SHARE_TO_QZONE:
						QZoneShareApi qzoneShareApi = new QZoneShareApi(activity);
						qzoneShareApi.setShareInfo(info.getTitle(), info.getSummary(), info.getImgUrl(), info.getJumpUrl());
						qzoneShareApi.share(new ShareAPI.OnShareListener() {
							
							@Override
							public void onShareSuccess() {
								Toast.makeText(activity, AppConfig.getConfigTips("share_zone_suc", R.string.share_suc), 0).show();
							}
							
							@Override
							public void onShareFailed() {
								Toast.makeText(activity, AppConfig.getConfigTips("share_zone_failed", R.string.share_failed), 0).show();
							}
							
							@Override
							public void onShareCanceled() {
							}

						});
						dismiss();
						break;
					case ShareType.SHARE_TO_MOBLEQQ:
						QQShareApi qqShareApi = new QQShareApi(activity);
						qqShareApi.setShareInfo(info.getTitle(), info.getSummary(), info.getImgUrl(), info.getJumpUrl());
						// 0 goes into the qqShare parameter; only failure produces a Toast here.
						qqShareApi.share(0, new ShareAPI.OnShareListener() {
							
							@Override
							public void onShareSuccess() {	
							}
							
							@Override
							public void onShareFailed() {
								Toast.makeText(activity, AppConfig.getConfigTips("share_wb_failed", R.string.share_failed), 0).show();
							}
							
							@Override
							public void onShareCanceled() {
							}

						});
						dismiss();
						break;
					case ShareType.SHARE_TO_SINA_BLOG://新浪微博			
						WBShareApi wbShareApi = new WBShareApi(activity);
						wbShareApi.setShareInfo(info.getTitle(), info.getSummary(), info.getImgUrl(), info.getJumpUrl());
						wbShareApi.share(0, new ShareAPI.OnShareListener() {
							
							@Override
							public void onShareSuccess() {
								Toast.makeText(activity, AppConfig.getConfigTips("share_wb_suc", R.string.share_suc), 0).show();
							}
							
							@Override
							public void onShareFailed() {
								Toast.makeText(activity, AppConfig.getConfigTips("share_wb_failed", R.string.share_failed), 0).show();
							}
							
							@Override
							public void onShareCanceled() {
							}

						});
						dismiss();
						break;
					case ShareType.SHARE_TO_TENCENT_BLOG://腾讯微博
						TWBShareApi twbShareApi = new TWBShareApi(activity);
						twbShareApi.setShareInfo(info.getTitle(), info.getSummary(), info.getImgUrl(), info.getJumpUrl());
						twbShareApi.share(new ShareAPI.OnShareListener() {
							
							@Override
							public void onShareSuccess() {
								Toast.makeText(activity, AppConfig.getConfigTips("share_twb_suc", R.string.share_suc), 0).show();
							}
							
							@Override
							public void onShareFailed() {
								Toast.makeText(activity, AppConfig.getConfigTips("share_twb_failed", R.string.share_failed), 0).show();
							}
							
							@Override
							public void onShareCanceled() {
							}

						});
						dismiss();
						break;
					case ShareType.SHARE_TO_WEIXIN_FRIEND:
						// With no ShareInfo at all the WeChat share is skipped, but the sheet is
						// still dismissed.
						if (info != null) {
							WXShareAPI wxShareApi = new WXShareAPI(activity);
							wxShareApi.setShareInfo(info.getTitle(), info.getSummary(), info.getImgUrl(), info.getJumpUrl());
							wxShareApi.share(ShareType.SHARE_TO_WEIXIN_FRIEND, new ShareAPI.OnShareListener() {
								
								@Override
								public void onShareSuccess() {
								}
								
								@Override
								public void onShareFailed() {
									Toast.makeText(activity, AppConfig.getConfigTips("share_wx_friend", R.string.share_failed), 0).show();
								}
								
								@Override
								public void onShareCanceled() {
								}

							});
						}
						dismiss();
						break;
					case ShareType.SHARE_TO_WEIXIN_CIRCLE:
						if (info != null) {
							WXShareAPI wxShareApi = new WXShareAPI(activity);
							wxShareApi.setShareInfo(info.getTitle(), info.getSummary(), info.getImgUrl(), info.getJumpUrl());
							wxShareApi.share(ShareType.SHARE_TO_WEIXIN_CIRCLE, new ShareAPI.OnShareListener() {
								
								@Override
								public void onShareSuccess() {
								}
								
								@Override
								public void onShareFailed() {
									Toast.makeText(activity, AppConfig.getConfigTips("share_wx_circle", R.string.share_circle_failed), 0).show();
								}
								
								@Override
								public void onShareCanceled() {
								}

							});
						}
						dismiss();
						break;
					}
					
				}
			}
		});
	}
	
	/**
	 * Picks columns from the item count: below 3 gives 3, 3 or 4 give one row of that many, 5 to 6
	 * give 3, and 7 to 8 give 4. Above 8 the grid keeps its current setting. For example, six
	 * items give 3 columns in two rows and four items give 4 columns in one row.
	 */
	private void setShareListColumnSize(int groupSize) {
		if (groupSize < 3) {
			shareListView.setNumColumns(3);
		} else {
			if (groupSize == 3 || groupSize == 4) {
				shareListView.setNumColumns(groupSize);
			} else if (groupSize > 4 && groupSize <= 6) {
				shareListView.setNumColumns(3);
			} else if (groupSize > 6 && groupSize <= 8) {
				shareListView.setNumColumns(4);
			}
		}
	}

	/**
	 * Runs hide, cancel and dismiss in that order, then clears the field so a repeat call does
	 * nothing and the next show() builds a new Dialog.
	 */
	public void dismiss() {
		if (shareGroupdlg != null) {
			shareGroupdlg.hide();
			shareGroupdlg.cancel();
			shareGroupdlg.dismiss();
			shareGroupdlg = null;
		}
	}

}
