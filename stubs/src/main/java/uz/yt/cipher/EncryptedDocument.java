/*
 * Stand-in for the maker's uz.yt.cipher library (not available): a document as DocumentCipher reads it.
 */
package uz.yt.cipher;

import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Participants;

public class EncryptedDocument {

    private final Participants participants;
    final CipherInfo cipherInfo;
    final byte[] encryptedData;

    EncryptedDocument(Participants participants, CipherInfo cipherInfo, byte[] encryptedData) {
        this.participants = participants;
        this.cipherInfo = cipherInfo;
        this.encryptedData = encryptedData;
    }

    public Participants getParticipants() {
        return participants;
    }
}
