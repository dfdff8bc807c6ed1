/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): a wrong user PIN
 * (status word 63Cx, x = tries remaining; 0 = the PIN is blocked).
 */
package uz.yt.idcard.applet.exception;

public class InvalidUserPINException extends ISO7816Exception {

    private final int triesRemaining;

    public InvalidUserPINException(int triesRemaining) {
        super(0x63C0 | triesRemaining);
        this.triesRemaining = triesRemaining;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }
}
