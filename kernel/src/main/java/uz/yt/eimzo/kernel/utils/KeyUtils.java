/*
 * Generates key pairs, keeps them in password-protected key stores and builds signed PKCS#10
 * certificate requests, all through one JCA provider given to the constructor. Key stores are
 * created empty, read from streams or files and written to streams, byte arrays or files, with the
 * default type used unless a type is passed. fetchKeyInfo reads one alias back out of a loaded
 * store, taking its private key and its certificate chain. The three makePKCS10Request overloads
 * differ only in how the subject name is built and whether extra attributes are added; all sign
 * with an algorithm chosen from the private key's algorithm name.
 */
package uz.yt.eimzo.kernel.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.pkix.DefaultAlgParams;

/**
 * Stateless apart from the provider, so one instance can serve every key store and request; none
 * of its methods keep results between calls.
 */
public class KeyUtils {
    /**
     * The algorithm which a key-pair was generated from.
     */
    public static final String KEY_SIGN_ALG = "OZDST-1092-2009-1";
    /**
     * Another algorithm name that can be passed as keySignAlg to generateKeyPair or
     * generatePrivateKey.
     */
    public static final String EC_KEY_SIGN_ALG = "OZDST-1092-2009-2";

    /**
     * Default digest (message-digest a.k.a hash functions) algorithm
     */
    public static final String DIGEST_ALG = DefaultAlgParams.getDefaultDigestAlg();

    /**
     * Type used by the overloads that take no explicit key-store type.
     */
    public static final String KEYSTORE_TYPE = DefaultAlgParams.getDefaultKeystoreType();
    public static final char[] KEYSTORE_READ_ONLY_DIGEST_KEY = "00000000".toCharArray();

    /**
     * Used for key generation, key factories, certificate conversion and request signing, but not
     * by KeyStore.getInstance, which looks the type up among the providers registered with the
     * platform.
     */
    private final Provider provider;

    /**
     * Initializes a key utility instance by a {@link java.security.Provider}
     *
     * @param provider Provider (e.g: {@link org.bouncycastle.jce.provider.BouncyCastleProvider}) instance
     */
    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    /**
     * Generates a random key-pair from key generation (random) seed
     *
     * @param seed       Key generation (random) seed
     * @param keySignAlg Key generating algorithm (e.g: {@link KeyUtils#KEY_SIGN_ALG})
     * @return Newly generated random key-pair
     * @throws NoSuchAlgorithmException           If key generating algorithm is not found
     * @throws InvalidAlgorithmParameterException In case of the key parameters are not supported
     */
    public KeyPair generateKeyPair(byte[] seed, String keySignAlg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // The algorithm is looked up in this instance's provider only, so a name that the provider
        // does not register fails here with NoSuchAlgorithmException.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(keySignAlg, provider);
        // Key parameters are chosen per algorithm name by DefaultAlgParams, and the caller's seed
        // is handed to the SecureRandom constructor as the randomness source for this generator.
        kpg.initialize(
                DefaultAlgParams.getDefaultKeyParamSpec(keySignAlg),
                new SecureRandom(seed)
        );
        return kpg.generateKeyPair();
    }

    /**
     * Creates an empty key-store
     *
     * @param type      Key-store type
     * @param digestKey Secret key (password) to any saved keys inside
     * @return New key-store
     * @throws KeyStoreException        In case of the specified type of key-store is not found
     * @throws NoSuchAlgorithmException In case of a cryptographic algorithm is not found
     */
    public KeyStore createKeyStore(String type, String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance(type);
        // Loading from a null stream is the standard way to start an empty key store; a KeyStore
        // that was never loaded throws KeyStoreException on later use.
        store.load(null, digestKey.toCharArray());
        return store;
    }

    public KeyStore createKeyStore(String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE);
        store.load(null, digestKey.toCharArray());
        return store;
    }

    /**
     * The same digestKey must be given to readKeyStore or openKeyStore to load the output again.
     */
    public void writeKeyStore(KeyStore keyStore, OutputStream os, String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        keyStore.store(os, digestKey.toCharArray());
    }

    public KeyStore readKeyStore(InputStream is, String type, String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance(type);
        store.load(is, digestKey.toCharArray());
        return store;
    }

    public KeyStore readKeyStore(InputStream is, String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE);
        store.load(is, digestKey.toCharArray());
        return store;
    }

    public CertificateKeyInfo fetchKeyInfo(KeyStore keyStore, String alias, String password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, IOException, CertificateEncodingException, CertificateException {
        CertificateKeyInfo keyInfo = new CertificateKeyInfo();
        // The cast passes null through when the alias has no key; a wrong password or an entry
        // that is not a private key makes getKey or the cast fail instead.
        keyInfo.setPrivateKey((PrivateKey) keyStore.getKey(alias, password.toCharArray()));

        Certificate[] chain = keyStore.getCertificateChain(alias);
        // An alias with no certificate chain ends here, so callers always get a non-null chain
        // back.
        if (chain == null)
            throw new KeyStoreException("Цепочка сертификатов ключа [" + alias + "] не найдена");
        X509Certificate[] certs = new X509Certificate[chain.length];
        int i = 0;
        for (Certificate c : chain) {
            // Each certificate is re-encoded and rebuilt through the provider, so the returned
            // chain holds the provider's X509Certificate objects in the order the store gave them.
            X509CertificateHolder holder = new X509CertificateHolder(c.getEncoded());
            certs[i] = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
            i++;
        }
        keyInfo.setCertificateChain(certs);
        keyInfo.setAlias(alias);
        keyInfo.setPassword(password);
        return keyInfo;
    }

    public File saveKeyStore(KeyStore keyStore, String keyStorePath, String digestKey) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        File f = new File(keyStorePath);
        // The store is serialized before the file is opened, so a failure in store() leaves any
        // existing file at that path untouched.
        byte[] raw = writeKeyStore(keyStore, digestKey);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(raw);
            fos.flush();
        }
        return f;
    }

    /**
     * In-memory form of the stream overload above, used by saveKeyStore and handy when the bytes
     * go somewhere other than a file.
     */
    public byte[] writeKeyStore(KeyStore keyStore, String digestKey) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeKeyStore(keyStore, baos, digestKey);
        baos.flush();
        return baos.toByteArray();
    }

    public KeyStore openKeyStore(String keyStorePath, String digestKey) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        try (FileInputStream fis = new FileInputStream(keyStorePath)) {
            // Always reads with the default key-store type; the try-with-resources closes the file
            // even when loading throws.
            return readKeyStore(fis,digestKey);
        }
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, Map<ASN1ObjectIdentifier, String> rdn) throws OperatorCreationException {
        X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
        // RDNs are added in the map's iteration order, so the subject's attribute order follows
        // the map type, for example insertion order with a LinkedHashMap.
        for (ASN1ObjectIdentifier key : rdn.keySet()) {
            x500NameBld.addRDN(key, rdn.get(key));
        }
        X500Name subject = x500NameBld.build();

        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
                subject,
                keyPair.getPublic()
        );

        // The signature algorithm is picked by DefaultAlgParams from the private key's algorithm
        // name, so the request is signed with the same key pair whose public key it carries.
        return requestBuilder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm()))
                        .setProvider(provider)
                        .build(keyPair.getPrivate())
        );
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String name) throws OperatorCreationException {
        // The name string is parsed as an X.500 distinguished name with the default style, so a
        // malformed string throws here before any signing.
        X500Name subject = new X500Name(name);

        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
                subject,
                keyPair.getPublic()
        );

        return requestBuilder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm()))
                        .setProvider(provider)
                        .build(keyPair.getPrivate())
        );
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String name, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes) throws OperatorCreationException {
        X500Name subject = new X500Name(name);

        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
                subject,
                keyPair.getPublic()
        );
        // Each entry becomes a request attribute under its OID, added before build so the
        // signature covers it.
        for (ASN1ObjectIdentifier oid : attributes.keySet()) {
            requestBuilder.addAttribute(oid, attributes.get(oid));
        }

        return requestBuilder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm()))
                        .setProvider(provider)
                        .build(keyPair.getPrivate())
        );
    }

    public PrivateKey generatePrivateKey(byte[] raw, String keySignAlg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // raw must be a PKCS#8-encoded private key; keySignAlg picks the provider's key factory
        // that decodes it, and bytes it cannot parse raise InvalidKeySpecException.
        PKCS8EncodedKeySpec ksprv = new PKCS8EncodedKeySpec(raw);
        KeyFactory kf = KeyFactory.getInstance(keySignAlg, provider);
        return kf.generatePrivate(ksprv);
    }

}
