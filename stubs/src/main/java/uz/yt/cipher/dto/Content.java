/*
 * Stand-in for the maker's uz.yt.cipher library (not available): the plain data of a document.
 */
package uz.yt.cipher.dto;

public class Content {

    private final byte[] data;

    public Content(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
