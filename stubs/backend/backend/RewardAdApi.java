// Stand-in for the app's backend server, which cannot be had here: reward-ad tasks and orders
// (create, eCPM report, completion that credits once, cancel, status) and the wallet summary
// (withdrawal figures from WechatApi).
package backend;

import static backend.Backend.fail;
import static backend.Backend.map;
import static backend.Backend.ok;

import backend.Backend.Reply;
import backend.Backend.Req;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RewardAdApi {
    /** Order states: 0 created, 1 shown (eCPM reported), 2 credited, 3 void (cancelled/expired). */
    static final class Order {
        String no;
        int userId;
        int platformId;
        String type; // cash, makeup, wheel
        int status;
        long createdAt;
        long creditedAt;
        int points;
        int ecpm;
        String deviceId;
        String transId = "";
        String reason = "";
    }

    private record Platform(int id, String taskCode, String platform, String name, String appId, String rewardId,
                            String verifyMode) {
    }

    private static final long ORDER_TTL = 30 * 60_000L;
    private static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    final int dailyLimit;
    final int makeupAdsRequired;
    private final Backend b;
    private final int intervalSeconds;
    private final int cashPoints;
    private final List<Platform> platforms = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();

    RewardAdApi(Backend b) {
        this.b = b;
        dailyLimit = b.seedInt("ad.daily_limit", 30);
        intervalSeconds = b.seedInt("ad.interval_seconds", 30);
        cashPoints = b.seedInt("ad.cash_points", 30);
        makeupAdsRequired = b.seedInt("ad.makeup_ads_required", 1);
        for (int i = 1; b.seed.containsKey("ad." + i); i++) {
            String[] f = b.seed("ad." + i, "").split("\\|");
            platforms.add(new Platform(i, f[0], f[1], f[2], f[3], f[4], f[5]));
        }
        b.route("GET", "/api/rewardad/config", this::config);
        b.route("POST", "/api/rewardad/create", this::create);
        b.route("GET", "/api/rewardad/status", r -> ok(view(own(r))));
        b.route("POST", "/api/rewardad/complete", this::complete);
        b.route("POST", "/api/rewardad/reportecpm", this::reportEcpm);
        b.route("POST", "/api/rewardad/cancel", this::cancel);
        b.route("GET", "/api/rewardad/wallet", this::wallet);
    }

    // ---- queries used by QuizApi ----

    Order order(String no) {
        Order order = orders.get(no);
        if (order != null && order.status < 2 && b.now() - order.createdAt > ORDER_TTL) {
            order.status = 3;
            order.reason = "expired";
        }
        return order;
    }

    private List<Order> creditedToday(User u) {
        return orders.values().stream().filter(o -> o.userId == u.id && o.status == 2
                && Backend.day(o.creditedAt).equals(b.today())).toList();
    }

    /** Credited ads of a type ("cash" / "makeup") today. */
    int countToday(User u, String type) {
        return (int) creditedToday(u).stream().filter(o -> o.type.equals(type)).count();
    }

    /** Ads u may still have credited today on the platform with the most left; wheel ads count too. */
    int remainingToday(User u) {
        return platforms.stream().mapToInt(p -> Math.max(0, dailyLimit - usedToday(u, p.id))).max().orElse(0);
    }

    int cashPointsToday(User u) {
        return creditedToday(u).stream().filter(o -> o.type.equals("cash")).mapToInt(o -> o.points).sum();
    }

    long creditedAds(User u) {
        return orders.values().stream().filter(o -> o.userId == u.id && o.status == 2 && !o.type.equals("wheel")).count();
    }

    /** The credited cash-ad orders of a user (its ad rewards). */
    List<Order> cashRewards(User u) {
        return orders.values().stream().filter(o -> o.userId == u.id && o.status == 2 && o.type.equals("cash")).toList();
    }

    /** Test input: count cash ads of u credited as if watched and verified, a millisecond apart up to now. */
    void credit(User u, int count) {
        for (int i = 0; i < count; i++) {
            Order o = new Order();
            o.no = "RT" + orders.size();
            o.userId = u.id;
            o.platformId = 1;
            o.type = "cash";
            o.status = 2;
            o.createdAt = o.creditedAt = b.now() - count + 1 + i;
            o.points = cashPoints;
            u.cashPoints += cashPoints;
            orders.put(o.no, o);
        }
    }

    List<Map<String, Object>> messages() {
        return messages.subList(Math.max(0, messages.size() - 20), messages.size());
    }

    // ---- endpoints ----

    private int usedToday(User u, int platformId) {
        return (int) creditedToday(u).stream().filter(o -> o.platformId == platformId).count();
    }

    private long nextAvailable(User u) {
        long last = orders.values().stream().filter(o -> o.userId == u.id && o.status == 2 && !o.type.equals("wheel"))
                .mapToLong(o -> o.creditedAt).max().orElse(0);
        return last == 0 ? 0 : (last + intervalSeconds * 1000L) / 1000;
    }

    private Reply config(Req r) {
        User u = r.user();
        List<Object> list = new ArrayList<>();
        for (Platform p : platforms) {
            int used = usedToday(u, p.id);
            list.add(map("id", p.id, "name", p.name, "task_code", p.taskCode, "platform", p.platform,
                    "daily_limit", dailyLimit, "used_today", used, "remaining_today", Math.max(0, dailyLimit - used),
                    "ad_interval_seconds", intervalSeconds, "next_available_time", nextAvailable(u),
                    "server_time", b.now() / 1000, "app_id", p.appId, "reward_id", p.rewardId,
                    "verify_mode", p.verifyMode, "reward_amount", cashPoints / 100.0,
                    "risk_blocked", !u.riskMessage.isEmpty(), "risk_message", u.riskMessage, "risk_until", 0));
        }
        return ok(list);
    }

    /** Also used by the wheel (type "wheel": counts against the daily limit, but no interval, credits no points). */
    Order createOrder(User u, int platformId, String type, String deviceId) {
        Platform platform = platforms.stream().filter(p -> p.id == platformId).findFirst().orElse(null);
        if (platform == null) throw fail("广告任务不存在或未启用");
        if (!type.equals("cash") && !type.equals("makeup") && !type.equals("wheel")) throw fail("不支持的奖励类型");
        if (deviceId.isEmpty()) throw fail("缺少设备信息");
        if (usedToday(u, platformId) >= dailyLimit) throw fail("今日次数已用完");
        if (!type.equals("wheel")) {
            if (!u.riskMessage.isEmpty()) throw fail(u.riskMessage);
            long wait = nextAvailable(u) - b.now() / 1000;
            if (wait > 0) throw fail("操作太频繁，请" + wait + "秒后再试");
        }
        Order order = new Order();
        do {
            order.no = "RA" + ORDER_TIME.format(java.time.Instant.ofEpochMilli(b.now()).atZone(Backend.ZONE))
                    + String.format("%06d", Backend.RANDOM.nextInt(1_000_000));
        } while (orders.containsKey(order.no));
        order.userId = u.id;
        order.platformId = platformId;
        order.type = type;
        order.createdAt = b.now();
        order.deviceId = deviceId;
        orders.put(order.no, order);
        return order;
    }

    private Reply create(Req r) {
        String type = r.param("reward_type").isEmpty() ? "cash" : r.param("reward_type");
        if (type.equals("wheel")) throw fail("不支持的奖励类型");
        Order order = createOrder(r.user(), r.intParam("platform_id", 0), type, r.param("device_id"));
        return ok("订单已创建", view(order));
    }

    private Order own(Req r) {
        User u = r.user();
        Order order = order(r.param("order_no"));
        if (order == null || order.userId != u.id) throw fail("广告订单不存在");
        return order;
    }

    private Map<String, Object> view(Order o) {
        return map("order_no", o.no, "status", o.status, "reward_type", o.type, "credited", o.status == 2,
                "points_awarded", o.points, "ecpm", o.ecpm, "createtime", o.createdAt / 1000,
                "expire_time", (o.createdAt + ORDER_TTL) / 1000);
    }

    private Reply complete(Req r) {
        Order o = own(r);
        if (o.status == 3) throw fail("广告订单已作废，本次不发放奖励");
        if (o.status == 2) return ok("奖励已发放", view(o));
        User u = b.users.byId(o.userId);
        if (usedToday(u, o.platformId) >= dailyLimit) {
            o.status = 3;
            o.reason = "daily_limit";
            throw fail("今日次数已用完");
        }
        o.status = 2;
        o.creditedAt = b.now();
        o.transId = r.param("trans_id");
        if (o.type.equals("cash")) {
            o.points = cashPoints;
            u.cashPoints += cashPoints;
            String name = u.nickname.length() <= 1 ? u.nickname : u.nickname.charAt(0) + "**";
            messages.add(map("nickname", name, "content", "领取了聚合红包，获得" + cashPoints + "积分", "avatar", u.avatar));
        } else if (o.type.equals("makeup") && ++u.makeupProgress >= makeupAdsRequired) {
            u.makeupProgress -= makeupAdsRequired;
            u.makeupCards++;
        }
        Map<String, Object> data = view(o);
        data.put("cash_points", u.cashPoints);
        data.put("makeup_cards", u.makeupCards);
        data.put("makeup_ad_progress", u.makeupProgress);
        return ok("奖励已发放", data);
    }

    private Reply reportEcpm(Req r) {
        Order o = own(r);
        int ecpm = r.intParam("ecpm", 0);
        if (ecpm <= 0) throw fail("eCPM无效");
        o.ecpm = ecpm;
        if (o.status == 0) o.status = 1;
        return ok(map("order_no", o.no, "ecpm", ecpm, "recorded", true));
    }

    private Reply cancel(Req r) {
        Order o = own(r);
        if (o.status == 2) throw fail("奖励已发放，订单不能取消");
        if (o.status != 3) {
            o.status = 3;
            o.reason = r.param("reason");
        }
        return ok("订单已取消", view(o));
    }

    private Reply wallet(Req r) {
        User u = r.user();
        return ok(map(
                "user", map("id", u.id, "nickname", u.nickname, "avatar", u.avatar,
                        "money", u.cashPoints / 100.0, "score", u.learningPoints),
                "cash_points", u.cashPoints,
                "learning_points", u.learningPoints,
                "today_reward_ads", countToday(u, "cash"),
                "today_makeup_ads", countToday(u, "makeup"),
                "makeup_ad_progress", u.makeupProgress,
                "makeup_cards", u.makeupCards,
                "pending_withdrawal", b.wechat.pending(u),
                "withdraw_count", b.wechat.withdrawCount(u),
                "next_min_withdrawal", b.wechat.tier(u).min(),
                "withdraw_tier", b.wechat.tier(u).name(),
                "wechat_bound", u.wechatBound,
                "wechat_no_confirm_authorized", u.transferAuthorized,
                "wechat_authorization_state", b.wechat.authorizationState(u)));
    }
}
