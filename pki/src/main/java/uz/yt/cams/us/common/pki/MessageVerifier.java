/*
 * Checks signatures by hashing the message and verifying the signature over the digest bytes,
 * mirroring how MessageSigner produces them.
 */
package uz.yt.cams.us.common.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import uz.yt.pkix.DefaultAlgParams;

public class MessageVerifier {

    /**
     * Used both for the digest lookup and for the Signature instance.
     */
    protected Provider provider;

    public MessageVerifier(Provider provider) {
        this.provider = provider;
    }

    /**
     * Resets the caller's digest before use, so any data previously fed to that instance does not
     * affect the result.
     */
    public boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] message, MessageDigest digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        digest.reset();
        digest.update(message, 0, message.length);
        byte[] dig = digest.digest();
        return verifyDigestSignature(publicKey, signature, dig);
    }

    public boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] message, String digestAlg) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
        digest.update(message, 0, message.length);
        byte[] dig = digest.digest();
        return verifyDigestSignature(publicKey, signature, dig);
    }

    /**
     * The signature algorithm is derived from the public key's algorithm through DefaultAlgParams,
     * matching the signer's choice for the same key type; the digest bytes are the data verified.
     */
    public boolean verifyDigestSignature(PublicKey publicKey, byte[] signature, byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature ver = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(publicKey.getAlgorithm()), provider);
        ver.initVerify(publicKey);
        ver.update(digest);
        return ver.verify(signature);
    }

}
