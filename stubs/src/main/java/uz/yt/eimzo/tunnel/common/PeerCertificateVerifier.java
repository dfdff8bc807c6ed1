/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): checks the peer's certificate
 * (after its chain) against the names it was reached under; generalNames are the certificate's
 * subjectAltName dNSName and iPAddress entries.
 */
package uz.yt.eimzo.tunnel.common;

import java.security.cert.X509Certificate;

public interface PeerCertificateVerifier {

    void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception;
}
