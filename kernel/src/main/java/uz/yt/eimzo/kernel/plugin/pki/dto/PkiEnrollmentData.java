/*
 * Mutable holder for the parts of one enrollment: a key pair, its PKCS#10 request, a subject name
 * string, a token type, card or PFX details, and PKCS#7 bytes. The class has only the implicit
 * no-argument constructor. Every field therefore starts null, and the caller fills each one
 * through its setter in whatever order its flow needs.
 */
package uz.yt.eimzo.kernel.plugin.pki.dto;

import java.security.KeyPair;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class PkiEnrollmentData {

    private KeyPair keyPair;
    private PKCS10CertificationRequest certificationRequest;
    private String X500Name;
    private String tokenType;
    private IDCardInfo IDCardInfo;
    private PFXInfo PFXInfo;
    /**
     * Raw PKCS#7 bytes. The setter stores the array reference itself, so later writes to that
     * array by the caller show through getPKCS7.
     */
    private byte[] PKCS7;

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public PKCS10CertificationRequest getCertificationRequest() {
        return certificationRequest;
    }

    public void setCertificationRequest(PKCS10CertificationRequest certificationRequest) {
        this.certificationRequest = certificationRequest;
    }

    public String getX500Name() {
        return X500Name;
    }

    /**
     * The parameter is the lower-case x500Name, so the bare X500Name on the left already names the
     * field without using this.
     */
    public void setX500Name(String x500Name) {
        X500Name = x500Name;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public IDCardInfo getIDCardInfo() {
        return IDCardInfo;
    }

    public void setIDCardInfo(IDCardInfo IDCardInfo) {
        this.IDCardInfo = IDCardInfo;
    }

    public uz.yt.eimzo.kernel.plugin.pki.dto.PFXInfo getPFXInfo() {
        return PFXInfo;
    }

    public void setPFXInfo(uz.yt.eimzo.kernel.plugin.pki.dto.PFXInfo PFXInfo) {
        this.PFXInfo = PFXInfo;
    }

    public byte[] getPKCS7() {
        return PKCS7;
    }

    public void setPKCS7(byte[] PKCS7) {
        this.PKCS7 = PKCS7;
    }

}
