/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): hex text of card data.
 */
package uz.yt.idcard.applet.util;

public class Hex {

    public static String fromBytes(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }
}
