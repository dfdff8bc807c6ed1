/*
 * Success reply carrying encrypted_64 together with the sender and recipient serial numbers. All
 * three are set once by the constructor and have no getters.
 */
package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEncryptedDocument extends JsonSuccessfulResponse {
    String encrypted_64;
    String sender_serial_number;
    String recipient_serial_number;

    public JsonEncryptedDocument(String encrypted_64, String sender_serial_number, String recipient_serial_number) {
        this.encrypted_64 = encrypted_64;
        this.sender_serial_number = sender_serial_number;
        this.recipient_serial_number = recipient_serial_number;
    }
}
