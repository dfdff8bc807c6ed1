/*
 * Checked exception that only wraps a cause, with no message of its own.
 */
package uz.yt.cams.us.common.pki.exception;

public class CertificatePathBuildException extends Exception {

    public CertificatePathBuildException(Throwable cause) {
        super(cause);
    }
}
