/*
 * Checks certificate constants read from the main sources. A Base64 trust store is written to a
 * temporary file and loaded through the JKS provider, and two more certificates are decoded from
 * hex and Base64. All four must verify with their own public keys. The test then checks the
 * provider's match rule by subject name and date.
 */
package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateMatch;
import uz.yt.cams.us.common.pki.provider.JksTrustedCertificateProvider;

/** The four certificates embedded in the code (all self-signed OzDSt certificates) verify through the provider. */
class EmbeddedCertificatesTest {

    @Test
    void embeddedCertificatesVerify(@TempDir Path dir) throws Exception {
        Path jks = dir.resolve("truststore.jks");
        Files.write(jks, Base64.decode(TestPki.kernelConstant("plugin/cipher/CipherPlugin.java", "DEFAULT_TRUSTSTORE_64")));
        JksTrustedCertificateProvider truststore = new JksTrustedCertificateProvider(TestPki.PROVIDER, jks.toString(), "12345678".toCharArray());
        // A null match returns every certificate entry, and exactly two are expected.
        X509Certificate[] roots = truststore.get(new Context(), null);
        assertEquals(2, roots.length);

        X509Certificate api = convert(Hex.decode(TestPki.kernelConstant("utils/CommonUtils.java", "VERIFY_CERTIFICATE")));
        X509Certificate tunnel = convert(Base64.decode(TestPki.kernelConstant("plugin/tunnel/TunnelPlugin.java", "TUNNEL_ROOT")));
        for (X509Certificate certificate : new X509Certificate[]{api, tunnel, roots[0], roots[1]}) {
            // verify throws if the signature does not check with the certificate's own key, so
            // passing means each certificate is self-signed.
            certificate.verify(certificate.getPublicKey(), TestPki.PROVIDER);
        }

        // a match names the subject and a date in its validity
        CertificateMatch match = new CertificateMatch(roots[1].getSubjectDN().getName(), roots[1].getNotBefore());
        // notBefore itself counts as valid, so the match finds exactly this one certificate.
        assertEquals(roots[1], truststore.get(new Context(), match)[0]);
        assertEquals(1, truststore.get(new Context(), match).length);
        // One second past notAfter is outside the validity period, so nothing is returned.
        Date expired = new Date(roots[1].getNotAfter().getTime() + 1000);
        assertEquals(0, truststore.get(new Context(), new CertificateMatch(roots[1].getSubjectDN().getName(), expired)).length);
    }

    private static X509Certificate convert(byte[] encoded) throws Exception {
        return new JcaX509CertificateConverter().setProvider(TestPki.PROVIDER).getCertificate(new X509CertificateHolder(encoded));
    }
}
