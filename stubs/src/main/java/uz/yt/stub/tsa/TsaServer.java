/*
 * Stand-in for a time-stamp authority (RFC 3161 over HTTP, application/timestamp-query), which can't be had here;
 * TsaClient posts to the URL its caller gives. It stamps the OZDST-1106 imprint it is sent with its own OzDSt key,
 * names itself and includes its certificate when asked; any other request gets a rejection.
 * Run: main with the port, e.g. 8180, then the URL is http://127.0.0.1:8180/
 */
package uz.yt.stub.tsa;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.stub.LoopbackServer;

public class TsaServer extends LoopbackServer {

    private static final String SUBJECT = "CN=TSA stand-in, O=Security stubs";

    /** this stand-in's own policy, under the arc picked for YT_OTHER */
    private static final ASN1ObjectIdentifier POLICY = YTObjectIdentifiers.YT_OTHER.branch("1");

    private final TimeStampTokenGenerator tokens;

    private long serialNumber;

    public TsaServer(int port) throws Exception {
        super(port, SUBJECT, KeyPurposeId.id_kp_timeStamping, "application/timestamp-reply");
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        tokens = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(signer(), certificate),
                digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), POLICY);
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        tokens.setTSA(new GeneralName(new X500Name(SUBJECT)));
        start();
    }

    @Override
    protected synchronized byte[] answer(byte[] body) throws Exception {
        TimeStampRequest request;
        try {
            request = new TimeStampRequest(body);
        } catch (IOException e) {
            return reject(PKIFailureInfo.badDataFormat, "malformed request");
        }
        if (!YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A.equals(request.getMessageImprintAlgOID())) {
            return reject(PKIFailureInfo.badAlg, "only " + YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A + " is served");
        }
        if (request.getMessageImprintDigest().length != 32) {
            return reject(PKIFailureInfo.badDataFormat, "imprint digest the wrong length");
        }
        return new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), tokens.generate(request, BigInteger.valueOf(++serialNumber), new Date())
                .toCMSSignedData().toASN1Structure()).getEncoded();
    }

    /** From now on leaves out its name, which RFC 3161 makes optional. */
    public synchronized TsaServer withoutName() {
        tokens.setTSA(null);
        return this;
    }

    private static byte[] reject(int failInfo, String text) throws IOException {
        return new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(text), new PKIFailureInfo(failInfo)), null).getEncoded();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("TSA stand-in: " + new TsaServer(Integer.parseInt(args[0])).getUrl());
    }
}
