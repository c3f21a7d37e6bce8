/*
 * Holds SDK-wide constants: the server environments with their base URLs, the ad models with the
 * number and text they send, a vertical alignment and a banner display flag. Callers take a base
 * URL from Environment.getURL, which lets one system property override every environment's base
 * URL at once.
 */
package jp.valdelix.sdk.common;

/**
 * SDK共通の定数
 */
public class ValdelixConsts {

    /** Java system property that replaces every environment's base URL (the stand-in server). */
    public static final String SERVER_URL_PROPERTY = "valdelix.server.url";

    /**
     * 接続先環境
     */
    public enum Environment {
        RELEASE("https://api.example.invalid"),
        STAGING("https://stg.example.invalid"),
        DEVELOP("https://dev.example.invalid"),
        SANDBOX("https://sandbox.example.invalid");

        private final String url;

        Environment(String url) {
            this.url = url;
        }

        /**
         * Base URL without a trailing slash. The system property valdelix.server.url, when set,
         * replaces it for every environment.
         */
        public String getURL() {
            // The property is read on every call and never cached, so setting or clearing it
            // affects the next URL that is built. An empty property value is returned as it is.
            String override = System.getProperty(SERVER_URL_PROPERTY);
            if (override != null) {
                return override;
            }
            return url;
        }
    }

    /**
     * 広告モデル. getValue() keys the banner status caches; getAdModelString() is the ad_model
     * parameter.
     */
    public enum AdModel {
        /**
         * The numbers 1 to 3 are distinct, so each model gets its own cache key through getValue.
         */
        LIST(1, "list"),
        REWARDVIEW(2, "rewardview"),
        INTERSTITIAL(3, "interstitial");

        private final int value;
        private final String adModelString;

        AdModel(int value, String adModelString) {
            this.value = value;
            this.adModelString = adModelString;
        }

        public int getValue() {
            return value;
        }

        public String getAdModelString() {
            return adModelString;
        }
    }

    /**
     * 縦方向の配置
     */
    public enum AdVerticalAlign {
        TOP,
        MIDDLE
    }

    /**
     * バナー表示フラグ
     */
    public enum BannerDisplayFlg {
        /**
         * Only the off value exists here, and getValue reports 0 for it.
         */
        BANNER_DISPLAY_OFF(0);

        private final int value;

        BannerDisplayFlg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
