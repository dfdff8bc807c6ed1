/*
 * Holds a base64 data string and a CertificateView for the sender as a successful JSON response.
 */
package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.cams.us.common.pki.view.CertificateView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonDecryptedDocument extends JsonSuccessfulResponse {
    String data_64;
    CertificateView sender_certificate_info;
    /**
     * Leaves both fields null until they are assigned, since the fields are package-private.
     */
    public JsonDecryptedDocument(){}

    public JsonDecryptedDocument(String data_64, CertificateView sender_certificate_info) {
        this.data_64 = data_64;
        this.sender_certificate_info = sender_certificate_info;
    }
}
