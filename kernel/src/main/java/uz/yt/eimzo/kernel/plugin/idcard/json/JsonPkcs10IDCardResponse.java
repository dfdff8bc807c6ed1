/*
 * Extends the PKCS#10 response with two extra strings, atr and cplc. The pkcs10_64 value goes to
 * the parent constructor, and both extra fields are final.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10Response;

public class JsonPkcs10IDCardResponse extends JsonPkcs10Response {
    private final String atr;
    private final String cplc;

    public JsonPkcs10IDCardResponse(String pkcs10_64, String atr, String cplc) {
        super(pkcs10_64);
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
