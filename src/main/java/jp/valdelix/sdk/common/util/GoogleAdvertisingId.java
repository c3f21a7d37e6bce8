/*
 * Fetches the advertising ID info from Google Play services on a background thread and keeps it in
 * static volatile fields for later reads. checkIsGooglePlayServiceAvailable must run first. Until
 * its thread finishes, isProcessingAdId is true, isGooglePlayServiceAvailable is false and getAdId
 * returns null or the value from an earlier check, so callers can poll isProcessingAdId to know
 * when results are ready.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.valdelix.sdk.common.ValdelixSettings;

public class GoogleAdvertisingId {

    /**
     * True from the start of a check until its thread finishes; it is also reset after any of the
     * caught failures.
     */
    private static volatile boolean adIdProcessing = false;

    private static volatile boolean isGooglePlayServiceAvailable = false;

    /**
     * Last info fetched successfully; a failed check leaves it as it was, so an older value can
     * remain.
     */
    private static volatile AdvertisingIdClient.Info adIdInfo;

    public static String getAdId() {
        return (adIdInfo == null) ? null : adIdInfo.getId();
    }

    /**
     * Returns false, not an error, when Play services were not found or no info has been fetched.
     */
    public static boolean isLimitAdTrackingEnabled() {

        if (!isGooglePlayServiceAvailable()) {
            return false;
        }

        return (adIdInfo == null) ? false : adIdInfo.isLimitAdTrackingEnabled();
    }

    public static boolean isGooglePlayServiceAvailable() {
        return isGooglePlayServiceAvailable;
    }

    public static void checkIsGooglePlayServiceAvailable() {
        checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
    }


    /**
     * Each call starts a new thread and returns at once; the fields change only when that thread
     * finishes.
     */
    public static void checkIsGooglePlayServiceAvailable(final Context _context) {
        try {
            isGooglePlayServiceAvailable = false;

            adIdProcessing = true;

            Thread thread = new Thread() {

                @Override
                public void run() {
                    try {
                        // getAdvertisingIdInfo blocks, so it runs on this worker thread instead of
                        // the caller's.
                        adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                        isGooglePlayServiceAvailable = true;

                    } catch (IllegalStateException e) {
                        LogUtils.printStackTrace(e);
                        isGooglePlayServiceAvailable = false;
                    } catch (GooglePlayServicesRepairableException e) {
                        LogUtils.printStackTrace(e);
                        isGooglePlayServiceAvailable = false;
                    } catch (IOException e) {
                        LogUtils.printStackTrace(e);
                        isGooglePlayServiceAvailable = false;
                    } catch (GooglePlayServicesNotAvailableException e) {
                        LogUtils.printStackTrace(e);
                        isGooglePlayServiceAvailable = false;
                    }

                    adIdProcessing = false;

                    LogUtils.debug("***** check AdvertisingIdClient : " + adIdInfo);
                }
            };
            thread.start();
        } catch (Exception e) {
            LogUtils.debug("***** error to check Google Play Service : ");
            LogUtils.printStackTrace(e);
            isGooglePlayServiceAvailable = false;
            adIdProcessing = false;
        }
    }

    public static boolean isProcessingAdId() {
        return adIdProcessing;
    }

}
