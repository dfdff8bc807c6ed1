/*
 * Runs the card's PKI operations end to end against the first terminal the default factory lists.
 * A one-time setup erases and personalizes the card, and each test then works on a fresh
 * connection. The static fields carry the setup's results (the provider, the on-card PKCS#10
 * request and the root certificate) into the tests, which @BeforeAll ensures exist before any test
 * runs. Because the setup is static, it reuses connect and disconnect on a throwaway instance. The
 * tests rely on the state the setup leaves, including a full PIN try counter.
 */
package uz.yt.idcard.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.smartcardio.CardChannel;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.provider.JksTrustedCertificateProvider;

import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.applet.util.Reverse;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.pkix.jcajce.provider.YTProvider;

/** PKI on the virtual card, reached as the program reaches it: the default terminal factory and EImzoAppletFactory. */
public class PKITest {

    /**
     * PIN set by personalize. The signing test unlocks the key with it and also reuses it as the
     * trust store password.
     */
    static final String PIN = "12345678";

    /**
     * Installed once in setup and used for key generation, certificate conversion and signature
     * checks throughout.
     */
    static Provider provider;
    /**
     * Generated and signed on the card during setup. Its subject and public key become the user
     * certificate.
     */
    static PKCS10CertificationRequest request;
    /**
     * Self-signed root written to the card. The signing test's trust store holds only this
     * certificate.
     */
    static X509Certificate root;

    /**
     * Per-test connection state, set by connect and released by disconnect.
     */
    CardChannel channel;
    EImzoApplet applet;

    /** The card's life cycle as the plugins drive it: erase, key pair and CSR, certificate chain, personalize. */
    @BeforeAll
    static void personalizeCard() throws Exception {
        provider = YTProvider.install();
        // @BeforeAll runs statically, so an instance is built by hand to reuse connect and
        // disconnect.
        PKITest session = new PKITest();
        session.connect();
        EImzoApplet applet = session.applet;
        // The challenge goes through Reverse.bytes, which works on the array in place since no
        // result is kept, and is then returned to erase.
        byte[] challenge = applet.eraseChallenge();
        Reverse.bytes(challenge);
        applet.erase(challenge);

        // The key pair is generated on the card and the request is signed there, with the policy
        // attribute carrying the given identifier.
        request = new PKI(applet, provider).generateKeyPairMakePkcs10(new X500Name("CN=Card Holder"),
                PKI.makeCertificatePolicyAttributes("1.3.6.1.4.1.35634.10.1.2.3"));

        // Root and CA keys are made in software with the same key algorithm the card key uses.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(DefaultAlgParams.OZDST_KEY_ALG, provider);
        KeyPair rootKey = generator.generateKeyPair();
        KeyPair caKey = generator.generateKeyPair();
        X500Name rootName = new X500Name("CN=Test Root");
        X500Name caName = new X500Name("CN=Test CA");
        // Self-signed: subject and issuer share a name and the root's own private key signs it.
        root = issue(rootName, rootKey.getPublic().getEncoded(), rootName, rootKey.getPrivate(), true);
        // Chain order is root signs CA and CA signs user, so checking the user certificate walks
        // up to the root.
        X509Certificate ca = issue(caName, caKey.getPublic().getEncoded(), rootName, rootKey.getPrivate(), true);
        // Binds the request's subject and on-card public key under the CA's signature. Passing
        // false leaves out basic constraints.
        X509Certificate user = issue(request.getSubject(), request.getSubjectPublicKeyInfo().getEncoded(), caName,
                caKey.getPrivate(), false);

        // The whole chain is written to the card's files before personalize sets the PIN.
        applet.writeFile(FileType.ROOT_CERTIFICATE, root.getEncoded());
        applet.writeFile(FileType.CA_CERTIFICATE, ca.getEncoded());
        applet.writeFile(FileType.USER_CERTIFICATE, user.getEncoded());
        applet.personalize(PIN);
        session.disconnect();
    }

    /**
     * Builds and signs an X.509 v3 certificate with the provider's signature algorithm. The serial
     * is the current time in milliseconds plus the subject name's hash, so certificates issued in
     * the same millisecond for different names usually differ. Validity runs from one hour before
     * now (3600000 ms) to one day after (86400000 ms), so a checker whose clock is slightly behind
     * still accepts it. A CA gets a critical basic constraints extension marking it as a CA. An
     * end-entity certificate gets no extensions.
     */
    static X509Certificate issue(X500Name subject, byte[] publicKey, X500Name issuer, PrivateKey issuerKey, boolean ca)
            throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(now).add(BigInteger.valueOf(subject.hashCode())),
                new Date(now - 3600000L), new Date(now + 86400000L), subject, SubjectPublicKeyInfo.getInstance(publicKey));
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(
                builder.build(new JcaContentSignerBuilder(DefaultAlgParams.OZDST_SIGNATURE_ALG).setProvider(provider).build(issuerKey)));
    }

    /**
     * Connects with protocol T=1 to the first listed terminal and selects the applet through the
     * factory. An empty terminal list makes get(0) throw IndexOutOfBoundsException.
     */
    @BeforeEach
    void connect() throws Exception {
        channel = TerminalFactory.getDefault().terminals().list().get(0).connect("T=1").getBasicChannel();
        applet = new EImzoAppletFactory().get(channel);
    }

    /**
     * Deselects the applet, then disconnects with reset set to true, so each test's next connect
     * starts a new card session.
     */
    @AfterEach
    void disconnect() throws Exception {
        new EImzoAppletFactory().deselect(channel);
        channel.getCard().disconnect(true);
    }

    /**
     * Checks that the request names the expected signature algorithm identifier. It also checks
     * that the signature verifies against the public key inside the request, which holds only if
     * the card signed with the matching private key.
     */
    @Test
    void generateKeyPairMakePkcs10SignsTheRequestOnTheCard() throws Exception {
        assertEquals(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A,
                request.getSignatureAlgorithm().getAlgorithm());
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider)
                .build(request.getSubjectPublicKeyInfo())));
    }

    @Test
    void createPkcs7AttachedAndDetachedVerifyToTheTrustedRoot(@TempDir Path dir) throws Exception {
        // Holds only the root, so a signer counts as trusted only when its chain reaches that
        // root. The store is written to a temporary file because the verifier's certificate
        // provider loads it from a path.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("root", root);
        String trustStorePath = dir.resolve("truststore.jks").toString();
        try (OutputStream out = new FileOutputStream(trustStorePath)) {
            trustStore.store(out, PIN.toCharArray());
        }
        DocumentVerifier verifier = new DocumentVerifier(provider,
                new JksTrustedCertificateProvider(provider, trustStorePath, PIN.toCharArray()));
        byte[] document = "Документ для подписи".getBytes(StandardCharsets.UTF_8);

        // Validated on this connection before any signing with the card key.
        applet.validatePIN(PIN);
        PKI pki = new PKI(applet, provider);
        // true embeds the document in the signature. false leaves it out, so the detached check is
        // given the document separately.
        Pkcs7Info attached = verifier.verifyPkcs7Attached(new Context(), pki.createPkcs7(document, true));
        Pkcs7Info detached = verifier.verifyPkcs7Detached(new Context(), pki.createPkcs7(document, false), document);

        // Only the attached result carries the document. Both results must show a verified
        // signature, a verified certificate and the root as the trust anchor.
        assertArrayEquals(document, attached.getDocument());
        for (Pkcs7Info info : new Pkcs7Info[]{attached, detached}) {
            Pkcs7SignerInfo signer = info.iterator().next();
            assertTrue(signer.isVerified());
            assertTrue(signer.isCertificateVerified());
            assertEquals(root, signer.getTrustedCertificate());
        }
    }

    @Test
    void wrongPINCountsDownTheTriesAndTheRightOneRestoresThem() throws Exception {
        // One wrong PIN takes the counter from ten to nine, reported both by the exception and by
        // the card's PIN info. The right PIN then restores ten.
        InvalidUserPINException wrong = assertThrows(InvalidUserPINException.class, () -> applet.validatePIN("0000"));
        assertEquals(9, wrong.getTriesRemaining());
        assertEquals(9, applet.getUserPINInfo().getTriesRemaining());

        applet.validatePIN(PIN);
        assertEquals(10, applet.getAppletStateInfo().getUserPIN().getTriesRemaining());
    }
}
