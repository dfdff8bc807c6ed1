/*
 * Checked exception carrying only a message; the tests expect it when no signer has the given
 * serial number.
 */
package uz.yt.cams.us.common.pki.exception;

public class SignerNotFoundException extends Exception {

    public SignerNotFoundException(String message) {
        super(message);
    }
}
