/*
 * Runs the time-stamp and certificate-status code against local TSA and OCSP servers, which are
 * started on free ports before the tests and stopped after them. The OCSP server marks Bob's
 * certificate revoked before any client is built, so Alice's status comes back good and Bob's
 * comes back revoked. The tests cover requesting tokens, refusing tokens or OCSP answers that fail
 * checks, and attaching a token to one named signer. They also cover the online verifier reporting
 * time-stamp and status results through a status provider like the one a caller would supply.
 */
package uz.yt.cams.us.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.cams.us.common.pki.TestPki.ALICE;
import static uz.yt.cams.us.common.pki.TestPki.ALICE_CERT;
import static uz.yt.cams.us.common.pki.TestPki.BOB;
import static uz.yt.cams.us.common.pki.TestPki.BOB_CERT;
import static uz.yt.cams.us.common.pki.TestPki.DOCUMENT;
import static uz.yt.cams.us.common.pki.TestPki.PROVIDER;
import static uz.yt.cams.us.common.pki.TestPki.ROOT;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.client.OcspClient;
import uz.yt.cams.us.common.pki.client.TsaClient;
import uz.yt.cams.us.common.pki.dto.CertificateIdInfo;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.dto.RevokedStatusInfo;
import uz.yt.cams.us.common.pki.dto.TimeStampInfo;
import uz.yt.cams.us.common.pki.exception.ConnectionException;
import uz.yt.cams.us.common.pki.exception.PKIFailureException;
import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;
import uz.yt.cams.us.common.pki.provider.CertificateStatusProvder;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.stub.ocsp.OcspServer;
import uz.yt.stub.tsa.TsaServer;

/** Time-stamps and certificate status against the TSA and OCSP stand-ins; Bob was revoked ten minutes ago. */
class OnlineTest {

    /**
     * Servers and clients are shared by every test, so no test may stop or reconfigure them.
     */
    static TsaServer tsa;
    static OcspServer ocsp;
    static TsaClient tsaClient;
    static OcspClient ocspClient;
    /**
     * Truncated to whole seconds before the offset, and the equality checks against the revocation
     * time read back from OCSP depend on this value; e.g. 5 123 ms becomes 5 000 ms, then 600 000
     * ms is subtracted.
     */
    static final Date REVOKED_AT = new Date(System.currentTimeMillis() / 1000 * 1000 - 600000L);

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets each server take any free port; the clients get the actual address from
        // getUrl.
        tsa = new TsaServer(0);
        ocsp = new OcspServer(0);
        ocsp.revoke(BOB_CERT.getSerialNumber(), REVOKED_AT);
        tsaClient = new TsaClient(PROVIDER, tsa.getUrl());
        // Ignores the match and always returns both the root and the OCSP server's certificate.
        TrustedCertificateProvider trusted = (ctx, match) -> new X509Certificate[]{ROOT, ocsp.getCertificate()};
        ocspClient = new OcspClient(PROVIDER, ocsp.getUrl(), trusted);
    }

    @AfterAll
    static void stop() {
        tsa.stop();
        ocsp.stop();
    }

    @Test
    void tsaClientTokensStampTheDocument() throws Exception {
        byte[] digest = new MessageDigester(PROVIDER).getDigest(DOCUMENT, DefaultAlgParams.getDefaultDigestAlg());
        // Both the prebuilt request and the one-call variant must stamp the digest of the document
        // computed with the default algorithm.
        TimeStampToken token = tsaClient.getTimeStampToken(new Context(), TsaClient.generateTimeStampRequestWithOzDST1106(PROVIDER, DOCUMENT));
        assertArrayEquals(digest, token.getTimeStampInfo().getMessageImprintDigest());
        token = tsaClient.getTimeStampTokenWithOzDST1106(new Context(), DOCUMENT);
        assertArrayEquals(digest, token.getTimeStampInfo().getMessageImprintDigest());

        // A SHA-1 request over a 20-byte zero imprint must come back as a PKI failure instead of a
        // token.
        assertThrows(PKIFailureException.class, () -> tsaClient.getTimeStampToken(new Context(),
                TsaClient.generateTimeStampRequest(new byte[20], OIWObjectIdentifiers.idSHA1)));
    }

    @Test
    void tsaClientWithTrustedRootsRefusesATokenWithoutTheTsaCertificate() throws Exception {
        // This client is given the TSA's certificate as its only trusted one.
        TsaClient trusting = new TsaClient(PROVIDER, tsa.getUrl(), (ctx, match) -> new X509Certificate[]{tsa.getCertificate()});
        assertNotNull(trusting.getTimeStampTokenWithOzDST1106(new Context(), DOCUMENT));
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asking the TSA not to include its certificate leaves the client nothing to check the
        // token with, which must raise SignatureException.
        generator.setCertReq(false);
        TimeStampRequest request = generator.generate(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A,
                new MessageDigester(PROVIDER).getDigest(DOCUMENT, DefaultAlgParams.getDefaultDigestAlg()));
        assertThrows(SignatureException.class, () -> trusting.getTimeStampToken(new Context(), request));
    }

    @Test
    void timeStampTokenWithoutTsaNameIsVerified() throws Exception {
        // A second server that gives no TSA name; it is stopped in finally so a failed assertion
        // does not leave it running.
        TsaServer unnamed = new TsaServer(0).withoutName();
        try {
            TimeStampToken token = new TsaClient(PROVIDER, unnamed.getUrl()).getTimeStampToken(new Context(),
                    TsaClient.generateTimeStampRequestWithOzDST1106(PROVIDER, DOCUMENT));
            // Verifying needs neither trusted certificates nor a status provider here; a missing
            // TSA name must not make the token fail.
            TimeStampInfo info = new DocumentOnlineVerifier(PROVIDER, null, null).verifyTimeStampToken(new Context(), null, token, DOCUMENT);
            assertNull(info.getTsa());
            assertTrue(info.isVerified());
            assertTrue(info.isDigestVerified());
        } finally {
            unnamed.stop();
        }
    }

    @Test
    void timeStampTokenGoesToTheNamedSigner() throws Exception {
        byte[] pkcs7 = BOB.appendPkcs7Attached(ALICE.getPkcs7(DOCUMENT, true));
        // Only Bob's signer is stamped, so only it should carry a signature time-stamp attribute.
        byte[] stamped = stamp(pkcs7, BOB_CERT);
        for (SignerInformation signer : new CMSSignedData(stamped).getSignerInfos().getSigners()) {
            boolean isBob = signer.getSID().getSerialNumber().equals(BOB_CERT.getSerialNumber());
            // A signer without unsigned attributes counts as unstamped rather than throwing.
            assertEquals(isBob, signer.getUnsignedAttributes() != null
                    && signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
        }
        byte[] token = tsaClient.getTimeStampTokenWithOzDST1106(new Context(), DOCUMENT).getEncoded();
        // Serial number 1 is assumed to match neither signer, so attaching must fail with
        // SignerNotFoundException.
        assertThrows(SignerNotFoundException.class, () -> new TimeStamper(PROVIDER).attachTimeStampToken(pkcs7, BigInteger.ONE, token));
    }

    @Test
    void ocspClientGetsGoodAndRevoked() throws Exception {
        // One request covers both serial numbers, with the root named as their issuer.
        BasicOCSPResp response = ocspClient.getOCSPResp(new Context(), new JcaX509CertificateHolder(ROOT),
                new BigInteger[]{ALICE_CERT.getSerialNumber(), BOB_CERT.getSerialNumber()});
        for (SingleResp single : response.getResponses()) {
            if (single.getCertID().getSerialNumber().equals(ALICE_CERT.getSerialNumber())) {
                // In Bouncy Castle a good status is a null CertificateStatus, so null here means
                // good.
                assertNull(single.getCertStatus());
            } else {
                assertEquals(REVOKED_AT, ((RevokedStatus) single.getCertStatus()).getRevocationTime());
            }
        }
        // Checked after the loop so that a response missing from the answer is still caught.
        assertEquals(2, response.getResponses().length);
    }

    @Test
    void ocspClientRefusesTheAnswerToAnEarlierRequest() throws Exception {
        // Overrides postOcsp so that only the first request is sent and its answer is returned for
        // every later call.
        OcspClient caching = new OcspClient(PROVIDER, ocsp.getUrl(), (ctx, match) -> new X509Certificate[]{ROOT, ocsp.getCertificate()}) {
            OCSPResp first;

            @Override
            protected OCSPResp postOcsp(OCSPReq req) throws ConnectionException {
                return first != null ? first : (first = super.postOcsp(req));
            }
        };
        BigInteger[] serials = {ALICE_CERT.getSerialNumber()};
        assertNotNull(caching.getOCSPResp(new Context(), new JcaX509CertificateHolder(ROOT), serials));
        // The pause keeps the second call from running in the same millisecond as the first.
        Thread.sleep(5);
        // Replaying the earlier answer to a new request must be refused with SignatureException.
        assertThrows(SignatureException.class, () -> caching.getOCSPResp(new Context(), new JcaX509CertificateHolder(ROOT), serials));
    }

    @Test
    void onlineVerifierReportsTimeStampAndStatus() throws Exception {
        // Trusts only the root and gets status through OcspStatus, which asks the local OCSP
        // server.
        DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(PROVIDER, (ctx, match) -> new X509Certificate[]{ROOT}, new OcspStatus());

        Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(new Context(), stamp(ALICE.getPkcs7(DOCUMENT, true), ALICE_CERT));
        Pkcs7SignerInfo alice = info.iterator().next();
        assertStamped(alice);
        // Alice is not revoked, so her certificate was valid at the stamped time, no revocation is
        // reported, and the raw OCSP answer is kept.
        assertTrue(alice.isCertificateValidAtSigningTime());
        assertNull(alice.getRevokedStatusInfo());
        assertNotNull(alice.getOCSPResponse());

        info = verifier.verifyPkcs7WithTimeStampDetached(new Context(), stamp(BOB.getPkcs7(DOCUMENT, false), BOB_CERT), DOCUMENT);
        Pkcs7SignerInfo bob = info.iterator().next();
        assertStamped(bob);
        // Bob's revocation predates the stamp, so his certificate counts as invalid at signing
        // time and the revocation time is reported.
        assertFalse(bob.isCertificateValidAtSigningTime());
        assertEquals(REVOKED_AT, bob.getRevokedStatusInfo().getRevocationTime());
    }

    private static void assertStamped(Pkcs7SignerInfo signer) {
        assertTrue(signer.isVerified());
        assertNotNull(signer.getStatusUpdatedAt());
        assertTrue(signer.getTimeStampInfo().isVerified());
        assertTrue(signer.getTimeStampInfo().isDigestVerified());
        // The time-stamp's checked chain must start with the TSA server's own certificate.
        assertEquals(tsa.getCertificate(), signer.getTimeStampInfo().getCertificate()[0]);
    }

    private static byte[] stamp(byte[] pkcs7, X509Certificate signer) throws Exception {
        // Matches the signer by serial number only, ignoring the issuer.
        for (SignerInformation info : new CMSSignedData(pkcs7).getSignerInfos().getSigners()) {
            if (info.getSID().getSerialNumber().equals(signer.getSerialNumber())) {
                // The token covers the signer's signature bytes, not the document, and is then
                // attached to that signer.
                TimeStampToken token = tsaClient.getTimeStampTokenWithOzDST1106(new Context(), info.getSignature());
                return new TimeStamper(PROVIDER).attachTimeStampToken(pkcs7, signer.getSerialNumber(), token.getEncoded());
            }
        }
        // Reached only when no signer has the certificate's serial number.
        throw new AssertionError(signer);
    }

    /** What the library's caller hands in: each certificate's status from the OCSP responder. */
    private static class OcspStatus implements CertificateStatusProvder {
        /**
         * Sends one OCSP request per id, naming the issuer certificate and the subject's serial,
         * and reads only the first single response.
         */
        @Override
        public void check(Context ctx, java.util.List<CertificateIdInfo> ids) {
            for (CertificateIdInfo id : ids) {
                try {
                    BasicOCSPResp response = ocspClient.getOCSPResp(ctx, new JcaX509CertificateHolder(id.getIssuerCertificate()),
                            new BigInteger[]{id.getSubjectCertificate().getSerialNumber()});
                    SingleResp single = response.getResponses()[0];
                    id.setOCSPResponse(response.getEncoded());
                    id.setStatusUpdatedAt(single.getThisUpdate());
                    id.setStatusNextUpdateAt(single.getNextUpdate());
                    // Valid only for a good status; an unknown status leaves valid false and sets
                    // no revocation info.
                    id.setStatusValid(single.getCertStatus() == CertificateStatus.GOOD);
                    if (single.getCertStatus() instanceof RevokedStatus) {
                        // Only the revocation time is copied; the CRL reason is left unset.
                        id.setRevokedStatusInfo(new RevokedStatusInfo(((RevokedStatus) single.getCertStatus()).getRevocationTime()));
                    }
                } catch (Exception e) {
                    // Failures are stored on the id rather than thrown, so the remaining ids are
                    // still checked.
                    id.setException(e);
                }
            }
        }
    }
}
