/*
 * Encrypts and decrypts SDK preference strings, and also provides SHA-256 and ROT13 helpers.
 * encryptAES128 and decryptAES128 delegate to AES-GCM, whose output is the hex IV and hex
 * ciphertext joined by '-'; the no-mode and ECB variants can only decrypt, and their encrypt
 * methods throw. Keys are the first 16 UTF-8 bytes of a key string, padded with 0x30 bytes. A
 * static initializer runs when the class is first used. If the stored version flag differs from
 * the current one, it re-encrypts the saved user ID in the GCM format and clears the related
 * preference stores.
 */
package jp.valdelix.sdk.common.util;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

public class EncryptionUtils {

    /**
     * Set to true at the end of the static initializer, and only when a preferences store was
     * available.
     */
    private static boolean hasCryptModeChecked = false;
    /**
     * Preference key holding the format version, which the static initializer compares with
     * currentCryptVer.
     */
    private static final String cryptAlgoFlgPrefKey = "49DBDDA1F6D2617B78C7F70DEF494BF6";
    /**
     * Version written after migration; any other stored value, including none, triggers the
     * migration.
     */
    private static final String currentCryptVer = "2";
    /**
     * Preference key from which the user ID is read during migration.
     */
    private static final String oldUserIdKeyECB = "876293D0801C6FF99A4FC4A4F4C885CD";
    private static final String oldUserIdKeyNoMode = oldUserIdKeyECB;
    /**
     * Key string used both to decrypt the old user ID and to encrypt it again.
     */
    private static final String DECRYPT_BASE = "userid0519";

    static {
        // Runs once, when the class is first initialized, so the first call to any method here can
        // migrate and clear preferences.
        SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);

        // Without a preferences store the migration is skipped; static initializers do not run
        // again in the same class load, so it is not retried.
        if (pref == null) {
            LogUtils.debug("####### Context is null.");
            new Exception().printStackTrace();
        } else {

            String cryptVer = pref.getString(cryptAlgoFlgPrefKey, null);

            // 暗号化方式が現行バージョンでなければ、保存済みユーザIDを現行方式で暗号化し直す
            if (!currentCryptVer.equals(cryptVer)) {
                // Inside this branch the stored version is never current, so the value under
                // oldUserIdKeyECB is read and passed to the ECB decryptor.
                String oldIdStr = (currentCryptVer.equals(cryptVer)) ? pref.getString(ValdelixSettings.getSharedPrefKeyIUserId(), null) : pref.getString(oldUserIdKeyECB, null);

                String oldId = null;
                if (oldIdStr != null) {
                    if (currentCryptVer.equals(cryptVer)) {
                        oldId = decryptAES128(DECRYPT_BASE, oldIdStr);
                    } else {
                        oldId = decryptAES128ECB(DECRYPT_BASE, oldIdStr);
                    }
                }

                SharedPreferences.Editor edit = pref.edit();

                // Wipes every Valdelix preference. Only the re-encrypted user ID and the version
                // flag are written back.
                edit.clear();

                // oldId is null when no old value existed or ECB decryption failed, and then no
                // user ID is written back.
                if (oldId != null) {
                    String newEnc = encryptAES128(DECRYPT_BASE, oldId);
                    edit.putString(ValdelixSettings.getSharedPrefKeyIUserId(), newEnc);
                    LogUtils.debug("####### encryption changed: " + oldIdStr + " ==> " + newEnc);
                }
                // commit writes synchronously, so the version flag is saved before the other
                // stores are touched.
                edit.putString(cryptAlgoFlgPrefKey, currentCryptVer);
                edit.commit();

                // Analysys First Boot
                SharedPreferences analysysSharedPreferences = Utils.getSDKSharedPreferences(AnalysisNetworkConsts.sdkType);
                if (analysysSharedPreferences != null) {
                    final String ANALYSIS_DEFAULT_VALUE_1 = "1";
                    String fbOld = analysysSharedPreferences.getString(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT, null);
                    SharedPreferences.Editor edit2 = analysysSharedPreferences.edit();
                    // Analysis preferences are also cleared. The first-boot flag is rewritten, under
                    // its hashed key, only if it existed, as a fresh encryption of "1".
                    edit2.clear();
                    if (fbOld != null) {
                        edit2.putString(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), encryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), ANALYSIS_DEFAULT_VALUE_1));
                    }
                    edit2.commit();
                }

                // Reward and recommend stores are cleared only when a user ID was carried over.
                if (oldId != null) {
                    SharedPreferences rewardSharedPreferences = Utils.getSDKSharedPreferences(RewardNetworkConsts.sdkType);
                    rewardSharedPreferences.edit().clear().commit();
                    SharedPreferences recommendSharedPreferences = Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType);
                    recommendSharedPreferences.edit().clear().commit();
                }
            }
            hasCryptModeChecked = true;
        }

    }

    /**
     * Both entry points delegate to the GCM variants.
     */
    public static String encryptAES128(String key, String value) {
        return encryptAES128GCM(key, value);
    }

    public static String decryptAES128(String key, String encrypted) {
        return decryptAES128GCM(key, encrypted);
    }

    private static final String HEX = "0123456789ABCDEF";

    @Deprecated
    public static String encryptAES128NoMode(String key, String cleartext) {
        LogUtils.debug("Deprecated Encryption Algorithms.");
        throw new RuntimeException();
    }

    /**
     * Cipher "AES" uses the provider's default mode and padding; any failure is logged and gives
     * null.
     */
    private static String decryptAES128NoMode(String key, String encrypted) {
        try {
            byte[] raw = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            byte[] enc = toByte(encrypted);

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] result = cipher.doFinal(enc);
            return new String(result);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return null;
    }

    @Deprecated
    public static String encryptAES128ECB(String key, String cleartext) {
        LogUtils.debug("Deprecated Encryption Algorithms.");
        throw new RuntimeException();
    }

    /**
     * Expects hex input; the plaintext bytes are decoded with the platform default charset, and a
     * bad key, padding or hex input is logged and gives null.
     */
    public static String decryptAES128ECB(String key, String encrypted) {
        try {
            byte[] raw = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            byte[] enc = toByte(encrypted);

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] result = cipher.doFinal(enc);
            return new String(result);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return null;
    }

    /**
     * A null cleartext is encrypted as the empty string. No IV is passed, so the cipher supplies
     * one, which getIV reads back to store with the ciphertext. doFinal appends the 16-byte GCM
     * tag, so a one-byte cleartext gives 34 hex digits after the '-'. Errors give null.
     */
    public static String encryptAES128GCM(String key, String cleartext) {
        if (cleartext == null) cleartext = "";

        String encStr = null;
        try {
            byte[] raw = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
            String iv = toHex(cipher.getIV());
            String enc = toHex(encrypted);
            // "IV-暗号文" の16進表記
            encStr = iv + "-" + enc;
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return encStr;
    }

    /**
     * Splits on '-' into IV and ciphertext. A null input, a missing '-', a wrong key or a failed
     * tag check is logged and gives null.
     */
    public static String decryptAES128GCM(String key, String encrypted) {
        try {
            String[] split = encrypted.split("-", 0);

            byte[] raw = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = toByte(split[0]);
            byte[] enc = toByte(split[1]);

            IvParameterSpec ivparam = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivparam);
            byte[] result = cipher.doFinal(enc);
            return new String(result);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return null;
    }

    /**
     * Always returns 16 bytes and ignores any seed bytes past 16. Example: seed "abc" gives a, b,
     * c followed by thirteen 0x30 bytes.
     */
    private static byte[] getRawKey(byte[] seed) {
        byte[] rawKey = new byte[16]; // AES128
        for (int i = 0; i < rawKey.length; i++) {
            if (seed.length >= i + 1) {
                rawKey[i] = seed[i];
            } else {
                rawKey[i] = 0x30;
            }
        }
        return rawKey;
    }

    /**
     * Reads two hex digits per byte and ignores an odd trailing digit; a non-hex pair throws
     * NumberFormatException. Example: "0AFF" gives {0x0A, (byte) 0xFF}.
     */
    private static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * A null array gives the empty string; each byte becomes two uppercase hex digits, so 16 bytes
     * give 32 characters.
     */
    private static String toHex(byte[] buf) {
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 0x0f removes sign extension, so byte -1 gives "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * 文字列のSHA-256ハッシュを16進文字列で返す。
     */
    public static String sha256(String text) {
        // Returns 64 uppercase hex characters; a null text or missing algorithm is caught, logged
        // and gives null.
        String hash = null;
        try {
            byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(textBytes);
            hash = toHex(digest);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return hash;
    }


    /**
     * ROT13の実装。
     */
    public static String rot13(String val) {
        // Only ASCII letters are rotated, and applying it twice restores the input. Example:
        // "Ab-z" becomes "No-m".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            if (c >= 'a' && c <= 'm' || c >= 'A' && c <= 'M') {
                c = (char) (c + 13);
            } else if (c >= 'n' && c <= 'z' || c >= 'N' && c <= 'Z') {
                c = (char) (c - 13);
            }
            sb.append(c);
        }
        return sb.toString();
    }

}
