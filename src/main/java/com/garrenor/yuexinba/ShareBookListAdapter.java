/*
 * Binds each ShareBookInfo in the activity's shared list to a recycled row showing book details,
 * the sharer's avatar and nickname, a read button and an add-to-shelf button. Reading opens
 * BookRead with the book's url. Adding, for a logged-in user, calls the share-add endpoint on a
 * pool thread and reports to a Handler made for that click. That Handler closes the loading
 * dialog, shows the result and, on success, starts DownloadService and disables the button; users
 * who are not logged in are offered the Login screen instead.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.RCImageView;
import com.garrenor.yuexinba.download.DownloadService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareBookListAdapter extends BaseAdapter {

	/**
	 * Same list object the activity appends to; getCount and getView read it directly, so changes
	 * show only after notifyDataSetChanged.
	 */
	private ArrayList<ShareBookInfo> list;
	private LayoutInflater inflater;
	private Activity activity;

	public ShareBookListAdapter(ArrayList<ShareBookInfo> list,Activity activity){
		this.list = list;
		this.activity = activity;
		inflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position doubles as the id, so ids shift if items are inserted ahead of a row.
		return position;
	}

	class ViewHolder {
		public RCImageView avatarIv;
		private TextView nicknameTv;
		private TextView nameTv;
		private TextView authorTv;
		private TextView briefTv;
		private TextView coinTv;
		private TextView numTv;
		private TextView timeTv;
		private Button btn_read;
		private Button btn_download;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up the child views only when there is no recycled row; a recycled row
		// reuses the ViewHolder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_share_book_list, null);
			holder = new ViewHolder();
			holder.nicknameTv = (TextView)convertView.findViewById(R.id.nick_name_tv);
			holder.nameTv = (TextView)convertView.findViewById(R.id.name_tv);
			holder.avatarIv = (RCImageView)convertView.findViewById(R.id.avatar_iv);
			holder.authorTv = (TextView)convertView.findViewById(R.id.author_tv);
			holder.briefTv = (TextView)convertView.findViewById(R.id.brief_tv);
			holder.coinTv = (TextView)convertView.findViewById(R.id.coin_tv);
			holder.numTv = (TextView)convertView.findViewById(R.id.num_tv);
			holder.timeTv = (TextView)convertView.findViewById(R.id.time_tv);
			holder.btn_read = (Button)convertView.findViewById(R.id.online_read_btn);
			holder.btn_download = (Button)convertView.findViewById(R.id.book_add_shelf);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every listener is set again on each bind and captures this item, so a recycled row never
		// acts on the book it showed before.
		final ShareBookInfo item = list.get(position);
		holder.nameTv.setText("书名：" + item.getBookName());
		holder.authorTv.setText("作者：" + item.getAuthor());
		String brief = "简介：";
		if(!TextUtils.isEmpty(item.getBrief())){
			brief += item.getBrief();
		}
		holder.briefTv.setText(brief);
		holder.coinTv.setText("积分值：" + item.getCoin());
		holder.numTv.setText("下载量：" + item.getNum() + "次");
		holder.timeTv.setText(AppUtils.ShowTime(item.getTime()));
		holder.btn_read.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("route", 8);
				intent.putExtra("url",item.getUrl());
				intent.putExtra("name", item.getBookName());
				intent.setClass(activity, BookRead.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);				
			}
		});
		// Recomputed on each bind from the local database, keyed by the book url, so a book
		// already on the shelf cannot be added twice from here.
		if (!DBHelper.getInstance().isExistLocalBook(item.getUrl())){
			holder.btn_download.setEnabled(true);
			holder.btn_download.setText("加入书架");	
		}else{
			holder.btn_download.setEnabled(false);
			holder.btn_download.setText("已加入书架");	
		}
		final ViewHolder holder1 = holder; 
		// The tag records which book this button currently shows; the asynchronous success branch
		// compares against it, because scrolling may rebind the row during the request.
		holder.btn_download.setTag(item);
		holder.btn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.isLogined()){
					final AlertDialog dlg = MyDialogs.showLoadingDlg(activity, "正在下载中,请稍候...");
					// Built inside onClick on the UI thread, so the worker's result is handled on
					// the UI thread.
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// The loading dialog is dismissed before either result is shown.
							if (dlg!=null && dlg.isShowing()){
								dlg.dismiss();
							}
							switch(msg.what){
							case 0:
								String tip = (String)msg.obj;
								MyDialogs.ShowTipDialog(activity, 2, "《"+item.getBookName()+"》添加到书架成功,你等剩余积分为：" + tip,0);
								Intent intent = new Intent(activity,DownloadService.class);
								intent.putExtra("which", 3);
								intent.putExtra("url",item.getUrl());
								intent.putExtra("title", item.getBookName());
								intent.putExtra("filename", item.getBookName()+".txt");
								intent.putExtra("addshelf", true);
								activity.startService(intent);
								// Updates the captured holder only while it still shows this book.
								if (holder1.btn_download.getTag() == item){
									holder1.btn_download.setEnabled(false);
									holder1.btn_download.setText("已加入书架");
								}
								break;
							case 1:
								MyDialogs.ShowTipDialog(activity, 2, "《"+item.getBookName()+"》添加到书架失败，请重试",0);
								break;
							}
						}
					};
					// Stays null when the book has no sharer; it is passed to the URL builder as
					// is.
					String account = null;
					if (item.shareUserInfo!=null){
						account = item.shareUserInfo.getAccount();
					}
					final String url = UrlBuilder.makeShareAddBookUrl(AppUtils.getAccount(),item.getCoin(), account, item.getId());
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							// Only errCode 0 clears this flag. A "failed" result, any other code,
							// or malformed JSON all end in message 1.
							boolean fail = true;
							String result = HttpRequest.getResultForHttpGet(url,3);
							if (!result.equals("failed")){
								try {
									JSONObject jsonObj = new JSONObject(result);
									int errCode = jsonObj.getInt("errCode");
									String errMsg = jsonObj.optString("errMsg");
									if (errCode == 0) {
										fail = false;
										Message msg = handler.obtainMessage(0);
										// On success errMsg is shown to the user as the remaining
										// points.
										msg.obj = errMsg;
										msg.sendToTarget();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (fail){
								handler.sendEmptyMessage(1);
							}
						}
					});
				}else{
					String content = "亲，系统检测到你未登录。登录之后就可以下载图书了。\n是否要登录？/smile31";
					MyDialogs.ShowConfirmDialog(activity, content, "确定", "取消", new MyDialogs.MyDialogConfirmListener() {
						@Override
						public void onConfirm() {
							Intent intent = new Intent();
							intent.setClass(activity, Login.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
						@Override
						public void onCancel() {
						}
					},false,false);
				}
			}
		});
		if (item.shareUserInfo!=null){
			String avatarUrl = item.shareUserInfo.getAvatar_url();
			// An avatar value starting with "http" is loaded as a remote image. Any other value is
			// parsed as an index into Config.avatar_icon and clamped to 0 when out of range: with
			// 5 icons, "7" becomes 0. A non-numeric value throws and falls back to the default
			// image.
			if (avatarUrl.startsWith("http")){
				ImageDownLoader.loadImage(avatarUrl,holder.avatarIv, R.drawable.default_person);
			}else{
				try{
					int index = Integer.parseInt(avatarUrl);
					if (index >= Config.avatar_icon.length || index<0){
						index = 0;
					}
					int resId = Config.avatar_icon[index];
					ImageDownLoader.loadImage(resId,holder.avatarIv);
				} catch(Throwable e){
					holder.avatarIv.setImageResource(R.drawable.default_person);
				}
			}
			holder.nicknameTv.setText(item.shareUserInfo.getNickname());
		}else{
			// Without a sharer the row gets the default avatar and a generic nickname, and tapping
			// the avatar does nothing.
			holder.avatarIv.setImageResource(R.drawable.default_person);
			holder.nicknameTv.setText("吧友");
		}
		holder.avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.shareUserInfo!=null){
					SwitchPage.gotoPersonInfo(activity, item.shareUserInfo,true);
				}				
			}
		});
		holder.avatarIv.setColor(activity.getResources().getColor(R.color.white));
		return convertView;
	}
	
}
