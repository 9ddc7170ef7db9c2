// Stand-in for the app's server, https://i.appserver.example, which can't be had here: TLS on this
// machine's port 443 with the build's target/server.p12, the accounts of stubs/accounts.txt.
//   POST /api/token  user_id, token, device_id -> {"status":..,"msg":..,"url":<the user's page>}
//   POST /api/login  mobile_no, password -> {"status":..,"msg":..,"user_id":N}
//   any other GET    a plain HTML page naming its path
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class AppServer {
    static final String HOST = "https://i.appserver.example";
    record Account(int id, String mobileNo, String password) {}

    static final List<Account> accounts = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !line.startsWith("#")) accounts.add(new Account(Integer.parseInt(f[0]), f[1], f[2]));
        }
        char[] pass = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/server.p12"))) { keyStore.load(in, pass); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AppServer::handle);
        server.start();
        System.out.println("Stand-in server on " + HOST + " (127.0.0.1:443), " + accounts.size() + " accounts");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/api/token")) {
            Account account = find(form(exchange).get("user_id"), null);
            send(exchange, 200, "application/json", account == null
                    ? "{\"status\":false,\"msg\":\"Please login\"}"
                    : "{\"status\":true,\"msg\":\"Success\",\"url\":\"" + HOST + "/user/" + account.id() + "\"}");
        } else if (method.equals("POST") && path.equals("/api/login")) {
            Map<String, String> form = form(exchange);
            Account account = find(null, form.get("mobile_no"));
            send(exchange, 200, "application/json", account == null || !account.password().equals(form.get("password"))
                    ? "{\"status\":false,\"msg\":\"Invalid mobile number or password\"}"
                    : "{\"status\":true,\"msg\":\"Login successful\",\"user_id\":" + account.id() + "}");
        } else if (method.equals("GET")) {
            send(exchange, 200, "text/html", "<html><body><h1>" + path.replace("<", "&lt;") + "</h1></body></html>");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    static Account find(String id, String mobileNo) {
        for (Account a : accounts) {
            if (String.valueOf(a.id()).equals(id) || a.mobileNo().equals(mobileNo)) return a;
        }
        return null;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
