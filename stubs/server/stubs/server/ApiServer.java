/*
 * Stand-in for the vendor's API and H5 servers (BaseString.PRE and PRE_H5), which can't be had here.
 * One plain-Java HTTP server on 127.0.0.1 answers both hosts from the accounts it keeps in memory.
 *
 * Start: ApiServer.start(0) (tests; free port) or `main [port] [entranceIp] [entrancePorts,..]` (runs).
 * The app is pointed at it by the system properties n2ping.pre / n2ping.pre_h5 (= url()).
 *
 * Protocol: POST form "info=<AES256Coder text>&mobile=mobile"; answer = AES256Coder text of
 * {"code":int,"info":String,"data":{...}}, code 0 = success. The codec is a copy of
 * cn.callebex.n2ping.encrypt.AES256Coder (Base64(IV + AES-256-CBC/PKCS5), same key).
 *
 * Rules kept: a new account is unpaid (expireAt = creation time); rule/list refuses an expired account
 * (code 2 + info). Nothing here makes an account paid: only a test may set Account.expireAt.
 * user/heartbeat answers 101 when the uid's session (sessions: uid -> mac of the last login) is not the
 * asking device's any more (logged out, or logged in elsewhere).
 * SMS and mail codes are not sent: each is written to log() as one line
 *   "SMS +<cc> <phone> <TYPE>: <6 digits>"   or   "MAIL <address> RESET: <6 digits>".
 *
 * Third-party identities (the sign-in stand-ins hand these out; the server checks them):
 *   QQ      openid X, access_token "qq-token-X";  /oauth2.0/me?access_token=qq-token-X answers
 *           callback( {"client_id":"qq-app","openid":"X","unionid":"qq-union-X"} );
 *   Weibo   uid X, access_token "weibo-token-X";  POST /oauth2/get_token_info (access_token=...) answers
 *           {"uid":"X",...}; /2/users/show.json?access_token=..&uid=X answers {"id","name":"weibo_X","profile_image_url"}
 *   WeChat  auth code "wechat-code-X" (SendAuth.Resp.code, sent as access_token) -> identity X
 *   Alipay  auth code "alipay-code-X" -> identity X
 *   union-login / link-account / link-sns take third_account{provider, identity, access_token | auth_code};
 *   with no identity, a QQ or Weibo token names its user.
 *
 * Pay links on the shop page (PRE_H5 "package"), as PayActivity parses them (each value ends with '&'):
 *   wxpay://pay?partnerid=..&prepayid=..&package=Sign%3DWXPay&noncestr=..&timestamp=..&sign=..&return=<urlenc(
 *       <h5>package/return?order=..&revenue=..&currency=..&item_name=..&item_sku=..&item_category=..&)>&
 *   https://mclient.alipay.com/cashier/mobilepay.htm?out_trade_no=..&revenue=..&currency=..&item_name=..&item_category=..&
 *   (Alipay's H5 cashier address, which the Alipay SDK (stand-in) takes over; it is never fetched)
 * Orders stay "unpaid": no payment can reach this machine.
 *
 * Data files served from stubs/server/ (or -Dn2ping.server.data): isp.txt, lines "first\tsecond\tarea\tisp"
 * where first/second are IPv4 addresses as unsigned 32-bit values (the client compares its unsigned long desIP), sorted.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    /**
     * One user account as kept in memory; the request handlers and tests read and write its public
     * fields directly.
     */
    public static class Account {
        public int uid;
        public String countryCode, phone, mail, passwordHash, nickname;
        public String packageName = "Free";
        public long expireAt;                                  // package valid until (ms); new: now = expired
        public int upLimit = 2048, downLimit = 4096;           // stream limits handed to the VPN (KB/s)
        public int smartMode = 1, bundleMode = 1;              // acceleration modes of the package
        public final Map<String, String> sns = new ConcurrentHashMap<>(); // provider -> identity

        /**
         * An expireAt equal to the current time already counts as expired, so an account fresh
         * from newAccount is expired at once.
         */
        public boolean expired() { return expireAt <= System.currentTimeMillis(); }

        /**
         * Picks the phone, then the mail, then a linked provider key plus the uid. For example, an
         * account 10003 whose only link is wechat gives "wechat_10003". This means callers rely on
         * every account having at least a phone, a mail or one sns entry.
         */
        public String username() { return phone != null ? phone : mail != null ? mail : sns.keySet().iterator().next() + "_" + uid; }
    }

    /**
     * A package offered on the shop page. page() divides revenue by 100 for display, so 1500 shows
     * as 15.0 CNY. days is only shown: nothing here adds it to an account.
     */
    public static class Pack {
        public final String sku, name, category; public final int revenue, days;
        public Pack(String sku, String name, String category, int revenue, int days) {
            this.sku = sku; this.name = name; this.category = category; this.revenue = revenue; this.days = days;
        }
    }

    // ---- data (public: tests read it; only a test may change an account's package) ----
    public final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    /**
     * login() overwrites this entry, so a login on a second device takes the session from the
     * first. logout removes it only when the mac matches.
     */
    public final Map<Integer, String> sessions = new ConcurrentHashMap<>();      // uid -> mac
    /**
     * Mail reset codes use the key "MAIL <address>" instead. A newer code for the same key
     * replaces the older one, and a matching check removes it, so each code works once.
     */
    public final Map<String, String> codes = new ConcurrentHashMap<>();          // TYPE cc phone -> code
    /**
     * rule/list adds one entry per call. speed/end removes one given flow or, with flow_id 0, all
     * flows of the uid.
     */
    public final Map<Integer, Integer> flows = new ConcurrentHashMap<>();        // open flow_id -> uid
    /**
     * Each rendering of the shop page adds one order per pack. No code here moves an order's
     * status away from "unpaid".
     */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();     // out_trade_no -> order
    /**
     * These three lists collect what batch-report, client-log/report and statistics/report send,
     * in arrival order.
     */
    public final List<JSONObject> pathReports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> clientLogs = new CopyOnWriteArrayList<>();
    public final List<JSONObject> statistics = new CopyOnWriteArrayList<>();
    /**
     * Shop packs in display order; page() builds one WeChat Pay link and one Alipay link per
     * entry.
     */
    public final List<Pack> packs = new ArrayList<>(Arrays.asList(
            new Pack("month", "Monthly", "normal", 1500, 30), new Pack("trial", "Trial", "trial", 100, 3)));
    /**
     * A list index doubles as the id in the news/<i> and news/<i>.png urls that startup hands out.
     */
    public final List<String[]> news = new ArrayList<>(Arrays.asList(        // title, text
            new String[]{"N2ping 2.0", "Faster routes to game servers in Asia."},
            new String[]{"Weekend maintenance", "Gateways restart on Sunday 03:00 UTC."}));
    /**
     * Insertion order is the order of the help index page; keys are the ids in help/posts/<id>.
     */
    public final Map<String, String[]> help = new LinkedHashMap<>();            // post id -> title, text
    /**
     * rule/list reads these network settings on each call. They are volatile so that changes made
     * by main() or a test are seen by the handler threads.
     */
    public volatile String entranceIp = "127.0.0.1";
    public volatile List<Integer> entrancePorts = new ArrayList<>(Arrays.asList(8001));
    public volatile String exitAddr = "1-1", exitNatIp = "127.0.0.1";
    /**
     * These are templates: rule/list copies rules before it fills in exits, so the stored rules
     * keep their empty exits lists.
     */
    public volatile JSONArray rules, blacklist, dnsRules;
    public volatile String minClientVersion = "0";   // startup "outdated" when client_version is lower
    public volatile int enableAccessLog = 1;
    /**
     * Answered by parameters/enable-qq-login as 1 or 0.
     */
    public volatile boolean enableQQ = true;
    /**
     * Folder holding isp.txt, relative to the working directory unless the system property names
     * another one.
     */
    public volatile String dataDir = System.getProperty("n2ping.server.data", "stubs/server");

    /**
     * Set only by start(); url() and stop() need it, so they fail on a server made by the bare
     * constructor.
     */
    private HttpServer http;
    /**
     * A StringBuffer, because several handler threads append to it. log() returns every line
     * written so far, each one ending in '\n'.
     */
    private final StringBuffer log = new StringBuffer();
    /**
     * Only main() sets this, so a server made by start() alone prints nothing to the console.
     */
    private boolean echo;
    /**
     * uids start at 10001, flow ids at 5001, order numbers at 1. nextUid and nextFlow change only
     * inside api(), under the lock taken in handle(). nextOrder changes in page()'s own
     * synchronized block.
     */
    private int nextUid = 10001, nextFlow = 5001, nextOrder = 1;
    /**
     * Source of SMS and mail codes, pay-link nonces and statistics codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Made on the first api/alipay/sign call and kept for the server's lifetime, so all signatures
     * in one run use the same key.
     */
    private PrivateKey alipayKey;

    /**
     * Binds to the loopback address only. Port 0 lets the system choose a free port, which url()
     * reads back. Four worker threads serve HTTP, but handle() still runs the api() calls one at a
     * time.
     */
    public static ApiServer start(int port) throws IOException, JSONException {
        ApiServer s = new ApiServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newFixedThreadPool(4));
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        // Arguments: port (default 8080), entrance IP, and a comma list of entrance ports. For
        // example "8080 <ip> 8001,8002" hands out two entrance ports.
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.echo = true;
        if (args.length > 1) s.entranceIp = args[1];
        if (args.length > 2) {
            List<Integer> ports = new ArrayList<>();
            for (String p : args[2].split(",")) ports.add(Integer.parseInt(p.trim()));
            s.entrancePorts = ports;
        }
        s.log("API stand-in on " + s.url() + "  (run the app with -Dn2ping.pre=" + s.url() + " -Dn2ping.pre_h5=" + s.url() + ")");
    }

    /**
     * Fills the help posts and the default tables: one routing rule for area 2 and ISPs 1 and 2,
     * one blacklist entry naming two processes, and one DNS rule for *.game.example. The fields
     * are public, so tests may replace them after construction.
     */
    public ApiServer() throws JSONException {
        help.put("1", new String[]{"How to accelerate", "Log in, tap Accelerate and allow the VPN connection."});
        help.put("2", new String[]{"Speed test", "Delay below the first range is good, above the second is poor."});
        help.put("3", new String[]{"Share", "Share your invitation link with friends."});
        help.put("223", new String[]{"Speed limit", "Your package is speed-limited. Buy a package to lift the limit."});
        // rule(1, 1, [2], [1, 2]): id 1, traffic level 1, area id 2, ISP ids 1 and 2.
        rules = new JSONArray().put(rule(1, 1, new JSONArray().put(2), new JSONArray().put(1).put(2)));
        blacklist = new JSONArray().put(new JSONObject().put("id", 100).put("traffic_level", 1).put("exits", new JSONArray())
                .put("protocol", new JSONArray().put("*")).put("port", new JSONArray().put("*"))
                .put("process", new JSONArray().put("com.tencent.mm").put("com.tencent.mobileqq"))
                .put("destination_ip_domain", new JSONArray()).put("destination_area_id", new JSONArray())
                .put("destination_isp_id", new JSONArray()));
        dnsRules = new JSONArray().put(new JSONObject()
                .put("destination_domain", new JSONArray().put("*.game.example")).put("dns_server", "192.0.2.53"));
    }

    /** A routing rule aimed at the isp.txt areas/ISPs given, leaving by the gateway exit. */
    public JSONObject rule(int id, int level, JSONArray areas, JSONArray isps) throws JSONException {
        // exits stays empty here. rule/list fills every empty exits list with the current exit, so
        // a rule that a test gives its own exits keeps them.
        return new JSONObject().put("id", id).put("traffic_level", level).put("exits", new JSONArray())
                .put("protocol", new JSONArray().put("tcp").put("udp")).put("port", new JSONArray().put("*"))
                .put("process", new JSONArray().put("*")).put("destination_ip_domain", JSONObject.NULL)
                .put("destination_area_id", areas).put("destination_isp_id", isps);
    }

    /**
     * Ends with '/', so callers append paths without a leading slash; for example url() + "help"
     * is the help index.
     */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /**
     * Stops with no delay and then ends the worker pool that start() installed; the cast relies on
     * that pool.
     */
    public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }

    /**
     * Every log line so far; callers can read the SMS and mail codes from it.
     */
    public String log() { return log.toString(); }

    public void log(String line) {
        log.append(line).append('\n');
        if (echo) System.out.println(line);
    }

    /**
     * Matches the phone exactly, ignoring the country code unlike phoneAccount, or matches the
     * mail ignoring case. String.valueOf keeps an account without mail from throwing. It scans all
     * accounts linearly.
     */
    public Account account(String username) {
        for (Account a : accounts.values())
            if (username.equals(a.phone) || username.equalsIgnoreCase(String.valueOf(a.mail))) return a;
        return null;
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        // The path without its leading slash; /l3client/user/login becomes l3client/user/login,
        // which is how api() and web() name their endpoints.
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("l3client/") || path.startsWith("api/")) {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // decode() gives an empty array on any bad input. A missing or undecryptable info
                // therefore becomes an empty body, which api() answers with code 400 inside a
                // normal HTTP 200 reply.
                String body = new String(decode(form.getOrDefault("info", "")), StandardCharsets.UTF_8);
                JSONObject answer;
                // api() changes counters and maps shared by all requests; this lock runs one api
                // call at a time, though four threads serve HTTP.
                synchronized (this) {
                    answer = api(path, body);
                }
                // The answer goes back encrypted, with a fresh IV on each reply.
                send(ex, 200, "text/plain; charset=utf-8", encode(answer.toString()).getBytes(StandardCharsets.UTF_8));
            } else {
                web(ex, path);
            }
        } catch (Exception e) {
            // Any exception, such as malformed JSON or a batch-report body without a list, becomes
            // an HTTP 500 whose body is the exception text, not encrypted.
            log("ERROR " + path + ": " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Handles one decrypted request by its path. Every branch returns ok() with code 0 or fail()
     * with a code and a message in English or Chinese.
     */
    private JSONObject api(String path, String body) throws Exception {
        if (body.isEmpty()) return fail(400, "bad request");
        // A body starting with '[' is a bare JSON array, as batch-report sends. It is wrapped as
        // {"list": [...]} so that every case reads a JSONObject.
        JSONObject q = body.startsWith("[") ? new JSONObject().put("list", new JSONArray(body)) : new JSONObject(body);
        // A missing language counts as English. Any value starting with "en", such as en_US, picks
        // English; any other value picks Chinese.
        boolean en = q.optString("language", "en").startsWith("en");
        log("POST /" + path + " " + body);
        switch (path) {
            case "l3client/phone/verify-code": {
                // digits() strips the country code to digits, so "+86" and "86" give the same code
                // key here and in register.
                String cc = digits(q.optString("country_code")), phone = q.optString("phone"), type = q.optString("type");
                Account a = phoneAccount(cc, phone);
                if (phone.isEmpty()) return fail(1, en ? "Enter a phone number" : "请输入手机号");
                // RESET_PASSWORD needs a registered number; any other type, such as REGISTER or
                // BIND_PHONE, needs a number no account holds yet.
                if (type.equals("RESET_PASSWORD") && a == null) return fail(1, en ? "This phone number is not registered" : "该手机号未注册");
                if (!type.equals("RESET_PASSWORD") && a != null) return fail(1, en ? "This phone number is already registered" : "该手机号已注册");
                // %06d keeps leading zeros, so 4217 becomes "004217" and every code has six
                // digits.
                String code = String.format("%06d", random.nextInt(1000000));
                // Stored under "TYPE cc phone", for example "REGISTER 86 <phone>", which takeCode
                // and bind-phone rebuild the same way.
                codes.put(type + " " + cc + " " + phone, code);
                log("SMS +" + cc + " " + phone + " " + type + ": " + code);
                return ok(new JSONObject());
            }
            case "api/user/register": {
                String cc = digits(q.optString("country_code")), phone = q.optString("phone");
                // takeCode runs first, so the code is used up even when the duplicate-phone check
                // below then fails.
                if (!takeCode("REGISTER", cc, phone, q.optString("code"))) return fail(1, en ? "Wrong verification code" : "验证码错误");
                if (phoneAccount(cc, phone) != null) return fail(1, en ? "This phone number is already registered" : "该手机号已注册");
                // The new account is unpaid: newAccount sets expireAt to now.
                Account a = newAccount(q.optString("password"));
                a.countryCode = cc; a.phone = phone;
                return ok(new JSONObject().put("content", welcome(en)));
            }
            case "l3client/user/mail-register": {
                String mail = q.optString("mail");
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(1, en ? "Invalid e-mail address" : "邮箱格式错误");
                if (account(mail) != null) return fail(1, en ? "This e-mail is already registered" : "该邮箱已注册");
                if (q.optString("password").isEmpty()) return fail(1, en ? "Enter a password" : "请输入密码");
                // Unlike phone registration, mail registration needs no verification code.
                newAccount(q.optString("password")).mail = mail;
                return ok(new JSONObject().put("message", welcome(en)));
            }
            case "l3client/user/login": {
                String user = q.optString("username");
                // A username with '@' is looked up as a mail; otherwise it is a phone number under
                // the given country code.
                Account a = user.contains("@") ? account(user) : phoneAccount(digits(q.optString("country_code")), user);
                // An unknown user and a wrong password get the same message. An account with a
                // null passwordHash never matches, because hash() never returns null.
                if (a == null || !hash(q.optString("password")).equals(a.passwordHash))
                    return fail(1, en ? "Wrong user name or password" : "用户名或密码错误");
                return login(a, q, en);
            }
            case "api/user/reset-password": {
                String cc = digits(q.optString("country_code")), phone = q.optString("phone");
                Account a = phoneAccount(cc, phone);
                if (a == null) return fail(1, en ? "This phone number is not registered" : "该手机号未注册");
                if (!takeCode("RESET_PASSWORD", cc, phone, q.optString("code"))) return fail(1, en ? "Wrong verification code" : "验证码错误");
                // Removing the session makes the device that was logged in before the reset fail
                // its next heartbeat with 101.
                a.passwordHash = hash(q.optString("password"));
                sessions.remove(a.uid);
                return ok(new JSONObject());
            }
            case "l3client/user/profile": {
                Account a = accounts.get(q.optInt("uid", -1));
                if (a == null) return fail(1, en ? "User not found" : "用户不存在");
                // expired_and_pause_status is 2 for an expired package and 0 otherwise.
                return ok(userData(a).put("expired_and_pause_status", a.expired() ? 2 : 0));
            }
            case "l3client/user/logout": {
                int uid = q.optInt("uid", -1);
                // Only the device holding the session can end it. A logout from an older device
                // leaves a newer login in place, yet still answers ok.
                if (q.optString("mac").equals(sessions.get(uid))) sessions.remove(uid);
                return ok(new JSONObject().put("pop", 0));
            }
            case "l3client/user/heartbeat": {
                int uid = q.optInt("uid", -1);
                // An unknown uid, a logout, a password reset or a login elsewhere each leave
                // sessions without this mac, so each of them leads here.
                if (!accounts.containsKey(uid) || !q.optString("mac").equals(sessions.get(uid)))
                    return fail(101, en ? "Your account has been signed out or signed in on another device" : "您的账号已退出或已在其他设备登录");
                return ok(new JSONObject().put("pop", 0));
            }
            case "l3client/user/bind-phone": {
                Account a = accounts.get(q.optInt("uid", -1));
                String cc = digits(q.optString("country_code")), phone = q.optString("phone");
                if (a == null) return fail(1, en ? "User not found" : "用户不存在");
                Account other = phoneAccount(cc, phone);
                if (other != null && other != a) return fail(1, en ? "This phone number belongs to another account" : "该手机号已被其他账号使用");
                // Unlike register, the code is only read here. It is removed only after the
                // password step passes, so an answer of require_password 1 lets the client resend
                // the same code together with a password.
                String code = codes.get("BIND_PHONE " + cc + " " + phone);
                if (code == null || !code.equals(q.optString("verify_code"))) return fail(1, en ? "Wrong verification code" : "验证码错误");
                int require = setPasswordIfNeeded(a, q);
                // 1 means the account has no password and none was sent, so the phone is not bound
                // yet.
                if (require == 1) return ok(new JSONObject().put("require_password", 1));
                codes.remove("BIND_PHONE " + cc + " " + phone);
                a.countryCode = cc; a.phone = phone;
                return ok(new JSONObject().put("require_password", require));
            }
            case "l3client/user/bind-mail": {
                Account a = accounts.get(q.optInt("uid", -1));
                String mail = q.optString("mail");
                if (a == null) return fail(1, en ? "User not found" : "用户不存在");
                Account other = account(mail);
                if (other != null && other != a) return fail(1, en ? "This e-mail belongs to another account" : "该邮箱已被其他账号使用");
                int require = setPasswordIfNeeded(a, q);
                // Mail binding needs no verification code. The mail is set unless a password is
                // still required.
                if (require != 1) a.mail = mail;
                return ok(new JSONObject().put("require_password", require));
            }
            case "l3client/user/union-login": {
                JSONObject t = q.optJSONObject("third_account");
                String id = identity(t);
                // identity() gives null for a missing third_account or for a token or code that
                // does not check out.
                if (id == null) return fail(3, en ? "Third-party authorization failed" : "第三方授权失败");
                Account a = snsAccount(t.optString("provider"), id);
                // A proven identity that no account holds is answered with first_login 1, and no
                // session is made.
                if (a == null) return ok(new JSONObject().put("first_login", 1));
                return login(a, q, en);
            }
            case "l3client/user/link-account": {
                JSONObject t = q.optJSONObject("third_account");
                // With no third_account the provider is "" and identity() gives null, so the
                // fail(3) below is reached before t is used.
                String id = identity(t), provider = t == null ? "" : t.optString("provider");
                if (id == null) return fail(3, en ? "Third-party authorization failed" : "第三方授权失败");
                // An identity already linked to any account is refused, both for a new account and
                // for an existing one.
                if (snsAccount(provider, id) != null) return fail(1, en ? "This account is already linked" : "该第三方账号已绑定");
                Account a;
                String type = q.optString("type");
                // "none" creates a passwordless account. "email" looks the user up by mail; any
                // other type looks it up by phone.
                if (type.equals("none")) {
                    a = newAccount(null);
                } else {
                    String user = q.optString("username");
                    a = type.equals("email") ? account(user) : phoneAccount(digits(q.optString("country_code")), user);
                    if (a == null || !hash(q.optString("password")).equals(a.passwordHash))
                        return fail(1, en ? "Wrong user name or password" : "用户名或密码错误");
                    // An existing account holds at most one identity per provider.
                    if (a.sns.containsKey(provider)) return fail(1, en ? "Another " + provider + " account is already linked" : "已绑定其他" + provider + "账号");
                }
                a.sns.put(provider, id);
                // The third-party nickname fills only an empty nickname. With no nickname given,
                // optString's null default leaves it null.
                if (a.nickname == null) a.nickname = t.optString("nickname", null);
                return login(a, q, en);
            }
            case "l3client/user/linked-sns": {
                Account a = accounts.get(q.optInt("uid", -1));
                if (a == null) return fail(1, en ? "User not found" : "用户不存在");
                // Reports only phone, mail, qq, weibo and wechat as 1 or 0, so an Alipay link
                // never shows here.
                JSONObject s = new JSONObject().put("phone", a.phone != null ? 1 : 0).put("mail", a.mail != null ? 1 : 0);
                for (String p : new String[]{"qq", "weibo", "wechat"}) s.put(p, a.sns.containsKey(p) ? 1 : 0);
                return ok(new JSONObject().put("linked_sns", s));
            }
            case "l3client/user/link-sns": {
                Account a = accounts.get(q.optInt("uid", -1));
                JSONObject t = q.optJSONObject("third_account");
                String id = identity(t), provider = t == null ? "" : t.optString("provider");
                if (a == null) return fail(1, en ? "User not found" : "用户不存在");
                if (id == null) return fail(3, en ? "Third-party authorization failed" : "第三方授权失败");
                Account other = snsAccount(provider, id);
                if (other != null && other != a) return fail(1, en ? "This account is linked to another user" : "该第三方账号已绑定其他用户");
                // Linking the same identity again is answered ok; a different identity for a
                // provider already linked is refused.
                if (a.sns.containsKey(provider) && !id.equals(a.sns.get(provider)))
                    return fail(1, en ? "Another " + provider + " account is already linked" : "已绑定其他" + provider + "账号");
                a.sns.put(provider, id);
                return ok(new JSONObject());
            }
            // Answers 1 or 0 from enableQQ.
            case "l3client/parameters/enable-qq-login":
                return ok(new JSONObject().put("enable", enableQQ ? 1 : 0));
            case "api/alipay/sign": {
                if (alipayKey == null) {
                    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                    g.initialize(2048);
                    alipayKey = g.generateKeyPair().getPrivate();
                }
                // Signs auth_info with SHA256withRSA and answers "sign=" plus the URL-encoded
                // Base64 signature; URL-encoding turns '+' into %2B and '=' into %3D.
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initSign(alipayKey);
                sig.update(q.optString("auth_info").getBytes(StandardCharsets.UTF_8));
                String b64 = Base64.getEncoder().encodeToString(sig.sign());
                return ok(new JSONObject().put("sign", "sign=" + URLEncoder.encode(b64, "UTF-8")));
            }
            case "l3client/parameters/startup": {
                JSONArray articles = new JSONArray(), pictures = new JSONArray();
                // News item i gives the article url news/i and the picture news/i.png, which web()
                // serves.
                for (int i = 0; i < news.size(); i++) {
                    articles.put(new JSONObject().put("title", news.get(i)[0]).put("url", url() + "news/" + i));
                    pictures.put(new JSONObject().put("image", url() + "news/" + i + ".png").put("url", url() + "news/" + i));
                }
                // A missing client_version counts as "0". With the default minClientVersion "0" no
                // client is outdated. With a minimum of "2.0", the version "1.9.3" gives 1 < 2 and
                // so outdated 1.
                boolean outdated = compareVersions(q.optString("client_version", "0"), minClientVersion) < 0;
                // The speed test bounds 100 and 300 are the two ranges that help post 2 explains.
                return ok(new JSONObject().put("enable_access_log", enableAccessLog).put("article", articles)
                        .put("picture_news", pictures).put("new_version_download_url", url() + "download/n2ping.apk")
                        .put("speed_test_range_part1", 100).put("speed_test_range_part2", 300)
                        .put("speed_test_link", url() + "help/posts/2").put("outdated", outdated ? 1 : 0));
            }
            case "l3client/rule/get-acceleration-modes": {
                // Modes come from the account whatever its expiry; only rule/list refuses an
                // expired account.
                Account a = accounts.get(q.optInt("uid", -1));
                if (a == null) return fail(1, en ? "User not found" : "用户不存在");
                return ok(new JSONObject().put("smart_mode", a.smartMode).put("bundle_mode", a.bundleMode));
            }
            case "l3client/rule/list": {
                Account a = accounts.get(q.optInt("uid", -1));
                if (a == null) return fail(1, en ? "User not found" : "用户不存在");
                // An expired account gets code 2 and no flow id.
                if (a.expired()) return fail(2, en ? "Your package has expired. Please buy a package to accelerate." : "您的套餐已过期，请购买套餐后加速");
                // Each call opens a new flow id for this uid, which stays in flows until speed/end
                // removes it.
                int flow = nextFlow++;
                flows.put(flow, a.uid);
                // One exit object built from the current exitAddr and exitNatIp, shared by the
                // rules and dns_rule_exits.
                JSONObject exit = new JSONObject().put("addr", exitAddr).put("nat", nat(exitNatIp));
                // A deep copy through toString, so filling in exits leaves the rules template
                // untouched and a later change to exitAddr reaches the next call.
                JSONArray rs = new JSONArray(rules.toString());
                // Only rules whose exits list is empty get the current exit.
                for (int i = 0; i < rs.length(); i++)
                    if (rs.getJSONObject(i).getJSONArray("exits").length() == 0) rs.getJSONObject(i).put("exits", new JSONArray().put(exit));
                // A JSON array of the current entrance ports, for example [8001].
                JSONArray ports = new JSONArray(entrancePorts);
                return ok(new JSONObject().put("entrance", new JSONArray().put(new JSONObject().put("ip", entranceIp).put("ports", ports)))
                        .put("rules", rs).put("blacklist", blacklist).put("dns_rule", dnsRules)
                        .put("dns_rule_exits", new JSONArray().put(exit)).put("dns_rule_traffic_level", 1)
                        .put("up_stream_limit", a.upLimit).put("down_stream_limit", a.downLimit)
                        .put("flow_id", flow).put("pop", 0));
            }
            case "l3client/rule/area-isp-list": {
                // Reads isp.txt on every call and answers with its download url and the SHA-1 of
                // the same bytes, which files/isp.txt serves. A missing file throws, and handle()
                // answers 500.
                byte[] isp = Files.readAllBytes(Paths.get(dataDir, "isp.txt"));
                return ok(new JSONObject().put("file", url() + "files/isp.txt").put("sha1", hex(MessageDigest.getInstance("SHA-1").digest(isp))));
            }
            case "l3client/path/batch-report": {
                // Reads the "list" key that api() wraps around a bare array; a body without it
                // throws and becomes a 500.
                JSONArray list = q.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) pathReports.add(list.getJSONObject(i));
                return ok(new JSONObject());
            }
            // The whole request object is stored as sent.
            case "l3client/client-log/report":
                clientLogs.add(q);
                return ok(new JSONObject());
            case "l3client/speed/end": {
                int uid = q.optInt("uid", -1);
                // Flows are ended only for a known uid.
                if (!accounts.containsKey(uid)) return fail(1, en ? "User not found" : "用户不存在");
                // A missing flow_id reads as 0 and ends every flow of the uid. Otherwise
                // remove(flow, uid) ends the flow only if it belongs to this uid.
                int flow = q.optInt("flow_id");
                if (flow == 0) flows.values().removeIf(u -> u == uid);
                else flows.remove(flow, uid);
                return ok(new JSONObject().put("pop", 0));
            }
            case "l3client/statistics/report": {
                String code = q.optString("code");
                // A missing code gets a new one: "s" plus the hex of a random long whose sign bit
                // the mask clears, so the hex never starts from a negative value.
                if (code.isEmpty()) code = "s" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                // put() adds the code to the request object itself, which is what statistics
                // stores.
                statistics.add(q.put("code", code));
                return ok(new JSONObject().put("code", code));
            }
            default:
                // An unknown endpoint gets code 404 inside a normal HTTP 200 reply.
                return fail(404, "unknown endpoint " + path);
        }
    }

    // ---- accounts ----
    private Account newAccount(String password) {
        // Called only from api(), under handle()'s lock, so nextUid++ is not shared between
        // threads.
        Account a = new Account();
        a.uid = nextUid++;
        // A null password leaves passwordHash null. No password login matches that, and bind-phone
        // or bind-mail then ask for a password.
        a.passwordHash = password == null ? null : hash(password);
        a.expireAt = System.currentTimeMillis();
        accounts.put(a.uid, a);
        log("new account uid " + a.uid);
        return a;
    }

    private Account phoneAccount(String cc, String phone) {
        // Both the phone and the digits-only country code must match; the scan is linear over all
        // accounts.
        for (Account a : accounts.values()) if (phone.equals(a.phone) && cc.equals(a.countryCode)) return a;
        return null;
    }

    private Account snsAccount(String provider, String identity) {
        // For an account without this provider, identity.equals(null) is false, so the scan skips
        // it.
        for (Account a : accounts.values()) if (identity.equals(a.sns.get(provider))) return a;
        return null;
    }

    private boolean takeCode(String type, String cc, String phone, String code) {
        // ConcurrentHashMap.remove(key, value) removes the code and gives true only when the
        // stored code equals the one sent. A wrong guess leaves the right code in place, and a
        // right code works once.
        return codes.remove(type + " " + cc + " " + phone, code);
    }

    /** bind-phone/bind-mail: 0 = account already has a password, 1 = one is needed, 2 = set now. */
    private int setPasswordIfNeeded(Account a, JSONObject q) {
        if (a.passwordHash != null) return 0;
        // A missing or empty password counts as none sent.
        if (q.optString("password").isEmpty()) return 1;
        a.passwordHash = hash(q.optString("password"));
        return 2;
    }

    /** The identity a third-party account proves, or null when its token or code does not check out. */
    private String identity(JSONObject t) {
        if (t == null) return null;
        String provider = t.optString("provider"), id = t.optString("identity"), token = t.optString("access_token");
        String code = t.optString("auth_code");
        // Without an identity the server asks the provider whose token it is (QQ's and Weibo's token answer that).
        if (id.isEmpty() && token.startsWith(provider + "-token-")) id = token.substring(provider.length() + 7);
        // With no code and no identity the token is taken as the code; WeChat sends
        // "wechat-code-X" as its access_token.
        if (code.isEmpty() && id.isEmpty()) code = token;   // WeChat: the SendAuth code comes as access_token (link-sns has no auth_code)
        // A code is trusted over any token. It must start with "<provider>-code-": "wechat-code-X"
        // gives "X" (6 is the length of "-code-"), and any other code gives null.
        if (!code.isEmpty()) return code.startsWith(provider + "-code-") ? code.substring(provider.length() + 6) : null;
        // Otherwise the token must be exactly "<provider>-token-<id>". Identity "X" with token
        // "qq-token-X" passes; "qq-token-Y" fails. An id taken from the token above always passes.
        return !id.isEmpty() && token.equals(provider + "-token-" + id) ? id : null;
    }

    private JSONObject login(Account a, JSONObject q, boolean en) throws JSONException {
        // This device's mac becomes the uid's only session, replacing any other device's; that is
        // what later makes the other device's heartbeat answer 101.
        sessions.put(a.uid, q.optString("mac"));
        log("login uid " + a.uid + " mac " + q.optString("mac"));
        // The share link carries the uid; page() answers it with the invitation page whatever the
        // uid.
        String share = url() + "share?uid=" + a.uid;
        // The login succeeds even for an expired package; expired reports 1 so the client can
        // tell.
        return ok(userData(a).put("first_login", 0).put("pop", 0).put("expired", a.expired() ? 1 : 0)
                .put("share_open", 1).put("share_text", en ? "Play faster with N2ping: " : "用N2ping加速游戏：")
                .put("share_domain", share).put("share_tips", en ? "Share N2ping with friends" : "分享N2ping给好友")
                .put("share_tips_url", url() + "help/posts/3"));
    }

    private JSONObject userData(Account a) throws JSONException {
        // The date of expireAt in the server's default time zone, so a new account shows the day
        // it was made.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.expireAt));
        // uid is sent as a string. country_code is parsed from the digits-only code, so "86" gives
        // 86; accounts without a code send 0.
        return new JSONObject().put("uid", String.valueOf(a.uid)).put("username", a.username())
                .put("expire_date", date).put("package_name", a.packageName)
                .put("phone_number", a.phone == null ? "" : a.phone)
                .put("country_code", a.countryCode == null ? 0 : Integer.parseInt(a.countryCode))
                .put("nick_name", a.nickname != null ? a.nickname : a.username()).put("pop", 0);
    }

    private static String welcome(boolean en) {
        return en ? "Welcome to N2ping! Buy a package to start accelerating." : "欢迎使用N2ping！购买套餐后即可加速。";
    }

    /**
     * Success envelope: code 0, info "ok" and the payload under "data".
     */
    private static JSONObject ok(JSONObject data) throws JSONException { return new JSONObject().put("code", 0).put("info", "ok").put("data", data); }

    /**
     * Failure envelope: a code and a message, with no "data" key.
     */
    private static JSONObject fail(int code, String info) throws JSONException { return new JSONObject().put("code", code).put("info", info); }

    // ---- web pages, files, OAuth stand-ins ----
    private void web(HttpExchange ex, String path) throws Exception {
        // Query parameters come first; for a POST the form body is laid over them, so a body value
        // wins over a query value of the same name.
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        log(ex.getRequestMethod() + " /" + path);
        if (path.equals("files/isp.txt")) {
            send(ex, 200, "text/plain", Files.readAllBytes(Paths.get(dataDir, "isp.txt")));
        } else if (path.equals("download/n2ping.apk")) {
            // The download is a zip in memory holding one text entry, served with the APK media
            // type.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                z.putNextEntry(new ZipEntry("update.txt"));
                z.write(("N2ping update, minimum client version " + minClientVersion).getBytes(StandardCharsets.UTF_8));
            }
            send(ex, 200, "application/vnd.android.package-archive", b.toByteArray());
        } else if (path.endsWith(".png")) {
            // Any path ending in .png gets a one-colour picture. The colour comes from the path's
            // hash, so the same path always gives the same colour. The OR only sets the alpha
            // byte, which png() drops.
            send(ex, 200, "image/png", png(path.hashCode() | 0xff000000));
        } else if (path.equals("oauth2.0/me")) {
            String t = p.getOrDefault("access_token", "");
            // A token "qq-token-X" names openid "X" and unionid "qq-union-X"; substring(9) skips
            // the 9 characters of "qq-token-". Any other token gets error 100016, still inside
            // HTTP 200.
            String body = t.startsWith("qq-token-")
                    ? "{\"client_id\":\"qq-app\",\"openid\":\"" + t.substring(9) + "\",\"unionid\":\"qq-union-" + t.substring(9) + "\"}"
                    : "{\"error\":100016,\"error_description\":\"access token check failed\"}";
            // Wrapped in QQ's JSONP form "callback( ... );".
            send(ex, 200, "text/plain", ("callback( " + body + " );\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("oauth2/get_token_info") || path.equals("2/users/show.json")) {
            String t = p.getOrDefault("access_token", "");
            // substring(12) skips the 12 characters of "weibo-token-"; any other token leaves uid
            // null.
            String uid = t.startsWith("weibo-token-") ? t.substring(12) : null;
            // users/show also needs a uid parameter equal to the token's uid; get_token_info needs
            // only the token.
            if (uid == null || (path.startsWith("2/") && !uid.equals(p.get("uid")))) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_access_token\",\"error_code\":21332}".getBytes(StandardCharsets.UTF_8));
            } else {
                // Long.parseLong makes users/show need a numeric uid; a non-numeric one throws,
                // and handle() answers 500.
                JSONObject o = path.startsWith("2/") ? new JSONObject().put("id", Long.parseLong(uid)).put("idstr", uid)
                        .put("name", "weibo_" + uid).put("screen_name", "weibo_" + uid).put("profile_image_url", url() + "avatar/weibo_" + uid + ".png")
                        : new JSONObject().put("uid", uid).put("appkey", "weibo-app").put("scope", "all")
                        .put("create_at", System.currentTimeMillis() / 1000).put("expire_in", 86400);
                send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            // Everything else is an HTML page; a null from page() becomes a 404.
            html(ex, page(path, p));
        }
    }

    /**
     * Builds the HTML body for a web path, or null for a path it does not know.
     */
    private String page(String path, Map<String, String> p) throws Exception {
        if (path.equals("package")) {
            Account a = null;
            // logincode holds an encrypted form string. A decoded "uid=10001&..." selects account
            // 10001. A missing, undecryptable or non-numeric code leaves a null, and the page asks
            // the user to log in.
            String code = p.get("logincode");
            if (code != null) {
                Map<String, String> li = form(new String(decode(code), StandardCharsets.UTF_8));
                try { a = accounts.get(Integer.parseInt(li.getOrDefault("uid", ""))); } catch (NumberFormatException ignored) { }
            }
            if (a == null) return "<h1>Packages</h1><p>Please log in in the app first.</p>";
            StringBuilder s = new StringBuilder("<h1>Packages</h1><p>Account " + esc(a.username()) + ": " + esc(a.packageName)
                    + (a.expired() ? ", expired" : ", valid until " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.expireAt))) + "</p>");
            // Each view of the page makes fresh orders, one per pack, so reloading it adds more
            // unpaid orders.
            for (Pack k : packs) {
                String order;
                // The order number is "N", the current milliseconds, "-" and a counter, so two
                // orders made in the same millisecond still differ. page() runs outside api()'s
                // lock, hence its own synchronized block.
                synchronized (this) { order = "N" + System.currentTimeMillis() + "-" + nextOrder++; }
                orders.put(order, new JSONObject().put("uid", a.uid).put("sku", k.sku).put("revenue", k.revenue).put("status", "unpaid"));
                // Shared by both links; the pack name is URL-encoded, so "Monthly" stays as is and
                // a space would become '+'.
                String item = "revenue=" + k.revenue + "&currency=CNY&item_name=" + enc(k.name);
                // Like the other link values, the return url ends with '&'. It is itself
                // URL-encoded as the return parameter of the WeChat Pay link.
                String ret = url() + "package/return?order=" + order + "&" + item + "&item_sku=" + k.sku + "&item_category=" + k.category + "&";
                String nonce = Long.toHexString(random.nextLong());
                // prepayid is "wx" plus the order number. sign is the upper-case hex MD5 of the
                // order plus the nonce; nothing here checks it.
                String wx = "wxpay://pay?partnerid=1900000109&prepayid=wx" + order + "&package=Sign%3DWXPay&noncestr=" + nonce
                        + "&timestamp=" + System.currentTimeMillis() / 1000 + "&sign=" + hex(MessageDigest.getInstance("MD5")
                        .digest((order + nonce).getBytes(StandardCharsets.UTF_8))).toUpperCase() + "&return=" + enc(ret) + "&";
                String ali = "https://mclient.alipay.com/cashier/mobilepay.htm?out_trade_no=" + order + "&" + item + "&item_category=" + k.category + "&";
                // revenue / 100.0 prints 1500 as 15.0. The links get ids wx-<sku> and ali-<sku>,
                // and esc() turns each '&' of the href into &amp;.
                s.append("<h2>").append(esc(k.name)).append(" - ").append(k.days).append(" days, ").append(k.revenue / 100.0).append(" CNY</h2>")
                        .append("<a id=\"wx-").append(k.sku).append("\" href=\"").append(esc(wx)).append("\">WeChat Pay</a> ")
                        .append("<a id=\"ali-").append(k.sku).append("\" href=\"").append(esc(ali)).append("\">Alipay</a>");
            }
            return s.toString();
        }
        if (path.equals("package/return")) {
            // A missing order parameter is looked up as "" and so shows "Order not found".
            JSONObject o = orders.get(p.getOrDefault("order", ""));
            return o == null ? "<h1>Order not found</h1>" : "<h1>Order " + esc(p.get("order"))
                    + "</h1><p>Status: " + o.getString("status") + "</p>";
        }
        if (path.equals("help")) {
            StringBuilder s = new StringBuilder("<h1>Help</h1><ul>");
            for (Map.Entry<String, String[]> e : help.entrySet())
                s.append("<li><a href=\"").append(url()).append("help/posts/").append(e.getKey()).append("\">").append(esc(e.getValue()[0])).append("</a></li>");
            return s.append("</ul>").toString();
        }
        // The post id is what follows "help/posts/" (11 characters); an unknown id falls through
        // to null and a 404.
        if (path.startsWith("help/posts/") && help.containsKey(path.substring(11))) {
            String[] h = help.get(path.substring(11));
            return "<h1>" + esc(h[0]) + "</h1><p>" + esc(h[1]) + "</p>";
        }
        // Only news/<digits> with an index below news.size(); with two items, news/5 falls through
        // to a 404.
        if (path.matches("news/\\d+") && Integer.parseInt(path.substring(5)) < news.size()) {
            String[] n = news.get(Integer.parseInt(path.substring(5)));
            return "<h1>" + esc(n[0]) + "</h1><img src=\"" + url() + path + ".png\"><p>" + esc(n[1]) + "</p>";
        }
        // Three steps on one url: an empty or unknown mail shows the form; a known mail without a
        // code makes and logs a code; a code and a password reset the password.
        if (path.equals("auth/forget")) {
            String mail = p.getOrDefault("mail", "");
            Account a = account(mail);
            String form = "<form method=\"post\"><input name=\"mail\" value=\"" + esc(mail) + "\">";
            if (a == null) return "<h1>Reset password</h1>" + (mail.isEmpty() ? "" : "<p>No account with this e-mail.</p>") + form + "<button>Send code</button></form>";
            // Every visit without a code makes a new code under "MAIL <mail>" as typed, replacing
            // the previous one. The mail must therefore be typed the same way in both steps, even
            // though account() ignores case.
            if (!p.containsKey("code")) {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put("MAIL " + mail, code);
                log("MAIL " + mail + " RESET: " + code);
                return "<h1>Reset password</h1><p>A code was sent to " + esc(mail) + ".</p>" + form
                        + "<input name=\"code\"><input name=\"password\" type=\"password\"><button>Reset</button></form>";
            }
            // remove() runs first, so a right code is used up even when the password is empty. A
            // wrong code and an empty password both show "Wrong code".
            if (!codes.remove("MAIL " + mail, p.get("code")) || p.getOrDefault("password", "").isEmpty()) return "<h1>Wrong code</h1>";
            a.passwordHash = hash(p.get("password"));
            return "<h1>Password changed</h1><p>Log in with the new password in the app.</p>";
        }
        if (path.equals("share")) return "<h1>N2ping</h1><p>Your friend invites you to N2ping.</p><a href=\"" + url() + "\">Get N2ping</a>";
        if (path.isEmpty()) return "<h1>N2ping</h1><p>Network acceleration for games and apps.</p><a href=\"" + url() + "help\">Help</a>";
        return null;
    }

    private void html(HttpExchange ex, String body) throws IOException {
        // A null body becomes "Not found" with status 404; any other body is sent with 200.
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>N2ping</title></head><body>"
                + (body == null ? "<h1>Not found</h1>" : body) + "</body></html>";
        send(ex, body == null ? 404 : 200, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent up front; closing the body stream in the try ends the exchange.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    // ---- helpers ----
    private static Map<String, String> form(String s) throws IOException {
        // Pairs without '=' or with an empty name are dropped, and a later duplicate replaces an
        // earlier value. For example, "a=1&b&=2&a=3" gives {a=3}. A null or empty string gives an
        // empty map.
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /**
     * Keeps only digits; "+86" gives "86" and "" stays "".
     */
    private static String digits(String s) { return s.replaceAll("\\D", ""); }

    private static String enc(String s) throws IOException { return URLEncoder.encode(s, "UTF-8"); }

    /**
     * Escapes '&', '<' and '"', the characters that matter inside text and the double-quoted
     * attributes this class writes.
     */
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // For a byte, %x formats its value as unsigned, so -1 gives "ff" and each byte gives
        // exactly two digits.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String hash(String password) {
        try {
            // The same password always gives the same 64-character hex string, so checks compare
            // hashes with equals.
            return hex(MessageDigest.getInstance("SHA-256").digest(("n2ping:" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Exit NAT address as the gateway packet carries it: Base64 of the zero-padded dotted IPv4 (20 bytes). */
    public static String nat(String ip) {
        // Needs exactly four dotted decimal parts. Each part is zero-padded to three digits, so
        // part 7 becomes "007". The padded text is always 15 characters.
        String[] o = ip.split("\\.");
        String padded = String.format("%03d.%03d.%03d.%03d", Integer.parseInt(o[0]), Integer.parseInt(o[1]), Integer.parseInt(o[2]), Integer.parseInt(o[3]));
        return Base64.getEncoder().encodeToString(padded.getBytes(StandardCharsets.US_ASCII));
    }

    static int compareVersions(String a, String b) {
        // Splits on runs of non-digits and compares the parts as numbers, and a missing or empty
        // part counts as 0. For example, "1.10" is above "1.9" (10 > 9), and "2.0" equals "2".
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }

    /** A 32x32 PNG of one colour (news pictures, avatars). */
    private static byte[] png(int argb) throws IOException {
        // Raw image data: each of the 32 rows starts with filter byte 0 (none) and then has 32 RGB
        // pixels of 3 bytes. That makes 97 bytes a row and 3104 in all, and alpha is dropped.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int x = 0; x < 32; x++) { raw.write(argb >> 16); raw.write(argb >> 8); raw.write(argb); }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[8192];
        // One deflate call into 8192 bytes is enough, because 3104 bytes of a single repeated
        // colour compress far below that.
        int n = d.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 32, height 32, bit depth 8, colour type 2 (RGB), then default compression, default
        // filter and no interlace.
        chunk(out, "IHDR", new byte[]{0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        // A PNG chunk is a 4-byte big-endian length, the type, the data, and a CRC-32 over the
        // type and data only.
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 c = new CRC32();
        c.update(t);
        c.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) c.getValue()).array());
    }

    // ---- codec: copy of cn.callebex.n2ping.encrypt.AES256Coder ----
    private static final byte[] KEY = "cn.callebex.n2ping.l3client.2018".getBytes(StandardCharsets.UTF_8);

    /**
     * A random 16-byte IV goes in front of the ciphertext before Base64, so the same text encrypts
     * differently each time and decode reads the IV back from the first 16 bytes. For example, a
     * 10-byte text pads to 16 bytes, making 32 bytes in all and 44 Base64 characters.
     */
    public static String encode(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, 16 + enc.length);
            System.arraycopy(enc, 0, all, 16, enc.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static byte[] decode(String text) {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped Base64 decodes too.
            byte[] all = Base64.getMimeDecoder().decode(text.trim());
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
            return c.doFinal(all, 16, all.length - 16);
        } catch (Exception e) {
            // Bad Base64, input shorter than 16 bytes or wrong padding each give an empty array;
            // api() answers that as a bad request, and page() treats it as no login.
            return new byte[0];
        }
    }
}
