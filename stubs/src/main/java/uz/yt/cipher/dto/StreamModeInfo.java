/*
 * Stand-in for the maker's uz.yt.cipher library (not available): a stream mode and its IV
 * (the first 8 bytes are used, GOST 28147-89 has a 64-bit block).
 */
package uz.yt.cipher.dto;

public class StreamModeInfo {

    private final Mode mode;
    private final byte[] iv;

    public StreamModeInfo(Mode mode, byte[] iv) {
        this.mode = mode;
        this.iv = iv;
    }

    public Mode getMode() {
        return mode;
    }

    public byte[] getIv() {
        return iv;
    }
}
