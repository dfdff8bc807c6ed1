/*
 * Decrypts GOST 28147 ciphertext block by block with no IV or chaining, then checks and strips the
 * padding MessageEncrypter appends: bytes counting 1, 2, … up to the pad length.
 */
package uz.yt.cams.us.common.pki;

import java.security.UnrecoverableKeyException;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

public class MessageDecrypter {

    /**
     * Named S-box table; it must be the same one the encrypting side used, or decryption yields
     * garbage and usually a padding error.
     */
    private final static byte[] SBOX = GOST28147Engine.getSBox("D-A");


    public byte[] gostDecryptPKCS7Padding(byte[] in, byte[] key) throws UnrecoverableKeyException {


        GOST28147Engine engine = new GOST28147Engine();
        int blockSize = engine.getBlockSize();
        if (in.length % blockSize != 0) {
            throw new UnrecoverableKeyException("invalid in data size");
        }

        KeyParameter keyParameter = new KeyParameter(key);
        engine.init(false, new ParametersWithSBox(keyParameter, SBOX));
        byte[] out_buf = new byte[in.length];

        for (int i = 0; i < in.length / blockSize; i++) {
            engine.processBlock(in, i * blockSize, out_buf, i * blockSize);
        }

        // The pad length is the last plaintext byte; bytes are signed in Java, so values of 0x80
        // and above become negative and fail the range check below.
        int padSize = out_buf[out_buf.length - 1];

        if (padSize < 1 || padSize > blockSize) {
            throw new UnrecoverableKeyException("invalid padding size");
        }


        byte[] out = new byte[out_buf.length - padSize];

        // A single pad byte has no neighbour to check, so it is stripped directly.
        if (padSize == 1) {
            System.arraycopy(out_buf, 0, out, 0, out.length);
            return out;
        }

        // padding bytes must form the ascending sequence 1..padSize
        for (int p = out_buf.length; p > out_buf.length - padSize + 1; p--) {


            // Example with blockSize 8 and padSize 3, tail bytes 1,2,3: it checks 3-1 == 2 and
            // then 2-1 == 1, two comparisons in all, and the first 3 bytes from the end are
            // removed.
            if (out_buf[p - 1] - 1 != out_buf[p - 1 - 1])
                throw new UnrecoverableKeyException("invalid padding value");
        }


        System.arraycopy(out_buf, 0, out, 0, out.length);

        return out;
    }
}
