/*
 * Checked exception wrapping an underlying cause; it adds no text or fields.
 */
package uz.yt.cams.us.common.pki.exception;

public class CertificatePathValidationException extends Exception {

    public CertificatePathValidationException(Throwable cause) {
        super(cause);
    }
}
