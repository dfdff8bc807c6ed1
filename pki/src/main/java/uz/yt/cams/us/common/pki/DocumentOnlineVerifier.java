/*
 * Verifies CMS/PKCS#7 signatures and checks certificate revocation online, extending the base
 * verifier. First, the inherited detached or attached check builds a Pkcs7Info. Each signer's
 * unsigned signature-time-stamp attribute is then decoded as a TimeStampToken and checked: the TSA
 * certificate chain, the token signature, and the message imprint against the signer's signature
 * bytes. Signer and TSA certificate pairs are collected into one list and sent in a single call to
 * the certificate-status provider, whose results are copied back onto the signer and timestamp
 * objects. A revoked certificate still counts as valid at signing time when the signing or
 * timestamp time is not after its revocation time.
 */
package uz.yt.cams.us.common.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateIdInfo;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.dto.RevokedStatusInfo;
import uz.yt.cams.us.common.pki.dto.TimeStampInfo;
import uz.yt.cams.us.common.pki.provider.CertificateStatusProvder;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.jcajce.cms.YTCMSSignatureAlgorithmNameGenerator;

/**
 * Online hujjat tekshirsh
 *
 * @see DocumentVerifier
 */
public class DocumentOnlineVerifier extends DocumentVerifier {

    private static final Logger LOG = Logger.getLogger(DocumentOnlineVerifier.class.getName());

    /**
     * Sertifikat bekor qilinganligini tekshirish provayderi
     */
    protected final CertificateStatusProvder certificateStatusProvder;

    /**
     * Built from the same JCA provider in the constructor; used only to hash the checked data with
     * the token's message-imprint algorithm so it can be compared with the imprint the TSA signed.
     */
    protected MessageDigester digester;

    /**
     * Konstruktor
     *
     * @param provider                java.security.Provider darjasi.
     * @param rootCertificateProvider TrustedCertificateProvider darjasi.
     * @param certificateStatusProvder sertifikat bekor qilinganligini tekshirishni ta'minlovchi
     *                                 darjasi
     */
    public DocumentOnlineVerifier(Provider provider, TrustedCertificateProvider rootCertificateProvider, CertificateStatusProvder certificateStatusProvder) {
        super(provider, rootCertificateProvider);

        this.certificateStatusProvder = certificateStatusProvder;

        // Created after super() so the provider field is already set; every digest computed later
        // goes through this provider.
        digester = new MessageDigester(provider);
    }

    /**
     * @param ctx Ma'lumotlar konteksti
     * @param p7info PKCS7 formatdagi ma'lumotlar,
     * @param token TimeStampToken darjasining namunasi
     * @param data Tekshirilayotgan va dastlabki hujjat
     * @return TimeStampInfo darjasining namunasi
     *
     * @see Context
     * @see Pkcs7Info
     * @see TimeStampToken
     * @see TimeStampInfo
     */
    public TimeStampInfo verifyTimeStampToken(Context ctx, Pkcs7Info p7info, TimeStampToken token, byte[] data) {
        // Returned in every case, so a token with no certificate matching its signer id yields an
        // info with only the fields set before the SID lookup and no verification flags set to
        // true.
        TimeStampInfo info = new TimeStampInfo();

        // Bouncy Castle's Store returns every stored certificate for a null selector, so all
        // certificates carried in the token become candidate chain members.
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(null);

        Iterator<X509CertificateHolder> cit = certs.iterator();
        while (cit.hasNext()) {
            X509CertificateHolder holder = cit.next();
            try {
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
                info.addCertificates(cer);
            } catch (CertificateException e) {
                LOG.log(Level.SEVERE, "", e);
            }
        }

        info.setSignerId(token.getSID());
        info.setTsaPolicy(token.getTimeStampInfo().getPolicy());

        info.setTime(token.getTimeStampInfo().getGenTime());
        info.setHashAlgorithm(token.getTimeStampInfo().getHashAlgorithm());
        info.setSerialNumber(token.getTimeStampInfo().getSerialNumber());
        // The TSA name field is optional in a timestamp, so it is stored as null instead of
        // calling toString on a missing value.
        info.setTsa(token.getTimeStampInfo().getTsa() == null ? null : token.getTimeStampInfo().getTsa().toString());
        info.setMessageImprintAlgOID(token.getTimeStampInfo().getMessageImprintAlgOID());
        info.setMessageImprintDigest(token.getTimeStampInfo().getMessageImprintDigest());

        // SignerId acts as a selector here, so only certificates matching the token's signer
        // identifier are returned; just the first match is used.
        Collection cs = token.getCertificates().getMatches(token.getSID());

        Iterator<X509CertificateHolder> iter = cs.iterator();
        if (iter.hasNext()) {
            try {

                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(iter.next());
                List<X509Certificate> chain = new LinkedList<X509Certificate>();
                // Set to the leaf alone before chain validation, so the log lines below can always
                // read getCertificate()[0] even if validation throws and the chain is never
                // stored.
                info.setCertificate(new X509Certificate[] { cer });
                try {
                    // Validates the TSA certificate at the token's generation time against the
                    // collected certificates, fills chain with the built path and returns the
                    // trust anchor. Any failure is only logged, so the certificate-verified flag
                    // is not set to true and no trusted certificate is stored.
                    X509Certificate trustedCertificate = verifyCertificateChainReturnTrust(ctx, cer, info.getCertificates(), info.getTime(), chain);
                    info.setCertificate(chain.toArray(new X509Certificate[0]));
                    info.setCertificateVerified(true);
                    info.setTrustedCertificate(trustedCertificate);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", new Object[] { t.getMessage() });
                }

                DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
                // The verifier is built from the signer certificate alone, independently of
                // whether its chain validated, so the signature result and the chain result are
                // reported separately.
                SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv).setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator()).build(cer);
                try {
                    info.setVerified(token.isSignatureValid(verifier));
                    // The data is hashed with the algorithm named in the token's message imprint.
                    // When called from verify, the data is the signer's signature value, which is
                    // what a signature timestamp covers. An exception here leaves both the
                    // signature and digest flags unset.
                    byte[] dataDigest = digester.getDigest(data, token.getTimeStampInfo().getMessageImprintAlgOID().getId());
                    info.setDigestVerified(Arrays.equals(dataDigest, token.getTimeStampInfo().getMessageImprintDigest()));
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "", t);
                }

                // The three checks are logged separately, each with the leaf's serial number in
                // hex and its subject DN.
                if (info.isVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE VERIFIED" });
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE NOT VERIFIED" });
                }

                if (info.isDigestVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "DIGEST VERIFIED" });
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "DIGEST NOT VERIFIED" });
                }

                if (info.isCertificateVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN VERIFIED" });
                } else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN NOT VERIFIED" });
                }

            } catch (CertificateException | OperatorCreationException e) {
                // Only certificate conversion or operator construction failures reach here; they
                // are stored on the info for the caller rather than thrown.
                LOG.log(Level.SEVERE, "", e);
                info.setException(e);
            }
        }
        return info;
    }

    /**
     * Matching uses only the subject certificate's serial number; the first entry in list order
     * wins, and null is returned when no entry matches.
     */
    private CertificateIdInfo get(X509Certificate issuer, BigInteger serialNumber, List<CertificateIdInfo> certIds) {
        for (CertificateIdInfo cid : certIds) {
            if (cid.getSubjectCertificate().getSerialNumber().equals(serialNumber)) {
                return cid;
            }
        }

        return null;
    }

    /**
     * Runs in three passes: decode and check timestamps, collect certificate pairs and query their
     * status in one batch, then apply the results. The passes must stay in this order because the
     * second and third read the timestamp info set by the first.
     */
    private void verify(Context ctx, Pkcs7Info info) throws CMSException, IOException, TSPException {
        for (Pkcs7SignerInfo signerInfo : info) {
            AttributeTable unsignedAttr = signerInfo.getUnsignedAttributes();
            // Signers without unsigned attributes or without a signature-timestamp attribute are
            // left without timestamp info and are handled later using their signed signing time.
            if (unsignedAttr == null) continue;

            Attribute timeStampTokenAttr = unsignedAttr.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (timeStampTokenAttr == null) continue;

            // Each value encoded as a sequence is parsed as a CMS SignedData timestamp token. If
            // the attribute holds several tokens, each is verified, but only the last one stays on
            // the signer.
            Enumeration en = timeStampTokenAttr.getAttrValues().getObjects();
            while (en.hasMoreElements()) {
                Object obj = en.nextElement();
                if (obj instanceof ASN1Sequence) {
                    CMSSignedData signedData = new CMSSignedData(((ASN1Sequence) obj).getEncoded());
                    TimeStampToken tst = new TimeStampToken(signedData);
                    signerInfo.setTimeStampInfo(verifyTimeStampToken(ctx, info, tst, signerInfo.getSignature()));
                }
            }
        }

        // The list mixes signer pairs and TSA pairs in the order they are added; lookups in the
        // third pass search it by serial number.
        List<CertificateIdInfo> certIds = new LinkedList<>();
        for (Pkcs7SignerInfo signerInfo : info) {
            if (signerInfo.getCertificate() == null) continue;
            X509Certificate subject = signerInfo.getCertificate()[0];
            // With a single certificate the subject is paired with itself as issuer, so every
            // signer that has certificates gets an entry.
            X509Certificate issuer = signerInfo.getCertificate().length > 1 ? signerInfo.getCertificate()[1] : subject;
            certIds.add(new CertificateIdInfo(issuer, subject));

            TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
            if (tstInfo == null) continue;

            // A token whose info holds no certificates cannot be status-checked; it is reported by
            // its signer id and skipped.
            if (!(tstInfo.getCertificate() != null && tstInfo.getCertificate().length > 0)) {
                LOG.log(Level.WARNING, "{2} : {0} of {1}", new Object[] { tstInfo.getSignerId().getSerialNumber().toString(16), tstInfo.getSignerId().getIssuer().toString(), "CERTIFICATE IS NOT ATTACHED" });
                continue;
            }

            subject = tstInfo.getCertificate()[0];
            // After a successful chain validation the timestamp info holds the built path, so
            // index 1 is the next certificate up. When validation failed only the leaf is stored
            // and no TSA pair is added.
            issuer = tstInfo.getCertificate().length > 1 ? tstInfo.getCertificate()[1] : null;
            if (issuer != null) {
                certIds.add(new CertificateIdInfo(issuer, subject));
            }
        }
        // The status results are read back from these same CertificateIdInfo objects below, so the
        // provider has to record OCSP response, update times, status and revocation details on
        // them in place.
        certificateStatusProvder.check(ctx, certIds);
        for (Pkcs7SignerInfo signerInfo : info) {
            if (signerInfo.getCertificate() == null) continue;

            X509Certificate subject = signerInfo.getCertificate()[0];
            // Rebuilds the same issuer/subject pair as the second pass, so the lookup below finds
            // the entry added for this signer.
            X509Certificate issuer = signerInfo.getCertificate().length > 1 ? signerInfo.getCertificate()[1] : subject;

            CertificateIdInfo certInfo = get(issuer, subject.getSerialNumber(), certIds);
            signerInfo.setOCSPResponse(certInfo.getOCSPResponse());
            signerInfo.setStatusUpdatedAt(certInfo.getStatusUpdatedAt());
            signerInfo.setStatusNextUpdateAt(certInfo.getStatusNextUpdateAt());
            signerInfo.setException(certInfo.getException());

            // A good status marks the signer valid at signing time. The chain is checked again
            // only when a timestamp supplies a trusted time, and then at that time.
            if (certInfo.isStatusValid()) {
                signerInfo.setCertificateValidAtSigningTime(true);
                if (signerInfo.getTimeStampInfo() != null) {
                    verifyCertificateChain(ctx, signerInfo, subject, info.getCertificates(), signerInfo.getTimeStampInfo().getTime());
                }
            } else {
                RevokedStatusInfo revokedStatusInfo = certInfo.getRevokedStatusInfo();
                signerInfo.setRevokedStatusInfo(revokedStatusInfo);
                if (revokedStatusInfo != null) {
                    Date revocationTime = revokedStatusInfo.getRevocationTime();

                    // The signer's own signing time is replaced by the timestamp time when a token
                    // is present, because the TSA time is the one vouched for by a third party.
                    Date documentSignedTime = signerInfo.getSigningTime();
                    if (signerInfo.getTimeStampInfo() != null) {
                        documentSignedTime = signerInfo.getTimeStampInfo().getTime();
                    }

                    // Signing on or before revocation counts as valid. With revocation at 10:00, a
                    // document signed at 09:59 or at 10:00 passes and one signed at 10:01 does
                    // not, leaving the flag unset. Only the passing case re-verifies the chain, at
                    // the signing time.
                    if (documentSignedTime.before(revocationTime) || documentSignedTime.equals(revocationTime)) {
                        signerInfo.setCertificateValidAtSigningTime(true);
                        verifyCertificateChain(ctx, signerInfo, subject, info.getCertificates(), documentSignedTime);
                    }
                    LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}", new Object[] { signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "REVOKED AT", revocationTime, "SIGNED AT", documentSignedTime });
                }
            }

            // Logged for every signer that has certificates, using the signer's leaf certificate.
            if (signerInfo.isCertificateValidAtSigningTime()) {
                LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "VALID AT SIGNING TIME" });
            } else {
                LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "INVALID AT SIGNING TIME" });
            }

            // The rest of the loop repeats the status evaluation for the TSA certificate attached
            // to this signer's timestamp.
            TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
            if (tstInfo == null) continue;

            if (!(tstInfo.getCertificate() != null && tstInfo.getCertificate().length > 0)) {
                LOG.log(Level.WARNING, "{2} : {0} of {1}", new Object[] { tstInfo.getSignerId().getSerialNumber().toString(16), tstInfo.getSignerId().getIssuer().toString(), "CERTIFICATE IS NOT ATTACHED" });
                continue;
            }

            subject = tstInfo.getCertificate()[0];

            // The TSA status is applied only when chain validation returned a trust anchor;
            // otherwise the TSA's valid-at-signing-time flag is never set to true and the warning
            // branch below is logged.
            if (tstInfo.getTrustedCertificate() != null) {
                issuer = tstInfo.getTrustedCertificate();
                // Although the trust anchor is passed as issuer, the lookup matches on the TSA
                // leaf's serial number alone.
                certInfo = get(issuer, subject.getSerialNumber(), certIds);
                tstInfo.setOCSPResponse(certInfo.getOCSPResponse());
                tstInfo.setStatusUpdatedAt(certInfo.getStatusUpdatedAt());
                tstInfo.setStatusNextUpdateAt(certInfo.getStatusNextUpdateAt());
                if (certInfo.isStatusValid()) {
                    tstInfo.setCertificateValidAtSigningTime(true);
                } else {
                    RevokedStatusInfo revokedStatusInfo = certInfo.getRevokedStatusInfo();
                    tstInfo.setRevokedStatusInfo(revokedStatusInfo);
                    if (revokedStatusInfo != null) {
                        Date revocationTime = revokedStatusInfo.getRevocationTime();
                        Date timestamp = tstInfo.getTime();

                        // Uses the same on-or-before rule as for signers, comparing the token's
                        // generation time with the revocation time.
                        if (timestamp.before(revocationTime) || timestamp.equals(revocationTime)) {
                            tstInfo.setCertificateValidAtSigningTime(true);
                        }
                        LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}", new Object[] { tstInfo.getCertificate()[0].getSerialNumber().toString(16), tstInfo.getCertificate()[0].getSubjectDN().toString(), "REVOKED AT", revocationTime, "SIGNED AT", timestamp });
                    }
                }
            }

            if (tstInfo.isCertificateValidAtSigningTime()) {
                LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { tstInfo.getCertificate()[0].getSerialNumber().toString(16), tstInfo.getCertificate()[0].getSubjectDN().toString(), "VALID AT SIGNING TIME" });
            } else {
                LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { tstInfo.getCertificate()[0].getSerialNumber().toString(16), tstInfo.getCertificate()[0].getSubjectDN().toString(), "INVALID AT SIGNING TIME" });
            }

        }
    }

    /**
     * @param ctx           Ma'lumotlar konteksi
     * @param pkcs7document Tekshirishga beriladigan hujjat
     * @return Pkcs7Info darjasining namunasi
     *
     * @see Pkcs7Info
     */
    public Pkcs7Info verifyPkcs7WithTimeStampDetached(Context ctx, byte[] pkcs7document, byte[] originalDocument) throws OperatorCreationException, CMSException, IOException, TSPException {
        // The detached variant takes the signed content separately; the inherited method checks
        // the signatures and this class then adds the timestamp and revocation results onto the
        // same info object.
        Pkcs7Info info = verifyPkcs7Detached(ctx, pkcs7document, originalDocument);
        verify(ctx, info);
        return info;
    }

    /**
     * Same as the detached variant, but the signed content is read from inside the PKCS#7
     * structure.
     */
    public Pkcs7Info verifyPkcs7WithTimeStampAttached(Context ctx, byte[] pkcs7document) throws OperatorCreationException, CMSException, IOException, TSPException {
        Pkcs7Info info = verifyPkcs7Attached(ctx, pkcs7document);
        verify(ctx, info);
        return info;
    }

}
