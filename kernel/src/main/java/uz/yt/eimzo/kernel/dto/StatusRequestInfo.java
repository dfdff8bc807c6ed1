/*
 * Pairs a certificate with the date its status is asked for. The parent gets null as its first
 * argument and the certificate as its second.
 */
package uz.yt.eimzo.kernel.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

import uz.yt.cams.us.common.pki.dto.CertificateIdInfo;

/**
 * Запрос статуса сертификата на дату и его результат
 */
public class StatusRequestInfo extends CertificateIdInfo {

    private final Date forDate;

    public StatusRequestInfo(X509Certificate subjectCertificate, Date forDate) {
        super(null, subjectCertificate);
        this.forDate = forDate;
    }

    public Date getForDate() {
        return forDate;
    }
}
