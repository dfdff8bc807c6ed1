/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): data read from the card that
 * can't be parsed. The in-memory applet of the virtual card never throws it; EImzoApplet.readFile declares it.
 */
package uz.yt.idcard.applet.exception;

public class DataParseException extends Exception {
}
