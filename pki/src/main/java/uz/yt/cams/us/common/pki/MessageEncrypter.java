/*
 * Encrypts data with GOST 28147 block by block, with no IV or chaining, after padding it with
 * bytes 1..n; MessageDecrypter reverses this.
 */
package uz.yt.cams.us.common.pki;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;

public class MessageEncrypter {

    private final static byte[] SBOX = GOST28147Engine.getSBox("D-A");

    public byte[] gostEncryptPKCS7Padding(byte[] in, byte[] key) {

        GOST28147Engine engine = new GOST28147Engine();

        int blockSize = engine.getBlockSize();
        KeyParameter keyParameter = new KeyParameter(key);
        engine.init(true, new ParametersWithSBox(keyParameter, SBOX));
        // padSize is always between 1 and blockSize, so input already a multiple of the block size
        // gets a whole extra block. Example: blockSize 8 and 13 input bytes give padSize 3, tail
        // bytes 1,2,3 and 16 bytes out.
        int padSize = blockSize - in.length % blockSize;
        byte[] in_buf = new byte[in.length + padSize];
        System.arraycopy(in, 0, in_buf, 0, in.length);

        for (int i = 0; i < padSize; i++)
            in_buf[in.length + i] = (byte) (i + 1);

        byte[] out_buf = new byte[in_buf.length];

        for (int i = 0; i < in_buf.length / blockSize; i++) {
            engine.processBlock(in_buf, i * blockSize, out_buf, i * blockSize);
        }

        return out_buf;
    }
}
