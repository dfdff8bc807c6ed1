/*
 * The status text is appended only when non-null: code 4 with null gives "PKIFailureInfo 4".
 */
package uz.yt.cams.us.common.pki.exception;

public class PKIFailureException extends Exception {

    public PKIFailureException(int failInfo, String statusString) {
        super("PKIFailureInfo " + failInfo + (statusString != null ? ": " + statusString : ""));
    }
}
