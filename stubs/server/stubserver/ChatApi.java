package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.StubServer.route;

/**
 * Friends and chat: online readers, the readers of a book, friend search, and messages between
 * accounts (text and pictures). A message waits for its recipient and is delivered on that
 * account's next poll, once.
 */
final class ChatApi {

    /** The accounts whose messages the app shows as tips and that open a chat straight from the lists. */
    private static final List<String> SERVER_ACCOUNTS = List.of("yuexinbage", "yuexinbamei");

    /** recipient → messages not yet fetched (rows of msg/get_msg.php) */
    static final Map<String, List<Map<String, Object>>> pending = new HashMap<>();

    private ChatApi() {
    }

    static void register() {
        pending.clear();

        // online accounts but the asker, newest login first; lasttime (from page 1) keeps later pages stable
        route("interface/getonlineperson_new.php", (req, resp) -> online(req, resp, true));
        route("interface/getonlineperson.php", (req, resp) -> online(req, resp, false));

        // accounts that own the book or have it in their reading history; errCode 2 = nobody
        route("interface/get_bookreaded_person.php", (req, resp) -> {
            String bookid = req.p("bookid");
            List<Store.User> readers = new ArrayList<>();
            for (Store.User u : Store.users.values()) {
                if (u.account.equals(req.p("account"))) {
                    continue;
                }
                boolean read = u.books.contains(bookid);
                for (Store.History h : Store.history.getOrDefault("a:" + u.account, List.of())) {
                    read |= h.bookId.equals(bookid);
                }
                if (read) {
                    readers.add(u);
                }
            }
            if (readers.isEmpty()) {
                resp.json(Json.obj("errCode", 2, "total_num", 0, "data", List.of()));
                return;
            }
            resp.json(Json.obj("errCode", 0, "total_num", readers.size(),
                    "data", rows(Store.page(readers, req.i("pageid", 1)))));
        });

        // keyword in the account or nickname, case-insensitive; errCode 2 = no match
        route("interface/search_friend.php", (req, resp) -> {
            String keyword = req.p("keyword").toLowerCase(Locale.ROOT);
            List<Store.User> found = new ArrayList<>();
            for (Store.User u : Store.users.values()) {
                if (!keyword.isEmpty() && (u.account.toLowerCase(Locale.ROOT).contains(keyword)
                        || u.nickname.toLowerCase(Locale.ROOT).contains(keyword))) {
                    found.add(u);
                }
            }
            resp.json(Json.obj("errCode", found.isEmpty() ? 2 : 0, "data", rows(found)));
        });

        // form to, from, mes: 1 = something missing, 3 = no such recipient
        route("interface/send_message.php", (req, resp) -> {
            if (req.p("from").isEmpty() || req.p("to").isEmpty() || req.p("mes").isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "消息不完整"));
            } else if (Store.user(req.p("to")) == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "没有这个用户"));
            } else {
                deliver(req.p("from"), req.p("to"), req.p("mes"), "", 0, 0);
                resp.json(Json.obj("errCode", 0));
            }
        });

        // multipart: the picture in "file", and from, to, width, height; path = the picture's URL
        route("interface/msg/send_pic.php", (req, resp) -> {
            byte[] file = req.files.get("file");
            if (file == null || req.p("from").isEmpty() || Store.user(req.p("to")) == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "图片发送失败"));
                return;
            }
            String name = "chat" + Store.newId() + ".jpg";
            Store.uploads.put(name, file);
            String path = Store.base + "uploads/" + name;
            deliver(req.p("from"), req.p("to"), "", path, req.i("width", 0), req.i("height", 0));
            resp.json(Json.obj("errCode", 0, "path", path));
        });

        // the messages waiting for account, each given once
        route("interface/msg/get_msg.php", (req, resp) -> {
            List<Map<String, Object>> rows = pending.remove(req.p("account"));
            resp.json(Json.obj("errCode", 0, "data", rows == null ? List.of() : rows));
        });
    }

    private static void online(StubServer.Req req, StubServer.Resp resp, boolean withLasttime) throws java.io.IOException {
        String lasttime = withLasttime && !req.p("lasttime").isEmpty() ? req.p("lasttime") : Store.now();
        List<Store.User> on = new ArrayList<>();
        for (Store.User u : Store.users.values()) {
            if (u.online && !u.account.equals(req.p("account")) && u.loginTime.compareTo(lasttime) <= 0) {
                on.add(u);
            }
        }
        on.sort((a, b) -> b.loginTime.compareTo(a.loginTime));
        if (on.isEmpty()) {
            resp.json(Json.obj("errCode", 2, "lasttime", lasttime, "data", List.of()));
            return;
        }
        resp.json(Json.obj("errCode", 0, "lasttime", lasttime, "data", rows(Store.page(on, req.i("pageid", 1)))));
    }

    private static void deliver(String from, String to, String content, String imgUrl, int width, int height) {
        String[] who = Store.who(from);
        pending.computeIfAbsent(to, k -> new ArrayList<>()).add(Json.obj("from", from, "nickname", who[0],
                "avatar", who[2], "content", content, "img_url", imgUrl, "img_width", width,
                "img_height", height, "type", 0, "date", Store.now()));
    }

    /** USER rows of the friend lists. */
    private static List<Object> rows(List<Store.User> users) {
        List<Object> rows = new ArrayList<>();
        for (Store.User u : users) {
            rows.add(Json.obj("account", u.account, "avatar", u.avatar, "avatar_url", u.avatarUrl,
                    "nickname", u.nickname, "motto", u.motto, "location", u.location, "sexy", u.sexy,
                    "login_time", u.loginTime, "is_server", SERVER_ACCOUNTS.contains(u.account) ? 1 : 0,
                    "fav_author", u.favAuthor, "fav_novel", u.favNovel));
        }
        return rows;
    }
}
