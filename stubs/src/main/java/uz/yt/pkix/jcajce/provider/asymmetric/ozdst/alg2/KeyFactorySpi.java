/*
 * Stand-in for the maker's uz.yt.pkix library (not available): reads OzDSt 1092-2009 algorithm 2 keys
 * (X.509 and PKCS#8 encodings under the Uzbek OIDs) into YTECOzDST keys.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;

public class KeyFactorySpi extends java.security.KeyFactorySpi implements AsymmetricKeyInfoConverter {

    public static final String ALGORITHM = "OZDST-1092-2009-2";

    static ECNamedCurveSpec spec(String curveName, ECDomainParameters dp) {
        return new ECNamedCurveSpec(curveName, dp.getCurve(), dp.getG(), dp.getN(), dp.getH(), dp.getSeed());
    }

    private static String curveName(AlgorithmIdentifier algId) throws IOException {
        ASN1Encodable params = algId.getParameters();
        ASN1ObjectIdentifier paramSet = params instanceof ASN1Sequence
                ? ASN1ObjectIdentifier.getInstance(((ASN1Sequence) params).getObjectAt(0))
                : ASN1ObjectIdentifier.getInstance(params);
        String name = ECOzDSTNamedCurves.getName(paramSet);
        if (name == null) {
            throw new IOException("unknown OzDSt parameter set " + paramSet);
        }
        return name;
    }

    private static BigInteger fromLittleEndian(byte[] b, int off) {
        byte[] be = new byte[32];
        for (int i = 0; i < 32; i++) {
            be[i] = b[off + 31 - i];
        }
        return new BigInteger(1, be);
    }

    @Override
    public PublicKey generatePublic(SubjectPublicKeyInfo info) throws IOException {
        String name = curveName(info.getAlgorithm());
        ECDomainParameters dp = ECOzDSTNamedCurves.getByName(name);
        byte[] key = ASN1OctetString.getInstance(info.parsePublicKey()).getOctets();
        if (key.length != 64) {
            throw new IOException("invalid OzDSt public key length " + key.length);
        }
        ECPublicKeyParameters params = new ECPublicKeyParameters(
                dp.getCurve().validatePoint(fromLittleEndian(key, 0), fromLittleEndian(key, 32)), dp);
        return new YTECOzDSTPublicKey(ALGORITHM, params, spec(name, dp));
    }

    @Override
    public PrivateKey generatePrivate(PrivateKeyInfo info) throws IOException {
        String name = curveName(info.getPrivateKeyAlgorithm());
        ASN1Encodable key = info.parsePrivateKey();
        BigInteger d = key instanceof ASN1Integer
                ? ((ASN1Integer) key).getValue()
                : fromLittleEndian(ASN1OctetString.getInstance(key).getOctets(), 0);
        return new YTECOzDSTPrivateKey(ALGORITHM, d, spec(name, ECOzDSTNamedCurves.getByName(name)));
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof X509EncodedKeySpec)) {
            throw new InvalidKeySpecException("X509EncodedKeySpec expected");
        }
        try {
            return generatePublic(SubjectPublicKeyInfo.getInstance(((X509EncodedKeySpec) keySpec).getEncoded()));
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
            throw new InvalidKeySpecException("PKCS8EncodedKeySpec expected");
        }
        try {
            return generatePrivate(PrivateKeyInfo.getInstance(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        if (keySpec.isAssignableFrom(X509EncodedKeySpec.class) && key instanceof PublicKey) {
            return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
        }
        if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key instanceof PrivateKey) {
            return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
        }
        throw new InvalidKeySpecException("unsupported key spec " + keySpec.getName());
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            if (key instanceof PublicKey) {
                return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
            }
            return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }
}
