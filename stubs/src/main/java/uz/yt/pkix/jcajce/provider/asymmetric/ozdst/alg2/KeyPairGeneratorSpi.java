/*
 * Stand-in for the maker's uz.yt.pkix library (not available): generates OzDSt 1092-2009 algorithm 2 key pairs
 * with BouncyCastle's EC key pair generator on the named OzDSt curve.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;

public class KeyPairGeneratorSpi extends java.security.KeyPairGenerator {

    private String curveName = "OZDST-1092-2009-2-A";
    private SecureRandom random = new SecureRandom();

    public KeyPairGeneratorSpi() {
        super(KeyFactorySpi.ALGORITHM);
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        this.random = random;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof ECGenParameterSpec) || ECOzDSTNamedCurves.getByName(((ECGenParameterSpec) params).getName()) == null) {
            throw new InvalidAlgorithmParameterException("OzDSt curve name expected");
        }
        this.curveName = ((ECGenParameterSpec) params).getName();
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        ECDomainParameters dp = ECOzDSTNamedCurves.getByName(curveName);
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(dp, random));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        ECNamedCurveSpec spec = KeyFactorySpi.spec(curveName, dp);
        return new KeyPair(
                new YTECOzDSTPublicKey(KeyFactorySpi.ALGORITHM, (ECPublicKeyParameters) pair.getPublic(), spec),
                new YTECOzDSTPrivateKey(KeyFactorySpi.ALGORITHM, ((ECPrivateKeyParameters) pair.getPrivate()).getD(), spec));
    }
}
