// Stand-in for the app's backend server, which cannot be had here: the promotion centre (binding an
// inviter's code, invitees and their daily progress, the fixed commission for each invitee who
// qualifies, commission withdrawals) and the paged "mine" history (friends, income, withdrawals).
package backend;

import static backend.Backend.fail;
import static backend.Backend.map;
import static backend.Backend.ok;

import backend.Backend.Reply;
import backend.Backend.Req;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PromotionApi {
    private static final int PAGE = 20;

    /** A commission withdrawal: status 0 waiting for review, 1 paid, 2 rejected. */
    private static final class Withdrawal {
        String no;
        int userId;
        int cents;
        int status;
        long createdAt;
        String remark = "";
    }

    /** One day of an invitee's task since binding: signed in, cash ads credited, time of the last one. */
    private record Day(LocalDate date, boolean signed, int ads, long lastAd) {
    }

    /** The reward an invitee earned its inviter on the day it qualified (time: that day's last ad). */
    private record Commission(User invitee, LocalDate day, long time) {
    }

    private record Money(int settled, int pending, int frozen, int withdrawn) {
        int available() {
            return settled - frozen - withdrawn;
        }
    }

    private final Backend b;
    private final int rewardCents;
    private final int minCents;
    private final int activeDays;
    private final int dailyAds;
    private final int windowDays;
    private final int bindHours;
    private final int settleDelayMonths;
    private final List<Withdrawal> withdrawals = new ArrayList<>();

    PromotionApi(Backend b) {
        this.b = b;
        rewardCents = (int) Math.round(Double.parseDouble(b.seed("promotion.reward_amount", "5")) * 100);
        minCents = (int) Math.round(Double.parseDouble(b.seed("promotion.min_withdrawal", "100")) * 100);
        activeDays = b.seedInt("promotion.effective_active_days", 7);
        dailyAds = b.seedInt("promotion.effective_daily_ads", 5);
        windowDays = b.seedInt("promotion.effective_window_days", 30);
        bindHours = b.seedInt("promotion.bind_hours", 72);
        settleDelayMonths = b.seedInt("promotion.settle_delay_months", 0);
        b.route("GET", "/api/promotion/center", this::center);
        b.route("POST", "/api/promotion/bind", this::bind);
        b.route("GET", "/api/promotion/invitees", r -> ok(invitees(r.user()).stream().map(this::inviteeView).toList()));
        b.route("GET", "/api/promotion/commissions", r -> ok(commissions(r.user()).stream().map(this::commissionView).toList()));
        b.route("GET", "/api/promotion/withdrawals", r -> ok(withdrawals(r.user()).stream().map(this::withdrawalView).toList()));
        b.route("POST", "/api/promotion/withdraw", this::withdraw);
        for (String section : List.of("friends", "income", "withdrawals")) {
            b.route("GET", "/api/minehistory/" + section, r -> history(r, section));
        }
    }

    // ---- derived state ----

    /** Users bound to u as their inviter, newest first. */
    private List<User> invitees(User u) {
        return b.users.all().stream().filter(x -> x.inviterId == u.id)
                .sorted(Comparator.comparingLong((User x) -> x.boundAt).reversed()).toList();
    }

    private List<Day> days(User invitee) {
        LocalDate first = Backend.day(invitee.boundAt);
        LocalDate last = first.plusDays(windowDays - 1);
        if (last.isAfter(b.today())) last = b.today();
        List<RewardAdApi.Order> ads = b.ads.cashRewards(invitee);
        List<Day> days = new ArrayList<>();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            LocalDate date = d;
            List<RewardAdApi.Order> that = ads.stream().filter(o -> Backend.day(o.creditedAt).equals(date)).toList();
            days.add(new Day(d, invitee.signs.containsKey(d), that.size(),
                    that.stream().mapToLong(o -> o.creditedAt).max().orElse(0)));
        }
        return days;
    }

    private boolean complete(Day d) {
        return d.signed && d.ads >= dailyAds;
    }

    /** Complete days in a row, up to the day it reaches activeDays; today does not break a run yet. */
    private int run(List<Day> days) {
        int run = 0;
        for (Day d : days) {
            if (complete(d)) run++;
            else if (!d.date.equals(b.today())) run = 0;
            if (run >= activeDays) break;
        }
        return run;
    }

    private Commission commission(User invitee) {
        int run = 0;
        for (Day d : days(invitee)) {
            run = complete(d) ? run + 1 : 0;
            if (run >= activeDays) return new Commission(invitee, d.date, d.lastAd);
        }
        return null;
    }

    private List<Commission> commissions(User u) {
        return invitees(u).stream().map(this::commission).filter(c -> c != null)
                .sorted(Comparator.comparingLong(Commission::time).reversed()).toList();
    }

    private YearMonth settleMonth(Commission c) {
        return YearMonth.from(c.day).plusMonths(settleDelayMonths);
    }

    private boolean settled(Commission c) {
        return !settleMonth(c).isAfter(YearMonth.from(b.today()));
    }

    private List<Withdrawal> withdrawals(User u) {
        return withdrawals.stream().filter(w -> w.userId == u.id)
                .sorted(Comparator.comparingLong((Withdrawal w) -> w.createdAt).reversed()).toList();
    }

    private Money money(User u) {
        int settled = 0;
        int pending = 0;
        for (Commission c : commissions(u)) {
            if (settled(c)) settled += rewardCents;
            else pending += rewardCents;
        }
        List<Withdrawal> own = withdrawals(u);
        return new Money(settled, pending, own.stream().filter(w -> w.status == 0).mapToInt(w -> w.cents).sum(),
                own.stream().filter(w -> w.status == 1).mapToInt(w -> w.cents).sum());
    }

    private static String yuan(int cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    // ---- endpoints ----

    private Reply center(Req r) {
        User u = r.user();
        List<User> invitees = invitees(u);
        Money m = money(u);
        User inviter = u.inviterId == 0 ? null : b.users.byId(u.inviterId);
        YearMonth month = YearMonth.from(b.today());
        return ok(map(
                "invite_code", u.inviteCode,
                "share_url", r.baseUrl() + "/invite/" + u.inviteCode,
                "share_text", "和我一起在福聚里学成语、领红包，注册填写邀请码 " + u.inviteCode,
                "total_invited", invitees.size(),
                "effective_invited", commissions(u).size(),
                "month_new", invitees.stream().filter(x -> YearMonth.from(Backend.day(x.boundAt)).equals(month)).count(),
                "total_ads", invitees.stream().mapToInt(x -> b.ads.cashRewards(x).size()).sum(),
                "pending_commission", m.pending / 100.0,
                "available_commission", m.available() / 100.0,
                "frozen_commission", m.frozen / 100.0,
                "withdrawn_commission", m.withdrawn / 100.0,
                "reward_amount", rewardCents / 100.0,
                "min_withdrawal", minCents / 100.0,
                "effective_active_days", activeDays,
                "effective_daily_ads", dailyAds,
                "effective_window_days", windowDays,
                "bind_hours", bindHours,
                "settle_delay_months", settleDelayMonths,
                "promotion_enabled", true,
                "dynamic_enabled", false,
                "dynamic_rate", 0,
                "has_inviter", u.inviterId != 0,
                "bound_invite_code", inviter == null ? "" : inviter.inviteCode));
    }

    private Reply bind(Req r) {
        User u = r.user();
        String code = r.param("invite_code");
        if (code.isEmpty()) throw fail("请输入邀请码");
        if (u.inviterId != 0) throw fail("已绑定邀请人，邀请关系不可修改");
        User inviter = b.users.byInviteCode(code);
        if (inviter == null) throw fail("邀请码不存在");
        if (inviter == u) throw fail("不能绑定自己的邀请码");
        if (b.now() - u.registeredAt > bindHours * 3_600_000L) throw fail("注册已超过" + bindHours + "小时，不能再绑定邀请码");
        u.inviterId = inviter.id;
        u.boundAt = b.now();
        return ok("邀请码绑定成功", map("inviter", inviter.nickname));
    }

    private Reply withdraw(Req r) {
        User u = r.user();
        int cents;
        try {
            cents = (int) Math.round(Double.parseDouble(r.param("amount")) * 100);
        } catch (NumberFormatException e) {
            throw fail("请输入正确的提现金额");
        }
        if (cents < minCents) throw fail("推广佣金满¥" + yuan(minCents) + "可提");
        if (cents > money(u).available()) throw fail("可提现推广佣金不足");
        Withdrawal w = new Withdrawal();
        w.no = "PW" + b.now() + String.format("%04d", withdrawals.size());
        w.userId = u.id;
        w.cents = cents;
        w.createdAt = b.now();
        withdrawals.add(w);
        return ok("推广佣金提现申请已提交", withdrawalView(w));
    }

    /** 1 qualified, 2 the window passed without qualifying, 0 still within it. */
    private int status(User x) {
        if (commission(x) != null) return 1;
        return Backend.day(x.boundAt).plusDays(windowDays - 1).isBefore(b.today()) ? 2 : 0;
    }

    private static String statusText(int status) {
        return status == 1 ? "已达标" : status == 2 ? "未达标" : "培育中";
    }

    private Map<String, Object> inviteeView(User x) {
        List<Day> days = days(x);
        int status = status(x);
        return map("user", x.nickname, "status", status, "status_text", statusText(status),
                "consecutive_days", run(days), "bind_time", x.boundAt / 1000, "ad_count", b.ads.cashRewards(x).size(),
                "daily_progress", days.stream().map(d -> map("date", d.date.toString(), "signed", d.signed,
                        "complete", complete(d), "ad_count", d.ads, "ads_required", dailyAds)).toList());
    }

    private Map<String, Object> commissionView(Commission c) {
        boolean settled = settled(c);
        return map("invitee_user_id", c.invitee.id, "nickname", c.invitee.nickname, "amount", yuan(rewardCents),
                "status", settled ? 1 : 0, "status_text", settled ? "已结算" : "待次月结算",
                "settle_month", settleMonth(c).toString());
    }

    private Map<String, Object> withdrawalView(Withdrawal w) {
        return map("order_no", w.no, "amount", yuan(w.cents), "status", w.status, "remark", w.remark,
                "createtime", w.createdAt / 1000);
    }

    // ---- "mine" history: entries newest first, PAGE at a time with a time cursor ----

    private Map<String, Object> entry(String title, String detail, String amount, long millis) {
        return map("title", title, "detail", detail, "amount", amount, "time", millis / 1000, "cursor", millis);
    }

    private Reply history(Req r, String section) {
        User u = r.user();
        long before;
        try {
            before = Long.parseLong(r.param("before"));
        } catch (NumberFormatException e) {
            before = 0;
        }
        List<Map<String, Object>> all = new ArrayList<>();
        switch (section) {
            case "friends" -> {
                for (User x : invitees(u)) {
                    all.add(entry(x.nickname, "绑定时间 " + Backend.dateTime(x.boundAt), statusText(status(x)), x.boundAt));
                }
            }
            case "income" -> {
                for (RewardAdApi.Order o : b.ads.cashRewards(u)) {
                    // 100 cash points = 1 yuan, so points count as cents
                    all.add(entry("聚合红包奖励", Backend.dateTime(o.creditedAt), "+" + yuan(o.points), o.creditedAt));
                }
                for (Commission c : commissions(u)) {
                    all.add(entry("好友达标奖励", c.invitee.nickname + " · " + c.day, "+" + yuan(rewardCents), c.time));
                }
            }
            default -> {
                for (Withdrawal w : withdrawals(u)) {
                    all.add(entry("推广佣金提现", Backend.dateTime(w.createdAt) + " · "
                            + (w.status == 1 ? "已打款" : w.status == 2 ? "已驳回" : "待审核"), "-" + yuan(w.cents), w.createdAt));
                }
                for (WechatApi.Withdrawal w : b.wechat.withdrawals(u)) {
                    all.add(entry("微信提现", Backend.dateTime(w.createdAt()) + " · "
                            + (w.status() == 1 ? "已到账" : "处理中"), "-" + yuan(w.cents()), w.createdAt()));
                }
            }
        }
        long cursor = before <= 0 ? Long.MAX_VALUE : before;
        List<Map<String, Object>> older = all.stream().filter(e -> (long) e.get("cursor") < cursor)
                .sorted(Comparator.comparingLong((Map<String, Object> e) -> (long) e.get("cursor")).reversed()).toList();
        List<Map<String, Object>> page = older.subList(0, Math.min(PAGE, older.size()));
        return ok(map("list", page, "has_more", older.size() > page.size(),
                "next_before", page.isEmpty() ? 0L : page.get(page.size() - 1).get("cursor")));
    }
}
