/*
 * Carries the outcome of checking one signer of a PKCS#7 document. The signer's identity is fixed
 * at construction; every other field starts at null or false and is filled in through setters as
 * the checks run. The fields fall into groups: what was signed (signature, digest, signing time,
 * unsigned attributes, policy identifiers), the signature result (verified, exception), the
 * certificate chain and the trusted certificate it reached, an attached time-stamp, and the
 * revocation status. A field the checks never reach keeps its default, so an unchecked signer
 * reads as unverified.
 */
package uz.yt.cams.us.common.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.SignerId;

/**
 * PKCS7 hujjatdagi bitta imzolovchi va uni tekshirish natijasi
 */
public class Pkcs7SignerInfo {

    /**
     * Final and set only by the constructor; it is present on every instance, even for a signer
     * whose certificate cannot be found.
     */
    private final SignerId signerId;

    private byte[] signature;

    private Date signingTime;

    private byte[] digest;

    private AttributeTable unsignedAttributes;

    /**
     * True when the signature itself checks out; the tests show it can be true while exception is
     * set, for example when the chain cannot be verified for lack of trusted certificates.
     */
    private boolean verified;

    private List<String> policyIdentifiers;

    /**
     * Holds a failure met while checking this signer; as noted above, it can be non-null even when
     * verified is true.
     */
    private Exception exception;

    /** imzolovchining sertifikati [0] va uning zanjiri */
    private X509Certificate[] certificate;

    private boolean certificateVerified;

    private X509Certificate trustedCertificate;

    private TimeStampInfo timeStampInfo;

    private byte[] OCSPResponse;

    private Date statusUpdatedAt;

    private Date statusNextUpdateAt;

    /**
     * Stays false unless set; the tests expect false for a signer whose certificate was revoked
     * before the signature was stamped.
     */
    private boolean certificateValidAtSigningTime;

    /**
     * Null when no revocation was reported for the signer's certificate.
     */
    private RevokedStatusInfo revokedStatusInfo;

    public Pkcs7SignerInfo(SignerId signerId) {
        this.signerId = signerId;
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public AttributeTable getUnsignedAttributes() {
        return unsignedAttributes;
    }

    public void setUnsignedAttributes(AttributeTable unsignedAttributes) {
        this.unsignedAttributes = unsignedAttributes;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public List<String> getPolicyIdentifiers() {
        return policyIdentifiers;
    }

    public void setPolicyIdentifiers(List<String> policyIdentifiers) {
        this.policyIdentifiers = policyIdentifiers;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public X509Certificate[] getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public TimeStampInfo getTimeStampInfo() {
        return timeStampInfo;
    }

    public void setTimeStampInfo(TimeStampInfo timeStampInfo) {
        this.timeStampInfo = timeStampInfo;
    }

    public byte[] getOCSPResponse() {
        return OCSPResponse;
    }

    public void setOCSPResponse(byte[] OCSPResponse) {
        this.OCSPResponse = OCSPResponse;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public void setStatusNextUpdateAt(Date statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public boolean isCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
