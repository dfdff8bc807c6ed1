/*
 * Builds a PKIX certification path from a target certificate to anchors supplied by the
 * trusted-certificate provider, then validates that path, with both steps going through the given
 * JCA provider. buildCertPath stores its parameters and result in fields that validateCertPath
 * reuses. buildCertPath must therefore have succeeded on the same instance first, and calls on one
 * instance share that state. Revocation checking is switched off in the parameters, so only the
 * chain, signatures and dates are checked.
 */
package uz.yt.cams.us.common.pki;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.exception.CertificatePathBuildException;
import uz.yt.cams.us.common.pki.exception.CertificatePathValidationException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

/**
 * Sertifikatdan ishonchli sertifikatgacha zanjir quradi (buildCertPath), so'ng uni tekshiradi (validateCertPath).
 * Bekor qilinganlik bu yerda tekshirilmaydi.
 */
public class CertificatePathBuilderValidator {

    private static final String PKIX = "PKIX";

    private final Provider provider;

    private final TrustedCertificateProvider trustedCertificateProvider;

    /**
     * Set by buildCertPath and reused unchanged by validateCertPath, including the check date.
     */
    private PKIXBuilderParameters params;

    private PKIXCertPathBuilderResult builderResult;

    public CertificatePathBuilderValidator(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    /**
     * @param time tekshirish sanasi; null bo'lsa hozir
     */
    public PKIXCertPathBuilderResult buildCertPath(Context ctx, X509Certificate target, List<X509Certificate> allCertificates, Date time) throws CertificatePathBuildException {
        Set<TrustAnchor> anchors = new HashSet<>();
        // Without a provider there are no anchors. PKIXBuilderParameters rejects an empty anchor
        // set with InvalidAlgorithmParameterException, and that surfaces here as
        // CertificatePathBuildException.
        if (trustedCertificateProvider != null) {
            for (X509Certificate trusted : trustedCertificateProvider.get(ctx, null)) {
                // Each anchor has no name constraints.
                anchors.add(new TrustAnchor(trusted, null));
            }
        }
        // Copies the list so the caller's list is not changed. A null list throws
        // NullPointerException here, before the try.
        List<X509Certificate> certificates = new ArrayList<>(allCertificates);
        // The target is added so that the collection store holds the certificate the selector
        // looks for.
        certificates.add(target);
        try {
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(target);
            params = new PKIXBuilderParameters(anchors, selector);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates), provider));
            params.setRevocationEnabled(false);
            params.setDate(time);
            // Signature checks are done with the same provider, by its name.
            params.setSigProvider(provider.getName());
            builderResult = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance(PKIX, provider).build(params);
            return builderResult;
        } catch (GeneralSecurityException e) {
            throw new CertificatePathBuildException(e);
        }
    }

    public PKIXCertPathValidatorResult validateCertPath() throws CertificatePathValidationException {
        try {
            // If buildCertPath was never called, builderResult is null and this throws
            // NullPointerException, which is not wrapped.
            return (PKIXCertPathValidatorResult) CertPathValidator.getInstance(PKIX, provider).validate(builderResult.getCertPath(), params);
        } catch (GeneralSecurityException e) {
            throw new CertificatePathValidationException(e);
        }
    }
}
