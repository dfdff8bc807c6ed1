/*
 * Checked exception that just wraps the cause passed to it.
 */
package uz.yt.cams.us.common.pki.exception;

public class RequestGenerationException extends Exception {

    public RequestGenerationException(Throwable cause) {
        super(cause);
    }
}
