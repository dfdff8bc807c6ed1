/*
 * Stand-in for the maker's uz.yt.pkix library (not available): names the OzDSt signature of a CMS signer.
 */
package uz.yt.pkix.jcajce.cms;

import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class YTCMSSignatureAlgorithmNameGenerator extends DefaultCMSSignatureAlgorithmNameGenerator {

    public YTCMSSignatureAlgorithmNameGenerator() {
        setSigningDigestAlgorithmMapping(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A, DefaultAlgParams.OZDST_DIGEST_ALG);
        setSigningEncryptionAlgorithmMapping(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A, DefaultAlgParams.OZDST_KEY_ALG);
        setSigningEncryptionAlgorithmMapping(YTObjectIdentifiers.uzdst_1092_2009_alg_2, DefaultAlgParams.OZDST_KEY_ALG);
    }
}
