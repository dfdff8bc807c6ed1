/*
 * Builds Bouncy Castle ContentSigner objects whose signature comes from the applet rather than
 * from a local private key. Data written to the signer's stream is hashed with a JCE MessageDigest
 * taken from the given provider. When getSignature is called, the finished hash is passed through
 * Reverse.bytes and then sent to app.signHash. The applet's result is returned as the signature.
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

import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.util.Reverse;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class AppletContentSignerBuilder {

    /**
     * Digest algorithm name used by build() and by the no-argument signer constructor; it is
     * looked up only in the builder's provider.
     */
    private static final String DEFAULT_ALG = "OZDST-1106-2009-2-A";
    private final EImzoApplet app;
    private final Provider provider;


    public AppletContentSignerBuilder(EImzoApplet app, Provider provider) {
        this.app = app;
        this.provider = provider;
    }

    /**
     * Non-static inner class, so each signer uses the enclosing builder's app and provider.
     */
    class AppletContentSigner implements ContentSigner {

        private final DigestOutputStream dos;

        public AppletContentSigner() throws NoSuchAlgorithmException {
            this(DEFAULT_ALG);
        }

        public AppletContentSigner(String digestAlg) throws NoSuchAlgorithmException {
            // If the provider has no such algorithm, NoSuchAlgorithmException is thrown here and
            // surfaces from build.
            final MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
            // Adapts the JCE MessageDigest to the Bouncy Castle Digest interface so that
            // DigestOutputStream can feed it every byte written to the signer's stream.
            dos = new DigestOutputStream(new Digest() {
                @Override
                public String getAlgorithmName() {
                    return digest.getAlgorithm();
                }

                @Override
                public int getDigestSize() {
                    return digest.getDigestLength();
                }

                @Override
                public void update(byte in) {
                    digest.update(in);
                }

                @Override
                public void update(byte[] in, int inOff, int len) {
                    digest.update(in, inOff, len);
                }

                @Override
                public int doFinal(byte[] out, int outOff) {
                    // MessageDigest.digest() also resets the digest, so data written after a
                    // signature is taken starts a fresh hash. The caller's buffer must have at
                    // least d.length bytes free from outOff.
                    byte[] d = digest.digest();
                    System.arraycopy(d, 0, out, outOff, d.length);
                    return d.length;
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

        public byte[] getSignature() {
            byte[] s = null;
            try {
                // getDigest finalises the hash of everything written so far; the same array is
                // then handed to the applet.
                byte[] hash = dos.getDigest();
                // the applet expects the hash in reversed byte order
                Reverse.bytes(hash);
                s = app.signHash(hash);
            } catch (Throwable t) {
                // Any Throwable is wrapped in the unchecked RuntimeOperatorException, because
                // getSignature declares no checked exceptions.
                throw new RuntimeOperatorException("exception obtaining signature: " + t.getMessage(), t);
            }
            return s;
        }
    }

    /**
     * Each call returns a new signer with its own digest state, so signers are not shared between
     * signing operations.
     */
    public ContentSigner build() throws NoSuchAlgorithmException {
        return new AppletContentSigner();
    }

    public ContentSigner build(String digestAlg) throws NoSuchAlgorithmException {
        return new AppletContentSigner(digestAlg);
    }

}
