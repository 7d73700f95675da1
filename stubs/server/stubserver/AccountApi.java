/*
 * Registers the account routes of the stub server. Each handler reads the request through req.p,
 * req.i or req.formField, looks up or changes a Store.User held in memory, and answers with a JSON
 * object whose errCode selects the outcome. All the routes share Store.users, so an account made
 * by register, mobile_login or login_qq is seen by the profile, login-state, coin and save routes
 * on their next request. The daily bonus is given at most once for each Store.today() value.
 * person builds the profile row and takes last_feed from SocialApi.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.route;

/** Accounts: log in, register, phone and QQ login, profiles, login state with the daily bonus, coins for an ad install, feedback, the profile save. */
final class AccountApi {

    private AccountApi() {
    }

    static void register() {
        // 0 + nickname; 1 = no such account; 2 = wrong password (passwords are read from the posted form alone)
        route("interface/login_check.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            if (u == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "账号不存在"));
            } else if (!u.password.equals(req.formField("password"))) {
                resp.json(Json.obj("errCode", 2, "errMsg", "密码错误"));
            } else {
                resp.json(Json.obj("errCode", 0, "nickname", u.nickname));
            }
        });

        // 0 = registered; 2 = the account is taken; 1 = no account or password
        route("interface/register.php", (req, resp) -> {
            String account = req.p("account");
            if (account.isEmpty() || req.formField("password").isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "账号或密码为空"));
            } else if (Store.users.containsKey(account)) {
                resp.json(Json.obj("errCode", 2, "errMsg", "账号已被占用"));
            } else {
                Store.User u = Store.newUser(account, req.formField("password"), account);
                u.mobile = req.p("mobile");
                resp.json(Json.obj("errCode", 0));
            }
        });

        // 0 = known number (account, nickname); 1 = a new account made for the number; 6 = no number
        route("interface/mobile_login.php", (req, resp) -> {
            String mobile = req.p("mobile");
            if (mobile.isEmpty()) {
                resp.json(Json.obj("errCode", 6, "account", "", "errMsg", "没有手机号码"));
                return;
            }
            for (Store.User u : Store.users.values()) {
                if (mobile.equals(u.mobile)) {
                    resp.json(Json.obj("errCode", 0, "account", u.account, "nickname", u.nickname));
                    return;
                }
            }
            String account = "m" + mobile.replaceAll("[^0-9]", "");
            Store.User u = Store.users.containsKey(account) ? Store.users.get(account)
                    : Store.newUser(account, "", "");
            u.mobile = mobile;
            resp.json(Json.obj("errCode", 1, "account", account, "nickname", u.nickname));
        });

        // account = QQ openid, password = its token: 0 = known (errMsg = nickname), 1 = new account
        route("interface/login_qq.php", (req, resp) -> {
            String openid = req.p("account");
            if (openid.isEmpty()) {
                resp.json(Json.obj("errCode", 2, "errMsg", "no openid"));
                return;
            }
            Store.User u = Store.user(openid);
            if (u != null) {
                u.password = req.formField("password");
                resp.json(Json.obj("errCode", 0, "errMsg", u.nickname));
            } else {
                Store.newUser(openid, req.formField("password"), "");
                resp.json(Json.obj("errCode", 1, "errMsg", ""));
            }
        });

        route("interface/getpersoninfo.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            if (u == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "账号不存在"));
                return;
            }
            resp.json(Json.obj("errCode", 0, "data", List.of(person(u))));
        });

        route("interface/getpersonbooks.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            if (u == null) {
                resp.json(Json.obj("errCode", 1, "errMsg", "账号不存在"));
                return;
            }
            List<Object> rows = new ArrayList<>();
            for (String id : u.books) {
                Store.Book b = Store.books.get(id);
                if (b != null) {
                    rows.add(Json.obj("id", b.id, "bookname", b.name, "cover_url", b.coverUrl()));
                }
            }
            resp.json(Json.obj("errCode", 0, "data", rows));
        });

        // login_state 1/0; goldcoin=1 asks for the daily bonus: 10 = given (once a day), 3 = unknown account
        route("interface/update_login_state.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            if (u == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "请重新登录"));
                return;
            }
            if (req.i("login_state", 0) != 1) {
                u.online = false;
                resp.json(Json.obj("errCode", 0));
                return;
            }
            u.online = true;
            u.loginTime = Store.now();
            if (req.i("goldcoin", 0) == 1 && !Store.today().equals(u.bonusDay)) {
                u.bonusDay = Store.today();
                u.coins += Store.confInt("daily_bonus");
                resp.json(Json.obj("errCode", 10, "errMsg", String.valueOf(u.coins)));
                return;
            }
            resp.json(Json.obj("errCode", 0, "errMsg", String.valueOf(u.coins)));
        });

        // coins earned by an ad install (Config.add_goldcion): 0 + errMsg = coins now; 3 = unknown account; 1 = no amount
        route("interface/add_goldcoin.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            int coins = req.i("goldcoin", 0);
            if (u == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "请重新登录"));
            } else if (coins <= 0) {
                resp.json(Json.obj("errCode", 1, "errMsg", "no goldcoin"));
            } else {
                u.coins += coins;
                resp.json(Json.obj("errCode", 0, "errMsg", String.valueOf(u.coins)));
            }
        });

        route("interface/db2/feedback.php", (req, resp) -> {
            if (req.p("content").isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "内容为空"));
                return;
            }
            Store.feedback.add(Map.of("account", req.p("account"), "content", req.p("content"), "date", Store.now()));
            resp.json(Json.obj("errCode", 0));
        });

        // the profile save (EditPersonInfo), GET or POST: account plus the fields to change
        route("interface/update_personinfo.php", (req, resp) -> {
            Store.User u = Store.user(req.p("account"));
            if (u == null) {
                resp.json(Json.obj("errCode", 3, "errMsg", "请重新登录"));
                return;
            }
            if (req.params.containsKey("nickname") && req.p("nickname").isEmpty()) {
                resp.json(Json.obj("errCode", 1, "errMsg", "昵称为空"));
                return;
            }
            if (req.params.containsKey("nickname")) {
                u.nickname = req.p("nickname");
            }
            if (req.params.containsKey("sexy")) {
                u.sexy = req.p("sexy");
            }
            if (req.params.containsKey("motto")) {
                u.motto = req.p("motto");
            }
            if (req.params.containsKey("avatar")) {
                u.avatar = req.p("avatar");
            }
            if (req.params.containsKey("avatar_url")) {
                u.avatarUrl = req.p("avatar_url");
            }
            if (req.params.containsKey("fav_author")) {
                u.favAuthor = req.p("fav_author");
            }
            if (req.params.containsKey("fav_novel")) {
                u.favNovel = req.p("fav_novel");
            }
            if (req.params.containsKey("location")) {
                u.location = req.p("location");
            }
            resp.json(Json.obj("errCode", 0));
        });
    }

    /** The profile row of getpersoninfo.php. */
    static Map<String, Object> person(Store.User u) {
        return Json.obj("account", u.account, "nickname", u.nickname, "motto", u.motto, "avatar", u.avatar,
                "avatar_url", u.avatarUrl, "sexy", u.sexy, "fav_novel", u.favNovel, "fav_author", u.favAuthor,
                "location", u.location, "login_time", u.loginTime, "goldcoin", u.coins, "last_feed", SocialApi.lastFeed(u.account));
    }
}
