/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): the trust anchors a peer's
 * certificate chain must lead to.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class X509TrustedCertificateProvider {

    private final List<X509Certificate> roots;

    public X509TrustedCertificateProvider(List<X509Certificate> roots) {
        this.roots = roots;
    }

    /** chain[0] is the peer's certificate, each next one its issuer; the last is issued by (or is) a root. */
    public void verify(X509Certificate[] chain, Provider provider) throws GeneralSecurityException {
        for (int i = 0; i < chain.length; i++) {
            X509Certificate certificate = chain[i];
            certificate.checkValidity();
            for (X509Certificate root : roots) {
                if (root.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    try {
                        certificate.verify(root.getPublicKey(), provider);
                        return;
                    } catch (GeneralSecurityException e) {
                        // another root of the same name
                    }
                }
            }
            if (i + 1 == chain.length || !chain[i + 1].getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                break;
            }
            certificate.verify(chain[i + 1].getPublicKey(), provider);
        }
        throw new CertificateException("Сертификат сервера туннеля не выдан доверенным корневым сертификатом");
    }
}
