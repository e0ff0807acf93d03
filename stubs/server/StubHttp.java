/*
 * Stand-in plumbing shared by the stub servers (the forum server and the games/apps server, which
 * can't be had here): a JDK HTTP server on the loopback address, request parameters from the query,
 * a url-encoded form or a multipart body, cookies, and answers in UTF-8: HTTP 200, or 404 for a missing file.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Runs a JDK HttpServer on the loopback address with a four-thread pool and hands every request to
 * the subclass's handle as a Call, closing the exchange afterwards. An exception from handle gives
 * a 500 with no body. Before handle runs, Call collects query parameters and cookies, then reads
 * either a multipart body (file parts go into files, other parts into params) or a url-encoded
 * body into params. Because the body is read after the query, a body parameter replaces a query
 * parameter of the same name.
 */
public abstract class StubHttp {
    protected static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private HttpServer server;

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", exchange -> {
            try {
                handle(new Call(exchange));
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value of the app's server setting. */
    public String authority() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void handle(Call call) throws IOException;

    /** Reads the seed data file that ships beside the stubs. */
    static JsonObject seed() {
        InputStream in = StubHttp.class.getResourceAsStream("/server/seed.json");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** One uploaded file of a multipart body. */
    public static class Upload {
        public String fileName;
        public byte[] data;
    }

    /** One request and its answer. */
    public static class Call {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        public final Map<String, String> cookies = new HashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String pair : header.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        public String get(String name) {
            return params.get(name);
        }

        public String get(String name, String def) {
            String value = params.get(name);
            return value == null || value.isEmpty() || "null".equals(value) ? def : value;
        }

        public int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name, String.valueOf(def)).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public long getLong(String name, long def) {
            try {
                return Long.parseLong(get(name, String.valueOf(def)).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public void setCookie(String name, String value) {
            exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
        }

        public void json(Object body) throws IOException {
            send("application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        public void html(String body) throws IOException {
            send("text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public void notFound() throws IOException {
            exchange.sendResponseHeaders(404, -1);
        }

        public void send(String contentType, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }

        private static void parseQuery(String query, Map<String, String> into) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (name == null) continue;
                byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fileName != null) {
                    Upload upload = new Upload();
                    upload.fileName = fileName;
                    upload.data = data;
                    files.put(name, upload);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String headers, String name) {
            int at = headers.indexOf(" " + name + "=\"");
            if (at < 0) at = headers.indexOf(";" + name + "=\"");
            if (at < 0) return null;
            int start = at + name.length() + 3;
            return headers.substring(start, headers.indexOf('"', start));
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
