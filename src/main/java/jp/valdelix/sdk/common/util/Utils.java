/*
 * Static helpers over the SDK's global state in ValdelixSettings. They cover initialization checks
 * that also report the failure to a handler or listener container, per-SDK-type SharedPreferences
 * access, an installed-package test, a timestamp string and a SHA-256 hex digest. The preference
 * helpers all go through getSDKSharedPreferences, so before the SDK has a context they do nothing
 * or return null.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * SDK共通のユーティリティ
 */
public class Utils {

    /** Lowest API level the SDK supports. */
    private static final int SUPPORTED_SDK_INT = 21;

    /**
     * Only checks; nobody is told when the result is false.
     */
    public static boolean initCheck() {
        return isSDKInitialized();
    }

    /** When not initialized, the handler is told VALDELIX_NEED_TO_INITIALIZE. */
    public static boolean initCheck(ValdelixNetworkHandler handler) {
        return initCheck(handler, null);
    }

    /** When not initialized, the container is told VALDELIX_NEED_TO_INITIALIZE. */
    public static boolean initCheck(ValdelixListenerContainer container) {
        return initCheck(null, container);
    }

    /** When not initialized, each given receiver is told VALDELIX_NEED_TO_INITIALIZE. */
    public static boolean initCheck(ValdelixNetworkHandler handler, ValdelixListenerContainer container) {
        // When both receivers are given, both are told; the container gets the code's value, its
        // message and an exception.
        if (isSDKInitialized()) {
            return true;
        }
        ErrorCode code = ErrorCode.VALDELIX_NEED_TO_INITIALIZE;
        if (handler != null) {
            handler.onFailure(new ValdelixException(code));
        }
        if (container != null) {
            container.OnFailedOpen(code.getValue(), code.getMessage(), new ValdelixException(code));
        }
        return false;
    }

    public static boolean isSDKInitialized() {
        return ValdelixSettings.isInitialized();
    }

    public static boolean isSupportedAndroidVersion() {
        return Build.VERSION.SDK_INT >= SUPPORTED_SDK_INT;
    }

    /**
     * The same file as ValdelixCore.getSharedPreferences for the type; null without a context.
     */
    public static SharedPreferences getSDKSharedPreferences(SdkType sdkType) {
        Context context = ValdelixSettings.getContext();
        if (context == null) {
            return null;
        }
        // Example: a type named X in package com.example.app uses the private file
        // X.com.example.app.
        return context.getSharedPreferences(sdkType.getTypeName() + "." + context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** A null type means SDK_VALDELIX. */
    public static String getSharedPreferenceDataString(SdkType sdkType, String key) {
        // Returns null when there is no context as well as when the key is missing.
        SharedPreferences pref = getSDKSharedPreferences(sdkType == null ? SdkType.SDK_VALDELIX : sdkType);
        if (pref == null) {
            return null;
        }
        return pref.getString(key, null);
    }

    /** A null type means SDK_VALDELIX. */
    public static void setSharedPreferenceDataString(SdkType sdkType, String key, String value) {
        SharedPreferences pref = getSDKSharedPreferences(sdkType == null ? SdkType.SDK_VALDELIX : sdkType);
        if (pref == null) {
            return;
        }
        // commit writes synchronously, so a caller on the UI thread waits for the disk write.
        pref.edit().putString(key, value).commit();
    }

    /** Removes the key from the SDK_VALDELIX preferences. */
    public static void removeSharedPreferenceData(String key) {
        SharedPreferences pref = getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        if (pref == null) {
            return;
        }
        // Only the SDK_VALDELIX file is touched, whichever type wrote the key.
        pref.edit().remove(key).commit();
    }

    public static boolean isInstalledAppli(String packageName) {
        Context context = ValdelixSettings.getContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an absent package; on platforms with
            // package visibility rules, a package this app may not see also counts as absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getTimeString() {
        // A new formatter is created per call, because SimpleDateFormat is not thread-safe; the
        // result is local time in the default time zone, to the millisecond.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** SHA-256 of the UTF-8 text as lower-case hex. */
    public static String getHashSHA256(String text) {
        try {
            // Every Java platform must provide SHA-256, so the catch mainly covers a null text,
            // which yields null.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints a negative byte as its unsigned
                // value, for example -1 as ff, so a digest always gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }
}
