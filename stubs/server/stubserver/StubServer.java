package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the book, account and social server, which can't be had: a small working server
 * on the JDK's com.sun.net.httpserver. Replies are computed from the seed data in
 * stubs/server/data (see Store) and from what clients post while it runs.
 * The app reaches it through the system property {@code yuexinba.server} (the base URL that
 * {@link #start(int)} returns); app endpoints live under {@code <base>interface/}.
 */
public class StubServer {

    /** One endpoint. */
    public interface Handler {
        void handle(Req req, Resp resp) throws IOException;
    }

    /** The areas; each registers its routes. Adding an area is adding its register here. */
    static final List<Runnable> AREAS = List.of(
            ShellApi::register,
            StoreApi::register,
            AccountApi::register,
            ReaderApi::register, ChatApi::register, SocialApi::register);

    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    private static HttpServer server;
    private static String base;

    /** Registers a handler for a path relative to the base ("interface/get_book_info.php"); a path ending in "/" is a prefix. */
    public static void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    /** Starts the server on port (0 = any free port) and returns its base URL http://localhost:port/. */
    public static synchronized String start(int port) {
        if (server != null) {
            return base;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot listen on port " + port, e);
        }
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        ROUTES.clear();
        Store.load(base);
        routeStaticFiles();
        for (Runnable area : AREAS) {
            area.run();
        }
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            base = null;
        }
    }

    /** The base URL while running. */
    public static String base() {
        return base;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        System.out.println(start(port));
        Thread.currentThread().join();
    }

    /** covers/<name>.png from the data, uploads/<name> posted by clients, books/<id>/<id>_<n>.txt as GBK; all with Range. */
    private static void routeStaticFiles() {
        route("covers/", (req, resp) -> {
            byte[] png = Store.dataFile("covers", req.path.substring("covers/".length()));
            if (png == null) {
                resp.status(404).text("no such cover", StandardCharsets.UTF_8);
            } else {
                resp.ranged("image/png", png);
            }
        });
        route("uploads/", (req, resp) -> {
            byte[] file = Store.uploads.get(req.path.substring("uploads/".length()));
            if (file == null) {
                resp.status(404).text("no such upload", StandardCharsets.UTF_8);
            } else {
                resp.ranged(req.path.endsWith(".txt") ? "text/plain" : "application/octet-stream", file);
            }
        });
        route("books/", (req, resp) -> {
            String[] parts = req.path.substring("books/".length()).split("/");
            Store.Book b = parts.length == 2 ? Store.books.get(parts[0]) : null;
            int n = -1;
            if (b != null && parts[1].startsWith(b.id + "_") && parts[1].endsWith(".txt")) {
                try {
                    n = Integer.parseInt(parts[1].substring(b.id.length() + 1, parts[1].length() - 4));
                } catch (NumberFormatException e) {
                    n = -1;
                }
            }
            if (n < 1 || n > b.txts.size()) {
                resp.status(404).text("no such book file", StandardCharsets.UTF_8);
            } else {
                resp.ranged("text/plain; charset=GBK", b.txts.get(n - 1).getBytes(Store.GBK));
            }
        });
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Resp resp = new Resp(ex);
        try {
            String path = ex.getRequestURI().getRawPath().substring(1);
            Handler handler = ROUTES.get(path);
            if (handler == null) {
                String best = null;
                for (String p : ROUTES.keySet()) {
                    if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
                        best = p;
                    }
                }
                if (best != null) {
                    handler = ROUTES.get(best);
                }
            }
            if (handler == null) {
                resp.status(404).text("not found: " + path, StandardCharsets.UTF_8);
                return;
            }
            Req req = new Req(ex, path);
            synchronized (Store.class) {
                handler.handle(req, resp);
            }
            if (!resp.sent) {
                resp.json(Json.obj("errCode", 0));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (!resp.sent) {
                resp.json(Json.obj("errCode", -1, "errMsg", String.valueOf(e)));
            }
        } finally {
            ex.close();
        }
    }

    /** A request: query, urlencoded form and multipart fields, uploaded files, headers. */
    public static class Req {
        public final String method;
        public final String path;
        public final String rawQuery;
        public final Map<String, String> params = new HashMap<>();
        /** The urlencoded form fields of the body alone. */
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        /** File part name → the file name it carried. */
        public final Map<String, String> fileNames = new HashMap<>();
        public final List<String> textFieldOrder = new ArrayList<>();
        private final HttpExchange ex;

        Req(HttpExchange ex, String path) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            this.rawQuery = ex.getRequestURI().getRawQuery();
            parseUrlEncoded(rawQuery, params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type);
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
                params.putAll(form);
            }
        }

        /** A field of the posted form alone, as a password is taken, or "" when absent. */
        public String formField(String name) {
            String v = form.get(name);
            return v == null ? "" : v.trim();
        }

        /** A parameter from the form or the query, or "" when absent. */
        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        public int i(String name, int def) {
            try {
                return Integer.parseInt(p(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /**
         * The value sent beside an uploaded file (UploadUtil's third argument): a text field named
         * account, uin, id or bookid, else the first text field, else the file part's own name.
         */
        public String uploadValue() {
            for (String k : new String[] {"account", "uin", "id", "bookid"}) {
                if (!p(k).isEmpty() && textFieldOrder.contains(k)) {
                    return p(k);
                }
            }
            if (!textFieldOrder.isEmpty()) {
                return p(textFieldOrder.get(0));
            }
            for (String name : files.keySet()) {
                if (!name.equalsIgnoreCase("file") && !name.equalsIgnoreCase("uploadfile")) {
                    return name;
                }
            }
            return p("account");
        }

        /** The first uploaded file, or null. */
        public byte[] file() {
            return files.isEmpty() ? null : files.values().iterator().next();
        }

        public String fileName() {
            return files.isEmpty() ? "" : fileNames.get(files.keySet().iterator().next());
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        private static void parseUrlEncoded(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(decode(k), decode(v));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(byte[] body, String type) {
            int b = type.indexOf("boundary=");
            if (b < 0) {
                return;
            }
            String boundary = type.substring(b + 9).replace("\"", "");
            int semi = boundary.indexOf(';');
            if (semi >= 0) {
                boundary = boundary.substring(0, semi);
            }
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataStart = headEnd + 4;
                int dataEnd = Math.max(dataStart, next - 2);
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String name = headerParam(head, "name");
                String fileName = headerParam(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, data);
                        fileNames.put(name, fileName);
                    } else {
                        params.put(name, new String(data, StandardCharsets.UTF_8));
                        textFieldOrder.add(name);
                    }
                }
                pos = next;
            }
        }

        private static String headerParam(String head, String key) {
            int at = head.indexOf("; " + key + "=\"");
            if (at < 0) {
                at = head.indexOf(";" + key + "=\"");
                if (at < 0) {
                    return null;
                }
                at += 1;
            } else {
                at += 2;
            }
            int from = at + key.length() + 2;
            int to = head.indexOf('"', from);
            return to < 0 ? null : head.substring(from, to);
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** The reply: JSON, text in a charset, or bytes (with HTTP Range). */
    public static class Resp {
        private final HttpExchange ex;
        private int status = 200;
        boolean sent;

        Resp(HttpExchange ex) {
            this.ex = ex;
        }

        public Resp status(int code) {
            status = code;
            return this;
        }

        public void json(Object value) throws IOException {
            send("application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public void text(String s, Charset cs) throws IOException {
            send("text/plain; charset=" + cs.name(), s.getBytes(cs));
        }

        public void html(String s) throws IOException {
            send("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        public void send(String contentType, byte[] body) throws IOException {
            sent = true;
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }

        /** Sends bytes honouring a "Range: bytes=N-[M]" header (206 with Content-Range). */
        public void ranged(String contentType, byte[] body) throws IOException {
            String range = ex.getRequestHeaders().getFirst("Range");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.trim().toLowerCase().startsWith("bytes=")) {
                String spec = range.trim().substring(6);
                int dash = spec.indexOf('-');
                try {
                    long from = Long.parseLong(spec.substring(0, dash).trim());
                    String endStr = spec.substring(dash + 1).trim();
                    long to = endStr.isEmpty() ? body.length - 1 : Math.min(Long.parseLong(endStr), body.length - 1);
                    if (from >= body.length || from > to) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                        status(416).send(contentType, new byte[0]);
                        return;
                    }
                    byte[] part = new byte[(int) (to - from + 1)];
                    System.arraycopy(body, (int) from, part, 0, part.length);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    status(206).send(contentType, part);
                    return;
                } catch (RuntimeException e) {
                    // not a range we understand: send it all
                }
            }
            send(contentType, body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
