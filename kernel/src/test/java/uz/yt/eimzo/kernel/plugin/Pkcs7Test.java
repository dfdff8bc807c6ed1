/*
 * Signs a fixed UTF-8 document with one PFX key and one YTKS key. Both keys are saved and loaded
 * once before all tests, through the KeyFilesTest helpers, on this class's own Plugins and disk.
 * Each test creates a signature with one key, appends the other key's signature, then reads the
 * result and checks that exactly both signer serials verify.
 */
package uz.yt.eimzo.kernel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.plugin.KeyFilesTest.str;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Signing with PFX and YTKS keys (create, append) and reading the signed documents back.
 */
class Pkcs7Test {

    static final Plugins P = new Plugins();
    static final String DISK = Plugins.newDisk();
    /**
     * BASE64 of the document text; an attached read must give back exactly this value.
     */
    static final String DATA = Base64.toBase64String("Договор № 1".getBytes(StandardCharsets.UTF_8));
    static String pfxId;
    static String ytksId;

    @BeforeAll
    static void keys() throws Exception {
        KeyFilesTest.savePfx(P, DISK, "SIGNER", "1234");
        KeyFilesTest.saveYtks(P, DISK, "COSIGNER", "5678");
        // The passwords are kept in the key sessions, so signing asks for no window.
        pfxId = KeyFilesTest.loadPfx(P, DISK, "SIGNER", "1234");
        ytksId = KeyFilesTest.loadYtks(P, DISK, "COSIGNER", "5678");
    }

    /** The signers (a SET, in no given order) are these and their signatures verify. */
    private static void assertSigners(JsonObject info, String... serials) {
        // Only signers whose verified flag is true count. Comparing sets ignores order and
        // duplicates, and with no serials given the check means that no signer verifies.
        Set<String> verified = new HashSet<>();
        for (JsonElement signer : info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers")) {
            if (signer.getAsJsonObject().get("verified").getAsBoolean()) {
                verified.add(str(signer.getAsJsonObject(), "serial_number"));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(serials)), verified, info.toString());
    }

    @Test
    void attachedIsCreatedAppendedAndRead() throws Exception {
        JsonObject created = P.call("pkcs7", "create_pkcs7", DATA, pfxId, "");
        assertTrue(str(created, "signature_hex").length() > 0, created.toString());
        // An empty third argument makes an attached signature, and append_pkcs7_attached extends
        // its pkcs7_64 with the YTKS key.
        JsonObject appended = P.call("pkcs7", "append_pkcs7_attached", str(created, "pkcs7_64"), ytksId);

        JsonObject info = P.call("pkcs7", "get_pkcs7_attached_info", str(appended, "pkcs7_64"), "");
        assertEquals(DATA, str(info.getAsJsonObject("pkcs7Info"), "document_64"));
        assertSigners(info, str(created, "signer_serial_number"), str(appended, "signer_serial_number"));
    }

    @Test
    void detachedIsCreatedAppendedAndRead() throws Exception {
        // The third argument "yes" makes a detached signature, so appending and reading must both
        // be given the document again.
        JsonObject created = P.call("pkcs7", "create_pkcs7", DATA, ytksId, "yes");
        JsonObject appended = P.call("pkcs7", "append_pkcs7_detached", DATA, str(created, "pkcs7_64"), pfxId);

        JsonObject info = P.call("pkcs7", "get_pkcs7_detached_info", DATA, str(appended, "pkcs7_64"), "");
        assertSigners(info, str(created, "signer_serial_number"), str(appended, "signer_serial_number"));
        String other = Base64.toBase64String("Договор № 2".getBytes(StandardCharsets.UTF_8));
        // Against a different document neither signature verifies, so the expected signer set is
        // empty.
        assertSigners(P.call("pkcs7", "get_pkcs7_detached_info", other, str(appended, "pkcs7_64"), ""));
    }
}
