// Stand-in for androidx.security:security-crypto's EncryptedSharedPreferences, which no reachable
// registry serves: only the members this project calls. Encrypting a preferences file is not
// rebuilt here, so create always refuses and callers fall back to their plain preferences.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class EncryptedSharedPreferences {

    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private EncryptedSharedPreferences() {
    }

    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException, IOException {
        throw new GeneralSecurityException("encrypted preferences are not available in this stand-in");
    }
}
