/*
 * Assembles the request URLs the app sends to its server. Each static method appends a script path
 * to Config.REQUEST_URL, then adds its own query parameters in a fixed order, and most end with
 * getUrlsubfix(). That suffix adds the app version, Config.cgifix and the current account as uin.
 * The class keeps no state; Config and AppUtils values are read anew on each call, so a URL
 * reflects the version and account at the moment it is built. Most arguments are appended exactly
 * as given; only three methods URL-encode their input.
 */
package com.garrenor.lib;

import com.garrenor.yuexinba.YueApplication;

import java.net.URLEncoder;

/**
 * Holds only static builders and no fields, so it is never instantiated for its work; each method
 * starts a fresh StringBuilder and returns a new String.
 */
public class UrlBuilder {


    /**
     * Carries just two parameters, book id then page; e.g. bookId "42" and pageId 3 give
     * REQUEST_URL followed by get_book_chapters.php?bookid=42&pageid=3.
     */
    public static String makeGetChaptersUrl(String bookId,int pageId)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_chapters.php?");
        sb.append("bookid="+bookId);
        sb.append("&pageid="+pageId);
        return sb.toString();
    }

    /**
     * Produces the shared trailing parameters, beginning with '&' so the result can follow either
     * an earlier parameter or a bare '?'. The output is &verson_code= with Config.getAppver(),
     * then Config.cgifix, then &uin= with AppUtils.getAccount().
     */
    public static String getUrlsubfix()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("&verson_code=");
        sb.append(Config.getAppver());
        // cgifix is appended with no separator of its own, so any '&' or key it needs must already
        // be part of that value.
        sb.append(Config.cgifix);
        // String concatenation turns a null account into the text "null" rather than failing, so
        // uin=null is what a missing account produces.
        sb.append("&uin="+AppUtils.getAccount());
        return sb.toString();
    }

    public static String makeGetAllCategory()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_allcategory.php?");
        // With no parameters of its own, the query reads get_allcategory.php?&verson_code=..., an
        // empty slot between '?' and the suffix.
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * The book id leads the query directly after the script name; e.g. "42" gives
     * get_book_info.php?bookid=42 followed by the suffix.
     */
    public static String makeGetBookInfo(final String bookid)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_info.php?bookid=");
        sb.append(bookid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    public static String makeGetBookId() {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_id.php?");
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Parameter order is book_id, goldcoin, account, then the suffix. This script takes book_id
     * with an underscore, while most book requests here use bookid. The coin value is a String and
     * passes through unchanged.
     */
    public static String makeGetDownBookUrl(String bookid, String goldcoin, String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("download_book2.php?book_id=");
        sb.append(bookid);
        sb.append("&goldcoin=");
        sb.append(goldcoin);
        sb.append("&account=");
        sb.append(account);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * The account argument is sent as its own parameter, separate from the uin that getUrlsubfix
     * reads from AppUtils, so the two may differ.
     */
    public static String makeIntroduceBookUlr(String bookid, String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("introduce_book.php?bookid=");
        sb.append(bookid);
        sb.append("&account=");
        sb.append(account);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * pageid is an int appended as decimal text, so page 0 gives pageid=0 and a negative page
     * keeps its minus sign.
     */
    public static String makeGetBookCommentUrl(String bookid, int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_comment_new.php?bookid=");
        sb.append(bookid);
        sb.append("&pageid=");
        sb.append(pageid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    public static String makeGetRelateBookUrl(String bookid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_relate_recommend.php?bookid=");
        sb.append(bookid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Page-only listing; e.g. page 2 gives get_book_last.php?pageid=2 followed by the suffix.
     */
    public static String makeGetLastBookUrl(int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_last.php?pageid=");
        sb.append(pageid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Here the page comes before the category; page 2 with category "7" gives
     * get_book_by_category.php?pageid=2&category=7 and then the suffix.
     */
    public static String makeGetBookByCapegoryUrl(String categoryId, int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_by_category.php?pageid=");
        sb.append(pageid);
        sb.append("&category=");
        sb.append(categoryId);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Takes the same parameters in the same order as makeGetBookByCapegoryUrl; only the script
     * name differs.
     */
    public static String makeGetBookByCapegoryDownloadUrl(String categoryId, int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_by_category_download.php?pageid=");
        sb.append(pageid);
        sb.append("&category=");
        sb.append(categoryId);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * The keys are camel-case bookId and chapterId, unlike the lowercase bookid used by the
     * neighbouring book builders.
     */
    public static String makeGetChapterInfo(String bookid, String chapterId) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_chapter_info.php?bookId=");
        sb.append(bookid);
        sb.append("&chapterId=");
        sb.append(chapterId);
        sb.append(getUrlsubfix());
        return sb.toString();
    }


    /**
     * percent is a String placed under the key pro without conversion, so its format is whatever
     * the caller supplies.
     */
    public static String makeGetProChapterInfo(String bookid, String percent) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_progress_chapter.php?bookid=");
        sb.append(bookid);
        sb.append("&pro=");
        sb.append(percent);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Three positional values in the order bookid, txt_order, pageid; e.g. "42", 5 and 1 give
     * online_read2.php?bookid=42&txt_order=5&pageid=1 before the suffix.
     */
    public static String makeOnLineReadUrl(String bookid, int txt_order,  int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("online_read2.php?bookid=");
        sb.append(bookid);
        sb.append("&txt_order=");
        sb.append(txt_order);
        sb.append("&pageid=");
        sb.append(pageid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }
    public static String makeGetSearchTipUrl(String keywords) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_search_tip_words.php?keywords=");
        // URLEncoder.encode(String) applies form encoding with the platform default charset, so a
        // space becomes '+' and '&' becomes %26, and the keywords stay one parameter. A null
        // keywords argument throws NullPointerException.
        sb.append(URLEncoder.encode(keywords));
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * The first argument goes under to and the second under from. Config.getAppver() is sent
     * twice, once here as version and again as verson_code in the suffix.
     */
    public static String makeGetPerMes(String MyAccount, String toAccount) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("getpermes.php?to=");
        sb.append(MyAccount);
        sb.append("&from=");
        sb.append(toAccount);
        sb.append("&version=");
        sb.append(Config.getAppver());
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * The account whose books are listed is passed explicitly and may differ from the uin added by
     * the suffix.
     */
    public static String makeGetPerBooks(String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("getpersonbooks.php?account=");
        sb.append(account);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Page-only listing in the same shape as makeGetBookByIntroduce; only the script name differs.
     */
    public static String makeGetBookByDownload(int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_by_download.php?pageid=");
        sb.append(pageid);
        sb.append(getUrlsubfix());
        return sb.toString();

    }

    /**
     * e.g. page 1 gives get_book_by_introduce.php?pageid=1 followed by the suffix.
     */
    public static String makeGetBookByIntroduce(int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_book_by_introduce.php?pageid=");
        sb.append(pageid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * 获得消息
     */
    public static String makeGetRecommendInformData(String id )
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_recommend_top_inform.php?");
        // The id is joined with + before appending, so a null id becomes id=null in the URL.
        sb.append("id="+id);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Same id-plus-suffix shape as makeGetRecommendInformData, pointed at the top-paper script.
     */
    public static String makeGetRecommendTopData(String id)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_recommend_top_paper.php?");
        sb.append("id="+id);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Same shape again, pointed at the theme script.
     */
    public static String makeGetRecommendThemeData(String id) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_recommend_top_theme.php?");
        sb.append("id="+id);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * The account is inserted as given, ahead of the suffix's own uin.
     */
    public static String makeGetAllRecommendDataUrl(String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("get_all_recommend_data.php?account=");
        sb.append(account);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * The script sits under db2/; the int id is written in decimal, so 12 gives
     * db2/get_notification.php?id=12 followed by the suffix.
     */
    public static String makeGetNotificationUrl(int id)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("db2/get_notification.php?id=");
        sb.append(id);
        sb.append(getUrlsubfix());
        return sb.toString();
    }
    /**
     * Install and open reports carry only the suffix, so the server receives the version, cgifix
     * and the account as it stands when this runs.
     */
    public static String makeReportInstallUrl()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("db2/install.php?");
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Identical to makeReportInstallUrl apart from the script name.
     */
    public static String makeReportOpenUrl()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("db2/open.php?");
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Like makeGetPerMes, sends the version twice: once as version and once inside the suffix.
     */
    public static String makeGetAllPerMes(String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("getallmes.php?account=");
        sb.append(account);
        sb.append("&version=");
        sb.append(Config.getAppver());
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * login_state is fixed at 1, and the coin count is appended as a decimal int; e.g. coin 50
     * gives login_state=1&goldcoin=50.
     */
    public static String makeLoginStateUrl(String account, int coin) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("update_login_state.php?account=");
        sb.append(account);
        sb.append("&login_state=");
        sb.append(1);
        sb.append("&goldcoin=");
        sb.append(coin);
        sb.append(getUrlsubfix());

        return sb.toString();
    }
    /**
     * Same script as makeLoginStateUrl, but with login_state fixed at 0 and no goldcoin parameter.
     */
    public static String makeUnLoginStateUrl(String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("update_login_state.php?account=");
        sb.append(account);
        sb.append("&login_state=");
        sb.append(0);
        sb.append(getUrlsubfix());

        return sb.toString();
    }

    /**
     * Carries no search term in the URL; only the suffix follows the script name.
     */
    public static String makeSearchFriendUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("search_friend.php?");
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Shared-list paging under db2/, with the page as its only own parameter.
     */
    public static String makeShareListUrl(int pageid)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("db2/get_share_list.php?pageid=");
        sb.append(pageid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    public static String makeShareOnLineRead(String url, int pageid) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("db2/share_read.php?url=");
        // The shared link is itself a URL, so it is encoded to keep its own '?', '&' and '=' from
        // splitting the outer query.
        sb.append(URLEncoder.encode(url));
        sb.append("&pageid=");
        sb.append(pageid);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /**
     * Four values in the order account, goldcoin, shareor, id, each inserted as given before the
     * suffix.
     */
    public static String makeShareAddBookUrl(String account, String coin,
                                             String shareor, String id) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("db2/add_sharebook.php?account=");
        sb.append(account);
        sb.append("&goldcoin=");
        sb.append(coin);
        sb.append("&shareor=");
        sb.append(shareor);
        sb.append("&id=");
        sb.append(id);
        sb.append(getUrlsubfix());
        return sb.toString();
    }

    /** The password goes in the POST body, not in this URL. */
    public static String getLoginUrl(String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("login_qq.php?account=");
        // The account is encoded here, unlike the account arguments of the other builders, so
        // characters such as '@' or '+' arrive intact.
        sb.append(URLEncoder.encode(account));
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * The arguments are comment id then book id, but the URL lists bookid first and then
     * comment_id.
     */
    public static String getCommentUpUrl(String cId, String bookId) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("praise_book_comment.php?bookid=");
        sb.append(bookId);
        sb.append("&comment_id=");
        sb.append(cId);
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * page and id are both Strings written as given, with page first; e.g. "1" and "0" give
     * page=1&id=0.
     */
    public static String getNewThingsUrl(String nid, String page) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("circle/home_timeline.php?");
        sb.append("page=");
        sb.append(page);
        sb.append("&id=");
        sb.append(nid);
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }


    /**
     * Extends the home-timeline shape with an account naming whose timeline is requested.
     */
    public static String getPersonTimeLineUrl(String nid, String page,String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("circle/get_person_timeline.php?");
        sb.append("page=");
        sb.append(page);
        sb.append("&id=");
        sb.append(nid);
        sb.append("&account=");
        sb.append(account);
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * The account is passed explicitly rather than read from AppUtils.
     */
    public static String getFindUrl(String account) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("circle/get_find_data.php?account=");
        sb.append(account);
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * The liker's account comes from AppUtils.getAccount() rather than a parameter, so the same
     * value appears as both account and uin.
     */
    public static String getNewThingLikeUrl(String c_id, String mode) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("new_thing_like.php?c_id=");
        sb.append(c_id);
        sb.append("&account=");
        sb.append(AppUtils.getAccount());
        sb.append("&mode=");
        sb.append(mode);
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * Carries no request-specific parameter; only the suffix follows the script name.
     */
    public static String getPostNewThingComment() {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("post_newthing_comment_new.php?");
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * Same bare shape as getPostNewThingComment, pointed at the picture upload script.
     */
    public static String getPicUploadUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("upload_pic.php?");
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * The account is read from AppUtils at build time, so a URL built before the account changes
     * keeps the old value.
     */
    public static String getCircleMSgUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("circle/get_circle_msg.php?account=");
        sb.append(AppUtils.getAccount());
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * A feed is addressed by its id under circle/.
     */
    public static String getFeedInfoUrl(String id) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("circle/get_feed_info.php?id=");
        sb.append(id);
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * Deletion uses the same id-only shape as getFeedInfoUrl under a different script.
     */
    public static String makeDelFeedUrl(String id) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("circle/del_feed.php?id=");
        sb.append(id);
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();

    }

    public static String makeGetChatMsgUrl(String curChatAccount) {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("msg/get_msg.php?");
        sb.append("account=");
        sb.append(AppUtils.getAccount());
        sb.append("&cur_uin=");
        sb.append(curChatAccount);
        sb.append("&version=");
        // The version here comes from AppUtils.getAppVersionCode with the YueApplication context,
        // not from Config.getAppver(), so the two version fields come from different sources.
        sb.append(AppUtils.getAppVersionCode(YueApplication.getAppContext()));
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * Bare script path plus suffix, like the upload and comment-post builders.
     */
    public static String makeSendMsgUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("send_message.php?");
        sb.append(UrlBuilder.getUrlsubfix());
        return sb.toString();
    }

    /**
     * Returns REQUEST_URL followed by msg/send_pic.php, with no '?' and no suffix.
     */
    public static String makeSendPicUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Config.REQUEST_URL);
        sb.append("msg/send_pic.php");
        return sb.toString();
    }
}
