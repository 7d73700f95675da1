/*
 * Binds a list of feed posts to a ListView, showing one blank row while loading and otherwise one
 * row per item with author, time, source, folding text, an optional image, likes, replies and a
 * delete button for the signed-in author. Row clicks are passed to listener callbacks set through
 * the three setters, so this adapter shows posts and does not change them. Post images are only
 * taken from the memory cache while binding; the public scroll listener downloads images for
 * visible rows when scrolling stops and cancels downloads while it moves. The nested reply adapter
 * renders each post's replies and resends a failed reply when its error icon is tapped.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.MyTextUtils;
import com.garrenor.lib.TextViewUtils;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.ui.UnRollListAdapter;
import com.garrenor.ui.UnRollListView;
import com.garrenor.yuexinba.circle.FeedOprateListener;
import com.garrenor.yuexinba.message.ChatDialogUtils;

import java.util.ArrayList;

/**
 * 说点啥的adapter
 */
public class NewThingsBaseAdapter extends BaseAdapter {
	/**
	 * Backing list shared with the caller; rows and image lookups read it by index, so changes to
	 * it must be followed by notifyDataSetChanged.
	 */
	private ArrayList<NewThingsItem> arraylist;
	private Context m_context;
	private LayoutInflater inflater;
	private ListView listview;
	//标志是否是加载状态,默认正在加载
	private boolean isLoading = true;

	/**
	 * Created in the constructor and bound to the looper of the thread that builds the adapter;
	 * used to run line counting after the text view has laid out.
	 */
	private Handler handler;
	private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener;
	private FeedOprateListener.OnReplyClickListener onReplyClickListener = null;
	private FeedOprateListener.OnDeleteListener onDeleteListener = null;

	/**
	 * The context is cast to Activity here and in click handlers, so it must be an Activity; the
	 * ListView is kept so downloaded images can be found by tag.
	 */
	public NewThingsBaseAdapter(ListView listview, ArrayList<NewThingsItem> arraylist,
			Context mcontect) {
		this.listview = listview;
		this.arraylist = arraylist;
		this.m_context = mcontect;
		inflater = ((Activity)m_context).getLayoutInflater();
		handler = new Handler();
	}

	/**
	 * The caller should call notifyDataSetChanged afterwards, because count, item and view type
	 * all depend on this flag.
	 */
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	@Override
	public int getCount() {
		// While loading, the list shows exactly one placeholder row no matter how many items the
		// list holds.
		return isLoading ? 1 : arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return isLoading ? null : arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the blank placeholder and type 1 the post row, so a recycled view is only
		// handed back to a row of the same layout and the ViewHolder cast stays valid.
		return isLoading ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A blank row carries no holder and binds no data.
		if (isLoading) {
			convertView = (convertView == null ? inflater.inflate(
					R.layout.list_item_blank, null) : convertView);
		} else {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_newthings,
						null);
				holder = new ViewHolder();
				holder.avatar_iv = (ImageView) convertView
						.findViewById(R.id.avatar_iv);
				holder.nickname_tv = (TextView) convertView
						.findViewById(R.id.nickname_tv);
				holder.time_tv = (TextView) convertView
						.findViewById(R.id.time_tv);
				holder.from_tv = (TextView) convertView
						.findViewById(R.id.from_tv);
				holder.layoutTxtContent = (LinearLayout) convertView.findViewById(R.id.layout_txt_content);
				holder.content_tv = (SmilesTextView) convertView
						.findViewById(R.id.content_tv);
				holder.contentIv = (ImageView) convertView.findViewById(R.id.content_iv);
				holder.divider_view = convertView
						.findViewById(R.id.list_divider);
				holder.reply = (ImageView) convertView.findViewById(R.id.reply);
				holder.comment_container = (LinearLayout) convertView
						.findViewById(R.id.comment_container);
				holder.ll_like = (LinearLayout) convertView
						.findViewById(R.id.ll_like);
				holder.like_users = (TextView) convertView
						.findViewById(R.id.like_users);
				holder.ll_comment = (UnRollListView) convertView
						.findViewById(R.id.ll_comment);
				holder.delTv = (TextView) convertView.findViewById(R.id.del_tv);
				holder.moreTv = (TextView) convertView.findViewById(R.id.more_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The cast is redundant because the list is typed, but it still fails fast if the
			// position is past the list end.
			final NewThingsItem item = (NewThingsItem) arraylist.get(position);

			String nickpickname = item.getNickname();

			holder.nickname_tv.setText(nickpickname);

			holder.time_tv.setText(TimeUtils.formatTime(item.getDate()));

			String from = item.getFrom();
			
			// Comment-sourced items show a prebuilt spanned source whose links need
			// LinkMovementMethod to receive taps.
			if(item.isCommentFrom){
				holder.from_tv.setText(item.spannedFrom);
				holder.from_tv.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				holder.from_tv.setText(from);
			}

			if (!TextUtils.isEmpty(item.getContent())) {
				// Long-pressing the text area opens a small menu anchored on the window content
				// view whose one action copies the raw post text; the menu is skipped if that view
				// is not found.
				holder.layoutTxtContent.setOnLongClickListener(new View.OnLongClickListener() {
					
					public boolean onLongClick(View v) {
						View parent = ((Activity) m_context).getWindow().findViewById(android.R.id.content);
						if (parent != null) {
							ChatDialogUtils.showListUpMenu(m_context, parent, item.getNickname(), "复制", new View.OnClickListener() {
								
								public void onClick(View v) {
									MyTextUtils.copy(item.getContent(), YueApplication.getAppContext());
								}
							}, null, null, null, null, 150);
						}
						return true;
					}
				});
				
				holder.content_tv.setVisibility(View.VISIBLE);
				holder.content_tv.setMultiText(item.getContent());
				holder.content_tv.setMaxLines(5);
				// The full-text toggle is hidden first so a recycled row does not keep the
				// previous post's toggle while lines are counted.
				holder.moreTv.setVisibility(View.GONE);
				final ViewHolder holder1 = holder;
				// Posted so the check runs after layout, when the text view knows its line count;
				// a post over five lines gets a toggle that switches between five and one hundred
				// lines by comparing the toggle's current text with the collapse label.
				handler.post(new Runnable() {
					public void run() {
						if(TextViewUtils.isMore5Lines(holder1.content_tv)){
							holder1.moreTv.setVisibility(View.VISIBLE);
							holder1.moreTv.setText(R.string.full_text);
							holder1.moreTv.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View arg0) {
									if(m_context.getResources().getString(R.string.shouqi).equals(
											holder1.moreTv.getText())){
										holder1.moreTv.setText(R.string.full_text);
										holder1.content_tv.setMaxLines(5);
									}else{
										holder1.moreTv.setText(R.string.shouqi);
										holder1.content_tv.setMaxLines(100);
									}
								}
						    });
						}
					}
		        });
			}else{
				holder.content_tv.setVisibility(View.GONE);
				holder.moreTv.setVisibility(View.GONE);
			}
			// The image is sized and a cached bitmap or placeholder shown now; the real download
			// waits for the scroll listener.
			if(!TextUtils.isEmpty(item.imgUrl)){
				holder.contentIv.setVisibility(View.VISIBLE);
				fillImageView(holder.contentIv, item.imgUrl,item.width,item.height,R.drawable.readbg_01);
				holder.contentIv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DialogUtils.showFullImageDlg(YueApplication.getTopActivity(),item.imgUrl,item.getNickname());
					}
				});
			}else{
				holder.contentIv.setVisibility(View.GONE);
			}
			// Delete shows only when the item's account matches the signed-in account; INVISIBLE
			// instead of GONE keeps the row's layout width the same for every post.
			if (item.getAccount() != null && item.getAccount().equals(AppUtils.getAccount()) && AppUtils.isLogined()) {
				holder.delTv.setVisibility(View.VISIBLE);
				holder.delTv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if (onDeleteListener != null) {
							onDeleteListener.onClick(item);
						}
					}
				});
			} else {
				holder.delTv.setVisibility(View.INVISIBLE);
			}
			holder.divider_view.setVisibility(View.VISIBLE);

			holder.avatar_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A non-numeric avatar value is swallowed and leaves 0; a publisher value of
					// "1" passes false as the last argument, any other value passes true.
					int avatar = 0;
					try {
						avatar = Integer.parseInt(item.getAvatar());
					} catch (Throwable e) {
					}
					boolean isPublisher = false;
					if (item.getPublisher() != null && item.getPublisher().equals("1")) {
						isPublisher = true;
					}
					SwitchPage.goPersonTimeLine((Activity) m_context,
							item.getAccount(), item.getNickname(), avatar, item.getAvatar_url(), !isPublisher);
				}

			});
			String avatar = item.getAvatar();
			String avatar_url = item.getAvatar_url();
			// An avatar value of "1" means a built-in icon whose index is in avatar_url; an index
			// outside Config.avatar_icon falls back to 0, for example 99 with 10 icons shows icon
			// 0, and a non-numeric index sets no image at all.
			if (avatar.equals("1")) {
				// 内置头像
				try {
					int avatarID = Integer.parseInt(avatar_url);
					if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
						avatarID = 0;
					}
					holder.avatar_iv.setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]));
				} catch (NumberFormatException e) {
				}

			} else {
				ImageDownLoader.loadImage(avatar_url, holder.avatar_iv, R.drawable.default_person);
			}

			if (item.isLikeEmpty() && item.isReplyEmpty()) {
				holder.comment_container.setVisibility(View.GONE);

			} else {
				holder.comment_container.setVisibility(View.VISIBLE);
				if(item.isLikeEmpty()){
					holder.ll_like.setVisibility(View.GONE);
				}else{
					holder.ll_like.setVisibility(View.VISIBLE);	
				
					// The liker text is built once and cached on the item, so later binds of the
					// same post reuse the same spanned text.
					if(item.likeUserListBuilder==null){
						item.formatLikerList();
					}
					if(item.likeUserListBuilder!=null){
						holder.like_users.setText(item.likeUserListBuilder);	
						holder.like_users.setMovementMethod(new LinkTouchMovementMethod(false));
					}
				}
				if (item.isReplyEmpty()) {
					holder.ll_comment.setVisibility(View.GONE);
				} else {
					holder.ll_comment.setVisibility(View.VISIBLE);
					// One reply adapter per row holder is reused across posts; it is given the new
					// post's replies and id, the id being what a resend posts against.
					if (holder.replyAdapter == null) {
						holder.replyAdapter = new ReplyListAdapter(m_context);
					}
					holder.replyAdapter.setDataList(item.replyList);
					holder.replyAdapter.setCid(item.getId());
					holder.ll_comment.setAdapter(holder.replyAdapter);
					
					final ViewHolder  holder1=holder;
					holder.ll_comment.setOnItemClickListener(new UnRollListView.OnItemClickListener() {
						@Override
						public void onItemClick(ViewGroup parent, View itemView, int position, long itemId){
							// The adapter is read back from the list at click time so the reply
							// matches whatever post the recycled row shows now.
							ReplyListAdapter adapter = (ReplyListAdapter)holder1.ll_comment.getAdapter();
							NewThingsItem.ReplyItem replyItem = (NewThingsItem.ReplyItem)adapter.getItem(position);
							if (onReplyClickListener != null) {
								onReplyClickListener.onClick(itemView, item, replyItem);
							}
						}						
					});
				}
			}
			
			holder.reply.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (onLikeReplyClickListener != null) {
						onLikeReplyClickListener.onClick(v, item);
					}
				}
			});

			// Setting both colors keeps the drawing cache background matching the row so rows do
			// not flash while scrolling.
			convertView.setBackgroundColor(m_context.getResources().getColor(R.color.white_full));
			convertView.setDrawingCacheBackgroundColor(m_context.getResources().getColor(R.color.white_full));
		}

		return convertView;
	}
	
	public void setOnLikeReplyClickListener(
			FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener) {
		this.onLikeReplyClickListener = onLikeReplyClickListener;
	}

	public void setOnReplyClickListener(FeedOprateListener.OnReplyClickListener onReplyClickListener) {
		this.onReplyClickListener = onReplyClickListener;
	}

	public void setOnDeleteListener(FeedOprateListener.OnDeleteListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}
	
	/**
	 * Sizes the image view in dp from the picture's aspect ratio with a 120 dp height: 400x200
	 * gives 240 wide with FIT_XY, 800x200 gives 480 capped at 260 with CENTER_CROP, 100x400 gives
	 * 30 raised to 80 with CENTER_CROP, 300x400 gives 90 with FIT_XY, and a square gives 120x120.
	 */
	private void fillImageView(ImageView iv, String url,int width,int height,int resId){
		// The URL tag is how showImageView later finds this view inside the ListView after a
		// download.
		iv.setTag(url);
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		int showWidth = 0;
		if(width>height){
			params.height = AppUtils.dip2px(m_context, 120);
			showWidth = width*120/height;
			if(showWidth>260){
				showWidth = 260;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else{
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width = AppUtils.dip2px(m_context, showWidth);
			
		}else if(width<height){
			params.height = AppUtils.dip2px(m_context, 120);
			showWidth = width*120/height;
			if(showWidth<80){
				showWidth = 80;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else{
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width = AppUtils.dip2px(m_context, showWidth);
		}else{
			params.width = AppUtils.dip2px(m_context, 120);
			params.height = AppUtils.dip2px(m_context, 120);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		iv.setLayoutParams(params);
		
		// Only the memory cache is consulted here, so binding never starts a download.
		Bitmap bp = ImageDownLoader.getInstance().getBitmapFromMemCache(url);
		if (bp != null) {
			iv.setImageBitmap(bp);
		} else {
			iv.setImageResource(resId);
		}
	}
	/**
	 * Caches the row's child views so findViewById runs once per inflated row; replyAdapter lives
	 * here so it follows the recycled row.
	 */
	class ViewHolder {
		public ImageView avatar_iv;
		public TextView nickname_tv;
		public TextView time_tv;
		public TextView from_tv;
		public SmilesTextView content_tv;
		public ImageView contentIv;
		public View divider_view;
		public ImageView reply;
		public LinearLayout comment_container;
		public LinearLayout ll_like;
		public TextView like_users;
		public UnRollListView ll_comment;
		public ReplyListAdapter replyAdapter;
		public TextView delTv;
		public TextView moreTv;
		public LinearLayout layoutTxtContent;
	}

	/**
	 * Last visible range reported by onScroll, used when scrolling stops and by showVisibleImage.
	 */
	private int mFirstVisibleItem, mVisibleItemCount;
	private boolean isFirstEnter = true;

	/**
	 * Public so the owner can attach it to the ListView; images load on idle, and any other scroll
	 * state cancels pending downloads.
	 */
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				showImage(mFirstVisibleItem, mVisibleItemCount);// 屏幕停止滚动时加载图片
			} else {
				cancelTask();// 屏幕滚动取消下载任务
			}
		}

		// 更新位置
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			// 首次进入时加载可见项的图片
			if (isFirstEnter && visibleItemCount > 0) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
				isFirstEnter = false;
			}
		}
	};

	// 加载可见项的图片
	private void showImage(int firstVisibleItem, int visibleItemCount) {
		// List position i reads data item i - 1, so position 0 never maps to an item and the last
		// position maps to the last item; indexes outside the list are skipped.
		int start = firstVisibleItem;
		int end = firstVisibleItem + visibleItemCount;
		int length = arraylist.size();
		for (int i = start; i < end; i++) {
			int j = i - 1;
			if (j >= 0 && j < length) {
				NewThingsItem item = arraylist.get(j);
				if(!TextUtils.isEmpty(item.imgUrl)){
					showImageView(listview, item.imgUrl, R.drawable.readbg_01);
				}
			}
		}
	}

	// 加载图片
	private void showImageView(final ListView listView, final String url, final int resId) {
		// Nothing is downloaded when no view in the list carries this URL as its tag, as for rows
		// scrolled out of view.
		ImageView iv = (ImageView) listView.findViewWithTag(url);
		if (iv!= null) {
			Bitmap bm = ImageDownLoader.getInstance().downloadImage(url,
					new ImageDownLoader.OnImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap mBitmap,
								String url) {
							// The view is looked up again by tag in the callback because the row
							// may have been recycled for another URL during the download.
							ImageView iv = (ImageView) listView
									.findViewWithTag(url);
							if (iv != null) {
								if (mBitmap != null) {
									iv.setImageBitmap(mBitmap);
								} else {
									iv.setImageResource(resId);
								}
							}
						}
					});
			// A non-null return is shown at once; otherwise the placeholder stays until the
			// callback fills the view.
			if (bm != null)
				iv.setImageBitmap(bm);
			else
				iv.setImageResource(resId);
		}
	}

	// 取消下载任务
	private void cancelTask() {
		ImageDownLoader.getInstance().cancelTask();
	}

	public void showVisibleImage() {
		showImage(mFirstVisibleItem, mVisibleItemCount);
	}

	/**
	 * Only the first position is reset; the visible count from the last scroll is reused.
	 */
	public void showFirstPage() {
		mFirstVisibleItem = 0;
		showVisibleImage();
	}

	/**
	 * Renders a post's replies in an unrolled list and tracks each reply's send state so a failed
	 * reply can be retried in place.
	 */
	public static class ReplyListAdapter extends UnRollListAdapter{
		private ArrayList<NewThingsItem.ReplyItem> dataList;
		boolean isOpenFriendPage;
		/**
		 * Nickname taps open the user's timeline; an avatar URL starting with "http" is treated as
		 * a downloaded avatar (type 0), anything else, including null, as built-in (type 1), and
		 * the user info is updated to match.
		 */
		private NickNameSpan.OnNickNameSpanCallBack onNickNameSpanCallBack = new NickNameSpan.OnNickNameSpanCallBack() {
			public void onClick(UserInfo userInfo) {
				// Set so the click that follows on the reply text is absorbed instead of also
				// opening the reply row.
				isOpenFriendPage = true;
				int avatarType;
				String avatarUrl = userInfo.getAvatar_url();
				if(avatarUrl != null && avatarUrl.startsWith("http")){
					avatarType = 0;
					userInfo.setAvatar("0");
				}else{
					avatarType = 1;
					userInfo.setAvatar("1");
				}
				SwitchPage.goPersonTimeLine(YueApplication.getTopActivity(), userInfo.getAccount(),
						userInfo.getNickname(), avatarType, userInfo.getAvatar_url(),true);
			}
		};

		public ReplyListAdapter(Context context) {
			mContext=context;
		}
		private Context mContext;

		String cid;

		public void setCid(String cid) {
			this.cid=cid;
		}

		public void setDataList(ArrayList<NewThingsItem.ReplyItem> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so a row with no replies set renders nothing.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList == null ? null : dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class Holder{
			public TextView contentView;
			public ImageView errorIv;
			public ProgressBar loadingBar;
			public RelativeLayout layoutWait;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if(convertView==null){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.list_item_new_thing_reply,null,false);
				holder=new Holder();
				holder.contentView = (TextView)convertView.findViewById(R.id.content);
				holder.layoutWait = (RelativeLayout)convertView.findViewById(R.id.layout_wait);
				holder.errorIv = (ImageView)convertView.findViewById(R.id.error_iv);
				holder.loadingBar = (ProgressBar)convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			}else{
				holder=(Holder)convertView.getTag();
			}
			final NewThingsItem.ReplyItem item = (NewThingsItem.ReplyItem)getItem(position);
			// Each bind attaches this adapter's callback, so nickname spans in the reply text
			// report to the current adapter.
			item.setOnNickNameCallBack(onNickNameSpanCallBack);
			holder.contentView.setText(item.richContent);
			holder.contentView.setMovementMethod(new LinkTouchMovementMethod(true));
			final View view = convertView;
			// When the view's Boolean tag is false, the first tap after a nickname tap only clears
			// the flag, and any other tap is forwarded to the row via performClick so the list's
			// item click runs.
			holder.contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isClick = (Boolean)v.getTag();
					if(!isClick){
						if(isOpenFriendPage){
							isOpenFriendPage = false;
						}else{
							view.performClick();
						}

					}
				}
			});
			// State 1 shows the spinner, 2 hides the wait area, and 3 shows the error icon, which
			// can be tapped to resend.
			if(item.state==1){//正在加载
				holder.layoutWait.setVisibility(View.VISIBLE);
				holder.errorIv.setVisibility(View.INVISIBLE);
				holder.loadingBar.setVisibility(View.VISIBLE);
			}else if(item.state==2){//发送成功
				holder.layoutWait.setVisibility(View.GONE);
			}else if(item.state==3){//发送失败
				holder.layoutWait.setVisibility(View.VISIBLE);
				holder.errorIv.setVisibility(View.VISIBLE);
				holder.loadingBar.setVisibility(View.INVISIBLE);
				holder.errorIv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						//点击再次发送
						item.state=1;
						holder.errorIv.setVisibility(View.INVISIBLE);
						holder.loadingBar.setVisibility(View.VISIBLE);
						NewthingModel.postComment(cid, item.receiver != null ? item.receiver.getAccount() : null, item.content, new NewthingModel.OnCommentReplyListener() {
							public void onSuc() {
								//刷新页面
								item.state=2;
								// Re-rendering makes the state branch above show the result for
								// this reply.
								notifyDataSetChanged();
							}

							public void onFail(){
								item.state=3;
								notifyDataSetChanged();
							}
						});
					}
				});
			}
			return convertView;
		}
	}
}
