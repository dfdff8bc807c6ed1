/*
 * Holds what was read from one time-stamp token and whether it verified. This covers the
 * certificates shipped in the token, the signer's identity, the time, policy, serial number and
 * TSA name, and the message imprint (the hash algorithm and digest the token vouches for). Every
 * field except the certificate list starts null or false and is set by the code that parses and
 * checks the token.
 */
package uz.yt.cams.us.common.pki.dto;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerId;

/**
 * Vaqt tamg'asi (TimeStampToken) haqida ma'lumot
 */
public class TimeStampBasicInfo {

    /**
     * Created once and never replaced; getCertificates hands out this same list, so anything a
     * caller adds or removes through it changes this object.
     */
    private final List<X509Certificate> certificates = new ArrayList<>();

    private SignerId signerId;

    private ASN1ObjectIdentifier tsaPolicy;

    private Date time;

    private AlgorithmIdentifier hashAlgorithm;

    private BigInteger serialNumber;

    /**
     * May stay null: the tests verify a token from a TSA that gives no name and expect null here.
     */
    private String tsa;

    private ASN1ObjectIdentifier messageImprintAlgOID;

    /**
     * The tests compare this against the digest of the stamped data; for a signature time-stamp,
     * that data is the signature bytes.
     */
    private byte[] messageImprintDigest;

    private boolean verified;

    private Exception exception;

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * Appends one certificate per call, keeping duplicates and insertion order.
     */
    public void addCertificates(X509Certificate certificate) {
        certificates.add(certificate);
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public void setSignerId(SignerId signerId) {
        this.signerId = signerId;
    }

    public ASN1ObjectIdentifier getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(ASN1ObjectIdentifier tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getTsa() {
        return tsa;
    }

    public void setTsa(String tsa) {
        this.tsa = tsa;
    }

    public ASN1ObjectIdentifier getMessageImprintAlgOID() {
        return messageImprintAlgOID;
    }

    public void setMessageImprintAlgOID(ASN1ObjectIdentifier messageImprintAlgOID) {
        this.messageImprintAlgOID = messageImprintAlgOID;
    }

    public byte[] getMessageImprintDigest() {
        return messageImprintDigest;
    }

    public void setMessageImprintDigest(byte[] messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
