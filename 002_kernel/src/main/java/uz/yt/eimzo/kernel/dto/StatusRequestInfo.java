package uz.yt.eimzo.kernel.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

import uz.yt.cams.us.common.pki.dto.RevokedStatusInfo;

/**
 * Запрос статуса сертификата на дату и его результат
 */
public class StatusRequestInfo {

    private final X509Certificate subjectCertificate;
    private final Date forDate;
    private boolean statusValid;
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    private RevokedStatusInfo revokedStatusInfo;

    public StatusRequestInfo(X509Certificate subjectCertificate, Date forDate) {
        this.subjectCertificate = subjectCertificate;
        this.forDate = forDate;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public Date getForDate() {
        return forDate;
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

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
