/*
 * Wraps a single CertificateView as a successful JSON response, holding it in a field named
 * certificate_info.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.cams.us.common.pki.view.CertificateView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateInfoResponse extends JsonSuccessfulResponse {

    private CertificateView certificate_info;

    public JsonCertificateInfoResponse(CertificateView certificateView) {
        this.certificate_info = certificateView;
    }
}
