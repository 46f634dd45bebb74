/*
 * Stand-in for the maker's cloud user centre ("广联云" account service) that system.service.CloudAuthService and
 * LoginUtil call: sign-in (OAuth password grant), access tokens, account lookup, name check, captcha, invitation
 * (account creation), password change, privacy (GDPR) consent, and the cloud trial activation. The real service is the
 * maker's own and can't be had here. This is a small HTTP server (com.sun.net.httpserver) on localhost with an
 * in-memory registry; it answers the paths of common.util.UrlBuilder and of CloudAuthService.
 * The trial activation is a licence check: the stand-in always refuses it.
 *
 * Start: java ... com.gardevik.stubs.usercentre.UserCentreServer <port> [<service e-mail> <service password>]
 * (the service account is the one etender signs in with to invite users: etender-mail.default-email / default-password).
 */
package com.gardevik.stubs.usercentre;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class UserCentreServer {

    /** A cloud account. */
    static final class Account {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String identity;
        volatile String password;
        volatile String nickname;
        volatile boolean privacyAgreed;

        Account(String identity, String password, String nickname) {
            this.identity = identity;
            this.password = password;
            this.nickname = nickname;
        }

        JSONObject toJson() {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("identity", identity);
            jo.put("email", identity);
            jo.put("nickname", nickname);
            jo.put("agreeGDPR", privacyAgreed);
            jo.put("agreeAgreement", privacyAgreed);
            return jo;
        }
    }

    private static final long TOKEN_SECONDS = 7200;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final HttpServer server;

    private UserCentreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        UserCentreServer s = start(port);
        if (args.length >= 3) {
            s.addAccount(args[1], args[2], "etender");
        }
        System.out.println("User centre stand-in on http://localhost:" + s.port());
    }

    /**
     * Starts a server on localhost (port 0: a free port).
     */
    public static UserCentreServer start(int port) throws IOException {
        UserCentreServer s = new UserCentreServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds an account (for example the service account etender invites users with).
     */
    public void addAccount(String identity, String password, String nickname) {
        accounts.put(key(identity), new Account(identity, password, nickname));
    }

    /**
     * The text of a captcha handed out under this key (what the user reads from the picture), null if unknown.
     */
    public String captchaCode(String captchaKey) {
        return captchas.get(captchaKey);
    }

    private static String key(String identity) {
        return identity.trim().toLowerCase();
    }

    private Account account(String identity) {
        return identity == null ? null : accounts.get(key(identity));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            switch (path) {
                case "/oauth/token":
                    webLogin(ex, p);
                    break;
                case "/api/auth/grant":
                case "/api/v3/auth/login":
                    grant(ex, p);
                    break;
                case "/api/auth/login-token":
                    loginToken(ex);
                    break;
                case "/api/user/password":
                    password(ex, p);
                    break;
                case "/api/user/privacy":
                    privacy(ex, p);
                    break;
                case "/api/user/check":
                    check(ex, p);
                    break;
                case "/api/user/info":
                    info(ex, p);
                    break;
                case "/api/user/invite":
                    invite(ex);
                    break;
                case "/api/captcha":
                    captcha(ex);
                    break;
                case "/api/captcha/verify":
                    verifyCaptcha(ex, p);
                    break;
                case "/api/activity/trial":
                    JSONObject refused = new JSONObject();
                    refused.put("success", false);
                    refused.put("code", "403");
                    refused.put("message", "Trial activation refused: no licence service here.");
                    send(ex, 403, refused);
                    break;
                default:
                    send(ex, 404, ret("not_found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, ret("server_error"));
        } finally {
            ex.close();
        }
    }

    private void webLogin(HttpExchange ex, Map<String, String> p) throws IOException {
        JSONObject jo = new JSONObject();
        String appKey = basicUser(ex);
        if (appKey == null || appKey.isEmpty()) {
            jo.put("code", "11402");
            jo.put("message", "app key or secret invalid");
        } else if (p.get("username") == null || p.get("password") == null) {
            jo.put("code", "10002");
            jo.put("message", "invalid parameters");
        } else if (!"password".equals(p.get("grant_type"))) {
            jo.put("code", "11202");
            jo.put("message", "unauthorized grant type");
        } else {
            Account a = account(p.get("username"));
            if (a == null || !a.password.equals(p.get("password"))) {
                jo.put("code", "11101");
                jo.put("message", "username or password invalid");
            } else {
                JSONObject data = tokenJson(a);
                data.put("user", a.toJson());
                jo.put("code", "0");
                jo.put("data", data);
            }
        }
        send(ex, 200, jo);
    }

    private void grant(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = account(p.get("username"));
        if (a == null || !a.password.equals(p.get("password"))) {
            JSONObject jo = new JSONObject();
            jo.put("error", "invalid_grant");
            send(ex, 401, jo);
            return;
        }
        send(ex, 200, tokenJson(a));
    }

    /**
     * Tokens here stay valid for the whole life of the server, whatever expires_in says, whereas
     * an OAuth access token is meant to lapse after that many seconds.
     */
    private JSONObject tokenJson(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, key(a.identity));
        JSONObject jo = new JSONObject();
        jo.put("access_token", token);
        jo.put("token_type", "bearer");
        jo.put("expires_in", TOKEN_SECONDS);
        return jo;
    }

    private void loginToken(HttpExchange ex) throws IOException {
        Account a = bearerAccount(ex, null);
        if (a == null) {
            send(ex, 401, ret("invalid_token"));
            return;
        }
        JSONObject jo = new JSONObject();
        jo.put("token", UUID.randomUUID().toString());
        jo.put("identity", a.identity);
        send(ex, 200, jo);
    }

    private void password(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = bearerAccount(ex, p.get("access_token"));
        if (a == null) {
            send(ex, 401, ret("invalid_token"));
        } else if (!a.password.equals(p.get("p")) || p.get("np") == null || p.get("np").isEmpty()) {
            send(ex, 200, ret("password_incorrect"));
        } else {
            a.password = p.get("np");
            send(ex, 200, ret("valid"));
        }
    }

    private void privacy(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = account(p.get("identity"));
        if (a == null) {
            send(ex, 404, ret("not_found"));
            return;
        }
        a.privacyAgreed = Boolean.parseBoolean(p.get("status"));
        send(ex, 200, ret("valid"));
    }

    private void check(HttpExchange ex, Map<String, String> p) throws IOException {
        send(ex, 200, ret(account(p.get("identity")) != null ? "name_exist" : "name_valid"));
    }

    private void info(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = account(p.get("identity"));
        if (a == null) {
            send(ex, 404, ret("not_found"));
        } else {
            send(ex, 200, a.toJson());
        }
    }

    private void invite(HttpExchange ex) throws IOException {
        if (bearerAccount(ex, null) == null) {
            send(ex, 200, ret("invalid_token"));
            return;
        }
        JSONObject body = JSON.parseObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        JSONArray list = body == null ? null : body.getJSONArray("invitedUserList");
        if (list == null || list.isEmpty()) {
            send(ex, 200, ret("invalid_parameters"));
            return;
        }
        JSONArray invited = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject u = list.getJSONObject(i);
            String identity = u.getString("identity");
            if (identity == null || !identity.matches("[^@\\s]+@[^@\\s]+")) {
                send(ex, 200, ret("invalid_identity"));
                return;
            }
            Account a = account(identity);
            boolean newUser = a == null;
            if (newUser) {
                a = new Account(identity.trim(), u.getString("password"), u.getString("nickname"));
                accounts.put(key(identity), a);
            }
            JSONObject r = new JSONObject();
            r.put("id", a.id);
            r.put("identity", a.identity);
            r.put("newUser", newUser);
            invited.add(r);
        }
        JSONObject jo = ret("valid");
        jo.put("inviteUser", invited);
        send(ex, 200, jo);
    }

    private void captcha(HttpExchange ex) throws IOException {
        String code = String.format("%04d", random.nextInt(10000));
        String captchaKey = UUID.randomUUID().toString();
        captchas.put(captchaKey, code);

        BufferedImage img = new BufferedImage(100, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 36);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(code, 20, 27);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);

        ex.getResponseHeaders().add("Content-Type", "image/jpeg");
        ex.getResponseHeaders().add("Captcha-Key", captchaKey);
        byte[] bytes = out.toByteArray();
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void verifyCaptcha(HttpExchange ex, Map<String, String> p) throws IOException {
        String k = p.get("key");
        String expected = k == null ? null : captchas.remove(k);
        send(ex, 200, ret(expected != null && expected.equalsIgnoreCase(p.get("code")) ? "valid" : "invalid"));
    }

    private Account bearerAccount(HttpExchange ex, String token) {
        String t = token;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (t == null && auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            t = auth.substring(7).trim();
        }
        String identity = t == null ? null : tokens.get(t);
        return identity == null ? null : accounts.get(identity);
    }

    /**
     * Only the client name before the colon is used here, and the secret after it is never
     * checked, so any non-empty app key passes; an OAuth token endpoint rejects an unknown client
     * or a wrong secret.
     */
    private static String basicUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int i = pair.indexOf(':');
            return i < 0 ? pair : pair.substring(0, i);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject ret(String ret) {
        JSONObject jo = new JSONObject();
        jo.put("ret", ret);
        return jo;
    }

    /** Query and form parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            p.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
