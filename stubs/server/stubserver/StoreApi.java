package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.route;

/** The book store: lists, categories, book pages, comments, search, recommend pages, find/share a book, papers, admin. */
final class StoreApi {

    /** share id → accounts that bought it */
    private static final Map<String, Set<String>> shareBuyers = new HashMap<>();

    private StoreApi() {
    }

    static void register() {
        shareBuyers.clear();
        // book lists: 20 rows a page (pageid from 1), errCode 2 when no more
        route("interface/get_book_last.php", (req, resp) -> books(resp, sorted(null, byDate()), req.i("pageid", 1)));
        route("interface/get_book_by_download.php", (req, resp) -> books(resp, sorted(null, byDownloads()), req.i("pageid", 1)));
        route("interface/get_book_by_introduce.php", (req, resp) -> books(resp, sorted(null, byIntroduced()), req.i("pageid", 1)));
        route("interface/get_book_by_category.php", (req, resp) -> books(resp, sorted(req.p("category"), byDate()), req.i("pageid", 1)));
        route("interface/get_book_by_category_download.php", (req, resp) -> books(resp, sorted(req.p("category"), byDownloads()), req.i("pageid", 1)));

        route("interface/get_book_relate_recommend.php", (req, resp) -> {
            Store.Book me = Store.books.get(req.p("bookid"));
            List<Store.Book> l = sorted(null, byDownloads());
            l.removeIf(b -> me != null && b.id.equals(me.id));
            if (me != null) {
                l.sort(Comparator.comparingInt(b -> b.category.equals(me.category) ? 0 : 1));
            }
            books(resp, l.subList(0, Math.min(6, l.size())), 1);
        });

        route("interface/get_allcategory.php", (req, resp) -> {
            List<Object> rows = new ArrayList<>();
            for (Map.Entry<String, String> c : Store.categories.entrySet()) {
                rows.add(Json.obj("category", c.getKey(), "categoryname", c.getValue(),
                        "title1", "最新", "title2", "最热", "title3", "推荐",
                        "bookname1", firstName(sorted(c.getKey(), byDate())),
                        "bookname2", firstName(sorted(c.getKey(), byDownloads())),
                        "bookname3", firstName(sorted(c.getKey(), byIntroduced()))));
            }
            resp.json(Json.obj("errCode", 0, "data", rows));
        });

        route("interface/get_book_info.php", (req, resp) -> {
            Store.Book b = Store.books.get(req.p("bookid"));
            if (b == null || b.off) {
                resp.json(Json.obj("errCode", 1, "errMsg", "没有这本书"));
                return;
            }
            Map<String, Object> d = Json.obj("name", b.name, "author", b.author, "goldcoin", String.valueOf(b.goldcoin),
                    "size", String.valueOf(b.words()), "category", b.categoryName(), "brief", b.brief,
                    "finish", b.finish, "last_chapter", b.lastChapter(), "cover_url", b.coverUrl(),
                    "last_chapter_time", b.date, "app_name", "");
            if (b.isSq() && !b.chapters.isEmpty()) {
                d.put("first_chapter_id", "1");
                d.put("last_chapter_id", String.valueOf(b.chapters.size()));
            }
            resp.json(Json.obj("errCode", 0, "data", List.of(d)));
        });

        route("interface/get_book_id.php", (req, resp) -> {
            for (Store.Book b : Store.listed()) {
                if (b.name.equals(req.p("bookname"))) {
                    resp.json(Json.obj("errCode", 0, "bookid", b.id));
                    return;
                }
            }
            resp.json(Json.obj("errCode", 1, "errMsg", "没有这本书"));
        });

        // add to shelf: the book's price is taken from the account (once); errCode 10 = not enough coins
        route("interface/download_book2.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            Store.Book b = Store.books.get(req.p("book_id"));
            if (u == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "请先登录"));
                return;
            }
            if (b == null || b.off) {
                resp.json(Json.obj("errCode", 1, "errMsg", "没有这本书"));
                return;
            }
            if (!u.books.contains(b.id)) {
                if (b.goldcoin > u.coins) {
                    resp.json(Json.obj("errCode", 10, "errMsg", String.valueOf(u.coins)));
                    return;
                }
                u.coins -= b.goldcoin;
                u.books.add(b.id);
            }
            b.downloads++;
            List<Object> files = new ArrayList<>();
            for (int n = 1; n <= b.txts.size(); n++) {
                files.add(Json.obj("txt_order", String.valueOf(n), "txt_url", b.txtUrl(n)));
            }
            resp.json(Json.obj("errCode", 0, "errMsg", String.valueOf(u.coins), "data", files));
        });

        route("interface/introduce_book.php", (req, resp) -> {
            Store.Book b = Store.books.get(req.p("bookid"));
            if (b == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "没有这本书"));
                return;
            }
            b.introduced++;
            resp.json(Json.obj("errCode", 0, "introduced", b.introduced));
        });

        // comments: newest first, 20 a page, errCode 4 when the page is empty
        route("interface/get_book_comment_new.php", (req, resp) -> {
            List<Store.Comment> all = new ArrayList<>();
            for (Store.Comment c : Store.comments) {
                if (c.bookid.equals(req.p("bookid"))) {
                    all.add(0, c);
                }
            }
            List<Store.Comment> page = Store.page(all, req.i("pageid", 1));
            if (page.isEmpty()) {
                resp.json(Json.obj("errCode", 4, "total", all.size(), "data", List.of()));
                return;
            }
            List<Object> rows = new ArrayList<>();
            for (Store.Comment c : page) {
                String[] w = Store.who(c.account);
                rows.add(Json.obj("account", c.account, "avatar", w[1], "avatar_url", w[2], "nickname", w[0],
                        "content", c.content, "date", c.date, "c_id", c.id, "praise_num", c.praise));
            }
            resp.json(Json.obj("errCode", 0, "total", all.size(), "data", rows));
        });

        // a praise names the comment and its book
        route("interface/praise_book_comment.php", (req, resp) -> {
            for (Store.Comment c : Store.comments) {
                if (c.id.equals(req.p("comment_id")) && c.bookid.equals(req.p("bookid"))) {
                    c.praise++;
                    resp.json(Json.obj("errCode", 0, "praise_num", c.praise));
                    return;
                }
            }
            resp.json(Json.obj("errCode", 1, "errMsg", "没有这条评论"));
        });

        route("interface/post_book_comment.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            if (u == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "请先登录"));
            } else if (req.p("content").isEmpty() || !Store.books.containsKey(req.p("bookid"))) {
                resp.json(Json.obj("errCode", 1, "errMsg", "评论为空或没有这本书"));
            } else {
                Store.Comment c = new Store.Comment();
                c.id = String.valueOf(Store.newId());
                c.bookid = req.p("bookid");
                c.account = u.account;
                c.date = Store.now();
                c.content = req.p("content");
                c.share = "1".equals(req.p("share"));
                Store.comments.add(c);
                resp.json(Json.obj("errCode", 0, "c_id", c.id));
            }
        });

        // search
        route("interface/get_search_tip_words.php", (req, resp) -> {
            String k = req.p("keywords").toLowerCase();
            Set<String> words = new LinkedHashSet<>();
            for (Store.Book b : Store.listed()) {
                if (!k.isEmpty() && b.name.toLowerCase().contains(k)) {
                    words.add(b.name);
                }
                if (!k.isEmpty() && b.author.toLowerCase().contains(k)) {
                    words.add(b.author);
                }
            }
            if (words.isEmpty()) {
                resp.json(Json.obj("errCode", 2, "data", List.of()));
                return;
            }
            List<Object> rows = new ArrayList<>();
            for (String w : words) {
                rows.add(Json.obj("word", w));
            }
            resp.json(Json.obj("errCode", 0, "data", rows));
        });
        route("interface/get_keywords.php", (req, resp) -> {
            List<Object> rows = new ArrayList<>();
            for (Store.Book b : sorted(null, byDownloads())) {
                rows.add(Json.obj("word", b.name, "author", b.author));
            }
            resp.json(Json.obj("errCode", 0, "data", rows));
        });
        // errCode 1 = no keywords, 2 = no (more) results
        route("segment_php/samples/search_book.php", (req, resp) -> {
            String k = req.p("keywords");
            if (k.isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "no keywords"));
                return;
            }
            List<Store.Book> hits = search(k);
            List<Store.Book> page = Store.page(hits, req.i("pageid", 1));
            if (page.isEmpty()) {
                resp.json(Json.obj("errCode", 2, "total", hits.size(), "data", List.of(), "keywords", List.of()));
                return;
            }
            List<Object> rows = new ArrayList<>();
            Set<String> cats = new HashSet<>();
            Set<String> related = new LinkedHashSet<>();
            for (Store.Book b : page) {
                rows.add(b.row());
                cats.add(b.category);
                related.add(b.author);
            }
            for (Store.Book b : Store.listed()) {
                if (cats.contains(b.category) && !hits.contains(b)) {
                    related.add(b.name);
                }
            }
            List<Object> words = new ArrayList<>();
            for (String w : related) {
                words.add(Json.obj("word", w));
            }
            resp.json(Json.obj("errCode", 0, "total", hits.size(), "data", rows, "keywords", words));
        });
        route("websearch/", (req, resp) -> {
            String k = req.p("q").isEmpty() ? req.p("keyword") : req.p("q");
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>搜书</title></head><body>")
                    .append("<form action=\"").append(Store.base).append("websearch/\"><input name=\"q\" value=\"")
                    .append(esc(k)).append("\"><button>搜索</button></form>");
            if (!k.isEmpty()) {
                List<Store.Book> hits = search(k);
                html.append("<p>找到 ").append(hits.size()).append(" 本书</p><ul>");
                for (Store.Book b : hits) {
                    html.append("<li><a href=\"yue_book_detail://detail?type=1&bookid=").append(b.id).append("\">")
                            .append(esc(b.name)).append("</a> ").append(esc(b.author)).append("<br>")
                            .append(esc(b.brief)).append("</li>");
                }
                html.append("</ul>");
            }
            resp.html(html.append("</body></html>").toString());
        });

        // the recommend banner's pages
        route("interface/get_recommend_top_inform.php", (req, resp) -> {
            String[] i = Store.informs.get(req.p("id"));
            resp.json(i == null ? Json.obj("errCode", 1, "errMsg", "no such inform")
                    : Json.obj("errCode", 0, "title", i[0], "content", i[1]));
        });
        route("interface/get_recommend_top_paper.php", (req, resp) -> {
            for (Store.Paper p : Store.papers) {
                if (p.id.equals(req.p("id"))) {
                    String[] w = Store.who(p.account);
                    resp.json(Json.obj("errCode", 0, "title", p.title, "content", p.content, "account", p.account,
                            "nickname", w[0], "avatar", w[1], "avatar_url", w[2]));
                    return;
                }
            }
            resp.json(Json.obj("errCode", 1, "errMsg", "no such paper"));
        });
        route("interface/get_recommend_top_theme.php", (req, resp) -> {
            String[] t = Store.themes.get(req.p("id"));
            if (t == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "no such theme"));
                return;
            }
            List<Object> rows = new ArrayList<>();
            for (String id : t[1].split(",")) {
                Store.Book b = Store.books.get(id);
                if (b != null && !b.off) {
                    rows.add(Json.obj("bookid", b.id, "cover_url", b.coverUrl(), "bookname", b.name,
                            "author", b.author, "finish", b.finish, "brief", b.brief));
                }
            }
            resp.json(Json.obj("errCode", 0, "title", t[0], "content", t[2], "contain_data", rows));
        });

        // asking for a book: pageid starts at 0 here; errCode 2 when no more
        route("interface/get_findbook.php", (req, resp) -> {
            List<Store.FindReq> all = new ArrayList<>(Store.findbooks);
            java.util.Collections.reverse(all);
            List<Store.FindReq> page = Store.page(all, req.i("pageid", 0) + 1);
            if (page.isEmpty()) {
                resp.json(Json.obj("errCode", 2, "data", List.of()));
                return;
            }
            List<Object> rows = new ArrayList<>();
            for (Store.FindReq f : page) {
                String[] w = Store.who(f.account);
                rows.add(Json.obj("account", f.account, "avatar", w[1], "avatar_url", w[2], "nickname", w[0],
                        "name", f.name, "author", f.author, "brief", f.brief, "date", f.date));
            }
            resp.json(Json.obj("errCode", 0, "data", rows));
        });
        route("interface/post_findbook.php", (req, resp) -> {
            if (req.p("name").isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "书名为空"));
                return;
            }
            Store.FindReq f = new Store.FindReq();
            f.account = req.p("account");
            f.date = Store.now();
            f.name = req.p("name");
            f.author = req.p("author");
            f.brief = req.p("brief");
            Store.findbooks.add(f);
            resp.json(Json.obj("errCode", 0));
        });

        // sharing a TXT: upload (errMsg = id; 1 = too big), describe, list, buy
        route("interface/db2/bookshare_upload.php", (req, resp) -> {
            byte[] file = req.file();
            if (file == null || file.length == 0) {
                resp.json(Json.obj("errCode", 2, "errMsg", "no file"));
                return;
            }
            if (file.length > Store.confInt("max_share_bytes")) {
                resp.json(Json.obj("errCode", 1, "errMsg", "file too big"));
                return;
            }
            Store.Share s = new Store.Share();
            s.id = String.valueOf(Store.newId());
            s.account = req.uploadValue();
            s.fileName = req.fileName();
            s.bytes = file;
            s.time = Store.now();
            Store.shares.add(s);
            Store.uploads.put("share" + s.id + ".txt", file);
            resp.json(Json.obj("errCode", 0, "errMsg", s.id));
        });
        route("interface/db2/bookshare_info.php", (req, resp) -> {
            Store.Share s = share(req.p("id"));
            int coin = req.i("gold_coin", -1);
            if (s == null || req.p("bookname").isEmpty() || coin < 0 || coin > 5) {
                resp.json(Json.obj("errCode", 1, "errMsg", "no such upload, no name or a price outside 0-5"));
                return;
            }
            s.name = req.p("bookname");
            s.author = req.p("author");
            s.brief = req.p("brief");
            s.coin = coin;
            s.described = true;
            resp.json(Json.obj("errCode", 0));
        });
        // 20 a page, newest first; errCode 3 with no rows when no more
        route("interface/db2/get_share_list.php", (req, resp) -> {
            List<Store.Share> all = new ArrayList<>();
            for (Store.Share s : Store.shares) {
                if (s.described) {
                    all.add(0, s);
                }
            }
            List<Store.Share> page = Store.page(all, req.i("pageid", 1));
            List<Object> rows = new ArrayList<>();
            for (Store.Share s : page) {
                Store.User u = Store.user(s.account);
                rows.add(Json.obj("id", s.id, "author", s.author, "bookname", s.name, "brief", s.brief,
                        "goldcoin", String.valueOf(s.coin), "num", String.valueOf(s.num), "url", s.url(), "time", s.time,
                        "account", s.account, "avatar", u != null && "0".equals(u.avatar) ? u.avatarUrl : "",
                        "nickname", Store.who(s.account)[0]));
            }
            resp.json(Json.obj("errCode", page.isEmpty() ? 3 : 0, "data", rows));
        });
        route("interface/db2/add_sharebook.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            Store.Share s = share(req.p("id"));
            if (u == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "请先登录"));
                return;
            }
            if (s == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "没有这本书"));
                return;
            }
            Set<String> buyers = shareBuyers.computeIfAbsent(s.id, k -> new HashSet<>());
            if (!u.account.equals(s.account) && !buyers.contains(u.account)) {
                if (s.coin > u.coins) {
                    resp.json(Json.obj("errCode", 10, "errMsg", String.valueOf(u.coins)));
                    return;
                }
                u.coins -= s.coin;
                Store.User sharer = Store.user(s.account);
                if (sharer != null) {
                    sharer.coins += s.coin;
                }
                buyers.add(u.account);
            }
            s.num++;
            resp.json(Json.obj("errCode", 0, "errMsg", String.valueOf(u.coins)));
        });

        // articles: uploaded TXT (1 = too big) or written; they join the recommend banner
        route("interface/db2/paperupload.php", (req, resp) -> {
            byte[] file = req.file();
            if (file == null || file.length == 0) {
                resp.json(Json.obj("errCode", 2, "errMsg", "no file"));
            } else if (file.length > Store.confInt("max_share_bytes")) {
                resp.json(Json.obj("errCode", 1, "errMsg", "file too big"));
            } else {
                String title = req.fileName().replaceAll("(?i)\\.txt$", "");
                resp.json(Json.obj("errCode", 0, "errMsg", addPaper(req.uploadValue(), title, Store.decodeText(file))));
            }
        });
        route("interface/db2/writepaper.php", (req, resp) -> {
            String content = req.p("content");
            if (content.isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "内容为空"));
                return;
            }
            String first = content.split("\n")[0].trim();
            String title = first.length() > 20 ? first.substring(0, 20) : first;
            resp.json(Json.obj("errCode", 0, "errMsg", addPaper(req.p("account"), title, content)));
        });

        // admin (demo_admin's buttons): replies are shown as toast text
        route("admin/coverupload2.php", (req, resp) -> {
            Store.Book b = Store.books.get(req.uploadValue());
            byte[] file = req.file();
            if (b == null || file == null || file.length == 0) {
                resp.text("封面上传失败：没有这本书或没有文件", StandardCharsets.UTF_8);
                return;
            }
            b.cover = "cover-" + b.id + "-" + Store.newId() + ".png";
            Store.uploads.put(b.cover, file);
            resp.text("《" + b.name + "》封面已更新", StandardCharsets.UTF_8);
        });
        route("admin/set_off.php", (req, resp) -> {
            Store.Book b = Store.books.get(req.p("id"));
            if (b == null) {
                resp.text("下架失败：没有这本书", StandardCharsets.UTF_8);
                return;
            }
            b.off = true;
            resp.text("《" + b.name + "》已下架", StandardCharsets.UTF_8);
        });
    }

    private static String addPaper(String account, String title, String content) {
        Store.Paper p = new Store.Paper();
        p.id = String.valueOf(Store.newId());
        p.account = account;
        p.title = title.isEmpty() ? "无题" : title;
        p.content = content;
        Store.papers.add(p);
        return p.id;
    }

    private static Store.Share share(String id) {
        for (Store.Share s : Store.shares) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Books on sale whose name, author or category name holds the keyword (any case). */
    static List<Store.Book> search(String keyword) {
        String k = keyword.trim().toLowerCase();
        List<Store.Book> hits = new ArrayList<>();
        for (Store.Book b : sorted(null, byDownloads())) {
            if (b.name.toLowerCase().contains(k) || b.author.toLowerCase().contains(k)
                    || b.categoryName().toLowerCase().contains(k)) {
                hits.add(b);
            }
        }
        return hits;
    }

    /** The books on sale (of a category when given), sorted. */
    static List<Store.Book> sorted(String category, Comparator<Store.Book> order) {
        List<Store.Book> l = new ArrayList<>();
        for (Store.Book b : Store.listed()) {
            if (category == null || b.category.equals(category)) {
                l.add(b);
            }
        }
        l.sort(order);
        return l;
    }

    static Comparator<Store.Book> byDate() {
        return Comparator.comparing((Store.Book b) -> b.date).reversed();
    }

    static Comparator<Store.Book> byDownloads() {
        return Comparator.comparingInt((Store.Book b) -> -b.downloads);
    }

    static Comparator<Store.Book> byIntroduced() {
        return Comparator.comparingInt((Store.Book b) -> -b.introduced);
    }

    private static String firstName(List<Store.Book> l) {
        return l.isEmpty() ? "" : l.get(0).name;
    }

    /** A page of book rows; errCode 2 when the page is empty. */
    private static void books(StubServer.Resp resp, List<Store.Book> all, int pageid) throws IOException {
        List<Store.Book> page = Store.page(all, pageid);
        List<Object> rows = new ArrayList<>();
        for (Store.Book b : page) {
            rows.add(b.row());
        }
        resp.json(Json.obj("errCode", page.isEmpty() ? 2 : 0, "data", rows));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
