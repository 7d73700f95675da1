/*
 * Builds the request addresses the app sends to its servers, as plain strings made from fixed
 * endpoint paths, fixed query values and caller-supplied values. Every method is static, reads no
 * shared fields and can be called in any order. Most end the query with the string from
 * ConfigVersion.getVersion(). Some return a complete http address, some only a path and query with
 * no scheme or host, and a few return fixed addresses with nothing added. Caller values are mostly
 * inserted as given; only the free-text parameters of a few methods are percent-encoded with
 * URLEncoder, and getPVUrl also passes its result through XMLHelper.getUrlStr.
 */
package com.norveza.common;

import android.content.Context;
import android.text.TextUtils;

import com.norveza.beans.CgyData;
import com.sq.sdk.log.Log4an;
import com.sq.sdk.version.ConfigVersion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * URL管理
 * 
 */
public class Urls {

	/**
	 * 获取全部数据接口
	 * 
	 * @return
	 */
	public static String getAllDataURL() {
		// The base has no query mark, so one is added before the version string, giving base + "?"
		// + version.
		String url = "http://app.appstore.example/android/appinfo.php";
		url += "?" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 更新信息获取接口
	 * 
	 * @return
	 */
	public static String getBookUpdateURL() {
		// The base already ends in "?", so the version string follows directly with no ampersand.
		String url = "http://api.novelsite.example/reader/bc_get_bookinfos.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 热搜关键字更新
	 * 
	 * @return
	 */
	public static String getSearchUrl(String type) {
		// type must not be null, because type.equals is called on it. Each branch's fragment ends
		// in "&" so that the version string can be appended straight after.
		StringBuilder sb = new StringBuilder();
		sb.append("http://").append("api.novelsite.example");
		sb.append("/reader/bc_search_interface.php?");
		// Example: "sTag" gives "...bc_search_interface.php?booktag=booktag&booktag_num=200&" plus
		// the version. Any unmatched type falls to the else branch, which repeats the "sHot"
		// query.
		if (type.equals("sHot")) {
			sb.append("search_author=search_author&key_book=key_book&search_num=100&");
		} else if (type.equals("sTag")) {
			sb.append("booktag=booktag&booktag_num=200&");
		} else if (type.equals("sAuthor")) {
			sb.append("key_author=key_author&search_num=200&");
		} else if (type.equals("sBList")) {
			sb.append("qi_tag=qi_tag&qi_tag_num=200&");
		} else {
			sb.append("search_author=search_author&key_book=key_book&search_num=100&");
		}
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 获取推荐首页书籍列表url
	 * 
	 * @return
	 */
	public static String getMainUrl(String[] str) {
		String url = "http://api.novelsite.example/reader/bc_reader_new_index.php?";
		// str needs at least three elements, and they are used out of index order: str[0] is the
		// page index, str[2] the count, and str[1] is inserted raw as a ready-made "key=value"
		// fragment. Example: {"1","sex=2","20"} gives "pageIndex=1&num=20&sex=2&appid=1&addr=rec&"
		// plus the version.
		url = url + "pageIndex=" + str[0];
		url = url + "&num=" + str[2];
		url = url + "&" + str[1];
		url = url + "&appid=1&addr=rec";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * Offer Wall 是否显示
	 * 
	 * @return
	 */
	public static String getOffWallIsShow() {
		String url = "http://app.appstore.example/android/appinfo.php?req_type=is_ofw_open";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * Offerwall列表地址
	 * 
	 * @param page
	 * @return
	 */
	public static String getOfferWallUrl(String page, String ofw_type) {
		String url = "http://app.appstore.example/android/ofw.php?";
		// The page size is fixed at 30, so callers only choose which page and which offer-wall
		// type to request.
		url += "pagesize=30";

		url += "&pageindex=" + page;
		url += "&ofw_type=" + ofw_type;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * Offerwall详情地址
	 * 
	 * @param id
	 * @param sd
	 * @return
	 */
	public static String getOfferWallItemUrl(String id, String sd) {
		String url = "http://app.appstore.example/android/ofwview.php?";
		url += "id=" + id;
		url += "&sd=" + sd;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 设置广告地址
	 * 
	 * @return
	 */
	public static String getAdvertisingURL(String[] arr) {
		// The banner value depends only on the shape of arr, and its elements are never read: null
		// gives banner=1, an empty array gives banner=2, and a one-element array gives banner=3.
		String url = "";
		if (null == arr) {
			url = "http://app.appstore.example/android/" + "ad.php?banner=1";
		} else if (arr.length == 0) {
			url = "http://app.appstore.example/android/" + "ad.php?banner=2";
		} else if (1 == arr.length) {
			url = "http://app.appstore.example/android/" + "ad.php?banner=3";
		}
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 意见反馈提交地址
	 * 
	 * @param content
	 * @param contact
	 * @return
	 */
	public static String getFeedBackInsertURL(String content, String contact) {
		String url = "";
		try {
			// content and contact are percent-encoded as GBK rather than UTF-8. PageType is sent
			// with an empty value.
			url = "http://api2.novelsite.example/reader/bc_bbs_fankui_interface.php" + "?bbs=fankui&content="
					+ URLEncoder.encode(content, "gbk") + "&contact="
					+ URLEncoder.encode(contact, "gbk") + "&PageType=";
			url += "&" + ConfigVersion.getVersion();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If the charset is rejected, the method returns "" instead of a partial address, so
			// callers should treat an empty result as failure.
			url = "";
		}
		return url;

	}

	/**
	 * 意见反馈列表获取
	 * 
	 * @return
	 */
	public static String getFeedBackListURL() {
		// The list size is fixed at 10 entries; PageType is sent empty here, the same as in the
		// feedback submit address.
		String url = "http://api.novelsite.example/reader/bc_bbs_fankui_interface.php"
				+ "?bbs=see&bbs_num=10&PageType=";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取网络书籍目录
	 * 
	 * @param id
	 * @param pageIndex
	 * @param vid
	 * @param eid
	 * @param isShowChapterInfo
	 * @param isShowBookFlag
	 * @return
	 */
	public static String getBookCatalogUrl(String id, String pageIndex,
			String vid, String eid, boolean isShowChapterInfo,
			boolean isShowBookFlag) {
		String url = "http://api.novelsite.example/reader/bc_chapter.php?";
		// TextUtils.isEmpty treats null and "" alike. With no page index the request is addressed
		// by chapter: id "5" and eid "9" give "pagesize=60&bookId=5&chapterId=9", and vid is
		// ignored.
		if (TextUtils.isEmpty(pageIndex)) {
			url += "pagesize=60";
			url += "&" + "bookId" + "=" + id;
			url += "&" + "chapterId" + "=" + eid;
		} else {
			// With a page index, vid is added only when it is non-empty. For example, pageIndex
			// "2" and vid "3" give "pagesize=60&bookId=5&pageIndex=2&vid=3".
			if (TextUtils.isEmpty(vid)) {
				url += "pagesize=60";
				url += "&" + "bookId" + "=" + id;
				url += "&" + "pageIndex" + "=" + pageIndex;
			} else {
				url += "pagesize=60";
				url += "&" + "bookId" + "=" + id;
				url += "&" + "pageIndex" + "=" + pageIndex;
				url += "&" + "vid" + "=" + vid;
			}
		}
		// Each flag adds its own parameter independently, after the paging part and before the
		// version string.
		if (isShowChapterInfo) {
			url += "&isShowChapterInfo=true";
		}
		if (isShowBookFlag) {
			url += "&Disclaime=true";
		}
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 章节下载url
	 * 
	 * @param arr
	 *            0:书籍id,1:章节id,2:章节序号
	 * @param session
	 * @param isShowBookFlag
	 * @return
	 */
	public static String getBookContentUrl(String[] arr, String session,
			boolean isShowBookFlag) {
		String url = "http://api.novelsite.example/reader/bc_showchapter.php?encrypt=1&tag=np&";
		// arr must hold at least three elements (book id, chapter id, chapter count), or an
		// ArrayIndexOutOfBoundsException is thrown.
		url += "bookId=" + arr[0];
		url += "&chapterid=" + arr[1];
		url += "&chapterCount=" + arr[2];
		if (isShowBookFlag) {
			// The flag is written here with the lower-case key "disclaime". The catalog and cover
			// addresses use "Disclaime".
			url += "&disclaime=true";
		}
		url += "&" + ConfigVersion.getVersion();
		// session is appended after the version string, so it is the last parameter of the query.
		url += "&session=" + session;
		return url;
	}

	/**
	 * 获取书籍封面及简介接口
	 * 
	 * @param bid
	 * @param disclaimeCId
	 * @return
	 */
	public static String getBookIndexURL(String bid, String disclaimeCId,
			String userId, boolean isShowBookFlag) {
		String url = "http://api.novelsite.example/reader/bc_cover.php?";
		url += "bookId=" + bid;
		if (isShowBookFlag) {
			url += "&Disclaime=true";
		}
		url += "&user_id=" + userId;
		// The fixed block ends in "&" so that either the optional disclaimeCId pair or the version
		// string can follow it directly.
		url += "&book=same&book_num=1&otherbooks=5&lastchaps=1"
				+ "&keyword=keyword&keyword_num=3&";
		// disclaimeCId is added only when non-empty, and carries its own trailing "&" for the same
		// reason.
		if (!TextUtils.isEmpty(disclaimeCId)) {
			url += "disclaimeCId=" + disclaimeCId + "&";
		}
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 下载书籍起始ID、下载总数范围
	 * 
	 * @param bookId
	 * @param pageIndex
	 * @return
	 */
	public static String getDownloadCatalogURL(String bookId, int pageIndex) {
		String url = "http://api.novelsite.example/reader/bc_down_chapters.php?";
		url += "bookId=" + bookId;
		// The int page index is turned into decimal text by string concatenation, for example 3
		// becomes "pageIndex=3".
		url += "&pageIndex=" + pageIndex;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 书包章节文件下载地址
	 * 
	 * @param params
	 *            0:书籍id,1:章节id,2:章节数
	 * @return
	 */
	public static String getBookBagFileDownloadURL(String[] params) {
		// The assert is checked only when assertions are enabled at run time. Otherwise an array
		// shorter than three elements fails with ArrayIndexOutOfBoundsException at params[1] or
		// params[2].
		assert params.length == 3;
		String url = "http://api2.novelsite.example/reader/bc_chapter_download.php?";
		url += "bid=" + params[0];
		url += "&zid=" + params[1];
		url += "&znum=" + params[2];
		// key is sent empty and vs is fixed at 1.0. Only the three array values change between
		// calls.
		url += "&key=&vs=1.0";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取登录地址
	 * 
	 * @return
	 */
	public static String getMainLoadingUrl() {
		// Like the other account addresses below, this base ends in "?" and the version string is
		// its only query content.
		String url = "http://account.novelsite.example/appapi/login_server/app_member_login_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取绑定地址
	 * 
	 * @return
	 */
	public static String getBindByEmailUrl() {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_email_bd_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取重置密码的地址
	 * 
	 * @return
	 */
	public static String getPwdBackByEmailUrl() {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_email_upd_pwd_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 修改密码地址
	 * 
	 * @return
	 */
	public static String updataPassWord() {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_upd_pwd_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 修改用户信息地址
	 * 
	 * @return
	 */
	public static String commitGoldAccount() {
		// Only a path and query is returned, with no scheme or host, so a base address has to be
		// put in front before the request is made.
		String url = "/appapi/ppuser/ppuser_edit_info_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取激活地址
	 * 
	 * @param isEmail
	 * @return
	 */
	public static String getAct_codeUrl(boolean isEmail) {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_user_actcode_server.php?";
		// true selects act=1 and false selects act=2.
		url += "act=" + (isEmail ? "1" : "2");
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取邮箱激活地址
	 * 
	 * @return
	 */
	public static String getActivateByEmailUrl() {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_user_email_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取第三方登录地址
	 */
	public static String getOtherLoginUrl(String type) {
		// type is inserted raw as tptype, so it should already be safe to place in a query.
		String url = "http://account.novelsite.example/appapi/login_server/app_three_login_server.php?tptype=" + type;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 第三方绑定
	 */
	public static String getOtherBind(String apptype) {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_three_bd_server.php?tptype=" + apptype;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 重命名绑定
	 */
	public static String getOtherBindSolution() {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_three_jb_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取登录地址
	 * 
	 * @param type
	 * @return
	 */
	public static String getLoginUrl(String type) {
		// type is inserted raw, followed by "&" and the version string.
		String url = "http://account.novelsite.example/appapi/login_server/app_login_server.php?type=" + type;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取站内信地址
	 * 
	 * @return
	 */
	public static String getMessageInboxURL() {
		String url = "http://account.novelsite.example/appapi/ppuser/ppuser_app_send.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取新站内信地址，type为0时取新消息，否则取手机绑定
	 * 
	 * @param type
	 * @return
	 */
	public static String getMessageInboxNewURL(int type) {
		// type 0 selects the new-message endpoint; any other value, positive or negative, selects
		// the mobile-binding endpoint.
		String url = "http://account.novelsite.example";
		url += type == 0 ? "/appapi/ppuser/ppuser_app_new_send.php?"
				: "/appapi/ppuser/ppuser_mobile_bd_server.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 话题点评列表
	 * 
	 * @param bid
	 * @param bbsId
	 * @return
	 */
	public static String getBbsListURL(String bid, String bbsId, int bbsNum) {
		// The page size is fixed at 40; bbsNum is sent as bbs_rand_num, and bid and bbsId are
		// inserted raw.
		String url = "http://api2.novelsite.example/reader/" + "bc_bbs.php?bid=" + bid
				+ "&bbs=see&bbs_num=40&bbsid=" + bbsId + "&bbs_rand_num="
				+ bbsNum;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * strings[0] is the page index, strings[1] the author id or keyword, and strings[2] the page
	 * size. action must not be null. "works" requests an author's production list using the raw
	 * id. Any other action is passed through as the search action with strings[1] UTF-8 encoded as
	 * the keyword.
	 */
	public static String getSearchIntoUrl(String[] strings, String action) {
		String url = "";
		if (action.equals("works")) {
			url = "http://api3.novelsite.example/ppso_author_production.php" + "?authorid=" + strings[1];
			url += "&pageindex=" + strings[0] + "&pagesize=" + strings[2];
		} else {
			String key = "";
			try {
				// If encoding fails, key stays "" and the request is still built, with an empty
				// keyword.
				key = URLEncoder.encode(strings[1], "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			url = "http://api3.novelsite.example/ppso_search_interface.php" + "?action=" + action
					+ "&keyword=" + key + "&pagesize=" + strings[2]
					+ "&pageindex=" + strings[0];
		}
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * Returns a fixed address with no version string; the context argument does not change the
	 * result.
	 */
	public static String getPPSearchUrl(Context mContext) {
		return "http://www.novelsearch.example";
	}

	/**
	 * 书籍软件更新信息
	 * 
	 * @return
	 */
	public static String getAppUpdateUrl() {
		String url = "http://app.appstore.example/android/appinfo.php" + "?req_type=update";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * params must hold the book id, the page index and the item count, in that order.
	 */
	public static String getBookMapListURL(String[] params) {
		String url = "http://api.novelsite.example/reader/bc_qilist.php?";
		url = url + "bookId=" + params[0];
		url = url + "&pageIndex=" + params[1];
		url = url + "&ItemCount=" + params[2];
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取书单标签
	 * 
	 * @return
	 */
	public static String getBookMapTagItemUrl(String[] params) {
		// The item count is fixed at 30, so params supplies only the tag id (index 0) and the page
		// index (index 1).
		String url = "http://api.novelsite.example/reader/bc_qilist.php?";
		url = url + "act=getlist";
		url = url + "&tagid=" + params[0];
		url = url + "&ItemCount=" + 30;
		url = url + "&pageIndex=" + params[1];
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取私信列表url
	 * 
	 * @return
	 */
	public static String getZonePPUrl(String ownerId,
			boolean showPteMsgSwitch, boolean showPteMsgEntry,
			boolean showPteMsg, String msgPageIndex, String msgPageCount) {
		// Only a path and query is returned, so a host has to be put in front. Each optional pair
		// ends in "&" so the version string always follows cleanly. Example: ownerId "7", with
		// only showPteMsg true and msgPageIndex "2", gives
		// "...?ownerId=7&showPteMsg=true&msgPageIndex=2&" plus the version.
		StringBuilder sb = new StringBuilder();
		sb.append("/appapi/private_chat/chat_mail_list_server.php?");
		if (!TextUtils.isEmpty(ownerId)) {
			sb.append("ownerId=").append(ownerId).append("&");
		}
		if (showPteMsgSwitch) {
			sb.append("showPteMsgSwitch=true&");
		}
		if (showPteMsgEntry) {
			sb.append("showPteMsgEntry=true&");
		}
		if (showPteMsg) {
			sb.append("showPteMsg=true&");
			// The paging pairs are read only when showPteMsg is true; otherwise msgPageIndex and
			// msgPageCount are ignored whatever they hold.
			if (!TextUtils.isEmpty(msgPageIndex)) {
				sb.append("msgPageIndex=").append(msgPageIndex).append("&");
			}
			if (!TextUtils.isEmpty(msgPageCount)) {
				sb.append("msgPageCount=").append(msgPageCount).append("&");
			}
		}
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * Returns a path and query without a host. It reaches the same collection endpoint as
	 * getMyColsUrl, but also names the bookcase owner through bktOwner.
	 */
	public static String getZoneMyColsUrl(String user_id) {
		StringBuilder sb = new StringBuilder();
		sb.append("/reader/bc_user_collection.php?");
		sb.append("action=batch_plus_minus");
		sb.append("&bktOwner=");
		sb.append(user_id);
		sb.append("&").append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * Returns a path and query without a host. Each flag that is true contributes its own
	 * "name=true&" pair, in a fixed order, and empty strings are dropped. The paging pairs are
	 * considered only when showPlcMsg is true.
	 */
	public static String getZoneNorvezaUrl(String ownerId, boolean showPlcMsg,
			String msgPageIndex, String msgPageCount, boolean showZoneEntry,
			boolean readPlcMsg, boolean showPlcMsgSwitch) {
		StringBuilder sb = new StringBuilder();
		sb.append("/reader/zone/bc_reader_zone_index.php?");
		if (!TextUtils.isEmpty(ownerId)) {
			sb.append("ownerId=").append(ownerId).append("&");
		}
		if (showPlcMsg) {
			sb.append("showPlcMsg=true&");
			if (!TextUtils.isEmpty(msgPageIndex)) {
				sb.append("msgPageIndex=").append(msgPageIndex).append("&");
			}
			if (!TextUtils.isEmpty(msgPageCount)) {
				sb.append("msgPageCount=").append(msgPageCount).append("&");
			}

		}
		if (showZoneEntry) {
			sb.append("showZoneEntry=true&");
		}
		if (readPlcMsg) {
			sb.append("readPlcMsg=true&");
		}
		if (showPlcMsgSwitch) {
			sb.append("showPlcMsgSwitch=true&");
		}
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * Only params[0], the book-list id, is read; act=info selects the detail view of the list.
	 */
	public static String getBookMapItemURL(String[] params) {
		String url = "http://api.novelsite.example/reader/bc_qilist.php?";
		url = url + "act=info&qilistid=" + params[0];
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取未CR书籍的目录
	 * 
	 * @return
	 */
	public static String getCatalogUnCr(String id) {
		// Always asks for the first page of 20 chapters; the page and size are fixed strings
		// rather than arguments.
		String url = "http://api3.novelsite.example/ppso_chapter.php?bookId=" + id;
		url += "&pageIndex=" + "1";
		url += "&pagesize=" + "20";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 提交崩溃信息
	 * 
	 * @return
	 */
	public static String getBUGSubmit(String buginfo) {
		String url = "http://api.novelsite.example/reader/crash_info_log.php?";
		// buginfo is inserted without encoding, so it should not contain "&", "=" or spaces.
		url += "error_class=" + buginfo;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取书籍开放状态
	 * 
	 * @return
	 */
	public static String getBookOpenStateURL(String bookId) {
		String url = "http://api.novelsite.example/reader/bc_get_bookinfos.php?";
		url += "bookId=" + bookId;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取书单评论
	 * 
	 * @param bookMapId
	 * @return
	 */
	public static String getBlsListURL(String bookMapId, int page) {
		// The page size is fixed at 30; page is an int converted to text by concatenation.
		String url = "http://api2.novelsite.example/reader/" + "qilist/bc_qilist_comment_list.php?";
		url += "qi_list_id=" + bookMapId;
		url += "&pagesize=" + 30;
		url += "&pageindex=" + page;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 书单评论提交
	 * 
	 * @param bookMapId
	 * @return
	 */
	public static String getBookListCommentURL(String bookMapId,
			String comm_content, String user_id) {
		String url = "";
		try {
			url = "http://api2.novelsite.example/reader/" + "qilist/bc_qilist_comment.php?";
			url += "qi_list_id=" + bookMapId;
			// Only the comment text is UTF-8 encoded; the list id and user id go in raw.
			url += "&comm_content=" + URLEncoder.encode(comm_content, "utf-8");
			url += "&user_id=" + user_id;
			url += "&" + ConfigVersion.getVersion();
			// On success the address is returned here, inside the try. The trailing return is
			// reached only after an encoding failure, and then yields "".
			return url;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = "";
		}
		return url;
	}

	/**
	 * 获取书籍推荐
	 * 
	 * @return
	 */
	public static String getBookRecomment(String[] params) {
		String url = null;
		try {
			url = "http://api.novelsite.example/reader/book_mining/bc_book_mining.php?";
			url += "bookId=" + params[0];
			// params must hold at least three elements. The dimension pair is added only when
			// params[1] is non-empty, and the bookPath value params[2] is always encoded.
			url += TextUtils.isEmpty(params[1]) ? ""
					: ("&dimension=" + URLEncoder.encode(params[1], "UTF-8"));
			url += "&bookPath=" + URLEncoder.encode(params[2], "UTF-8");
			url += "&" + ConfigVersion.getVersion();
		} catch (UnsupportedEncodingException e) {
			// Unlike most methods here, an encoding failure returns null rather than "", so
			// callers need a null check.
			url = null;
		}
		return url;
	}

	/**
	 * 获取书籍标签
	 * 
	 * @return
	 */
	public static String getBookTag(String bid) {
		String url = "http://api2.novelsite.example/reader/tag/bc_book_alttag.php?";
		url += "bid=" + bid;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取模糊查询联想查询
	 * 
	 * @return
	 */
	public static String getSearchAssociateURL(String searchContent) {
		String url = "";
		try {
			url = "http://api3.novelsite.example/ppso_capacityword.php?";
			// The constant test=test pair opens the query so that every following pair can start
			// with "&".
			url += "test=test";
			url += "&" + "key=" + URLEncoder.encode(searchContent, "utf-8");
			url += "&" + ConfigVersion.getVersion();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = "";
		}
		return url;
	}

	public static String getCategoryTypeURL() {
		// The version string is the only query content.
		String url = "http://api.novelsite.example/reader/bc_category.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * The page size is fixed at 30; keywordId is inserted raw and pageindex is an int.
	 */
	public static String getBooksFromKeyWordURL(String keywordId, int pageindex) {
		String url = "http://api.novelsite.example/reader/bc_labelbooks_list.php?";
		url += "keywordId=" + keywordId;
		url += "&pageIndex=" + pageindex;
		url += "&pageSize=" + 30;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 获取排行榜
	 * 
	 * @param pageIndex
	 * @param item
	 * @param cid
	 * @return
	 */
	public static String getRankUrl(int pageIndex, String item, String cid,
			String size) {
		String url = "http://api.novelsite.example/reader/bc_storylist.php?";
		url += "pagesize=" + size;
		url += "&PageType=rank";
		// The item is replaced only when cid is exactly "" and item matches the dayclick item
		// name. Example: cid "" with that item sends item=allclick, while cid "3" sends the item
		// unchanged. A null cid fails the "".equals check and keeps the item.
		if ("".equals(cid) && CgyData.CgyState.dayclick.getItemName().equals(item)) {
			url += "&item=" + "allclick";
		} else {
			url += "&item=" + item;
		}
		url += "&pageIndex=" + pageIndex;
		url += "&cid=" + cid;
		url += "&need_more=2&appid=1";

		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 统计系统
	 * 
	 * @return
	 */
	public static String getPVUrl(String keyword, Context mContext) {
		// keyword is taken as a ready-made query string placed straight after "?", not as a single
		// value.
		String url = "http://api2.novelsite.example/reader/reader_log.php?" + keyword;
		url += "&" + ConfigVersion.getVersion();
		// The built address is handed to XMLHelper.getUrlStr with mode 0 and the context, and its
		// result is what gets logged and returned.
		url = XMLHelper.getUrlStr(url, 0, mContext);
		Log4an.d("lxs.debug", "统计:" + url);
		return url;
	}

	public static String getNetErroeSubmit(String errcode) {
		String url = "http://api.novelsite.example/reader/crash_info_log.php?";
		// Here the version string comes first, and the errorcode pair follows it only when errcode
		// is non-empty.
		url += ConfigVersion.getVersion();
		if (!TextUtils.isEmpty(errcode)) {
			url += "&errorcode=" + errcode;
		}
		return url;
	}

	/**
	 * 章节错误提交
	 * 
	 * @param bookId
	 * @param chapterId
	 * @param type
	 * @param message
	 * @return
	 */
	public static String getChapterErrorCommitURL(String bookId,
			String chapterId, String type, String message) {
		String url = null;
		try {
			// type and message are UTF-8 encoded; bookId and chapterId go in raw.
			url = "http://api2.novelsite.example/reader/bc_chapter_error.php?bookid=" + bookId
					+ "&chapterid=" + chapterId + "&type=" + URLEncoder.encode(type, "UTF-8") + "&message="
					+ URLEncoder.encode(message, "UTF-8") + "&"
					+ ConfigVersion.getVersion();
		} catch (Exception e) {
		}
		// Any exception in the try, including a NullPointerException from a null type or message
		// passed to URLEncoder, leaves url null, and null is what is returned.
		return url;
	}

	/**
	 * 热门评论列表
	 * 
	 * @param startTime
	 * @param pageSize
	 * @return
	 */
	public static String getHotCmtUrl(long startTime, int pageSize) {
		String url = "http://api.novelsite.example/reader/comment/bc_reader_comment_wall.php?";
		// startTime is a long written in decimal and sent with the page size as a cursor-style
		// pair.
		url += "starttime=" + startTime;
		url += "&pagesize=" + pageSize;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 每日签到
	 * 
	 * @return
	 */
	public static String getCheckUrl() {
		String url = "http://api2.novelsite.example/reader/bc_reader_get_dailypoint.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 我的收藏
	 * 
	 * @return
	 */
	public static String getMyColsUrl() {
		// This is the same endpoint and action as getZoneMyColsUrl but as a full address, and
		// without an owner pair.
		String url = "http://api2.novelsite.example/reader/bc_user_collection.php?";
		url += "action=batch_plus_minus";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 阅读记录备份
	 * 
	 * @return
	 */
	public static String getSynBookMark() {
		String url = "http://api2.novelsite.example/reader/bc_reader_book_mark.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 导入书签
	 * 
	 * @return
	 */
	public static String getImportMark() {
		// The version string is the only query content for this import endpoint.
		String url = "http://api2.novelsite.example/reader/sreader/book_mark/import_bookmark.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * bookId is inserted raw before the version string.
	 */
	public static String getBookCoverUnCr(String bookId) {
		String url = "http://api3.novelsite.example/ppso_cover.php?";
		url += "bookId=" + bookId;
		url += "&" + ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 添加或删除收藏
	 * 
	 * @param type
	 *            1:添加,2:删除
	 * @param bookId
	 * @return
	 */
	public static String getUpdateColUrl(int type, String bookId) {
		String url = "";
		// type 1 adds a book, sending an empty bookcase and bookId as bookid; type 2 removes one,
		// sending bookId as col_id. Any other type returns "" with no version string.
		if (type == 1) {
			url = "http://api2.novelsite.example/reader/bc_user_collection.php?";
			url += "action=plus";
			url += "&bookcase=";
			url += "&bookid=" + bookId;
			url += "&" + ConfigVersion.getVersion();
		} else if (type == 2) {
			url = "http://api2.novelsite.example/reader/bc_user_collection.php?";
			url += "action=minus";
			url += "&col_id";
			url += "=" + bookId;
			url += "&" + ConfigVersion.getVersion();
		} else {
			return url;
		}

		return url;
	}

	/**
	 * 删除推送缓存
	 * 
	 * @return
	 */
	public static String getDelZoneEntryUrl() {
		// Returns a path and query without a host. getDownUCUrl produces the same string.
		String url = "/reader/zone/bc_reader_zone_del_index.php?";
		url += ConfigVersion.getVersion();
		return url;
	}

	/**
	 * 回复私信
	 * 
	 * @return
	 */
	public static String getSendChatUrl(String user_id, String ownerId) {
		// Only user_id is written into the query, followed by "&" and the version string; the
		// result has no host.
		StringBuffer sb = new StringBuffer();
		sb.append("/appapi/private_chat/chat_send_server.php?");
		sb.append("user_id=" + user_id).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 回复评论
	 * 
	 * @return
	 */
	public static String getReplyUrl(String user_id, String ownerId,
			String showPlcMsg, String msgPageIndex, String msgPageCount,
			String readPlcMsg, String showPlcMsgSwitch) {

		// All seven values are written in a fixed order whether or not they are empty, unlike
		// getZoneNorvezaUrl, which drops empty paging values and false flags.
		StringBuffer sb = new StringBuffer();
		sb.append("/reader/zone/bc_reader_zone_index.php?");
		sb.append("user_id=" + user_id).append("&");
		sb.append("ownerId=" + ownerId).append("&");
		sb.append("showPlcMsg=" + showPlcMsg).append("&");
		sb.append("msgPageIndex=" + msgPageIndex).append("&");
		sb.append("msgPageCount=" + msgPageCount).append("&");
		sb.append("readPlcMsg=" + readPlcMsg).append("&");
		sb.append("showPlcMsgSwitch=" + showPlcMsgSwitch).append("&");
		sb.append(ConfigVersion.getVersion());

		return sb.toString();
	}

	/**
	 * 获取私信页面url
	 * 
	 * @return
	 */
	public static String getChatUrl(String user_id, String ownerId,
			String showPteMsgSwitch, String showPteMsgEntry,
			String msgEntryCount, String showPteMsg, String msgPageCount) {

		// Every argument is written unconditionally in a fixed order, so callers must pass each
		// flag as the text the server expects, such as "true".
		StringBuffer sb = new StringBuffer();
		sb.append("/appapi/private_chat/chat_mail_list_server.php?");
		sb.append("user_id=" + user_id).append("&");
		sb.append("ownerId=" + ownerId).append("&");
		sb.append("showPteMsgSwitch=" + showPteMsgSwitch).append("&");
		sb.append("showPteMsgEntry=" + showPteMsgEntry).append("&");
		sb.append("msgEntryCount=" + msgEntryCount).append("&");
		sb.append("showPteMsg=" + showPteMsg).append("&");
		sb.append("msgPageCount=" + msgPageCount).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 发表评论
	 * 
	 * @return
	 */
	public static String getCommentURL(String bookId, String content,
			String user_id) {
		String url = "";
		try {
			// platform=an and bbs=pinglun are fixed; only the comment content is UTF-8 encoded.
			url = "http://api2.novelsite.example/reader/" + "bc_bbs.php?platform=an&bbs=pinglun";
			url += "&bid=" + bookId;
			url += "&content=" + URLEncoder.encode(content, "utf-8");
			url += "&userid=" + user_id;
			url += "&" + ConfigVersion.getVersion();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = "";
		}
		return url;
	}

	/**
	 * 发表推送
	 * 
	 * @return
	 */
	public static String getSendPlcMsgUrl() {
		// Returns a path and query without a host; the posted data is not part of this string.
		StringBuffer sb = new StringBuffer();
		sb.append("/reader/zone/bc_reader_zone_add_msg.php?");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 删除推送记录
	 * 
	 * @return
	 */
	public static String getDelPlcMsgUrl() {
		// Returns a path and query without a host, with the version string as its only query
		// content.
		StringBuffer sb = new StringBuffer();
		sb.append("/reader/zone/bc_reader_zone_del_msg.php?");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 删除所有缓存
	 * 
	 * @return
	 */
	public static String getDownUCUrl() {
		// This builds exactly the same path and query as getDelZoneEntryUrl.
		StringBuffer sb = new StringBuffer();
		sb.append("/reader/zone/bc_reader_zone_del_index.php?");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 删除私信记录
	 * 
	 * @return
	 */
	public static String delChat(String user_id, String pteMsgUserId,
			String pteMsgId) {
		StringBuffer sb = new StringBuffer();
		sb.append("/appapi/private_chat/chat_delete_mail_server.php?");
		sb.append("user_id=" + user_id).append("&");
		sb.append("pteMsgUserId=" + pteMsgUserId).append("&");
		// pteMsgId is left out only when it equals ""; the check is not TextUtils.isEmpty, so a
		// null value is still written, as "null".
		if (!"".equals(pteMsgId)) {
			sb.append("pteMsgId=" + pteMsgId).append("&");
		}
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 删除私信，优先按用户删除，否则按私信id删除
	 * 
	 * @param pteMsgUserId
	 * @param pteMsgId
	 * @return
	 */
	public static String getDelChatUrl(String pteMsgUserId, String pteMsgId) {
		StringBuilder sb = new StringBuilder();
		// pteMsgId is logged before the address is built, whichever branch is taken later.
		Log4an.d("getDelChatUrl----->", "isshow:" + pteMsgId);
		sb.append("/appapi/private_chat/chat_delete_mail_server.php?");
		// A non-empty user id takes precedence and the message id is then ignored. If both are
		// empty, only the version string follows the "?".
		if (!TextUtils.isEmpty(pteMsgUserId)) {
			sb.append("pteMsgUserId=").append(pteMsgUserId).append("&");
		} else if (!TextUtils.isEmpty(pteMsgId)) {
			sb.append("pteMsgId=").append(pteMsgId).append("&");
		}
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 获取私信未读info
	 * 
	 * @return
	 */
	public static String getPteMsgSwitchUrl(String ownerId) {
		StringBuffer sb = new StringBuffer();
		sb.append("/appapi/private_chat/chat_mail_list_server.php?");
		// The switch flag is hard-coded to true; only the owner id varies between calls.
		sb.append("showPteMsgSwitch=" + "true").append("&");
		sb.append("ownerId=" + ownerId).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 获取回复未读info
	 * 
	 * @return
	 */
	public static String getPlcMsgSwitchUrl(String ownerId) {
		StringBuffer sb = new StringBuffer();
		sb.append("/reader/zone/bc_reader_zone_index.php?");
		// This mirrors getPteMsgSwitchUrl, but uses the zone index path and the public-message
		// switch.
		sb.append("showPlcMsgSwitch=" + "true").append("&");
		sb.append("ownerId=" + ownerId).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 设置回复未读开关
	 * 
	 * @return
	 */
	public static String setPlcMsgSwitchUrl(boolean open) {
		StringBuffer sb = new StringBuffer();
		sb.append("/reader/zone/bc_reader_zone_modify_user.php?");
		// Concatenating a boolean writes "true" or "false" as the value.
		sb.append("openPlcMsg=" + open).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 设置私信未读开关
	 * 
	 * @return
	 */
	public static String setPteMsgSwitchUrl(boolean open) {
		StringBuffer sb = new StringBuffer();
		sb.append("/appapi/private_chat/chat_open_close.php?");
		// The boolean is rendered as "true" or "false" in the same way as in setPlcMsgSwitchUrl.
		sb.append("openPteMsg=" + open).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 设置三方登录开关
	 * 
	 * @return
	 */
	public static String setTpsSwitchUrl(boolean open) {
		StringBuffer sb = new StringBuffer();
		sb.append("/appapi/private_chat/chat_three_open_close.php?");
		// open is written as openTP, so true and false give "openTP=true" and "openTP=false".
		sb.append("openTP=" + open).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}

	/**
	 * 获取得到三方登录地址
	 * 
	 * @return
	 */
	public static String getGoToTpsWeb(String goTo, String ownerId) {
		StringBuffer sb = new StringBuffer();
		// Unlike the other zone methods, this returns a full address with a host. goTo and ownerId
		// are inserted raw.
		sb.append("http://api.novelsite.example/reader/zone/bc_reader_zone_api.php?");
		sb.append("goTo=" + goTo).append("&");
		sb.append("ownerId=" + ownerId).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}
	
	/**
	 * Returns a path and query without a host; true sends action=add and false sends action=delete
	 * for blackUserId.
	 */
	public static String getAddOrDelBlackListUrl(boolean isAdd,String blackUserId){
		StringBuilder sb = new StringBuilder();
		sb.append("/appapi/private_chat/chat_black_action.php?");
		sb.append("blackUserId=" + blackUserId).append("&");
		sb.append("action=").append(isAdd?"add":"delete").append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}
	
	/**
	 * Returns a path and query without a host, with the version string as its only query content.
	 */
	public static String getBlackListUrl(){
		StringBuilder sb = new StringBuilder();
		sb.append("/appapi/private_chat/chat_black_list.php?");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}
	
	/**
	 * The boolean selects showTPInfo=true or showTPInfo=false; ownerId follows raw.
	 */
	public static String getAccountDetails(boolean showPTInfo,String ownerId){
		StringBuilder sb = new StringBuilder();
		sb.append("/appapi/private_chat/chat_three_info.php?");
		sb.append(showPTInfo?"showTPInfo=true":"showTPInfo=false").append("&");
		sb.append("ownerId=").append(ownerId).append("&");
		sb.append(ConfigVersion.getVersion());
		return sb.toString();
	}
	
	/**
	 * 获取分享广场URL
	 * @return
	 */
	public static String getSquareUrl(){
		StringBuilder sb = new StringBuilder();
		// A fixed address with no version string and no parameters.
		sb.append("http://m.novelportal.example/plugins/appplaza/plaza.php");
		return sb.toString();
	}

	/**
	 * 获取网页站
	 */
	public static String getWebIndexUrl() {
		// A fixed address with no version string.
		String url = "http://web.novelportal.example";
		return url;
	}

	/**
	 * 获取网页小说介绍
	 */
	public static String getWebBook(String bookId, String pid, Context mContext) {
		// No version string is added; bookId and pid are inserted raw, in that order, and the
		// context does not change the result.
		String url = "http://web.novelsearch.example/i.php?appaction=1&ct=def&ac=show&bid=";
		url += bookId + "&sourceid=";

		url += pid;
		return url;
	}

	/**
	 * 获取网页小说章节
	 */
	public static String getWebBookContentUrl(String bookId, String pid, String eid) {
		// type=1 is fixed. bookId, pid and eid are inserted raw, with no version string added.
		String url = "http://web.novelsearch.example/i.php?v=3&ct=book&ac=in&bid=";
		url += bookId + "&sourceid=";
		url += pid;
		url += "&chapterid=" + eid;
		url += "&type=1";
		return url;
	}

	/**
	 * 获网页搜索
	 */
	public static String getWebSearch(String key, String session) {
		String url = "http://web4.novelsearch.example/i.php?v=3&v=3&ct=sch&ac=in";
		url += "&keyword=";
		// key is not encoded here, so a keyword with spaces or non-ASCII text must be encoded by
		// the caller first; session is appended last.
		url += key;
		url += "&session=" + session;
		return url;
	}

	/**
	 * 获取用户客户端升级信息
	 */
	public static String getWebUpdateUrl() {
		// A fixed address; nothing from the caller or the version string is added.
		String url = "http://oe.booklists.example/i.php?v=3&ct=noti&ac=sma&appfunction=an_upd,1";
		return url;
	}

	/**
	 * 获取更新联网错误NOTICE
	 */
	public static String getNoticeUrl() {
		String url = "http://api.novelsite.example/reader/bc_callboard_info.php?pagesize=10&type=25";
		url += "&" + ConfigVersion.getVersion();
		return url;
	}
	
	/**
	 * 生成书单
	 */
	public static String getMakeBookListUrl() {
		// A fixed address; the list contents are not carried in this string.
		String url = "http://oe.booklists.example/i.php?v=3&ct=oder&ac=crea";
		return url;
	}
	
	/**
	 * 获取我的书单列表
	 * @param userId
	 * @return
	 */
	public static String getBookMarketUrl(String userId){
		StringBuffer sb = new StringBuffer();
		// Returns a path and query without a host; userId is sent as bookListUserId before the
		// version string.
		sb.append("/reader/zone/bc_reader_my_qilist.php?");
		sb.append("bookListUserId=" + userId);
		sb.append("&" + ConfigVersion.getVersion());
		return sb.toString();
	}
}
