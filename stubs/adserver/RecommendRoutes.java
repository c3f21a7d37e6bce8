/*
 * Part of the stand-in ad server (see AdServer.java; not the real service): the recommend
 * endpoints (L-1 install regist, L-5/L-5N click regist, L-6/L-6U start app, L-11/L-11U unread
 * count, L-12/L-12U read regist, L-13/L-13U display info, L-14/L-14U native ad data, L-15/L-15U
 * native ad layout, L-16 movie end), answered from the server's app list and state. A known
 * endpoint needs the udid, its unknown (U/N) pair must get none. Read marks (L-12) lower the unread
 * count until AdServer.reset().
 */
package adserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecommendRoutes {

    private RecommendRoutes() {
    }

    public static void register(final AdServer server) {
        server.route("/ad/external/app/install/regist.php", req -> {                    // L-1
            if (empty(req.param("appli_id")) || empty(req.param("udid"))) return paramError();
            server.marks("recommend_installs").add(req.param("appli_id") + ":" + req.param("udid"));
            return AdServer.ok();
        });

        pair(server, "/ad/external/click/regist.php", "/ad/unknown/click.php", req -> {  // L-5, L-5N
            JSONObject app = app(server, req.param("ad_appli_id"));
            return app == null ? paramError() : AdServer.ok().put("url", app.optString("url"));
        });
        pair(server, "/ad/external/app/start.php", "/ad/unknown/launch.php", req ->      // L-6, L-6U
                app(server, req.param("ad_appli_id")) == null ? paramError() : AdServer.ok());

        pair(server, "/ad/external/app/read/checkAllRead.php", "/ad/unknown/dummyCheckAllRead.php", req ->  // L-11
                AdServer.ok().put("unread_count", unread(server)));
        pair(server, "/ad/external/app/read/regist.php", "/ad/unknown/dummyReadRegist.php", req -> {      // L-12
            if (empty(req.param("own_ad_id")) || app(server, req.param("ad_appli_id")) == null) return paramError();
            server.marks("read").add(req.param("ad_appli_id"));
            return AdServer.ok();
        });
        pair(server, "/ad/external/app/preInfoForDisplay.php", "/ad/unknown/preInfoForDisplay.php", req -> // L-13
                AdServer.ok().put("info", server.statusInfo(true)).put("unread_count", unread(server)));

        pair(server, "/ad/external/app/allAdDataForDisplay.php", "/ad/unknown/allAdDataForDisplay.php", req -> { // L-14
            JSONArray apps = server.apps();
            JSONArray list = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                list.put(new JSONObject(app.toString())
                        .put("spot_id", "spot-" + app.getString("appli_id"))
                        .put("cool_time", Integer.parseInt(String.valueOf(server.get("cool_time", 600)))));
            }
            return AdServer.ok().put("list", list);
        });
        pair(server, "/ad/external/layout/index.php", "/ad/unknown/layout.php", req ->   // L-15
                AdServer.ok().put("layout", "<div class=\"native-ad\"><img src=\"{icon}\"><p>{name}</p></div>"));

        server.route("/ad/external/movie/end.php", req ->                                 // L-16
                empty(req.param("appli_id")) ? paramError() : AdServer.ok());
    }

    /** The known path (needs the udid) and its unknown pair (must get none) with one answer. */
    private static void pair(AdServer server, String known, String unknown, AdServer.Route route) {
        server.route(known, req -> empty(req.param("udid")) ? paramError() : route.handle(req));
        server.route(unknown, req -> empty(req.param("udid")) ? route.handle(req) : paramError());
    }

    /** The app entry of the list with that appli_id, or null. */
    private static JSONObject app(AdServer server, String appliId) throws Exception {
        JSONArray apps = server.apps();
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("appli_id").equals(appliId)) return apps.getJSONObject(i);
        }
        return null;
    }

    /** Listed apps not yet marked read (L-12). */
    private static int unread(AdServer server) throws Exception {
        JSONArray apps = server.apps();
        int count = 0;
        for (int i = 0; i < apps.length(); i++) {
            if (!server.marks("read").contains(apps.getJSONObject(i).getString("appli_id"))) count++;
        }
        return count;
    }

    private static JSONObject paramError() {
        return AdServer.error(AdServer.PARAMETER_ERROR, "parameter_error");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
