/*
 * Stand-in for the maker's uz.yt.pkix library (not available).
 * OzDSt 1092-2009 algorithm 2 with parameter set A is GOST R 34.10-2001 on the CryptoPro-A curve: all four
 * certificates embedded in the code lie on it and verify with it.
 * "-C" (the ID card's curve, PKI.java) appears in no data. Here it is CryptoPro-XchA, the key-exchange set,
 * which is the same curve as CryptoPro-A, so that card keys agree with software keys (cipher, tunnel);
 * in certificates it is written with parameter set A, the only one seen.
 */
package uz.yt.pkix.asn1.yt;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

public class ECOzDSTNamedCurves {

    private static final Map<String, String> CURVES = new HashMap<>();
    private static final Map<String, ASN1ObjectIdentifier> OIDS = new HashMap<>();

    static {
        CURVES.put("OZDST-1092-2009-2-A", "GostR3410-2001-CryptoPro-A");
        CURVES.put("OZDST-1092-2009-2-C", "GostR3410-2001-CryptoPro-XchA");
        OIDS.put("OZDST-1092-2009-2-A", YTObjectIdentifiers.uzdst_1092_2009_alg_2_param_A);
        OIDS.put("OZDST-1092-2009-2-C", YTObjectIdentifiers.uzdst_1092_2009_alg_2_param_A);
    }

    public static ECDomainParameters getByName(String name) {
        String curve = CURVES.get(name);
        if (curve == null) {
            return null;
        }
        X9ECParameters x9 = ECGOST3410NamedCurves.getByNameX9(curve);
        return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
    }

    public static ASN1ObjectIdentifier getOID(String name) {
        return OIDS.get(name);
    }

    public static String getName(ASN1ObjectIdentifier oid) {
        return YTObjectIdentifiers.uzdst_1092_2009_alg_2_param_A.equals(oid) ? "OZDST-1092-2009-2-A" : null;
    }
}
