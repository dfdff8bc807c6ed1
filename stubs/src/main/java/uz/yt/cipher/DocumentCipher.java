/*
 * Stand-in for the maker's uz.yt.cipher library (not available): GOST 28147-89 document encryption.
 * The maker's container format is unknown; this one is DER:
 * SEQUENCE { sender Certificate, receiver Certificate, keyExchange UTF8String, certificateStore SEQUENCE OF Certificate,
 *            engine UTF8String, mode UTF8String, iv OCTET STRING, encryptedData OCTET STRING }
 */
package uz.yt.cipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.crypto.StreamCipher;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;

public class DocumentCipher {

    private final Provider provider;

    public DocumentCipher(Provider provider) {
        this.provider = provider;
    }

    public byte[] encrypt(Content content, Participants participants, CipherInfo cipherInfo, byte[] key)
            throws IOException, CertificateException {
        StreamModeInfo smi = cipherInfo.getStreamModeInfo();
        byte[] data = process(cipherInfo, key, content.getData(), true);
        ASN1EncodableVector store = new ASN1EncodableVector();
        for (X509Certificate c : participants.getCertificateStore()) {
            store.add(ASN1Primitive.fromByteArray(c.getEncoded()));
        }
        return new DERSequence(new ASN1Encodable[]{
                ASN1Primitive.fromByteArray(participants.getSender().getEncoded()),
                ASN1Primitive.fromByteArray(participants.getReceiver().getEncoded()),
                new DERUTF8String(participants.getKeyExchange().name()),
                new DERSequence(store),
                new DERUTF8String(cipherInfo.getEngine().name()),
                new DERUTF8String(smi.getMode().name()),
                new DEROctetString(smi.getIv()),
                new DEROctetString(data)
        }).getEncoded(ASN1Encoding.DER);
    }

    public EncryptedDocument read(byte[] encrypted) throws IOException, CertificateException {
        ASN1Sequence seq = ASN1Sequence.getInstance(encrypted);
        List<X509Certificate> store = new LinkedList<X509Certificate>();
        for (ASN1Encodable c : ASN1Sequence.getInstance(seq.getObjectAt(3))) {
            store.add(certificate(c));
        }
        Participants participants = new Participants(certificate(seq.getObjectAt(0)), certificate(seq.getObjectAt(1)),
                KeyExchange.valueOf(string(seq.getObjectAt(2))), store);
        CipherInfo cipherInfo = new CipherInfo(CipherEngine.valueOf(string(seq.getObjectAt(4))),
                new StreamModeInfo(Mode.valueOf(string(seq.getObjectAt(5))), ASN1OctetString.getInstance(seq.getObjectAt(6)).getOctets()));
        return new EncryptedDocument(participants, cipherInfo, ASN1OctetString.getInstance(seq.getObjectAt(7)).getOctets());
    }

    public byte[] decrypt(byte[] key, EncryptedDocument document) {
        return process(document.cipherInfo, key, document.encryptedData, false);
    }

    private static byte[] process(CipherInfo cipherInfo, byte[] key, byte[] in, boolean forEncryption) {
        StreamCipher cipher = CipherUtil.createStreamCipher(cipherInfo.getEngine(), cipherInfo.getStreamModeInfo().getMode(),
                key, cipherInfo.getStreamModeInfo().getIv(), forEncryption);
        byte[] out = new byte[in.length];
        cipher.processBytes(in, 0, in.length, out, 0);
        return out;
    }

    private X509Certificate certificate(ASN1Encodable der) throws IOException, CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                .generateCertificate(new ByteArrayInputStream(der.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
    }

    private static String string(ASN1Encodable der) {
        return ASN1UTF8String.getInstance(der).getString();
    }
}
