/*
 * Successful response carrying a single escplc string, set once by the constructor and read back
 * only through its getter.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEncryptedSignedCPLC extends JsonSuccessfulResponse {
    private final String escplc;

    public JsonEncryptedSignedCPLC(String escplc) {
        this.escplc = escplc;
    }

    public String getEscplc() {
        return escplc;
    }
}
