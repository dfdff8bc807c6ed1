package uz.yt.cams.us.common.pki.provider;

import java.security.cert.X509Certificate;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateMatch;

/**
 * Ishonchli (ildiz) sertifikatlar provayderi
 */
public interface TrustedCertificateProvider {

    /**
     * @param match qidirish sharti; null bo'lsa hamma sertifikatlar
     */
    X509Certificate[] get(Context ctx, CertificateMatch match);
}
