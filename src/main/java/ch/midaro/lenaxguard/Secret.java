/*
 * Keeps the pairing token AES-GCM encrypted, using a key held in the AndroidKeyStore, and stores
 * it as Base64 of a 12-byte IV followed by the ciphertext in the preferences from Sync.prefs. A
 * plaintext copy is written only when encryption fails. token() re-encrypts any plaintext it
 * finds, so the value moves over once the keystore works. A volatile in-memory copy answers
 * repeated reads without decrypting.
 */
package ch.midaro.lenaxguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Kopplungs-Code, verschlüsselt mit einem Schlüssel aus dem AndroidKeyStore; Klartext nur als Fallback. */
final class Secret {

    private static final String KEY = "tokenEnc", PLAIN = "token", ALIAS = "lg-token";
    /**
     * Null means not read yet. After clear() it holds "", so token() returns "" without touching
     * the preferences.
     */
    private static volatile String cached;  // Kopie im Speicher

    static String token(Context c) {
        String t = cached;
        if (t != null) return t;
        SharedPreferences p = Sync.prefs(c);
        // setToken drops the plaintext only if encryption succeeds; otherwise it writes it
        // straight back.
        t = p.getString(PLAIN, "");                       // Klartext-Kopie wird neu
        if (!t.isEmpty()) { setToken(c, t); return t; }   // verschlüsselt gespeichert.
        String enc = p.getString(KEY, "");
        if (enc.isEmpty()) return "";
        try {
            // Bytes 0 to 11 are the IV and the rest is ciphertext with its 128-bit tag. A blob
            // shorter than 12 bytes throws here and ends in the catch.
            byte[] blob = Base64.decode(enc, Base64.NO_WRAP), iv = new byte[12],
                   ct = new byte[blob.length - 12];
            System.arraycopy(blob, 0, iv, 0, 12);
            System.arraycopy(blob, 12, ct, 0, ct.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            t = new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
            // Only a successful decrypt is cached, so after a failure every call tries again and
            // returns "".
            cached = t;
            return t;
        } catch (Exception e) {
            Log.w("LenaXGuard", "Geräteschlüssel nicht lesbar", e);
            return "";
        }
    }

    static void setToken(Context c, String token) {
        SharedPreferences.Editor ed = Sync.prefs(c).edit().remove(PLAIN);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed because the keystore key makes the cipher choose a random one, which
            // getIV() reads back.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV(), ct = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            byte[] blob = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(ct, 0, blob, iv.length, ct.length);
            ed.putString(KEY, Base64.encodeToString(blob, Base64.NO_WRAP));
        } catch (Exception e) {
            ed.putString(PLAIN, token);   // Keystore nicht nutzbar → Klartext-Fallback
        }
        ed.apply();
        // Cached right away because apply() writes to disk later.
        cached = token;
    }

    static void clear(Context c) {
        Sync.prefs(c).edit().remove(PLAIN).remove(KEY).apply();
        cached = "";
    }

    /** true = Code liegt verschlüsselt vor, false = als Klartext-Fallback oder gar nicht. */
    static boolean protectedByKeystore(Context c) {
        // Both checks are needed: after a failed encryption an older encrypted value can still sit
        // beside the plaintext.
        return !Sync.prefs(c).getString(KEY, "").isEmpty()
                && Sync.prefs(c).getString(PLAIN, "").isEmpty();
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reuses the key stored under the alias if there is one. Otherwise it generates a 256-bit
        // AES key limited to GCM without padding, and that key cannot be exported from the
        // keystore.
        if (ks.containsAlias(ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }
}
