/*
 * Successful response holding the atr and cplc strings as final fields, like the PKCS#10 card
 * response but without a request value.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonSuccessfulIDCardResponse extends JsonSuccessfulResponse {
    private final String atr;
    private final String cplc;

    public JsonSuccessfulIDCardResponse(String atr, String cplc) {
        this.atr = atr;
        this.cplc = cplc;
    }

    public String getAtr() {
        return atr;
    }

    public String getCplc() {
        return cplc;
    }
}
