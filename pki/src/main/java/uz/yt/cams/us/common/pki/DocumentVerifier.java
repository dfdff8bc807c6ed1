/*
 * Verifies CMS (PKCS#7) signed data, either detached with the content passed separately or
 * attached with the content embedded. Both entry points parse the structure and hand its
 * certificate store and signer infos to the shared private verify routine. That routine converts
 * every embedded certificate and then, for each signer, reads the signing time and message digest
 * attributes and finds the signer's certificate by signer id. It builds and validates that
 * certificate's path against the trusted certificate provider, checks the signature and collects
 * certificate policy identifiers. Checked errors for one signer are stored in its Pkcs7SignerInfo
 * instead of thrown, so the remaining signers are still processed.
 */
package uz.yt.cams.us.common.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.exception.CertificatePathBuildException;
import uz.yt.cams.us.common.pki.exception.CertificatePathValidationException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.jcajce.cms.YTSimpleSignerInfoVerifierBuilder;

public class DocumentVerifier extends MessageVerifier {

	private static final Logger LOG = Logger.getLogger(DocumentVerifier.class.getName());

	/**
	 * Handed to a new CertificatePathBuilderValidator on every chain check; it supplies the trust
	 * anchors paths must end at.
	 */
	protected TrustedCertificateProvider trustedCertificateProvider;

	public DocumentVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        super(provider);
		this.trustedCertificateProvider = trustedCertificateProvider;
    }

    public Pkcs7Info verifyPkcs7Detached(Context ctx, byte[] pkcs7document, byte[] originalDocument) throws OperatorCreationException, CMSException, IOException {
        return verifyPkcs7Detached(ctx, pkcs7document, originalDocument, null);
    }

    /**
     * A null checkDate makes each signer's chain be checked at that signer's own signing time.
     */
    public Pkcs7Info verifyPkcs7Detached(Context ctx, byte[] pkcs7document, byte[] originalDocument, Date checkDate) throws OperatorCreationException, CMSException, IOException {
		Pkcs7Info info = new Pkcs7Info();
		InputStream is = new ByteArrayInputStream(originalDocument);
		DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
		CMSSignedDataParser sp = new CMSSignedDataParser(digProvider,	new CMSTypedStream(is), pkcs7document);
		CMSTypedStream signedContent = sp.getSignedContent();
		// The parser computes content digests while the content stream is read, so the whole
		// stream must be consumed here before signers are verified; otherwise there are no
		// computed digests to compare against.
		signedContent.drain();
		return verify(ctx, info, sp.getCertificates(), sp.getSignerInfos(), checkDate);
	}

	public Pkcs7Info verifyPkcs7Attached(Context ctx, byte[] pkcs7document) throws CMSException {
        return verifyPkcs7Attached(ctx, pkcs7document, null);
    }

    /**
     * If the signed data has no embedded content, reading it fails; the Throwable is only logged
     * and verification goes on with no document set on the result.
     */
    public Pkcs7Info verifyPkcs7Attached(Context ctx, byte[] pkcs7document, Date checkDate) throws CMSException {
		Pkcs7Info info = new Pkcs7Info();
		CMSSignedData signedData = new CMSSignedData(pkcs7document);
		try {
			info.setDocument((byte[]) signedData.getSignedContent().getContent());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, "", t);
		}
		return verify(ctx, info, signedData.getCertificates(), signedData.getSignerInfos(), checkDate);
	}

	@SuppressWarnings("unchecked")
	private Pkcs7Info verify(Context ctx, Pkcs7Info info, Store certStore, SignerInformationStore signers, Date onDate) {
		
		// A null selector matches every certificate in the store. A certificate that fails
		// conversion is logged and skipped, so the list later used for path building holds only
		// the convertible ones.
		Collection<X509CertificateHolder> certs = certStore.getMatches(null);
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

		Collection c = signers.getSigners();
		Iterator it = c.iterator();
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			Pkcs7SignerInfo signerInfo = new Pkcs7SignerInfo(signer.getSID());
			signerInfo.setSignature(signer.getSignature());

			// Only the first certificate matching the signer id is used; with no match, cert stays
			// null and the signer fails below with "CERTIFICATE IS NOT ATTACHED".
			Collection certCollection = certStore.getMatches(signer.getSID());
			Iterator certIt = certCollection.iterator();
			X509CertificateHolder cert = certIt.hasNext() ? (X509CertificateHolder) certIt.next() : null;

			try {
				AttributeTable signedAttr = signer.getSignedAttributes();
				if (signedAttr != null) {
                    try {
                        Attribute signingTimeAttr = signedAttr.get(CMSAttributes.signingTime);
                        if (signingTimeAttr != null) {
                            // Every value of the attribute is read, so if there are several, the
                            // last UTCTime one wins; values of any other time type set nothing.
                            Enumeration en = signingTimeAttr.getAttrValues().getObjects();
                            while (en.hasMoreElements()) {
                                Object obj = en.nextElement();
                                if (obj instanceof ASN1UTCTime) {
                                    ASN1UTCTime asn1Time = (ASN1UTCTime) obj;
                                    signerInfo.setSigningTime(asn1Time.getDate());
                                } else if (obj instanceof DERUTCTime) {
                                    DERUTCTime derTime = (DERUTCTime) obj;
                                    signerInfo.setSigningTime(derTime.getDate());
                                }
                            }
                        }
                    } catch (ParseException e) {
                        LOG.log(Level.SEVERE, "", e);
                    }
					Attribute messageDigestAttr = signedAttr.get(CMSAttributes.messageDigest);
					// Only the first value of the message digest attribute is kept, as information
					// for the caller; signer.verify does its own digest comparison.
					if (messageDigestAttr != null && messageDigestAttr.getAttrValues().getObjects().hasMoreElements()) {
						signerInfo.setDigest(((ASN1OctetString) messageDigestAttr.getAttrValues().getObjectAt(0).toASN1Primitive())
								.getOctets());
					}
				}
				signerInfo.setUnsignedAttributes(signer.getUnsignedAttributes());

                if (cert == null) {
                    throw new CertificateException("CERTIFICATE IS NOT ATTACHED");
                }
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

                // A caller-supplied date takes precedence; otherwise the signing time read above
                // is used, which is unset when the attribute was missing or not a UTCTime.
                Date checkDate = (onDate != null) ? onDate : signerInfo.getSigningTime();
                // This call never throws: a failed path is recorded on signerInfo, so the
                // signature check below still runs. A later exception caught in this block
                // replaces the recorded one.
                verifyCertificateChain(ctx, signerInfo, cer, info.getCertificates(), checkDate);


				// A false result simply leaves the signer unverified; only a CMSException from
				// verify is recorded as an error.
				if (cer.getPublicKey() != null && signer.verify(new YTSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cer.getPublicKey()))) {
					signerInfo.setVerified(true);
				}

				try {
					// A failure to parse the policies is logged as a warning only and does not
					// mark the signer as failed.
					List<String> policyIdentifiers = getPolicyIdentifiers(cer);
					signerInfo.setPolicyIdentifiers(policyIdentifiers);
				} catch (IOException e) {
					LOG.log(Level.WARNING, "POLICY IDENTIFIERS ERROR {2} : {0} - {1}", new Object[]{signerInfo.getSignerId().getSerialNumber().toString(16),
							e.getClass().getSimpleName(), e.getMessage()});
				}

			} catch (OperatorCreationException | CertificateException e) {
				signerInfo.setException(e);
			} catch (CMSException e) {
				signerInfo.setException(e);
			}

			// Status logging reads the first certificate of the stored array, which is the
			// signer's own certificate whether or not a full path was stored.
			if (signerInfo.getException() != null) {
				LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{signerInfo.getSignerId().getSerialNumber().toString(16), signerInfo.getException().getClass().getSimpleName(), signerInfo.getException().getMessage()});
			} else {
				if (signerInfo.isVerified())
					LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE VERIFIED"});
				else
					LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE NOT VERIFIED"});
				if (signerInfo.isCertificateVerified())
					LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN VERIFIED"});
				else
					LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN NOT VERIFIED"});

			}
			info.add(signerInfo);
		}
		return info;
	}

    /**
     * Builds a path from target using allCertificates as candidate intermediates, copies the built
     * path into the caller's chain list, then validates it and returns the trust anchor's
     * certificate. validateCertPath takes no arguments and relies on the state left by
     * buildCertPath on the same builderValidator, so the two calls must stay in this order.
     */
    protected X509Certificate verifyCertificateChainReturnTrust(
            Context ctx, X509Certificate target,
            List<X509Certificate> allCertificates,
            Date time, List<X509Certificate> chain)
            throws CertificatePathBuildException, CertificatePathValidationException, CertificateEncodingException, CertificateException, IOException {

        CertificatePathBuilderValidator builderValidator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
        PKIXCertPathBuilderResult builderResult = builderValidator.buildCertPath(ctx, target, allCertificates, time);
        for (Certificate certificate : builderResult.getCertPath().getCertificates()) {
            // The chain list is filled before validation, so when validation throws, the list
            // already holds the built but unvalidated path.
            chain.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(new X509CertificateHolder(certificate.getEncoded())));
        }
        PKIXCertPathValidatorResult validatorResult = builderValidator.validateCertPath();
        TrustAnchor trustAnchor = validatorResult.getTrustAnchor();
        return trustAnchor.getTrustedCert();
    }

	/**
	 * Stores the target alone first, so the signer info keeps its own certificate even when path
	 * building fails. On success it replaces that with the full path (target first), marks the
	 * certificate verified and records the trust anchor. Any Throwable is wrapped in an Exception
	 * and stored on signerInfo.
	 */
	protected void verifyCertificateChain(Context ctx, Pkcs7SignerInfo signerInfo, X509Certificate target,
										  List<X509Certificate> allCertificates, Date time) {

		signerInfo.setCertificate(new X509Certificate[]{target});
		try {
            List<X509Certificate> chain = new LinkedList<>();
            X509Certificate trusted = verifyCertificateChainReturnTrust(ctx, target, allCertificates, time, chain);
            signerInfo.setCertificate(chain.toArray(new X509Certificate[0]));
            signerInfo.setCertificateVerified(true);
            signerInfo.setTrustedCertificate(trusted);

        } catch (Throwable t) {
            LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", new Object[]{t.getMessage()});
			signerInfo.setException(new Exception(t));
		}
	}

    /**
     * getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, so two
     * decoding steps are needed: the outer octet string, then the inner sequence of
     * PolicyInformation. Only each policy OID is returned, as a dotted string; qualifiers are
     * ignored. A certificate without the extension yields an empty list.
     */
    public List<String> getPolicyIdentifiers(X509Certificate cert) throws IOException {
        byte[] certificatePolicies = cert.getExtensionValue(Extension.certificatePolicies.getId());
        if (certificatePolicies == null) {
            return Collections.emptyList();
        }
        DEROctetString oct = (DEROctetString)new ASN1InputStream(new ByteArrayInputStream(certificatePolicies)).readObject();
        ASN1Sequence seq = (ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
        List<String> policyIdentifiers = new ArrayList<>();
        for(int i = 0; i < seq.size(); ++i) {
            PolicyInformation policyInfo = PolicyInformation.getInstance(seq.getObjectAt(i));
            policyIdentifiers.add(policyInfo.getPolicyIdentifier().getId());
        }
        return policyIdentifiers;
    }
}
