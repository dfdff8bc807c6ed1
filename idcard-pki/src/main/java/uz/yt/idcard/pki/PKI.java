/*
 * Connects an ID-card applet to Bouncy Castle PKI structures. It converts the 64-byte X‖Y point
 * the applet returns into a JCA public key and back, builds PKCS#10 requests signed through the
 * applet, and assembles CMS SignedData. For signing, createPkcs7(document, attached) first reads
 * three certificates from the applet and hashes the document. It then builds the DER
 * signed-attribute set, hashes that set, applies Reverse.bytes to the result and has the applet
 * sign it. The eight-argument createPkcs7 then packs the precomputed hash, attributes and
 * signature into SignedData through dummy digest and signer objects. All instance methods share
 * the applet and provider given to the constructor.
 */
package uz.yt.idcard.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.util.Reverse;
import uz.yt.idcard.pki.jce.AppletContentSignerBuilder;
import uz.yt.idcard.pki.jce.DummyContentSigner;
import uz.yt.idcard.pki.jce.DummyDigestCalculatorProvider;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;

public class PKI {
    /**
     * Key algorithm and curve names used by the two-argument constructor; the curve name is looked
     * up with ECOzDSTNamedCurves.getByName when a public key is rebuilt.
     */
    static final String KEY_ALG_NAME = "OZDST-1092-2009-2";
    static final String CURVE_NAME = "OZDST-1092-2009-2-C";
    /**
     * Read once at class load; createPkcs7 uses it for both the document hash and the
     * signed-attribute hash.
     */
    static final String DIGEST_ALG = DefaultAlgParams.getDefaultDigestAlg();

    /**
     * Source of key generation, file reads and hash signing for every instance method that touches
     * the card.
     */
    private final EImzoApplet app;
    /**
     * JCA provider used for message digests, certificate conversion and the PKCS#10 content
     * signer.
     */
    private final Provider provider;
    private final String keyAlgName;
    private final String curveName;

    public PKI(EImzoApplet app, Provider provider, String keyAlgName, String curveName) {
        this.app = app;
        this.provider = provider;

        this.keyAlgName = keyAlgName;
        this.curveName = curveName;
    }

    public PKI(EImzoApplet app, Provider provider) {
        this.app = app;
        this.provider = provider;

        this.keyAlgName = KEY_ALG_NAME;
        this.curveName = CURVE_NAME;
    }

    /**
     * Takes X from bytes 0–31 and Y from bytes 32–63 of q, each as an unsigned big-endian number;
     * bytes past 64 are ignored. The sign argument 1 keeps a first byte of 0x80 or more from
     * making the coordinate negative.
     */
    public PublicKey makePublicKeyFromXY(byte[] q) throws InvalidAlgorithmParameterException {
        ECDomainParameters domainParameters = ECOzDSTNamedCurves.getByName(curveName);

        ECPoint Q = domainParameters.getCurve().createPoint(
            new BigInteger(1, Arrays.copyOfRange(q, 0, 32)),
            new BigInteger(1, Arrays.copyOfRange(q, 32, 64)));

        ECPublicKeyParameters pub = new ECPublicKeyParameters(Q, domainParameters);
        // The same domain parameters in JCA form, tagged with the curve name, so the resulting key
        // carries its curve by name.
        ECNamedCurveSpec ecParams = new ECNamedCurveSpec(
            curveName, domainParameters.getCurve(),
            domainParameters.getG(), domainParameters.getN(), domainParameters.getH(), domainParameters.getSeed());

        return new YTECOzDSTPublicKey(keyAlgName, pub, ecParams);
    }

    /**
     * Inverse of makePublicKeyFromXY: returns a 64-byte array with X in the first half and Y in
     * the second. Any other PublicKey type is rejected with IllegalArgumentException.
     */
    public byte[] makeXYFromPublicKey(PublicKey publicKey) {
        if (!(publicKey instanceof YTECOzDSTPublicKey)) {
            throw new IllegalArgumentException("PublicKey is not instance of YTECOzDSTPublicKey");
        }

        YTECOzDSTPublicKey key = (YTECOzDSTPublicKey)  publicKey;

        String sx = key.getQ().getXCoord().toBigInteger().toString(16);
        // toString(16) drops leading zeros and can give an odd number of digits, which Hex.decode
        // cannot split into bytes; e.g. 0xABC becomes "0abc" and decodes to {0x0A, 0xBC}.
        if (sx.length() % 2 != 0) sx = "0" + sx;
        byte[] x = Hex.decode(sx);

        String sy = key.getQ().getYCoord().toBigInteger().toString(16);
        if (sy.length() % 2 != 0) sy = "0" + sy;
        byte[] y = Hex.decode(sy);

        // Each coordinate is right-aligned in its 32-byte half, so leading zero bytes come back: a
        // 31-byte X is copied starting at offset 1. A coordinate longer than 32 bytes would give a
        // negative offset and arraycopy would throw.
        byte[] xy = new byte[64];
        System.arraycopy(x, 0, xy, 32-x.length, x.length);
        System.arraycopy(y, 0, xy, 64-y.length, y.length);


        return xy;
    }

    /**
     * Turns a comma-separated OID list into one extensionRequest attribute holding a critical
     * certificatePolicies extension. Each policy gets one user-notice qualifier whose sequence
     * contains the OID text as a UTF8String; "1.2.3,1.2.4" yields two PolicyInformation entries.
     * Pieces are not trimmed, so a space or an empty string (including an empty cpList) makes
     * ASN1ObjectIdentifier throw.
     */
    public static Map<ASN1ObjectIdentifier, ASN1Encodable> makeCertificatePolicyAttributes(String cpList) throws IOException {
        Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();

        List<PolicyInformation> pliList = new LinkedList<>();
        String[] oids = cpList.split(",");
        for (String oid : oids) {
            PolicyQualifierInfo pqi = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                new DERSequence(new DERUTF8String(oid)));

            PolicyQualifierInfo[] pqis = {pqi};

            PolicyInformation pi = new PolicyInformation(new ASN1ObjectIdentifier(oid),
                new DERSequence(pqis));

            pliList.add(pi);
        }

        PolicyInformation[] pis = pliList.toArray(new PolicyInformation[0]);
        CertificatePolicies cps = new CertificatePolicies(pis);

        // The flag true marks the extension critical; its value is the DER encoding of the
        // policies.
        Extension ext = new Extension(Extension.certificatePolicies, true,
            cps.toASN1Primitive().getEncoded("DER"));

        Extensions extensions = new Extensions(new Extension[] {ext});

        // The map has the shape that generateKeyPairMakePkcs10 accepts for its attributes
        // argument.
        attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);

        return attrs;
    }

    /**
     * Each call makes a new key pair on the card and builds a request for its public point.
     * Attributes may be null; each map entry becomes one request attribute. The request is signed
     * through AppletContentSignerBuilder, so the signature comes from the applet.
     */
    public PKCS10CertificationRequest generateKeyPairMakePkcs10(X500Name subject, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes) throws CardException, ISO7816Exception, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException {
        byte[] q = app.generateKeyPair();
        PublicKey publicKey = makePublicKeyFromXY(q);

        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);

        if (attributes != null) {
            for (ASN1ObjectIdentifier oid : attributes.keySet()) {
                builder.addAttribute(oid, attributes.get(oid));
            }
        }

        AppletContentSignerBuilder contentSignerBuilder = new AppletContentSignerBuilder(app, provider);
        ContentSigner contentSigner = contentSignerBuilder.build("OZDST-1106-2009-2-A");
        PKCS10CertificationRequest request = builder.build(contentSigner);
        // The encoding is computed and discarded, so an encoding failure shows up here as
        // IOException before the request is returned.
        request.getEncoded();

        return request;
    }

    /**
     * Builds the DER SET of the three CMS signed attributes (contentType = data, signingTime,
     * messageDigest = hash) and returns its encoding. DERSet orders its elements by encoding, not
     * by array order. These bytes are what gets hashed and signed, and the same bytes must reach
     * the eight-argument createPkcs7.
     */
    public static byte[] buildSignedAttributes(Date time, byte[] hash) throws IOException {
        ASN1Set set = new DERSet(new ASN1Sequence[] {
            new DERSequence(new ASN1Encodable[]{
                PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data) }),
            new DERSequence(new ASN1Encodable[] {
                PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new DERUTCTime(time)) }),
            new DERSequence(new ASN1Encodable[] {
                PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(hash)) })
        });

        return set.getEncoded();
    }

    /**
     * Same encoding as the Date overload, but the signing time is passed already encoded, so a
     * caller holding an earlier DERUTCTime can rebuild byte-identical attributes.
     */
    public static byte[] buildSignedAttributes(DERUTCTime time, byte[] hash) throws IOException {
        ASN1Set set = new DERSet(new ASN1Sequence[] {
            new DERSequence(new ASN1Encodable[]{
                PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data) }),
            new DERSequence(new ASN1Encodable[] {
                PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(time) }),
            new DERSequence(new ASN1Encodable[] {
                PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(hash)) })
        });

        return set.getEncoded();
    }

    /**
     * The applet writes the file contents into an in-memory stream, which is returned as one
     * array.
     */
    public byte[] readFile(FileType fileType) throws CardException, ISO7816Exception, DataParseException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        app.readFile(fileType, baos);

        return baos.toByteArray();
    }

    public byte[] createPkcs7(byte[] document, boolean attached) throws CardException, ISO7816Exception, DataParseException, IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException, CMSException {
        byte[] userCert = readFile(FileType.USER_CERTIFICATE);
        byte[] caCert = readFile(FileType.CA_CERTIFICATE);
        byte[] rootCert = readFile(FileType.ROOT_CERTIFICATE);

        // One MessageDigest yields two hashes: first of the document, then of the signed-attribute
        // encoding. The second hash is what the card signs.
        final MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG, provider);
        digest.update(document);
        byte[] hash = digest.digest();

        final Date now = new Date();
        byte[] signedAttributes = buildSignedAttributes(now, hash);

        digest.reset();
        digest.update(signedAttributes);
        byte[] saHash = digest.digest();
        // Reverse.bytes works on saHash in place and its return value is unused; the card signs
        // the array as changed. Only this second hash is passed through Reverse.bytes.
        Reverse.bytes(saHash);

        final byte[] signature = app.signHash(saHash);

        // The document hash, not saHash, is passed on because the CMS layer needs the
        // messageDigest value.
        return createPkcs7(hash, signature, signedAttributes, userCert, caCert, rootCert, document, attached);
    }

    /**
     * Assembles SignedData purely from values computed earlier, with no card access. Nothing here
     * recomputes or checks that hash matches the messageDigest inside signedAttributes or that
     * signature covers them. Each raw certificate must parse as X.509, or the holder constructor
     * throws.
     */
    public byte[] createPkcs7(byte[] hash, byte[] signature, byte[] signedAttributes, byte[] userCertRaw, byte[] caCertRaw, byte[] rootCertRaw, byte[] document, boolean attached) throws IOException, CertificateException, OperatorCreationException, CMSException {
        X509CertificateHolder userCert = new X509CertificateHolder(userCertRaw);
        X509CertificateHolder caCert = new X509CertificateHolder(caCertRaw);
        X509CertificateHolder rootCert = new X509CertificateHolder(rootCertRaw);

        // Order matters: chain[0] is used below as the signer certificate, and all three
        // certificates go into the store.
        X509Certificate[] chain = {
            new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCert),
            new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCert),
            new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCert)};

        CMSTypedData msg = new CMSProcessableByteArray(document);
        List<X509Certificate> certChain = new ArrayList<>();
        certChain.add(chain[0]);
        certChain.add(chain[1]);
        certChain.add(chain[2]);

        // Every certificate in this store is embedded in the SignedData certificates field.
        Store certs = new JcaCertStore(certChain);

        final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        // The precomputed hash, signed attributes and signature are fed in through dummy calculators
        ByteArrayOutputStream baosDig = new ByteArrayOutputStream();
        DigestCalculatorProvider digProvider = new DummyDigestCalculatorProvider(baosDig, hash);
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        // The parameters map is ignored; the generator always returns the exact attribute set
        // passed in, so the signerInfo carries the bytes the signature was made over.
        signerInfoGeneratorBuilder.setSignedAttributeGenerator(new CMSAttributeTableGenerator() {
            @Override
            public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                try {
                    // A parse error or a failed cast is rethrown as
                    // CMSAttributeTableGenerationException carrying only the original message.
                    DLSet set = (DLSet) DLSet.fromByteArray(signedAttributes);
                    return new AttributeTable(set);
                } catch (Throwable t) {
                    throw new CMSAttributeTableGenerationException(t.getMessage());
                }
            }
        });

        ByteArrayOutputStream baosSig = new ByteArrayOutputStream();
        // The signature algorithm written into the signerInfo is fixed to this identifier; the
        // signature bytes are not inspected.
        ContentSigner contentSigner = new DummyContentSigner(
            new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A),
            baosSig, signature);

        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));

        gen.addCertificates(certs);

        // With attached true the document is embedded in the SignedData; with false it is left out
        // and only the signature data is encoded.
        CMSSignedData sd = gen.generate(msg, attached);

        return sd.getEncoded();
    }
}
