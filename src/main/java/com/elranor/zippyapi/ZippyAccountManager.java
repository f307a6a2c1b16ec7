/*
 * Persists one signed-in account as a JSON record under a single key in private SharedPreferences,
 * read and written with Gson on every call and never cached in memory. Each save method reads the
 * stored record, or starts a new one, changes its fields and commits the whole record back, so
 * separate saves of the token, email, password and Facebook id build up one record. Passwords go
 * through crypt, whose AES key lives under a second key in the same preferences; clear removes
 * only the account, so that key survives. Each save is a read-modify-write with no locking of its
 * own.
 */
package com.elranor.zippyapi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the signed-in account (token, email, encrypted password, Facebook id) as a ZippyAccount
 * in private preferences. ZippyApi locks on the instance around changes.
 */
public class ZippyAccountManager {

    private static final String PREFS_NAME = "ZippyAccount";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_SECRET = "secret";

    /** A token this close to its expiry counts as expired, so it is renewed before it fails. */
    private static final long EXPIRY_MARGIN_MS = 60 * 1000;

    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    public ZippyAccountManager(Application application) {
        mPrefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A record holding only an email, password or Facebook id does not count as authorized; it
     * needs an access token.
     */
    public boolean isAuthorized() {
        ZippyAccount account = getAccount();
        return account != null && account.accessToken != null;
    }

    public boolean isExpired() {
        ZippyAccount account = getAccount();
        // tokenExpiresIn is in seconds and the stamps are in milliseconds: saved at T with
        // expiresIn 3600, the token counts as expired from T + 3,540,000 ms. With no record at all
        // this returns false.
        return account != null && System.currentTimeMillis() >= account.tokenRetrievedAt + account.tokenExpiresIn * 1000 - EXPIRY_MARGIN_MS;
    }

    public void save(AccessToken token) {
        ZippyAccount account = getOrNewAccount();
        account.accessToken = token.accessToken;
        account.tokenType = token.tokenType;
        account.tokenExpiresIn = token.expiresIn;
        // The retrieval time is the device clock at the moment of saving, and isExpired adds the
        // expiry to it.
        account.tokenRetrievedAt = System.currentTimeMillis();
        account.refreshToken = token.refreshToken;
        account.tokenScope = token.scope;
        putAccount(account);
    }

    public void saveEmail(String email) {
        ZippyAccount account = getOrNewAccount();
        account.email = email;
        putAccount(account);
    }

    public void savePassword(String password) {
        ZippyAccount account = getOrNewAccount();
        // Stored encrypted, never in plain text; a null password stores null.
        account.encrytedPassword = crypt(Cipher.ENCRYPT_MODE, password);
        putAccount(account);
    }

    public void saveFacebookID(String facebookID) {
        ZippyAccount account = getOrNewAccount();
        account.facebookID = facebookID;
        putAccount(account);
    }

    /**
     * The stored account, or null when nobody is signed in.
     */
    public ZippyAccount getAccount() {
        // With nothing stored, getString returns null and Gson's fromJson of a null string returns
        // null.
        return mGson.fromJson(mPrefs.getString(KEY_ACCOUNT, null), ZippyAccount.class);
    }

    /**
     * Stores the account as given; null clears it.
     */
    public void putAccount(ZippyAccount account) {
        if (account == null) {
            // Null goes to clear, so the key is removed rather than set to the JSON text of null.
            clear();
        } else {
            // commit writes synchronously, so the next getAccount already sees the new record.
            mPrefs.edit().putString(KEY_ACCOUNT, mGson.toJson(account)).commit();
        }
    }

    public void clear() {
        // The key under KEY_SECRET stays, so a password saved after clearing still uses the same
        // AES key.
        mPrefs.edit().remove(KEY_ACCOUNT).commit();
    }

    /**
     * Never null: without an account the token's fields are null.
     */
    public AccessToken getAccessToken() {
        AccessToken token = new AccessToken();
        ZippyAccount account = getAccount();
        if (account != null) {
            token.accessToken = account.accessToken;
            token.tokenType = account.tokenType;
            token.expiresIn = account.tokenExpiresIn;
            token.refreshToken = account.refreshToken;
            token.scope = account.tokenScope;
        }
        return token;
    }

    public String getEmail() {
        ZippyAccount account = getAccount();
        return account != null ? account.email : null;
    }

    public String getPassword() {
        ZippyAccount account = getAccount();
        // A record without a password yields null through crypt's null check; a value that cannot
        // be decrypted throws instead.
        return account != null ? crypt(Cipher.DECRYPT_MODE, account.encrytedPassword) : null;
    }

    public String getKeyFacebookId() {
        ZippyAccount account = getAccount();
        return account != null ? account.facebookID : null;
    }

    private ZippyAccount getOrNewAccount() {
        ZippyAccount account = getAccount();
        // A new record is not stored here; it is stored only when the caller passes it to
        // putAccount.
        return account != null ? account : new ZippyAccount();
    }

    /**
     * AES with a random key made on first use and kept beside the account; the IV leads the
     * encrypted text.
     */
    private String crypt(int mode, String text) {
        if (text == null) {
            return null;
        }
        try {
            String secret = mPrefs.getString(KEY_SECRET, null);
            // The key is made on the first encryption or decryption: 16 random bytes, i.e.
            // AES-128. It is committed before use, so later decryptions find the same key; if it
            // were lost, stored passwords could no longer be decrypted.
            if (secret == null) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                secret = Base64.encodeToString(key, Base64.NO_WRAP);
                mPrefs.edit().putString(KEY_SECRET, secret).commit();
            }
            SecretKeySpec key = new SecretKeySpec(Base64.decode(secret, Base64.NO_WRAP), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.ENCRYPT_MODE) {
                // A fresh IV is used for each encryption, so the same password gives different
                // stored text each time.
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, key, new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
                // Layout is the 16-byte IV followed by the ciphertext. For example, an 8-byte
                // password pads to 16 bytes, giving 32 bytes, which is 44 Base64 characters.
                byte[] all = new byte[iv.length + body.length];
                System.arraycopy(iv, 0, all, 0, iv.length);
                System.arraycopy(body, 0, all, iv.length, body.length);
                return Base64.encodeToString(all, Base64.NO_WRAP);
            }
            byte[] all = Base64.decode(text, Base64.NO_WRAP);
            // Decryption takes the first 16 bytes as the IV and the rest as the ciphertext,
            // matching the layout written above.
            cipher.init(mode, key, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a wrong key, bad padding or too short an input, surfaces as an
            // unchecked exception, not as a null result.
            throw new IllegalStateException(e);
        }
    }
}
