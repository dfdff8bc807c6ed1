/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): reverses bytes in place.
 */
package uz.yt.idcard.applet.util;

public class Reverse {

    public static void bytes(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }
}
