/*
 * Stand-in for the maker's uz.yt.pkix library (not available): BouncyCastle's JcaSimpleSignerInfoVerifierBuilder
 * with the OzDSt signature names.
 */
package uz.yt.pkix.jcajce.cms;

import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class YTSimpleSignerInfoVerifierBuilder {

    private Provider provider;

    public YTSimpleSignerInfoVerifierBuilder setProvider(Provider provider) {
        this.provider = provider;
        return this;
    }

    public SignerInformationVerifier build(PublicKey publicKey) throws OperatorCreationException {
        JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
        JcaDigestCalculatorProviderBuilder digests = new JcaDigestCalculatorProviderBuilder();
        if (provider != null) {
            verifiers.setProvider(provider);
            digests.setProvider(provider);
        }
        return new SignerInformationVerifier(new YTCMSSignatureAlgorithmNameGenerator(),
                new DefaultSignatureAlgorithmIdentifierFinder(), verifiers.build(publicKey), digests.build());
    }
}
