/*
 * Success reply for a signing request, carrying pkcs7_64, the signer's serial number and
 * signature_hex. All three are set once by the constructor and no getters expose them.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCreatePkcs7Response extends JsonSuccessfulResponse {

    private String pkcs7_64;
    private String signer_serial_number;
    private String signature_hex;

    public JsonCreatePkcs7Response(String pkcs7_64, String signer_serial_number, String signature_hex) {
        this.pkcs7_64 = pkcs7_64;
        this.signer_serial_number = signer_serial_number;
        this.signature_hex = signature_hex;
    }
}
