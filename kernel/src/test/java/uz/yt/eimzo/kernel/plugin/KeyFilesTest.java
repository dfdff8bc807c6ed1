/*
 * Drives the key-file plugins end to end through Plugins.call, using one shared Plugins instance
 * and one temporary disk folder, so each test saves under its own file name to stay apart from the
 * others. issue makes the keys: a key pair, a CSR and a temporary three-certificate chain. savePfx
 * or saveYtks writes them, listed finds them and loadPfx or loadYtks opens them. Calls that show a
 * Swing window run through ShownDialog.open, and the test thread then finds that window and
 * answers it on the event thread before answered collects the result. Pkcs7Test and PkiTest reuse
 * these static helpers.
 */
package uz.yt.eimzo.kernel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import uz.yt.eimzo.kernel.gui.PasswordChangeWarningDialog;
import uz.yt.eimzo.kernel.gui.PasswordDialog;
import uz.yt.eimzo.kernel.gui.ShownDialog;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;

/**
 * Key files on a disk: key pairs and CSRs, certificates saved into PFX and YTKS, listed, loaded, passwords, x509.
 */
class KeyFilesTest {

    /**
     * Shared by every test of the class, so keys saved by one test stay listed on DISK for the
     * others; this is why the tests use the distinct names KEYA, KEYY, KEYR, KEYX, KEYP and KEYQ.
     */
    static final Plugins P = new Plugins();
    static final String DISK = Plugins.newDisk();

    /**
     * Reads a field as a string; for a missing field get returns null and this throws
     * NullPointerException, which fails the test.
     */
    static String str(JsonObject o, String field) {
        return o.get(field).getAsString();
    }

    /**
     * Bounds every window-driven call: if a window is never answered, get throws TimeoutException
     * after 20 seconds instead of hanging the run.
     */
    static <T> T answered(Future<T> call) throws Exception {
        return call.get(20, TimeUnit.SECONDS);
    }

    /**
     * Must follow the ShownDialog.open that starts the call; it blocks until a PasswordDialog is
     * shown, then types and confirms on the event thread. Each call answers one window, so a call
     * that asks three times needs three answerPassword calls in that order.
     */
    static void answerPassword(final String password) throws Exception {
        final PasswordDialog d = ShownDialog.await(PasswordDialog.class);
        ShownDialog.onEdt(() -> {
            d.pfPassword.setText(password);
            d.btnOK.doClick();
        });
    }

    /** The question pfx save_* asks on a Java other than 1.8, answered "Да". */
    static void answerJavaVersionYes() throws Exception {
        // On 1.8 no question is asked and nothing waits; on any other version the question's
        // JOptionPane is taken as the first component of the dialog's content pane.
        if (!System.getProperty("java.version").startsWith("1.8.")) {
            final JOptionPane pane = (JOptionPane) ShownDialog.await(JDialog.class).getContentPane().getComponent(0);
            Thread.sleep(200); // the pane resets its value when its dialog is shown: answer after that
            // Setting YES_OPTION as the pane's value closes the question with a yes, as a click on
            // that button would.
            ShownDialog.onEdt(() -> pane.setValue(JOptionPane.YES_OPTION));
        }
    }

    /** A new key pair and the chain a CA issues for its CSR: {key pair id, subject, CA, root certificate (BASE64)}. */
    static String[] issue(Plugins p, String subject) throws Exception {
        // The key pair is made with an empty last argument, and the answer is a session id that
        // create_pkcs10 then signs the request with.
        String id = str(p.call("pkcs10", "generate_keypair", KeyUtils.EC_KEY_SIGN_ALG, ""), "id");
        String csr = str(p.call("pkcs10", "create_pkcs10", id, subject, ""), "pkcs10_64");
        // The public key is read back from the BASE64 request, so the CA issues its certificate
        // for the very key held in the session.
        PublicKey key = new JcaPKCS10CertificationRequest(Base64.decode(csr)).setProvider(Plugins.PROVIDER).getPublicKey();
        // chain[0] is the user certificate, chain[1] its issuing CA and chain[2] the root; after
        // the id, the returned array keeps that order, which is the order save_pfx and save_ytks
        // take them in.
        X509Certificate[] chain = CommonUtils.issueTemporaryCertificate(key, subject, Plugins.PROVIDER);
        return new String[]{id, Base64.toBase64String(chain[0].getEncoded()), Base64.toBase64String(chain[1].getEncoded()),
            Base64.toBase64String(chain[2].getEncoded())};
    }

    static JsonObject savePfx(final Plugins p, final String disk, final String name, final String password) throws Exception {
        final String[] c = issue(p, "CN=" + name + ",C=UZ");
        // save_pfx may show the Java-version question, so it runs off the test thread through
        // ShownDialog.open while answerJavaVersionYes answers it here. The empty argument is the
        // folder path, and the alias is always key.
        Future<JsonObject> saved = ShownDialog.open(() -> p.call("pfx", "save_pfx", disk, "", name, "key", c[0], password, c[1], c[2], c[3]));
        answerJavaVersionYes();
        return succeeded(answered(saved));
    }

    static JsonObject saveYtks(Plugins p, String disk, String name, String password) throws Exception {
        String[] c = issue(p, "CN=" + name + ",C=UZ");
        // No window is awaited for save_ytks, so it is called directly; the key goes under the
        // DSKEYS folder of the disk.
        return succeeded(p.call("ytks", "save_ytks", disk, "DSKEYS", name, "key", c[0], password, c[1], c[2], c[3]));
    }

    static JsonObject succeeded(JsonObject response) {
        // The whole response is the failure message, so a refused call shows its status and
        // reason.
        assertTrue(response.get("success").getAsBoolean(), response.toString());
        return response;
    }

    /** Finds the listed key of that file name. */
    static JsonObject listed(JsonObject list, String name) {
        // Returns the first entry whose name matches, searching linearly through the certificates
        // array of any list response.
        for (JsonElement e : list.getAsJsonArray("certificates")) {
            if (str(e.getAsJsonObject(), "name").equals(name)) {
                return e.getAsJsonObject();
            }
        }
        // An absent key fails with the full list in the message instead of returning null.
        throw new AssertionError(name + " is not listed in " + list);
    }

    /** pfx.load_key of a listed key, with its password kept in the key's session as the password window keeps it. */
    static String loadPfx(Plugins p, String disk, String name, String password) throws Exception {
        JsonObject key = listed(p.call("pfx", "list_certificates", disk), name);
        // Path and alias come from the listing, so the call opens the file that was listed.
        JsonObject loaded = p.call("pfx", "load_key", disk, str(key, "path"), name, str(key, "alias"));
        return keep(p, str(loaded, "id"), password);
    }

    static String loadYtks(Plugins p, String disk, String name, String password) throws Exception {
        JsonObject key = listed(p.call("ytks", "list_certificates", disk), name);
        // Loading a YTKS key also needs the listed serial number; ytksIsSavedListedAndLoaded
        // expects a different serial to be refused with status -2.
        JsonObject loaded = p.call("ytks", "load_key", disk, str(key, "path"), name, str(key, "alias"), str(key, "serialNumber"));
        return keep(p, str(loaded, "id"), password);
    }

    static String keep(Plugins p, String id, String password) {
        // With null nothing is stored, so any later use of the key must ask through the password
        // window; the password tests rely on this.
        if (password != null) {
            SessionData data = p.sessions.getSessionData(id);
            data.put("$$PASSWORD", password);
            // The expiry is set 60000 ms, one minute, after the load.
            data.put("$$PASSWORD_EXPIRES_AT", System.currentTimeMillis() + 60000);
        }
        return id;
    }

    @Test
    void pfxIsSavedListedAndLoaded() throws Exception {
        savePfx(P, DISK, "KEYA", "1234");
        // The new disk folder must be offered by both the pfx and the certkey disk listings.
        assertTrue(P.call("pfx", "list_disks").getAsJsonArray("disks").contains(new JsonPrimitive(DISK)));
        assertTrue(P.call("certkey", "list_disks").getAsJsonArray("disks").contains(new JsonPrimitive(DISK)));

        JsonObject key = listed(P.call("pfx", "list_certificates", DISK), "KEYA");
        assertEquals(DISK, str(key, "disk"));
        assertEquals("key", str(key, "alias"));
        listed(P.call("pfx", "list_all_certificates"), "KEYA");

        // A key saved with an empty path loads with the same empty path and answers a PFX key
        // store session.
        JsonObject loaded = P.call("pfx", "load_key", DISK, "", "KEYA", "key");
        assertEquals("PFX_KEY_STORE", str(loaded, "type"));
    }

    @Test
    void temporaryPfxIsSavedWithItsOwnChain() throws Exception {
        // Only a key pair goes in; save_temporary_pfx gets the certificate subject as its last
        // argument.
        final String id = str(P.call("pkcs10", "generate_keypair", KeyUtils.EC_KEY_SIGN_ALG, ""), "id");
        Future<JsonObject> saved = ShownDialog.open(() -> P.call("pfx", "save_temporary_pfx", DISK, "DSKEYS", "TEMP", "tmp", id, "1234", "CN=Temp,C=UZ"));
        answerJavaVersionYes();
        succeeded(answered(saved));
        // After the save, the test expects create_pkcs10 on the same key pair id to answer status
        // -10.
        assertEquals(-10, P.call("pkcs10", "create_pkcs10", id, "CN=Temp", "").get("status").getAsInt());
        // The key was saved with folder DSKEYS, so it is listed with that path.
        assertEquals("DSKEYS", str(listed(P.call("pfx", "list_certificates", DISK), "TEMP"), "path"));
    }

    @Test
    void ytksIsSavedListedAndLoaded() throws Exception {
        saveYtks(P, DISK, "KEYY", "1234");
        JsonObject key = listed(P.call("ytks", "list_certificates", DISK), "KEYY");
        assertEquals("DSKEYS", str(key, "path"));
        assertTrue(str(key, "subjectName").contains("CN=KEYY"), key.toString());
        listed(P.call("ytks", "list_all_certificates"), "KEYY");

        JsonObject loaded = P.call("ytks", "load_key", DISK, "DSKEYS", "KEYY", str(key, "alias"), str(key, "serialNumber"));
        assertEquals("YTKS_KEY_STORE", str(loaded, "type"));
        // The same file and alias with serial 1 in place of the listed serial must fail with
        // status -2.
        assertEquals(-2, P.call("ytks", "load_key", DISK, "DSKEYS", "KEYY", str(key, "alias"), "1").get("status").getAsInt());
    }

    @Test
    void csrIsMadeFromKeyPairAndFromLoadedKey() throws Exception {
        String kp = str(P.call("pkcs10", "generate_keypair", KeyUtils.EC_KEY_SIGN_ALG, ""), "id");
        // An OID is passed as the last argument, where issue passes an empty string; the request
        // must still verify its own signature.
        String csr = str(P.call("pkcs10", "create_pkcs10", kp, "CN=Request,C=UZ", "1.2.860.3.2.2.1"), "pkcs10_64");
        JsonObject info = P.call("pkcs10", "get_pkcs10_info", csr).getAsJsonObject("pkcs10_info");
        assertTrue(info.get("verified").getAsBoolean());
        assertTrue(str(info, "subject_name").contains("CN=Request"), info.toString());

        savePfx(P, DISK, "KEYR", "1234");
        // The password is kept in the session so create_pkcs10_from_key signs without a window;
        // the request subject comes from the saved certificate, hence CN=KEYR.
        String fromKey = str(P.call("pkcs10", "create_pkcs10_from_key", loadPfx(P, DISK, "KEYR", "1234"), "", ""), "pkcs10_64");
        info = P.call("pkcs10", "get_pkcs10_info", fromKey).getAsJsonObject("pkcs10_info");
        assertTrue(info.get("verified").getAsBoolean());
        assertTrue(str(info, "subject_name").contains("CN=KEYR"), info.toString());
    }

    @Test
    void certificatesOfTheChainAreShownAndVerified() throws Exception {
        savePfx(P, DISK, "KEYX", "1234");
        JsonArray chain = P.call("x509", "get_certificate_chain", loadPfx(P, DISK, "KEYX", "1234")).getAsJsonArray("certificates");
        JsonObject info = P.call("x509", "get_certificate_info", chain.get(0).getAsString()).getAsJsonObject("certificate_info");
        assertTrue(str(info, "subject_name").contains("CN=KEYX"), info.toString());
        assertTrue(str(info, "issuer_name").contains("CN=Temporary CA"), info.toString());

        // Index 0 is the user certificate and index 1 its CA, so verification against the CA
        // succeeds, while verification against the root at index 2 fails.
        succeeded(P.call("x509", "verify_certificate", chain.get(0).getAsString(), chain.get(1).getAsString()));
        assertFalse(P.call("x509", "verify_certificate", chain.get(0).getAsString(), chain.get(2).getAsString()).get("success").getAsBoolean());
    }

    @Test
    void pfxPasswordIsVerifiedAndChanged() throws Exception {
        savePfx(P, DISK, "KEYP", "1111");
        // The key is loaded with no kept password, so verify_password must ask through
        // PasswordDialog.
        final String id = loadPfx(P, DISK, "KEYP", null);
        Future<JsonObject> verified = ShownDialog.open(() -> P.call("pfx", "verify_password", id));
        answerPassword("1111");
        succeeded(answered(verified));

        Future<JsonObject> changed = ShownDialog.open(() -> P.call("pfx", "change_password", id));
        // For PFX, change_password first shows a warning window and then three password windows,
        // which are answered with the old password and then the new one twice.
        final PasswordChangeWarningDialog warning = ShownDialog.await(PasswordChangeWarningDialog.class);
        ShownDialog.onEdt(() -> warning.bOk.doClick());
        answerPassword("1111");
        answerPassword("2222");
        answerPassword("2222");
        succeeded(answered(changed));

        // Reloading gives a new session id, again with no kept password, so each verify_password
        // below asks for the password.
        final String reloaded = loadPfx(P, DISK, "KEYP", null);
        Future<JsonObject> wrong = ShownDialog.open(() -> P.call("pfx", "verify_password", reloaded));
        answerPassword("1111");
        JsonObject failed = answered(wrong);
        // The old password now fails with status -3 and a reason starting with the wrong-password
        // text.
        assertEquals(-3, failed.get("status").getAsInt());
        assertTrue(str(failed, "reason").startsWith("Пароль ключа неверный"), failed.toString());
        Future<JsonObject> right = ShownDialog.open(() -> P.call("pfx", "verify_password", reloaded));
        answerPassword("2222");
        succeeded(answered(right));
    }

    @Test
    void ytksPasswordIsVerifiedAndChanged() throws Exception {
        saveYtks(P, DISK, "KEYQ", "1111");
        final String id = loadYtks(P, DISK, "KEYQ", null);
        // Unlike PFX, YTKS change_password shows no warning window first, so the three password
        // windows come straight away.
        Future<JsonObject> changed = ShownDialog.open(() -> P.call("ytks", "change_password", id));
        answerPassword("1111");
        answerPassword("2222");
        answerPassword("2222");
        succeeded(answered(changed));

        final String reloaded = loadYtks(P, DISK, "KEYQ", null);
        Future<JsonObject> verified = ShownDialog.open(() -> P.call("ytks", "verify_password", reloaded));
        answerPassword("2222");
        succeeded(answered(verified));
    }

    @Test
    void fileIsLoadedAndUnsignedZipIsRefused() throws Exception {
        File file = new File(DISK, "doc.txt");
        // A one-byte file is enough for load_file to answer type FILE.
        Files.write(file.toPath(), new byte[]{1});
        assertEquals("FILE", str(P.call("fileio", "load_file", file.getAbsolutePath()), "type"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive holds one entry and no signature, and write_file must refuse it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("written.txt"));
            out.write(1);
        }
        // The refusal must come as status -40, and the entry must not be extracted onto the disk.
        JsonObject refused = P.call("fileio", "write_file", DISK, Base64.toBase64String(zip.toByteArray()), "00");
        assertEquals(-40, refused.get("status").getAsInt());
        assertFalse(new File(DISK, "written.txt").exists());
    }
}
