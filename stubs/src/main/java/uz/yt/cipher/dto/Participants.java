/*
 * Stand-in for the maker's uz.yt.cipher library (not available): the sender and receiver of a document,
 * the key exchange between them and the certificates that chain the sender (a list the caller may add to).
 */
package uz.yt.cipher.dto;

import java.security.cert.X509Certificate;
import java.util.List;

public class Participants {

    private final X509Certificate sender;
    private final X509Certificate receiver;
    private final KeyExchange keyExchange;
    private final List<X509Certificate> certificateStore;

    public Participants(X509Certificate sender, X509Certificate receiver, KeyExchange keyExchange, List<X509Certificate> certificateStore) {
        this.sender = sender;
        this.receiver = receiver;
        this.keyExchange = keyExchange;
        this.certificateStore = certificateStore;
    }

    public X509Certificate getSender() {
        return sender;
    }

    public X509Certificate getReceiver() {
        return receiver;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public List<X509Certificate> getCertificateStore() {
        return certificateStore;
    }
}
