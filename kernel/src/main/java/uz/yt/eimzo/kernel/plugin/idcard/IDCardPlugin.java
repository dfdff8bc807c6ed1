/*
 * Exposes ID-card operations to a JSON-based plugin caller: listing card readers, personalizing a
 * card with a certificate chain and PIN, reading an encrypted signed CPLC, and keeping a
 * short-lived in-memory PIN cache. All card access goes through runCardCommand. It takes a static
 * lock without waiting, connects to the named reader, reads the CPLC and selects the applet, then
 * passes the ATR, CPLC and applet to a Callback before deselecting and disconnecting. Reader
 * listing and card sessions use either the default PC/SC factory or the JNA provider, depending on
 * the static flag fixWin8IssueEnabled, which initFixWin8Issue sets. Plugin methods collect
 * callback results in a one-element array; if it is still null afterwards, no reader matched.
 */
package uz.yt.eimzo.kernel.plugin.idcard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonEncryptedSignedCPLC;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonListReadersResponse;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonSuccessfulIDCardResponse;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.pki.PKI;

public class IDCardPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(IDCardPlugin.class.getName());

    /**
     * Fourteen digits per date. personalize packs two such strings as hex into 7 bytes each, for
     * 14 bytes in total, and parseValidity reverses that packing.
     */
    public static final String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Shared by listCardTerminals and runCardCommand. Both use tryLock, so a second concurrent
     * caller gets "Smartcard is busy" at once instead of waiting.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Hex-encodes the bytes back into digit text. Bytes 0 to 6 become notBefore and bytes 7 to 13
     * become notAfter, read in the default time zone. Input shorter than 14 bytes makes substring
     * throw StringIndexOutOfBoundsException, and bytes that are not decimal digit pairs give a
     * ParseException.
     */
    public static Date[] parseValidity(byte[] data) throws ParseException {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, unshared.
        SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
        // bytes hold the date digits, so their hex form is the date text
        String s = Hex.toHexString(data);
        // parse string to date
        return new Date[]{dateFormat.parse(s.substring(0, 14)), dateFormat.parse(s.substring(14, 28))};
    }

    /**
     * Runs while the lock is held and the card is connected. Its return value becomes the result
     * of runCardCommand, and cplc is null when the card answered neither GET DATA variant.
     */
    public interface Callback {
        boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception;
    }

    /**
     * Pairs a cached PIN with the moment it was stored. saveDate is fixed at construction and
     * drives the expiry check in getSavedPINCode.
     */
    private static class PINDate {
        private final Date saveDate = new Date();
        private final String pinCode;

        public PINDate(String pinCode) {
            this.pinCode = pinCode;
        }
    }

    /**
     * Keyed by the certificate serial string that callers pass in. It is a plain static HashMap
     * with no synchronization, and stale entries are dropped only when looked up.
     */
    private static Map<String, PINDate> SAVED_PINCODES = new HashMap<String, PINDate>();

    /**
     * When true, listing and card sessions go through the JNA PC/SC provider instead of
     * TerminalFactory.getDefault(). initFixWin8Issue can only set it to true.
     */
    public static boolean fixWin8IssueEnabled = false;

    public IDCardPlugin() {
        super("idcard", "Плагин для работы с ID-card E-IMZO");
    }

    @Func(name = "list_readers", desc = "Получить список считывателей")
    public JsonResponse listReaders() {
        // Any failure, including a busy lock, is logged and returned as a JsonRuntimeException
        // carrying the exception's simple class name and message.
        try {
            return new JsonListReadersResponse(listCardTerminals());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Returns one fixed placeholder entry whose validity runs from now to 17 days ahead. It never
     * reads a card.
     */
    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя (заглушка)")
    public JsonResponse listAllCertificates() {
        List<KeyInfo> keys = new LinkedList<KeyInfo>();
        Date now = new Date();
        // 1000*60*60*24*17 = 1,468,800,000 ms. Casting each factor to long keeps the product in 64
        // bits, so a larger day count would not wrap past the int range.
        Date then = new Date(now.getTime() + (long)1000 * (long)60 * (long)60 * (long)24 * (long)17);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        keys.add(new KeyInfo("/USB/", "", "IDCARD", "cn=idcard idcard idcard,name=idcard,surname=idcard,1.2.860.3" +
                ".16.1.2=00000000000000,serialnumber=00000000,validfrom=" + sdf.format(now) + ",validto=" + sdf.format
                (then) + ""));
        return new JsonListPfxCertificatesResponse(keys);
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное " +
            "время (заглушка)")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk, @Arg(name = "path", desc = "Путь",
            optional = true) String path, @Arg(name = "name", desc = "Имя файла без расширения") String name,

                                @Arg(name = "alias", desc = "Алиас ключа") String alias) {
        // Ignores all four arguments and answers with the fixed id "idcard" plus the session
        // manager's data type for that id.
        return new JsonIdTypeResponse("idcard", sessionManager.getSessionDataType("idcard").name());
    }

    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей (заглушка)")
    public JsonResponse verifyPassword(@Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {
        // Ignores pfxId and always reports success, since the card itself checks the PIN.
        return new JsonSuccessfulResponse();
    }

    @Func(name = "personalize", desc = "Персонализировать ID-карту записав новые сертификаты и установив PIN-код")
    public JsonResponse personalize(@Arg(name = "pincode", desc = "PIN-код") String pincode,
                                    @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке " +
                                            "BASE64") String subject_certificate_64,
                                    @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в " +
                                            "кодировке BASE64") String ca_certificate_64,
                                    @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64")
                                    String root_certificate_64) {
        // Rejects the PIN with code -60 before any reader is touched. For example, "1234" passes,
        // while "12a4", "" and "123456789" fail.
        if (!validPINCode(pincode.toCharArray(), 8)) {
            return new JsonFailResponse(-60, "PIN-код ID-карты должен состоять из цифр длинной от 1 до 8 " +
                    "(включительно)");
        }

        try {
            final JsonResponse[] resp = new JsonResponse[1];

            // Exactly one reader is used directly. With zero or several, chooseReader decides, and
            // a null answer maps to the -5 cancel response.
            List<String> readers = listCardTerminals();
            String readerName;
            if (readers.size() != 1) {
                readerName = chooseReader();
            } else {
                readerName = readers.get(0);
            }

            if (readerName == null) {
                return new JsonFailResponse(-5, "Операция отменена");
            }

            // All three certificates are decoded and the chain checked before anything is written.
            // Subject must be signed by the CA, the CA by the root, and the root by itself. Any
            // failure throws, is caught at the outer handler, and leaves the card unwritten.
            X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            SimpleDateFormat sdf = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
            // notBefore and notAfter become 28 digits, which hex-decode into the 14-byte layout
            // that parseValidity reads back.
            final byte[] validityRaw = Hex.decode(sdf.format(subjectCert.getNotBefore()) + sdf.format(subjectCert
                    .getNotAfter()));

            // BigInteger.toByteArray gives big-endian two's complement bytes, so a serial with its
            // top bit set gains a leading zero byte.
            final byte[] serialNumberRaw = subjectCert.getSerialNumber().toByteArray();
            final byte[] X500NameRaw = subjectCert.getSubjectDN().getName().getBytes(StandardCharsets.UTF_8);

            final String pinCode = pincode;

            // The writes run inside the locked session. The callback's outcome reaches the caller
            // only through resp[0].
            runCardCommand(readerName, new Callback() {
                @Override
                public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                    try {
                        // Certificates go first and metadata next, with personalize last. A failed
                        // write therefore stops before the PIN is set.
                        applet.writeFile(FileType.ROOT_CERTIFICATE, rootCert.getEncoded());
                        applet.writeFile(FileType.CA_CERTIFICATE, caCert.getEncoded());
                        applet.writeFile(FileType.USER_CERTIFICATE, subjectCert.getEncoded());

                        applet.writeFile(FileType.VALIDITY, validityRaw);
                        applet.writeFile(FileType.SERIAL_NUMBER, serialNumberRaw);
                        applet.writeFile(FileType.X500_NAME, X500NameRaw);

                        applet.personalize(pinCode);

                        resp[0] = new JsonSuccessfulIDCardResponse(Hex.toHexString(atr), cplc == null ? null : Hex.toHexString(cplc));

                        return true;
                    } catch (Throwable t) {
                        resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() +
                                DebugUtils.atMessage());
                        return false;
                    }
                }
            });

            // resp[0] stays null only when the callback never ran, meaning no terminal name
            // matched, and that becomes the -2 response.
            if (resp[0] == null) {
                return new JsonFailResponse(-2, "Считыватель ID-карты не найден");
            }
            return resp[0];
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "get_encrypted_signed_cplc", desc = "Получить зашифрованный и подписанный заводской номер USB-токена")
    public JsonResponse getEncryptedSignedCPLC(@Arg(name = "nonce", desc = "Значение NONCE") String nonceText) {
        try {
            // Uses the platform default charset. The nonce is always 16 bytes: shorter text is
            // zero-padded (for example, "abc" gives 3 bytes then 13 zeros) and longer text is cut
            // to its first 16 bytes.
            byte[] nt = nonceText.getBytes();
            final byte[] nonce = new byte[16];
            System.arraycopy(nt, 0, nonce, 0, nonce.length < nt.length ? nonce.length : nt.length);

            final JsonResponse[] resp = new JsonResponse[1];

            List<String> readers = listCardTerminals();
            String readerName;
            // Unlike personalize, a missing or ambiguous reader is resolved through getReaderName
            // rather than chooseReader.
            if (readers.size() == 1) {
                readerName = readers.get(0);
            } else {
                readerName = getReaderName();
            }

            if (readerName == null) {
                return new JsonFailResponse(-5, "Операция отменена");
            }

            runCardCommand(readerName, new Callback() {
                @Override
                public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException,
                        ISO7816Exception {
                    // Not caught inside the callback, so a card error propagates out of
                    // runCardCommand to the outer handler and resp[0] stays unset.
                    byte[] escplc = applet.getEncryptedSignedCPLC(nonce);
                    resp[0] = new JsonEncryptedSignedCPLC(Hex.toHexString(escplc));
                    return true;
                }
            });

            if (resp[0] == null) {
                return new JsonFailResponse(-2, "Считыватель ID-карты не найден");
            }
            return resp[0];
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "clear_saved_pin_codes", desc = "Стереть сохраненые PIN-коды")
    public JsonResponse clearPINCodes() {
        clearSavedPINCodes();
        return new JsonSuccessfulResponse();
    }

    /**
     * Every character must be an ASCII digit and the length must be from 1 to size. An empty array
     * passes the loop but fails the length test.
     */
    public static boolean validPINCode(char[] password, int size) {
        for (char c : password) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return password.length <= size && password.length > 0;
    }

    private static void listCardTerminalsJnaSmartcardio(List<String> readers) throws NoSuchAlgorithmException,
            NoSuchProviderException, CardException {
        // Registers the JNA provider once. Later calls find it by name and skip adding a second
        // instance.
        if (Security.getProvider("JNA2PCSC") == null) {
            Security.addProvider(new Smartcardio());
        }
        final TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        final CardTerminals cts = tf.terminals();
        final List<CardTerminal> ctList = cts.list();

        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    private static void listCardTerminalsDefault(List<String> readers) throws CardException {
        final TerminalFactory tf = TerminalFactory.getDefault();
        final CardTerminals cts = tf.terminals();
        final List<CardTerminal> ctList = cts.list();

        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    /**
     * On success, the result holds the reader names in the order the factory lists them.
     */
    public static List<String> listCardTerminals() throws CardException {
        if (lock.tryLock()) {
            try {
                List<String> readers = new LinkedList<String>();
                try {
                    if (fixWin8IssueEnabled) {
                        readers.clear();
                        listCardTerminalsJnaSmartcardio(readers);
                    } else {
                        readers.clear();
                        listCardTerminalsDefault(readers);
                    }
                    return readers;
                } catch (Throwable t) {
                    // A listing failure with exactly this message is treated as "no readers" and
                    // yields the empty list. Any other failure is wrapped in a CardException.
                    if ("list() failed".equals(t.getMessage())) {
                        return readers; // no readers
                    }
                    throw new CardException(t.getMessage(), t);
                }
            } finally {
                lock.unlock();
            }
        } else {
            throw new CardException("Smartcard is busy");
        }
    }

    private static boolean runCardCommandJnaSmartcardio(String readerName, Callback callback, AtomicBoolean found)
            throws
            NoSuchAlgorithmException, CardException, ISO7816Exception,
            NoSuchProviderException {
        // The array holds the callback result. It stays false when no terminal has the requested
        // name.
        final boolean[] flag = {false};
        if (Security.getProvider("JNA2PCSC") == null) {
            Security.addProvider(new Smartcardio());
        }
        final TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        final CardTerminals cts = tf.terminals();
        final List<CardTerminal> ctList = cts.list();

        // Names are compared exactly, and only the first matching terminal is used.
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                // Only the T=1 protocol is requested, so a card or reader that cannot use it fails
                // here with a CardException.
                Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
                    final CardChannel channel = card.getBasicChannel();

                    // Read CPLC
                    byte[] cplc = readCPLC(channel);

                    EImzoAppletFactory eiaf = new EImzoAppletFactory();
                    EImzoApplet applet = eiaf.get(channel);

                    // The deselect in finally runs even if the callback throws. The outer finally
                    // then disconnects with a card reset.
                    try {
                        flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
                    } finally {
                        eiaf.deselect(channel);
                    }
                } finally {
                    card.disconnect(true);
                }

                return flag[0];
            }
        }
        return flag[0];
    }

    private static boolean runCardCommandDefault(String readerName, Callback callback, AtomicBoolean found)
            throws
            CardException, ISO7816Exception {
        final boolean[] flag = {false};

        final TerminalFactory tf = TerminalFactory.getDefault();
        final CardTerminals cts = tf.terminals();
        final List<CardTerminal> ctList = cts.list();

        // Same session sequence as the JNA variant, but through TerminalFactory.getDefault().
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
                    final CardChannel channel = card.getBasicChannel();

                    // Read CPLC
                    byte[] cplc = readCPLC(channel);

                    EImzoAppletFactory eiaf = new EImzoAppletFactory();
                    EImzoApplet applet = eiaf.get(channel);

                    try {
                        flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
                    } finally {
                        eiaf.deselect(channel);
                    }
                } finally {
                    card.disconnect(true);
                }

                return flag[0];
            }
        }
        return flag[0];
    }

    private static byte[] readCPLC(final CardChannel channel) throws CardException {
        // ISO 7816 SELECT by name with an empty AID, which selects the card's default application.
        // Its response is ignored; only the following GET DATA result matters.
        CommandAPDU command = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, new byte[]{});
        channel.transmit(command);

        // GET DATA for tag 9F7F, tried first with class byte 80 and then with class byte 00. If
        // neither returns 9000, the method returns null.
        CommandAPDU getDataCommand = new CommandAPDU(0x80, 0xCA, 0x9F, 0x7F, new byte[]{});
        ResponseAPDU response = channel.transmit(getDataCommand);

        // Both sides are cast to short the same way, so 0x9000 still compares equal after the sign
        // change.
        if ((short) response.getSW() != (short) 0x9000) {
            getDataCommand = new CommandAPDU(0x00, 0xCA, 0x9F, 0x7F);
            response = channel.transmit(getDataCommand);

            if ((short) response.getSW() != (short) 0x9000) {
                return null;
            }
        }

        byte[] cplc = response.getData();
        // When the data starts with the 9F 7F tag, the tag and its single length byte are skipped.
        // For example, 9F 7F 2A followed by 42 bytes leaves those 42 bytes.
        if (cplc[0] == (byte) 0x9f && cplc[1] == (byte) 0x7f) {
            cplc = Arrays.copyOfRange(cplc, 3, cplc.length);
        }

        return cplc;
    }

    /**
     * A null reader name returns false without touching hardware. The result is the callback's
     * return value, or false if no terminal matched.
     */
    public static boolean runCardCommand(String readerName, Callback callback) throws CardException, ISO7816Exception {
        if (lock.tryLock()) {
            try {
                final boolean[] flag = {false};

                if (readerName == null) {
                    return flag[0];
                }

                final AtomicBoolean found = new AtomicBoolean(false);
                if (fixWin8IssueEnabled) {
                    try {
                        flag[0] = runCardCommandJnaSmartcardio(readerName, callback, found);
                    } catch (Throwable t) {
                        // On the JNA path every failure, including ISO7816Exception, reaches the
                        // caller as a CardException. The default path passes ISO7816Exception
                        // through unchanged.
                        throw new CardException(t.getMessage(), t);
                    }

                    return flag[0];
                } else {
                    flag[0] = runCardCommandDefault(readerName, callback, found);
                    return flag[0];
                }
            } finally {
                lock.unlock();
            }
        } else {
            throw new CardException("Smartcard is busy");
        }
    }

    /**
     * Expects an applet already selected inside a card session, so it is meant to be called from a
     * Callback. It signs the Base64-decoded data, reads the user certificate back from the card,
     * and re-verifies the PKCS#7 attached or detached to extract the raw signature value.
     */
    public static JsonCreatePkcs7Response createPkcs7(Provider provider, EImzoApplet applet, String data_64,
                                                      boolean attached) throws CardException, ISO7816Exception,
            DataParseException, IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException
            , CMSException {
        PKI pki = new PKI(applet, provider);

        byte[] data = Base64.decode(data_64);

        byte[] pkcs7 = pki.createPkcs7(data, attached);

        byte[] userCertBytes = pki.readFile(FileType.USER_CERTIFICATE);

        X509CertificateHolder userCertHolder = new X509CertificateHolder(userCertBytes);
        X509Certificate signerCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate
                (userCertHolder);

        DocumentVerifier verifier = new DocumentVerifier(provider, null);

        Pkcs7Info info;
        if (attached) {
            info = verifier.verifyPkcs7Attached(new Context(), pkcs7);
        } else {
            info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);
        }

        byte[] signature = null;
        // Matches signer entries against the card certificate by serial number. If several match,
        // the last one supplies the signature.
        for (Pkcs7SignerInfo signerInfo : info) {
            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                signature = signerInfo.getSignature();
            }
        }

        return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber()
                .toString(16), Hex.toHexString(signature));
    }

    /**
     * Entries live six hours from when they were saved. For example, a PIN saved at 10:00 is still
     * returned at exactly 16:00, since after is strict, but at 16:01 the cutoff is 10:01, so the
     * entry is removed and null is returned.
     */
    public static String getSavedPINCode(String certSN) {
        PINDate pd = SAVED_PINCODES.get(certSN);
        if (pd == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR_OF_DAY, -6);

        if (cal.getTime().after(pd.saveDate)) {
            SAVED_PINCODES.remove(certSN);
            return null;
        }

        return pd.pinCode;
    }

    /**
     * Replaces any earlier PIN for the same serial and restarts its six-hour window.
     */
    public static void savePINCode(String certSN, String pinCode) {
        SAVED_PINCODES.put(certSN, new PINDate(pinCode));
    }

    public static void clearSavedPINCodes() {
        SAVED_PINCODES.clear();
    }

    public static void initFixWin8Issue() {
        final String os = System.getProperty("os.name");
        final String version = System.getProperty("os.version");

        LOG.log(Level.INFO, "OS: {0}", os);
        LOG.log(Level.INFO, "OS version: {0}", version);

        // Matches any os.name containing "win" in any case. The version must be exactly
        // "major.minor": for example, "6.1" leaves the flag off, "6.2" and "10.0" turn it on, and
        // a three-part version such as "6.3.9600" leaves it unchanged.
        if (os.toLowerCase().indexOf("win") >= 0) {
            String[] mmv = version.split("\\.");
            if (mmv.length == 2) {
                try {
                    int major = Integer.parseInt(mmv[0]);
                    int minor = Integer.parseInt(mmv[1]);
                    if (major > 6) {
                        fixWin8IssueEnabled = true;
                    } else if (major == 6 && minor >= 2) {
                        fixWin8IssueEnabled = true;
                    }
                } catch (NumberFormatException nfe) {
                    // non-numeric version: leave the fix disabled
                }
            }
        }

        LOG.log(Level.INFO, "fix win8 smartcard list issue enabled: {0}", fixWin8IssueEnabled);
    }
}
