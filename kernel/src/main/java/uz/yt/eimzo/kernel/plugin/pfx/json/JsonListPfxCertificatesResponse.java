/*
 * Response listing KeyInfo entries for certificates. The list reference is stored exactly as
 * passed, and the parent response is built with true and 1.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListPfxCertificatesResponse extends JsonResponse {

    private final List<KeyInfo> certificates;

    public JsonListPfxCertificatesResponse(List<KeyInfo> certificates) {
        super(true, 1);
        this.certificates = certificates;
    }

    public List<KeyInfo> getCertificates() {
        return certificates;
    }
}
