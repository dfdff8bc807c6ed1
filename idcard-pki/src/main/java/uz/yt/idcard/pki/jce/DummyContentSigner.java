/*
 * Gives a ContentSigner whose algorithm identifier, output stream and signature are all fixed when
 * it is built. Nothing is computed here.
 */
package uz.yt.idcard.pki.jce;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class DummyContentSigner implements ContentSigner {

    private final AlgorithmIdentifier algorithmIdentifier;
    private final OutputStream outputStream;
    private final byte[] signature;

    public DummyContentSigner(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] signature) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.signature = signature;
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
    public byte[] getSignature() {
        // Returns the stored array itself, the same reference on every call, whatever was written
        // to the stream.
        return signature;
    }
}
