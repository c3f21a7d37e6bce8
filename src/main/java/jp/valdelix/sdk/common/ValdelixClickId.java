/*
 * Keeps, per target app ID, the latest click ID together with the target package name and the
 * click time in milliseconds. The list is persisted as AES-encrypted JSON in shared preferences,
 * and a static in-memory copy is reused for up to five minutes after each load or save.
 * `registItem` records a click unless the package is already installed. `checkItems` first drops
 * entries older than the limit, then reports at most one entry whose package was installed after
 * its click; a successful report removes that entry. Every public path calls `load` before
 * touching `_commonJsonData` and calls `save` after changing it.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * システムとしてのクリックIDを発行し、各アプリからのクリック時に保存<br/>
 * 同じアプリに対しては一番最新のclick_idのみ有効とする<br/>
 * クリックIDがインストールしたアプリと一致するか確認
 */
public class ValdelixClickId {
    /**
     * Persisted layout: `{"data":[{"click_id","appli_id","package_name","created_at"}, ...]}`,
     * with `created_at` in epoch milliseconds.
     */
    private static final String _keyRoot = "data";
    private static final String _keyClickId = "click_id";
    private static final String _keyAppliId = "appli_id";
    private static final String _keyPackageName = "package_name";
    private static final String _keyCreatedAt = "created_at";

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    private static final long _defaultClickIdLimitTime = 30L * 24 * 60 * 60 * 1000; // 30日間(ミリ秒単位)

    /**
     * Besides naming the data, this string is the encryption key argument, and its SHA-256 hash is
     * the preference key.
     */
    private static final String _commonJsonFilename = "valdelix_click_ids.json"; 
    private static JSONObject _commonJsonData;
    /**
     * `_modifiedTime` is set on each successful load or save. `load` skips rereading storage while
     * `_modifiedTime` plus `_modifiedTimeInterval` is still in the future.
     */
    private static long _modifiedTime;
    private static long _modifiedTimeInterval = 5 * 60 * 1000; // 5分毎に更新確認(ミリ秒単位)
    private static long _clickIdLimitTime = _defaultClickIdLimitTime;
    
    public static String newClickId(){
        return UUID.randomUUID().toString();
    }
    
    /**
     * `appliIdTo` is the matching key: a later click for the same app ID overwrites the earlier
     * entry instead of adding another.
     */
    public static void registItem(String clickId, String appliIdTo, String packageName){
        LogUtils.debug(String.format("[ValdelixClickId] registItem"));
        
        if(TextUtils.isEmpty(packageName)) return;
        // Clicks for packages that are already installed are not stored, since they could never be
        // followed by a new install.
        if(searchInstalledPackage(packageName)) return;
        
        load();
        // Storage is written only when the JSON update succeeded.
        if(registItemToJson(clickId, appliIdTo, packageName)){
            save();
        }
    }
    
    /**
     * Expiry runs before the install check, so an expired click is never reported.
     */
    public static void checkItems(){
        load();
        
        if(checkExpired()){
            save();
        }
        
        checkInstalled();
    }
    
    /**
     * The value is in milliseconds. Zero or any negative value restores the 30-day default.
     */
    public static void setClickIdLimitTime(long limitTime){
        if(limitTime > 0){
            _clickIdLimitTime = limitTime;
        }else{
            _clickIdLimitTime = _defaultClickIdLimitTime;
        }
    }
    
    private static String keyname(){
        return EncryptionUtils.sha256(_commonJsonFilename);
    }
    
    /**
     * For example, after a save at time T, a load at T+4 min returns the in-memory copy, while a
     * load at T+6 min rereads storage.
     */
    private static void load(){
        LogUtils.debug("[ValdelixClickId] load");

        if(_commonJsonData != null){
            long nowTime = System.currentTimeMillis();
            if(_modifiedTime + _modifiedTimeInterval > nowTime){
                LogUtils.debug("[ValdelixClickId] not need to update common data");
                return;
            }
        } 
        
        // No stored value, a failed decryption or unparsable JSON all leave `_commonJsonData`
        // null. Callers then either skip their work or, in `registItemToJson`, start from an empty
        // object.
        String value = Utils.getSharedPreferenceDataString(null, keyname());
        if(value == null){
            _commonJsonData = null;
            return;
        }
        
        String jsonStr = EncryptionUtils.decryptAES128(_commonJsonFilename, value);
        if(jsonStr == null){
            _commonJsonData = null;
            return;
        }
        try{
            _commonJsonData = new JSONObject(jsonStr);
            _modifiedTime = System.currentTimeMillis();
            LogUtils.debug("[ValdelixClickId] load finish = " + jsonStr);
        }catch(Exception e){
            _commonJsonData = null;
        }
    }
    
    /**
     * With nothing loaded there is nothing to write, so an existing stored value is left
     * untouched.
     */
    private static void save(){
        if(_commonJsonData == null) return;
        
        LogUtils.debug("[ValdelixClickId] save");
        String jsonStr = _commonJsonData.toString();
        String encoded = EncryptionUtils.encryptAES128(_commonJsonFilename, jsonStr);
        Utils.setSharedPreferenceDataString(null, keyname(), encoded);
        _modifiedTime = System.currentTimeMillis();
        LogUtils.debug("[ValdelixClickId] save finish = " + jsonStr);
    }
    
    /**
     * Returns true when an entry was replaced or appended, and false only on a JSONException.
     * `datetimeFormat` is used for the log line alone; the stored time is the raw millisecond
     * value.
     */
    private static boolean registItemToJson(String clickId, String appliId, String packageName){
        LogUtils.debug(String.format("[ValdelixClickId] regist start"));
        if(_commonJsonData == null){
            _commonJsonData = new JSONObject();
        }
        
        long now = System.currentTimeMillis();
        SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
        
        JSONArray rootArr = _commonJsonData.optJSONArray(_keyRoot);
        if(rootArr == null){
            rootArr = new JSONArray();
        }
        
        int count = rootArr.length();
        for(int i=0; i < count; i++){
            JSONObject item = rootArr.optJSONObject(i);
            String itemAppliId = item.optString(_keyAppliId);
            // `TextUtils.equals` treats two nulls as equal and a null and a string as different.
            // `optString` yields "" for a missing key.
            if(!TextUtils.equals(appliId, itemAppliId)){
                continue;
            }
            
            try {
                item.put(_keyClickId, clickId);
                item.put(_keyPackageName, packageName);
                item.put(_keyCreatedAt, now);
                // The entry is updated in place, so the array keeps one entry per app ID and that
                // entry keeps its position.
                rootArr.put(i, item);
                _commonJsonData.put(_keyRoot, rootArr);
                LogUtils.debug(String.format("[ValdelixClickId] replace : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId, appliId, _keyClickId, clickId, _keyPackageName, packageName, _keyCreatedAt, datetimeFormat.format(now)));
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
        
        try {
            JSONObject item = new JSONObject();
            item.put(_keyClickId, clickId);
            item.put(_keyAppliId, appliId);
            item.put(_keyPackageName, packageName);
            item.put(_keyCreatedAt, now);
            rootArr.put(item);
            _commonJsonData.put(_keyRoot, rootArr);
            LogUtils.debug(String.format("[ValdelixClickId] new : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId, appliId, _keyClickId, clickId, _keyPackageName, packageName, _keyCreatedAt, datetimeFormat.format(now)));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
    
    /**
     * Returns true only if at least one entry was removed and the array was stored back, which
     * tells `checkItems` to save.
     */
    private static boolean checkExpired(){
        if(_commonJsonData == null) return false;
        
        LogUtils.debug(String.format("[ValdelixClickId] checkExpired start"));
        long now = System.currentTimeMillis();

        JSONArray rootArr = _commonJsonData.optJSONArray(_keyRoot);
        boolean isRemoved = false;
        int count = rootArr.length();
        // The loop walks backwards so that removing index i does not shift the entries not yet
        // visited.
        for(int i=count-1; i >= 0; i--){
            JSONObject item = rootArr.optJSONObject(i);
            long createdAt = item.optLong(_keyCreatedAt);
            // The boundary counts as expired. With the default limit, an entry created at 0 is
            // removed once now reaches 2,592,000,000.
            if(createdAt + _clickIdLimitTime <= now){
                String itemAppliId = item.optString(_keyAppliId);
                String itemClickId = item.optString(_keyClickId);
                String itemPackageName = item.optString(_keyPackageName);
                Date date = new Date(createdAt);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
                LogUtils.debug(String.format("[ValdelixClickId] remove expired : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId, itemAppliId, _keyClickId, itemClickId, _keyPackageName, itemPackageName, _keyCreatedAt, dateFormat.format(date)));
                rootArr.remove(i);
                isRemoved = true;
            }
        } 

        if(isRemoved){
            try {
                _commonJsonData.put(_keyRoot, rootArr);
            } catch (JSONException e) {
                return false;
            }
        }
        
        return isRemoved;
    }
    
    private static boolean searchInstalledPackage(String targetPackageName){
        return Utils.isInstalledAppli(targetPackageName);
    }
    
    /**
     * Reports the first matching entry in array order, then stops. The entry stays stored until
     * the report succeeds, so a failed report is found again by a later `checkItems`.
     */
    private static void checkInstalled(){
        if(_commonJsonData == null) return;

        final Context context = ValdelixSettings.getContext();
        final PackageManager pm = context.getPackageManager();

        JSONArray rootArr = _commonJsonData.optJSONArray(_keyRoot);

        int count = rootArr.length();
        for(int i=0; i < count; i++){
            JSONObject item = rootArr.optJSONObject(i);
            String packageName = item.optString(_keyPackageName);

            // `NameNotFoundException` means the package is not installed, so the entry is kept and
            // skipped.
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            
            long createdAt = item.optLong(_keyCreatedAt);
            // Only an install that happened after the click was recorded counts. A package
            // installed before the click, or reinstalled with an older install time, does not.
            if(createdAt < packageInfo.firstInstallTime){
                final String clickId;
                final String appliIdTo;
                try{
                    clickId = item.getString(_keyClickId);
                    appliIdTo = item.getString(_keyAppliId);
                } catch (JSONException e) {
                    continue;
                }
                Date date = new Date(packageInfo.firstInstallTime);
                // The install time is sent to second precision, with ASCII digits and the Gregorian
                // calendar whatever the device's locale, and with its zone offset.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                String dateStr = dateFormat.format(date);
                // The callback may run after other loads and saves, so it reloads before removing
                // by click ID rather than by index.
                ValdelixNetworkHandler nwHandler = new ValdelixNetworkHandler(){
                    @Override
                    public void onSuccess(Object response) {
                        ValdelixClickId.load();
                        if(removeItemByClickId(clickId)){
                            ValdelixClickId.save();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                };
                
                LogUtils.debug(String.format("[ValdelixClickId] click_id = %s, appli_id_to = %s, created_at = %s", clickId, appliIdTo, dateStr));
                AnalysisNetwork.postInstallAfterClick(clickId, appliIdTo, dateStr, nwHandler);
                return; // 一度に一件だけ。
            }
        }
    }
    
    /**
     * Because the loop breaks after the first match scanning backwards, only the last entry with
     * this click ID is removed.
     */
    private static boolean removeItemByClickId(String clickId){
        if(_commonJsonData == null) return false;

        JSONArray rootArr = _commonJsonData.optJSONArray(_keyRoot);
        boolean isRemoved = false;
        int count = rootArr.length();
        for(int i=count-1; i >= 0; i--){
            JSONObject item = rootArr.optJSONObject(i);
            String itemClickId = item.optString(_keyClickId);
            if(!TextUtils.equals(itemClickId, clickId)) continue;
            String itemAppliId = item.optString(_keyAppliId);
            String itemPackageName = item.optString(_keyPackageName);
            long createdAt = item.optLong(_keyCreatedAt);
            Date date = new Date(createdAt);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
            LogUtils.debug(String.format("[ValdelixClickId] remove noticed : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId, itemAppliId, _keyClickId, itemClickId, _keyPackageName, itemPackageName, _keyCreatedAt, dateFormat.format(date)));
            rootArr.remove(i);
            isRemoved = true;
            break;
        } 

        if(isRemoved){
            try {
                _commonJsonData.put(_keyRoot, rootArr);
            } catch (JSONException e) {
                return false;
            }
        }
        
        return isRemoved;
    }
}
