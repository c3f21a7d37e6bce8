/*
 * Keeps a download cache of URL contents under the app's data directory, plus an index file,
 * cacheindex.txt, with one line per cached file. Initialize must run first: it creates the
 * directory, sets the initialized flag and loads the index into the shared static list, which
 * loading, updating and lookup lock by synchronizing on it. getFile runs getFile_main on a new
 * thread, which serves a fresh entry whose size and CRC32 match; otherwise it registers a pending
 * entry with expiration -1 and downloads through ValdelixHttpClient. The response callbacks write
 * the file, record its size, checksum and expiry, rewrite the index and report to the
 * StorageManagerHandler.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;

public class StorageFileManager {

    public static boolean IsDebug() {
        return false;
    }

    private static final boolean _debug = false;

    private static final String _cacheControlFile = "cacheindex.txt";
    private static final String _cachePath = "/ValdelixCacheDir/";

    private static String _cacheDirPath = null;
    private static boolean _isInitialized = false;
    private static List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();
    /**
     * Default lifetime in seconds: 60*60*24*10 = 864000, which is ten days. The term is added only
     * when a download is recorded, so setCacheExpireTerm affects downloads that finish later, not
     * existing entries.
     */
    private static long _cacheExpireTerm = (60 * 60 * 24 * 10);

    public static boolean isInitialized() {
        return _isInitialized;
    }

    public static void setCacheExpireTerm(long term) {
        _cacheExpireTerm = term;
    }

    public static String getCacheDirPath(){
        return _cacheDirPath;
    }

    /**
     * singleton instance
     */
    private static final StorageFileManager instance = new StorageFileManager();

    public static StorageFileManager getInstance() {
        return instance;
    }

    private StorageFileManager(){
    }

    /**
     * With no Context set, this returns without setting the flag, so a later call can try again;
     * once initialized, further calls do nothing.
     */
    public static void Initialize(){
        if ( _isInitialized == true )
            return;

        Context context = ValdelixSettings.getContext();
        if ( context == null )
            return;

        // The cache directory sits in the parent of getFilesDir(), beside the files directory.
        // getPath drops the trailing slash, so later code joins names with "/".
        File cacheDir = new File(context.getFilesDir().getParent() + _cachePath);
        LogUtils.debug("StorageFileManager path:" + context.getFilesDir().getParent() + _cachePath);

        _cacheDirPath = cacheDir.getPath();
        if ( cacheDir.exists() == false ){
            cacheDir.mkdirs();
            LogUtils.debug("########## StorageFileManager Dir Create. ##########");
        }

        // The flag is set before loading because loadCacheFileInfo returns early when
        // uninitialized.
        _isInitialized = true;
        loadCacheFileInfo();
    }

    public static String getCacheDir() {
        return _cacheDirPath;
    }

    private static String formatCacheFileInfo(CacheFileInfo info){
        // Index line format is url::path::expiration::size::checksum; any "::" inside the URL or
        // path is escaped as %_:_:_% so the line still splits into exactly five fields.
        return info.originalUrl.replaceAll("::", "%_:_:_%") + "::" + info.cacheFilePath.replaceAll("::", "%_:_:_%") + "::" + info.expirationTime + "::" + info.fileSize + "::" + info.checksum;
    }

    private static CacheFileInfo parseCacheFileInfo(String line){
        String delim = "::";
        // Lines that don't give five fields are skipped by the loader; String.split drops trailing
        // empty strings, so a line with an empty checksum yields four fields and is rejected as
        // well.
        String[] arrays = line.split(delim);
        if ( arrays.length != 5 ){
            return null;
        }

        arrays[0] = arrays[0].replaceAll("%_:_:_%", "::");
        arrays[1] = arrays[1].replaceAll("%_:_:_%", "::");
        CacheFileInfo info = new CacheFileInfo();
        info.originalUrl = arrays[0];
        info.cacheFilePath = arrays[1];
        info.expirationTime = Long.parseLong(arrays[2]);
        info.fileSize = Long.parseLong(arrays[3]);
        info.checksum = arrays[4];

        return info;
    }

    // cacheControl file Load
    private static void loadCacheFileInfo() {
        if ( isInitialized() == false )
            return;

        // The list is replaced as a whole: a missing or unreadable index gives an empty list, and
        // a read error partway through keeps the lines parsed before it.
        List<CacheFileInfo> tempCacheFileInfoList = new ArrayList<CacheFileInfo>();
        synchronized (cacheFileInfoList) {
            File in = new File(getCacheDirPath() + "/" + _cacheControlFile);
            if ( in.canRead() == true ) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(in)))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        CacheFileInfo info = parseCacheFileInfo(line);
                        if (info == null) {
                            continue;
                        }
                        tempCacheFileInfoList.add(info);
                    }

                    reader.close();
                } catch (IOException e) {
                }
            }

            // 上記トランザクション完了後操作
            cacheFileInfoList = tempCacheFileInfoList;
            // Loading also prunes entries whose file is gone or whose expiry has passed, deleting
            // the expired files.
            checkFileExistedOrExpired();
        }
    }

    private static boolean saveCacheFileInfo() {
        if ( isInitialized() == false )
            return false;

        boolean ret = false;

        // Pruning runs before every write, so the saved index holds only entries with an existing
        // file that are unexpired or pending; the index file is rewritten from scratch, not
        // appended to.
        checkFileExistedOrExpired();

        File out = new File(getCacheDirPath() + "/" + _cacheControlFile);
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out))))
        {
            for (ListIterator i = cacheFileInfoList.listIterator(); i.hasNext(); ) {
                CacheFileInfo cacheInfo = (CacheFileInfo)i.next();
                writer.write(formatCacheFileInfo(cacheInfo));
                writer.newLine();
            }

            writer.close();
            ret = true;
        } catch (IOException e) {
        }

        return ret;
    }

    private static void checkFileExistedOrExpired() {
        Date now = new Date();
        // In seconds, to match expirationTime.
        long nowInSec = now.getTime() / 1000;

        for (ListIterator i = cacheFileInfoList.listIterator(); i.hasNext(); ) {
            CacheFileInfo info = (CacheFileInfo) i.next();

            // cacheFilePath is relative to the cache directory, and checkStorageFile prepends that
            // directory, so the leading "/" joins the two. An entry whose file does not exist yet,
            // such as a first download still pending, is removed here too.
            if (checkStorageFile("/" + info.cacheFilePath) == false) {
                LogUtils.debug("########## cacheFile not exists : " + getCacheDirPath() + "/" + info.cacheFilePath);
                i.remove();
                continue;
            }

            // 負値（ダウンロード中）は期限切れ判定の対象外
            if (info.expirationTime >= 0 && info.expirationTime < nowInSec) {
                // For example, expiration 1000 with now 1001 is expired, and 0, as recorded after
                // a failed download, always counts as expired.
                LogUtils.debug("########## cacheFile expired : " + getCacheDirPath() + "/" + info.cacheFilePath);
                // delete expired file
                File expiredFile = new File(getCacheDirPath() + "/" + info.cacheFilePath);
                try {
                    if (expiredFile.delete() == true) {
                        LogUtils.debug("########## cacheFile expired file deleted : " + getCacheDirPath() + "/" + info.cacheFilePath);
                    } else {
                        LogUtils.debug("########## cacheFile expired file delete unknown error : " + getCacheDirPath() + "/" + info.cacheFilePath);
                    }
                } catch (SecurityException e) {
                    LogUtils.debug("########## cacheFile expired file delete security error : " + getCacheDirPath() + "/" + info.cacheFilePath);
                }
                // remove expired setting
                i.remove();
                continue;
            }
        }
    }

    /**
     * Matches on cacheFilePath. The first entry with the same path and URL is replaced in place,
     * later duplicates are removed, and an entry with the same path but a different URL is
     * removed, so the path ends up mapped to one URL. With no same-URL match, the new entry is
     * appended.
     */
    private static boolean updateCacheFileInfo(CacheFileInfo cacheInfo, boolean isflush){
        if ( isInitialized() == false )
            return false;

        boolean ret = false;
        synchronized ( cacheFileInfoList ) {
            // CacheInfo insert or update
            boolean updated = false;
            for (ListIterator i = cacheFileInfoList.listIterator(); i.hasNext(); ) {
                CacheFileInfo element = (CacheFileInfo)i.next();
                if ( cacheInfo.cacheFilePath.equals(element.cacheFilePath) == true ){
                    if ( cacheInfo.originalUrl.equals(element.originalUrl) == true ){
                        if ( updated == false ){
                            i.set(cacheInfo);
                            LogUtils.debug("########## cacheInfo found : " + getCacheDirPath() + "/" + element.cacheFilePath + "(" + element.originalUrl + ")");
                            updated = true;
                        } else {
                            i.remove();
                            LogUtils.debug("########## cacheInfo remove (duplicate) : " + getCacheDirPath() + "/" + element.cacheFilePath + "(" + element.originalUrl + ")");
                        }
                    } else {
                        i.remove();
                        LogUtils.debug("########## cacheInfo remove (deferent url) : " + getCacheDirPath() + "/" + element.cacheFilePath + "(" + element.originalUrl + ")");
                    }
                }
            }
            if ( updated == false ){
                cacheFileInfoList.add(cacheInfo);
                LogUtils.debug("########## cacheInfo add : " + getCacheDirPath() + "/" + cacheInfo.cacheFilePath + "(" + cacheInfo.originalUrl + ")");
            }

            // With isflush false only the in-memory list changes; the pending entry from
            // getFile_main is recorded this way and reaches disk only if a later flush keeps it.
            if ( isflush == true ) {
                ret = saveCacheFileInfo();
            } else {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Returns at once; getFile_main, and any handler call it makes directly, run on the new
     * thread.
     */
    public static void getFile(final String url, final String path, final StorageManagerHandler handler) {
        new Thread(new Runnable() {
            public void run() {
                getFile_main(url, path, handler);
            }
        }).start();
    }

    private static void getFile_main(final String url, final String path, final StorageManagerHandler handler) {
        if ( isInitialized() == false ){
            if ( handler != null ){
                final ValdelixException exception = new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
                handler.onFailed(url, exception);
            }
            return;
        }

        // Lookup is by URL only and takes the first match; the file read below is named by the
        // path argument, while onFinished reports info.cacheFilePath.
        CacheFileInfo info =  cacheFileExists(url);

        if ( info != null ) {
            // For a pending entry the thread sleeps 3 ms and then continues to a fresh download,
            // as on a cache miss.
            if ( info.expirationTime == -1 ) {
                // DL更新中:既存キャッシュあり : 待っておく
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                }
            } else if ( info.expirationTime > new Date().getTime() / 1000 ) {
                // キャッシュ読み込み
                final String CACHEPATH = getCacheDirPath() + "/" + path;
                LogUtils.debug("########## CACHEPATH : " + CACHEPATH);
                File file = new File(CACHEPATH);
                if ( file.exists() == true && file.canRead() == true ) {
                    // The file is read one byte per read call, and tempArray is then replaced by
                    // the whole content. If reading throws, tempArray keeps its initial single
                    // zero byte and the checksum below is computed over that.
                    byte[] tempArray = new byte[1];
                    try (FileInputStream in = new FileInputStream(file)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(); {
                            //今回の読み出しバイト数
                            int byteCount = 0;

                            while ((byteCount = in.read(tempArray)) > 0) {
                                baos.write(tempArray, 0, byteCount);
                            }

                            baos.close();
                            in.close();

                            tempArray = baos.toByteArray();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // ファイルチェック
                    CRC32 checksum = new CRC32(); {
                        checksum.update(tempArray, 0, tempArray.length);

                        // A hit needs both the on-disk length and the CRC32, compared as its
                        // decimal string, to match the index; a mismatch is logged and falls
                        // through to a fresh download.
                        if (file.length() == info.fileSize && String.valueOf(checksum.getValue()).equals(info.checksum)) {
                            if (handler != null) {
                                handler.onFinished(info.originalUrl, getCacheDirPath() + "/" + info.cacheFilePath);
                            }
                            return;
                        } else {
                            LogUtils.debug("########## cache file broken : " + getCacheDirPath() + "/" + path);
                        }
                    }
                } else {
                    LogUtils.debug("########## cache file not exists : " + getCacheDirPath() + "/" + path);
                }
            }
        }

        // Only onSuccessBin treats the response as content. A text success or a failure reports an
        // error and records the URL with expiration 0, which the next pruning treats as expired,
        // deleting the file at path if there is one.
        ValdelixHttpResponseHandler responseHandler = new ValdelixHttpResponseHandler()
        {
            @Override
            protected void onSuccess(String data) {
                // error
                LogUtils.debug("########## Error: successed response not equals byte");
                if (handler != null) {
                    final ValdelixException exception = new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR);
                    handler.onFailed(url, exception);
                }

                CacheFileInfo info = new CacheFileInfo();
                info.originalUrl = url;
                info.cacheFilePath = path;
                info.expirationTime = 0;

                updateCacheFileInfo(info, true);
            }

            @Override
            protected void onFailure(Throwable error, String data) {
                if (handler != null) {
                    final ValdelixException exception = new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR);
                    handler.onFailed(url, exception);
                }
                CacheFileInfo info = new CacheFileInfo();
                info.originalUrl = url;
                info.cacheFilePath = path;
                info.expirationTime = 0;

                updateCacheFileInfo(info, true);
            }

            @Override
            protected void onSuccessBin(byte[] data) {
                // cache file save
                CRC32 checksum = new CRC32(); {
                    // The CRC32 is taken over the received bytes and later stored as its decimal
                    // string, the form getFile_main compares against.
                    checksum.update(data, 0, data.length);
                }

                File file = new File(getCacheDirPath() + "/" + path);
                File cacheDir = file.getParentFile();
                if ( cacheDir.exists() == false ) {
                    // キャッシュディレクトリが存在しない場合は作成
                    cacheDir.mkdirs();
                }

                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    // On a write error the handler is told, and the index keeps the pending -1
                    // entry registered before the request.
                    if (handler != null) {
                        handler.onFailed(url, e);
                    }
                    return;
                } catch (IOException e) {
                    if (handler != null) {
                        handler.onFailed(url, e);
                    }
                    return;
                }

                CacheFileInfo info = new CacheFileInfo();
                info.originalUrl = url;
                info.cacheFilePath = path;
                // Expiry is absolute Unix seconds; at now = 1000 with the default term, the entry
                // expires at 865000.
                info.expirationTime = (new Date().getTime() / 1000) + _cacheExpireTerm;
                info.fileSize = file.length();
                info.checksum = String.valueOf(checksum.getValue());

                // This replaces the pending entry with the same path and URL and flushes the index
                // before onFinished reports the path.
                updateCacheFileInfo(info, true);

                if (handler != null) {
                    handler.onFinished(info.originalUrl, getCacheDirPath() + "/" + info.cacheFilePath);
                }
            }
        };

        // ダウンロード中を示す期限(-1)で登録
        CacheFileInfo pendingInfo = new CacheFileInfo();
        pendingInfo.originalUrl = url;
        pendingInfo.cacheFilePath = path;
        pendingInfo.expirationTime = -1;

        // Registered in memory only, so a concurrent getFile_main for the same URL sees expiration
        // -1 instead of serving the previous entry.
        updateCacheFileInfo(pendingInfo, false);
        ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_VALDELIX).get(url, null, false, responseHandler, true);

        return;
    }


    /**
     * Class CacheFileInfo
     */
    public static class CacheFileInfo {
        // キャッシュディレクトリ内のファイルパス
        public String cacheFilePath = "path";
        // キャッシュ元のURL
        public String originalUrl = "url";
        // 有効期限(UNIX時間・秒、-1はダウンロード中)
        public long expirationTime = 0;
        // ファイルサイズ
        public long  fileSize = 0;
        // チェックサム
        public String checksum = "sum";
    }


    /**
     * Interface handler
     */
    public interface StorageManagerHandler {
        public void onFinished(String originalUrl, String cacheFilePath);
        public void onFailed(String originalUrl, Exception exception);
    }

    /**
     * Returns the list element itself, the first whose originalUrl equals url, or null when none
     * matches or the manager is not initialized.
     */
    public static CacheFileInfo cacheFileExists(String url){
        if ( isInitialized() == false )
            return null;

        synchronized (cacheFileInfoList){
            for( CacheFileInfo cacheInfo : cacheFileInfoList ){
                if ( cacheInfo.originalUrl.equals(url) == true ){
                    return cacheInfo;
                }
            }
            return null;
        }
    }

    /**
     * Unlike the cache directory, this is the canonical path of getFilesDir() itself; it is null
     * when no Context is set or when canonicalization throws.
     */
    public static String getStoragePath() {
        Context context = ValdelixSettings.getContext();
        if ( context == null )
            return null;

        String filesPath = null;
        try {
            filesPath = ValdelixSettings.getContext().getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        }
        return filesPath;
    }

    /**
     * ファイル存在チェック
     */
    public static boolean checkStorageFile(String path){
        // path is appended directly, so callers pass a leading "/", as checkFileExistedOrExpired
        // does.
        File file = new File(getCacheDirPath() + path);
        if ( file.exists() ) {
            return true;
        } else {
            return false;
        }
    }
}
