/*
 * Encrypts and decrypts short strings with one AES-256 key kept for the app. ensureKey loads the
 * key from its own private SharedPreferences file, or creates and stores a new one, and caches it
 * in a static field. encrypt and decrypt fetch the key through getKey, so callers need not call
 * ensureKey first. Each result is a Base64 string of a fresh 12-byte IV followed by the GCM
 * ciphertext and its 128-bit tag.
 */
package jp.co.ixtevan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ixtevan.ixgsystem.MyApplication;

/**
 * 設定値の暗号化・復号（AES/GCM）
 * 鍵はアプリ専用の領域（専用のSharedPreferences）に保存し、再起動後も同じ鍵を使う。
 * 暗号文は IV(12バイト) + 暗号データ を Base64 にした文字列。
 */
public final class CryptoHelper {
    private static final String TAG = CryptoHelper.class.getSimpleName();

    private static final String KEY_STORE_NAME = "IxgsystemKey";
    private static final String KEY_NAME = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static SecretKey secretKey;
    /**
     * Shared source for both key generation and IVs.
     */
    private static final SecureRandom random = new SecureRandom();

    private CryptoHelper() {
    }

    /**
     * 鍵を読み込む。保存された鍵がなければ作成して保存する。何度呼んでもよい。
     */
    public static synchronized void ensureKey() {
        // Cached after the first success, so later calls cost only the lock.
        if (secretKey != null) {
            return;
        }
        SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_NAME, null);
        if (stored != null) {
            secretKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            return;
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, random);
            SecretKey key = generator.generateKey();
            // commit writes synchronously before the key is cached. If generation or storage
            // throws, secretKey stays null and the next call tries again; until then, encrypt and
            // decrypt fail and return null.
            prefs.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            secretKey = key;
            Logger.logVerbose(TAG, "ensureKey() new key created");
        } catch (Exception e) {
            Logger.logError(TAG, "ensureKey() failed", e);
        }
    }

    private static SecretKey getKey() {
        ensureKey();
        return secretKey;
    }

    /**
     * 暗号化する。失敗した場合は null を返す。
     */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for each call, since GCM must never reuse an IV with the same key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For example, "abc" gives 3 ciphertext bytes plus a 16-byte tag, so out is 12 + 19 =
            // 31 bytes and the Base64 text is 44 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logError(TAG, "encrypt() failed", e);
            return null;
        }
    }

    /**
     * 復号する。失敗した場合（暗号文でない値を含む）は null を返す。
     */
    public static String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // Shorter input cannot hold an IV and any data. Input longer than the IV but shorter
            // than the IV plus the tag fails in doFinal and also yields null.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(),
                    new GCMParameterSpec(TAG_LENGTH_BITS, Arrays.copyOfRange(in, 0, IV_LENGTH)));
            // Verifies the tag; a wrong key or altered text throws and is reported as null.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any exception ends here, including one from malformed Base64.
            Logger.logVerbose(TAG, "decrypt() failed: " + e);
            return null;
        }
    }
}
