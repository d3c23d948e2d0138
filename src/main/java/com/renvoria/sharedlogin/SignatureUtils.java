package com.renvoria.sharedlogin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public final class SignatureUtils {

    public static final SignatureUtils INSTANCE = new SignatureUtils();

    private SignatureUtils() {
    }

    /**
     * SHA-256 of the package's signing certificate as uppercase hex pairs joined by ':', the
     * format of packageSignatureMap; null when the package is not installed.
     */
    public String getSignatureHash(Context context, String packageName) {
        try {
            // Only the first signature is hashed; any other signer of the package is ignored.
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                // A colon goes before every pair but the first, so 32 bytes give 95 characters.
                if (hash.length() > 0)
                    hash.append(':');
                hash.append(String.format("%02X", b));
            }
            return hash.toString();
        } catch (Exception ex) {
            return null;
        }
    }
}
