/*
 * Builds time-stamp requests from a document digest, posts them to a fixed TSA URL and returns the
 * resulting token. The static helpers hash the document and delegate to the digest-based
 * generator. getTimeStampToken checks the response against its request, rejects failure statuses,
 * and, only when a trusted certificate provider was given, checks that the signature verifies with
 * the embedded TSA certificate and that this certificate verifies against a root from the
 * provider. getTimeStampTokenWithOzDST1106 chains the fixed-algorithm helper with
 * getTimeStampToken.
 */
package uz.yt.cams.us.common.pki.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateMatch;
import uz.yt.cams.us.common.pki.exception.PKIFailureException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.pkix.jcajce.cms.YTCMSSignatureAlgorithmNameGenerator;

public class TsaClient {

    private static final Logger LOG = Logger.getLogger(TsaClient.class.getName());

    private final URL tsaUrl;

    /**
     * Stays null with the two-argument constructor, in which case getTimeStampToken skips all
     * signature and issuer checks.
     */
    private TrustedCertificateProvider rootCertificateProvider;

    /**
     * Digest name looked up in the supplied provider. It is paired with the matching object
     * identifier in generateTimeStampRequestWithOzDST1106.
     */
    private static final String DIGEST_ALG = "OZDST-1106-2009-2-A";

    private final Provider provider;

    public TsaClient(Provider provider, URL tsaUrl, TrustedCertificateProvider rootCertificateProvider) {
        this.provider = provider;
        this.tsaUrl = tsaUrl;
        this.rootCertificateProvider = rootCertificateProvider;
    }

    public TsaClient(Provider provider, URL tsaUrl) {
        this.provider = provider;
        this.tsaUrl = tsaUrl;
    }

    public static TimeStampRequest generateTimeStampRequest(byte[] digest,
                                                            ASN1ObjectIdentifier digestAlgIdentifier) {
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        // getTimeStampToken depends on this, because it finds the signer certificate among the
        // certificates embedded in the token.
        reqGen.setCertReq(true);  // request that TSA's certificate is included in response
        return reqGen.generate(digestAlgIdentifier, digest);
    }

    public static TimeStampRequest generateTimeStampRequest(byte[] document,
                                                            MessageDigest digest,
                                                            ASN1ObjectIdentifier digestAlgIdentifier) {
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        reqGen.setCertReq(true); // request that TSA's certificate is included in response
        // Resetting first discards any earlier input, so a reused MessageDigest hashes only this
        // document.
        digest.reset();
        digest.update(document);
        byte[] hash = digest.digest();
        return generateTimeStampRequest(hash, digestAlgIdentifier);
    }

    public static TimeStampRequest generateTimeStampRequestWithOzDST1106(Provider provider, byte[] document) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException if the provider does not offer this digest.
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG, provider);
        return generateTimeStampRequest(document, digest, YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A);
    }

    /**
     * Sends the encoded request with an explicit length, reads and validates the response, and
     * optionally checks trust. Any failure propagates, since the method declares Exception.
     */
    public TimeStampToken getTimeStampToken(Context ctx, TimeStampRequest request) throws Exception {
        byte[] requestBytes = request.getEncoded();
        URLConnection urlConn = this.tsaUrl.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("Content-Type", "application/timestamp-query");
        urlConn.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));

        try(OutputStream out = new DataOutputStream(urlConn.getOutputStream())){
            out.write(requestBytes);
            out.flush();
        }

        TimeStampResponse response;
        try(InputStream input = new DataInputStream(urlConn.getInputStream())) {
            response = new TimeStampResponse(input);
        }
        // BouncyCastle's validate compares the response with the request and throws on a mismatch,
        // before the fail-info check below.
        response.validate(request);

        if (response.getFailInfo() != null) {
            // A non-null failure info becomes PKIFailureException carrying its integer bits and
            // the status text.
            throw new PKIFailureException(response.getFailInfo().intValue(), response.getStatusString());
        }

        TimeStampToken token = response.getTimeStampToken();
        if (rootCertificateProvider != null) {
            // Only the first embedded certificate matching the token's signer identifier is used.
            // If there is none, the method throws SignatureException.
            Iterator<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID()).iterator();
            if (certs.hasNext()) {
                X509Certificate tsaCert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certs.next());
                DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
                SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv).setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator()).build(tsaCert);

                if (token.isSignatureValid(verifier)) {
                    boolean valid = false;
                    // Candidate roots are looked up by the TSA certificate's issuer name and
                    // notBefore date. Each is tried in turn until one verifies the TSA
                    // certificate.
                    X509Certificate[] rootCertificates = rootCertificateProvider.get(ctx, new CertificateMatch(tsaCert.getIssuerDN().getName(), tsaCert.getNotBefore()));
                    if (rootCertificates != null) {
                        for (X509Certificate rootCert : rootCertificates) {
                            try {
                                tsaCert.verify(rootCert.getPublicKey());
                                valid = true;
                                break;
                            } catch (SignatureException e) {
                                // not issued by this root, try the next one
                            }
                        }
                    }
                    // Reached with valid still false when the provider returned null, an empty
                    // array, or no root that verified the certificate.
                    if (!valid) {
                        throw new SignatureException();
                    }
                } else {
                    throw new SignatureException();
                }
            } else {
                throw new SignatureException();
            }
        }
        return token;
    }

    /**
     * Hashes the document with the fixed digest on this client's provider, then runs the same
     * send-and-check path as getTimeStampToken.
     */
    public TimeStampToken getTimeStampTokenWithOzDST1106(Context ctx, byte[] document) throws Exception {
        TimeStampRequest req = generateTimeStampRequestWithOzDST1106(this.provider, document);
        return getTimeStampToken(ctx, req);
    }
}
