/*
 * String-form view of one time-stamp token's data and result, matching TimeStampBasicInfo field
 * for field except that the signer identity is split into serial number and issuer name.
 */
package uz.yt.cams.us.common.pki.view;

import java.util.List;

public class TimeStampBasicInfoView {
    private String time;
    private String serial_number;
    private String tsa;
    private String tsa_policy;
    private String hash_algorithm;
    private String message_imprint_alg_oid;
    private String message_imprint_digest;
    private String signer_serial_number;
    private String signer_issuer_name;
    private List<CertificateView> certificates;
    private boolean verified;
    private String exception;

    /**
     * Ten of the twelve parameters are Strings, in the order of the fields; a swapped pair
     * compiles without error.
     */
    public TimeStampBasicInfoView(String time, String serial_number, String tsa, String tsa_policy, String hash_algorithm,
                                  String message_imprint_alg_oid, String message_imprint_digest, String signer_serial_number,
                                  String signer_issuer_name, List<CertificateView> certificates, boolean verified, String exception) {
        this.time = time;
        this.serial_number = serial_number;
        this.tsa = tsa;
        this.tsa_policy = tsa_policy;
        this.hash_algorithm = hash_algorithm;
        this.message_imprint_alg_oid = message_imprint_alg_oid;
        this.message_imprint_digest = message_imprint_digest;
        this.signer_serial_number = signer_serial_number;
        this.signer_issuer_name = signer_issuer_name;
        this.certificates = certificates;
        this.verified = verified;
        this.exception = exception;
    }
}
