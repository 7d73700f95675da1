package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.route;

/** The reader: online pages, shared books, chapters of "sq" books, the guide, errors, reading history, book updates. */
final class ReaderApi {

    /** characters in one page of online_read2.php and db2/share_read.php */
    static final int PAGE_CHARS = 300;
    /** chapters in one page of get_book_chapters.php (OffLineCache counts 80) */
    static final int CHAPTER_PAGE = 80;

    private ReaderApi() {
    }

    static void register() {
        // GBK text: "/online_read" + the page, or "/type_no" past the end or past the trial of a book not bought
        route("interface/online_read2.php", (req, resp) -> {
            Store.Book b = Store.books.get(req.p("bookid"));
            if (b == null) {
                resp.text("no such book", Store.GBK);
                return;
            }
            int pageid = req.i("pageid", 1);
            Store.User u = Store.user(req.p("uin"));
            boolean bought = b.goldcoin == 0 || u != null && u.books.contains(b.id);
            String page = textPage(b.text(), pageid);
            if (page == null || !bought && pageid > Store.confInt("trial_pages")) {
                resp.text("/type_no", Store.GBK);
            } else {
                resp.text("/online_read" + page, Store.GBK);
            }
        });
        route("interface/db2/share_read.php", (req, resp) -> {
            Store.Share share = null;
            for (Store.Share s : Store.shares) {
                if (s.url().equals(req.p("url"))) {
                    share = s;
                }
            }
            if (share == null) {
                resp.text("no such shared book", Store.GBK);
                return;
            }
            String page = textPage(Store.decodeText(share.bytes), req.i("pageid", 1));
            resp.text(page == null ? "/type_no" : "/online_read" + page, Store.GBK);
        });

        // chapters of an "sq" book, 80 a page: allTotal = number of pages, errCode 2 = no more
        route("interface/get_book_chapters.php", (req, resp) -> {
            Store.Book b = sqBook(req.p("bookid"));
            if (b == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "not a chapter book"));
                return;
            }
            int pages = (b.chapters.size() + CHAPTER_PAGE - 1) / CHAPTER_PAGE;
            int pageid = req.i("pageid", 1);
            if (pageid < 1 || pageid > pages) {
                resp.json(Json.obj("errCode", 2, "allTotal", pages, "data", List.of()));
                return;
            }
            List<Object> rows = new ArrayList<>();
            for (int n = (pageid - 1) * CHAPTER_PAGE + 1; n <= Math.min(b.chapters.size(), pageid * CHAPTER_PAGE); n++) {
                rows.add(chapter(b, n));
            }
            resp.json(Json.obj("errCode", 0, "allTotal", pages, "data", rows));
        });
        route("interface/get_chapter_info.php", (req, resp) -> {
            Store.Book b = sqBook(req.p("bookId"));
            int n = req.i("chapterId", 0);
            if (b == null || n < 1 || n > b.chapters.size()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "no such chapter"));
            } else {
                resp.json(Json.obj("errCode", 0, "data", List.of(chapter(b, n))));
            }
        });
        // pro = a percentage (0-100) of the book
        route("interface/get_progress_chapter.php", (req, resp) -> {
            Store.Book b = sqBook(req.p("bookid"));
            float pro;
            try {
                pro = Float.parseFloat(req.p("pro"));
            } catch (NumberFormatException e) {
                pro = 0;
            }
            if (b == null || b.chapters.isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "not a chapter book"));
                return;
            }
            int n = (int) Math.floor(Math.max(0, Math.min(100, pro)) / 100f * b.chapters.size()) + 1;
            resp.json(Json.obj("errCode", 0, "data", List.of(chapter(b, Math.min(n, b.chapters.size())))));
        });
        // chapter text, plain (the URL carries the no-secret mark)
        route("interface/chapter_content.php", (req, resp) -> {
            Store.Book b = sqBook(req.p("bookid"));
            int n = req.i("chapterId", 0);
            if (b == null || n < 1 || n > b.chapters.size()) {
                resp.status(404).text("no such chapter", StandardCharsets.UTF_8);
            } else {
                String[] c = b.chapters.get(n - 1);
                resp.text(c[0] + "\n\n" + c[1] + "\n", StandardCharsets.UTF_8);
            }
        });
        route("interface/getchapternum.php", (req, resp) -> {
            Store.Book b = sqBook(req.p("bookid"));
            resp.json(b == null ? Json.obj("errCode", 1, "errMsg", "not a chapter book")
                    : Json.obj("errCode", 0, "num", b.chapters.size()));
        });

        // the guide (route 4), GBK text
        route("interface/instruction.txt", (req, resp) -> {
            byte[] guide = Store.dataFile("instruction.txt");
            resp.text(guide == null ? "" : new String(guide, StandardCharsets.UTF_8), Store.GBK);
        });

        route("interface/db2/submit_error.php", (req, resp) -> {
            Store.errors.add(new java.util.HashMap<>(req.params));
            resp.json(Json.obj("errCode", 0));
        });
        route("interface/db2/empty_book.php", (req, resp) -> {
            Store.errors.add(new java.util.HashMap<>(req.params));
            resp.json(Json.obj("errCode", 0));
        });

        // reading history, per account (or per device when not logged in): one row a book, newest first
        route("interface/save_history.php", (req, resp) -> {
            Store.Book b = Store.books.get(req.p("book_id"));
            if (b == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "没有这本书"));
                return;
            }
            List<Store.History> rows = history(req);
            rows.removeIf(h -> h.bookId.equals(b.id));
            Store.History h = new Store.History();
            h.id = Store.newId();
            h.bookId = b.id;
            h.date = Store.now();
            rows.add(h);
            resp.json(Json.obj("errCode", 0, "id", h.id));
        });
        // id = the last row's id of the previous page (empty = from the newest); 20 a page; errCode 2 = none
        route("interface/get_all_history_new.php", (req, resp) -> {
            int before = req.i("id", Integer.MAX_VALUE);
            List<Store.History> rows = history(req);
            List<Object> page = new ArrayList<>();
            int left = 0;
            for (int i = rows.size() - 1; i >= 0; i--) {
                Store.History h = rows.get(i);
                if (h.id >= before) {
                    continue;
                }
                if (page.size() == Store.PAGE) {
                    left++;
                    continue;
                }
                Store.Book b = Store.books.get(h.bookId);
                page.add(Json.obj("id", String.valueOf(h.id), "book_id", h.bookId, "bookname", b.name,
                        "author", b.author, "cover_url", b.coverUrl(), "date", h.date));
            }
            if (page.isEmpty()) {
                resp.json(Json.obj("errCode", 2, "more", 0, "data", page));
            } else {
                resp.json(Json.obj("errCode", 0, "more", left > 0 ? 1 : 0, "data", page));
            }
        });
        route("interface/delete_history.php", (req, resp) -> {
            boolean removed = history(req).removeIf(h -> h.bookId.equals(req.p("book_id")));
            resp.json(Json.obj("errCode", removed ? 0 : 1));
        });

        // shelf update check: POST jsondata={"account","data":[{bookid,txtnum}]}; lists the books with more files/chapters
        route("interface/book_update_check_new.php", (req, resp) -> {
            List<Object> updated = new ArrayList<>();
            Object parsed;
            try {
                parsed = Json.parse(req.p("jsondata"));
            } catch (RuntimeException e) {
                resp.json(Json.obj("errCode", 1, "errMsg", "bad jsondata"));
                return;
            }
            Object list = parsed instanceof Map ? ((Map<?, ?>) parsed).get("data") : null;
            if (list instanceof List) {
                for (Iterator<?> it = ((List<?>) list).iterator(); it.hasNext(); ) {
                    Object o = it.next();
                    if (!(o instanceof Map)) {
                        continue;
                    }
                    Map<?, ?> m = (Map<?, ?>) o;
                    Store.Book b = Store.books.get(String.valueOf(m.get("bookid")));
                    int have = m.get("txtnum") instanceof Number ? ((Number) m.get("txtnum")).intValue()
                            : parseInt(String.valueOf(m.get("txtnum")));
                    if (b != null && (b.isSq() ? b.chapters.size() : b.txts.size()) > have) {
                        updated.add(Json.obj("bookid", b.id, "last_chapter", b.lastChapter()));
                    }
                }
            }
            resp.json(Json.obj("errCode", 0, "data", updated));
        });
        // the txt files after txtnum; errCode 5 = nothing new for a finished book, 4 = nothing new yet
        route("interface/book_update.php", (req, resp) -> {
            Store.Book b = Store.books.get(req.p("bookid"));
            if (b == null || b.isSq()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "没有这本书"));
                return;
            }
            int have = req.i("txtnum", 0);
            List<Object> files = new ArrayList<>();
            for (int n = have + 1; n <= b.txts.size(); n++) {
                files.add(Json.obj("txt_order", String.valueOf(n), "url", b.txtUrl(n)));
            }
            if (files.isEmpty()) {
                resp.json(Json.obj("errCode", "1".equals(b.finish) ? 5 : 4, "data", files));
            } else {
                resp.json(Json.obj("errCode", 0, "data", files));
            }
        });
    }

    private static int parseInt(String s) {
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Store.Book sqBook(String id) {
        Store.Book b = Store.books.get(id);
        return b != null && b.isSq() ? b : null;
    }

    /** Page pageid (from 1) of a text, PAGE_CHARS characters, or null past the end. */
    static String textPage(String text, int pageid) {
        int from = (pageid - 1) * PAGE_CHARS;
        if (pageid < 1 || from >= text.length()) {
            return null;
        }
        return text.substring(from, Math.min(text.length(), from + PAGE_CHARS));
    }

    /** Chapter n (from 1) of an "sq" book; "0" marks no previous / next chapter. */
    static Map<String, Object> chapter(Store.Book b, int n) {
        int total = b.chapters.size();
        return Json.obj("BookChapter", b.chapters.get(n - 1)[0],
                "ContentURL", Store.base + "interface/chapter_content.php?bookid=" + b.id + "&chapterId=" + n + "&contentSecret=no",
                "ChapterId", String.valueOf(n),
                "NextChapterId", n < total ? String.valueOf(n + 1) : "0",
                "PreChapterId", n > 1 ? String.valueOf(n - 1) : "0",
                "Percent", String.format(java.util.Locale.ROOT, "%.1f", (n - 1) * 100f / total));
    }

    /** The history rows of the request's account, or of its device when no account. */
    private static List<Store.History> history(StubServer.Req req) {
        String key = req.p("account").isEmpty() ? "d:" + req.p("device_id") : "a:" + req.p("account");
        return Store.history.computeIfAbsent(key, k -> new ArrayList<>());
    }
}
