/*
 * Returns, for any digest algorithm requested, a calculator that reports one fixed digest and
 * writes to one shared stream.
 */
package uz.yt.idcard.pki.jce;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class DummyDigestCalculatorProvider implements DigestCalculatorProvider {

    private final OutputStream outputStream;
    private final byte[] digest;

    public DummyDigestCalculatorProvider(OutputStream outputStream, byte[] digest) {
        this.outputStream = outputStream;
        this.digest = digest;
    }

    @Override
    public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
        return new DummyDigestCalculator(digestAlgorithmIdentifier, outputStream, digest);
    }
}
