/*
 * A single static check that decides whether purchase data was signed by the key behind the base64
 * public key. The key is decoded into an X.509 RSA key, and the data's UTF-8 bytes are verified
 * against the base64-decoded signature.
 */
package app.prefs;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature (SHA1withRSA over the purchase JSON) against the app's base64
 * X.509 RSA public key. Anything that cannot be decoded or does not verify is refused.
 */
public final class SignatureVerifier {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty argument is refused before any decoding happens.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            // Malformed base64, a bad key or a wrong signature length all throw, and end in the
            // catch below as false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w("SignatureVerifier", "Purchase signature refused: " + e);
            return false;
        }
    }
}
