/*
 * Creates key pairs and builds PKCS#10 certification requests, and parses and checks existing
 * requests, all exposed as @Func plugin functions that return JSON response objects. Key material
 * is handed between calls through the inherited session manager: generate_keypair stores a pair
 * under a new id, and create_pkcs10 and create_pkcs10_from_key look up an id and branch on the
 * session type stored with it. Software key pairs and PFX or YTKS key stores are signed locally
 * through KeyUtils. An ID-card session instead erases the card applet and generates the key on the
 * card. setProvider must run before the generate and create functions, because it builds the
 * KeyUtils those paths depend on. Failures become either a JsonFailResponse with a negative code
 * or a JsonRuntimeException carrying the exception's simple class name and message.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.view.Pkcs10InfoView;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonPkcs10IDCardResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10InfoResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.util.Hex;
import uz.yt.idcard.applet.util.Reverse;
import uz.yt.idcard.pki.PKI;

/**
 * Plugin registered under the name pkcs10; provider, sessionManager, name and dateFormat used
 * below are inherited from AbstractPlugin.
 */
public class Pkcs10Plugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(Pkcs10Plugin.class.getName());

    /**
     * Null until setProvider is called, so any function that signs or generates through it needs
     * the provider set first.
     */
    private KeyUtils keyUtils;

    public Pkcs10Plugin() {
        super("pkcs10", "Плагин для генерации ключевой пары и формирования запроса на сертификат формата PKCS#10");
    }

    /**
     * Rebuilds keyUtils on every provider change, so key generation and request signing always use
     * the current provider.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        this.keyUtils = new KeyUtils(provider);
    }

    /**
     * Generates a pair with the named algorithm, parks it in a new session entry and returns that
     * entry's id, which the create_pkcs10 call then takes as its id argument.
     */
    @Func(name="generate_keypair", desc="Сгенерировать ключевую пару")
    public JsonResponse generateKeyPair(@Arg(name = "alg_name", desc = "Название алгоритма") String algName,
                                        @Arg(name = "seed", desc = "Случайные данные для инициализации генератора случайных чисел", optional = true) String seed)
    {
        byte[] seedBytes;
        // An empty seed is replaced by 1024 bytes from SecureRandom, so callers need not supply
        // entropy.
        if(seed.isEmpty()) {
            seedBytes = new byte[1024];
            SecureRandom random = new SecureRandom();
            random.nextBytes(seedBytes);
        }
        else {
            // A supplied seed is converted with the platform default charset.
            seedBytes = seed.getBytes();
        }

        try {
            KeyPair keyPair = keyUtils.generateKeyPair(seedBytes, algName);
            SessionData data = new SessionData();
            // The session is tagged KEY_PAIR under $TYPE and the pair is kept under $$KEY_PAIR,
            // which is the key createPkcs10 reads it back from.
            data.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
            data.put("$$KEY_PAIR", keyPair);
            String key = sessionManager.setSessionData(data);

            // The response echoes the new session id together with the type name just stored.
            return new JsonIdTypeResponse(key, (String)data.get("$TYPE"));
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Builds a request for the session named by id, choosing the path by the stored session type:
     * a local software pair, or a key generated on an ID card.
     */
    @Func(name="create_pkcs10", desc="Формировать запрос на сертификат формата PKCS#10")
    public JsonResponse createPkcs10(@Arg(name = "id", desc = "Идентификатор ключевой пары") String kpId,
                                     @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name,
                                     @Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой", optional = true) String cpList)
    {
        SessionData sessionData = sessionManager.getSessionData(kpId);
        SessionManager.Type type = sessionManager.getSessionDataType(kpId);

        // An unknown id yields no type and is answered with code -10 before the session data is
        // touched.
        if(type == null)
            return new JsonFailResponse(-10, "Ключевая пара по идентификатору не найдена");
        else if (type.equals(SessionManager.Type.KEY_PAIR)) {
            try {
                KeyPair keyPair = (KeyPair)sessionData.get("$$KEY_PAIR");
                PKCS10CertificationRequest pkcs10;

                // An empty cp_list produces a plain request; otherwise each comma-separated OID
                // becomes a certificate policy. For example "1.2.3, 1.2.4" splits into "1.2.3" and
                // " 1.2.4", both trimmed, and each gets a user-notice qualifier whose text is the
                // OID string itself.
                if (!cpList.isEmpty()) {
                    List<PolicyInformation> pliList = new LinkedList<>();
                    String[] oids = cpList.split(",");
                    for (String oid : oids) {
                        try {
                            pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()),
                                    new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                                            new DERSequence(new DERUTF8String(oid.trim()))))));
                        } catch (Throwable t) {
                            // One malformed OID rejects the whole call with code -2, and no
                            // request is built.
                            return new JsonFailResponse(-2, "Передан недействительный OID политики применения сертификатов");
                        }
                    }

                    Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();
                    // The policies go into a single extension marked critical (the true argument),
                    // with its value DER-encoded.
                    Extensions extensions = new Extensions(new Extension(Extension.certificatePolicies, true,
                            new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")));
                    // The extension set is carried in the PKCS#9 extensionRequest attribute, which
                    // is how a PKCS#10 request asks for extensions in the issued certificate.
                    attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
                }
                else {
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
                }

                return new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
            } catch (OperatorCreationException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        }
        else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            try {
                // One-element holder that lets the anonymous callback hand its response back,
                // since locals captured by it cannot be reassigned.
                final JsonResponse[] resp = new JsonResponse[1];
                List<String> readers = IDCardPlugin.listCardTerminals();

                String readerName;
                // A single connected reader is used directly; with none or several, the user is
                // asked to choose.
                if (readers.size() != 1)
                    readerName = chooseReader();
                else
                    readerName = readers.get(0);

                // A null reader name comes back when no reader is picked, and it is reported as a
                // cancellation (-5).
                if (readerName == null)
                    return new JsonFailResponse(-5, "Операция отменена");

                final String x500Name = subject_x500_name;
                final String policyList = cpList;

                // All card work runs inside this callback, which receives the card's ATR, its CPLC
                // (possibly null) and the applet handle.
                IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                    @Override
                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            String certSN = "";
                            String validity = "";
                            String fio = "";
                            String pinfl = "";
                            int pinTriesLeft = 0;

                            try {
                                State appletState = applet.getAppletStateInfo().getState();
                                // Only a personalized card has its existing certificate details
                                // read and needs user consent; a card in any other state goes
                                // straight to erase without prompting.
                                if (appletState == State.PERSONALIZED) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // One buffer is reused for the serial number, validity and
                                    // name files, and it is reset after each read so the contents
                                    // do not run together.
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    certSN = Hex.fromBytes(baos.toByteArray());
                                    baos.reset();

                                    applet.readFile(FileType.VALIDITY, baos);
                                    // dates[0] and dates[1] are shown as the start and end of the
                                    // validity period.
                                    Date[] dates = IDCardPlugin.parseValidity(baos.toByteArray());
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    validity = sdf.format(dates[0]) + " - " + sdf.format(dates[1]);
                                    baos.reset();

                                    applet.readFile(FileType.X500_NAME, baos);
                                    String[] keyval = X500NameUtil.split(new String(baos.toByteArray(), StandardCharsets.UTF_8));
                                    fio = X500NameUtil.get(keyval, "CN");
                                    pinfl = X500NameUtil.get(keyval,"1.2.860.3.16.1.2");
                                    baos.reset();

                                    pinTriesLeft = applet.getUserPINInfo().getTriesRemaining();
                                    // The first dialog shows the card's current holder and
                                    // certificate and asks whether to format it. Any answer other
                                    // than Yes, including closing the dialog, cancels with -5.
                                    if (JOptionPane.showConfirmDialog(null, String.format("Состояние ID-карты: ПЕРСОНАЛИЗИРОВАН\nСер.№ Сертификата: %s\nСрок действия: %s\nПИНФЛ: %s\nФ.И.О.:%s\n" +
                                            "Кол-во попыток ввода PIN-кода: %d\n\nФорматировать ID-карту ?", certSN, validity, pinfl, fio, pinTriesLeft), "Внимание", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                                        resp[0] = new JsonFailResponse(-5, "Операция отменена");
                                        return false;
                                    }

                                    // The second, stronger warning appears only while PIN tries
                                    // remain; with zero tries left, the first confirmation alone
                                    // leads to erasing.
                                    if (pinTriesLeft != 0 && JOptionPane.showConfirmDialog(null, "Будут удалены данные пользователя, его закрытый ключ и сертификаты.\nВы действительно хотите форматировать ID-карту ?", "Внимание", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                                        resp[0] = new JsonFailResponse(-5, "Операция отменена");
                                        return false;
                                    }
                                }

                                // Erasing is a challenge round-trip: Reverse.bytes is applied to
                                // the challenge in place (its return value is unused) before it is
                                // passed back to erase.
                                byte[] challenge = applet.eraseChallenge();
                                Reverse.bytes(challenge);
                                applet.erase(challenge);
                            } catch (Throwable t) {
                                // A failure while reading the state, showing the dialogs or
                                // erasing ends the command with -90 before any key generation is
                                // attempted.
                                resp[0] = new JsonFailResponse(-90, "Ощибка чтения статуса: " + t.getMessage());
                                return false;
                            }

                            // With the card erased, PKI creates the key pair on the card and signs
                            // the request there. Here the policy list is turned into attributes by
                            // PKI.makeCertificatePolicyAttributes, not by the local loop used for
                            // software keys.
                            PKI pki = new PKI(applet, provider);
                            X500Name subject = new X500Name(x500Name);
                            Map<ASN1ObjectIdentifier, ASN1Encodable> attributes = PKI.makeCertificatePolicyAttributes(policyList);
                            PKCS10CertificationRequest pkcs10 = pki.generateKeyPairMakePkcs10(subject, attributes);
                            // Besides the Base64 request, the ATR is returned in hex, and the CPLC
                            // is returned in hex when the card supplied one and as null otherwise.
                            resp[0] = new JsonPkcs10IDCardResponse(Base64.toBase64String(pkcs10.getEncoded()),
                                    org.bouncycastle.util.encoders.Hex.toHexString(atr),
                                    cplc == null ? null : org.bouncycastle.util.encoders.Hex.toHexString(cplc));
                            return true;
                        } catch (Throwable t) {
                            resp[0] = new JsonFailResponse(-90, t.getMessage());
                            return false;
                        }
                    }
                });

                // The callback's stored response is what the caller gets, whether it holds success
                // or failure.
                return resp[0];
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        }

        // Reached for any session type other than KEY_PAIR or IDCARD_EIMZO_KEY_STORE, such as a
        // key store id passed here by mistake.
        return new JsonFailResponse(-9, "Несоответствующий ключевой паре идентификатор");
    }

    /**
     * Builds a request for a key that already exists in an opened PFX or YTKS key store, reusing
     * the public key from that key's certificate.
     */
    @Func(name = "create_pkcs10_from_key", desc = "Формировать запрос на сертификат формата PKCS#10 из существующего ключа")
    public JsonResponse createPkcs10FromKey(@Arg(name = "id", desc = "Идентификато ключа") String keyId,
                                            @Arg(name = "replacement_x500_name", desc = "Имя субъекта в формате X.500 или '' если нужно получить имя из сертификата по идентификатору ключа", optional = true) String replacement_x500_name,
                                            @Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой", optional = true) String cpList)
    {
        SessionData sessionData = sessionManager.getSessionData(keyId);
        SessionManager.Type type = sessionManager.getSessionDataType(keyId);

        if(type == null)
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
        else {
            // Other session types, including plain generated pairs, are rejected with -9.
            if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
                return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");

            // The prompt shows the stored key store path; a null password means the dialog was
            // cancelled.
            String password = askKeyPassword("Пароль ключа",
                    "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
            if(password == null) {
                return new JsonFailResponse(-5, "Ввод пароля отменен");
            }

            try {
                CertificateKeyInfo cki;
                // A PFX store is reopened from its file path as PKCS12 on every call, and
                // try-with-resources closes the file. A YTKS store uses the KeyStore object
                // already kept in the session.
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream((String)sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }

                    String alias = (String)sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                }
                else {
                    cki = keyUtils.fetchKeyInfo((KeyStore)sessionData.get("$$KEY_STORE"), (String)sessionData.get("$$KEY_STORE_ALIAS"), password);
                }

                // The request pairs the certificate's public key with the store's private key, so
                // the request is signed by the key already certified.
                KeyPair keyPair = new KeyPair(cki.getCertificate().getPublicKey(), cki.getPrivateKey());
                String subject_x500_name = replacement_x500_name;
                // An empty replacement name falls back to the certificate's current subject DN,
                // which re-requests a certificate for the same subject.
                if(replacement_x500_name.isEmpty()) {
                    subject_x500_name = cki.getCertificate().getSubjectDN().getName();
                }

                PKCS10CertificationRequest pkcs10;
                // Policy handling matches createPkcs10: comma-separated, trimmed OIDs become one
                // critical certificatePolicies extension, and any bad OID returns -2.
                if (!cpList.isEmpty()) {
                    List<PolicyInformation> pliList = new LinkedList<>();
                    String[] oids = cpList.split(",");
                    for (String oid : oids) {
                        try {
                            pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()),
                                    new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                                            new DERSequence(new DERUTF8String(oid.trim())))))
                            );
                        } catch (Throwable t) {
                            return new JsonFailResponse(-2, "Передан недействительный OID политики применения сертификатов");
                        }
                    }

                    Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();
                    Extensions extensions = new Extensions(new Extension(Extension.certificatePolicies, true,
                            new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")));
                    attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
                }
                else {
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
                }

                return new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex);
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        }
    }

    /**
     * Accepts a request as PEM text, as Base64 of PEM text, or as Base64 of raw DER, and returns
     * its decoded fields plus whether its signature checks out.
     */
    @Func(name="get_pkcs10_info", desc="Получить информацию о запросе PKCS#10")
    public JsonResponse getPkcs10Info(@Arg(name = "pkcs10", desc = "Сертификат в кодировке BASE64 или PEM") String pkcs10) {

        try {
            // The three decodings are tried in order, and any throwable moves on to the next one.
            JcaPKCS10CertificationRequest pkcs10req = null;
            try {
                PEMParser pp = new PEMParser(new StringReader(pkcs10));
                PKCS10CertificationRequest cr = (PKCS10CertificationRequest) pp.readObject();
                pkcs10req = new JcaPKCS10CertificationRequest(cr);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 AND PEM");
                try {
                    // Second attempt: the input is Base64 of a PEM block, decoded to text with the
                    // platform default charset and parsed again.
                    PEMParser pp = new PEMParser(new StringReader(new String(Base64.decode(pkcs10))));
                    PKCS10CertificationRequest cr = (PKCS10CertificationRequest) pp.readObject();
                    pkcs10req = new JcaPKCS10CertificationRequest(cr);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 ONLY");
                    try {
                        // Last attempt: the input is treated as Base64 of the DER request itself.
                        pkcs10req = new JcaPKCS10CertificationRequest(Base64.decode(pkcs10));
                    } catch (Throwable t1) {
                        LOG.log(Level.WARNING, "UNABLE TO DECODE");
                        // Only when all three decodings fail is the input rejected with -2.
                        return new JsonFailResponse(-2, "Не удалось открыть запрос PKCS#10, требуется передать запрос в формате PEM или BASE64");
                    }
                }
            }

            // Dates in the view are formatted with the plugin's inherited dateFormat pattern.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            Pkcs10InfoView view = mvc.get(pkcs10req);

            // The verifier is built from the public key inside the request, so a valid signature
            // shows only that the request was signed by the matching private key.
            ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder().setProvider(provider).build(
                    pkcs10req.getPublicKey());

            // verified is set only on success; on a failed check the view keeps whatever value the
            // converter gave it.
            if(pkcs10req.isSignatureValid(verifierProvider))
                view.setVerified(true);

            // The request is re-encoded as Base64 DER whatever form it arrived in, giving callers
            // one normalized encoding.
            return new JsonPkcs10InfoResponse(view, Base64.toBase64String(pkcs10req.getEncoded()));
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            // Only the exception message is logged here, not the stack trace.
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

}
