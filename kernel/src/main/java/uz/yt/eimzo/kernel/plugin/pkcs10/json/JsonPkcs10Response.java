/*
 * Success reply carrying one value, pkcs10_64, set in the constructor and never changed afterward.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs10Response extends JsonSuccessfulResponse {
    private String pkcs10_64;

    public JsonPkcs10Response(String pkcs10_64) {
        this.pkcs10_64 = pkcs10_64;
    }
}
