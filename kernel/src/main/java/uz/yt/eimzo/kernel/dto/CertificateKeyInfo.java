/*
 * Carries a private key with its certificate chain, alias and password from the code that loads a
 * key to the code that uses it. Alias and password can be set but have no getters here.
 */
package uz.yt.eimzo.kernel.dto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Ключ из хранилища с цепочкой сертификатов
 */
public class CertificateKeyInfo {

    private PrivateKey privateKey;
    private X509Certificate[] certificateChain;
    private String alias;
    private String password;

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    /**
     * @return сертификат владельца ключа (первый в цепочке)
     */
    public X509Certificate getCertificate() {
        // Throws if the chain was never set (null) or is empty, so a chain starting with the
        // owner's certificate must be set first.
        return certificateChain[0];
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
