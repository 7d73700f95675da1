package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The server's data: seed books, categories, users and store pages read from
 * {@code <server.root>/data} (system property server.root, else stubs/server), and everything
 * clients post, kept in memory while the server runs. Handlers run one at a time (they hold
 * the Store class lock), so the collections need no further locking.
 */
public final class Store {

    public static final Charset GBK = Charset.forName("GBK");
    public static final int PAGE = 20;

    static String base;
    static Path data;
    static final Properties conf = new Properties();

    public static final Map<String, Book> books = new LinkedHashMap<>();
    public static final Map<String, String> categories = new LinkedHashMap<>();
    public static final Map<String, User> users = new LinkedHashMap<>();
    /** rows of focus.tsv: type, id, image */
    public static final List<String[]> focus = new ArrayList<>();
    /** id → {title, bookids, content} */
    public static final Map<String, String[]> themes = new LinkedHashMap<>();
    /** id → {title, content} */
    public static final Map<String, String[]> informs = new LinkedHashMap<>();
    public static final List<Paper> papers = new ArrayList<>();
    /** rows of notices.tsv: id, type, content */
    public static final List<String[]> notices = new ArrayList<>();
    public static final List<Comment> comments = new ArrayList<>();
    public static final List<FindReq> findbooks = new ArrayList<>();
    public static final List<Share> shares = new ArrayList<>();
    /** uploaded files served under <base>uploads/<name> */
    public static final Map<String, byte[]> uploads = new HashMap<>();
    /** history rows by owner ("a:" account or "d:" device id), newest last */
    public static final Map<String, List<History>> history = new HashMap<>();
    public static final List<Map<String, String>> feedback = new ArrayList<>();
    public static final List<Map<String, String>> crashes = new ArrayList<>();
    public static final List<Map<String, String>> errors = new ArrayList<>();
    public static int installs;
    public static int opens;
    /** the newest feed id; the social area keeps it */
    public static int lastFeedId;
    private static int nextId = 1;

    private Store() {
    }

    public static synchronized int newId() {
        return nextId++;
    }

    static void load(String baseUrl) {
        base = baseUrl;
        data = Paths.get(System.getProperty("server.root", "stubs/server"), "data");
        books.clear();
        categories.clear();
        users.clear();
        focus.clear();
        themes.clear();
        informs.clear();
        papers.clear();
        notices.clear();
        comments.clear();
        findbooks.clear();
        shares.clear();
        uploads.clear();
        history.clear();
        feedback.clear();
        crashes.clear();
        errors.clear();
        installs = 0;
        opens = 0;
        lastFeedId = 0;
        nextId = 1;
        conf.clear();
        try (InputStream in = Files.newInputStream(data.resolve("app.properties"))) {
            conf.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            for (String[] r : tsv("categories.tsv")) {
                categories.put(r[0], r[1]);
            }
            for (String[] r : tsv("books.tsv")) {
                Book b = new Book();
                b.id = r[0];
                b.name = r[1];
                b.author = r[2];
                b.category = r[3];
                b.finish = r[4];
                b.goldcoin = Integer.parseInt(r[5]);
                b.downloads = Integer.parseInt(r[6]);
                b.introduced = Integer.parseInt(r[7]);
                b.date = r[8];
                b.brief = r[9];
                Path dir = data.resolve("books").resolve(b.id);
                if (b.isSq()) {
                    String all = Files.readString(dir.resolve("chapters.txt"), StandardCharsets.UTF_8);
                    for (String part : all.split("(^|\n)## ")) {
                        if (part.isBlank()) {
                            continue;
                        }
                        int nl = part.indexOf('\n');
                        b.chapters.add(new String[] {part.substring(0, nl).trim(), part.substring(nl + 1).trim()});
                    }
                } else {
                    for (int n = 1; Files.exists(dir.resolve(n + ".txt")); n++) {
                        b.txts.add(Files.readString(dir.resolve(n + ".txt"), StandardCharsets.UTF_8));
                    }
                }
                books.put(b.id, b);
            }
            for (String[] r : tsv("users.tsv")) {
                User u = new User();
                u.account = r[0];
                u.password = r[1];
                u.nickname = r[2];
                u.sexy = r[3];
                u.avatar = r[4];
                u.avatarUrl = r[5];
                u.motto = r[6];
                u.favAuthor = r[7];
                u.favNovel = r[8];
                u.location = r[9];
                u.mobile = r[10];
                u.coins = Integer.parseInt(r[11]);
                for (String id : r[12].split(",")) {
                    if (!id.isEmpty()) {
                        u.books.add(id);
                    }
                }
                users.put(u.account, u);
            }
            focus.addAll(tsv("focus.tsv"));
            for (String[] r : tsv("themes.tsv")) {
                themes.put(r[0], new String[] {r[1], r[2], r[3]});
            }
            for (String[] r : tsv("informs.tsv")) {
                informs.put(r[0], new String[] {r[1], r[2]});
            }
            for (String[] r : tsv("papers.tsv")) {
                Paper p = new Paper();
                p.id = r[0];
                p.account = r[1];
                p.title = r[2];
                p.content = r[3];
                papers.add(p);
            }
            notices.addAll(tsv("notices.tsv"));
            for (String[] r : tsv("comments.tsv")) {
                Comment c = new Comment();
                c.id = String.valueOf(newId());
                c.bookid = r[0];
                c.account = r[1];
                c.date = r[2];
                c.praise = Integer.parseInt(r[3]);
                c.content = r[4];
                comments.add(c);
            }
            for (String[] r : tsv("findbooks.tsv")) {
                FindReq f = new FindReq();
                f.account = r[0];
                f.date = r[1];
                f.name = r[2];
                f.author = r[3];
                f.brief = r[4];
                findbooks.add(f);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read seed data in " + data.toAbsolutePath(), e);
        }
    }

    private static List<String[]> tsv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    public static String conf(String key) {
        return conf.getProperty(key, "");
    }

    /** Changes a setting of app.properties while the server runs (e.g. the newest app version offered). */
    public static synchronized void setConf(String key, String value) {
        conf.setProperty(key, value);
    }

    static int confInt(String key) {
        return Integer.parseInt(conf(key).trim());
    }

    static byte[] dataFile(String... parts) throws IOException {
        Path p = data;
        for (String part : parts) {
            if (part.contains("..") || part.contains("/")) {
                return null;
            }
            p = p.resolve(part);
        }
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Rows of page pageid (from 1), PAGE a page. */
    public static <T> List<T> page(List<T> all, int pageid) {
        return page(all, pageid, PAGE);
    }

    public static <T> List<T> page(List<T> all, int pageid, int size) {
        int from = (pageid - 1) * size;
        if (pageid < 1 || from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** The books on sale (not taken off), in seed order. */
    public static List<Book> listed() {
        List<Book> l = new ArrayList<>();
        for (Book b : books.values()) {
            if (!b.off) {
                l.add(b);
            }
        }
        return l;
    }

    /** nickname, avatar, avatar_url of an account ("匿名书友" when unknown). */
    public static String[] who(String account) {
        User u = user(account);
        if (u == null) {
            return new String[] {"匿名书友", "1", "1"};
        }
        return new String[] {u.nickname, u.avatar, u.avatarUrl};
    }

    /** Text of an uploaded TXT: UTF-8 when it decodes as UTF-8, else GBK. */
    public static String decodeText(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return new String(bytes, GBK);
        }
    }

    public static User user(String account) {
        return account == null || account.isEmpty() ? null : users.get(account);
    }

    public static User newUser(String account, String password, String nickname) {
        User u = new User();
        u.account = account;
        u.password = password;
        u.nickname = nickname;
        u.coins = confInt("new_account_coins");
        users.put(account, u);
        return u;
    }

    public static String coverUrl(String name) {
        return base + "covers/" + name;
    }

    /** A store book. Books whose id starts with "sq" are read by chapters, the others are numbered txt files. */
    public static class Book {
        public String id, name, author, category, finish, date, brief;
        public int goldcoin, downloads, introduced;
        /** taken off the store by admin/set_off.php */
        public boolean off;
        /** a cover uploaded by admin/coverupload2.php (a name under uploads/), or null */
        public String cover;
        public final List<String> txts = new ArrayList<>();
        /** {title, text} */
        public final List<String[]> chapters = new ArrayList<>();

        public boolean isSq() {
            return id.startsWith("sq");
        }

        public String coverUrl() {
            return cover != null ? base + "uploads/" + cover : Store.coverUrl(id + ".png");
        }

        /** Txt file n (from 1); the app names its local copy by the URL's last segment, so that holds the id. */
        public String txtUrl(int n) {
            return base + "books/" + id + "/" + id + "_" + n + ".txt";
        }

        public String lastChapter() {
            if (isSq()) {
                return chapters.isEmpty() ? "" : chapters.get(chapters.size() - 1)[0];
            }
            if (txts.isEmpty()) {
                return "";
            }
            String last = txts.get(txts.size() - 1).trim();
            int nl = last.indexOf('\n');
            return nl < 0 ? last : last.substring(0, nl).trim();
        }

        /** The whole text, chapters or txt files one after another. */
        public String text() {
            StringBuilder sb = new StringBuilder();
            if (isSq()) {
                for (String[] c : chapters) {
                    sb.append(c[0]).append("\n\n").append(c[1]).append("\n\n");
                }
            } else {
                for (String t : txts) {
                    sb.append(t).append('\n');
                }
            }
            return sb.toString();
        }

        public int words() {
            return text().replaceAll("\\s", "").length();
        }

        public String categoryName() {
            String n = categories.get(category);
            return n == null ? "" : n;
        }

        /** The book row of every list: id, name, cover_url, author, finish, brief, last_chapter. */
        public Map<String, Object> row() {
            return Json.obj("id", id, "name", name, "cover_url", coverUrl(), "author", author,
                    "finish", finish, "brief", brief, "last_chapter", lastChapter());
        }
    }

    public static class User {
        public String account, password, nickname = "", sexy = "1", avatar = "1", avatarUrl = "1",
                motto = "", favAuthor = "", favNovel = "", location = "", mobile = "";
        public int coins;
        /** ids of the store books this account owns */
        public final List<String> books = new ArrayList<>();
        /** the day (yyyy-MM-dd) the daily bonus was last given */
        public String bonusDay = "";
        public boolean online;
        public String loginTime = "";
    }

    public static class Comment {
        public String id, bookid, account, date, content;
        public int praise;
        public boolean share;
    }

    public static class FindReq {
        public String account, date, name, author, brief;
    }

    public static class Paper {
        public String id, account, title, content;
    }

    /** A TXT a user shared: uploaded first, listed once bookshare_info gave its name. */
    public static class Share {
        public String id, account, fileName, name = "", author = "", brief = "", time;
        public int coin, num;
        public byte[] bytes;
        public boolean described;

        public String url() {
            return base + "uploads/share" + id + ".txt";
        }
    }

    public static class History {
        public int id;
        public String bookId, date;
    }
}
