/*
 * Keeps pairing state in the private "device" preferences: the gateway URL that marks the device
 * as paired, a session id, and a token sealed with AES-GCM under a key held in the Android
 * keystore. save encrypts the token with the gateway URL as additional authenticated data. It then
 * clears every other entry, including any session, and writes URL, ciphertext and IV in one
 * commit. token reverses this and returns null unless both a token and the matching URL are
 * stored. key looks up the keystore entry under ALIAS and creates it on first use, so save and
 * token share one key.
 */
package hr.dravelor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class DeviceStore {
    private static final String ALIAS = "learning-gate-device";
    private static final String GATEWAY = "https://gateway.example";
    private final SharedPreferences settings;

    DeviceStore(Context context) {
        settings = context.getSharedPreferences("device", Context.MODE_PRIVATE);
    }

    boolean paired() {
        // Paired only when the stored URL equals GATEWAY exactly; a missing entry reads as null
        // and counts as unpaired.
        return GATEWAY.equals(settings.getString("url", null));
    }

    String session() {
        return settings.getString("session", null);
    }

    void session(String id) {
        // apply writes asynchronously; passing null removes the session entry, as the boot handler
        // in GateController does.
        settings.edit().putString("session", id).apply();
    }

    String token() throws Exception {
        var encrypted = settings.getString("token", null);
        if (encrypted == null || !paired()) return null;
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, decode(settings.getString("iv", ""))));
        // The AAD must match what save supplied, or doFinal fails its tag check and throws instead
        // of returning a token.
        cipher.updateAAD(GATEWAY.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(decode(encrypted)), StandardCharsets.UTF_8);
    }

    void save(String token) throws Exception {
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because keystore keys require the provider to choose a random one, which
        // is read back with getIV before the commit.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(GATEWAY.getBytes(StandardCharsets.UTF_8));
        var sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // Store the gateway and token in one commit so an interrupted write
        // cannot leave half-paired state behind.
        var saved = settings.edit().clear()
                .putString("url", GATEWAY)
                .putString("token", Base64.encodeToString(sealed, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit();
        // A false commit means nothing was stored, and the caller gets an IOException carrying a
        // message for the user.
        if (!saved) {
            throw new IOException("Uparivanje nije spremljeno. Zatraži novi kod.");
        }
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    private static SecretKey key() throws Exception {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is stored without a password, so it is fetched with null; an existing entry is
        // reused so earlier ciphertexts stay decryptable.
        var existing = (SecretKey) keyStore.getKey(ALIAS, null);
        if (existing != null) return existing;

        var generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        // The key is limited to GCM with no padding, matching the transformation used in save and
        // token.
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
