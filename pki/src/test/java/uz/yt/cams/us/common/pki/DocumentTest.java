/*
 * Exercises PKCS#7 signing and verifying end to end. A trust store holding only the test root is
 * built once; each test then signs with one or two keys, verifies, and checks the per-signer
 * results. The cases cover attached and detached content, verification against the wrong document,
 * a verifier with no trusted certificates, and a signature whose certificates were stripped. A
 * signer counts as good only when both its signature and its chain to the root verify.
 */
package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.cams.us.common.pki.TestPki.ALICE;
import static uz.yt.cams.us.common.pki.TestPki.ALICE_CERT;
import static uz.yt.cams.us.common.pki.TestPki.BOB;
import static uz.yt.cams.us.common.pki.TestPki.BOB_CERT;
import static uz.yt.cams.us.common.pki.TestPki.DOCUMENT;
import static uz.yt.cams.us.common.pki.TestPki.PROVIDER;
import static uz.yt.cams.us.common.pki.TestPki.ROOT;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.provider.JksTrustedCertificateProvider;

/** DocumentSigner and DocumentVerifier on two signers, with the root in a JKS trust store. */
class DocumentTest {

    static JksTrustedCertificateProvider trusted;

    /**
     * Writes a JKS file holding just the root, because the provider reads only from a file path;
     * the password given to store must match the one passed to the provider.
     */
    @BeforeAll
    static void trustTheRoot(@TempDir Path dir) throws Exception {
        KeyStore jks = KeyStore.getInstance("JKS");
        // Loading with a null stream and password creates an empty key store, which must happen
        // before any entry can be added.
        jks.load(null, null);
        jks.setCertificateEntry("root", ROOT);
        Path file = dir.resolve("truststore.jks");
        try (OutputStream out = Files.newOutputStream(file)) {
            jks.store(out, "12345678".toCharArray());
        }
        trusted = new JksTrustedCertificateProvider(PROVIDER, file.toString(), "12345678".toCharArray());
    }

    @Test
    void attachedAndAppendedSignersVerifyToTheRoot() throws Exception {
        // Alice signs with the content embedded and Bob's signature is appended to the same
        // structure, giving one document with two signers.
        byte[] pkcs7 = BOB.appendPkcs7Attached(ALICE.getPkcs7(DOCUMENT, true));
        Pkcs7Info info = new DocumentVerifier(PROVIDER, trusted).verifyPkcs7Attached(new Context(), pkcs7);
        assertArrayEquals(DOCUMENT, info.getDocument());
        assertSigners(info);
    }

    @Test
    void detachedAndAppendedSignersVerifyOnlyWithTheirDocument() throws Exception {
        byte[] pkcs7 = BOB.appendPkcs7Detached(ALICE.getPkcs7(DOCUMENT, false), DOCUMENT);
        DocumentVerifier verifier = new DocumentVerifier(PROVIDER, trusted);
        Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), pkcs7, DOCUMENT);
        // A detached signature carries no content, so no document comes back.
        assertNull(info.getDocument());
        assertSigners(info);

        // Checking the same signatures against different bytes must fail every signer and record
        // why.
        for (Pkcs7SignerInfo signer : verifier.verifyPkcs7Detached(new Context(), pkcs7, "boshqa".getBytes(StandardCharsets.UTF_8))) {
            assertFalse(signer.isVerified());
            assertNotNull(signer.getException());
        }
    }

    @Test
    void withoutTrustedCertificatesTheChainIsNotVerified() throws Exception {
        // With a null trust provider the signature still checks out but the chain cannot, so an
        // exception is recorded alongside verified being true.
        Pkcs7Info info = new DocumentVerifier(PROVIDER, null).verifyPkcs7Attached(new Context(), ALICE.getPkcs7(DOCUMENT, true));
        Pkcs7SignerInfo signer = info.iterator().next();
        assertTrue(signer.isVerified());
        assertFalse(signer.isCertificateVerified());
        assertNotNull(signer.getException());
        assertEquals(ALICE_CERT, signer.getCertificate()[0]);
    }

    @Test
    void signerWhoseCertificateIsNotEmbeddedIsMarkedFailed() throws Exception {
        // Replaces the embedded certificate store with an empty one, leaving a signer whose
        // certificate cannot be found.
        byte[] pkcs7 = CMSSignedData.replaceCertificatesAndCRLs(new CMSSignedData(ALICE.getPkcs7(DOCUMENT, true)),
                new CollectionStore<>(Collections.emptyList()), null, null).getEncoded();
        Pkcs7SignerInfo signer = new DocumentVerifier(PROVIDER, trusted).verifyPkcs7Attached(new Context(), pkcs7).iterator().next();
        assertFalse(signer.isVerified());
        assertNotNull(signer.getException());
        // The online verifier, given a status provider that does nothing, must fail the same
        // signer too.
        signer = new DocumentOnlineVerifier(PROVIDER, trusted, (ctx, ids) -> { }).verifyPkcs7WithTimeStampAttached(new Context(), pkcs7).iterator().next();
        assertFalse(signer.isVerified());
    }

    private static void assertSigners(Pkcs7Info info) {
        // Collecting into a set shows both signers are present; duplicates would collapse, so this
        // does not prove there are exactly two.
        Set<X509Certificate> signers = new HashSet<>();
        for (Pkcs7SignerInfo signer : info) {
            assertTrue(signer.isVerified());
            assertTrue(signer.isCertificateVerified());
            assertEquals(ROOT, signer.getTrustedCertificate());
            signers.add(signer.getCertificate()[0]);
        }
        assertEquals(new HashSet<>(Arrays.asList(ALICE_CERT, BOB_CERT)), signers);
    }
}
