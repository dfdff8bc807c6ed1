/*
 * Stand-in for the maker's uz.yt.cipher library (not available): the S-box and stream mode of a document.
 */
package uz.yt.cipher.dto;

public class CipherInfo {

    private final CipherEngine engine;
    private final StreamModeInfo streamModeInfo;

    public CipherInfo(CipherEngine engine, StreamModeInfo streamModeInfo) {
        this.engine = engine;
        this.streamModeInfo = streamModeInfo;
    }

    public CipherEngine getEngine() {
        return engine;
    }

    public StreamModeInfo getStreamModeInfo() {
        return streamModeInfo;
    }
}
