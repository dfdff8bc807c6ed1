/*
 * Stand-in for the maker's uz.yt.pkix JCA provider (not available).
 * It is BouncyCastle's provider, registered under the name "BC" and appended after the JDK's providers
 * (the plugins expect the JDK's PKCS12 key store), with the OzDSt services added:
 * OzDSt 1092-2009 alg 2 is GOST R 34.10-2001 on the CryptoPro-A curve and OzDSt 1106-2009 alg 2 param A is
 * GOST R 34.11-94 with the "D-A" S-box; the certificates embedded in the code verify with exactly these.
 * BouncyCastle's operator finders have no public way to learn new names, so the OzDSt entries are put into
 * their tables, so that new signatures, requests, certificates and CMS carry the Uzbek OIDs.
 */
package uz.yt.pkix.jcajce.provider;

import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.Strings;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.KeyFactorySpi;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.KeyPairGeneratorSpi;
import uz.yt.pkix.jcajce.provider.keystore.YTKeyStoreSpi;

public class YTProvider {

    /** Registers the provider once and returns it. */
    public static synchronized Provider install() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        if (provider.getService("MessageDigest", DefaultAlgParams.OZDST_DIGEST_ALG) == null) {
            addServices((BouncyCastleProvider) provider);
        }
        return provider;
    }

    private static void addServices(BouncyCastleProvider bc) {
        String digestOid = YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A.getId();
        String signatureOid = YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A.getId();
        String keyOid = YTObjectIdentifiers.uzdst_1092_2009_alg_2.getId();

        bc.addAlgorithm("MessageDigest." + DefaultAlgParams.OZDST_DIGEST_ALG, "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest");
        bc.addAlgorithm("Alg.Alias.MessageDigest." + digestOid, DefaultAlgParams.OZDST_DIGEST_ALG);
        bc.addAlgorithm("Signature." + DefaultAlgParams.OZDST_SIGNATURE_ALG, "org.bouncycastle.jcajce.provider.asymmetric.ecgost.SignatureSpi");
        bc.addAlgorithm("Alg.Alias.Signature." + signatureOid, DefaultAlgParams.OZDST_SIGNATURE_ALG);
        bc.addAlgorithm("KeyPairGenerator." + DefaultAlgParams.OZDST_KEY_ALG, KeyPairGeneratorSpi.class.getName());
        bc.addAlgorithm("KeyFactory." + DefaultAlgParams.OZDST_KEY_ALG, KeyFactorySpi.class.getName());
        bc.addAlgorithm("Alg.Alias.KeyFactory." + keyOid, DefaultAlgParams.OZDST_KEY_ALG);
        bc.addAlgorithm("KeyStore." + DefaultAlgParams.getDefaultKeystoreType(), YTKeyStoreSpi.class.getName());
        bc.addKeyInfoConverter(YTObjectIdentifiers.uzdst_1092_2009_alg_2, new KeyFactorySpi());

        table(DefaultSignatureAlgorithmIdentifierFinder.class, "algorithms")
                .put(Strings.toUpperCase(DefaultAlgParams.OZDST_SIGNATURE_ALG), YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A);
        table(DefaultDigestAlgorithmIdentifierFinder.class, "digestOids")
                .put(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A, YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A);
        table(DefaultDigestAlgorithmIdentifierFinder.class, "digestNameToOids")
                .put(DefaultAlgParams.OZDST_DIGEST_ALG, YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A);
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> table(Class<?> finder, String name) {
        try {
            Field field = finder.getDeclaredField(name);
            field.setAccessible(true);
            return (Map<Object, Object>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
