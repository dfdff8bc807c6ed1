/*
 * Enrolls a PFX key in two calls tied together by one request id. Step 1 runs off the test thread
 * because it shows PKINewPFXDialog, which the test fills with the disk and a password typed twice.
 * Its answer carries the CSR and a temporary certificate chain. Step 2 takes that chain back and
 * writes DSKEYS/ENROLLED.pfx onto the disk, after which the same id is refused.
 */
package uz.yt.eimzo.kernel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.plugin.KeyFilesTest.str;
import static uz.yt.eimzo.kernel.plugin.KeyFilesTest.succeeded;

import java.io.File;
import java.util.concurrent.Future;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.gui.PKINewPFXDialog;
import uz.yt.eimzo.kernel.gui.ShownDialog;
import uz.yt.eimzo.kernel.utils.KeyUtils;

/**
 * Enrollment of a PFX key: step 1 (key pair, CSR, temporary PFX kept in memory), the CA's answer, step 2 (the file).
 */
class PkiTest {

    static final Plugins P = new Plugins();
    static final String DISK = Plugins.newDisk();

    @Test
    void pfxIsEnrolledInTwoSteps() throws Exception {
        final String seed = str(P.call("randseed", "get", "netconf"), "seed");
        // The test requires the first byte of the decoded seed to be 0xF0.
        assertEquals((byte) 0xF0, Base64.decode(seed)[0]);
        final String data = Base64.toBase64String("заявка".getBytes("UTF-8"));

        Future<JsonObject> step1 = ShownDialog.open(() -> P.call("pki", "enroll_pfx_step1", "guid-test-1", KeyUtils.EC_KEY_SIGN_ALG,
            seed, "CN=Enrolled,C=UZ", "1.2.860.3.2.2.1", "ENROLLED", data));
        final PKINewPFXDialog d = ShownDialog.await(PKINewPFXDialog.class);
        ShownDialog.onEdt(() -> {
            d.cbSelectPath.setSelectedItem(DISK);
            d.fPassword.setText("1234");
            d.fPassword1.setText("1234");
            d.btnOk.doClick();
        });
        // The answer must name the chosen disk, and its CSR must verify.
        JsonObject r1 = succeeded(KeyFilesTest.answered(step1));
        assertEquals(DISK, str(r1, "disk"));
        assertTrue(P.call("pkcs10", "get_pkcs10_info", str(r1, "pkcs10_64")).getAsJsonObject("pkcs10_info").get("verified").getAsBoolean());

        JsonObject r2 = succeeded(P.call("pki", "enroll_pfx_step2", "guid-test-1", str(r1, "tempUserCertificate"),
            str(r1, "tempCACertificate"), str(r1, "tempRootCertificate"), data));
        // The alias is the subject followed by a SERIALNUMBER part.
        assertTrue(str(r2, "alias").startsWith("CN=Enrolled,C=UZ,SERIALNUMBER="), r2.toString());
        assertTrue(new File(DISK, "DSKEYS" + File.separator + "ENROLLED.pfx").isFile());
        // Step 2 also answers an attached PKCS#7 whose document is the data sent with both steps.
        assertEquals(data, str(P.call("pkcs7", "get_pkcs7_attached_info", str(r2, "pkcs7_64"), "").getAsJsonObject("pkcs7Info"), "document_64"));

        // The written file must open with the password typed in the step 1 window.
        KeyFilesTest.loadPfx(P, DISK, "ENROLLED", "1234");
        // A second step 2 with the same id fails with status -2.
        assertEquals(-2, P.call("pki", "enroll_pfx_step2", "guid-test-1", str(r1, "tempUserCertificate"),
            str(r1, "tempCACertificate"), str(r1, "tempRootCertificate"), data).get("status").getAsInt());
    }
}
