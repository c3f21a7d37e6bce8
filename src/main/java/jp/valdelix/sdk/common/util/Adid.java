/*
 * Finds, writes and removes an ADID record kept as one text file per app in an SDK-specific
 * directory on external storage. getAdId and deleteAdId both start by getting the list of linked
 * apps from getAppliListWithNoLogin, which returns the JSONArray cached under "APP_A1" or fetches
 * it over HTTP and caches it. Each then checks the file named after every listed default_package.
 * Records are written as "adid;adidTracking;categoryId" to the file named after the running app's
 * own package. A record counts as found only when its category matches the current category
 * setting, and file errors are logged rather than thrown.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdelix.sdk.valdelix.ValdelixNetworkConsts;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリリンクのADID取得用クラス。
 * 外部ストレージ上に保存されたADIDの読み込み・保存・削除を行う。
 */
public class Adid implements BaseColumns {

    /**
     * SDK type whose package name selects the external storage directory used by every read, write
     * and delete in this class.
     */
    private final ValdelixConstsForSDK.SdkType _sdktype;

    public Adid(ValdelixConstsForSDK.SdkType _sdktype) {
        this._sdktype = _sdktype;
    }

    /**
     * 外部ストレージから加盟アプリ用のADIDを読み込み、結果をコールバックする。
     * 見つからなければnullをコールバックする。
     *
     * @see ValdelixNetworkHandler
     */
    public void getAdId(final ValdelixNetworkHandler responseHandler) {
        // アプリリンクに加盟しているアプリのパッケージ名リストを取得する
        getAppliListWithNoLogin(new ValdelixNetworkHandler() {

            // Builds [appli_id, default_package] pairs from the list, then searches the files in
            // list order. If the value is not a JSONArray, nothing happens and responseHandler is
            // never called.
            @Override
            public void onSuccess(Object value) {

                if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;

                    String[] pkgNames;
                    List<String[]> array = new ArrayList<String[]>();
                    // An entry missing either key makes getString throw; the entry is logged and
                    // skipped, and the other entries are still searched.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            pkgNames = new String[2];

                            pkgNames[0] = jsonObj.getString("appli_id");
                            pkgNames[1] = jsonObj.getString("default_package");

                            // パッケージ名を配列に入れる
                            array.add(pkgNames);
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }

                    LogUtils.debug("### Searching ADID from ExternalStorage.");

                    // Stays null for an empty list; the loop below stops at the first non-null
                    // record, so an earlier package in the list wins when several files match.
                    String[] savData = null;
                    // 上で取得したパッケージ名分ループ
                    for (String[] pkgName : array) {
                        // 外部ストレージ上に保存されたADIDが無ければnullが返ってくるので次のパッケージを調べる
                        savData = getAdIdFromExternalStorage(pkgName[1]);
                        if (savData != null) {
                            break;
                        }
                    }

                    // The handler receives a two-element array of ADID and category ID, and
                    // absence is reported as onSuccess(null) rather than as a failure.
                    if (savData != null) {
                        LogUtils.debug("### found (" + savData[0] + "/" + savData[1] + ")");
                        if (responseHandler != null) {
                            responseHandler.onSuccess(savData);
                        }
                    } else {
                        LogUtils.debug("### not found.");
                        if (responseHandler != null) {
                            responseHandler.onSuccess(null);
                        }
                    }
                }
            }

            // A failure to get the list is passed on unchanged, and no storage search happens.
            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
                if (responseHandler != null) {
                    responseHandler.onFailure(e);
                }
            }
        });
    }

    /**
     * 外部ストレージ内から、アプリリンク用ADIDを読み込む。
     *
     * @param packageName 読み込み対象となるパッケージ名
     * @return ADID
     */
    private String[] getAdIdFromExternalStorage(String packageName) {

        // Returns null when storage is unusable, the directory or file is absent, the file has
        // fewer than three ';' fields, the category differs, or reading fails.
        if (!Utils.canUseExternalStorage()) {
            return null;
        }

        File adDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());
        if (!adDir.exists()) {
            return null;
        }

        // The file name is the given package name plus ".txt", for example com.example.app gives
        // <dir>/com.example.app.txt.
        String filepath = adDir.getPath() + "/" + packageName + ".txt";

        File file = new File(filepath);

        if (!file.exists()) {
            return null;
        }

        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from available() and filled by a single read; the bytes are then
            // decoded with the platform default charset.
            byte[] buff = new byte[in.available()];
            in.read(buff);
            in.close();

            // Example: the content "A1;T1;C9" splits into [A1, T1, C9], and a category match on C9
            // returns {A1, C9}.
            String[] data = (new String(buff)).split(";");

            if (data.length >= 3) {
                String adid = data[0];
                String adidTracking = data[1];
                String categoryId = data[2];

                // A record with another category is treated as absent, so the caller moves on to
                // the next package; a null category setting throws here and the catch returns
                // null.
                if (ValdelixSettings.getCategoryId().equals(categoryId)) {

                    String[] retVal = {adid, categoryId};

                    LogUtils.debug("ADID found (ES): " + packageName + " => " + adid + "/" + categoryId);

                    return retVal;
                }
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

        return null;
    }

    /**
     * ADIDを外部ストレージ内に保存する。
     *
     * @param adid        ADID
     * @param adidTracking ADID (for Tracking)
     * @param categoryId adidカテゴリID
     * @param sourceInfo ログ出力用の情報
     */
    public void writeAdId(String adid, String adidTracking, String categoryId, String sourceInfo) {
        // The record is written only under the running app's own package name, never under the
        // other listed apps.
        writeAdidOnExternalStorage(adid, adidTracking, categoryId, sourceInfo);
    }


    /**
     * ADIDを外部ストレージ内に保存する。
     *
     * @param adid        ADID
     * @param adidTracking ADID (for Tracking)
     * @param categoryId adidカテゴリID
     * @param sourceInfo ログ出力用の情報
     */
    private void writeAdidOnExternalStorage(String adid, String adidTracking, String categoryId, String sourceInfo) {

        // Does nothing when external storage cannot be used, and the caller gets no signal either
        // way.
        if (!Utils.canUseExternalStorage()) {
            return;
        }

        // mkdir creates a single level, so the parent of this directory must already exist for the
        // write to succeed.
        File adDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());
        if (!adDir.exists()) {
            adDir.mkdir();
        }

        // Naming the file after this app's package lets a reader that walks default_package values
        // find it whenever this package appears in its list.
        String filepath = adDir.getPath() + "/" + ValdelixSettings.getContext().getPackageName() + ".txt";
        File file = new File(filepath);
        File parent = file.getParentFile();
        parent.mkdir();

        // append=false truncates the file, so each write replaces the previous record; text is
        // encoded as UTF-8.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8))) {

            // Example: "A1", "T1", "C9" gives "A1;T1;C9", the layout getAdIdFromExternalStorage
            // splits on ';'. A null argument is written as the text null.
            String writeString = adid + ";" + adidTracking + ";" + categoryId;

            /** write */
            bw.write(writeString);

            bw.flush();
            bw.close();

            LogUtils.debug("wrote ADID: " + filepath + " => " + adid + "/" + categoryId + "(" + sourceInfo + ")");

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 削除関係の処理
     */
    public void deleteAdId() {
        // アプリリンクに加盟しているアプリのパッケージ名リストを取得する
        getAppliListWithNoLogin(new ValdelixNetworkHandler() {

            // For each listed default_package, deletes the file only if it holds a record matching
            // the current category, so records of other categories stay on disk. A malformed entry
            // is logged and the loop continues.
            @Override
            public void onSuccess(Object value) {

                if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            String packageName = jsonObj.getString("default_package");

                            String[] savData = getAdIdFromExternalStorage(packageName);
                            if (savData != null) {
                                deleteAdidFromExternalStorage(packageName);
                            }

                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                }
            }

            // Failures are only logged, because deleteAdId has no result for its caller.
            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
            }
        });
    }

    /**
     * 外部ストレージ内から、アプリリンク用ADIDを削除する。
     *
     * @param packageName 削除対象となるパッケージ名
     */
    private void deleteAdidFromExternalStorage(String packageName) {

        // Returns quietly when storage is unusable or the directory is missing; whether the delete
        // worked is shown only in the debug log.
        if (!Utils.canUseExternalStorage()) {
            return;
        }

        File adDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());
        if (!adDir.exists()) {
            return;
        }

        String filepath = adDir.getPath() + "/" + packageName + ".txt";

        File file = new File(filepath);

        if (file.exists()) {
            String msg;
            if (file.delete()) {
                msg = "deleted: ";
            } else {
                msg = "delete failed: ";
            }
            LogUtils.debug(msg + filepath);
        }
    }


    /**
     * アプリリンク加盟アプリのリストを取得してキャッシュし、ハンドラに返す。
     * キャッシュがあればそれを返す。
     */
    private void getAppliListWithNoLogin(final ValdelixNetworkHandler handler) {
        // キャッシュからApp Listを取得する
        String apiUrl = ValdelixApiUrl.URL.APP_A1_APP_INFO.getUrl();

        // The cast expects the JSONArray stored by setCache below. On a cache hit,
        // handler.onSuccess runs at once on the caller's thread.
        JSONArray resultData = (JSONArray) ValdelixCache.getCache("APP_A1");

        if (resultData != null) {
            LogUtils.debug("=== get Appli list (APP_A1) : cached");
            handler.onSuccess(resultData);
        } else {

            LogUtils.debug(">>> get Appli list (APP_A1)");
            // On a cache miss, fetches the list with the SDK's GET user-agent parameters, passed
            // as a new HashMap copy of getUaParamsGET().
            ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixNetworkConsts.sdkType);

            HashMap<String, String> params = new HashMap<>(ValdelixSettings.getUaParamsGET());

            client.get(apiUrl, params, new ValdelixHttpJsonResponseHandler() {

                // The "list" array is cached before the handler is called, so later calls that hit
                // the cache skip the request. A response without "list" is reported through
                // onFailure.
                @Override
                protected void onSuccess(JSONObject result) {
                    try {
                        JSONArray applilist = null;
                        applilist = result.getJSONArray("list");

                        ValdelixCache.setCache("APP_A1", applilist);

                        LogUtils.debug("<<< get Appli list (APP_A1)");

                        if (handler != null)
                            handler.onSuccess(applilist);

                    } catch (JSONException e) {
                        if (handler != null)
                            handler.onFailure(e);
                    }
                }

                // HTTP failures pass the throwable on, and the error body is dropped.
                @Override
                protected void onFailure(Throwable e, JSONObject errorResponse) {
                    if (handler != null)
                        handler.onFailure(e);
                }
            });
        }
    }
}
