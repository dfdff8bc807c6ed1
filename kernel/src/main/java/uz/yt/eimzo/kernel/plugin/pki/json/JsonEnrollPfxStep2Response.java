/*
 * Successful response for the second enrollment step, returning a guid with a PKCS#7 string and an
 * alias.
 */
package uz.yt.eimzo.kernel.plugin.pki.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEnrollPfxStep2Response extends JsonSuccessfulResponse {

    private String guid;
    private String pkcs7_64;
    private String alias;

    /**
     * Leaves guid, pkcs7_64 and alias null. The three-argument constructor sets all of them at
     * once, and the setters change any one later.
     */
    public JsonEnrollPfxStep2Response() {
    }

    public JsonEnrollPfxStep2Response(String guid, String pkcs7_64, String alias) {
        this.guid = guid;
        this.pkcs7_64 = pkcs7_64;
        this.alias = alias;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPkcs7_64() {
        return pkcs7_64;
    }

    public void setPkcs7_64(String pkcs7_64) {
        this.pkcs7_64 = pkcs7_64;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

}
