/*
 * String-form view of a checked PKCS#7 document: the document text, the certificate views and one
 * SignerView per signer, all set by the constructor.
 */
package uz.yt.cams.us.common.pki.view;

import java.util.List;

public class Pkcs7InfoView {
    private String document_64;
    private List<CertificateView> certificates;
    private List<SignerView> signers;

    /**
     * The lists are stored as passed, not copied, so later changes to them show through this view.
     */
    public Pkcs7InfoView(String document_64, List<CertificateView> certificates, List<SignerView> signers) {
        this.document_64 = document_64;
        this.certificates = certificates;
        this.signers = signers;
    }

    /**
     * Flat counterpart of one signer's result: the signer's identity is split into serial number
     * and issuer name, and times, byte values and the exception are held as strings.
     */
    public static class SignerView {
        private String serial_number;
        private String issuer_name;
        private String signing_time;
        private String signature;
        private String digest;
        private boolean verified;
        private boolean certificate_verified;
        private List<CertificateView> certificate;
        private CertificateView trusted_certificate;
        private List<String> policy_identifiers;
        private String exception;

        /**
         * Six of the eleven parameters are Strings and two are booleans, so a swapped argument
         * compiles silently.
         */
        public SignerView(String serial_number, String issuer_name, String signing_time, String signature, String digest,
                          boolean verified, boolean certificate_verified, List<CertificateView> certificate,
                          CertificateView trusted_certificate, List<String> policy_identifiers, String exception) {
            this.serial_number = serial_number;
            this.issuer_name = issuer_name;
            this.signing_time = signing_time;
            this.signature = signature;
            this.digest = digest;
            this.verified = verified;
            this.certificate_verified = certificate_verified;
            this.certificate = certificate;
            this.trusted_certificate = trusted_certificate;
            this.policy_identifiers = policy_identifiers;
            this.exception = exception;
        }
    }
}
