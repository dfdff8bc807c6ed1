/*
 * Checks the tsaclient plugin against a local TSA server that is started on a free port for the
 * whole class, and checks pkcs7 attaching a token to a signer. Tokens and requests are compared
 * with digest, which hashes with the default digest algorithm that the message imprint must use.
 * The token tests fetch from the server's URL, while the request test only builds and parses
 * requests. The last test signs with a PFX key, stamps the signature bytes and reads the unsigned
 * attribute back with Bouncy Castle.
 */
package uz.yt.eimzo.kernel.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;

import com.google.gson.JsonObject;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.stub.tsa.TsaServer;

/** tsaclient against the TSA stand-in, and pkcs7.attach_timestamp_token_pkcs7. */
class TsaJobsTest {

    /**
     * Encoded with the platform default charset; the same bytes are both sent and digested, so the
     * charset does not change any comparison.
     */
    static final byte[] DATA = "Hujjat matni".getBytes();

    static Plugins plugins;
    static TsaServer tsa;

    @BeforeAll
    static void start() throws Exception {
        plugins = new Plugins();
        // Port 0 lets the server take any free port, which is read back later through getUrl.
        tsa = new TsaServer(0);
    }

    @AfterAll
    static void stop() {
        tsa.stop();
    }

    static byte[] digest(byte[] data) throws Exception {
        // Looked up in the kernel's provider, which supplies the default digest algorithm.
        return MessageDigest.getInstance(DefaultAlgParams.getDefaultDigestAlg(), Plugins.PROVIDER).digest(data);
    }

    @Test
    void tokenForDataIsVerifiedByItsInfo() throws Exception {
        JsonObject token = plugins.call("tsaclient", "get_timestamp_token_for_data", Base64.toBase64String(DATA), tsa.getUrl().toString());
        JsonObject info = plugins.call("tsaclient", "get_timestamp_token_info", token.get("timestamp_token_64").getAsString())
                .getAsJsonObject("timestamp_info");
        assertTrue(info.get("verified").getAsBoolean(), info.toString());
        // The imprint comes as lower-case hex, the form that Hex.toHexString writes.
        assertEquals(Hex.toHexString(digest(DATA)), info.get("message_imprint_digest").getAsString());
        assertEquals(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A.getId(), info.get("message_imprint_alg_oid").getAsString());
        // The signer serial is compared in base 16, as toString(16) writes it.
        assertEquals(tsa.getCertificate().getSerialNumber().toString(16), info.get("signer_serial_number").getAsString());
    }

    @Test
    void tokenWithoutTsaNameHasItsInfo() throws Exception {
        // A second server made without a name; it is stopped in finally, so a failed check does
        // not leave it running.
        TsaServer unnamed = new TsaServer(0).withoutName();
        try {
            JsonObject token = plugins.call("tsaclient", "get_timestamp_token_for_data", Base64.toBase64String(DATA), unnamed.getUrl().toString());
            // getAsJsonObject is not applied here, so the whole response is kept and both success
            // and the nested verified flag can be checked.
            JsonObject info = plugins.call("tsaclient", "get_timestamp_token_info", token.get("timestamp_token_64").getAsString());
            assertTrue(info.get("success").getAsBoolean(), info.toString());
            assertTrue(info.getAsJsonObject("timestamp_info").get("verified").getAsBoolean(), info.toString());
        } finally {
            unnamed.stop();
        }
    }

    @Test
    void requestsCarryTheOzDstImprint() throws Exception {
        String signatureHex = "0a0b0c0d";
        TimeStampRequest forData = new TimeStampRequest(Base64.decode(plugins.call("tsaclient", "get_timestamp_token_request_for_data",
                Base64.toBase64String(DATA)).get("timestamp_request_64").getAsString()));
        // For a signature the argument is hex: "0a0b0c0d" is decoded to the four bytes 0x0a 0x0b
        // 0x0c 0x0d, and those bytes, not the text, are digested.
        TimeStampRequest forSignature = new TimeStampRequest(Base64.decode(plugins.call("tsaclient", "get_timestamp_token_request_for_signature",
                signatureHex).get("timestamp_request_64").getAsString()));
        assertEquals(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A, forData.getMessageImprintAlgOID());
        assertArrayEquals(digest(DATA), forData.getMessageImprintDigest());
        assertArrayEquals(digest(Hex.decode(signatureHex)), forSignature.getMessageImprintDigest());
    }

    @Test
    void tokenForSignatureIsAttachedToItsSigner() throws Exception {
        CipherJobsTest.PfxKey key = new CipherJobsTest.PfxKey(plugins, "TSAUSER");
        // An empty third argument makes an attached signature with one signer, and the response
        // gives that signer's serial and signature hex.
        JsonObject signed = plugins.call("pkcs7", "create_pkcs7", Base64.toBase64String(DATA), key.id, "");
        String signatureHex = signed.get("signature_hex").getAsString();
        String serial = signed.get("signer_serial_number").getAsString();

        String token64 = plugins.call("tsaclient", "get_timestamp_token_for_signature", signatureHex, tsa.getUrl().toString())
                .get("timestamp_token_64").getAsString();
        // The token is attached to the signer selected by its serial number.
        JsonObject stamped = plugins.call("pkcs7", "attach_timestamp_token_pkcs7", signed.get("pkcs7_64").getAsString(), serial, token64);

        // The signature has a single signer, so the first one is the one that was stamped.
        SignerInformation signer = new CMSSignedData(Base64.decode(stamped.get("pkcs7_64").getAsString())).getSignerInfos().getSigners().iterator().next();
        assertEquals(serial, signer.getSID().getSerialNumber().toString(16));
        assertNotNull(signer.getUnsignedAttributes(), stamped.toString());
        // The token sits in the signatureTimeStampToken unsigned attribute as CMS SignedData,
        // which is re-encoded here to build a TimeStampToken.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        // The token must cover the digest of the signer's signature bytes.
        assertArrayEquals(digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
    }
}
