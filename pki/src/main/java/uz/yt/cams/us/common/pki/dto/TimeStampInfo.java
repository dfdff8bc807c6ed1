/*
 * Extends the basic time-stamp data with the results of checking the TSA's own certificate, in the
 * same shape as a document signer's status fields. It adds the chain, whether it verified, the
 * trusted certificate it reached, whether the imprint matched, and the revocation status from a
 * status check.
 */
package uz.yt.cams.us.common.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Hujjat imzosiga biriktirilgan vaqt tamg'asini tekshirish natijasi
 */
public class TimeStampInfo extends TimeStampBasicInfo {

    /**
     * Separate from the inherited certificate list: this is the checked chain, and the tests
     * expect the TSA's certificate at index 0.
     */
    private X509Certificate[] certificate;

    private boolean certificateVerified;

    private X509Certificate trustedCertificate;

    /**
     * True only when set; the tests expect it to be true when the imprint equals the digest of the
     * data that was stamped.
     */
    private boolean digestVerified;

    private byte[] OCSPResponse;

    private Date statusUpdatedAt;

    private Date statusNextUpdateAt;

    private boolean certificateValidAtSigningTime;

    /**
     * Null unless the TSA certificate was reported revoked.
     */
    private RevokedStatusInfo revokedStatusInfo;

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

    public boolean isDigestVerified() {
        return digestVerified;
    }

    public void setDigestVerified(boolean digestVerified) {
        this.digestVerified = digestVerified;
    }

    public void setOCSPResponse(byte[] OCSPResponse) {
        this.OCSPResponse = OCSPResponse;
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

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
