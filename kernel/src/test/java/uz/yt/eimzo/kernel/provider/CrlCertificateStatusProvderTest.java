/*
 * Checks that the CRL-based status provider marks each request in a batch valid or revoked and
 * fills in the revocation reason and update dates, using a CRL built in each test. The CRL and
 * every end-entity certificate are signed by one per-instance CA key, and both name the same CA.
 * Every time is derived from NOW through days(), so the dates the provider reads back can be
 * compared with assertEquals.
 */
package uz.yt.eimzo.kernel.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.dto.StatusRequestInfo;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

class CrlCertificateStatusProvderTest {

    private static final Provider PROVIDER = YTProvider.install();
    /**
     * Dividing by 1000 and multiplying back drops the milliseconds. Dates read back from the
     * encoded CRL and certificates carry whole seconds, so without this they would not equal
     * days(...).
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    private static final X500Name CA = new X500Name("CN=Test CRL CA,C=UZ");

    private final KeyPair caKey = keyPair();
    /**
     * Built in the constructor from caKey. Field initializers run before the constructor body, so
     * caKey is already set when the signer is created.
     */
    private final ContentSigner signer;

    CrlCertificateStatusProvderTest() throws Exception {
        signer = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(caKey.getPrivate().getAlgorithm()))
                .setProvider(PROVIDER).build(caKey.getPrivate());
    }

    private static Date days(int days) {
        // The multiplication is done in long. For example, days(300) is 300 × 86,400,000 =
        // 25,920,000,000, which is far above the int maximum of 2,147,483,647.
        return new Date(NOW + days * 86_400_000L);
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(DefaultAlgParams.OZDST_KEY_ALG, PROVIDER);
            kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.OZDST_KEY_ALG));
            return kpg.generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions are wrapped as unchecked so that keyPair() can be used in a field
            // initializer.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call makes a fresh subject key, so the same serial gives a different certificate each
     * time. Every certificate is valid from 30 days before NOW to 300 days after it, and its
     * serial is the number the CRL entries refer to.
     */
    private X509Certificate certificate(int serial) throws Exception {
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(
                new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(serial), days(-30), days(300),
                        new X500Name("CN=User " + serial), keyPair().getPublic()).build(signer));
    }

    @Test
    void reportsValidRevokedWithReasonAndUpdateDates() throws Exception {
        // The CRL's thisUpdate is one day before NOW and its nextUpdate is six days after.
        X509v2CRLBuilder crl = new X509v2CRLBuilder(CA, days(-1));
        crl.setNextUpdate(days(6));
        crl.addCRLEntry(BigInteger.valueOf(2), days(-10), CRLReason.keyCompromise);
        // An entry with reason removeFromCRL, which the test expects to leave serial 3 reported as
        // valid.
        crl.addCRLEntry(BigInteger.valueOf(3), days(-10), CRLReason.removeFromCRL);
        X509CRLHolder holder = crl.build(signer);
        CrlCertificateStatusProvder provider = new CrlCertificateStatusProvder(PROVIDER, holder);

        StatusRequestInfo good = new StatusRequestInfo(certificate(1), days(-5));
        StatusRequestInfo revoked = new StatusRequestInfo(certificate(2), days(-5));
        // The check time is 20 days back, before the revocation date of days(-10), so serial 2 is
        // expected to be still valid.
        StatusRequestInfo beforeRevocation = new StatusRequestInfo(certificate(2), days(-20));
        // The check time falls after the CRL's thisUpdate, yet the entry is still expected to
        // count as revoked.
        StatusRequestInfo afterThisUpdate = new StatusRequestInfo(certificate(2), days(3));
        StatusRequestInfo removed = new StatusRequestInfo(certificate(3), days(-5));
        // Day 400 is beyond the certificate's notAfter of day 300, so the request is invalid even
        // though serial 1 is not listed.
        StatusRequestInfo outOfValidity = new StatusRequestInfo(certificate(1), days(400));
        provider.check(Arrays.asList(good, revoked, beforeRevocation, afterThisUpdate, removed, outOfValidity));

        assertTrue(good.isStatusValid());
        assertNull(good.getRevokedStatusInfo());

        assertFalse(revoked.isStatusValid());
        assertEquals("KEY_COMPROMISE", revoked.getRevokedStatusInfo().getCrlReason());
        // For a revoked entry, the expected update date is the revocation date and the expected
        // next update is the CRL's thisUpdate.
        assertEquals(days(-10), revoked.getStatusUpdatedAt());
        assertEquals(days(-1), revoked.getStatusNextUpdateAt());

        assertTrue(beforeRevocation.isStatusValid());

        assertFalse(afterThisUpdate.isStatusValid());
        assertEquals("KEY_COMPROMISE", afterThisUpdate.getRevokedStatusInfo().getCrlReason());
        assertEquals(days(-1), afterThisUpdate.getStatusNextUpdateAt());

        assertTrue(removed.isStatusValid());

        assertFalse(outOfValidity.isStatusValid());
        // An invalid but unlisted certificate takes its dates from the CRL's thisUpdate and
        // nextUpdate.
        assertEquals(days(-1), outOfValidity.getStatusUpdatedAt());
        assertEquals(days(6), outOfValidity.getStatusNextUpdateAt());
    }

    @Test
    void revokedWithoutReasonCodeIsReportedUnspecified() throws Exception {
        X509v2CRLBuilder crl = new X509v2CRLBuilder(CA, days(-1));
        crl.addCRLEntry(BigInteger.valueOf(4), days(-10), 0); // 0: no reason code extension
        // This CRL has no nextUpdate set.
        CrlCertificateStatusProvder provider = new CrlCertificateStatusProvder(PROVIDER, crl.build(signer));

        StatusRequestInfo revoked = new StatusRequestInfo(certificate(4), days(-5));
        StatusRequestInfo afterThisUpdate = new StatusRequestInfo(certificate(4), days(3));
        provider.check(Arrays.asList(revoked, afterThisUpdate));

        assertFalse(revoked.isStatusValid());
        // A missing reason code is expected as "UNSPECIFIED", both at a check time before
        // thisUpdate and at one after it.
        assertEquals("UNSPECIFIED", revoked.getRevokedStatusInfo().getCrlReason());
        assertFalse(afterThisUpdate.isStatusValid());
        assertEquals("UNSPECIFIED", afterThisUpdate.getRevokedStatusInfo().getCrlReason());
    }
}
