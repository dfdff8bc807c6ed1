/*
 * Stand-in for the maker's uz.yt.pkix library (not available).
 * The key, parameter-set and signature OIDs are those found in the certificates embedded in the code.
 * uzdst_digest_1106_2009_alg_2_param_A and YT_OTHER appear in no data: their values were picked here.
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface YTObjectIdentifiers {

    ASN1ObjectIdentifier uzdst = new ASN1ObjectIdentifier("1.2.860.3.15.1.1");

    /** OzDSt 1092-2009 algorithm 2 public key */
    ASN1ObjectIdentifier uzdst_1092_2009_alg_2 = uzdst.branch("2.1");

    /** OzDSt 1092-2009 algorithm 2 parameter set A */
    ASN1ObjectIdentifier uzdst_1092_2009_alg_2_param_A = uzdst_1092_2009_alg_2.branch("1");

    ASN1ObjectIdentifier uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A = uzdst.branch("2.2.2.2");

    /** picked: no data names it */
    ASN1ObjectIdentifier uzdst_digest_1106_2009_alg_2_param_A = uzdst.branch("1.2.1");

    /** picked: no data names it */
    ASN1ObjectIdentifier YT_OTHER = new ASN1ObjectIdentifier("1.2.860.3.15.99");
}
