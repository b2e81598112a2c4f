// Stand-in for the app's backend server, which cannot be had here: accounts (SMS codes, password
// and SMS login, password reset, profile edits, account deletion), uploads, feedback, app update
// check and the splash configuration.
package backend;

import static backend.Backend.fail;
import static backend.Backend.map;
import static backend.Backend.ok;

import backend.Backend.Reply;
import backend.Backend.Req;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AccountApi {
    private static final long SMS_TTL = 5 * 60_000L;
    private static final long SMS_RESEND = 60_000L;

    private record Sms(String code, long expiresAt, long sentAt) {
    }

    private final Backend b;
    private final Map<String, Sms> sms = new HashMap<>(); // "mobile|event" -> code
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private int latestCode;
    private String latestName;
    private String latestContent;
    private boolean forceUpdate;

    AccountApi(Backend b) throws IOException {
        this.b = b;
        for (int i = 1; b.seed.containsKey("user." + i + ".mobile"); i++) {
            User user = b.addUser(b.seed("user." + i + ".mobile", ""), b.seed("user." + i + ".password", ""));
            user.nickname = b.seed("user." + i + ".nickname", user.nickname);
            user.username = b.seed("user." + i + ".username", user.username);
        }
        setLatestVersion(b.seedInt("update.version_code", 75), b.seed("update.version_name", ""),
                b.seed("update.content", ""), Boolean.parseBoolean(b.seed("update.force_update", "false")));
        byte[] apk = ("stand-in APK of version " + latestName + "\n").repeat(2048).getBytes(StandardCharsets.UTF_8);
        b.serveFile("/download/app.apk", "application/vnd.android.package-archive", apk);
        b.serveFile("/static/splash.png", "image/png", Backend.shipped("splash.png"));
        b.serveFile("/static/service.html", "text/html; charset=utf-8",
                "<html><body><h3>在线客服</h3><p>客服工作时间 9:00-21:00</p></body></html>".getBytes(StandardCharsets.UTF_8));

        b.route("POST", "/api/sms/send", this::smsSend);
        b.route("POST", "/api/sms/check", this::smsCheck);
        b.route("POST", "/api/user/resetpwd", this::resetPassword);
        b.route("POST", "/api/user/login", this::login);
        b.route("POST", "/api/invitation/mobilelogin", this::mobileLogin);
        b.route("GET", "/api/update/check", this::updateCheck);
        b.route("GET", "/api/index/splash", this::splash);
        b.route("POST", "/api/user/profile", this::profile);
        b.route("POST", "/api/user/cancelaccount", this::cancelAccount);
        b.route("POST", "/api/common/upload", this::upload);
        b.route("POST", "/api/feedback/submit", this::feedback);
    }

    void setLatestVersion(int versionCode, String name, String content, boolean force) {
        latestCode = versionCode;
        latestName = name;
        latestContent = content;
        forceUpdate = force;
    }

    String lastCode(String mobile, String event) {
        Sms code = sms.get(mobile + "|" + event);
        return code == null ? null : code.code;
    }

    // ---- SMS ----

    private Reply smsSend(Req r) {
        String mobile = r.param("mobile");
        String event = r.param("event").isEmpty() ? "mobilelogin" : r.param("event");
        if (!Backend.isMobile(mobile)) throw fail("手机号格式不正确");
        if (!event.equals("mobilelogin") && !event.equals("resetpwd")) throw fail("不支持的短信类型");
        if (event.equals("resetpwd") && b.users.byMobile(mobile) == null) throw fail("该手机号未注册");
        long now = b.now();
        Sms last = sms.get(mobile + "|" + event);
        if (last != null && now - last.sentAt < SMS_RESEND) {
            throw fail("发送过于频繁，请" + ((SMS_RESEND - (now - last.sentAt)) / 1000 + 1) + "秒后再试");
        }
        String code = String.format("%06d", Backend.RANDOM.nextInt(1_000_000));
        sms.put(mobile + "|" + event, new Sms(code, now + SMS_TTL, now));
        return ok("发送成功", map("test_code", code, "code_length", 6, "expire_seconds", SMS_TTL / 1000));
    }

    private void checkCode(String mobile, String event, String captcha, boolean consume) {
        Sms code = sms.get(mobile + "|" + event);
        if (code == null || b.now() > code.expiresAt || !code.code.equals(captcha)) throw fail("验证码错误");
        if (consume) sms.remove(mobile + "|" + event);
    }

    private Reply smsCheck(Req r) {
        String event = r.param("event").isEmpty() ? "mobilelogin" : r.param("event");
        checkCode(r.param("mobile"), event, r.param("captcha"), false);
        return ok("验证通过", map("mobile", r.param("mobile"), "event", event));
    }

    // ---- login / password ----

    Map<String, Object> loginData(User user) {
        return map("userinfo", map(
                "token", b.users.newToken(user),
                "id", user.id,
                "user_id", user.id,
                "username", user.username,
                "nickname", user.nickname,
                "mobile", user.maskedMobile(),
                "avatar", user.avatar,
                "wechat_bound", user.wechatBound));
    }

    private Reply login(Req r) {
        String account = r.param("account");
        String password = r.raw("password");
        if (account.isEmpty() || password.isEmpty()) throw fail("请输入账号和密码");
        User user = b.users.byAccount(account);
        if (user == null || !user.checkPassword(password)) throw fail("Account or password is incorrect");
        return ok("登录成功", loginData(user));
    }

    private Reply mobileLogin(Req r) {
        String mobile = r.param("mobile");
        if (!Backend.isMobile(mobile)) throw fail("手机号格式不正确");
        User user = b.users.byMobile(mobile);
        String invite = r.param("invite_code");
        User inviter = invite.isEmpty() ? null : b.users.byInviteCode(invite);
        if (user == null && !invite.isEmpty() && inviter == null) throw fail("邀请码不存在");
        checkCode(mobile, "mobilelogin", r.param("captcha"), true);
        if (user == null) {
            user = b.users.create(mobile, b.now());
            if (inviter != null) {
                user.inviterId = inviter.id;
                user.boundAt = user.registeredAt;
            }
        }
        return ok("登录成功", loginData(user));
    }

    private Reply resetPassword(Req r) {
        String mobile = r.param("mobile");
        String password = r.raw("newpassword");
        if (!"mobile".equals(r.param("type"))) throw fail("不支持的找回方式");
        if (!Backend.isMobile(mobile)) throw fail("手机号格式不正确");
        User user = b.users.byMobile(mobile);
        if (user == null) throw fail("该手机号未注册");
        if (!password.matches("\\S{6,32}")) throw fail("新密码应为6-32位，且不能包含空格");
        checkCode(mobile, "resetpwd", r.param("captcha"), true);
        user.setPassword(password);
        return ok("密码重置成功", map("mobile", mobile));
    }

    // ---- profile, deletion, upload, feedback ----

    private Reply profile(Req r) {
        User user = r.user();
        boolean changed = false;
        if (r.params.containsKey("nickname")) {
            String nickname = r.param("nickname");
            if (nickname.length() < 2 || nickname.length() > 20) throw fail("昵称请输入2-20个字符");
            user.nickname = nickname;
            changed = true;
        }
        if (r.params.containsKey("avatar")) {
            String avatar = r.param("avatar");
            if (!avatar.matches("https?://\\S+")) throw fail("头像地址无效");
            user.avatar = avatar;
            changed = true;
        }
        if (!changed) throw fail("没有需要修改的资料");
        return ok("资料已更新", map("nickname", user.nickname, "avatar", user.avatar));
    }

    private Reply cancelAccount(Req r) {
        User user = r.user();
        if (!"DELETE".equals(r.param("confirm"))) throw fail("请确认注销账号");
        b.users.remove(user);
        return ok("账号已注销", map("user_id", user.id));
    }

    private Reply upload(Req r) {
        r.user();
        Backend.Part file = r.part("file");
        if (file == null) throw fail("未收到上传文件");
        if (file.data().length == 0) throw fail("文件内容为空");
        if (file.data().length > 10 * 1024 * 1024) throw fail("文件不能超过10MB");
        String type = file.type().isEmpty() ? "application/octet-stream" : file.type();
        if (!type.startsWith("image/")) throw fail("仅支持上传图片");
        String name = file.filename();
        String ext = name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String path = "/uploads/" + b.today().toString().replace("-", "") + "/" + Backend.randomHex(8) + ext;
        b.serveFile(path, type, file.data());
        return ok("上传成功", map("url", path, "fullurl", r.baseUrl() + path, "size", file.data().length));
    }

    private Reply feedback(Req r) {
        User user = r.user();
        String content = r.param("content");
        String contact = r.param("contact");
        if (content.length() < 5 || content.length() > 1000) throw fail("反馈内容请输入5-1000个字符");
        if (contact.length() > 100) throw fail("联系方式不能超过100个字符");
        feedback.add(map("id", feedback.size() + 1, "user_id", user.id, "content", content, "contact", contact,
                "createtime", b.now() / 1000));
        return ok("反馈提交成功", map("id", feedback.size()));
    }

    // ---- update check and splash ----

    private Reply updateCheck(Req r) {
        int current = r.intParam("version_code", -1);
        if (current < 0) throw fail("版本号无效");
        String platform = r.param("platform");
        if (!platform.isEmpty() && !platform.equalsIgnoreCase("android")) throw fail("暂不支持该平台");
        String apk = b.seed("update.apk_url", "/download/app.apk");
        return ok(map(
                "has_update", latestCode > current,
                "version_code", latestCode,
                "version_name", latestName,
                "apk_url", apk.startsWith("/") ? r.baseUrl() + apk : apk,
                "content", latestContent,
                "force_update", forceUpdate && latestCode > current));
    }

    private Reply splash(Req r) {
        String image = b.seed("splash.image_url", "");
        String service = b.seed("splash.customer_service_url", "");
        return ok(map(
                "enabled", Boolean.parseBoolean(b.seed("splash.enabled", "true")),
                "image_url", image.startsWith("/") ? r.baseUrl() + image : image,
                "duration_ms", b.seedInt("splash.duration_ms", 1200),
                "updated_at", b.seed("splash.updated_at", ""),
                "customer_service_url", service.startsWith("/") ? r.baseUrl() + service : service));
    }
}
