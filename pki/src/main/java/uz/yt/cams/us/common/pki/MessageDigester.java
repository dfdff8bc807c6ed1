/*
 * Computes a one-shot message digest with a caller-named algorithm, looked up in the given JCA
 * provider.
 */
package uz.yt.cams.us.common.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class MessageDigester {

    protected Provider provider;

    public MessageDigester(Provider provider) {
        this.provider = provider;
    }

    /**
     * A new MessageDigest is created on every call, so instances share no digest state between
     * calls.
     */
    public byte[] getDigest(byte[] message, String digestAlg) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
        digest.update(message, 0, message.length);
        return digest.digest();
    }
}
