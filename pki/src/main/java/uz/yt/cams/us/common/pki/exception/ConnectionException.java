/*
 * Checked exception that carries only its cause; the tests override postOcsp declaring it.
 */
package uz.yt.cams.us.common.pki.exception;

public class ConnectionException extends Exception {

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
