/*
 * Stand-in for an OCSP responder (application/ocsp-request over HTTP), which can't be had here; OcspClient posts
 * to the URL it is given. It answers "good" for every serial number asked about, "revoked" for those on the
 * revocation list it is given, signs with its own OzDSt key and echoes the request's nonce.
 * Run: main with the port and the revoked serial numbers in hex, e.g. 8181 1a2b, then the URL is http://127.0.0.1:8181/
 */
package uz.yt.stub.ocsp;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;

import uz.yt.stub.LoopbackServer;

public class OcspServer extends LoopbackServer {

    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();

    public OcspServer(int port) throws Exception {
        super(port, "CN=OCSP stand-in, O=Security stubs", KeyPurposeId.id_kp_OCSPSigning, "application/ocsp-response");
        start();
    }

    /** Puts a serial number on the revocation list. */
    public void revoke(BigInteger serialNumber, Date revocationTime) {
        revoked.put(serialNumber, revocationTime);
    }

    @Override
    protected byte[] answer(byte[] body) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(body);
        } catch (IOException e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(holder.getSubject()));
        Date now = new Date();
        Date nextUpdate = new Date(now.getTime() + 3600000L);
        for (Req req : request.getRequestList()) {
            Date revocationTime = revoked.get(req.getCertID().getSerialNumber());
            builder.addResponse(req.getCertID(), revocationTime == null ? CertificateStatus.GOOD
                    : new RevokedStatus(revocationTime, CRLReason.unspecified), now, nextUpdate, null);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(signer(), new X509CertificateHolder[]{holder}, now)).getEncoded();
    }

    public static void main(String[] args) throws Exception {
        OcspServer server = new OcspServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            server.revoke(new BigInteger(args[i], 16), new Date());
        }
        System.out.println("OCSP stand-in: " + server.getUrl());
    }
}
