// Stand-in for androidx.security:security-crypto's MasterKeys, which no reachable registry
// serves: only the members this project calls. It makes the key in the device's Android Keystore;
// where there is none (as under Robolectric) getOrCreate throws, as the library does there.
package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

public final class MasterKeys {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder(
            "master_key_aes256_gcm", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    private MasterKeys() {
    }

    /** Returns the alias of the spec's key, making the key first when the keystore lacks it. */
    public static String getOrCreate(KeyGenParameterSpec spec) throws GeneralSecurityException, IOException {
        // The library rejects specs other than 256-bit AES-GCM; this stub accepts any spec.
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(spec.getKeystoreAlias())) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            generator.init(spec);
            generator.generateKey();
        }
        return spec.getKeystoreAlias();
    }
}
