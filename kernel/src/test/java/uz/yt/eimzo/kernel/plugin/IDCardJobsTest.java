/*
 * Uses one Plugins instance for the whole card life cycle, so each step relies on the card state
 * left by the previous one and the steps cannot be reordered. Confirmation dialogs are answered by
 * answering, which polls for them. The tunnel step sets and then clears a system property, and the
 * cipher step writes and then deletes the shared trust store.
 */
package uz.yt.eimzo.kernel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.plugin.CipherJobsTest.DATA_64;
import static uz.yt.eimzo.kernel.plugin.CipherJobsTest.b64;

import java.awt.Component;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.google.gson.JsonObject;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.gui.ShownDialog;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

/**
 * The ID-card jobs with the virtual reader, in the card's life cycle: a CSR made on the (formatted) card, personalization
 * with the issued chain, then signing, the encrypted CPLC and decryption with "idcard" (PIN kept as the PIN window keeps it).
 */
class IDCardJobsTest {

    static final String PIN = "1234";

    /** Runs the call, answering each confirmation it shows with the option, and returns its response. */
    static JsonObject answering(final int option, Callable<JsonObject> call) throws Exception {
        // Runs the call on a pool thread and polls every 50 ms while it is pending; a dialog still
        // showing is answered again on the next pass.
        Future<JsonObject> response = ShownDialog.open(call);
        while (!response.isDone()) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    for (final Component c : ((JDialog) w).getContentPane().getComponents()) {
                        if (c instanceof JOptionPane) {
                            // setValue on the event thread is what the option pane reports as the
                            // chosen option.
                            ShownDialog.onEdt(() -> ((JOptionPane) c).setValue(option));
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        return response.get(10, TimeUnit.SECONDS);
    }

    @Test
    void cardIsEnrolledPersonalizedAndUsed() throws Exception {
        final Plugins plugins = new Plugins();
        // Exactly one reader is expected in the list.
        assertEquals("[\"Virtual Reader 0\"]", plugins.call("idcard", "list_readers").get("readers").toString());

        // the card is formatted first, a personalized one only when both confirmations are agreed
        final String policy = YTObjectIdentifiers.YT_OTHER.branch("2").getId();
        JsonObject csr = answering(JOptionPane.YES_OPTION, () -> plugins.call("pkcs10", "create_pkcs10", "idcard", "CN=Card User", policy));
        JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Base64.decode(csr.get("pkcs10_64").getAsString()))
                .setProvider(Plugins.PROVIDER);
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Plugins.PROVIDER).build(request.getPublicKey())));
        // Besides a valid self-signature, exactly one extension-request attribute must be present.
        assertEquals(1, request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).length);
        X509Certificate[] chain = CommonUtils.issueTemporaryCertificate(request.getPublicKey(), "CN=Card User", Plugins.PROVIDER);

        // A PIN with letters gets status -60; the card must still accept the right PIN on the next
        // call.
        assertEquals(-60, plugins.call("idcard", "personalize", "12ab", b64(chain[0]), b64(chain[1]), b64(chain[2])).get("status").getAsInt());
        JsonObject personalized = plugins.call("idcard", "personalize", PIN, b64(chain[0]), b64(chain[1]), b64(chain[2]));
        // The CPLC returned with the CSR and the one returned by personalization must match.
        assertEquals(csr.get("cplc"), personalized.get("cplc"), personalized.toString());
        // Keyed by the hex of toByteArray, which may carry a leading zero byte: serial 0x80 gives
        // "0080", while toString(16) elsewhere gives "80".
        IDCardPlugin.savePINCode(Hex.toHexString(chain[0].getSerialNumber().toByteArray()), PIN);

        // the saved PIN is right, but no tunnel server answers: an error comes back, not an empty answer
        String tunnelKey = "tunnel." + Hex.toHexString("localhost".getBytes());
        // Port 0 picks a free port; the socket closes when the block ends, so nothing is expected
        // to listen there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(tunnelKey, "127.0.0.1:" + closed.getLocalPort());
        }
        try {
            JsonObject tunnel = answering(JOptionPane.OK_OPTION, () -> {
                plugins.context.setContextValue("origin", "https://localhost:8443");
                return plugins.call("tunnel", "create_tunnel", "0", "idcard");
            });
            // -90 is expected; finally removes the property so later code sees no tunnel address.
            assertEquals(-90, tunnel.get("status").getAsInt(), tunnel.toString());
        } finally {
            System.clearProperty(tunnelKey);
        }

        // Signs with "idcard" using the PIN saved above; no dialog is answered for this call.
        JsonObject signed = plugins.call("pkcs7", "create_pkcs7", DATA_64, "idcard", "");
        assertEquals(chain[0].getSerialNumber().toString(16), signed.get("signer_serial_number").getAsString(), signed.toString());
        JsonObject signer = plugins.call("pkcs7", "get_pkcs7_attached_info", signed.get("pkcs7_64").getAsString(), "")
                .getAsJsonObject("pkcs7Info").getAsJsonArray("signers").get(0).getAsJsonObject();
        assertTrue(signer.get("verified").getAsBoolean(), signer.toString());
        // The signature hex from create_pkcs7 must equal the signer's signature read back from the
        // PKCS#7.
        assertEquals(signed.get("signature_hex").getAsString(), signer.get("signature").getAsString());

        assertTrue(Hex.decode(plugins.call("idcard", "get_encrypted_signed_cplc", "nonce").get("escplc").getAsString()).length > 0);

        CipherJobsTest.PfxKey sender = new CipherJobsTest.PfxKey(plugins, "SENDER");
        try {
            // Trusts the sender's root and the card chain's root, so the card certificate passes
            // the path check as recipient.
            CipherJobsTest.trust(sender.chain[2], chain[2]);
            String encrypted64 = plugins.call("cipher", "encrypt_document", DATA_64, sender.id, b64(chain[0]), b64(chain[1]), "", "")
                    .get("encrypted_64").getAsString();
            JsonObject decrypted = plugins.call("cipher", "decrypt_document", encrypted64, "idcard");
            assertEquals(DATA_64, decrypted.get("data_64").getAsString(), decrypted.toString());
        } finally {
            // Deleted here rather than left for CipherJobsTest's @AfterAll.
            CipherJobsTest.TRUSTSTORE.delete();
        }

        // declined: the personalized card is left as it is
        JsonObject declined = answering(JOptionPane.NO_OPTION, () -> plugins.call("pkcs10", "create_pkcs10", "idcard", "CN=Card User", policy));
        // Declining gives -5; signing afterwards still names the same leaf serial, so the card
        // kept its personalization.
        assertEquals(-5, declined.get("status").getAsInt());
        assertEquals(chain[0].getSerialNumber().toString(16),
                plugins.call("pkcs7", "create_pkcs7", DATA_64, "idcard", "yes").get("signer_serial_number").getAsString());
    }
}
