/*
 * Carries a list of KeyInfo entries under the field certificates, as a JSON response built with
 * fixed base arguments.
 */
package uz.yt.eimzo.kernel.plugin.ytks.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListYtksCertificatesResponse extends JsonResponse {

    private final List<KeyInfo> certificates;

    public JsonListYtksCertificatesResponse(List<KeyInfo> certKeyList) {
        super(true, 1);
        this.certificates = certKeyList;
    }
}
