/*
 * Stand-in for the maker's uz.yt.pkix library (not available): an OzDSt 1092-2009 algorithm 2 public key.
 * The arithmetic is BouncyCastle's GOST R 34.10-2001 key; only the encoding carries the Uzbek OIDs
 * (SubjectPublicKeyInfo as in the embedded certificates: OCTET STRING of little-endian X and Y).
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class YTECOzDSTPublicKey extends BCECGOST3410PublicKey {

    private static final long serialVersionUID = 1L;

    public YTECOzDSTPublicKey(String algorithm, ECPublicKeyParameters params, ECParameterSpec spec) {
        super(algorithm, params, spec);
    }

    static AlgorithmIdentifier algorithmIdentifier(ECParameterSpec spec) {
        ASN1ObjectIdentifier paramSet = null;
        if (spec instanceof ECNamedCurveSpec) {
            paramSet = ECOzDSTNamedCurves.getOID(((ECNamedCurveSpec) spec).getName());
        }
        if (paramSet == null) {
            paramSet = YTObjectIdentifiers.uzdst_1092_2009_alg_2_param_A;
        }
        return new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_1092_2009_alg_2, new DERSequence(paramSet));
    }

    static byte[] littleEndian(BigInteger value) {
        byte[] be = BigIntegers.asUnsignedByteArray(32, value);
        byte[] le = new byte[32];
        for (int i = 0; i < 32; i++) {
            le[i] = be[31 - i];
        }
        return le;
    }

    @Override
    public byte[] getEncoded() {
        ECPoint q = getQ().normalize();
        byte[] key = new byte[64];
        System.arraycopy(littleEndian(q.getAffineXCoord().toBigInteger()), 0, key, 0, 32);
        System.arraycopy(littleEndian(q.getAffineYCoord().toBigInteger()), 0, key, 32, 32);
        try {
            return new SubjectPublicKeyInfo(algorithmIdentifier(getParams()), new DEROctetString(key)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }
}
