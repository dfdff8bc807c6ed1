/*
 * Answers certificate status requests from a single CRL held in memory. The constructor converts
 * the CRL with the given JCA provider and groups every revoked entry into a history under a key
 * made from its hex serial number and the CRL issuer DN. check looks up a request's certificate
 * under the same key format and asks that history for the state at the request date. It then
 * writes validity, update times and revocation details back into the request object. The list form
 * runs the same check on each request in turn, and the index is only filled during construction.
 */
package uz.yt.eimzo.kernel.provider;

import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;

import uz.yt.cams.us.common.pki.dto.RevokedStatusInfo;
import uz.yt.eimzo.kernel.dto.StatusRequestInfo;
import uz.yt.eimzo.kernel.history.CertificateStatusHistory;
import uz.yt.eimzo.kernel.history.CertificateStatusItem;
import uz.yt.eimzo.kernel.history.StatusInfo;

public class CrlCertificateStatusProvder implements OfflineCertificateStatusProvider {

    private static final Logger LOG = Logger.getLogger(CrlCertificateStatusProvder.class.getName());

    private final X509CRL crlv2;
    /**
     * Keyed as lowercase hex serial without leading zeros, a dash, then issuer DN text; serial 255
     * under issuer "CN=CA" gives "ff-CN=CA".
     */
    private final Map<String, CertificateStatusHistory<X509CRLEntry>> map = new HashMap<>();

    public CrlCertificateStatusProvder(Provider provider, X509CRLHolder crl) throws CRLException {
        crlv2 = new JcaX509CRLConverter().setProvider(provider).getCRL(crl);
        // a CRL without entries returns null here
        if (crlv2.getRevokedCertificates() != null) {
            for (X509CRLEntry crle : crlv2.getRevokedCertificates()) {
                // The issuer part comes from the CRL, not the entry, so lookups in check only hit
                // when the certificate's issuer DN string is character-for-character equal to it.
                String key = crle.getSerialNumber().toString(16) + "-" + crlv2.getIssuerDN().toString();
                // Entries repeating the same serial share one history, each added with its own
                // revocation date.
                if (!map.containsKey(key)) {
                    map.put(key, new CertificateStatusHistory<>());
                }
                CertificateStatusItem<X509CRLEntry> csi = new CertificateStatusItem<>(crle.getRevocationDate(), crle);
                map.get(key).add(csi);
            }
        }
    }

    @Override
    public void check(StatusRequestInfo statusRequestInfo) {
        BigInteger serialNumber = statusRequestInfo.getSubjectCertificate().getSerialNumber();

        // A date outside the certificate's validity period is rejected before any CRL lookup,
        // whatever the CRL says.
        if (statusRequestInfo.getForDate().before(statusRequestInfo.getSubjectCertificate().getNotBefore()) ||
                statusRequestInfo.getForDate().after(statusRequestInfo.getSubjectCertificate().getNotAfter())) {
            statusRequestInfo.setStatusValid(false);
            LOG.log(Level.WARNING, "INSPECTION DATE [{0}] IS BEYOND THE CERTIFICATE ({1}) PERIOD [{2} - {3}]",
                    new Object[]{
                            statusRequestInfo.getForDate(),
                            serialNumber.toString(16),
                            statusRequestInfo.getSubjectCertificate().getNotBefore(),
                            statusRequestInfo.getSubjectCertificate().getNotAfter()
                    });
            statusRequestInfo.setStatusUpdatedAt(crlv2.getThisUpdate());
            statusRequestInfo.setStatusNextUpdateAt(crlv2.getNextUpdate());
            return;
        }

        LOG.log(Level.INFO, "TRY CRL WITH DATE: {0}", crlv2.getThisUpdate());
        String issuerName = statusRequestInfo.getSubjectCertificate().getIssuerDN().toString();
        String key = serialNumber.toString(16) + "-" + issuerName;
        // A certificate with no entry in this CRL is reported valid; updatedAt and nextUpdateAt
        // are left untouched on this path.
        if (!map.containsKey(key)) {
            statusRequestInfo.setStatusValid(true);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{
                    serialNumber.toString(16),
                    statusRequestInfo.getForDate(),
                    crlv2.getThisUpdate()
            });
            return;
        }
        CertificateStatusHistory<X509CRLEntry> csh = map.get(key);
        StatusInfo<X509CRLEntry> si = csh.getStatusInfoForDate(statusRequestInfo.getForDate());
        // The history may hold entries but none that applies at the request date, which also
        // counts as good.
        if (si.getObject() == null) {
            statusRequestInfo.setStatusValid(true);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{
                    serialNumber.toString(16),
                    si.getForDate(),
                    crlv2.getThisUpdate()
            });
            return;
        }
        statusRequestInfo.setStatusUpdatedAt(si.getFrom());

        // An open-ended interval is closed at this CRL's thisUpdate so the comparison below always
        // has an end date.
        if (si.getTo() == null) {
            si.setTo(crlv2.getThisUpdate());
        }
        statusRequestInfo.setStatusNextUpdateAt(si.getTo());
        // A request date after the interval's end is marked not valid with revocation details, and
        // nextUpdateAt is reset to this CRL's thisUpdate.
        if (si.getForDate().after(si.getTo())) {
            statusRequestInfo.setStatusValid(false);
            statusRequestInfo.setStatusNextUpdateAt(crlv2.getThisUpdate());
            RevokedStatusInfo rsi = new RevokedStatusInfo(statusRequestInfo.getStatusUpdatedAt());

            CRLReason reason = si.getObject().getRevocationReason(); // no reason code: unspecified
            rsi.setCrlReason(reason == null ? CRLReason.UNSPECIFIED.name() : reason.name());
            statusRequestInfo.setRevokedStatusInfo(rsi);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS UNKNOWN : {0}, updated: {1}, next update: {2}", new Object[]{
                    serialNumber.toString(16),
                    statusRequestInfo.getStatusUpdatedAt(),
                    statusRequestInfo.getStatusNextUpdateAt()
            });
            return;
        }

        // An entry whose reason is REMOVE_FROM_CRL marks the certificate as valid again rather
        // than revoked.
        if (si.getObject().getRevocationReason() == CRLReason.REMOVE_FROM_CRL) {
            statusRequestInfo.setStatusValid(true);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{
                    serialNumber.toString(16),
                    statusRequestInfo.getStatusUpdatedAt(),
                    statusRequestInfo.getStatusNextUpdateAt()
            });
            return;
        }

        // Any other applicable entry means revoked, with revocation time taken from the interval
        // start.
        statusRequestInfo.setStatusValid(false);
        RevokedStatusInfo rsi = new RevokedStatusInfo(statusRequestInfo.getStatusUpdatedAt());
        CRLReason reason = si.getObject().getRevocationReason(); // no reason code: unspecified
        rsi.setCrlReason(reason == null ? CRLReason.UNSPECIFIED.name() : reason.name());
        statusRequestInfo.setRevokedStatusInfo(rsi);
        LOG.log(Level.WARNING, "CERTIFICATE {0} REVOKED AT {1} WITH REASON {2}, updated: {3}, next update: {4}",
                new Object[]{
                        serialNumber.toString(16),
                        statusRequestInfo.getStatusUpdatedAt(),
                        rsi.getCrlReason(),
                        statusRequestInfo.getStatusUpdatedAt(),
                        statusRequestInfo.getStatusNextUpdateAt()
                });
    }

    @Override
    public void check(List<StatusRequestInfo> statusRequestInfos) {
        // Requests are checked one by one and each is changed in place; no result is returned.
        for (StatusRequestInfo statusRequestInfo : statusRequestInfos) {
            check(statusRequestInfo);
        }
    }

    /**
     * Counts distinct serial/issuer keys, not CRL entries, so repeated serials count once.
     */
    public int size() {
        return map.size();
    }
}
