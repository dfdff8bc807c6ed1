/*
 * Gives a DigestCalculator that reports a fixed digest supplied at construction. Data written to
 * its stream has no effect on the reported value.
 */
package uz.yt.idcard.pki.jce;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

public class DummyDigestCalculator implements DigestCalculator {

    private final AlgorithmIdentifier algorithmIdentifier;
    private final OutputStream outputStream;
    private final byte[] digest;

    public DummyDigestCalculator(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] digest) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.digest = digest;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getDigest() {
        // Returns the stored array itself on every call, regardless of what was written to
        // getOutputStream.
        return digest;
    }
}
