/*
 * Stand-in for the maker's uz.yt.pkix library (not available): the default algorithm names.
 * The OzDSt signature name is this stand-in's own; the provider (YTProvider) serves it.
 */
package uz.yt.pkix;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

public class DefaultAlgParams {

    public static final String OZDST_KEY_ALG = "OZDST-1092-2009-2";
    public static final String OZDST_DIGEST_ALG = "OZDST-1106-2009-2-A";
    public static final String OZDST_SIGNATURE_ALG = OZDST_DIGEST_ALG + "with" + OZDST_KEY_ALG;

    public static String getDefaultSignatureAlg(String keyAlgorithm) {
        if (keyAlgorithm != null && keyAlgorithm.startsWith(OZDST_KEY_ALG)) {
            return OZDST_SIGNATURE_ALG;
        }
        throw new IllegalArgumentException("no signature algorithm for key algorithm " + keyAlgorithm);
    }

    public static String getDefaultDigestAlg() {
        return OZDST_DIGEST_ALG;
    }

    public static String getDefaultKeystoreType() {
        return "YTKS";
    }

    public static AlgorithmParameterSpec getDefaultKeyParamSpec(String keyAlgorithm) throws InvalidAlgorithmParameterException {
        if (keyAlgorithm != null && keyAlgorithm.startsWith(OZDST_KEY_ALG)) {
            return new ECGenParameterSpec(OZDST_KEY_ALG + "-A");
        }
        throw new InvalidAlgorithmParameterException("no parameters for key algorithm " + keyAlgorithm);
    }
}
