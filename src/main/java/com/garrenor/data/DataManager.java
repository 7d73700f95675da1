/*
 * Talks to the app's PHP backend for splash-screen, update-check, profile, reading-history,
 * discovery, chapter and recommendation data, and turns the JSON replies into data objects. Most
 * calls follow the same path: build a URL from Config.REQUEST_URL, fetch it through HttpRequest,
 * return null on the literal "failed" reply or on a non-zero errCode, and otherwise parse the
 * reply. Calls that go through fetchFromUrl also get a one-element isFromNet flag back, and a
 * successful reply is written to FsCache under its URL only when that flag is set. The history
 * methods share two things: the static throttle timestamp, and the cached history-list URL that
 * removeLocalHistory rebuilds and evicts after every save or delete.
 */
package com.garrenor.data;

import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.lib.Utils;
import com.garrenor.yuexinba.ChapterItem;
import com.garrenor.yuexinba.FocusItem;
import com.garrenor.yuexinba.RecommendBookInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	/**
	 * Time in milliseconds of the last accepted asycSaveHistory call. It is shared by all callers
	 * and is the only state the class keeps.
	 */
	private static long lastTime;
	
	/**
	 * Runs synchronously on the calling thread. It returns null on "failed", on a non-zero
	 * errCode, or on any exception, for example when errCode is missing and getInt throws.
	 */
	public static FlashScreenItem sycGetFlashScreenData()
	{
		FlashScreenItem ret = null;
		String url = new StringBuilder(Config.REQUEST_URL).append("db2/getflash.php?")
				.append(Config.cgifix).toString();
		
		try {
			boolean[] isFromNet = new boolean[1];
			// isFromNet is an out-parameter. Its single slot tells the code below whether the
			// reply came over the network, and so whether it still needs to be written to FsCache.
			String result = HttpRequest.fetchFromUrl(url, 1, FsCache.CACHE_EXPIRE_TIME_10MINUTE, false, isFromNet);
			if (result.equals("failed"))
			{
				return ret;
			}
			JSONObject jsobj = new JSONObject(result);
			int errCode = jsobj.getInt("errCode");
			if(errCode == 0){
				String imgUrl = jsobj.optString("url");
				String motto = jsobj.optString("motto");
				String mottoColor = jsobj.optString("mottoColor");
				int mottoPos = jsobj.optInt("mottoPos");
				// Caching happens only here, after errCode is 0, so an error reply is never stored
				// under the URL.
				if (isFromNet[0])
				{
					FsCache.getInstance().put(url, result);
				}
				ret = new FlashScreenItem();
				ret.setImgUrl(imgUrl);
				ret.setMotto(motto);
				ret.setMottoColor(mottoColor);
				ret.setMottoPos(mottoPos);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	

	
	/**
	 * Returns a non-null item only for errCode 0 (an update exists, with its feature text and
	 * download URL) or 1 (no update). Any other code, a "failed" reply or malformed JSON yields
	 * null.
	 */
	public static AppUpdateItem sycUpdateCheck(boolean autoCheck) {
		AppUpdateItem ret = null;
		int auto = autoCheck ? 1 : 0;
		String url = new StringBuilder(Config.REQUEST_URL).append("db2/version_check.php?version=")
				.append(Config.getVerName()).append("&vercode=")
				.append(Config.getAppver()).append("&auto=")
				.append(auto)
				.append(Config.cgifix).toString();
		try {
			// A manual check (autoCheck false) passes true as the last argument, and an automatic
			// check passes false.
			boolean needRefresh = !autoCheck;
			String result = HttpRequest.getResultForHttpGet(url, 
					3, needRefresh);
			if (result.equals("failed"))
			{
				return ret;
			}
			JSONObject jsobj = new JSONObject(result);
			ret = new AppUpdateItem();
			int errCode = jsobj.optInt("errCode");
			if(errCode == 0){
				ret.setHasUpdate(true);
				String feature = jsobj.optString("feature");
				ret.setFeature(feature);
				String downloadUrl = jsobj.optString("downloadUrl");
				ret.setDownloadUrl(downloadUrl);
			}else if(errCode == 1){
				ret.setHasUpdate(false);
			}else{//other error
				// The item built above is dropped so callers can tell an unknown server answer
				// apart from "no update".
				ret = null;
			}	
		} catch (JSONException e) {
		}
		return ret;
	}
	
	/**
	 * Only the first element of the "data" array is read. Every field is read with getString, so
	 * one missing key throws, is caught, and leaves the method returning null.
	 */
	public static UserInfo getUserInfo(String account){
		UserInfo userInfo = null;
		String url_path = new StringBuilder(Config.REQUEST_URL).append("getpersoninfo.php?account=")
					.append(account).toString();
		try {
			String result = HttpRequest.getResultForHttpGet(url_path, 3);
			if (result.equals("failed"))
			{
				return userInfo;
			}
			JSONObject jsonobj = new JSONObject(result);
			int errCode = jsonobj.getInt("errCode");
			if(errCode == 0){
				JSONArray jsonarray = jsonobj.getJSONArray("data");
				// opt(0) gives null for an empty array. The getString call that follows then
				// throws NullPointerException, which the JSONException handler does not catch.
				JSONObject jsondata = (JSONObject) jsonarray.opt(0);
				String avatar_temp = jsondata.getString("avatar");
				String avatar_url = jsondata.getString("avatar_url");
				String str_nickname = jsondata.getString("nickname");
				String str_sexy = jsondata.getString("sexy");
				String str_motto = jsondata.getString("motto");
				String fav_novel = jsondata.getString("fav_novel");
				String fav_author = jsondata.getString("fav_author");					
				userInfo = new UserInfo();
				userInfo.setAccount(account);
				userInfo.setAvatar(avatar_temp);
				userInfo.setAvatar_url(avatar_url);
				userInfo.setNickname(str_nickname);
				userInfo.setFavAuthor(fav_author);
				userInfo.setFavNovel(fav_novel);
				userInfo.setMotto(str_motto);
				userInfo.setSexy(str_sexy);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfo;
	}
	
	/**
	 * Fire-and-forget. It returns at once, and the request runs on the ThreadPoolUtils pool.
	 */
	public static void asycSaveHistory(final String bookid){
		//取消一次点击一次设置阅读记录
		if (System.currentTimeMillis() - lastTime > 4000)
		{
			lastTime = System.currentTimeMillis();
		}
		else
		{
			return;
		}
		
		if(!TextUtils.isEmpty(bookid))
		{
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					String url = new StringBuilder(Config.REQUEST_URL).append("save_history.php?book_id=")
							.append(bookid).append("&account=")
							.append(AppUtils.getAccount())
							.append("&device_id=")
							.append(Config.getDeviceID())
							.append(Config.cgifix).toString();
					
					String result = HttpRequest.getResultForHttpGet(url, 5);
					// The cached history list is evicted only when the save reached the server, so
					// the next sycGetReadHistory refetches a list that contains this book.
					if (!result.equals("failed"))
					{
						DataManager.removeLocalHistory();
					}
				}
			});
		}
	}
	
	/**
	 * Returns null on failure, an empty list for errCode 2, and the parsed items for errCode 0.
	 * hasMore is an optional out-parameter, written only in the errCode 0 case.
	 */
	public static ArrayList<ReadHistoryItem> sycGetReadHistory(String id, boolean [] hasMore)
	{
		ArrayList<ReadHistoryItem> list = null;
		// A null id becomes an empty string. That gives the exact URL that removeLocalHistory
		// rebuilds, so the first-page cache entry can be evicted.
		String s = id == null ? "" : id;
		String url = new StringBuilder(Config.REQUEST_URL).append("get_all_history_new.php?id=")
				.append(s)
				.append("&account=")
				.append(AppUtils.getAccount())
				.append("&device_id=")
				.append(Config.getDeviceID())
				.append(Config.cgifix).toString();
		try {
			// 1800000 ms = 30 minutes.
			long expireTime = 1800000L;
			boolean[] isFromNet = new boolean[1];
			String result = HttpRequest.fetchFromUrl(url, 
					3, expireTime, true, isFromNet);
			if (!result.equals("failed"))
			{
				JSONObject jsonObj = new JSONObject(result);
				int errCode = jsonObj.getInt("errCode");
				if (errCode == 0 || errCode == 2)
				{
					list = new ArrayList<ReadHistoryItem>();
					if (errCode == 0)
					{
						JSONArray jsonArray = jsonObj.optJSONArray("data");
						if (jsonArray != null)
						{
							int length = jsonArray.length();
							for (int i = 0; i < length; i++)
							{
								JSONObject jsonItem = jsonArray.optJSONObject(i);
								// Array entries that are not JSON objects are skipped, so the list
								// can be shorter than the array.
								if (jsonItem != null)
								{
									ReadHistoryItem item = new ReadHistoryItem();
									item.setId(jsonItem.optString("id"));
									item.setBookId(jsonItem.optString("book_id"));
									item.setAuthor(jsonItem.optString("author"));
									item.setCoverUrl(jsonItem.optString("cover_url"));
									item.setName(jsonItem.optString("bookname"));
									item.setDate(jsonItem.optString("date"));
									list.add(item);
								}
							}
						}
						// Only an errCode 0 reply is cached. An errCode 2 reply is returned as an
						// empty list but never stored.
						if (isFromNet[0])
						{
						    FsCache.getInstance().put(url, result);
						}
						if (hasMore != null && hasMore.length > 0)
						{
						    int more = jsonObj.optInt("more", 0);
						    // "more" defaults to 0, so a missing key reports no further pages.
						    // Only the value 1 means true.
						    hasMore[0] = more == 1 ? true : false;
						}
					}
				}	
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Unlike the save path, the local history cache is evicted whether or not the server request
	 * succeeded, because the result is ignored.
	 */
	public static void asycDeleteHistory(final String bookid)
	{			
		if(!TextUtils.isEmpty(bookid))
		{
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					String url = new StringBuilder(Config.REQUEST_URL).append("delete_history.php?book_id=")
							.append(bookid)
							.append("&account=")
							.append(AppUtils.getAccount())
							.append("&device_id=")
							.append(Config.getDeviceID())
							.append(Config.cgifix).toString();
					HttpRequest.getResultForHttpGet(url, 5);
					DataManager.removeLocalHistory();
				}
			});
		}
	}
	
	/**
	 * The URL must stay character-for-character equal to the one sycGetReadHistory builds with a
	 * null or empty id. If it differs, FsCache.remove misses the entry and the stale list keeps
	 * being served.
	 */
	public static void removeLocalHistory()
	{
		String url = new StringBuilder(Config.REQUEST_URL).append("get_all_history_new.php?id=")
				.append("&account=")
				.append(AppUtils.getAccount())
				.append("&device_id=")
				.append(Config.getDeviceID())
				.append(Config.cgifix).toString();
		FsCache.getInstance().remove(url);
	}

	/**
	 * Returns null only for null input. Malformed JSON still returns a group, with errCode -1.
	 * Each field is set only when its key is present, so absent keys leave the group's own
	 * defaults in place.
	 */
	public static NewThingGroup parseNewThingsGroup(String result){
		NewThingGroup essayGroup = null;
		if(result == null) {
		    return essayGroup;
		}
		essayGroup = new NewThingGroup();
		try{
			JSONObject jsonResult = new JSONObject(result);
			if(jsonResult.has("errCode")){
				int errCode = jsonResult.optInt("errCode");
				essayGroup.setErrCode(errCode);
			}
			if(jsonResult.has("errMsg")){
				String errMsg = jsonResult.optString("errMsg");
				essayGroup.setErrMsg(errMsg);
			}
			
			if(jsonResult.has("has_more")){
			    // A present but non-numeric value falls back to 1, so only an explicit 0 clears
			    // hasMore.
			    int has_more = jsonResult.optInt("has_more", 1);
			    if(has_more == 0){
			        essayGroup.setHasMore(false);
			    }else{
			        essayGroup.setHasMore(true);
			    }
			}
			
			if(jsonResult.has("new_count")){
			    essayGroup.setNewCount(jsonResult.optInt("new_count", 0));
			}
			
			if(jsonResult.has("items")){
				JSONArray jsonData = jsonResult.optJSONArray("items");
				ArrayList<NewThingsItem> dataList = parseItemList(jsonData);
				essayGroup.setDataList(dataList);
			}
			
			if(jsonResult.has("cache")){
				JSONArray cacheJsonData = jsonResult.optJSONArray("cache");
				// The "cache" array is stored back as its JSON text, and only when it has at least
				// one entry.
				if(cacheJsonData != null && cacheJsonData.length() > 0){
					essayGroup.setNeedCacheData(cacheJsonData.toString());
				}
			}
		}catch(JSONException e){
			essayGroup.setErrCode(-1);
		}
		return essayGroup;
	}
	
	/**
	 * A null array gives null rather than an empty list. Every index yields one item, in array
	 * order.
	 */
	public static ArrayList<NewThingsItem> parseItemList(JSONArray jsonData){
		ArrayList<NewThingsItem> ret = null;
		if(jsonData != null){
			ret = new ArrayList<NewThingsItem>();
			for(int i = 0; i < jsonData.length(); i++){
				JSONObject jsondata = jsonData.optJSONObject(i);
				NewThingsItem item = parseFeedItem(jsondata);
				ret.add(item);
			}
		}
		return ret;
	}
	
	/**
	 * Scalar fields use optString/optInt, so a missing key becomes an empty string or 0 instead of
	 * throwing.
	 */
	public static NewThingsItem parseFeedItem(JSONObject jsondata){
		String id = jsondata.optString("id");
		String account = jsondata.optString("account");
		String avatar = jsondata.optString("avatar");
		String avatar_url = jsondata.optString("avatar_url");
		String nickname = jsondata.optString("nickname");
		String publisher = jsondata.optString("publisher");
		String content = jsondata.optString("content");
		String from_route = jsondata.optString("from_route");
		String date = jsondata.optString("date");
		NewThingsItem item = new NewThingsItem(id, account, 
				avatar, avatar_url, nickname, date, content, null, from_route, publisher);
		item.imgUrl = jsondata.optString("img_url");
		item.width = jsondata.optInt("width");
		item.height = jsondata.optInt("height");
		// Each liker becomes a UserInfo holding only account, nickname and avatar_url.
		JSONArray likeJsonArray = jsondata.optJSONArray("like");
		if(likeJsonArray != null){
			for(int j = 0; j < likeJsonArray.length(); j++){
				JSONObject userObj = likeJsonArray.optJSONObject(j);
				UserInfo info = new UserInfo();
				info.setAccount(userObj.optString("account"));
				info.setNickname(userObj.optString("nickname"));
				info.setAvatar_url(userObj.optString("avatar_url"));
				item.addLikeUser(info);
			}
		}
		
		JSONArray replyJsonArray = jsondata.optJSONArray("reply");
		if(replyJsonArray != null){
			for(int j = 0; j < replyJsonArray.length(); j++){
				JSONObject replyObj = replyJsonArray.optJSONObject(j);
				JSONObject senderUserObj = replyObj.optJSONObject("sender");
				UserInfo senderInfo = new UserInfo();
				senderInfo.setAccount(senderUserObj.optString("account"));
				senderInfo.setNickname(senderUserObj.optString("nickname"));
				senderInfo.setAvatar_url(senderUserObj.optString("avatar_url"));
				
				// The key is read exactly as spelled here and must match the server's field name.
				JSONObject receiverUserObj = replyObj.optJSONObject("reveiver");
				UserInfo receiverInfo = new UserInfo();
				receiverInfo.setAccount(receiverUserObj.optString("account"));
				receiverInfo.setNickname(receiverUserObj.optString("nickname"));
				receiverInfo.setAvatar_url(receiverUserObj.optString("avatar_url"));
				String replyContent = replyObj.optString("content");
				NewThingsItem.ReplyItem replyItem = new NewThingsItem.ReplyItem();
				replyItem.content = replyContent;
				replyItem.sender = senderInfo;
				replyItem.receiver = receiverInfo;
				// Called only after content, sender and receiver are assigned, so it works on the
				// complete reply.
				replyItem.buildRichContent();
				item.addReplyItem(replyItem);
			}
		}
		return item;
	}
	
	/**
	 * Returns null for a null array. Otherwise there is one UserInfo per index. fav_author and
	 * fav_novel default to an empty string.
	 */
	public static ArrayList<UserInfo> parseUserInfos(JSONArray jsonarray){
	    ArrayList<UserInfo> list = null;
		if(jsonarray != null){
			list = new ArrayList<UserInfo>();
			for(int i = 0; i < jsonarray.length(); i ++) {
				JSONObject jsondata = jsonarray.optJSONObject(i);
				String account = jsondata.optString("account");
				String avatar = jsondata.optString("avatar");
				String avatar_url = jsondata.optString("avatar_url");
				String nickname = jsondata.optString("nickname");
				String motto = jsondata.optString("motto");
				String location = jsondata.optString("location");
				String sexy = jsondata.optString("sexy");
				String loginTime = jsondata.optString("login_time");
				// Any value other than 1, including a missing key (read as 0), makes the user a
				// non-server user.
				boolean isServer = jsondata.optInt("is_server") == 1;
				String fav_author = jsondata.optString("fav_author", "");
				String fav_novel = jsondata.optString("fav_novel", "");
				UserInfo info = new UserInfo();
				info.setAccount(account);
				info.setAvatar(avatar);
				info.setAvatar_url(avatar_url);
				info.setLocation(location);
				info.setLoginTime(loginTime);
				info.setSexy(sexy);
				info.setNickname(nickname);
				info.setMotto(motto);
				info.setServer(isServer);
				info.setFavAuthor(fav_author);
				info.setFavNovel(fav_novel);
				list.add(info);
			}
			
		}
		return list;
	}
	
	/**
	 * Returns null on "failed", on a non-zero errCode or on malformed JSON. A missing
	 * max_new_thing_id becomes 0.
	 */
	public static FindItem getFindData(String account)
	{
	    FindItem item = null;
	    String url = UrlBuilder.getFindUrl(account);
	    boolean[] isFromNet = new boolean[1];
	    String result = HttpRequest.fetchFromUrl(url, 2, FsCache.CACHE_EXPIRE_TIME_30SED, false, isFromNet);
	    if(!"failed".equals(result))
	    {
	        try {
                JSONObject jsonObj = new JSONObject(result);
                int errCode = jsonObj.optInt("errCode");
                if (errCode == 0)
                {
                    item = new FindItem();
                    item.setFriendTips(jsonObj.optString("friend_tips"));
                    item.setMaxId(jsonObj.optInt("max_new_thing_id"));
                    item.setNewThingsTips(jsonObj.optString("new_thing_tips"));
                    
                    if(isFromNet[0])
                    {
                        FsCache.getInstance().put(url, result);
                    } 
                }
             } catch (JSONException e) {
                 e.printStackTrace();
             }
	    }
	    
	    return item;
	}
	
	/**
	 * Same parsing as getChapterInfo. Only the URL differs, looked up by reading progress instead
	 * of by chapter id.
	 */
	public static ChapterItem getProChapterInfo(String bookId, String progress)
	{
	    String url = UrlBuilder.makeGetProChapterInfo(bookId, progress);
	    return getChapterInfoData(url, bookId);
	}
	
	public static ChapterItem getChapterInfo(String bookId, String chapterId)
	{
	    String url = UrlBuilder.makeGetChapterInfo(bookId, chapterId);
	    return getChapterInfoData(url, bookId);
	}
	
	/**
	 * Shared by both chapter lookups. The bookId comes from the caller and is copied into the
	 * item, because the reply's fields do not include it.
	 */
	private static ChapterItem getChapterInfoData(String url, String bookId)
	{
	    ChapterItem item = null;
	    boolean[] isFromNet = new boolean[1];
	    String result = HttpRequest.fetchFromUrl(url, 3, FsCache.CACHE_EXPIRE_TIME_30MINUTE, false, isFromNet);
        if (!result.equals("failed"))
        {                                  
            try {
                JSONObject jsObj = new JSONObject(result);
                int errCode = jsObj.optInt("errCode");
                if (errCode == 0)
                {                           
                    if (isFromNet[0])
                    {
                        // The reply is cached as soon as errCode is 0, before the chapter fields
                        // are read. A getString failure below therefore still leaves the reply
                        // cached while the method returns null.
                        FsCache.getInstance().put(url, result);
                    }
                    JSONArray jsonArray = jsObj.getJSONArray("data");
                    // Only the first chapter record in "data" is used.
                    jsObj = jsonArray.getJSONObject(0);
                    String ChapterId = jsObj.getString("ChapterId");
                    String contentUrl = jsObj.getString("ContentURL");
                    String preChapterId = jsObj.getString("PreChapterId");
                    String nextChapterId = jsObj.getString("NextChapterId");
                    String chapterName = jsObj.getString("BookChapter");
                    String percent = jsObj.getString("Percent");

                    item = new ChapterItem();
                    item.setBookId(bookId);
                    item.setChapterName(chapterName);
                    item.setContentUrl(contentUrl);
                    item.setCurId(ChapterId);
                    item.setNextId(nextChapterId);
                    item.setPreId(preChapterId);
                    item.setPercent(percent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
	}
	
	 /**
	  * Builds all four recommendation sections from one reply. Any missing array or key throws,
	  * the catch-all discards everything, and the method returns null, so callers never get a
	  * partly filled group.
	  */
	 public static RecommendDataGroup getRecommendData(long expireTime, boolean[] isFromNet, int retryTimes)
	    {
    		RecommendDataGroup recommendDataGroup = null;
	        String url = UrlBuilder.makeGetAllRecommendDataUrl(AppUtils.getAccount());
	        try{
	            // The caller's isFromNet is passed straight through and filled in by this call.
	            String result = HttpRequest.fetchFromUrl(url, retryTimes, expireTime, true, isFromNet);
	            if (!result.equals("failed"))
	            {
	                JSONObject jsonobj = new JSONObject(result);
	                int errCode = jsonobj.getInt("errCode");
	                if(errCode == 0){
	                	recommendDataGroup = new RecommendDataGroup();
	                    JSONArray jsonarray = jsonobj.getJSONArray("data_top");
	                    ArrayList<FocusItem> recommendTop = new ArrayList<FocusItem>();
	                    int totalnum = jsonarray.length();
	                    for (int i = 0; i < totalnum; i ++) {
	                        JSONObject jsondata = (JSONObject) jsonarray.opt(i);
	                        String imgurl = jsondata.getString("imgurl");
	                        String type = jsondata.getString("type");
	                        String id = jsondata.getString("id");
	                        FocusItem item2 = new FocusItem(imgurl, type, id);
	                        recommendTop.add(item2);
	                    }
	                    recommendDataGroup.recommendTop = recommendTop;
	                    // Records the number of top (focus) entries, the same count as
	                    // recommendTop's size.
	                    recommendDataGroup.gallerytotalnum = totalnum;
	                    JSONArray jsonArray1 = jsonobj.getJSONArray("data_recommend1");
	                    ArrayList<RecommendBookInfo> recommendEditor = new ArrayList<RecommendBookInfo>();
	                    for (int i = 0; i < jsonArray1.length(); i ++) {
	                        JSONObject jsondata = (JSONObject) jsonArray1.opt(i);
	                        String bookid = jsondata.getString("bookid");
	                        String bookname = jsondata.getString("bookname");
	                        String cover_url = jsondata.getString("cover_url"); 
	                        String reason = jsondata.getString("reason");
	                        RecommendBookInfo item = new RecommendBookInfo(bookid, cover_url, bookname, reason);
	                        recommendEditor.add(item);
	                    }
	                    recommendDataGroup.recommendEditor = recommendEditor;
	                    
	                    JSONArray jsonArray2 = jsonobj.getJSONArray("data_recommend2");
	                    ArrayList<RecommendBookInfo> recommendBayou = new ArrayList<RecommendBookInfo>();
	                    for (int i = 0; i < jsonArray2.length(); i ++) {
	                        JSONObject jsondata = (JSONObject) jsonArray2.opt(i);
	                        String bookid = jsondata.getString("bookid");
	                        String bookname = jsondata.getString("bookname");
	                        String cover_url = jsondata.getString("cover_url"); 
	                        String brief = jsondata.getString("brief");
	                        RecommendBookInfo item = new RecommendBookInfo(bookid, cover_url, bookname, brief);
	                        recommendBayou.add(item);
	                    }
	                    recommendDataGroup.recommendBayou = recommendBayou;
	                    
	                    JSONArray jsonArray3 = jsonobj.getJSONArray("data_guess");
	                    ArrayList<RecommendBookInfo> guessLike = new ArrayList<RecommendBookInfo>();
	                    for (int i = 0; i < jsonArray3.length(); i ++) {
	                        JSONObject jsondata = (JSONObject) jsonArray3.opt(i);
	                        String id = jsondata.getString("id");
	                        String bookname = jsondata.getString("name");
	                        String cover_url = jsondata.getString("cover_url"); 
	                        String author = jsondata.getString("author");
	                        String brief = jsondata.getString("brief");
	                        // The display name gets the author appended in brackets: for example,
	                        // name "X" with author "Y" becomes "X[Y]".
	                        RecommendBookInfo item = new RecommendBookInfo(id, cover_url, bookname 
	                        		+ "[" + author + "]", brief);
	                        guessLike.add(item);
	                    }
	                    recommendDataGroup.guessLike = guessLike;	           
	                    
	                    // Reached only after all four sections parsed, so only a fully parsable
	                    // reply is cached. The null check allows callers that pass no flag.
	                    if (isFromNet != null && isFromNet[0])
	                    {
	                        FsCache.getInstance().put(url, result);
	                    }
	                }
	            }
	        }catch(Exception e){
	        }
	        
	        return recommendDataGroup;
	    }

	    /**
	     * Plain holder filled by getRecommendData. Its fields stay null until assigned.
	     */
	    public static class RecommendDataGroup
	    {
	        public ArrayList<RecommendBookInfo> guessLike;
	        public ArrayList<FocusItem> recommendTop;
	        public ArrayList<RecommendBookInfo> recommendEditor;
	        public ArrayList<RecommendBookInfo> recommendBayou;
	        public int gallerytotalnum = 0;
	        
	        /**
	         * True only when all four lists are non-empty according to Utils.isEmpty.
	         * gallerytotalnum plays no part in the check.
	         */
	        public boolean isValid()
	        {
	            boolean ret = false;
	            if (!Utils.isEmpty(guessLike) && !Utils.isEmpty(recommendTop)
	                    && !Utils.isEmpty(recommendEditor) && !Utils.isEmpty(recommendBayou))
	            {
	                ret = true;
	            }
	            return ret;
	        }
	    }
}
