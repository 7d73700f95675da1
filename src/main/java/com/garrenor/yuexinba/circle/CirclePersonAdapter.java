/*
 * Binds one person's feed of posts to a ListView. While loading, it shows a single blank row;
 * otherwise each post shows its time, an optional source line, text that collapses to five lines,
 * an optional picture, a delete button, likes and a reply list. Post pictures are sized at bind
 * time but only shown from the memory cache. Real downloads start only when the scroll listener
 * sees the list go idle, or on its first scroll callback. Any tap on delete, reply or a reply row
 * is handed to a listener that the owner sets with the setter methods.
 */
package com.garrenor.yuexinba.circle;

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
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.MyTextUtils;
import com.garrenor.lib.TextViewUtils;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.ui.UnRollListAdapter;
import com.garrenor.ui.UnRollListView;
import com.garrenor.yuexinba.LinkTouchMovementMethod;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.message.ChatDialogUtils;

import java.util.ArrayList;

public class CirclePersonAdapter extends BaseAdapter {

	/**
	 * Starts true, so the first layout shows one blank row until the owner calls setLoading(false)
	 * and refreshes the list.
	 */
	private boolean isLoading = true;
	/**
	 * Last scroll window from onScroll, kept so that showImage can load pictures once scrolling
	 * stops.
	 */
	private int mFirstVisibleItem, mVisibleItemCount;
	private Context m_context;
	private ArrayList<NewThingsItem> arraylist;
	private Handler handler;
	private ListView listview;
	private LayoutInflater inflater;
	private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener;
	/**
	 * Both this listener and the delete listener stay null until set, and a tap is then ignored.
	 */
	private FeedOprateListener.OnReplyClickListener onReplyClickListener =null;
	private FeedOprateListener.OnDeleteListener onDeleteListener =null;
	private String nickName;
	/**
	 * Account of the timeline being shown; the delete button appears only when it matches the
	 * logged-in account.
	 */
	private String account;
	/**
	 * Makes onScroll trigger exactly one picture load, the first time any rows are visible.
	 */
	private boolean isFirstEnter = true;

	/**
	 * The context is cast to Activity here and in the long-press handler, so it must be an
	 * Activity. The list is kept by reference, so the caller changes it and then calls
	 * notifyDataSetChanged.
	 */
	public CirclePersonAdapter(ListView listview,
			ArrayList<NewThingsItem> arraylist, Context mcontect) {
		this.listview = listview;
		this.arraylist = arraylist;
		this.m_context = mcontect;
		this.handler = new Handler();
		inflater = ((Activity)m_context).getLayoutInflater();
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	@Override
	public int getCount() {
		// While loading, only the blank row is counted, whatever the list holds.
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
		// Gives the blank row and post rows separate view types, so a recycled blank view is never
		// passed in as the convertView of a post row.
		return isLoading ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isLoading) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_blank,null);
			}
		} else {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_person_newthings, null);
				viewHolder = new ViewHolder();
				viewHolder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				viewHolder.from_tv =  (TextView) convertView.findViewById(R.id.from_tv);
				viewHolder.layoutTxtContent = (LinearLayout) convertView.findViewById(R.id.layout_txt_content);
				viewHolder.content_tv = (SmilesTextView) convertView.findViewById(R.id.content_tv);
				viewHolder.contentIv = (ImageView) convertView.findViewById(R.id.content_iv);
				viewHolder.divider_view = convertView.findViewById(R.id.list_divider);
				viewHolder.reply = (ImageView) convertView.findViewById(R.id.reply);
				viewHolder.comment_container = (LinearLayout) convertView.findViewById(R.id.comment_container);
				viewHolder.ll_like = (LinearLayout) convertView.findViewById(R.id.ll_like);
				viewHolder.like_users = (TextView) convertView.findViewById(R.id.like_users);
				viewHolder.ll_comment = (UnRollListView) convertView.findViewById(R.id.ll_comment);
				viewHolder.delTv = (TextView) convertView.findViewById(R.id.del_tv);
				viewHolder.moreTv = (TextView) convertView.findViewById(R.id.more_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Only reached when not loading, so position falls inside arraylist.
			final NewThingsItem item = arraylist.get(position);
			viewHolder.time_tv.setText(TimeUtils.formatTime2(item.getDate()));
			item.getFrom();
			
			// The source line is a prepared span; LinkMovementMethod makes its links clickable.
			if (item.isCommentFrom) {
				viewHolder.from_tv.setVisibility(View.VISIBLE);
				viewHolder.from_tv.setText(item.spannedFrom);//设置来自
				viewHolder.from_tv.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				viewHolder.from_tv.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(item.getContent())) {
				viewHolder.content_tv.setVisibility(View.VISIBLE);
				viewHolder.content_tv.setMultiText(item.getContent());
				//对文字可以设置监听事件
				viewHolder.layoutTxtContent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						View view = ((Activity) m_context).getWindow().findViewById(android.R.id.content);
						if (view != null) {
							ChatDialogUtils.showListUpMenu(m_context, view, nickName, "复制", new View.OnClickListener() {
								@Override
								public void onClick(View v) {// 复制
									MyTextUtils.copy(item.getContent(),YueApplication.getAppContext());
								}
							}, null, null, null, null, 150);
						}
						return true;
					}
				});
				// A recycled row may have been expanded or shown "more", so both are reset before
				// the deferred line check runs.
				viewHolder.content_tv.setMaxLines(5);
				viewHolder.moreTv.setVisibility(View.GONE);
				final ViewHolder holder = viewHolder;
				// The line count is checked in a posted Runnable, not inline, so it runs after
				// this getView returns and the text has been set. The link only appears when the
				// text exceeds five lines.
				handler.post(new Runnable() {
					@Override
					public void run() {
						//判断大等于5行时
						if(TextViewUtils.isMore5Lines(holder.content_tv)){
							holder.moreTv.setVisibility(View.VISIBLE);
							//显示全文
							holder.moreTv.setText(R.string.full_text); 
							// 设定监听器
							holder.moreTv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									String shouqi = m_context.getResources().getString(R.string.shouqi);
									// Toggles on the current label: if it reads collapse, the text
									// returns to 5 lines; otherwise it expands to 100 lines and
									// the label changes to collapse.
									if(shouqi.equals(holder.moreTv.getText())){
										holder.moreTv.setText(R.string.full_text);
										holder.content_tv.setMaxLines(5);
									}else{
										holder.moreTv.setText(R.string.shouqi); //收起
										holder.content_tv.setMaxLines(100);
									}
								}
							});
						}
					}
				});
			} else {
				viewHolder.content_tv.setVisibility(View.GONE);
				viewHolder.moreTv.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(item.imgUrl)) {
				viewHolder.contentIv.setVisibility(View.VISIBLE);
				// Sizes the view from the post's picture dimensions and shows only a cached bitmap
				// or the placeholder; downloading happens in showImageView.
				fillImageView(viewHolder.contentIv,item.imgUrl,item.width,item.height,R.drawable.readbg_01);
				viewHolder.contentIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtils.showFullImageDlg(YueApplication.getTopActivity(), item.imgUrl, nickName);
					}
				});
			} else {
				viewHolder.contentIv.setVisibility(View.GONE);
			}
			
			//动态list分割条
			viewHolder.divider_view.setVisibility(View.VISIBLE);
			// Shown only when viewing one's own timeline while logged in. INVISIBLE, not GONE,
			// keeps the space so the row layout doesn't shift.
			if (account != null && account.equals(AppUtils.getAccount()) && AppUtils.isLogined()) {
				viewHolder.delTv.setVisibility(View.VISIBLE);
				viewHolder.delTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onDeleteListener != null) {
							onDeleteListener.onClick(item);
						}
					}
				});
			} else {
				viewHolder.delTv.setVisibility(View.INVISIBLE);
			}
			
			// The whole likes/replies box is hidden only when both are empty; each part is then
			// hidden on its own.
			if (item.isLikeEmpty() && item.isReplyEmpty()) {
				viewHolder.comment_container.setVisibility(View.GONE);
			} else {
				viewHolder.comment_container.setVisibility(View.VISIBLE);
				if (item.isLikeEmpty()) {
					viewHolder.ll_like.setVisibility(View.GONE);
				} else {
					viewHolder.ll_like.setVisibility(View.VISIBLE);
					// The liker span is built once and cached on the item, so later binds reuse
					// it.
					if (item.likeUserListBuilder == null) {
						item.formatLikerList();//生成喜欢用户list
					}
					if (item.likeUserListBuilder != null) {
						viewHolder.like_users.setText(item.likeUserListBuilder);
						viewHolder.like_users.setMovementMethod(new LinkTouchMovementMethod(false));
					}
				}
				if (item.isReplyEmpty()) {
					viewHolder.ll_comment.setVisibility(View.GONE);
				} else {
					viewHolder.ll_comment.setVisibility(View.VISIBLE);
					// Each holder keeps one reply adapter across recycling, so the data and post
					// id are reset every bind to point at the current post.
					if (viewHolder.replyAdapter == null) {
						viewHolder.replyAdapter = new ReplyListAdapter(m_context);
					}
					viewHolder.replyAdapter.setDataList(item.replyList);
					viewHolder.replyAdapter.setCid(item.getId());
					viewHolder.ll_comment.setAdapter(viewHolder.replyAdapter);
					final ViewHolder holder1 = viewHolder;
					viewHolder.ll_comment.setOnItemClickListener(new UnRollListView.OnItemClickListener() {
						@Override
						public void onItemClick(ViewGroup parent, View itemView,int position, long id) {
							// The adapter is read from the view when the tap happens, so the reply
							// matches whatever the row is bound to at that moment.
							ReplyListAdapter adapter = (ReplyListAdapter) holder1.ll_comment.getAdapter();
							NewThingsItem.ReplyItem replyItem = (NewThingsItem.ReplyItem) adapter.getItem(position);
							if (onReplyClickListener != null) {
								onReplyClickListener.onClick(itemView,item,replyItem);
							}
						}
					});
				}
			}
			
			viewHolder.reply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onLikeReplyClickListener != null) {
						onLikeReplyClickListener.onClick(v,item);
					}
				}
			});
			
			convertView.setBackgroundColor(m_context.getResources().getColor(R.color.white_full));
			convertView.setDrawingCacheBackgroundColor(m_context.getResources().getColor(R.color.white_full));
		}
		
		return convertView;
	}
	
	/**
	 * Cached child views of a post row, stored as the row's tag so that a recycled row skips
	 * findViewById.
	 */
	class ViewHolder {
		public TextView time_tv;
		public TextView from_tv;
		public SmilesTextView content_tv;
		public LinearLayout layoutTxtContent;
		public ImageView contentIv;
		public TextView like_users;
		public UnRollListView ll_comment;
		public View divider_view;
		public ImageView reply;
		public TextView delTv;
		public TextView moreTv;
		public LinearLayout comment_container;
		public LinearLayout ll_like;
		public ReplyListAdapter replyAdapter;
	}
	
	/**
	 * Adapter for the reply list under a post. It renders each reply's rich text and its send
	 * state, and re-posts a failed reply when its error icon is tapped.
	 */
	public static class ReplyListAdapter extends UnRollListAdapter {
		private Context mContext;
		private ArrayList<NewThingsItem.ReplyItem> dataList;
		/**
		 * Post id used when a failed reply is posted again.
		 */
		String cid;
		/**
		 * Set by the nickname span callback, so the click that follows on the same text is
		 * swallowed instead of also clicking the row.
		 */
		boolean isOpenFriendPage;
		
		public ReplyListAdapter(Context context){
			this.mContext = context;
		}
		
		public void setCid(String cid){
			this.cid = cid;
		}
		
		public void setDataList(ArrayList<NewThingsItem.ReplyItem> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_new_thing_reply, null,false);
				holder = new Holder();
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.layoutWait = (RelativeLayout) convertView.findViewById(R.id.layout_wait);
				holder.errorIv = (ImageView) convertView.findViewById(R.id.error_iv);
				holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final NewThingsItem.ReplyItem item = (NewThingsItem.ReplyItem) getItem(position);
			// Binding the shared callback lets nickname spans inside the reply open that user's
			// timeline.
			item.setOnNickNameCallBack(onNickNameSpanCallBack);
			holder.contentView.setText(item.richContent);
			holder.contentView.setMovementMethod(new LinkTouchMovementMethod(true));
			final View view = convertView;
			holder.contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A false tag means the tap is handled as a plain click. It is dropped once if
					// a nickname just opened a profile; otherwise it is passed to the row view
					// with performClick.
					boolean isClick = (Boolean) v.getTag();
					if (!isClick) {
						if (isOpenFriendPage) { 
							isOpenFriendPage = false;
						} else {
							view.performClick();
						}
					}
				}
			});
			//发送评论状态显示：1 发送中，2 成功，3 失败
			if (item.state == 1) {
				holder.layoutWait.setVisibility(View.VISIBLE);
				holder.errorIv.setVisibility(View.INVISIBLE);
				holder.loadingBar.setVisibility(View.VISIBLE);
			} else if (item.state == 2) {
				holder.layoutWait.setVisibility(View.GONE);
			} else if (item.state == 3) {
				holder.layoutWait.setVisibility(View.VISIBLE);
				holder.errorIv.setVisibility(View.VISIBLE);
				holder.loadingBar.setVisibility(View.INVISIBLE);
				// Retry marks the reply as sending, swaps the error icon for the spinner and posts
				// the same content again to this post. The result sets state 2 or 3 and refreshes
				// the list.
				holder.errorIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						item.state = 1;
						holder.errorIv.setVisibility(View.INVISIBLE);
						holder.loadingBar.setVisibility(View.VISIBLE);
						String account = null;
						// With no receiver, the account stays null and the comment is posted
						// without a target user.
						if(item.receiver!=null){
							account = item.receiver.getAccount();
						}
						NewthingModel.postComment(cid, account, item.content, new NewthingModel.OnCommentReplyListener(){
							@Override
							public void onSuc() {
								item.state = 2;
								notifyDataSetChanged();
							}

							@Override
							public void onFail() {
								item.state = 3;
								notifyDataSetChanged();
							}
						});
					}
				});
			}
			return convertView;
		}
		public class Holder {
			public TextView contentView;
			public RelativeLayout layoutWait;
			public ImageView errorIv;
			public ProgressBar loadingBar;
		}
		
		/**
		 * Opens the tapped user's timeline. The avatar flag is 1 when the URL is missing or
		 * doesn't start with "http", and 0 otherwise; it is stored on the user and passed to the
		 * page.
		 */
		private NickNameSpan.OnNickNameSpanCallBack onNickNameSpanCallBack = new NickNameSpan.OnNickNameSpanCallBack() {
			@Override
			public void onClick(UserInfo userInfo) {
				isOpenFriendPage =true;
				int isAvatar ;
				String avatarUrl = userInfo.getAvatar_url();
				if (avatarUrl == null || !avatarUrl.startsWith("http")) {
					isAvatar =1;
					userInfo.setAvatar("1");
				}else{
					isAvatar =0;
					userInfo.setAvatar("0");
				}
				SwitchPage.goPersonTimeLine(YueApplication.getTopActivity(), userInfo.getAccount(), userInfo.getNickname(),
											isAvatar, userInfo.getAvatar_url(),true);
			}
		};
	}
	
	public void setUserInfo(String nickName,String account){
		this.nickName = nickName;
		this.account = account;
	}
	
	public void setOnLikeReplyClickListener(FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener){
		this.onLikeReplyClickListener = onLikeReplyClickListener;
	}
	
	public void setOnReplyClickListener(FeedOprateListener.OnReplyClickListener onReplyClickListener){
		this.onReplyClickListener = onReplyClickListener;
	}
	
	public void setOnDeleteListener(FeedOprateListener.OnDeleteListener onDeleteListener){
		this.onDeleteListener = onDeleteListener;
	}
	
	/**
	 * Tagging with the URL lets showImageView find this view later. Wide images are 120dp tall:
	 * 400x200 gives 400*120/200 = 240dp wide and FIT_XY, while 800x200 gives 480, capped to 260dp
	 * with CENTER_CROP. Tall images are also 120dp tall: 100x300 gives 40, raised to 80dp with
	 * CENTER_CROP. Square images are 120x120dp.
	 */
	private void fillImageView(ImageView iv, String url,int width,int height,int defaultSrc) {
		iv.setTag(url);
		//根据图片的比例调整大小
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		int showWidth;
		if (width > height) {
			params.height = AppUtils.dip2px(m_context, 120);
			showWidth = width * 120 / height;
			if (showWidth > 260) {
				showWidth = 260;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);//居中裁剪
			} else {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width = AppUtils.dip2px(m_context, showWidth);
		} else if (width < height) {
			params.height = AppUtils.dip2px(m_context, 120);
			showWidth = width * 120 / height;
			if (showWidth < 80) {
				showWidth = 80;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width = AppUtils.dip2px(m_context, showWidth);
		} else {
			params.width = AppUtils.dip2px(m_context, 120);
			params.height = AppUtils.dip2px(m_context, 120);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		iv.setLayoutParams(params);
		//设置图片
		Bitmap bp = ImageDownLoader.getInstance().getBitmapFromMemCache(url);
		if (bp != null) {
			iv.setImageBitmap(bp);
		} else {
			iv.setImageResource(defaultSrc);
		}
	}
	
	/**
	 * Scroll positions are shifted by one header row before indexing. For example,
	 * firstVisibleItem 0 with 4 visible maps to indices -1..2, and -1 is skipped. Indices past the
	 * list end are skipped too.
	 */
	private void showImage(int firstVisibleItem, int visibleItemCount) {
		//header的item数
		final int headerCount = 1;
		int size = arraylist.size();
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			int index = i - headerCount;
			if (index >= 0 && index < size) {
				final NewThingsItem item = arraylist.get(index);
				// 加载活动图片
				if (!TextUtils.isEmpty(item.imgUrl)) {
					showImageView(listview, item.imgUrl, R.drawable.readbg_01);
				}
			}
		}
	}
	
	/**
	 * Public so the owner can install it on the list. Pictures load when scrolling stops, and
	 * pending downloads are cancelled while it moves.
	 */
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				showImage(mFirstVisibleItem,mVisibleItemCount);
			} else {
				cancelTask();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			// No idle event arrives before the first scroll, so the first callback that has
			// visible rows loads the initial screen once.
			if (isFirstEnter && visibleItemCount > 0) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
				isFirstEnter = false;
			}
		}
	};
	
	/**
	 * Does nothing if no row currently carries this URL as its tag. The download callback looks
	 * the view up again by tag, because the row may have been recycled for another post before the
	 * bitmap arrives.
	 */
	private void showImageView(final ListView listview, String url,final int defaultSrc) {
		ImageView imageView =(ImageView) listview.findViewWithTag(url);
		if(imageView!=null){
			Bitmap bp = ImageDownLoader.getInstance().downloadImage(url,new ImageDownLoader.OnImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					ImageView iv = (ImageView) listview.findViewWithTag(url);
					if (iv != null) {
						if (bitmap != null) {
							iv.setImageBitmap(bitmap);
						} else {
							iv.setImageResource(defaultSrc);
						}
					}
				}
			});
			// A bitmap returned right away is shown at once; otherwise the placeholder stays until
			// the callback fires.
			if(bp!=null){
				imageView.setImageBitmap(bp);
			}else{
				imageView.setImageResource(defaultSrc);
			}
		}
	}
	
	private void cancelTask(){
		ImageDownLoader.getInstance().cancelTask();
	}
	
	/**
	 * Loads pictures for the last recorded scroll window, for example after new data is bound
	 * while the list is still.
	 */
	public void showVisibleImage(){
		showImage(mFirstVisibleItem,mVisibleItemCount);
	}
	
	/**
	 * Resets only the first visible position to 0; the visible count stays whatever onScroll last
	 * recorded.
	 */
	public void showFirstPage(){
		mFirstVisibleItem = 0;
		showVisibleImage();
	}
}
