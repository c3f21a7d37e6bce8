/*
 * Part of the stand-in ad server (see AdServer.java; not the real service): the analysis endpoints
 * (AN-1/AN-1U action posts, AN-2/AN-2U own-ad list regist, AN-3/AN-3U own-ad click regist, AN-5 sync
 * URL, AN-7 sync status) and the sync page that AN-5's URL points at. Every request is recorded by
 * AdServer; a visit of the sync page counts as the browser sync for that app and udid.
 */
package adserver;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AnalysisRoutes {

    static final String SYNC_PAGE = "/analysis/sync.html";

    private AnalysisRoutes() {
    }

    public static void register(final AdServer server) {
        // AN-1 knows the user by udid; AN-1U (limited tracking, no udid) must not get one.
        server.route("/analysis/regist.php", req -> action(req, true));                 // AN-1
        server.route("/analysis/unknown/regist.php", req -> action(req, false));        // AN-1U

        AdServer.Route ownAd = req -> empty(req.param("appli_id")) || empty(req.param("app_id"))
                ? AdServer.error(AdServer.PARAMETER_ERROR, "parameter_error") : AdServer.ok();
        server.route("/analysis/list/regist.php", ownAd);                               // AN-2
        server.route("/analysis/unknown/listRegist.php", ownAd);                        // AN-2U
        server.route("/analysis/click/regist.php", ownAd);                              // AN-3
        server.route("/analysis/unknown/clickRegist.php", ownAd);                       // AN-3U

        server.route("/analysis/app/getSyncUrl.php", req -> {                           // AN-5
            if (empty(req.param("appli_id")) || empty(req.param("udid"))) {
                return AdServer.error(AdServer.PARAMETER_ERROR, "parameter_error");
            }
            return AdServer.ok().put("url", server.baseUrl() + SYNC_PAGE
                    + "?appli_id=" + enc(req.param("appli_id")) + "&udid=" + enc(req.param("udid")));
        });
        server.route("/analysis/app/getSyncStatus.php", req -> {                        // AN-7
            if (empty(req.param("appli_id")) || empty(req.param("udid"))) {
                return AdServer.error(AdServer.PARAMETER_ERROR, "parameter_error");
            }
            int synced = 0;
            for (Map<String, String> visit : server.requests(SYNC_PAGE)) {
                if (req.param("appli_id").equals(visit.get("appli_id")) && req.param("udid").equals(visit.get("udid"))) {
                    synced = 1;
                }
            }
            return AdServer.ok().put("sync_status", synced);
        });
        server.page(SYNC_PAGE);
    }

    private static JSONObject action(AdServer.Request req, boolean known) throws Exception {
        if (empty(req.param("action_type")) || empty(req.param("appli_id")) || known == empty(req.param("udid"))) {
            return AdServer.error(AdServer.PARAMETER_ERROR, "parameter_error");
        }
        // Install after click (25) needs the click it reports.
        if ("25".equals(req.param("action_type")) && (empty(req.param("click_id")) || empty(req.param("appli_id_to")))) {
            return AdServer.error(AdServer.PARAMETER_ERROR, "parameter_error");
        }
        return AdServer.ok();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
