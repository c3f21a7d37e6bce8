/*
 * Keeps a static registry of open ad views, one Stack per SDK type, so other code can find, remove
 * or raise views by type, request code or class. Views are pushed when opened and popped or
 * removed later. The lookups iterate each stack from the oldest entry to the newest.
 * bringAdViewToFront scans every stack and raises the first full-screen view on the main thread.
 */
package jp.valdelix.sdk.common.adview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

/**
 * AdViewのユーティリティメソッド
 */
public class ValdelixAdViewUtils {
    // SDK種別ごとにadViewをスタックで保持する
    private static final Map<ValdelixConstsForSDK.SdkType, Stack<ValdelixAdViewCore>> adViewStackHash = new HashMap<>();

    /**
     * Creates the stack for a type on first use; putting it back again is harmless.
     */
    public static void adViewStackPush(ValdelixConstsForSDK.SdkType sdkType, ValdelixAdViewCore adView) {
        Stack<ValdelixAdViewCore> stack = adViewStackHash.get(sdkType);
        if (stack == null) {
            stack = new Stack<>();
        }
        stack.push(adView);
        adViewStackHash.put(sdkType, stack);
    }

    /**
     * Returns null when the type has no stack and also when its stack is empty, because the
     * EmptyStackException is caught.
     */
    public static ValdelixAdViewCore adViewStackPop(ValdelixConstsForSDK.SdkType sdkType) {
        ValdelixAdViewCore adView = null;
        try {
            Stack<ValdelixAdViewCore> stack = adViewStackHash.get(sdkType);
            if (stack == null) {
                return null;
            }
            adView = stack.pop();
        } catch (Exception e) {
        }
        return adView;
    }

    /**
     * Scans from the oldest entry and returns the first view whose container's request code equals
     * the argument; a null argument never matches.
     */
    public static ValdelixAdViewCore adViewStackGet(ValdelixConstsForSDK.SdkType sdkType, String requestCode) {
        ValdelixAdViewCore adView = null;
        try {
            Stack<ValdelixAdViewCore> stack = adViewStackHash.get(sdkType);
            if (stack == null) {
                return null;
            }
            for (ValdelixAdViewCore core : stack) {
                if (core != null
                        && core.getValdelixListenerContainer() != null
                        && core.getValdelixListenerContainer().getadRequestCode() != null
                        && core.getValdelixListenerContainer().getadRequestCode().equals(requestCode)
                ) {
                    adView = core;
                    break;
                }
            }
        } catch (NoSuchElementException e) {
            // ignore stackにadViewが無かった場合はなにもしない
        }

        return adView;
    }

    public static void adViewStackRemove(ValdelixConstsForSDK.SdkType sdkType, ValdelixAdViewCore adView) {
        Stack<ValdelixAdViewCore> stack = adViewStackHash.get(sdkType);
        if (stack == null) {
            return;
        }
        // Removes only the first entry equal to adView; nothing happens if it is absent.
        stack.remove(adView);
        adViewStackHash.put(sdkType, stack);
    }

    public static ValdelixAdViewCore adViewStackSearch(ValdelixConstsForSDK.SdkType sdkType, ValdelixAdViewCore adView) {
        Stack<ValdelixAdViewCore> stack = adViewStackHash.get(sdkType);
        if (stack == null) {
            return null;
        }
        // Stack.search compares with equals and returns -1 when absent; on a hit the argument
        // itself is returned, not the stored element.
        if (stack.search(adView) < 0) {
            return null;
        }

        return adView;
    }

    public static ValdelixAdViewCore adViewStackSearch(ValdelixConstsForSDK.SdkType sdkType, Class<? extends ValdelixAdViewCore> adViewClass) {
        Stack<ValdelixAdViewCore> stack = adViewStackHash.get(sdkType);
        if (stack == null) {
            return null;
        }

        for (ValdelixAdViewCore adView : stack) {
            // Exact class comparison, so subclasses of adViewClass do not match.
            if (adView.getClass() == adViewClass) {
                return adView;
            }
        }

        return null;
    }

    /**
     * Returns a new flat list; the order across SDK types follows HashMap iteration and is not
     * fixed.
     */
    public static List<ValdelixAdViewCore> getAllAdViewStack() {
        List<ValdelixAdViewCore> allAdviews = new ArrayList<>();
        for (Stack<ValdelixAdViewCore> stack : adViewStackHash.values()) {
            allAdviews.addAll(stack);
        }
        return allAdviews;
    }

    public static void bringAdViewToFront() {
        for (ValdelixAdViewCore adView : getAllAdViewStack()) {
            if (adView.isFullScreen()) {
                // Only the first full-screen view found is raised, posted to the main looper
                // because it touches views.
                new Handler(Looper.getMainLooper()).post(adView::bringAdViewToFront);
                break;
            }
        }
    }
}
