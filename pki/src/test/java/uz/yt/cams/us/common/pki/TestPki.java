/*
 * Builds a small OzDSt certificate hierarchy once per test JVM: a self-signed root and two end
 * certificates it signs. Each leaf is paired with its private key in a DocumentSigner whose chain
 * is leaf then root. Every key and certificate goes through the one installed provider.
 * kernelConstant lets tests read a string constant straight out of a kernel source file.
 */
package uz.yt.cams.us.common.pki;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Test data made in the test: OzDSt keys, a root and two signers (Alice and Bob) whose certificates it issued,
 * and the constants embedded in kernel's sources.
 */
final class TestPki {

    /**
     * Declared before the static block, so the provider already exists when keyPair and
     * certificate run during class initialization.
     */
    static final Provider PROVIDER = YTProvider.install();

    static final byte[] DOCUMENT = "Hujjat matni".getBytes(StandardCharsets.UTF_8);

    /**
     * Seeded from the clock and incremented after each use, so every certificate made in one run
     * gets a different serial number.
     */
    private static long serial = System.currentTimeMillis();

    static final X509Certificate ROOT;
    static final X509Certificate ALICE_CERT;
    static final X509Certificate BOB_CERT;
    static final DocumentSigner ALICE;
    static final DocumentSigner BOB;

    static {
        try {
            KeyPair root = keyPair();
            ROOT = certificate("CN=Test Root CA", root.getPublic(), null, root.getPrivate());
            KeyPair keys = keyPair();
            ALICE_CERT = certificate("CN=Alice", keys.getPublic(), ROOT, root.getPrivate());
            ALICE = new DocumentSigner(PROVIDER, new X509Certificate[]{ALICE_CERT, ROOT}, keys.getPrivate());
            keys = keyPair();
            BOB_CERT = certificate("CN=Bob", keys.getPublic(), ROOT, root.getPrivate());
            BOB = new DocumentSigner(PROVIDER, new X509Certificate[]{BOB_CERT, ROOT}, keys.getPrivate());
        } catch (Exception e) {
            // The class then fails to load, so every test touching it errors out instead of seeing
            // null fields.
            throw new ExceptionInInitializerError(e);
        }
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(DefaultAlgParams.OZDST_KEY_ALG, PROVIDER);
        generator.initialize(DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.OZDST_KEY_ALG));
        return generator.generateKeyPair();
    }

    /** issuer == null: a self-signed CA certificate. */
    private static X509Certificate certificate(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey) throws Exception {
        // The validity window opens one hour back (3600000 ms) and closes one day ahead (86400000
        // ms), so a certificate is valid when it is made and for the rest of a run shorter than a
        // day.
        long now = System.currentTimeMillis();
        // For a leaf, the issuer name is taken from the encoded subject of the issuer certificate,
        // so it matches that subject exactly; for the root, it is the root's own subject.
        X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
                new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(subject), key);
        // Only the root gets critical CA basic constraints and key usage for signing certificates
        // and CRLs; leaves carry no extensions.
        if (issuer == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(builder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(issuerKey.getAlgorithm())).setProvider(PROVIDER).build(issuerKey)));
    }

    /** The string constant {@code name} of a kernel source file, its literals joined. */
    static String kernelConstant(String file, String name) throws Exception {
        String source = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "..", "kernel/src/main/java/uz/yt/eimzo/kernel", file)), StandardCharsets.UTF_8);
        // Matches name, an equals sign and one or more quoted literals joined by optional plus
        // signs, up to the semicolon; group 1 keeps the literals with their quotes, and the first
        // match in the file wins.
        Matcher m = Pattern.compile(name + "\\s*=\\s*((\"[^\"]*\"\\s*\\+?\\s*)+);").matcher(source);
        if (!m.find()) {
            throw new IllegalStateException(name + " not found in " + file);
        }
        // Strips each quote together with any plus sign and spaces next to it, and every
        // backslash-n pair: for X = "ab" + "cd"; group 1 is "ab" + "cd" and the result is abcd.
        return m.group(1).replaceAll("\"\\s*\\+?\\s*\"?|\\\\n", "");
    }
}
