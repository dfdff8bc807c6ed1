/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): what a handshake agreed on,
 * the parameters and the peer's certificate.
 */
package uz.yt.eimzo.tunnel.common.dto;

import java.security.cert.X509Certificate;

public class Agreement<P> {

    private final P params;
    private final X509Certificate peerCertificate;

    public Agreement(P params, X509Certificate peerCertificate) {
        this.params = params;
        this.peerCertificate = peerCertificate;
    }

    public P getParams() {
        return params;
    }

    public X509Certificate getPeerCertificate() {
        return peerCertificate;
    }
}
