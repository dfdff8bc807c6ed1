/*
 * Stand-in for the maker's uz.yt.cipher library (not available): the stream modes of GOST 28147-89,
 * each one BouncyCastle's mode of the same name over a 64-bit block.
 */
package uz.yt.cipher.dto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;

public enum Mode {
    CFB, OFB, SIC, GOFB, GCFB;

    public StreamCipher create(BlockCipher engine) {
        switch (this) {
            case CFB:
                return CFBBlockCipher.newInstance(engine, 64);
            case OFB:
                return new OFBBlockCipher(engine, 64);
            case SIC:
                return SICBlockCipher.newInstance(engine);
            case GOFB:
                return new GOFBBlockCipher(engine);
            default:
                return new GCFBBlockCipher(engine);
        }
    }
}
