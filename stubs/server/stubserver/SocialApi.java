package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.route;

/**
 * The circle: the feed and a person's timeline (paged up and down by id), posts with a picture
 * uploaded first, likes, comments and replies, deletes, and the notifications of likes and
 * comments that a poster (or the one replied to) fetches once. Seed posts come from feeds.tsv.
 */
final class SocialApi {

    /** Items a page of a timeline. */
    static final int FEED_PAGE = 10;

    /** A post; its likes and replies in the order given. */
    static class Feed {
        int id;
        String account, content, from, date, imgUrl = "";
        int width, height;
        final List<String> likes = new ArrayList<>();
        /** {sender, receiver or "", content} */
        final List<String[]> replies = new ArrayList<>();
    }

    /** feeds by id, oldest first */
    static final Map<Integer, Feed> feeds = new LinkedHashMap<>();
    /** undelivered notifications by the account they are for */
    static final Map<String, List<Map<String, Object>>> notes = new HashMap<>();

    private SocialApi() {
    }

    static void register() {
        feeds.clear();
        notes.clear();
        try {
            for (String[] r : seed()) {
                Feed f = add(r[0], r[2], "发表状态", r[1]);
                if (!r[3].isEmpty()) {
                    f.imgUrl = Store.coverUrl(r[3]);
                    f.width = Integer.parseInt(r[4]);
                    f.height = Integer.parseInt(r[5]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read feeds.tsv", e);
        }

        // up: the newest page above id ("0" = the first page); has_more = more new ones than a page
        // down: the page below id; has_more = older ones remain. cache = the first page to keep.
        route("interface/circle/home_timeline.php", (req, resp) -> resp.json(timeline(req, null)));
        route("interface/circle/get_person_timeline.php", (req, resp) -> resp.json(timeline(req, req.p("account"))));

        route("interface/circle/get_feed_info.php", (req, resp) -> {
            Feed f = feeds.get(req.i("id", -1));
            if (f == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "动态不存在"));
            } else {
                resp.json(Json.obj("errCode", 0, "data", json(f)));
            }
        });

        // only the poster (uin) deletes a post
        route("interface/circle/del_feed.php", (req, resp) -> {
            Feed f = feeds.get(req.i("id", -1));
            if (f == null || !f.account.equals(req.p("uin"))) {
                resp.json(Json.obj("errCode", 1, "errMsg", "不能删除"));
                return;
            }
            feeds.remove(f.id);
            Store.lastFeedId = 0;
            for (Feed g : feeds.values()) {
                Store.lastFeedId = Math.max(Store.lastFeedId, g.id);
            }
            resp.json(Json.obj("errCode", 0));
        });

        // mode add|cancel; a like is kept once and tells the poster
        route("interface/new_thing_like.php", (req, resp) -> {
            Feed f = feeds.get(req.i("c_id", -1));
            String who = req.p("account");
            if (f == null || Store.user(who) == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "动态或账号不存在"));
                return;
            }
            if (req.p("mode").equals("cancel")) {
                f.likes.remove(who);
                List<Map<String, Object>> q = notes.get(f.account);
                if (q != null) {
                    q.removeIf(n -> n.get("type").equals(1) && who.equals(n.get("account")) && f.equals(n.get("feed")));
                }
            } else if (!f.likes.contains(who)) {
                f.likes.add(who);
                note(f.account, who, 1, "", f);
            }
            resp.json(Json.obj("errCode", 0));
        });

        // form account, id, content[, to_account]; tells the poster and the one replied to
        route("interface/post_newthing_comment_new.php", (req, resp) -> {
            Feed f = feeds.get(req.i("id", -1));
            String who = req.p("account");
            if (f == null || Store.user(who) == null || req.p("content").isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "评论失败"));
                return;
            }
            String to = req.p("to_account");
            f.replies.add(new String[] {who, to, req.p("content")});
            note(f.account, who, 2, req.p("content"), f);
            if (!to.isEmpty() && !to.equals(f.account)) {
                note(to, who, 2, req.p("content"), f);
            }
            resp.json(Json.obj("errCode", 0));
        });

        // form account, content, extra, img_url, width, height; text or a picture is needed
        route("interface/post_newthing.php", (req, resp) -> {
            if (Store.user(req.p("account")) == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "请重新登录"));
                return;
            }
            if (req.p("content").isEmpty() && req.p("img_url").isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "内容为空"));
                return;
            }
            Feed f = add(req.p("account"), req.p("content"), req.p("extra"), Store.now());
            f.imgUrl = req.p("img_url");
            f.width = req.i("width", 0);
            f.height = req.i("height", 0);
            resp.json(Json.obj("errCode", 0, "id", f.id));
        });

        // multipart file + account: the picture is kept under uploads/ and its URL given back
        route("interface/upload_pic.php", (req, resp) -> {
            byte[] file = req.file();
            if (file == null || file.length == 0) {
                resp.json(Json.obj("errCode", 1, "errMsg", "没有图片"));
                return;
            }
            String name = "pic" + Store.newId() + ".jpg";
            Store.uploads.put(name, file);
            resp.json(Json.obj("errCode", 0, "path", Store.base + "uploads/" + name));
        });

        // the account's notifications not fetched yet, newest last; each is given once
        route("interface/circle/get_circle_msg.php", (req, resp) -> {
            List<Map<String, Object>> q = notes.remove(req.p("account"));
            List<Object> data = new ArrayList<>();
            if (q != null) {
                for (Map<String, Object> n : q) {
                    Map<String, Object> row = new LinkedHashMap<>(n);
                    Feed f = (Feed) n.get("feed");
                    row.put("feed", feeds.containsKey(f.id) ? json(f) : null);
                    data.add(row);
                }
            }
            resp.json(Json.obj("errCode", 0, "data", data));
        });
    }

    /** The account's newest post as getpersoninfo's last_feed, or null. */
    static Map<String, Object> lastFeed(String account) {
        Feed last = null;
        for (Feed f : feeds.values()) {
            if (f.account.equals(account)) {
                last = f;
            }
        }
        return last == null ? null : json(last);
    }

    private static List<String[]> seed() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Store.data.resolve("feeds.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private static Feed add(String account, String content, String from, String date) {
        Feed f = new Feed();
        f.id = Store.newId();
        f.account = account;
        f.content = content;
        f.from = from;
        f.date = date;
        feeds.put(f.id, f);
        Store.lastFeedId = f.id;
        return f;
    }

    private static void note(String to, String from, int type, String content, Feed f) {
        if (to.equals(from)) {
            return;
        }
        String[] who = Store.who(from);
        notes.computeIfAbsent(to, k -> new ArrayList<>()).add(Json.obj("id", String.valueOf(Store.newId()),
                "account", from, "nickname", who[0], "avatar_url", who[2], "date", Store.now(),
                "type", type, "content", content, "feed", f));
    }

    private static Map<String, Object> timeline(StubServer.Req req, String account) {
        List<Feed> all = new ArrayList<>();
        for (Feed f : feeds.values()) {
            if (account == null || f.account.equals(account)) {
                all.add(0, f);
            }
        }
        int id = req.i("id", 0);
        boolean up = !req.p("page").equals("down");
        List<Feed> hits = new ArrayList<>();
        for (Feed f : all) {
            if (up ? (id <= 0 || f.id > id) : f.id < id) {
                hits.add(f);
            }
        }
        Map<String, Object> r = Json.obj("errCode", 0, "errMsg", "", "has_more", hits.size() > FEED_PAGE ? 1 : 0,
                "new_count", up ? hits.size() : 0, "items", rows(hits.subList(0, Math.min(FEED_PAGE, hits.size()))));
        if (up) {
            r.put("cache", rows(all.subList(0, Math.min(FEED_PAGE, all.size()))));
        }
        return r;
    }

    private static List<Object> rows(List<Feed> list) {
        List<Object> out = new ArrayList<>();
        for (Feed f : list) {
            out.add(json(f));
        }
        return out;
    }

    private static Map<String, Object> user(String account) {
        if (account == null || account.isEmpty()) {
            return new LinkedHashMap<>();
        }
        String[] who = Store.who(account);
        return Json.obj("account", account, "nickname", who[0], "avatar_url", who[2]);
    }

    /** FEED: the poster, the text, the picture, likes and replies ("reveiver" {} when none). */
    static Map<String, Object> json(Feed f) {
        String[] who = Store.who(f.account);
        List<Object> likes = new ArrayList<>();
        for (String a : f.likes) {
            likes.add(user(a));
        }
        List<Object> replies = new ArrayList<>();
        for (String[] r : f.replies) {
            replies.add(Json.obj("sender", user(r[0]), "reveiver", user(r[1]), "content", r[2]));
        }
        return Json.obj("id", String.valueOf(f.id), "account", f.account, "avatar", who[1], "avatar_url", who[2],
                "nickname", who[0], "publisher", "0", "content", f.content, "from_route", f.from, "date", f.date,
                "img_url", f.imgUrl, "width", f.width, "height", f.height, "like", likes, "reply", replies);
    }
}
