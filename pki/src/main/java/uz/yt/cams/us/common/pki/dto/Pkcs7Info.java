/*
 * Collects what was read from a PKCS#7 structure: the embedded document, its certificates and its
 * signers. Both lists are created empty and only ever appended to. Iterating the object walks the
 * signers in insertion order, which is how ModelViewConverter reads them.
 */
package uz.yt.cams.us.common.pki.dto;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PKCS7 hujjat: uning ichidagi hujjat, sertifikatlar va imzolovchilar
 */
public class Pkcs7Info implements Iterable<Pkcs7SignerInfo> {

    /**
     * Null until setDocument is called. The converter then shows null instead of Base64.
     */
    private byte[] document;

    private final List<X509Certificate> certificates = new ArrayList<>();

    private final List<Pkcs7SignerInfo> signers = new ArrayList<>();

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    /**
     * Returns the internal list itself, so changes the caller makes to it show up in this object.
     */
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * Appends a single certificate to the end of the list.
     */
    public void addCertificates(X509Certificate certificate) {
        certificates.add(certificate);
    }

    public void add(Pkcs7SignerInfo signerInfo) {
        signers.add(signerInfo);
    }

    @Override
    public Iterator<Pkcs7SignerInfo> iterator() {
        // Iterates the signer list only; certificates are reached through getCertificates.
        return signers.iterator();
    }
}
