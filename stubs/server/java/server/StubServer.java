// Stand-in for the app's server (which cannot be had): a small local HTTP server on
// 127.0.0.1:18080, where the app's endpoint_* and url_* strings point. /api/<name> answers the
// app's form-encoded POSTs (ServerApi), /web/... serves plain HTML pages for the WebViews and
// /img/<name>.png a solid square image made from the name (in-app message images).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT;
    /**
     * System property with the lowest app version the server accepts; an older appVersion is
     * answered with HTTP 426 (the app's forced update). Unset: every version is accepted.
     */
    public static final String MIN_APP_VERSION_PROPERTY = "stubserver.minAppVersion";

    private static StubServer instance;

    private HttpServer server;
    private ExecutorService executor;
    private final ServerApi api = new ServerApi(BASE_URL);

    /**
     * Starts the server on 127.0.0.1:18080 unless it runs already, and returns it. When another
     * class loader of this JVM holds the port already, that server answers.
     */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            StubServer s = new StubServer();
            try {
                s.listen();
            } catch (BindException e) {
                if (!s.answers()) {
                    throw e;
                }
            }
            instance = s;
        }
        return instance;
    }

    /** The running server (started if needed). */
    public static StubServer get() {
        try {
            return start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server listening on " + BASE_URL);
        Thread.currentThread().join();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        server.createContext("/web/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handlePage(exchange);
            }
        });
        server.createContext("/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleImage(exchange);
            }
        });
        server.start();
    }

    /** True when a stub server already answers on the port. */
    private boolean answers() {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(BASE_URL + "/web/").openConnection();
            http.setConnectTimeout(2000);
            http.setReadTimeout(2000);
            boolean ok = http.getResponseCode() == 200;
            http.disconnect();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        int code = 200;
        JSONObject answer;
        try {
            String min = System.getProperty(MIN_APP_VERSION_PROPERTY);
            if (min != null && compareVersions(params.get("appVersion"), min) < 0) {
                throw new ServerApi.Failure(426, null);
            }
            answer = api.handle(name, params);
        } catch (ServerApi.Failure e) {
            code = e.code;
            answer = error(e.errorCode);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            code = 500;
            answer = error(null);
        }
        send(exchange, code, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
    }

    private static JSONObject error(String errorCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "error");
            json.put("errorCode", errorCode != null ? errorCode : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** A plain page; links under its root (the first path part) stay in the app's WebView. */
    private void handlePage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring("/web/".length()).split("/");
        String root = BASE_URL + "/web/" + (parts[0].isEmpty() ? "" : parts[0] + "/");
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        html.append("<meta name=\"viewport\" content=\"width=device-width\"><title>").append(escape(path))
                .append("</title></head><body><h1>").append(escape(path)).append("</h1>");
        if (query.containsKey("userId")) {
            html.append("<p>userId: ").append(escape(query.get("userId"))).append("</p>");
        }
        html.append("<ul><li><a href=\"").append(root).append("detail/\">詳しく見る</a></li>")
                .append("<li><a href=\"").append(root).append("q/\">よくある質問</a></li>")
                .append("<li><a href=\"").append(BASE_URL).append("/web/help/\">ヘルプ</a></li></ul></body></html>");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes("UTF-8"));
    }

    /** /img/<name>.png (also name@2x.png ...): a solid square whose colour comes from the name. */
    private void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        int scale = 1;
        int at = name.lastIndexOf('@');
        if (at >= 0 && at + 1 < name.length() && Character.isDigit(name.charAt(at + 1))) {
            scale = name.charAt(at + 1) - '0';
            name = name.substring(0, at);
        }
        send(exchange, 200, "image/png", png(40 * Math.max(1, scale), name.hashCode() | 0x404040));
    }

    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < size; y++) {
            z.write(0);
            for (int x = 0; x < size; x++) {
                z.write(rgb >> 16);
                z.write(rgb >> 8);
                z.write(rgb);
            }
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(size);
        d.writeInt(size);
        d.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            map.put(key, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "");
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    /** Compares dotted versions ("1.10.2" > "1.9"); a missing or empty version counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            Integer p = i < x.length ? ServerApi.toInt(x[i]) : null;
            Integer q = i < y.length ? ServerApi.toInt(y[i]) : null;
            int c = Integer.compare(p != null ? p : 0, q != null ? q : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
