package uz.yt.cams.us.common.pki;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import uz.yt.pkix.DefaultAlgParams;

/**
 * Builds CMS/PKCS#7 signed data, either new or by adding one more signature to existing data.
 */
public class DocumentSigner extends MessageSigner {

    /**
     * Signer certificate first, then the rest of its chain; all of it goes into every output.
     */
    protected X509Certificate[] chain;

    public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey) {
        super(provider, privateKey);
        this.chain = chain;
    }

    public byte[] getPkcs7(byte[] document, boolean attached) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSTypedData msg = new CMSProcessableByteArray(document);
        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        // The signature algorithm follows the key's algorithm name, and signing runs in the given
        // provider.
        ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).setProvider(provider).build(privateKey);
        // chain[0] is used as the signer certificate, so it must belong to privateKey; an empty
        // chain throws ArrayIndexOutOfBoundsException.
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));
        gen.addCertificates(certs);
        // With attached true the document is embedded; with false the verifier must supply the
        // document separately.
        return gen.generate(msg, attached).getEncoded();
    }

    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] originalDocument) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);
        // originalDocument must be exactly the bytes the existing signatures cover, because the
        // output is detached and every signer is checked against the same content.
        CMSTypedData msg = new CMSProcessableByteArray(originalDocument);

        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).setProvider(provider).build(privateKey);
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));

        // Existing certificates are kept so earlier signers stay verifiable; this signer's chain
        // is added after them.
        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);

        SignerInformationStore signers = signedDocument.getSignerInfos();
        // Earlier signer infos are copied unchanged beside the new one and are not verified here.
        gen.addSigners(signers);

        return gen.generate(msg, false).getEncoded();
    }

    public byte[] appendPkcs7Attached(byte[] pkcs7) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);

        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).setProvider(provider).build(privateKey);
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));

        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);

        SignerInformationStore signers = signedDocument.getSignerInfos();
        gen.addSigners(signers);

        // The content is taken from the input itself, so pkcs7 must be an attached signature.
        return gen.generate(signedDocument.getSignedContent(), true).getEncoded();
    }

}
