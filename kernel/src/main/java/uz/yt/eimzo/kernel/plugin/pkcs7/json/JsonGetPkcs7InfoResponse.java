/*
 * Successful response that holds one Pkcs7InfoView, which is passed through its only constructor
 * and kept in pkcs7Info.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetPkcs7InfoResponse extends JsonSuccessfulResponse {

    private Pkcs7InfoView pkcs7Info;

    public JsonGetPkcs7InfoResponse(Pkcs7InfoView pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }
}
