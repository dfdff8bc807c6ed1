/*
 * Builds OCSP requests for certificate serial numbers, posts them to one fixed responder URL and
 * returns the basic response only after checking it. Each public getOCSPResp overload follows the
 * same path: generateOCSPRequest turns its input into SHA-1 CertificateIDs, postOcsp sends the DER
 * bytes, and parse checks the response status, the signature and responder chain through
 * isSignatureValid, and then the nonce. Requests are signed only when the five-argument
 * constructor supplied both a signer certificate and a private key. The stored provider is used
 * for every digest, signer, verifier and certificate conversion.
 */
package uz.yt.cams.us.common.pki.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.CertificatePathBuilderValidator;
import uz.yt.cams.us.common.pki.exception.ConnectionException;
import uz.yt.cams.us.common.pki.exception.RequestGenerationException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.DefaultAlgParams;

public class OcspClient {
    private static final Logger LOG = Logger.getLogger(OcspClient.class.getName());
    private final URL ocspUrl;
    private final TrustedCertificateProvider rootCertificateProvider;
    /**
     * Left null by the three-argument constructor; together with signerPrivateKey it decides
     * whether requests are signed.
     */
    private X509CertificateHolder signerCertificate;
    private PrivateKey signerPrivateKey;
    public static final String PROVIDER_NAME = "BC";
    protected Provider provider;

    public OcspClient(Provider provider, URL ocspUrl, TrustedCertificateProvider rootCertificateProvider) {
        this.provider = provider;
        this.ocspUrl = ocspUrl;
        this.rootCertificateProvider = rootCertificateProvider;
    }

    public OcspClient(Provider provider, URL ocspUrl, TrustedCertificateProvider rootCertificateProvider, X509CertificateHolder signerCertificate, PrivateKey signerPrivateKey) {
        this.provider = provider;
        this.ocspUrl = ocspUrl;
        this.rootCertificateProvider = rootCertificateProvider;
        this.signerCertificate = signerCertificate;
        this.signerPrivateKey = signerPrivateKey;
    }

    /**
     * Adds every id to one request, attaches a nonce extension, and signs the request only if both
     * signer fields are set. Otherwise it builds an unsigned request.
     */
    protected OCSPReq generateOCSPRequest(CertificateID[] cids) throws OperatorCreationException, OCSPException {

        // generate the OCSP request
        OCSPReqBuilder ocspGen = new OCSPReqBuilder();

        for (CertificateID cid : cids) {
            ocspGen.addRequest(cid);
        }

        OCSPReq req;
        // The nonce is the current time in milliseconds. parse compares the responder's echoed
        // value with it to tie the response to this request.
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        // The extension is marked critical and holds the nonce's two's-complement bytes from
        // toByteArray.
        Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, new DEROctetString(nonce.toByteArray()));

        Extensions extensions = new Extensions(new Extension[]{ext});

        ocspGen.setRequestExtensions(extensions);

        if (signerCertificate != null && signerPrivateKey != null) {
            // The signature algorithm comes from DefaultAlgParams, keyed by the private key's
            // algorithm name, and the signer runs on the stored provider.
            ContentSigner contentSigner = new JcaContentSignerBuilder(
                    DefaultAlgParams.getDefaultSignatureAlg(signerPrivateKey.getAlgorithm()))
                    .setProvider(provider)
                    .build(signerPrivateKey);

            ocspGen.setRequestorName(signerCertificate.getSubject());

            // The signer certificate is embedded in the request, so the responder receives it
            // together with the requestor name.
            req = ocspGen.build(contentSigner, new X509CertificateHolder[]{signerCertificate});
        } else {
            req = ocspGen.build();
        }

        return req;
    }

    /**
     * Expands every issuer in the map into one CertificateID per serial number, in the map's key
     * iteration order. A null array for a key makes the inner for-each throw NullPointerException.
     */
    protected OCSPReq generateOCSPRequest(Map<X509CertificateHolder, BigInteger[]> serialNumbers) throws
            OperatorCreationException, OCSPException {
        List<CertificateID> cids = new LinkedList<>();

        for (X509CertificateHolder issuer : serialNumbers.keySet()) {
            for (BigInteger serialNumber : serialNumbers.get(issuer)) {
                // Each id hashes the issuer with SHA-1 through a digest calculator built on the
                // stored provider. A new calculator provider is built for every serial.
                CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder()
                        .setProvider(provider).build().get(CertificateID.HASH_SHA1), issuer, serialNumber);
                cids.add(id);
            }
        }

        return generateOCSPRequest(cids.toArray(new CertificateID[0]));
    }

    /**
     * Single-issuer form of the map overload. Each serial number becomes one SHA-1 CertificateID
     * against issuerCert, and an empty array yields a request with no ids.
     */
    protected OCSPReq generateOCSPRequest(X509CertificateHolder issuerCert, BigInteger[] serialNumbers)
            throws OCSPException, OperatorCreationException, IOException, CertificateEncodingException {

        List<CertificateID> cids = new LinkedList<>();
        for (BigInteger serialNumber : serialNumbers) {
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder()
                    .setProvider(provider).build().get(CertificateID.HASH_SHA1), issuerCert, serialNumber);
            cids.add(id);
        }

        return generateOCSPRequest(cids.toArray(new CertificateID[0]));
    }

    /**
     * Posts the DER-encoded request and reads the whole reply into memory before parsing it. Any
     * IOException, from the connection or from OCSPResp rejecting the bytes, is rethrown as
     * ConnectionException.
     */
    protected OCSPResp postOcsp(OCSPReq req) throws ConnectionException {

        // setup the connection
        try {
            URLConnection connection = ocspUrl.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            // The try-with-resources closes the output stream, finishing the request body before
            // the response is read.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(req.getEncoded());
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int rd = 0;
            // Copies up to 1024 bytes per read until read returns -1 at end of stream.
            while ((rd = is.read(data)) != -1) {
                bos.write(data, 0, rd);
            }
            return new OCSPResp(bos.toByteArray());
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Returns true only when the response carries certificates, its signature verifies with the
     * first one's public key, and a path from that certificate to a trusted root builds and
     * validates at the current time. Any Throwable along the way is logged and turned into false.
     */
    protected boolean isSignatureValid(Context ctx, BasicOCSPResp br) {
        X509CertificateHolder[] certs = br.getCerts();

        if (certs == null || certs.length == 0) {
            LOG.log(Level.WARNING, "Basic OCSP Response has no certificates attached in.");
            return false;
        }
        try {
            List<X509Certificate> allCerts = new LinkedList<>();

            // The first attached certificate is taken as the responder. The full array, including
            // this one, is then passed as candidate intermediates.
            X509Certificate responder = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certs[0]);
            for (X509CertificateHolder c : certs) {
                X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(c);
                allCerts.add(cert);
            }

            ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder().setProvider(provider).build(responder);

            if (br.isSignatureValid(verifier)) {
                CertificatePathBuilderValidator cpbv = new CertificatePathBuilderValidator(provider, rootCertificateProvider);
                // validateCertPath takes no arguments, so it relies on the path that buildCertPath
                // stored in the same validator. That is why the order is fixed.
                cpbv.buildCertPath(ctx, responder, allCerts, new Date());
                LOG.log(Level.INFO, "Successfully bilt path with target [{0}]", responder.getSubjectDN().getName());
                cpbv.validateCertPath();
                LOG.log(Level.INFO, "Successfully verified with target [{0}]", responder.getSubjectDN().getName());
                return true;
            } else {
                LOG.log(Level.WARNING, "OCSP Signature invalid");
                return false;
            }
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "OCSP Signature verification fail", e);
            return false;
        }
    }

    /**
     * Maps an OCSP response status code to its constant name for the exception message. Codes
     * outside the six cases give "UNKNOWN".
     */
    private String getStatus(int responseStatus) {
        String status = "UNKNOWN";
        switch (responseStatus) {
            case OCSPResp.INTERNAL_ERROR:
                status = "INTERNAL_ERROR";
                break;
            case OCSPResp.MALFORMED_REQUEST:
                status = "MALFORMED_REQUEST";
                break;
            case OCSPResp.SIG_REQUIRED:
                status = "SIG_REQUIRED";
                break;
            case OCSPResp.SUCCESSFUL:
                status = "SUCCESSFUL";
                break;
            case OCSPResp.TRY_LATER:
                status = "TRY_LATER";
                break;
            case OCSPResp.UNAUTHORIZED:
                status = "UNAUTHORIZED";
                break;
        }
        return status;
    }

    /**
     * Checks in this order: status, then signature and chain, then nonce. Non-successful statuses
     * throw OCSPException with the status name, for example TRY_LATER gives "TRY_LATER". The cast
     * assumes the response object is a basic response.
     */
    private BasicOCSPResp parse(Context ctx, OCSPReq req, OCSPResp resp) throws OCSPException, OperatorCreationException, SignatureException {

        if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new OCSPException(getStatus(resp.getStatus()));
        }

        BasicOCSPResp br = (BasicOCSPResp) resp.getResponseObject();

        if (!isSignatureValid(ctx, br)) {
            throw new SignatureException();
        }

        // A response without a nonce is accepted. If it has one, it must equal the request's
        // nonce, which requests built by the shown generateOCSPRequest always carry, or a
        // SignatureException is thrown.
        Extension nonce = br.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null && !nonce.getExtnValue().equals(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue())) {
            throw new SignatureException();
        }

        return br;
    }

    /**
     * Request-building failures are wrapped as RequestGenerationException and network failures
     * arrive as ConnectionException. Status and signature failures from parse propagate unchanged.
     */
    public BasicOCSPResp getOCSPResp(Context ctx, Map<X509CertificateHolder, BigInteger[]> serialNumbers) throws
            RequestGenerationException, ConnectionException, OCSPException, SignatureException, OperatorCreationException {
        OCSPReq req;
        try {
            req = generateOCSPRequest(serialNumbers);
        } catch (OCSPException | OperatorCreationException e) {
            throw new RequestGenerationException(e);
        }
        OCSPResp resp = postOcsp(req);

        return parse(ctx, req, resp);
    }

    /**
     * Same flow as the map overload, for serials under a single issuer. It also wraps the encoding
     * and IO exceptions that this generateOCSPRequest overload declares.
     */
    public BasicOCSPResp getOCSPResp(Context ctx, X509CertificateHolder issuerCertificate, BigInteger[] serialNumbers) throws
            RequestGenerationException, ConnectionException, OCSPException, OperatorCreationException, SignatureException {
        OCSPReq req;
        try {
            req = generateOCSPRequest(issuerCertificate, serialNumbers);
        } catch (CertificateEncodingException | IOException | OCSPException | OperatorCreationException e) {
            throw new RequestGenerationException(e);
        }
        OCSPResp resp = postOcsp(req);
        return parse(ctx, req, resp);
    }

}
