package uz.yt.cams.us.common.pki.view;

/**
 * Holds string forms of a certificate's serial number, names, validity bounds and algorithms, all
 * set once by the constructor.
 */
public class CertificateView {
    private String serial_number;
    private String subject_name;
    private String issuer_name;
    private String valid_from;
    private String valid_to;
    private String public_key_algorithm;
    private String signature_algorithm;

    /**
     * All seven parameters are Strings, so swapping two at a call site still compiles; keep the
     * argument order aligned with the fields.
     */
    public CertificateView(String serial_number, String subject_name, String issuer_name, String valid_from, String valid_to,
                           String public_key_algorithm, String signature_algorithm) {
        this.serial_number = serial_number;
        this.subject_name = subject_name;
        this.issuer_name = issuer_name;
        this.valid_from = valid_from;
        this.valid_to = valid_to;
        this.public_key_algorithm = public_key_algorithm;
        this.signature_algorithm = signature_algorithm;
    }
}
