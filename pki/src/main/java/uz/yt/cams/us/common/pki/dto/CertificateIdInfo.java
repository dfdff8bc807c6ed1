/*
 * Holds one certificate status request and its outcome. The issuer and subject certificates are
 * fixed at construction, and a status checker fills the other fields through setters: validity
 * flag, update dates, raw OCSP response, revocation details and any exception. Until they are set,
 * statusValid is false and the other results are null, so an unchecked request reads as not valid.
 */
package uz.yt.cams.us.common.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Bitta sertifikat holatini so'rash: so'rov (sertifikat va uning beruvchisi) va javob
 */
public class CertificateIdInfo {

    private final X509Certificate issuerCertificate;

    private final X509Certificate subjectCertificate;

    /**
     * Defaults to false until a checker sets it.
     */
    private boolean statusValid;

    private Date statusUpdatedAt;

    private Date statusNextUpdateAt;

    /**
     * Stored and returned as the same array, with no copy made in this class.
     */
    private byte[] OCSPResponse;

    private RevokedStatusInfo revokedStatusInfo;

    /**
     * Lets a failed check be recorded on the request itself instead of being thrown.
     */
    private Exception exception;

    public CertificateIdInfo(X509Certificate issuerCertificate, X509Certificate subjectCertificate) {
        this.issuerCertificate = issuerCertificate;
        this.subjectCertificate = subjectCertificate;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public Date getStatusNextUpdateAt() {
        return statusNextUpdateAt;
    }

    public void setStatusNextUpdateAt(Date statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public byte[] getOCSPResponse() {
        return OCSPResponse;
    }

    public void setOCSPResponse(byte[] OCSPResponse) {
        this.OCSPResponse = OCSPResponse;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
