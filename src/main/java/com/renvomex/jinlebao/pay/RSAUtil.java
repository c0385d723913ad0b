package com.renvomex.jinlebao.pay;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature UnionPay puts on its pay result ("data" signed with SHA1withRSA, the
 * signature Base64 encoded) against UnionPay's public key for the mode: "00" production, "01"
 * test. The keys below are placeholders to be replaced with UnionPay's Base64 X.509 public keys;
 * while they are, or with any other mode or a bad signature, verify answers false, so the payment
 * counts as failed.
 */
public class RSAUtil {

    /** UnionPay's public key for production mode "00". */
    public static final String PRODUCTION_PUBLIC_KEY = "YOUR_UNIONPAY_PRODUCTION_PUBLIC_KEY";
    /** UnionPay's public key for test mode "01". */
    public static final String TEST_PUBLIC_KEY = "YOUR_UNIONPAY_TEST_PUBLIC_KEY";

    public static boolean verify(String data, String sign, String mode) {
        String key;
        if ("00".equals(mode)) {
            key = PRODUCTION_PUBLIC_KEY;
        } else if ("01".equals(mode)) {
            key = TEST_PUBLIC_KEY;
        } else {
            return false;
        }
        if (data == null || sign == null) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(data.getBytes(Charset.forName("UTF-8")));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A placeholder or malformed key, or a signature that is not Base64.
            return false;
        }
    }
}
