/*
 * Looks up an installed package's signing signatures and returns the hash of the first one, as
 * computed by SignatureHasher.
 */
package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.NoSuchAlgorithmException;

public class SignatureUtil {
    
    public static String getPackageSignature(Context context, String packageName) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        Signature[] signatures = packageInfo.signatures;
        // A package with no signatures raises SecurityException instead of returning a value. Only
        // the first signature is hashed even when there are several.
        if (signatures == null || signatures.length <= 0) {
            throw new SecurityException();
        }
        
        String signatureHash = SignatureHasher.hash(signatures[0]);
        return signatureHash;
    }

}
