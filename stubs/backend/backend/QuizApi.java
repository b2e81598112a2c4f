// Stand-in for the app's backend server, which cannot be had here: quiz profile, newcomer red
// packet, daily sign-in (milestones, makeup), lucky wheel and the lobby pages (courses, leader).
package backend;

import static backend.Backend.fail;
import static backend.Backend.map;
import static backend.Backend.ok;

import backend.Backend.Reply;
import backend.Backend.Req;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class QuizApi {
    private record Milestone(int days, int points, int cards, String prize) {
        String label() {
            List<String> parts = new ArrayList<>();
            if (points > 0) parts.add(points + "积分");
            if (cards > 0) parts.add(cards + "张补签卡");
            if (!prize.isEmpty()) parts.add(prize);
            return String.join("+", parts);
        }
    }

    private static final class Spin {
        final int userId;
        final String requestId;
        final String orderNo;
        int points;
        long drawnAt;
        int turn;

        Spin(int userId, String requestId, String orderNo) {
            this.userId = userId;
            this.requestId = requestId;
            this.orderNo = orderNo;
        }
    }

    private static final int TARGET_DAYS = 365;
    private final Backend b;
    private final List<Milestone> milestones = new ArrayList<>();
    private final int signPoints;
    private final int makeupLimit;
    private final int makeupDaysBack;
    private final double newcomerAmount;
    private final int newcomerDays;
    private final int wheelStep;
    private final int wheelMaxDaily;
    private final int[] prizes;
    private final int[] weights;
    private final Map<String, Spin> spins = new LinkedHashMap<>(); // "userId|requestId"
    private final TreeMap<Integer, String[]> courses = new TreeMap<>(); // id -> kind,title,content,url,cover
    private final Map<Integer, Set<Integer>> learners = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> applications = new LinkedHashMap<>(); // userId -> application

    QuizApi(Backend b) {
        this.b = b;
        for (String item : b.seed("sign.milestones", "").split("\\|")) {
            if (item.isBlank()) continue;
            String[] f = (item + ":").split(":", -1);
            milestones.add(new Milestone(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), f[3].trim()));
        }
        signPoints = b.seedInt("sign.points", 10);
        makeupLimit = b.seedInt("sign.makeup_limit", 1);
        makeupDaysBack = b.seedInt("sign.makeup_days_back", 7);
        newcomerAmount = Double.parseDouble(b.seed("newcomer.amount", "0.29"));
        newcomerDays = b.seedInt("newcomer.days", 7);
        wheelStep = b.seedInt("wheel.step", 90);
        wheelMaxDaily = b.seedInt("wheel.max_daily", 10);
        prizes = ints(b.seed("wheel.prizes", "5,10,20,50,100,200"));
        weights = ints(b.seed("wheel.weights", "40,30,15,10,4,1"));
        for (int i = 1; b.seed.containsKey("course." + i); i++) {
            String[] f = (b.seed("course." + i, "") + "||||").split("\\|", -1);
            courses.put(i, f);
            learners.put(i, new HashSet<>());
            if (f[3].startsWith("/static/course/")) {
                if ("video".equals(f[0])) {
                    b.serveFile(f[3], "video/mp4", ("stand-in video of course " + i + "\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    b.serveFile(f[3], "text/html; charset=utf-8",
                            ("<html><body><h3>" + f[1] + "</h3><p>" + f[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        b.route("GET", "/api/quiz/profile", r -> ok(profile(r.user(), r)));
        b.route("POST", "/api/quiz/newcomer", this::newcomer);
        b.route("GET", "/api/signin/status", r -> ok(signStatus(r.user())));
        b.route("POST", "/api/signin/checkin", this::checkin);
        b.route("POST", "/api/signin/claim", this::claim);
        b.route("POST", "/api/signin/makeup", this::makeup);
        b.route("GET", "/api/wheel/index", this::wheelIndex);
        b.route("GET", "/api/wheel/records", this::wheelRecords);
        b.route("POST", "/api/wheel/prepare", this::wheelPrepare);
        b.route("POST", "/api/wheel/draw", this::wheelDraw);
        b.route("GET", "/api/lobby/courses", this::courses);
        b.route("POST", "/api/lobby/learn", this::learn);
        b.route("GET", "/api/lobby/leader", this::leader);
        b.route("POST", "/api/lobby/apply", this::apply);
    }

    private static int[] ints(String csv) {
        return Arrays.stream(csv.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    // ---- profile and newcomer packet ----

    private Map<String, Object> profile(User u, Req r) {
        long effective = b.users.all().stream().filter(x -> x.inviterId == u.id && b.ads.creditedAds(x) >= 5).count();
        long invited = b.users.all().stream().filter(x -> x.inviterId == u.id).count();
        Map<String, Object> data = map(
                "user_id", String.valueOf(u.id),
                "nickname", u.nickname,
                "avatar", u.avatar,
                "mobile", u.maskedMobile(),
                "balance", u.cashPoints / 100.0,
                "cash_points", u.cashPoints,
                "cash_points_per_yuan", 100,
                "learning_points", u.learningPoints,
                "sign_days", streak(u),
                "signed_today", u.signs.containsKey(b.today()),
                "makeup_cards", u.makeupCards,
                "makeup_used", makeupUsed(u),
                "makeup_limit", makeupLimit,
                "missed_dates", missedDates(u),
                "sign_milestones", milestones(u),
                "today_card_ads", b.ads.countToday(u, "makeup"),
                "today_reward_ads", b.ads.countToday(u, "cash"),
                "daily_ad_limit", b.ads.dailyLimit,
                "promotion", map("invite_code", u.inviteCode, "share_url", r.baseUrl() + "/invite/" + u.inviteCode,
                        "total_invited", invited, "effective_invited", effective),
                "registration_time", Backend.dateTime(u.registeredAt),
                "announcement", b.seed("quiz.announcement", ""),
                "red_packet_messages", b.ads.messages(),
                "newcomer_reward", map("eligible", newcomerEligible(u), "claimed", u.newcomerClaimed,
                        "amount", newcomerAmount),
                "wheel_url", "",
                "group_url", b.seed("quiz.group_url", ""));
        return data;
    }

    private boolean newcomerEligible(User u) {
        return !u.newcomerClaimed && b.now() - u.registeredAt < newcomerDays * 86_400_000L;
    }

    private Reply newcomer(Req r) {
        User u = r.user();
        if (u.newcomerClaimed) throw fail("新人红包已领取");
        if (!newcomerEligible(u)) throw fail("新人红包仅限注册" + newcomerDays + "天内领取");
        int points = (int) Math.round(newcomerAmount * 100);
        u.cashPoints += points;
        u.newcomerClaimed = true;
        return ok("领取成功", map("amount", newcomerAmount, "points", points, "cash_points", u.cashPoints));
    }

    // ---- sign-in ----

    private int streak(User u) {
        LocalDate day = u.signs.containsKey(b.today()) ? b.today() : b.today().minusDays(1);
        int count = 0;
        while (u.signs.containsKey(day)) {
            count++;
            day = day.minusDays(1);
        }
        return count;
    }

    private int makeupUsed(User u) {
        LocalDate first = b.today().withDayOfMonth(1);
        return (int) u.signs.entrySet().stream()
                .filter(e -> e.getValue().equals("makeup") && !e.getKey().isBefore(first)).count();
    }

    /** Unsigned days of this month since registration, at most makeupDaysBack ago, oldest first. */
    private List<String> missedDates(User u) {
        LocalDate today = b.today();
        LocalDate from = today.withDayOfMonth(1);
        if (from.isBefore(Backend.day(u.registeredAt))) from = Backend.day(u.registeredAt);
        if (from.isBefore(today.minusDays(makeupDaysBack))) from = today.minusDays(makeupDaysBack);
        List<String> missed = new ArrayList<>();
        for (LocalDate d = from; d.isBefore(today); d = d.plusDays(1)) {
            if (!u.signs.containsKey(d)) missed.add(d.toString());
        }
        return missed;
    }

    private List<Object> milestones(User u) {
        int streak = streak(u);
        List<Object> list = new ArrayList<>();
        for (Milestone m : milestones) {
            boolean claimed = u.claimedMilestones.contains(m.days);
            list.add(map("days", m.days, "reward_cards", m.cards, "reward_points", m.points, "reward_label", m.label(),
                    "prize", !m.prize.isEmpty(), "claimed", claimed, "claimable", !claimed && streak >= m.days));
        }
        return list;
    }

    private Map<String, Object> signStatus(User u) {
        LocalDate start = Backend.day(u.registeredAt);
        return map(
                "signed_today", u.signs.containsKey(b.today()),
                "signed_days", u.signs.size(),
                "target_days", TARGET_DAYS,
                "streak_days", streak(u),
                "learning_points", u.learningPoints,
                "makeup_cards", u.makeupCards,
                "makeup_used", makeupUsed(u),
                "makeup_limit", makeupLimit,
                "makeup_ad_progress", u.makeupProgress,
                "makeup_ads_required", b.ads.makeupAdsRequired,
                "travel_eligible", u.signs.size() >= TARGET_DAYS,
                "challenge_start", start.toString(),
                "challenge_end", start.plusDays(TARGET_DAYS - 1).toString(),
                "missed_dates", missedDates(u),
                "sign_milestones", milestones(u));
    }

    private Reply checkin(Req r) {
        User u = r.user();
        if (u.signs.containsKey(b.today())) throw fail("今日已签到");
        u.signs.put(b.today(), "normal");
        u.learningPoints += signPoints;
        return ok("签到成功", signStatus(u));
    }

    private Reply claim(Req r) {
        User u = r.user();
        int days = r.intParam("days", -1);
        Milestone m = milestones.stream().filter(x -> x.days == days).findFirst().orElse(null);
        if (m == null) throw fail("奖励档位不存在");
        if (u.claimedMilestones.contains(days)) throw fail("该奖励已领取");
        if (streak(u) < days) throw fail("连续签到" + days + "天后才可领取");
        u.claimedMilestones.add(days);
        u.learningPoints += m.points;
        u.makeupCards += m.cards;
        return ok("领取成功", signStatus(u));
    }

    private Reply makeup(Req r) {
        User u = r.user();
        String date = r.param("date");
        if (!missedDates(u).contains(date)) throw fail("该日期不可补签");
        if (makeupUsed(u) >= makeupLimit) throw fail("本月补签次数已用完");
        if (u.makeupCards <= 0) throw fail("补签卡不足，请先观看视频领取");
        u.makeupCards--;
        u.signs.put(LocalDate.parse(date), "makeup");
        return ok("补签成功", signStatus(u));
    }

    // ---- lucky wheel: every wheel.step ad points earned today give one turn, within the ads left today ----

    private int chances(User u) {
        return Math.min(wheelMaxDaily, b.ads.cashPointsToday(u) / wheelStep);
    }

    private List<Spin> spinsOf(User u) {
        return spins.values().stream().filter(s -> s.userId == u.id).toList();
    }

    private boolean credited(Spin s) {
        RewardAdApi.Order order = b.ads.order(s.orderNo);
        return order != null && order.status == 2;
    }

    /** A turn is taken by a spin whose ad is still running or was credited today. */
    private boolean takesTurn(Spin s) {
        RewardAdApi.Order order = b.ads.order(s.orderNo);
        return order != null && (order.status < 2
                || order.status == 2 && Backend.day(order.creditedAt).equals(b.today()));
    }

    private int available(User u) {
        return Math.max(0, Math.min(b.ads.remainingToday(u), chances(u) - (int) spinsOf(u).stream().filter(this::takesTurn).count()));
    }

    private Map<String, Object> record(Spin s) {
        return map("points", s.points, "createtime", s.drawnAt / 1000, "turn_number", s.turn);
    }

    private List<Object> drawnNewestFirst(User u) {
        List<Object> list = new ArrayList<>();
        spinsOf(u).stream().filter(s -> s.drawnAt > 0)
                .sorted((x, y) -> Long.compare(y.drawnAt, x.drawnAt)).forEach(s -> list.add(record(s)));
        return list;
    }

    private Reply wheelIndex(Req r) {
        User u = r.user();
        List<Object> records = drawnNewestFirst(u);
        return ok(map(
                "enabled", true,
                "available", available(u),
                "earned_points", b.ads.cashPointsToday(u),
                "step", wheelStep,
                "prizes", Arrays.stream(prizes).boxed().toList(),
                "records", records.subList(0, Math.min(10, records.size())),
                "claimable_request_ids", spinsOf(u).stream()
                        .filter(s -> s.drawnAt == 0 && credited(s)).map(s -> s.requestId).toList()));
    }

    private Reply wheelRecords(Req r) {
        User u = r.user();
        int page = Math.max(1, r.intParam("page", 1));
        int limit = Math.min(50, Math.max(1, r.intParam("limit", 20)));
        List<Object> all = drawnNewestFirst(u);
        int from = Math.min(all.size(), (page - 1) * limit);
        int to = Math.min(all.size(), from + limit);
        return ok(map("records", all.subList(from, to), "page", page, "total", all.size(), "has_more", to < all.size()));
    }

    private Reply wheelPrepare(Req r) {
        User u = r.user();
        String requestId = r.param("request_id");
        if (requestId.isEmpty() || requestId.length() > 64) throw fail("请求编号无效");
        Spin existing = spins.get(u.id + "|" + requestId);
        if (existing != null) return ok(map("order_no", existing.orderNo, "points", existing.points, "request_id", requestId));
        if (available(u) <= 0) throw fail("今日转盘次数已用完");
        RewardAdApi.Order order = b.ads.createOrder(u, r.intParam("platform_id", 0), "wheel", r.param("device_id"));
        spins.put(u.id + "|" + requestId, new Spin(u.id, requestId, order.no));
        return ok(map("order_no", order.no, "points", 0, "request_id", requestId));
    }

    private Reply wheelDraw(Req r) {
        User u = r.user();
        Spin s = spins.get(u.id + "|" + r.param("request_id"));
        if (s == null) throw fail("抽奖记录不存在");
        if (s.drawnAt == 0) {
            if (!credited(s)) throw fail("视频奖励尚未核验，请稍后刷新");
            long drawnToday = spinsOf(u).stream().filter(x -> x.drawnAt > 0 && Backend.day(x.drawnAt).equals(b.today())).count();
            if (drawnToday >= chances(u)) throw fail("今日转盘次数已用完");
            int total = Arrays.stream(weights).sum();
            int pick = Backend.RANDOM.nextInt(total);
            int i = 0;
            while (pick >= weights[i]) pick -= weights[i++];
            s.points = prizes[i];
            s.drawnAt = b.now();
            s.turn = (int) drawnToday + 1;
            u.cashPoints += s.points;
        }
        return ok("抽奖成功", map("points", s.points, "turn_number", s.turn, "cash_points", u.cashPoints));
    }

    // ---- lobby: courses and team leader ----

    private Reply courses(Req r) {
        r.user();
        List<Object> items = new ArrayList<>();
        courses.forEach((id, f) -> items.add(map("id", id, "kind", f[0], "title", f[1], "content", f[2],
                "url", f[3].startsWith("/") ? r.baseUrl() + f[3] : f[3], "cover", f[4], "learners", learners.get(id).size())));
        return ok(map("items", items, "group_url", b.seed("quiz.group_url", "")));
    }

    private Reply learn(Req r) {
        User u = r.user();
        Set<Integer> set = learners.get(r.intParam("course_id", 0));
        if (set == null) throw fail("课程不存在");
        set.add(u.id);
        return ok(map("learners", set.size()));
    }

    private Reply leader(Req r) {
        User u = r.user();
        return ok(map(
                "application", view(applications.get(u.id)),
                "policy", b.seed("leader.policy", ""),
                "poster", b.seed("leader.poster", ""),
                "direct_rates", b.seed("leader.direct_rates", ""),
                "team_rate", b.seed("leader.team_rate", "")));
    }

    private static Map<String, Object> view(Map<String, Object> application) {
        return application == null ? null : map("status", application.get("status"), "note", application.get("note"));
    }

    private Reply apply(Req r) {
        User u = r.user();
        String name = r.param("name");
        String mobile = r.param("mobile");
        if (name.length() < 2 || name.length() > 20) throw fail("请输入2-20个字的姓名");
        if (!Backend.isMobile(mobile)) throw fail("手机号格式不正确");
        if (r.param("request_id").isEmpty()) throw fail("请求编号无效");
        Map<String, Object> existing = applications.get(u.id);
        if (existing == null || "rejected".equals(existing.get("status"))) {
            existing = map("status", "pending", "note", "申请已提交，工作人员将在1-3个工作日内联系您",
                    "name", name, "mobile", mobile, "request_id", r.param("request_id"), "createtime", b.now() / 1000);
            applications.put(u.id, existing);
        }
        return ok("申请已提交", map("application", view(existing)));
    }
}
