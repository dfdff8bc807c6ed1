/*
 * Response carrying certificate strings; the array is stored as passed, not copied, so later
 * changes to it show here.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateChainResponse extends JsonSuccessfulResponse {

    private String[] certificates;

    public JsonCertificateChainResponse(String[] certificates) {
        this.certificates = certificates;
    }
}
