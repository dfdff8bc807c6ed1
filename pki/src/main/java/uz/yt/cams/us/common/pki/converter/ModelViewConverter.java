/*
 * Turns certificates, PKCS#7 data, PKCS#10 requests and timestamp details into view objects made
 * of strings, booleans and lists. Every private helper maps null to null, so an absent field
 * becomes null in the view instead of throwing. BigInteger serials become lowercase hex without
 * leading zeros, for example 255 becomes "ff". Byte arrays keep two digits per byte, for example
 * {0x0A} becomes "0a". All dates go through the one SimpleDateFormat given to the constructor, and
 * since SimpleDateFormat is not thread-safe, threads sharing a converter share that formatter.
 */
package uz.yt.cams.us.common.pki.converter;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.dto.TimeStampBasicInfo;
import uz.yt.cams.us.common.pki.view.CertificateView;
import uz.yt.cams.us.common.pki.view.Pkcs10InfoView;
import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.cams.us.common.pki.view.TimeStampBasicInfoView;

/**
 * Modellarni JSON uchun ko'rinishlarga aylantiradi: sanalar berilgan formatda, seriya raqamlari hex ko'rinishida
 */
public class ModelViewConverter {

    private final SimpleDateFormat df;

    public ModelViewConverter(SimpleDateFormat df) {
        this.df = df;
    }

    /**
     * Null is allowed because a signer's certificate and trusted certificate are passed straight
     * in and may be absent.
     */
    public CertificateView get(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        return new CertificateView(hex(certificate.getSerialNumber()), certificate.getSubjectDN().getName(),
                certificate.getIssuerDN().getName(), format(certificate.getNotBefore()), format(certificate.getNotAfter()),
                certificate.getPublicKey().getAlgorithm(), certificate.getSigAlgName());
    }

    public Pkcs7InfoView get(Pkcs7Info info) {
        List<Pkcs7InfoView.SignerView> signers = new ArrayList<>();
        // Pkcs7Info is iterable, so this walks its signers in the order they were added.
        for (Pkcs7SignerInfo signer : info) {
            signers.add(new Pkcs7InfoView.SignerView(hex(signer.getSignerId().getSerialNumber()),
                    string(signer.getSignerId().getIssuer()), format(signer.getSigningTime()), hex(signer.getSignature()),
                    hex(signer.getDigest()), signer.isVerified(), signer.isCertificateVerified(), get(signer.getCertificate()),
                    get(signer.getTrustedCertificate()), signer.getPolicyIdentifiers(), message(signer.getException())));
        }
        // The embedded document becomes Base64, or null when there is none. The certificate list
        // is turned into an array so that the private array overload is chosen.
        return new Pkcs7InfoView(info.getDocument() == null ? null : Base64.toBase64String(info.getDocument()),
                get(info.getCertificates().toArray(new X509Certificate[0])), signers);
    }

    public Pkcs10InfoView get(JcaPKCS10CertificationRequest request) {
        // Each algorithm is given as its dotted object identifier, not as a name.
        return new Pkcs10InfoView(request.getSubject().toString(),
                request.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId(),
                request.getSignatureAlgorithm().getAlgorithm().getId());
    }

    public TimeStampBasicInfoView get(TimeStampBasicInfo info) {
        // The hash algorithm and the signer id are checked for null first because their members
        // are read. Every other field goes through a null-tolerant helper.
        return new TimeStampBasicInfoView(format(info.getTime()), hex(info.getSerialNumber()), info.getTsa(),
                string(info.getTsaPolicy()), info.getHashAlgorithm() == null ? null : string(info.getHashAlgorithm().getAlgorithm()),
                string(info.getMessageImprintAlgOID()), hex(info.getMessageImprintDigest()),
                info.getSignerId() == null ? null : hex(info.getSignerId().getSerialNumber()),
                info.getSignerId() == null ? null : string(info.getSignerId().getIssuer()),
                get(info.getCertificates().toArray(new X509Certificate[0])), info.isVerified(), message(info.getException()));
    }

    private List<CertificateView> get(X509Certificate[] certificates) {
        // A null array gives null rather than an empty list, and null elements become null
        // entries.
        if (certificates == null) {
            return null;
        }
        List<CertificateView> views = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            views.add(get(certificate));
        }
        return views;
    }

    private String format(Date date) {
        return date == null ? null : df.format(date);
    }

    private static String hex(BigInteger number) {
        return number == null ? null : number.toString(16);
    }

    private static String hex(byte[] bytes) {
        return bytes == null ? null : Hex.toHexString(bytes);
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Gives the class's simple name and the message, for example "IOException: bad data". A null
     * message shows as "IOException: null".
     */
    private static String message(Exception e) {
        return e == null ? null : e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
