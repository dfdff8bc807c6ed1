/*
 * Loads the certificate entries of a JKS file once, at construction, into an in-memory list, and
 * answers each lookup by filtering that list. A lookup with a null match returns every
 * certificate. Otherwise a certificate is returned only if its subject name equals the match's
 * issuer name exactly and it is valid at the match's date.
 */
package uz.yt.cams.us.common.pki.provider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateMatch;

/**
 * JKS fayldagi ishonchli sertifikatlar
 */
public class JksTrustedCertificateProvider implements TrustedCertificateProvider {

    private final List<X509Certificate> certificates = new ArrayList<>();

    public JksTrustedCertificateProvider(Provider provider, String jksPath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream is = new FileInputStream(jksPath)) {
            keyStore.load(is, password);
        }
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Key entries are skipped; each certificate entry is re-encoded and rebuilt with the
            // given provider, so the returned certificates come from that provider.
            if (keyStore.isCertificateEntry(alias)) {
                certificates.add(new JcaX509CertificateConverter().setProvider(provider)
                        .getCertificate(new X509CertificateHolder(keyStore.getCertificate(alias).getEncoded())));
            }
        }
    }

    @Override
    public X509Certificate[] get(Context ctx, CertificateMatch match) {
        List<X509Certificate> found = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            if (match == null) {
                found.add(certificate);
                continue;
            }
            // This is a plain string comparison, so the same name written with different spacing
            // or attribute order does not match.
            if (!certificate.getSubjectDN().getName().equals(match.getIssuerName())) {
                continue;
            }
            try {
                // Throws when the date falls outside the validity period; the tests expect a date
                // one second past notAfter to find nothing, while notBefore itself is accepted.
                certificate.checkValidity(match.getDate());
                found.add(certificate);
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                // not valid at the date asked for
            }
        }
        return found.toArray(new X509Certificate[0]);
    }
}
