package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.route;

/** What the start calls: remote config, flash screen, update check, notice, install/open reports, find data, crash report, the recommend page. */
final class ShellApi {

    private ShellApi() {
    }

    static void register() {
        route("interface/db2/getflash.php", (req, resp) -> resp.json(Json.obj(
                "errCode", 0,
                "url", Store.coverUrl(Store.conf("flash_image")),
                "motto", Store.conf("flash_motto"),
                "mottoColor", Store.conf("flash_motto_color"),
                "mottoPos", Store.confInt("flash_motto_pos"))));

        // errCode 0 = a newer version (feature, downloadUrl), 1 = the app is the latest
        route("interface/db2/version_check.php", (req, resp) -> {
            int latest = Store.confInt("latest_vercode");
            if (req.i("vercode", 0) >= latest) {
                resp.json(Json.obj("errCode", 1, "errMsg", "已是最新版本"));
            } else {
                resp.json(Json.obj("errCode", 0,
                        "version", Store.conf("latest_version"),
                        "feature", Store.conf("feature"),
                        "downloadUrl", Store.base + "download/yuexinba-" + Store.conf("latest_version") + ".apk"));
            }
        });

        // the newer version's package that version_check offers: a zip naming its version and features. The server
        // cannot sign it as the app is signed, so the app's signer check refuses to install it.
        route("download/", (req, resp) -> {
            String version = Store.conf("latest_version");
            if (!req.path.equals("download/yuexinba-" + version + ".apk")) {
                resp.status(404).text("no such package", java.nio.charset.StandardCharsets.UTF_8);
                return;
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
                zip.write((version + " (" + Store.conf("latest_vercode") + ")\n" + Store.conf("feature") + "\n")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            resp.ranged("application/vnd.android.package-archive", bytes.toByteArray());
        });

        // the newest notice after the id the app has seen; errCode 1 when there is none
        route("interface/db2/get_notification.php", (req, resp) -> {
            int seen = req.i("id", 0);
            String[] newest = null;
            for (String[] n : Store.notices) {
                if (Integer.parseInt(n[0]) > seen && (newest == null || Integer.parseInt(n[0]) > Integer.parseInt(newest[0]))) {
                    newest = n;
                }
            }
            if (newest == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "no new notice"));
            } else {
                resp.json(Json.obj("errCode", 0, "lastId", Integer.parseInt(newest[0]),
                        "type", Integer.parseInt(newest[1]), "content", newest[2]));
            }
        });

        // the remote config the app reads at start (Config.getRemoteConfig)
        RemoteConfig.reset();
        route("interface/get_config.php", (req, resp) -> resp.json(RemoteConfig.reply()));

        route("interface/db2/install.php", (req, resp) -> {
            Store.installs++;
            resp.json(Json.obj("errCode", 0, "total", Store.installs));
        });
        route("interface/db2/open.php", (req, resp) -> {
            Store.opens++;
            resp.json(Json.obj("errCode", 0, "total", Store.opens));
        });

        route("interface/circle/get_find_data.php", (req, resp) -> {
            String me = req.p("account");
            int online = 0;
            for (Store.User u : Store.users.values()) {
                if (u.online && !u.account.equals(me)) {
                    online++;
                }
            }
            resp.json(Json.obj("errCode", 0,
                    "friend_tips", online > 0 ? online + "位书友在线，去打个招呼吧" : "书友们都在看书，去找找吧",
                    "max_new_thing_id", Store.lastFeedId,
                    "new_thing_tips", Store.lastFeedId > 0 ? "书友们有新说说了" : "来说点啥吧"));
        });

        route("interface/db2/error_gather.php", (req, resp) -> {
            Store.crashes.add(new java.util.HashMap<>(req.params));
            System.err.println("stub server: crash report from " + req.p("account") + " (" + req.p("type") + "): "
                    + firstLine(req.p("errmsg")));
            resp.json(Json.obj("errCode", 0));
        });

        route("interface/get_all_recommend_data.php", (req, resp) -> resp.json(recommend(req.p("account"))));
    }

    private static String firstLine(String s) {
        int nl = s.indexOf('\n');
        return nl < 0 ? s : s.substring(0, nl);
    }

    static Map<String, Object> recommend(String account) {
        List<Object> top = new ArrayList<>();
        Set<String> focusPapers = new HashSet<>();
        for (String[] f : Store.focus) {
            // type 5 opens a web page: its id is a path under the server's base
            top.add(Json.obj("imgurl", Store.coverUrl(f[2]), "type", f[0], "id", f[0].equals("5") ? Store.base + f[1] : f[1]));
            if (f[0].equals("2")) {
                focusPapers.add(f[1]);
            }
        }
        // papers written by readers join the banner, newest first
        for (int i = Store.papers.size() - 1; i >= 0; i--) {
            Store.Paper p = Store.papers.get(i);
            if (!focusPapers.contains(p.id)) {
                top.add(Json.obj("imgurl", Store.coverUrl("paper.png"), "type", "2", "id", p.id));
            }
        }

        List<Store.Book> all = new ArrayList<>(Store.books.values());
        List<Store.Book> picks = new ArrayList<>(all);
        picks.sort(Comparator.comparingInt((Store.Book b) -> -b.introduced));
        List<Object> editor = new ArrayList<>();
        for (Store.Book b : picks) {
            editor.add(Json.obj("bookid", b.id, "bookname", b.name, "cover_url", b.coverUrl(), "reason", b.brief));
        }

        // the readers' group: books most readers own
        List<Store.Book> owned = new ArrayList<>(all);
        owned.sort(Comparator.comparingInt((Store.Book b) -> -owners(b.id)).thenComparingInt(b -> -b.downloads));
        List<Object> group = new ArrayList<>();
        for (Store.Book b : owned) {
            group.add(Json.obj("bookid", b.id, "bookname", b.name, "cover_url", b.coverUrl(), "brief", b.brief));
        }

        // guess: books of the categories the account owns that it does not own yet, then the most downloaded
        Store.User u = Store.user(account);
        Set<String> likedCats = new HashSet<>();
        if (u != null) {
            for (String id : u.books) {
                Store.Book b = Store.books.get(id);
                if (b != null) {
                    likedCats.add(b.category);
                }
            }
        }
        List<Store.Book> guess = new ArrayList<>();
        for (Store.Book b : all) {
            if (u == null || !u.books.contains(b.id)) {
                guess.add(b);
            }
        }
        guess.sort(Comparator.comparingInt((Store.Book b) -> likedCats.contains(b.category) ? 0 : 1)
                .thenComparingInt(b -> -b.downloads));
        List<Object> guessRows = new ArrayList<>();
        for (Store.Book b : guess.subList(0, Math.min(6, guess.size()))) {
            guessRows.add(Json.obj("id", b.id, "name", b.name, "cover_url", b.coverUrl(), "author", b.author, "brief", b.brief));
        }
        return Json.obj("errCode", 0, "data_top", top, "data_recommend1", editor,
                "data_recommend2", group, "data_guess", guessRows);
    }

    static int owners(String bookid) {
        int n = 0;
        for (Store.User u : Store.users.values()) {
            if (u.books.contains(bookid)) {
                n++;
            }
        }
        return n;
    }
}
