/*
 * A plain stand-in for the app's HTTPS server, which cannot be had here. It answers the API that
 * Global's URLs name (api.php?action=logo, register, verify, otp, login) from each request and its
 * own accounts in memory, and serves logo.png. An SMS is a line "SMS to <mobile>: <code>" on
 * standard output; the last code sent to a mobile is its OTP and its login PIN.
 *
 * Run from the project's root: java stubs/AppServer.java [port]   (default 8443, on 127.0.0.1,
 * with the self-signed certificate for localhost in stubs/localhost.p12, password "changeit").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    static class Account {
        final int aid;
        String code;
        boolean verified;

        Account(int aid) {
            this.aid = aid;
        }
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api.php", exchange -> {
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            String body = answer(query(exchange.getRequestURI().getRawQuery()), base);
            send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/logo.png", exchange ->
                send(exchange, "image/png", Files.readAllBytes(Path.of("stubs/logo.png"))));
        server.start();
        System.out.println("AppServer on https://localhost:" + port + "/");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static synchronized String answer(Map<String, String> q, String base) {
        String mobile = q.getOrDefault("mobile", "");
        Account account = accounts.get(mobile);
        switch (q.getOrDefault("action", "")) {
            case "logo":
                return json("1", "Logo", ",\"logo\":" + quote(base + "logo.png"));
            case "register":
                if (account == null) {
                    account = new Account(accounts.size() + 1);
                    accounts.put(mobile, account);
                    sms(mobile, account);
                    return json("1", "Registered. OTP sent to " + mobile, "");
                }
                if (!account.verified) {
                    sms(mobile, account);
                    return json("3", "OTP sent again to " + mobile, "");
                }
                return json("0", "Mobile No. already registered", "");
            case "verify":
                if (account != null && account.code.equals(q.get("otp"))) {
                    account.verified = true;
                    return json("1", "Mobile No. verified. Log in with the OTP", "");
                }
                return json("0", "Wrong OTP", "");
            case "otp":
                if (account == null) {
                    return json("0", "Mobile No. not registered", "");
                }
                sms(mobile, account);
                return json("1", "OTP sent to " + mobile, "");
            case "login":
                if (account != null && account.verified && account.code.equals(q.get("pswd"))) {
                    return json("1", "Welcome", ",\"data\":{\"aid\":\"" + account.aid + "\"}");
                }
                return json("0", "Wrong Mobile No. or PIN", "");
            default:
                return json("0", "Unknown action", "");
        }
    }

    static void sms(String mobile, Account account) {
        account.code = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("SMS to " + mobile + ": " + account.code);
    }

    static String json(String status, String message, String more) {
        return "{\"status\":\"" + status + "\",\"message\":" + quote(message) + more + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
