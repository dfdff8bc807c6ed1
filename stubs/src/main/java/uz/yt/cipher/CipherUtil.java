/*
 * Stand-in for the maker's uz.yt.cipher library (not available): the shared secret key of two parties
 * and the GOST 28147-89 stream cipher that the documents and the tunnel use, all through BouncyCastle.
 */
package uz.yt.cipher;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;

public class CipherUtil {

    /** ECDH_SHA256_X: SHA-256 over the 32-byte big-endian X of d * Q (32 bytes). */
    public static byte[] makeSharedSecretKey(PrivateKey privateKey, X509Certificate peer, KeyExchange keyExchange) {
        if (keyExchange != KeyExchange.ECDH_SHA256_X) {
            throw new IllegalArgumentException("Unsupported key exchange " + keyExchange);
        }
        try {
            return makeSharedSecretKey(ECUtil.generatePrivateKeyParameter(privateKey), ECUtil.generatePublicKeyParameter(peer.getPublicKey()));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** ECDH_SHA256_X of the key parameters themselves (the ID card's key exchange gives the same key). */
    public static byte[] makeSharedSecretKey(CipherParameters privateKey, CipherParameters peerPublicKey) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(privateKey);
        byte[] x = BigIntegers.asUnsignedByteArray(32, agreement.calculateAgreement(peerPublicKey));
        SHA256Digest digest = new SHA256Digest();
        digest.update(x, 0, x.length);
        byte[] key = new byte[digest.getDigestSize()];
        digest.doFinal(key, 0);
        return key;
    }

    /** GOST 28147-89 with the engine's S-box in the given stream mode; the IV is the first 8 bytes of iv. */
    public static StreamCipher createStreamCipher(CipherEngine engine, Mode mode, byte[] key, byte[] iv, boolean forEncryption) {
        StreamCipher cipher = mode.create(new GOST28147Engine());
        cipher.init(forEncryption, new ParametersWithIV(
                new ParametersWithSBox(new KeyParameter(key), GOST28147Engine.getSBox(engine.getSBoxName())),
                Arrays.copyOf(iv, 8)));
        return cipher;
    }
}
