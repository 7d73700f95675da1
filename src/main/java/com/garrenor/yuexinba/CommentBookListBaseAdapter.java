/*
 * Binds CommentListItem entries to book-comment rows that show an avatar, a time, the text, and a
 * praise button with its count. An empty account marks an anonymous commenter: the name is shown
 * as "吧友" with the default avatar, and praise and profile taps are disabled. A praise tap updates
 * the item in memory, disables the button, runs an animation, and reports to CommentUtils with the
 * bookId. For that reason setBookId should be called before users can praise anything. Remote
 * avatars are fetched asynchronously and placed by finding the ImageView whose tag equals the URL
 * inside listview.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.CommentUtils;
import com.garrenor.lib.Config;
import com.garrenor.ui.ActionAnimView;
import com.garrenor.ui.MyListViewThree;
import com.garrenor.ui.SmilesTextView;

import java.util.ArrayList;

public class CommentBookListBaseAdapter extends BaseAdapter {

	private ArrayList<CommentListItem> arraylist;
	private Context	m_context;
	private LayoutInflater	inflater	= null;
	private MyListViewThree listview;
	/**
	 * This id is sent with every praise request and stays null until setBookId is called.
	 */
	private String bookId;

	// 构造函数,传进来处理好的数据
	public CommentBookListBaseAdapter(MyListViewThree listview, ArrayList<CommentListItem> arraylist, Context mcontect) {
		this.listview = listview;
		this.arraylist = arraylist;
		m_context = mcontect;
		// The constructor casts the context to Activity, so it must be given an Activity.
		inflater = ((Activity) m_context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_book_comment,null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A final copy lets the click listeners reach the row's views.
		final ViewHolder holder=viewHolder;
		final CommentListItem item = arraylist.get(position);
		final String account  = item.getAccount();
		final String content = item.getContent();
		final String nickname = item.getNickname();
		final String avatar_url = item.getAvatar_url();
		final String avatar = item.getAvatar();

		TextView date_tv = holder.getDate_tv();
		date_tv.setText(AppUtils.ShowTime((item.getDate())));
		// Visibility is reset to visible on each bind because a recycled row may have hidden the
		// praise area for an earlier item.
		holder.getPraiseLayout().setVisibility(View.VISIBLE);

		ImageView avatar_iv=holder.getAvatar_iv();
		//设置点击用户头像跳转到资料页
		avatar_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anonymous comments have no account, so a tap on their avatar does nothing.
				if(!account.equals("")){
					UserInfo userInfo=new UserInfo();
					userInfo.setAccount(account);
					userInfo.setAvatar(avatar);
					userInfo.setAvatar_url(avatar_url);
					userInfo.setNickname(nickname);
					SwitchPage.gotoPersonInfo((Activity)m_context, (UserInfo)userInfo,true);
				}
			}});

		if(account.equals("")){
			holder.getContent_tv().setMultiText2("吧友:", content);
			holder.getPraiseLayout().setVisibility(View.INVISIBLE);
			avatar_iv.setImageResource(R.drawable.default_person);
			avatar_iv.setTag(avatar_url+position);
		}else{
			// The user cannot praise their own comment, so the praise area is hidden.
			if(account.equals(AppUtils.getAccount())){
				holder.getPraiseLayout().setVisibility(View.INVISIBLE);
			}
			holder.getContent_tv().setMultiText2(nickname+":", content);
			if(avatar.equals("1")){//用lib里的图像
				avatar_iv.setTag(avatar_url+position);
				avatar_iv.setImageResource(R.drawable.default_person);
				try{
					int avatarID=Integer.parseInt(avatar_url);
					if(avatarID>=Config.avatar_icon.length||avatarID<0)
						avatarID=0;
					// If memory runs out, a collection is requested and the default avatar is kept
					// for this bind.
					Bitmap bitmap=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]);
					avatar_iv.setImageBitmap(bitmap);
				}catch(NumberFormatException e){
				}catch (OutOfMemoryError e) {
					System.gc();
				}
			}else{
				// Here the tag is the bare URL, unlike the URL-plus-position tags in the other
				// branches, so the callback's findViewWithTag(url) can locate this view. If the
				// row is rebound to another URL before the download ends, the lookup misses and
				// the image is not placed there.
				avatar_iv.setTag(avatar_url);
				Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(
						avatar_url, new ImageDownLoader.OnImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						ImageView iv = (ImageView) listview.findViewWithTag(url);
						if (iv != null && bitmap != null)
							iv.setImageBitmap(bitmap);
					}
				});
				// A non-null return means the image was available at once. Otherwise the default
				// avatar is shown until the callback delivers the download.
				if (bitmap != null) {
					avatar_iv.setImageBitmap(bitmap);
				} else {
					Bitmap bitmap1 = ImageDownLoader.getInstance().loadImage(R.drawable.default_person);
					if(bitmap1!=null){
						ImageViewHelper.setImageData(bitmap1, avatar_iv, null, 0);
					}
				}
			}
		}

		// The count and enabled state are set on every bind because recycled buttons keep the
		// previous item's values.
		holder.getPraiseBtn().setText(item.getUpNum()+" ");
		if(item.isHasUped()){
			holder.getPraiseBtn().setEnabled(false);  
		}else{
			holder.getPraiseBtn().setEnabled(true);  
		}

		holder.getPraiseBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item's flag, not the button state, is what prevents a second praise from
				// counting.
				if(!item.isHasUped()){//不能重复点赞
					holder.getAnimationView().setVisibility(View.VISIBLE);
					holder.getAnimationView().start();
					holder.getPraiseBtn().setText((item.getUpNum()+1)+" ");
					holder.getPraiseBtn().setEnabled(false);  
					// The item is updated in memory so the higher count and disabled button remain
					// after the row is recycled and bound again.
					item.setHasUped(true);
					item.setUpNum(item.getUpNum()+1);
					// The praise is recorded locally for this account and then sent to the server
					// with the bookId.
					CommentUtils.setHasUp(AppUtils.getAccount(), item.getCommentId());
					CommentUtils.commentUp(item.getCommentId(), bookId);
				}
			}});

		holder.getPraiseLayout().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A tap anywhere in the praise area is forwarded to the button, so the same checks
				// apply.
				holder.getPraiseBtn().performClick();
			}});
		return convertView;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	class ViewHolder{  
		private View baseView=null;  
		private ImageView avatar_iv=null;  
		private TextView date_tv=null;  
		private SmilesTextView content_tv=null;  
		private Button btn_praise=null;
		private ActionAnimView actionAnimView=null;
		private RelativeLayout	praiseLayout	= null;

		public ViewHolder(View baseView) {  
			this.baseView = baseView;  
		}  

		public ImageView getAvatar_iv() {  
			if(avatar_iv==null)  
				avatar_iv = (ImageView) baseView.findViewById(R.id.iv_avatar);  
			return avatar_iv;  
		}  
		public TextView getDate_tv() {  
			if(date_tv==null)  
				date_tv = (TextView) baseView.findViewById(R.id.tv_date);  
			return date_tv;  
		}
		public SmilesTextView getContent_tv() {  
			if(content_tv==null)  
				content_tv = (SmilesTextView) baseView.findViewById(R.id.tv_content);  
			return content_tv;  
		}
		public Button getPraiseBtn() {  
			if(btn_praise==null)  
				btn_praise = (Button) baseView.findViewById(R.id.btn_digg);  
			return btn_praise;  
		}
		public ActionAnimView getAnimationView() {  
			if(actionAnimView==null)  
				actionAnimView = (ActionAnimView) baseView.findViewById(R.id.digg_anim);  
			return actionAnimView;  
		}
		public RelativeLayout getPraiseLayout() {  
			if(praiseLayout==null)  
				praiseLayout = (RelativeLayout) baseView.findViewById(R.id.layout_praise);  
			return praiseLayout;  
		} 
	} 
}
