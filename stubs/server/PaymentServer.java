/*
 * Stand-in for the app's backend on cp.example and cp.paygate.example, which can't be
 * had here: the same form posts and JSON answers, with members kept in memory.
 * It listens on 127.0.0.1, port 80; stubs/hosts points both server names there.
 * Run it with: java stubs/server/PaymentServer.java [current app version, "1.0" unless given]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class PaymentServer {
    static final String API_SECRET = "YOUR_API_SECRET";
    static final String MD5_SALT = "YOUR_MD5_SALT";

    public static final class Member {
        public final int idn;
        public final String username, phone, password, email;
        Member(int idn, String username, String phone, String password, String email) {
            this.idn = idn;
            this.username = username;
            this.phone = phone;
            this.password = password;
            this.email = email;
        }

        String toJson() {
            return "{\"idn\":" + idn + ",\"username\":" + quote(username) + ",\"phone_num\":" + quote(phone)
                    + ",\"user_email\":" + quote(email) + ",\"member_point\":0}";
        }
    }

    private final HttpServer server;
    private final List<Member> members = new ArrayList<>();
    public volatile String version;

    public PaymentServer(String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        handle("/handle/version_check.ashx", this::versionCheck);
        handle("/handle/handle_member_login2.ashx", this::login);
        handle("/handle_scr888/handle_member_register2.ashx", this::register);
        handle("/handle_app/handle_member_detail.ashx", this::memberDetail);
        handle("/handle/handle_member_forgot_password.ashx", this::forgotPassword);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new PaymentServer(args.length > 0 ? args[0] : "1.0");
        System.out.println("Listening on http://127.0.0.1:80/");
    }

    private String versionCheck(Map<String, String> form) {
        if (version.equals(form.get("version"))) {
            return answer(200, "Version " + version + " is up to date.");
        }
        return answer(426, "Version " + version + " is out. Please update the app to go on.");
    }

    private String login(Map<String, String> form) {
        if (!signed(form, MD5_SALT, "phone", "password", "ip_address", "device_type", "connection_time")) {
            return unsigned();
        }
        Member member = find(m -> m.phone.equals(form.get("phone")) && m.password.equals(form.get("password")));
        if (member == null) {
            return answer(401, "Wrong phone number or password.");
        }
        return answer(200, "Login successful.", member);
    }

    private String register(Map<String, String> form) {
        if (!signed(form, API_SECRET, "phone_num", "password", "confirm_password", "user_email", "ip_address",
                "device_type", "connection_time")) {
            return unsigned();
        }
        Member member = register(form.get("phone_num"), form.get("password"), form.get("user_email"));
        if (member == null) {
            return answer(409, "The phone number " + form.get("phone_num") + " is already registered.");
        }
        return answer(200, "Registration successful.", member);
    }

    /** Stores a new member, or returns null when the phone number is already registered. */
    public synchronized Member register(String phone, String password, String email) {
        if (find(m -> m.phone.equals(phone)) != null) {
            return null;
        }
        int idn = members.size() + 1;
        Member member = new Member(idn, "LP" + phone + ",M" + idn, phone, password, email == null ? "" : email);
        members.add(member);
        return member;
    }

    private String memberDetail(Map<String, String> form) {
        if (!signed(form, API_SECRET, "member", "connection_time")) {
            return unsigned();
        }
        Member member = find(m -> String.valueOf(m.idn).equals(form.get("member")));
        if (member != null) {
            return answer(200, "OK", member);
        }
        return answer(404, "Member " + form.get("member") + " not found.");
    }

    private String forgotPassword(Map<String, String> form) {
        if (!signed(form, API_SECRET, "phone", "connection_time")) {
            return unsigned();
        }
        Member member = find(m -> m.phone.equals(form.get("phone")));
        if (member == null) {
            return answer(404, "The phone number " + form.get("phone") + " is not registered.");
        }
        System.out.println("SMS to " + member.phone + ": your password is " + member.password);
        return answer(200, "Your password has been sent by SMS to " + member.phone + ".");
    }

    private synchronized Member find(Predicate<Member> match) {
        for (Member member : members) {
            if (match.test(member)) {
                return member;
            }
        }
        return null;
    }

    private static boolean signed(Map<String, String> form, String salt, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            text.append(form.getOrDefault(field, ""));
        }
        return md5(text.append(salt).toString()).equals(form.get("encrypt_md5"));
    }

    private static String unsigned() {
        return answer(403, "The request's signature does not match.");
    }

    private static String answer(int code, String msg, Member... data) {
        StringBuilder json = new StringBuilder("{\"response_code\":" + code + ",\"response_msg\":" + quote(msg)
                + ",\"response_data\":[");
        for (int i = 0; i < data.length; i++) {
            json.append(i > 0 ? "," : "").append(data[i].toJson());
        }
        return json.append("]}").toString();
    }

    private void handle(String path, Function<Map<String, String>, String> handler) {
        server.createContext(path, exchange -> {
            byte[] body = handler.apply(form(exchange)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // A field sent more than once reads as its values joined by commas, as form servers give it.
                form.merge(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1), (a, b) -> a + "," + b);
            }
        }
        return form;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
