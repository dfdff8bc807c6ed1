/*
 * Exercises the cipher plugin through Plugins.call with two keys, ALICE and BOB, each written to a
 * PFX file on a new disk and loaded as a session id once in @BeforeAll. Both chains' certificates
 * at index 2 are then written to the trust store, which @AfterAll deletes. IDCardJobsTest reuses
 * DATA_64, b64, trust, TRUSTSTORE and PfxKey, so changing them affects both classes.
 */
package uz.yt.eimzo.kernel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import com.google.gson.JsonObject;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.pkix.DefaultAlgParams;

/** cipher: a document encrypted for a recipient whose chain ends in a trusted root; only the recipient decrypts it. */
class CipherJobsTest {

    /**
     * Encoded with the platform charset; both sides compare this same Base64 string, so the
     * charset never matters.
     */
    static final String DATA_64 = Base64.toBase64String("Hujjat matni".getBytes());
    static final File TRUSTSTORE = new File(System.getProperty("user.dir"), "test-truststore.jks");

    static Plugins plugins;
    static PfxKey alice;
    static PfxKey bob;

    /** A key in a PFX file on a new disk, loaded with pfx.load_key; its password kept in the session as the password window keeps it. */
    static class PfxKey {
        final String id;
        final X509Certificate[] chain;

        PfxKey(Plugins plugins, String name) throws Exception {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(DefaultAlgParams.OZDST_KEY_ALG, Plugins.PROVIDER);
            kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.OZDST_KEY_ALG));
            KeyPair pair = kpg.generateKeyPair();
            // The code uses three entries: index 0 as the leaf, 1 as the certificate passed along
            // with it, and 2 as the root given to trust.
            chain = CommonUtils.issueTemporaryCertificate(pair.getPublic(), "CN=" + name, Plugins.PROVIDER);
            KeyStore pfx = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty store; setKeyEntry fails on a store that was never
            // loaded.
            pfx.load(null, null);
            // Alias "key" must match the last load_key argument, and "secret" the session password
            // set below.
            pfx.setKeyEntry("key", pair.getPrivate(), "secret".toCharArray(), chain);
            String disk = Plugins.newDisk();
            try (OutputStream out = new FileOutputStream(disk + name + ".pfx")) {
                pfx.store(out, "secret".toCharArray());
            }
            // The name is passed without the ".pfx" suffix that the written file has; the returned
            // id names the session entry.
            id = plugins.call("pfx", "load_key", disk, "", name, "key").get("id").getAsString();
            plugins.sessions.getSessionData(id).put("$$PASSWORD", "secret");
        }
    }

    /** Writes test-truststore.jks, which CipherPlugin reads instead of truststore.jks, with these roots. */
    static void trust(X509Certificate... roots) throws Exception {
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        for (X509Certificate root : roots) {
            jks.setCertificateEntry(root.getSerialNumber().toString(16), root);
        }
        try (OutputStream out = new FileOutputStream(TRUSTSTORE)) {
            jks.store(out, "12345678".toCharArray());
        }
    }

    static String b64(X509Certificate certificate) throws Exception {
        return Base64.toBase64String(certificate.getEncoded());
    }

    @BeforeAll
    static void keys() throws Exception {
        plugins = new Plugins();
        alice = new PfxKey(plugins, "ALICE");
        bob = new PfxKey(plugins, "BOB");
        // Both roots are trusted before any test runs, since each encryption here checks the
        // recipient chain against this store.
        trust(alice.chain[2], bob.chain[2]);
    }

    @AfterAll
    static void untrust() {
        TRUSTSTORE.delete();
    }

    @Test
    void onlyTheRecipientDecrypts() throws Exception {
        // Sender id, recipient leaf, recipient's index-1 certificate, then two string options,
        // passed unchanged.
        JsonObject encrypted = plugins.call("cipher", "encrypt_document", DATA_64, alice.id, b64(bob.chain[0]), b64(bob.chain[1]), "", "GCFB");
        // Serials are compared as lowercase hex from BigInteger.toString(16); the full response
        // serves as the failure message.
        assertEquals(alice.chain[0].getSerialNumber().toString(16), encrypted.get("sender_serial_number").getAsString(), encrypted.toString());
        assertEquals(bob.chain[0].getSerialNumber().toString(16), encrypted.get("recipient_serial_number").getAsString());
        String encrypted64 = encrypted.get("encrypted_64").getAsString();

        JsonObject decrypted = plugins.call("cipher", "decrypt_document", encrypted64, bob.id);
        assertEquals(DATA_64, decrypted.get("data_64").getAsString(), decrypted.toString());
        assertEquals(alice.chain[0].getSerialNumber().toString(16),
                decrypted.getAsJsonObject("sender_certificate_info").get("serial_number").getAsString());

        // Alice encrypted but is not the recipient; the test expects status -2, not data.
        JsonObject bySender = plugins.call("cipher", "decrypt_document", encrypted64, alice.id);
        assertEquals(-2, bySender.get("status").getAsInt(), bySender.toString());
    }

    @Test
    void recipientOutsideTheTrustStoreIsRefused() throws Exception {
        // A fresh chain for Bob's own public key whose root was never written to the trust store,
        // so only the path check can fail.
        X509Certificate[] carol = CommonUtils.issueTemporaryCertificate(bob.chain[0].getPublicKey(), "CN=CAROL", Plugins.PROVIDER);
        JsonObject refused = plugins.call("cipher", "encrypt_document", DATA_64, alice.id, b64(carol[0]), b64(carol[1]), "GOST28147_D_A", "");
        assertFalse(refused.get("success").getAsBoolean());
        assertTrue(refused.get("reason").getAsString().startsWith("Неудалось верифицировать путь"), refused.toString());
    }
}
