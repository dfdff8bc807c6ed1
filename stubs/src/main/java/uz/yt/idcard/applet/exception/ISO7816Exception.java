/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): the card refused a command
 * with an ISO 7816 status word.
 */
package uz.yt.idcard.applet.exception;

public class ISO7816Exception extends Exception {

    public ISO7816Exception(int sw) {
        super(String.format("ID-карта отказала: SW=%04X", sw));
    }
}
