/*
 * Stand-in for the maker's uz.yt.pkix library (not available): an OzDSt 1092-2009 algorithm 2 private key,
 * BouncyCastle's GOST R 34.10-2001 key encoded as PKCS#8 under the Uzbek OIDs (the private value as an INTEGER;
 * the real encoding is unknown).
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PrivateKey;

public class YTECOzDSTPrivateKey extends BCECGOST3410PrivateKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;

    public YTECOzDSTPrivateKey(String algorithm, BigInteger d, ECParameterSpec spec) {
        super(new ECPrivateKeySpec(d, spec));
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public byte[] getEncoded() {
        try {
            return new PrivateKeyInfo(YTECOzDSTPublicKey.algorithmIdentifier(getParams()), new ASN1Integer(getS()))
                    .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }
}
