/*
 * Stand-in for the maker's uz.yt.crypt library (not available): BouncyCastle's KeyParameter.
 */
package uz.yt.crypt.params;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {

    public KeyParameter(byte[] key) {
        super(key);
    }
}
