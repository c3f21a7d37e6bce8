/*
 * Stand-in for the ad SDK's ad server (the service behind ValdelixApiUrl), for the tests and the
 * example app. It is not the real service: a small HTTP server of the JDK bound to 127.0.0.1 on a
 * free port, answering the endpoint paths the SDK calls with the fields the SDK reads. It keeps the
 * little state the flows need (a login per session cookie, registered installs, reported installed
 * apps, read marks, the recorded requests) and takes its app list and default ad statuses from the
 * data file /adserver/apps.json beside it. It checks no signature.
 *
 * Point the SDK at it with the Java system property valdelix.server.url = server.baseUrl().
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServer {

    /** Answers one JSON path. */
    public interface Route {
        JSONObject handle(Request req) throws Exception;
    }

    /** Error code the stand-in gives for a missing required parameter (kind "parameter_error"). */
    public static final String PARAMETER_ERROR = "202400900";

    private static AdServer sharedInstance;

    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Set<String> pages = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Map<String, String>>> recorded = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> marks = new ConcurrentHashMap<>();
    private final Map<String, Object> overrides = Collections.synchronizedMap(new HashMap<>());

    private AdServer() throws IOException {
        data = loadData();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "adserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        registerRoutes();
        AnalysisRoutes.register(this);
        RecommendRoutes.register(this);
        http.start();
    }

    /** Starts a new server on 127.0.0.1 (free port). */
    public static AdServer start() {
        try {
            return new AdServer();
        } catch (IOException e) {
            throw new IllegalStateException("ad server stand-in failed to start", e);
        }
    }

    /** One server per JVM, started on first use. */
    public static synchronized AdServer shared() {
        if (sharedInstance == null) {
            sharedInstance = start();
        }
        return sharedInstance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void route(String path, Route r) {
        routes.put(path, r);
    }

    /** Serves a plain HTML ad page on this path. */
    public void page(String path) {
        pages.add(path);
    }

    public static JSONObject ok() {
        try {
            return new JSONObject().put("status", true).put("error_code", "100000000");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject error(String code, String kind) {
        try {
            return new JSONObject().put("status", false).put("error_code", code).put("kind", kind);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parameter maps received on a path, oldest first. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> l = recorded.get(path);
        if (l == null) return new ArrayList<>();
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    /** Clears recorded requests, sessions, installs, installed apps, read marks and overrides. */
    public void reset() {
        recorded.clear();
        sessions.clear();
        marks.clear();
        overrides.clear();
    }

    /** Sets an override read by the routes (a null value is kept: it means "omit" where a route says so). */
    public void set(String key, Object value) {
        overrides.put(key, value);
    }

    /** The override for key, else the data file's default, else dflt. */
    public Object get(String key, Object dflt) {
        synchronized (overrides) {
            if (overrides.containsKey(key)) return overrides.get(key);
        }
        JSONObject defaults = data.optJSONObject("defaults");
        return defaults != null && defaults.has(key) ? defaults.opt(key) : dflt;
    }

    /** A named set of the server's state ("installs", "installed", "read", ...), emptied by reset(). */
    public Set<String> marks(String name) {
        return marks.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet());
    }

    /** The app entries of the data file (a new copy; a url starting with "/" points at this server). */
    public JSONArray apps() {
        try {
            JSONArray src = data.getJSONArray("apps");
            JSONArray out = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject app = new JSONObject(src.getJSONObject(i).toString());
                String url = app.optString("url", "");
                if (url.startsWith("/")) app.put("url", baseUrl() + url);
                out.put(app);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app list in the form the SDK reads: [{"appli_info": {...}}, ...]. */
    public JSONArray appList() throws Exception {
        JSONArray apps = apps();
        JSONArray list = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            list.put(new JSONObject().put("appli_info", apps.getJSONObject(i)));
        }
        return list;
    }

    /** info {status, expire}, as strings or as ints. */
    public JSONObject statusInfo(boolean asStrings) throws Exception {
        int status = Integer.parseInt(String.valueOf(get("ad_status", 1)));
        int expire = Integer.parseInt(String.valueOf(get("expire", 300)));
        return asStrings
                ? new JSONObject().put("status", String.valueOf(status)).put("expire", String.valueOf(expire))
                : new JSONObject().put("status", status).put("expire", expire);
    }

    // ---- the routes of the common, login and reward endpoints ----

    private void registerRoutes() {
        Route login = req -> {
            if (Boolean.TRUE.equals(get("login_fail", false))) return error("202403001", "authorization");
            if (empty(req.param("udid"))) return error(PARAMETER_ERROR, "parameter_error");
            if (req.path().startsWith("/reward/") && empty(req.param("user_id"))) {
                return error(PARAMETER_ERROR, "parameter_error");
            }
            req.setLoggedIn(true);
            return ok();
        };
        Route loginCheck = req -> ok().put("login_status", req.loggedIn());
        route("/reward/auth/login.php", login);                    // RA-1
        route("/ad/auth/login.php", login);                        // LA-1
        route("/reward/auth/checkLoginStatus.php", loginCheck);    // RA-3
        route("/ad/auth/checkLoginStatus.php", loginCheck);        // LA-2
        route("/ad/unknown/dummyLogin.php", req -> ok());          // LA-1U: no udid, nothing to log in

        route("/app/info/index.php", req -> ok().put("list", appList()));
        route("/app/setting/index.php", req -> ok()
                .put("reward", String.valueOf(get("reward", "1")))
                .put("init", String.valueOf(get("init", "1"))));
        route("/app/env/detail.php", req -> ok()
                .put("env_setting_flg", Integer.parseInt(String.valueOf(get("env_setting_flg", 0))))
                .put("env", Integer.parseInt(String.valueOf(get("env", 0)))));
        route("/destination/regist.php", req -> {                                             // D-1
            if (empty(req.param("udid")) || empty(req.param("country_code"))) {
                return error(PARAMETER_ERROR, "parameter_error");
            }
            marks("destinations").add(req.param("udid") + ":" + req.param("country_code"));
            return ok();
        });

        route("/reward/app/install/regist.php", req -> {
            // An empty udid (ad tracking limited) is taken; the install is then not tied to one.
            if (empty(req.param("appli_id"))) return error(PARAMETER_ERROR, "parameter_error");
            if (!empty(req.param("udid"))) marks("installs").add(req.param("appli_id") + ":" + req.param("udid"));
            return ok().put("campaign_flg", String.valueOf(get("campaign_flg", "0")));
        });
        Route list = req -> ok().put("list", appList());
        route("/reward/app/appliid/index.php", list);
        route("/reward/app/install/appliid/index.php", list);
        route("/ad/external/adid/index.php", list);                                           // L-7
        route("/reward/app/install/report/regist.php", req -> {
            for (Map.Entry<String, String> e : req.params().entrySet()) {
                if (e.getKey().startsWith("appli_id_list[")) marks("installed").add(e.getValue());
            }
            return ok();
        });
        route("/reward/app/checkAllInstall.php", req ->
                ok().put("all_install_flg", String.valueOf(allInstalled())));
        route("/reward/app/preInfoForDisplay.php", req ->
                ok().put("all_install_flg", allInstalled()).put("info", statusInfo(false)));
        Route bannerStatus = req -> ok().put("info", statusInfo(true));
        route("/reward/banner/detail.php", bannerStatus);
        route("/ad/external/banner/detail.php", bannerStatus);                                // L-4
        route("/ad/unknown/displayStatus.php", bannerStatus);                                 // L-4U

        Route detail = req -> {                                                               // L-3, L-3U
            JSONObject res = ok().put("category_id", String.valueOf(get("category_id", "1")));
            Object country = get("country_code", "JP");
            if (country != null) res.put("country_code", String.valueOf(country));
            if ("1".equals(req.param("add_package_flg"))) res.put("list", appList());
            return res;
        };
        route("/ad/external/detail.php", detail);
        route("/ad/unknown/adInfo.php", detail);

        page("/reward/app/index.php");
        page("/ad/external/index.php");                                                       // L-2
        page("/ad/external/indexUnknown.php");                                                // L-2U
        JSONArray apps = data.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            String url = apps.optJSONObject(i).optString("url", "");
            if (url.startsWith("/")) page(url.replaceAll("\\?.*", ""));
        }
    }

    /** 1 when every app of the list has been reported installed, else 0. */
    private int allInstalled() throws Exception {
        JSONArray apps = apps();
        for (int i = 0; i < apps.length(); i++) {
            if (!marks("installed").contains(apps.getJSONObject(i).getString("appli_id"))) return 0;
        }
        return 1;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            recorded.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(Collections.unmodifiableMap(params));

            String sid = cookie(ex.getRequestHeaders().getFirst("Cookie"), "SID");
            if (sid == null) {
                sid = UUID.randomUUID().toString().replace("-", "");
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
            }
            Map<String, Object> session = sessions.computeIfAbsent(sid, k -> new ConcurrentHashMap<>());

            Object httpStatus = get("http:" + path, null);
            Object answer = get("answer:" + path, null);
            Route route = routes.get(path);
            if (httpStatus != null) {
                send(ex, Integer.parseInt(String.valueOf(httpStatus)), "text/plain", "error");
            } else if (answer != null) {
                send(ex, 200, "application/json", String.valueOf(answer));
            } else if (route != null) {
                JSONObject res = route.handle(new Request(path, params, session));
                send(ex, 200, "application/json", res.toString());
            } else if (pages.contains(path)) {
                send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Ad</title></head>"
                        + "<body><h1>Stand-in ad page</h1><p>" + path.replace("<", "&lt;") + "</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=") && p.length() > name.length() + 1) return p.substring(name.length() + 1);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject loadData() throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream("/adserver/apps.json")) {
            if (in == null) throw new IOException("/adserver/apps.json not on the class path");
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** One request as a route sees it. */
    public static final class Request {
        private final String path;
        private final Map<String, String> params;
        private final Map<String, Object> session;

        Request(String path, Map<String, String> params, Map<String, Object> session) {
            this.path = path;
            this.params = params;
            this.session = session;
        }

        public String path() { return path; }

        /** Query string and form body, merged (the body wins). */
        public String param(String name) { return params.get(name); }

        public Map<String, String> params() { return Collections.unmodifiableMap(params); }

        public boolean loggedIn() { return Boolean.TRUE.equals(session.get("logged_in")); }

        public void setLoggedIn(boolean b) { session.put("logged_in", b); }
    }
}
