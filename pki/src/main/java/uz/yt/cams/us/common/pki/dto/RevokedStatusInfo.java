/*
 * Records a certificate's revocation: the time is fixed when the object is built, while the CRL
 * reason stays null unless it is set later.
 */
package uz.yt.cams.us.common.pki.dto;

import java.util.Date;

public class RevokedStatusInfo {

    private final Date revocationTime;

    private String crlReason;

    public RevokedStatusInfo(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public String getCrlReason() {
        return crlReason;
    }

    public void setCrlReason(String crlReason) {
        this.crlReason = crlReason;
    }
}
