/*
 * Pairs a certificate view with a certificate string; the constructor sets both fields once, and
 * this class has no accessors for them.
 */
package uz.yt.eimzo.kernel.plugin.truststore.json;

import uz.yt.cams.us.common.pki.view.CertificateView;

public class JsonTrustedCertificateEntry {
    private CertificateView certificate_info;
    private String certificate_64;

    public JsonTrustedCertificateEntry(CertificateView certificate_info, String certificate_64) {
        this.certificate_info = certificate_info;
        this.certificate_64 = certificate_64;
    }
}
