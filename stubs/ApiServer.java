/*
 * Stand-in for the app's API server, which can't be had here. It answers the bindDevice POST as
 * the app expects: it recomputes the token over the fields it received (sorted by key, joined as
 * key=value with &, MD5 in lowercase hex), records the phone and cid of each device it binds and
 * replies {"code":0,...}; a wrong appKey or token gets a non-zero code and a message.
 * Start it with: java stubs/ApiServer.java [port] [appKey] (defaults: 8765, the app's YOUR_APP_KEY)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    /** cid → phone of each device bound */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    private final String appKey;
    private final HttpServer server;

    public ApiServer(int port, String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bindDevice", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = bindDevice(read(exchange.getRequestBody())).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String bindDevice(String body) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        String token = fields.remove("token");
        if (!appKey.equals(fields.get("appKey"))) {
            return "{\"code\":1,\"message\":\"unknown appKey\"}";
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(signed.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
        }
        if (!md5(signed.toString()).equals(token)) {
            return "{\"code\":2,\"message\":\"bad token\"}";
        }
        devices.put(fields.get("cid"), fields.get("phone"));
        return "{\"code\":0,\"message\":\"ok\"}";
    }

    private static String md5(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String appKey = args.length > 1 ? args[1] : "YOUR_APP_KEY";
        new ApiServer(port, appKey);
        System.out.println("API server stand-in on http://127.0.0.1:" + port + " serving appKey " + appKey);
    }
}
