// Local replacement for the app's backend and the public services it calls; a test/start helper,
// not part of the app. This part is the game box's backend: POST JSON at
// /server/Admin/<action>, state in memory seeded from data.json.
package localserver;

import static localserver.LocalServer.obj;
import static localserver.LocalServer.with;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import org.json.*;

final class Backend {
    /** A refusal: answered as {"code":code,"msg":message}. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    /** One company coin account of a user. */
    static final class Account {
        long companyId, subUserId, adminUserId, balance, today, total;
    }

    static final class User {
        long id, points;
        int roleId;
        String username, registerType, loginTime, companySign;
        final Map<Long, Account> accounts = new LinkedHashMap<>();
        final List<JSONObject> orders = new ArrayList<>(), withdrawals = new ArrayList<>();
        final List<User> invited = new ArrayList<>();
        final Map<String, JSONObject> requests = new HashMap<>();
    }

    private static final Set<String> TOKEN_ACTIONS = Set.of("base/GetUserInfo", "base/GetCoin",
        "Task/GetSummary", "Task/GetWithdrawOptions", "Task/GetOrderList", "Task/GetWithdrawList",
        "Task/ApplyWithdraw", "SubUser/GetSubUserInviteCount", "SubUser/GetCompanyAllCoin",
        "SubUser/SubUserApplyWithdraw");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final SecureRandom random = new SecureRandom();
    private final JSONObject data, rules, seed;
    private final List<JSONObject> companies, games;
    private final Map<String, User> tokens = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private long nextUserId, nextSubUserId = 1;

    Backend(JSONObject data) throws JSONException {
        this.data = data;
        rules = data.getJSONObject("withdraw");
        seed = data.getJSONObject("newUser");
        nextUserId = seed.getLong("firstId");
        companies = LocalServer.list(data.getJSONArray("companies"));
        games = LocalServer.list(data.getJSONArray("games"));
    }

    /** Handles one request and returns the whole envelope. */
    synchronized JSONObject call(String action, String body, String token) {
        try {
            JSONObject args = body.isBlank() ? new JSONObject() : new JSONObject(body);
            return obj("code", 200, "msg", "ok", "data", answer(action, args, token == null ? null : tokens.get(token)));
        } catch (Refusal refusal) {
            return obj("code", refusal.code, "msg", refusal.getMessage());
        } catch (JSONException error) {
            return obj("code", 400, "msg", "请求格式错误");
        }
    }

    private Object answer(String action, JSONObject args, User user) throws JSONException {
        switch (action) {
            case "Public/BoxIndex":
                return obj("newList", newest(8), "hotList", hottest(8), "noticeList", data.getJSONArray("notices"));
            case "Public/GetRankData":
                return obj("hotList", hottest(10), "newList", newest(10));
            case "Public/GetCompanyData": {
                List<JSONObject> found = select(companies, args, company -> true);
                return obj("List", page(found, args));
            }
            case "Public/GetAllGame": {
                String name = args.optString("name").trim().toLowerCase();
                long companyId = args.optLong("companyId");
                List<JSONObject> found = select(games, args, game ->
                    game.optString("name").toLowerCase().contains(name)
                        && (companyId <= 0 || game.optLong("companyId") == companyId));
                return obj("List", page(found, args));
            }
            case "Public/GetCompanyDetail":
                return company(companyById(args.optLong("id")));
            case "Public/DownloadGame": {
                JSONObject game = games.stream().filter(g -> g.optLong("id") == args.optLong("id"))
                    .findFirst().orElseThrow(() -> new Refusal(404, "游戏不存在"));
                if (args.has("companyId") && args.optLong("companyId") != game.getLong("companyId"))
                    throw new Refusal(400, "游戏与公司不符");
                game.put("downloadNum", game.getLong("downloadNum") + 1);
                return obj("id", game.getLong("id"), "downloadNum", game.getLong("downloadNum"));
            }
            case "Public/GetBlackCatBoxAppMsg": {
                JSONObject app = data.getJSONObject("apps").optJSONObject(args.optString("appKey"));
                if (app == null) throw new Refusal(404, "未知的应用");
                return obj("versionCode", app.getString("versionCode"), "downloadUrl", app.getString("downloadUrl"));
            }
            case "base/GetTaKuConfig": {
                JSONObject taku = data.getJSONObject("taku");
                return obj("", taku.getString("appId"), "taKuAppKey", taku.getString("taKuAppKey"),
                    "taKuBannerCode", taku.getString("taKuBannerCode"), "taKuFeedCode", taku.getString("taKuFeedCode"));
            }
            case "base/WXLogin": return login(args.optString("code").trim());
            default:
                if (!TOKEN_ACTIONS.contains(action)) throw new Refusal(404, "未知接口：" + action);
        }
        if (user == null) throw new Refusal(401, "请先登录");
        switch (action) {
            case "base/GetUserInfo": return info(user);
            case "Task/GetSummary": return obj("taskCoin", user.points);
            case "Task/GetWithdrawOptions":
                return obj("balanceCoin", user.points);
            case "Task/GetOrderList": return new JSONArray(user.orders);
            case "Task/GetWithdrawList": return new JSONArray(user.withdrawals);
            case "Task/ApplyWithdraw": return applyTask(user, args);
            case "SubUser/GetSubUserInviteCount":
                return obj("personCount", user.invited.stream().filter(u -> u.registerType.equals("person")).count(),
                    "teamCount", user.invited.stream().filter(u -> !u.registerType.equals("person")).count());
            case "SubUser/GetCompanyAllCoin": {
                JSONArray list = new JSONArray();
                for (Account account : user.accounts.values()) {
                    JSONObject company = companyById(account.companyId);
                    list.put(obj("companyId", account.companyId, "balanceCoin", account.balance,
                        "companyName", company.getString("companyName"), "logo", company.getString("logo"),
                        "subUserId", account.subUserId, "adminUserId", account.adminUserId));
                }
                return obj("list", list);
            }
            case "base/GetCoin": {
                Account account = account(user, args.optLong("companyId"));
                return obj("companyId", account.companyId, "balanceCoin", account.balance,
                    "todayCoin", account.today, "totalCoin", account.total);
            }
            case "SubUser/SubUserApplyWithdraw": return applyCoins(user, args);
            default: throw new Refusal(404, "未知接口：" + action);
        }
    }

    /** A code works once; each new code signs up a new user (a code carries no identity). */
    private JSONObject login(String code) throws JSONException {
        if (code.isEmpty()) throw new Refusal(400, "登录失败：缺少授权码");
        if (!usedCodes.add(code)) throw new Refusal(403, "登录失败：授权码已使用，请重新授权");
        User user = new User();
        user.id = nextUserId++;
        user.username = "微信用户" + user.id;
        user.registerType = seed.getString("registerType");
        user.roleId = seed.getInt("roleId");
        user.companySign = hex(bytes(8));
        user.points = seed.getLong("taskCoin");
        user.loginTime = LocalDateTime.now().format(TIME);
        JSONObject coins = seed.getJSONObject("companyCoins");
        for (Iterator<String> keys = coins.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject company = companyById(Long.parseLong(key)), start = coins.getJSONObject(key);
            Account account = new Account();
            account.companyId = company.getLong("id");
            account.subUserId = nextSubUserId++;
            account.adminUserId = company.getLong("adminUserId");
            account.balance = start.getLong("balanceCoin");
            account.today = start.getLong("todayCoin");
            account.total = start.getLong("totalCoin");
            user.accounts.put(account.companyId, account);
        }
        for (JSONObject order : LocalServer.list(seed.getJSONArray("orders")))
            user.orders.add(obj("note", order.getString("note"), "coin", order.getLong("coin"),
                "businessDate", LocalDate.now().minusDays(order.getInt("daysAgo")).toString(),
                "status", order.getString("status")));
        String token = hex(bytes(16));
        tokens.put(token, user);
        return obj("token", token, "userInfo", info(user));
    }

    private JSONObject info(User user) {
        long coins = user.accounts.values().stream().mapToLong(account -> account.balance).sum();
        return obj("id", user.id, "username", user.username, "registerType", user.registerType,
            "loginTime", user.loginTime, "adminUserId", user.id, "companySign", user.companySign,
            "roleId", user.roleId, "balanceCoin", coins);
    }

    /** Task points: fixed tiers in yuan, 10000 points a yuan, one record per requestId. */
    private JSONObject applyTask(User user, JSONObject args) throws JSONException {
        String requestId = args.optString("requestId").trim();
        if (requestId.isEmpty()) throw new Refusal(400, "缺少请求编号");
        JSONObject done = user.requests.get(requestId);
        if (done != null) return done;
        int amount = args.optInt("amount");
        JSONArray tiers = rules.getJSONArray("taskTiers");
        boolean listed = false;
        for (int i = 0; i < tiers.length(); i++) listed |= tiers.getInt(i) == amount;
        if (!listed || args.optDouble("amount") != amount)
            throw new Refusal(400, "提现金额无效，可选 " + tiers.join("/") + " 元");
        long cost = amount * perYuan();
        if (user.points < cost) throw new Refusal(400, "任务积分不足，提现 " + amount + " 元需要 " + cost + " 积分");
        user.points -= cost;
        JSONObject record = obj("amount", amount, "status", 1);
        user.withdrawals.add(0, record);
        user.requests.put(requestId, record);
        return record;
    }

    /** Company coins: whole yuan within the allowed range, 10000 coins a yuan, less a commission. */
    private JSONObject applyCoins(User user, JSONObject args) throws JSONException {
        Account account = account(user, args.optLong("companyId"));
        if (args.optLong("subUserId") != account.subUserId || args.optLong("adminUserId") != account.adminUserId)
            throw new Refusal(400, "账户信息不符");
        int yuan = args.optInt("applyCoin");
        int min = rules.getInt("coinMinYuan"), max = rules.getInt("coinMaxYuan");
        if (yuan < min || yuan > max || args.optDouble("applyCoin") != yuan)
            throw new Refusal(400, "单笔提现金额须为 " + min + " 至 " + max + " 元");
        long cost = yuan * perYuan();
        if (account.balance < cost) throw new Refusal(400, "金币不足，提现 " + yuan + " 元需要 " + cost + " 金币");
        account.balance -= cost;
        BigDecimal amount = BigDecimal.valueOf(yuan).setScale(2, RoundingMode.HALF_UP);
        BigDecimal commission = amount.multiply(BigDecimal.valueOf(rules.getDouble("coinCommissionRate")))
            .setScale(2, RoundingMode.HALF_UP);
        return obj("amount", amount.toPlainString(), "commission", commission.toPlainString());
    }

    private Account account(User user, long companyId) {
        Account account = user.accounts.get(companyId);
        if (account == null) throw new Refusal(404, "没有该公司的金币账户");
        return account;
    }

    private long perYuan() { return rules.optLong("pointsPerYuan", 10000); }

    private JSONObject companyById(long id) {
        return companies.stream().filter(company -> company.optLong("id") == id).findFirst()
            .orElseThrow(() -> new Refusal(404, "公司不存在"));
    }

    /** A company with its counted game number. */
    private JSONObject company(JSONObject company) {
        long count = games.stream().filter(game -> game.optLong("companyId") == company.optLong("id")
            && game.optInt("status", 1) == 1).count();
        return with(company, "gameNum", count);
    }

    /** A game with its company's names. */
    private JSONObject game(JSONObject game) {
        JSONObject company = companyById(game.optLong("companyId"));
        return with(game, "companyName", company.optString("companyName"),
            "abbreviation", company.optString("abbreviation"));
    }

    /** Items matching the optional "status" argument and the test. */
    private static List<JSONObject> select(List<JSONObject> items, JSONObject args, Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items)
            if ((!args.has("status") || item.optInt("status", 1) == args.optInt("status")) && test.test(item))
                found.add(item);
        return found;
    }

    /** One page ("page" from 1, "size" items) of companies or games, as the client sees them. */
    private JSONArray page(List<JSONObject> items, JSONObject args) {
        int page = Math.max(1, args.optInt("page", 1)), size = Math.max(1, Math.min(500, args.optInt("size", 10)));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), (long) page * size); i++)
            out.put(items.get(i).has("packageName") ? game(items.get(i)) : company(items.get(i)));
        return out;
    }

    private JSONArray newest(int count) {
        return top(Comparator.comparing((JSONObject game) -> game.optString("createTime")).reversed(), count);
    }

    private JSONArray hottest(int count) {
        return top(Comparator.comparingLong((JSONObject game) -> game.optLong("downloadNum")).reversed(), count);
    }

    private JSONArray top(Comparator<JSONObject> order, int count) {
        JSONArray out = new JSONArray();
        games.stream().filter(game -> game.optInt("status", 1) == 1).sorted(order).limit(count)
            .forEach(game -> out.put(game(game)));
        return out;
    }

    private byte[] bytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }
}
