package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.UnrecoverableKeyException;

import org.junit.jupiter.api.Test;

import uz.yt.pkix.DefaultAlgParams;

/**
 * Round-trips the message-level helpers. A signature made with the private key must verify both
 * over the message and over its precomputed digest. Encryption with PKCS#7 padding must decrypt
 * back to the original.
 */
class MessageTest {

    private static final byte[] MESSAGE = "Imzolanadigan xabar".getBytes(StandardCharsets.UTF_8);

    @Test
    void signVerifyAndDigestRoundTrip() throws Exception {
        KeyPair keys = TestPki.keyPair();
        String alg = DefaultAlgParams.getDefaultDigestAlg();
        byte[] signature = new MessageSigner(TestPki.PROVIDER, keys.getPrivate()).getSignature(MESSAGE, alg);

        MessageVerifier verifier = new MessageVerifier(TestPki.PROVIDER);
        assertTrue(verifier.verifySignature(keys.getPublic(), signature, MESSAGE, alg));
        // Verifying against the whole message and against its digest must agree when both use the
        // same digest algorithm.
        assertTrue(verifier.verifyDigestSignature(keys.getPublic(), signature, new MessageDigester(TestPki.PROVIDER).getDigest(MESSAGE, alg)));
        // A changed message yields false rather than an exception.
        assertFalse(verifier.verifySignature(keys.getPublic(), signature, "boshqa xabar".getBytes(StandardCharsets.UTF_8), alg));
    }

    @Test
    void encryptDecryptRoundTrip() throws Exception {
        byte[] key = new MessageDigester(TestPki.PROVIDER).getDigest("kalit".getBytes(StandardCharsets.UTF_8), DefaultAlgParams.getDefaultDigestAlg());
        byte[] encrypted = new MessageEncrypter().gostEncryptPKCS7Padding(MESSAGE, key);
        // Padding always adds at least one byte: the 19-byte message pads to 24, a multiple of the
        // 8-byte block.
        assertTrue(encrypted.length % 8 == 0 && encrypted.length > MESSAGE.length);

        MessageDecrypter decrypter = new MessageDecrypter();
        assertArrayEquals(MESSAGE, decrypter.gostDecryptPKCS7Padding(encrypted, key));
        // A 7-byte input is not a whole number of 8-byte blocks and is expected to be rejected
        // with this exception.
        assertThrows(UnrecoverableKeyException.class, () -> decrypter.gostDecryptPKCS7Padding(new byte[7], key));
    }
}
