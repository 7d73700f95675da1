/*
 * Holds one feed entry (author, text, source line, likers and replies) and turns parts of it into
 * clickable spans for display. setFrom looks for a 《…》 title in the source text and, if one is
 * present, renders it as HTML with the title as a book link. addLikeUser only appends to
 * likerList, so formatLikerList must run afterwards to refresh likeUserListBuilder; addLike and
 * removeLike do this themselves. Every liker span shares one click callback that opens that user's
 * timeline, while each ReplyItem builds its own span text. The entry is passed between components
 * as a Parcelable that carries only its scalar fields.
 */
package com.garrenor.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.ChatUtils;
import com.garrenor.lib.Utils;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.NickNameSpan.OnNickNameSpanCallBack;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;
import java.util.List;

//新鲜事对象
public class NewThingsItem implements Parcelable
{

	public boolean isCommentFrom=false;//from是否是一个书评((例如: 《哈利波特》)圈出来的是书名)
	/**
	 * Linked rendering of from, assigned by setFrom only when the text holds both title brackets.
	 */
	public Spanned spannedFrom;
	
	/**
	 * May hold null entries; formatLikerList skips them.
	 */
	public List<UserInfo> likerList = null;
	public ArrayList<ReplyItem>replyList;
	/**
	 * Liker nicknames joined by 、, each covered by a NickNameSpan; null when likerList is null or
	 * empty.
	 */
	public SpannableStringBuilder likeUserListBuilder;

	/**
	 * These three values are carried through the Parcel along with the text fields.
	 */
	public String imgUrl;
	public int width;
	public int height;

	private String id;//新鲜事id
	private String account;//账号
	private String avatar;//头像
	private String avatar_url;//头像url
	private String nickname;//用户称呼
	private String date;//时间
	private String content;//评论主要内容
	private String comment_num;//评论数
	private String from;//来自 (例如: 《哈利波特》) 或者为空
	private String publisher;//发布者

	public NewThingsItem()
	{
	}

	public NewThingsItem(String id, String account, String avatar, String avatar_url, String nickname, String date,
			String content, String comment_num, String from, String publisher)
	{
		this.id = id;
		this.account = account;
		this.avatar = avatar;
		this.avatar_url = avatar_url;
		this.nickname = nickname;
		this.date = date;
		this.content = content;
		this.comment_num = comment_num;
		this.publisher = publisher;
		// Goes through setFrom rather than assigning directly, so isCommentFrom and spannedFrom
		// are derived from the text.
		setFrom(from);
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public String getAvatar_url()
	{
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url)
	{
		this.avatar_url = avatar_url;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getComment_num()
	{
		return comment_num;
	}

	public void setComment_num(String comment_num)
	{
		this.comment_num = comment_num;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		if (isCommentBook(from))
		{
			this.spannedFrom = Html.fromHtml(getHtmlCode(from));
			isCommentFrom=true;
		}else{
			isCommentFrom=false;
		}
		
		this.from = from;
	}

	//是否是一本书模板
	private boolean isCommentBook(String from){
		// Both brackets only need to appear somewhere in the text; their order is not checked
		// here.
		if(from.indexOf("《")!=-1&&from.indexOf("》")!=-1){
			return true;
		}
		return false;
	}
	
	//换成html.
	private String getHtmlCode(String from){
		String htmlCode=from;
		int start = from.indexOf("《");
		int end = from.indexOf("》");
		String bookName="";
		// If 》 comes before 《, substring throws, the catch swallows it, and the original text is
		// returned unescaped.
		try{
			bookName=from.substring(start+1, end);
			// Example: "读《A&B》有感" becomes the escaped "读《", then a link whose text is "A&amp;B"
			// and whose bookname parameter is the URI-encoded title, then the escaped "》有感". The
			// title is URI-encoded for the query and then HTML-escaped because it sits inside the
			// href attribute.
			htmlCode=TextUtils.htmlEncode(from.substring(0, start+1))+"<a href=\"yue_book_detail://x.x.com/detail?type=2&amp;bookname="+TextUtils.htmlEncode(Uri.encode(bookName))+"\">"+TextUtils.htmlEncode(bookName)+"</a>"+TextUtils.htmlEncode(from.substring(end,from.length()));
			return htmlCode;
		}catch(Exception e){
		}
		return htmlCode;
	}
	
	public String getPublisher()
	{
		return publisher;
	}

	public void setPublisher(String publisher)
	{
		this.publisher = publisher;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getAccount()
	{
		return account;
	}

	public void setAccount(String account)
	{
		this.account = account;
	}

	/**
	 * Shared by every liker span of this entry. It stores "1" as the user's avatar when the avatar
	 * URL is null or doesn't start with http, otherwise "0". It passes the same number to the
	 * timeline page, which it opens from the current top activity.
	 */
	private NickNameSpan.OnNickNameSpanCallBack onNickNameCallBack=new NickNameSpan.OnNickNameSpanCallBack() {
		
		@Override
		public void onClick(UserInfo user) {
			String url = user.getAvatar_url();
			int s;
			if(url == null || !url.startsWith("http"))
			{
				user.setAvatar("1");
				s = 1;
			}else{
				user.setAvatar("0");
				s= 0;
			}
			SwitchPage.goPersonTimeLine(YueApplication.getTopActivity(), user.getAccount(), user.getNickname(), s,
					user.getAvatar_url(), true);
		}
	};
	
	/**
	 * Rebuilds likeUserListBuilder from scratch. For likers A, null and B the result is "A、B",
	 * with one span on each name.
	 */
	public void formatLikerList()
	{
	    if (this.likerList != null && this.likerList.size() > 0)
        {
            likeUserListBuilder = new SpannableStringBuilder();
        } else
        {
            likeUserListBuilder = null;
            return;
        }
	    
		for (UserInfo ui : likerList)
		{
			// Null users and empty nicknames are skipped, so a list of only such entries leaves an
			// empty, non-null builder.
			if (ui != null && !TextUtils.isEmpty(ui.getNickname()))
			{
				// The separator goes only between names, never before the first one.
				if (likeUserListBuilder.length() != 0)
				{
					likeUserListBuilder.append("、");
				}

				int start = likeUserListBuilder.length();
				likeUserListBuilder.append(ui.getNickname());
				// Exclusive bounds keep the separator appended next from joining this name's span.
				likeUserListBuilder.setSpan(new NickNameSpan(ui,onNickNameCallBack), start, likeUserListBuilder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public void addLikeUser(UserInfo ui)
	{
		if (this.likerList == null)
		{
			this.likerList = new ArrayList<UserInfo>();
		}
		this.likerList.add(ui);
	}
	
	public void addReplyItem(NewThingsItem.ReplyItem item){
		if (this.replyList == null)
		{
			this.replyList = new ArrayList<NewThingsItem.ReplyItem>();
		}

		this.replyList.add(item);
	}

	public boolean isLikeEmpty()
	{
		return Utils.isEmpty(this.likerList);
	}
	
	public boolean isReplyEmpty(){
		return Utils.isEmpty(replyList);
	}

	/**
	 * Compares the logged-in account with each liker, scanning from the end. It returns false when
	 * no account is set or likerList is null.
	 */
	public boolean isLiked()
	{
		String account = AppUtils.getAccount();
		if (TextUtils.isEmpty(account) || this.likerList == null)
		{
			return false;
		}
		for (int i = this.likerList.size() - 1; i >= 0; i--)
		{
			UserInfo mUserInfo = this.likerList.get(i);
			if (account.equals(mUserInfo.getAccount()))
			{
				return true;
			}

		}
		return false;
	}

	/**
	 * Removes only the last liker whose account matches the logged-in one and then rebuilds the
	 * span text. If nothing matches, the list is left untouched.
	 */
	public void removeLike()
	{
		String account = AppUtils.getAccount();
		if (TextUtils.isEmpty(account) || this.likerList == null)
		{
			return;
		}
		for (int i = this.likerList.size() - 1; i >= 0; i--)
		{
			UserInfo mUserInfo = this.likerList.get(i);
			if (account.equals(mUserInfo.getAccount()))
			{
				this.likerList.remove(i);
				formatLikerList();
				return;
			}

		}
	}

	/**
	 * Builds a UserInfo from the current session and appends it, but only when logged in and the
	 * account is non-empty; it does not consult isLiked first.
	 */
	public void addLike()
	{
		
		if(!AppUtils.isLogined())
		{
			return;
		}
		
		
		String account = AppUtils.getAccount();
		String name = AppUtils.getNickName();
		UserInfo user = new UserInfo();
		user.setAccount(account);
		user.setNickname(name);
		user.setAvatar_url(AppUtils.getAvatarUrl());
		if (!TextUtils.isEmpty(account))
		{
			addLikeUser(user);
			formatLikerList();
		}
	}

	/**
	 * One reply under the entry; buildRichContent must run after sender, receiver and content are
	 * set.
	 */
	public static class ReplyItem
	{
		public UserInfo sender;
		public UserInfo receiver;
		public String content;
		public SpannableStringBuilder richContent;
		public int state = 2;
		
		/**
		 * Produces "Tom回复Ann:hello", with spans on both names. Without a receiver it produces
		 * "Tom:hello". The colon is always appended, even when there is no sender.
		 */
		public void buildRichContent()
		{
			
			
		    richContent = new SpannableStringBuilder();
		    int start;
		    
		    if (sender != null && !TextUtils.isEmpty(sender.getNickname()))
		    {

				start = richContent.length();
				richContent.append(sender.getNickname());
				richContent.setSpan(new NickNameSpan(sender,onNickNameSpanCallBack), start, richContent.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    }
			
			if(receiver!=null && !TextUtils.isEmpty(receiver.getNickname()) ){
				richContent.append("回复");
				start = richContent.length();
				richContent.append(receiver.getNickname());
				richContent.setSpan(new NickNameSpan(receiver,onNickNameSpanCallBack), start, richContent.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			richContent.append(":");
			
			content = this.content;
			CharSequence cs ;
			// Emoji are converted at a 0.67 scale; if that returns null, the plain content is
			// passed to the link pass instead.
			SpannableString hasEmojiContent = ChatUtils.getRealEmojiText(this.content, null, 0.67F, 
					YueApplication.getAppContext());
			if (hasEmojiContent != null)
			{
			    cs = ChatUtils.getherHyperLink(hasEmojiContent);
			} else 
			{
	            cs = ChatUtils.getherHyperLink(this.content);
	        }
					
			richContent.append(cs);
		}

        /**
         * Safe to call before or after buildRichContent, because the spans hold the forwarder
         * below, which reads this field only at click time.
         */
        public void setOnNickNameCallBack(OnNickNameSpanCallBack nickNameCallBack) {
            this.onNickNameCallBack = nickNameCallBack;
        }
        
        // 转发给外部设置的回调
        private OnNickNameSpanCallBack onNickNameSpanCallBack = new OnNickNameSpanCallBack() {
			
			@Override
			public void onClick(UserInfo user) {
				if (onNickNameCallBack != null)
				{
					onNickNameCallBack.onClick(user);
				}
			}
		};
        
        /**
         * While null, clicks on reply names do nothing.
         */
        OnNickNameSpanCallBack onNickNameCallBack = null;
		
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1)
	{

		// Write order must match the read order in the Parcel constructor; comment_num, the lists
		// and the spans are not written.
		dest.writeString(id);
		dest.writeString(account);
		dest.writeString(avatar);
		dest.writeString(avatar_url);
		dest.writeString(nickname);
		dest.writeString(content);
		dest.writeString(from);
		dest.writeString(date);
		dest.writeString(publisher);
		dest.writeString(imgUrl);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public NewThingsItem(Parcel source)
	{
		id = source.readString();
		account = source.readString();
		avatar = source.readString();
		avatar_url = source.readString();
		nickname = source.readString();
		content = source.readString();
		// Assigned directly, so isCommentFrom and spannedFrom keep their defaults until setFrom is
		// called.
		from = source.readString();
		date = source.readString();
		publisher = source.readString();
		imgUrl = source.readString();

		width = source.readInt();
		height = source.readInt();
	}
	
	 /**
	  * Android rebuilds entries from a Parcel through this creator.
	  */
	 public static final Parcelable.Creator<NewThingsItem> CREATOR = new Parcelable.Creator<NewThingsItem>() 
	 {  
		 
	     public NewThingsItem[] newArray(int size) 
	     {  
	         return new NewThingsItem[size];  
	     }  
	     
		@Override
		public NewThingsItem createFromParcel(Parcel source)
		{
			return new NewThingsItem(source);
		} 
	 };

}
