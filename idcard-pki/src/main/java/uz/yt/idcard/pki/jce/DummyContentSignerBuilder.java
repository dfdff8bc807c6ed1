/*
 * Builds ContentSigner objects that return a precomputed hash and signature given to the builder,
 * instead of hashing and signing. The signer's stream accepts data but ignores it. When Bouncy
 * Castle asks for the digest, the adapter copies in the stored hash. getSignature returns the
 * stored signature unchanged. The algorithm identifier is the same one the applet-backed signer
 * reports, so the output has the same structure.
 */
package uz.yt.idcard.pki.jce;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class DummyContentSignerBuilder {

    private static final String DEFAULT_ALG = "OZDST-1106-2009-2-A";
    private final Provider provider;
    /**
     * Caller-supplied hash that stands in for the digest of whatever data is written; the
     * signature field is expected to belong to it.
     */
    private final byte[] hash;
    private final byte[] signature;


    public DummyContentSignerBuilder(Provider provider, byte[] hash, byte[] signature) {
        this.provider = provider;
        this.hash = hash;
        this.signature = signature;
    }

    class DummyContentSigner implements ContentSigner {

        private final DigestOutputStream dos;

        public DummyContentSigner() throws NoSuchAlgorithmException {
            this(DEFAULT_ALG);
        }

        public DummyContentSigner(String digestAlg) throws NoSuchAlgorithmException {
            // The algorithm is still looked up, so an unknown name fails with
            // NoSuchAlgorithmException. The MessageDigest itself receives no data and serves only
            // for the name and reset.
            final MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
            dos = new DigestOutputStream(new Digest() {
                @Override
                public String getAlgorithmName() {
                    return digest.getAlgorithm();
                }

                @Override
                public int getDigestSize() {
                    // DigestOutputStream.getDigest allocates its result array from this size, so
                    // the result is 32 bytes long and a 32-byte hash fills it exactly.
                    return 32;
                }

                // input is ignored; the precomputed hash is returned instead
                @Override
                public void update(byte in) {
                }

                @Override
                public void update(byte[] in, int inOff, int len) {
                }

                @Override
                public int doFinal(byte[] out, int outOff) {
                    // Nothing here is consumed or reset, so each call copies the same stored hash.
                    System.arraycopy(hash, 0, out, outOff, hash.length);
                    return hash.length;
                }

                @Override
                public void reset() {
                    digest.reset();
                }
            });
        }

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // YT-specific
            return new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A);
        }

        public OutputStream getOutputStream() {
            return dos;
        }

        /**
         * The stream's digest is never read; the preset signature is returned whether or not data
         * was written.
         */
        public byte[] getSignature() {
            byte[] s = null;
            try {
                s = signature;
            } catch (Throwable t) {
                throw new RuntimeOperatorException("exception obtaining signature: " + t.getMessage(), t);
            }
            return s;
        }
    }

    /**
     * Each call gives a new signer, but every signer shares the same stored hash and signature
     * arrays.
     */
    public ContentSigner build() throws NoSuchAlgorithmException {
        return new DummyContentSigner();
    }

    public ContentSigner build(String digestAlg) throws NoSuchAlgorithmException {
        return new DummyContentSigner(digestAlg);
    }

}
