/*
 * Adds a timestamp token as an unsigned attribute to the matching signers of a CMS signed-data
 * structure and returns the re-encoded structure. Both inputs are parsed first. The signer list is
 * then rebuilt in its original order, and each signer whose identifier serial equals the given
 * number is replaced by a copy carrying the token. If no signer matches, SignerNotFoundException
 * is thrown and nothing is returned.
 */
package uz.yt.cams.us.common.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;

/**
 * PKCS7 hujjatdagi imzolovchiga vaqt tamg'asini (imzosiz atribut id-aa-signatureTimeStampToken) biriktiradi
 */
public class TimeStamper {

    protected Provider provider;

    public TimeStamper(Provider provider) {
        this.provider = provider;
    }

    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger signerSerialNumber, byte[] timeStampToken)
            throws CMSException, CertificateEncodingException, IOException, NoSuchAlgorithmException, SignerNotFoundException, TSPException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        // The token is parsed before any signer is looked at, so a malformed token fails before
        // any matching is attempted.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(timeStampToken));

        boolean found = false;
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            // Matching uses the serial alone, not the issuer, so every signer with that serial
            // receives the token. A signer identified without a serial gives null here, which
            // never equals the number, so that signer is kept unchanged.
            if (signerSerialNumber.equals(signer.getSID().getSerialNumber())) {
                AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
                if (unsignedAttributes == null) {
                    // A signer with no unsigned attributes starts from an empty table.
                    unsignedAttributes = new AttributeTable(new ASN1EncodableVector());
                }
                signer = SignerInformation.replaceUnsignedAttributes(signer,
                        unsignedAttributes.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure()));
                found = true;
            }
            // Every signer, changed or not, is added, so the output keeps the same number and
            // order of signers.
            signers.add(signer);
        }
        if (!found) {
            // The message gives the serial in hexadecimal, for example 255 becomes "ff".
            throw new SignerNotFoundException(signerSerialNumber.toString(16));
        }
        // replaceSigners keeps the content and certificates of the original and swaps only the
        // signer infos.
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers)).getEncoded();
    }
}
