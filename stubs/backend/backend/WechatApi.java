// Stand-in for the app's backend server, which cannot be had here: WeChat login and binding
// (codes issued by the WeChat OpenSDK stand-in), withdrawals to WeChat and WeChat's no-confirm
// payout authorization.
package backend;

import static backend.Backend.fail;
import static backend.Backend.map;
import static backend.Backend.ok;

import backend.Backend.Reply;
import backend.Backend.Req;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WechatApi {
    /** A code of the WeChat stand-in: "WXC_<WeChat user>_<16 hex digits>"; the user is the identity. */
    private static final Pattern CODE = Pattern.compile("^WXC_([A-Za-z0-9]{2,32})_[0-9a-f]{16}$");

    record Tier(double min, String name) {
    }

    record Withdrawal(String orderNo, int userId, int cents, int status, String wechatState, long createdAt) {
    }

    private final Backend b;
    private final List<Tier> tiers = new ArrayList<>();
    private final int fixedCount;
    private final int dailyAds;
    private final Set<String> usedCodes = new HashSet<>();
    private final List<Withdrawal> withdrawals = new ArrayList<>();
    private final Map<Integer, String> offeredPackages = new HashMap<>(); // user id -> package

    WechatApi(Backend b) {
        this.b = b;
        for (String tier : b.seed("withdraw.tiers", "0.3:首次体验提现").split("\\|")) {
            String[] f = tier.split(":", 2);
            tiers.add(new Tier(Double.parseDouble(f[0]), f[1]));
        }
        fixedCount = b.seedInt("withdraw.fixed_count", 3);
        dailyAds = b.seedInt("withdraw.daily_ads", 5);
        b.route("POST", "/api/wechatlogin/login", this::login);
        b.route("POST", "/api/rewardad/withdraw", this::withdraw);
        b.route("GET", "/api/rewardad/withdrawals", this::withdrawals);
        b.route("GET", "/api/wechattransfer/authstatus", this::authStatus);
        b.route("POST", "/api/wechattransfer/authorize", this::authorize);
    }

    // ---- figures used by the wallet ----

    int withdrawCount(User u) {
        return (int) withdrawals.stream().filter(w -> w.userId == u.id).count();
    }

    Tier tier(User u) {
        return tiers.get(Math.min(withdrawCount(u), tiers.size() - 1));
    }

    double pending(User u) {
        return withdrawals.stream().filter(w -> w.userId == u.id && w.status == 0).mapToInt(w -> w.cents).sum() / 100.0;
    }

    /** The user's withdrawals to WeChat, oldest first (the records page lists them with commission withdrawals). */
    List<Withdrawal> withdrawals(User u) {
        return withdrawals.stream().filter(w -> w.userId == u.id).toList();
    }

    String authorizationState(User u) {
        return u.transferAuthorized ? "TAKING_EFFECT" : offeredPackages.containsKey(u.id) ? "WAIT_USER_CONFIRM" : "";
    }

    boolean confirmAuthorization(int userId) {
        User u = b.users.byId(userId);
        if (u == null || offeredPackages.remove(userId) == null) return false;
        u.transferAuthorized = true;
        return true;
    }

    // ---- login and binding ----

    /** Without a token: logs in the WeChat user of the code, creating the account once. With one: binds. */
    private Reply login(Req r) {
        Matcher code = CODE.matcher(r.param("code"));
        if (!code.matches() || !usedCodes.add(r.param("code"))) throw fail("微信授权码无效或已使用");
        // The openid is read straight from the code text, with no call to WeChat. WeChat's own
        // login codes carry no identity and must be exchanged with WeChat's OAuth service for the
        // openid. Codes here are single use, as WeChat's are, but they never expire, while
        // WeChat's do.
        String openId = code.group(1);
        User owner = b.users.all().stream().filter(u -> openId.equals(u.wechatOpenId)).findFirst().orElse(null);
        if (!r.header("token").trim().isEmpty()) return bind(r.user(), owner, openId);
        if (owner == null) {
            owner = b.users.create("wx" + openId, b.now());
            owner.mobile = null;
            owner.username = "wx_" + openId;
            owner.nickname = "微信用户";
            owner.wechatOpenId = openId;
            owner.wechatBound = true;
            User inviter = r.param("invite_code").isEmpty() ? null : b.users.byInviteCode(r.param("invite_code"));
            if (inviter != null) owner.inviterId = inviter.id;
        }
        Map<String, Object> data = b.account.loginData(owner);
        data.put("account_merged", false);
        return ok("登录成功", data);
    }

    /** A WeChat identity that has only its own WeChat account is merged into the phone account. */
    private Reply bind(User user, User owner, String openId) {
        if (user.wechatOpenId != null && !user.wechatOpenId.equals(openId)) throw fail("当前账号已绑定其他微信");
        boolean merged = false;
        if (owner != null && owner != user) {
            if (owner.mobile != null) throw fail("该微信已绑定其他手机号账号");
            user.cashPoints += owner.cashPoints;
            user.learningPoints += owner.learningPoints;
            user.makeupCards += owner.makeupCards;
            if (user.inviterId == 0) user.inviterId = owner.inviterId;
            user.transferAuthorized |= owner.transferAuthorized;
            b.users.remove(owner);
            merged = true;
        }
        user.wechatOpenId = openId;
        user.wechatBound = true;
        Map<String, Object> data = b.account.loginData(user);
        data.put("account_merged", merged);
        data.put("account_merge_message", merged ? "微信账号的余额和积分已并入当前手机号账号。" : "");
        return ok("绑定成功", data);
    }

    // ---- withdrawal ----

    private Reply withdraw(Req r) {
        User u = r.user();
        double amount;
        try {
            amount = Double.parseDouble(r.param("amount"));
        } catch (NumberFormatException e) {
            throw fail("提现金额无效");
        }
        if (!Double.isFinite(amount) || amount <= 0) throw fail("提现金额无效");
        if (!"wechat".equals(r.param("method"))) throw fail("暂不支持该提现方式");
        if (!u.wechatBound) throw fail("请先绑定微信后再提现");
        int ads = b.ads.countToday(u, "cash");
        if (ads < dailyAds) throw fail("今日还需完成" + (dailyAds - ads) + "条有效广告才能提现");
        Tier tier = tier(u);
        int cents = (int) Math.round(amount * 100);
        int minCents = (int) Math.round(tier.min() * 100);
        if (cents < minCents) throw fail(String.format(Locale.US, "本次最低提现¥%.2f", tier.min()));
        if (withdrawCount(u) < fixedCount && cents != minCents) {
            throw fail(String.format(Locale.US, "%s固定为¥%.2f", tier.name(), tier.min()));
        }
        if (cents > u.cashPoints) throw fail("可提现余额不足");
        if (!u.transferAuthorized) return ok("请先开通微信免确认收款", authorizationOffer(u));
        u.cashPoints -= cents;
        // The payout is recorded as SUCCESS at once and the cash points are taken off here, with
        // no WeChat Pay transfer made. A real payout to WeChat goes through WeChat Pay, where it
        // can fail or stay pending.
        Withdrawal w = new Withdrawal("WD" + b.now() + Backend.randomHex(3), u.id, cents, 1, "SUCCESS", b.now());
        withdrawals.add(w);
        Map<String, Object> data = view(w);
        data.put("need_authorization", false);
        return ok("提现成功", data);
    }

    private Reply withdrawals(Req r) {
        User u = r.user();
        List<Object> list = new ArrayList<>();
        for (int i = withdrawals.size() - 1; i >= 0; i--) {
            if (withdrawals.get(i).userId == u.id) list.add(view(withdrawals.get(i)));
        }
        return ok(list);
    }

    private static Map<String, Object> view(Withdrawal w) {
        return map("order_no", w.orderNo, "amount", String.format(Locale.US, "%.2f", w.cents / 100.0),
                "status", w.status, "wechat_state", w.wechatState, "createtime", w.createdAt / 1000);
    }

    // ---- no-confirm payout authorization ----

    private Reply authStatus(Req r) {
        User u = r.user();
        return ok(map("authorized", u.transferAuthorized, "authorization_state", authorizationState(u),
                "auto_authorize_after_login", true));
    }

    private Reply authorize(Req r) {
        User u = r.user();
        if (!u.wechatBound) throw fail("请先绑定微信");
        if (r.param("device_id").isEmpty()) throw fail("缺少设备信息");
        if (u.transferAuthorized) {
            return ok(map("authorized", true, "authorization_state", "TAKING_EFFECT", "need_authorization", false));
        }
        return ok(authorizationOffer(u));
    }

    /** A fresh package for WeChat's confirmation page; the user confirms it in WeChat. */
    private Map<String, Object> authorizationOffer(User u) {
        // WeChat's confirmation page expects a package issued by WeChat Pay. This one is random
        // hex made locally with no WeChat Pay request, so WeChat neither issues nor checks it.
        String packageInfo = "AUTH" + Backend.randomHex(12);
        offeredPackages.put(u.id, packageInfo);
        return map("authorized", false, "need_authorization", true, "authorization_state", "WAIT_USER_CONFIRM",
                "authorization_package_info", packageInfo, "mch_id", b.seed("wechat.mch_id", ""),
                "appid", b.seed("wechat.appid", ""));
    }
}
