/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): the two streams of a connection
 * (after the handshake, the encrypting ones).
 */
package uz.yt.eimzo.tunnel.common;

import java.io.InputStream;
import java.io.OutputStream;

public class InputOutputStream {

    private final InputStream inputStream;
    private final OutputStream outputStream;

    public InputOutputStream(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
