package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.client.TsaClient;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;
import uz.yt.cams.us.common.pki.provider.JksTrustedCertificateProvider;
import uz.yt.pkix.DefaultAlgParams;

/** DocumentSigner, DocumentVerifier and TimeStamper on two signers whose certificates a generated root issued. */
class DocumentTest {

    private static final byte[] DOCUMENT = "Hujjat matni".getBytes(StandardCharsets.UTF_8);

    static KeyPair rootKeys;
    static X509Certificate root;
    static DocumentSigner alice;
    static DocumentSigner bob;
    static X509Certificate aliceCert;
    static X509Certificate bobCert;
    static JksTrustedCertificateProvider trusted;

    @BeforeAll
    static void issue(@TempDir Path dir) throws Exception {
        rootKeys = TestPki.keyPair();
        root = TestPki.certificate("CN=Test Root CA", rootKeys.getPublic(), null, rootKeys.getPrivate());
        KeyPair keys = TestPki.keyPair();
        aliceCert = TestPki.certificate("CN=Alice", keys.getPublic(), root, rootKeys.getPrivate());
        alice = new DocumentSigner(TestPki.PROVIDER, new X509Certificate[]{aliceCert, root}, keys.getPrivate());
        keys = TestPki.keyPair();
        bobCert = TestPki.certificate("CN=Bob", keys.getPublic(), root, rootKeys.getPrivate());
        bob = new DocumentSigner(TestPki.PROVIDER, new X509Certificate[]{bobCert, root}, keys.getPrivate());

        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("root", root);
        Path file = dir.resolve("truststore.jks");
        try (OutputStream out = Files.newOutputStream(file)) {
            jks.store(out, "12345678".toCharArray());
        }
        trusted = new JksTrustedCertificateProvider(TestPki.PROVIDER, file.toString(), "12345678".toCharArray());
    }

    @Test
    void attachedAndAppendedSignersVerifyToTheRoot() throws Exception {
        byte[] pkcs7 = bob.appendPkcs7Attached(alice.getPkcs7(DOCUMENT, true));
        Pkcs7Info info = new DocumentVerifier(TestPki.PROVIDER, trusted).verifyPkcs7Attached(new Context(), pkcs7);
        assertArrayEquals(DOCUMENT, info.getDocument());
        assertSigners(info, true);
    }

    @Test
    void detachedAndAppendedSignersVerifyOnlyWithTheirDocument() throws Exception {
        byte[] pkcs7 = bob.appendPkcs7Detached(alice.getPkcs7(DOCUMENT, false), DOCUMENT);
        DocumentVerifier verifier = new DocumentVerifier(TestPki.PROVIDER, trusted);
        Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), pkcs7, DOCUMENT);
        assertNull(info.getDocument());
        assertSigners(info, true);

        for (Pkcs7SignerInfo signer : verifier.verifyPkcs7Detached(new Context(), pkcs7, "boshqa".getBytes(StandardCharsets.UTF_8))) {
            assertFalse(signer.isVerified());
            assertNotNull(signer.getException());
        }
    }

    @Test
    void withoutTrustedCertificatesTheChainIsNotVerified() throws Exception {
        Pkcs7Info info = new DocumentVerifier(TestPki.PROVIDER, null).verifyPkcs7Attached(new Context(), alice.getPkcs7(DOCUMENT, true));
        Pkcs7SignerInfo signer = info.iterator().next();
        assertTrue(signer.isVerified());
        assertFalse(signer.isCertificateVerified());
        assertNotNull(signer.getException());
        assertEquals(aliceCert, signer.getCertificate()[0]);
    }

    @Test
    void timeStampTokenGoesToTheNamedSigner() throws Exception {
        byte[] pkcs7 = bob.appendPkcs7Attached(alice.getPkcs7(DOCUMENT, true));
        TimeStamper stamper = new TimeStamper(TestPki.PROVIDER);
        byte[] token = timeStampToken(signatureOf(pkcs7, bobCert.getSerialNumber()));

        byte[] stamped = stamper.attachTimeStampToken(pkcs7, bobCert.getSerialNumber(), token);
        for (SignerInformation signer : new CMSSignedData(stamped).getSignerInfos().getSigners()) {
            boolean isBob = signer.getSID().getSerialNumber().equals(bobCert.getSerialNumber());
            assertEquals(isBob, signer.getUnsignedAttributes() != null
                    && signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
        }
        assertThrows(SignerNotFoundException.class, () -> stamper.attachTimeStampToken(pkcs7, BigInteger.ONE, token));
    }

    private static void assertSigners(Pkcs7Info info, boolean chainVerified) {
        Set<X509Certificate> signers = new HashSet<>();
        for (Pkcs7SignerInfo signer : info) {
            assertTrue(signer.isVerified());
            assertEquals(chainVerified, signer.isCertificateVerified());
            assertEquals(root, signer.getTrustedCertificate());
            signers.add(signer.getCertificate()[0]);
        }
        assertEquals(new HashSet<>(Arrays.asList(aliceCert, bobCert)), signers);
    }

    private static byte[] signatureOf(byte[] pkcs7, BigInteger serial) throws Exception {
        for (SignerInformation signer : new CMSSignedData(pkcs7).getSignerInfos().getSigners()) {
            if (signer.getSID().getSerialNumber().equals(serial)) {
                return signer.getSignature();
            }
        }
        throw new AssertionError(serial);
    }

    /** A token over the OZDST-1106 digest of data, as tsaclient.get_timestamp_token_for_signature asks for one. */
    private static byte[] timeStampToken(byte[] data) throws Exception {
        KeyPair keys = TestPki.keyPair();
        X509Certificate tsa = TestPki.certificate("CN=Test TSA", keys.getPublic(), root, rootKeys.getPrivate(),
                new Extension(Extension.extendedKeyUsage, true, new DEROctetString(new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))));
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(TestPki.PROVIDER).build();
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keys.getPrivate().getAlgorithm())).setProvider(TestPki.PROVIDER)
                        .build(keys.getPrivate()), tsa), digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), PKCSObjectIdentifiers.id_aa.branch("99"));
        return generator.generate(TsaClient.generateTimeStampRequestWithOzDST1106(TestPki.PROVIDER, data), BigInteger.ONE, new Date()).getEncoded();
    }
}
