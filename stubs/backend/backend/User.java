// Stand-in for the app's backend server, which cannot be had here: one account and the
// in-memory user store (ids, mobiles, usernames, invite codes, login tokens).
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class User {
    public final int id;
    public final long registeredAt;
    public String mobile;
    public String username;
    public String nickname;
    public String avatar = "";
    public String inviteCode;
    public int inviterId;
    public long boundAt;        // when inviterId was set
    public boolean wechatBound;
    public String wechatOpenId;           // the WeChat identity bound to this account
    public boolean transferAuthorized;    // WeChat's no-confirm payout authorization granted
    public String riskMessage = ""; // set by the risk review: reward ads blocked while non-empty
    public int cashPoints;      // 100 points = 1 yuan
    public int learningPoints;  // from sign-in and milestones
    public int makeupCards;
    public int makeupProgress;  // completed makeup ads towards the next card
    public boolean newcomerClaimed;
    /** Signed days: date -> "normal" or "makeup". */
    public final TreeMap<LocalDate, String> signs = new TreeMap<>();
    public final Set<Integer> claimedMilestones = new HashSet<>();
    private String salt;
    private String passwordHash; // null: no password (SMS-only account)

    User(int id, long registeredAt) {
        this.id = id;
        this.registeredAt = registeredAt;
    }

    public void setPassword(String password) {
        salt = Backend.randomHex(8);
        passwordHash = hash(salt + password);
    }

    public boolean checkPassword(String password) {
        return passwordHash != null && MessageDigest.isEqual(
                passwordHash.getBytes(StandardCharsets.UTF_8), hash(salt + password).getBytes(StandardCharsets.UTF_8));
    }

    public String maskedMobile() {
        return mobile == null || mobile.length() != 11 ? "" : mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All users and their login tokens, in memory. */
    public static final class Store {
        private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        private final Map<Integer, User> byId = new LinkedHashMap<>();
        private final Map<String, User> tokens = new HashMap<>();
        private int nextId = 1;

        public User create(String mobile, long now) {
            User user = new User(nextId++, now);
            user.mobile = mobile;
            user.username = "u" + mobile;
            user.nickname = "用户" + mobile.substring(mobile.length() - 4);
            do {
                StringBuilder code = new StringBuilder("CY");
                for (int i = 0; i < 6; i++) code.append(CODE_CHARS.charAt(Backend.RANDOM.nextInt(CODE_CHARS.length())));
                user.inviteCode = code.toString();
            } while (byInviteCode(user.inviteCode) != null);
            byId.put(user.id, user);
            return user;
        }

        public User byId(int id) {
            return byId.get(id);
        }

        public User byMobile(String mobile) {
            return byId.values().stream().filter(u -> mobile.equals(u.mobile)).findFirst().orElse(null);
        }

        /** Login by mobile or username. */
        public User byAccount(String account) {
            User user = byMobile(account);
            return user != null ? user
                    : byId.values().stream().filter(u -> account.equals(u.username)).findFirst().orElse(null);
        }

        public User byInviteCode(String code) {
            return byId.values().stream().filter(u -> code.equalsIgnoreCase(u.inviteCode)).findFirst().orElse(null);
        }

        public Collection<User> all() {
            return byId.values();
        }

        /** A fresh random token per login; older tokens of the user stay valid. */
        public String newToken(User user) {
            String token = Backend.randomHex(16);
            tokens.put(token, user);
            return token;
        }

        public User byToken(String token) {
            return token.isEmpty() ? null : tokens.get(token);
        }

        public void remove(User user) {
            byId.remove(user.id);
            tokens.values().removeIf(u -> u == user);
        }
    }
}
