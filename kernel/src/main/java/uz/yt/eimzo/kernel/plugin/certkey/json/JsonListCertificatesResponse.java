/*
 * Wraps a list of KeyInfo entries in a successful JsonResponse, passing true and 1 to the
 * superclass and keeping the given list reference.
 */
package uz.yt.eimzo.kernel.plugin.certkey.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.certkey.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListCertificatesResponse extends JsonResponse
{

    private final List<KeyInfo> certificates;

    public JsonListCertificatesResponse(List<KeyInfo> certificates)
    {
        super(true, 1);
        this.certificates = certificates;
    }

}
