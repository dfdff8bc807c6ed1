package uz.yt.cams.us.common.pki.dto;

import java.util.Date;

/**
 * Ishonchli sertifikatlarni qidirish sharti: subyekt nomi va shu sanada amal qilishi
 */
public class CertificateMatch {

    /**
     * Compared with the subject name of trusted certificates, which must also be valid at date.
     */
    private final String issuerName;

    private final Date date;

    public CertificateMatch(String issuerName, Date date) {
        this.issuerName = issuerName;
        this.date = date;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public Date getDate() {
        return date;
    }
}
