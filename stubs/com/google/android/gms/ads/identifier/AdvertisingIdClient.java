// Stand-in for the Google advertising-id service client (not rebuilt here): one random id per
// process, ad tracking not limited unless a test sets it with setLimitAdTrackingEnabled.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();
    private static volatile boolean limitAdTrackingEnabled;

    /** Stand-in only: the user's "limit ad tracking" setting, for every later query. */
    public static void setLimitAdTrackingEnabled(boolean limited) {
        limitAdTrackingEnabled = limited;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Never throws and ignores the context; the real call throws IllegalStateException on the
        // main thread and the declared exceptions when Play services are missing or need repair.
        return new Info(ID, limitAdTrackingEnabled);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "Info{id=" + id + ", limitAdTrackingEnabled=" + limitAdTrackingEnabled + "}";
        }
    }
}
