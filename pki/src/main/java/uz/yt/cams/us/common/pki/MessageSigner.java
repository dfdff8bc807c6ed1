/*
 * Signs messages with the held private key by hashing the message first and then passing the
 * digest bytes, as data, to a JCA Signature.
 */
package uz.yt.cams.us.common.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import uz.yt.pkix.DefaultAlgParams;

public class MessageSigner {

    protected Provider provider;
    protected PrivateKey privateKey;

    public MessageSigner(Provider provider, PrivateKey privateKey) {
        this.provider = provider;
        this.privateKey = privateKey;
    }

    /**
     * The caller's digest is reset first so earlier updates to it do not enter this hash; the
     * instance is left holding no pending data afterwards.
     */
    public byte[] getSignature(byte[] message, MessageDigest digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        digest.reset();
        digest.update(message, 0, message.length);
        byte[] dig = digest.digest();
        return getDigestSignature(dig);
    }


    public byte[] getSignature(byte[] message, String digestAlg) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
        digest.update(message, 0, message.length);
        byte[] dig = digest.digest();
        return getDigestSignature(dig);
    }

    /**
     * The signature algorithm name comes from DefaultAlgParams for the key's algorithm, and the
     * digest bytes are what gets signed. MessageVerifier.verifyDigestSignature follows the same
     * scheme, so a signature verifies only when both sides hash the same way first.
     */
    public byte[] getDigestSignature(byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm()), provider);
        sig.initSign(privateKey);
        sig.update(digest);
        return sig.sign();
    }

}
