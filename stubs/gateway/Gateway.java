/*
 * Stand-in for the two servers the MIDlet talks to, which cannot be had here: the web SMS gateway at
 * StealthMSlite.URLPrefix and the e2s.org.ua sender (POST to http://sender.e2s.org.ua/1021/). Both are SMS and
 * billing services; this is a plain HTTP server on the JDK's com.sun.net.httpserver that answers as SmsSender and
 * ServiceRequestThread parse, for one gateway account and one e2s account, and prints each message it takes.
 * The MIDlet reaches it through the JVM's proxy properties: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 *
 * Usage: java gateway.Gateway PORT ID PASSWORD E2S_USER E2S_PASSWORD [BALANCE]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class Gateway {

    /** The sending methods it offers: name;characters in latin;characters in cyrillic. */
    private static final String[] METHODS = { "sms777;160;70", "sms555;140;60" };
    private static final String UPDATE_CODE = "0000001";

    private final String id, password, e2sUser, e2sPassword;
    private final PrintStream log;
    private int balance;
    private int takenToday;
    private LocalDate today = LocalDate.now();

    public Gateway(String id, String password, String e2sUser, String e2sPassword, int balance, PrintStream log) {
        this.id = id;
        this.password = password;
        this.e2sUser = e2sUser;
        this.e2sPassword = e2sPassword;
        this.balance = balance;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("Usage: java gateway.Gateway PORT ID PASSWORD E2S_USER E2S_PASSWORD [BALANCE]");
            System.exit(2);
        }
        int balance = args.length > 5 ? Integer.parseInt(args[5]) : 100;
        new Gateway(args[1], args[2], args[3], args[4], balance, System.out).start(Integer.parseInt(args[0]));
        System.out.println("Gateway stand-in on port " + args[0]);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/1021/", exchange -> answer(exchange, e2s(exchange)));
        server.createContext("/", exchange -> answer(exchange, gateway(query(exchange.getRequestURI().getRawQuery()))));
        server.start();
        return server;
    }

    private synchronized String gateway(Map<String, String> q) {
        if (!today.equals(LocalDate.now())) {
            today = LocalDate.now();
            takenToday = 0;
        }
        String action = q.getOrDefault("action", "");
        boolean account = id.equals(q.get("id")) && password.equals(q.get("log"));
        switch (action) {
            case "getmethods":
                StringBuilder answer = new StringBuilder("count=" + METHODS.length);
                for (int i = 0; i < METHODS.length; i++) answer.append('&').append(i).append('=').append(METHODS[i]);
                return answer.append("&update=").append(UPDATE_CODE).toString();
            case "send":
                if (!account) return "?\nsent=0&res=Невірний ID або пароль";
                int method;
                try {
                    method = Integer.parseInt(q.get("met"));
                } catch (NumberFormatException e) {
                    method = -1;
                }
                if (method < 0 || method >= METHODS.length) return "?\nsent=0&res=Невідомий метод";
                if (balance <= 0) return "?\nsent=0&res=Недостатньо коштів";
                balance--;
                takenToday++;
                // The message is only printed to the log and no SMS is delivered, while the real
                // gateway this stub imitates sends it to the number.
                log.println("SMS to " + q.get("number") + " (" + METHODS[method].split(";")[0] + ", back to "
                        + q.get("from") + ", translit " + q.get("lat") + "):\n" + q.get("msg"));
                return "?\nsent=1&res=Повідомлення прийнято&money=" + balance + "&tsent=" + takenToday;
            case "getlimits":
                return "?\nСьогодні відправлено " + takenToday + " SMS";
            case "getmoney":
                return account ? "?\nmoney=" + balance : "?\nres=Невірний ID або пароль";
            default:
                return "?\nres=Невідома дія";
        }
    }

    /** e2s.org.ua: each field is base64 of DataOutputStream.writeUTF bytes; rcpt is phone!AUTO!lat!auto!name!size!size!charset; */
    private synchronized String e2s(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) body.write(buffer, 0, n);
        for (String pair : new String(body.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            byte[] utf = Base64.getDecoder().decode(pair.substring(eq + 1));
            fields.put(pair.substring(0, eq), new DataInputStream(new ByteArrayInputStream(utf)).readUTF());
        }
        if (!e2sUser.equals(fields.get("user"))) return "login";
        if (!e2sPassword.equals(fields.get("pass"))) return "wrong";
        String[] rcpt = fields.getOrDefault("rcpt", "").split("!");
        String text = fields.getOrDefault("mess", "");
        int size = Integer.parseInt(rcpt[5]);
        int pages = Math.max(1, (text.length() + size - 1) / size);
        log.println("e2s SMS to " + rcpt[0] + " (from " + rcpt[4] + ", translit " + rcpt[2] + ", " + pages + " x " + size + "):\n" + text);
        return "ok " + pages;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
