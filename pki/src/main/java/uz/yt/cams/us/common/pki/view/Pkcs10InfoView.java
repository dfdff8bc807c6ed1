package uz.yt.cams.us.common.pki.view;

/**
 * Holds string forms of a certificate request's subject and algorithms; verified stays false until
 * setVerified is called.
 */
public class Pkcs10InfoView {
    private String subject_name;
    private String public_key_algorithm;
    private String signature_algorithm;
    private boolean verified;

    public Pkcs10InfoView(String subject_name, String public_key_algorithm, String signature_algorithm) {
        this.subject_name = subject_name;
        this.public_key_algorithm = public_key_algorithm;
        this.signature_algorithm = signature_algorithm;
    }

    /**
     * The only setter; the other fields are fixed by the constructor.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
