/*
 * Exposes PKCS#7/CMS operations as plugin functions, declared with @Func and @Arg: creating a
 * signed document, adding a signature to an existing one, reading signer details, and attaching a
 * timestamp token. Signing calls take a session id and look up both its data and its type in the
 * inherited sessionManager, then branch on the type. Key material comes either from a
 * password-protected key store held in session data or in a file, or from an ID card applet
 * unlocked by PIN. Each signing call builds a DocumentSigner, then re-parses its own output with
 * DocumentVerifier to pull out the raw signature whose signer serial matches the signing
 * certificate. Failures come back as JsonResponse objects rather than exceptions, with negative
 * codes for a missing id (-10), a wrong type (-9), a missing trust provider (-2) or a cancelled
 * prompt (-5).
 */
package uz.yt.eimzo.kernel.plugin.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.TimeStamper;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonGetPkcs7InfoResponse;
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
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

/**
 * The only instance state is the provider-bound helpers built in setProvider; anything else a call
 * needs comes from session data looked up by the id it is given.
 */
public class Pkcs7Plugin extends AbstractPlugin {

    private final static Logger LOG = Logger.getLogger(Pkcs7Plugin.class.getName());

    /**
     * Null until setProvider runs; the three key-store signing paths read keys through it.
     */
    private KeyUtils keyUtils;
    /**
     * Null until setProvider runs; only attachTimeStampTokenPkcs7 uses it.
     */
    private TimeStamper timeStamper;

    public Pkcs7Plugin() {
        // Registers the plugin under the name "pkcs7" with a human-readable description.
        super("pkcs7", "Плагин для работы с форматом PKCS#7/CMS");
    }

    @Override
    public void setProvider(Provider provider) {
        // The superclass call comes first so that the inherited provider field, which later signer
        // and verifier constructors read, holds the same provider the helpers below are built
        // from.
        super.setProvider(provider);
        // Both helpers are rebuilt on every call, so a later setProvider replaces them, and
        // signing, key fetching and timestamping all stay on one provider.
        keyUtils = new KeyUtils(provider);
        timeStamper = new TimeStamper(provider);
    }

    /**
     * On success returns the Base64 CMS document, the signer certificate serial in hex, and the
     * hex signature value taken back out of that document. The key-store and ID card branches
     * differ in how the key is unlocked, but both end up writing their result into a one-slot
     * array read after the dialog closes.
     */
    @Func(name="create_pkcs7", desc="Создать PKCS#7/CMS документ подписав ключем задаваемым идентификатором")
    public JsonResponse createPkcs7(
            @Arg(
                    name="data_64",
                    desc="Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)"
            ) final String data_64,
            @Arg(
                    name="id",
                    desc="Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)"
            ) final String id,
            @Arg(
                    name="detached",
                    desc="Возможные значения: 'yes' - будет создан PKCS#7/CMS документ без вложения исходных данных, " +
                            "'no' или '' - будет создан PKCS#7/CMS документ с вложением исходных данных",
                    optional=true
            ) final String detached
    ) {
        // Data and type are fetched separately with the same id; a null type is the only sign the
        // id is unknown, so it is checked before sessionData is used.
        final SessionData sessionData = sessionManager.getSessionData(id);
        final SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
        // Only the exact, case-sensitive string "yes" yields a detached document. "no", "", or
        // even "YES" all give attached == true, so the data is embedded.
        final boolean attached = !detached.equals("yes");

        if(type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {

            try {
                // A one-element array lets the anonymous handler below pass its response back out,
                // because locals captured by the inner class must be final.
                final JsonResponse[] resp = new JsonResponse[1];

                // The handler is called with the entered password. It returns false after showing
                // a wrong-password warning, and true once resp[0] holds either a result or an
                // error response.
                final String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                    @Override
                    public boolean handle(String password) {
                        try {
                            // Decoding happens inside the handler, so it is repeated on each
                            // password attempt, and malformed Base64 lands in the catch blocks
                            // below rather than failing before the prompt.
                            byte[] data = Base64.decode(data_64);

                            final CertificateKeyInfo cki;
                            try {
                                // For PFX, a fresh PKCS12 store is loaded from the stored file
                                // path on every attempt, because the entered password is needed to
                                // open the file. The YTKS branch instead reuses the KeyStore
                                // object already kept in session data and only needs the password
                                // for the key itself.
                                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                    // try-with-resources closes the file stream even when load
                                    // throws on a wrong password.
                                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                        keyStore.load(fis, password.toCharArray());
                                    }

                                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                } else {
                                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                }
                            } catch (IOException e) {
                                // Only an IOException with exactly this message counts as a bad
                                // password and leads to a warning. Any other IOException is
                                // rethrown into the catch further down, which expires the stored
                                // password and returns an error.
                                if (e.getMessage().equals("keystore password was incorrect")) {
                                    JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                } else {
                                    throw e;
                                }
                            } catch (UnrecoverableKeyException e) {
                                JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                return false;
                            }

                            X509Certificate signerCertificate = cki.getCertificate();
                            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());

                            // The attached flag decides whether the decoded data is embedded in
                            // the CMS structure or left out.
                            byte[] pkcs7 = signer.getPkcs7(data, attached);

                            // The new document is parsed back only to read its signer infos. Null
                            // is passed where the info functions may pass a trusted-certificate
                            // provider.
                            DocumentVerifier verifier = new DocumentVerifier(provider, null);
                            Pkcs7Info info;
                            // A detached document carries no content, so verification must be
                            // given the original data as well.
                            if(attached) {
                                info = verifier.verifyPkcs7Attached(new Context(), pkcs7);
                            } else {
                                info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);
                            }

                            // Matching is by certificate serial number only. The loop does not
                            // break, so if several signer infos share that serial, the last one
                            // iterated wins.
                            byte[] signature = null;
                            for (Pkcs7SignerInfo signerInfo : info) {
                                if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                                    signature = signerInfo.getSignature();
                                }
                            }

                            // The serial is printed as lowercase hex without leading zeros; for
                            // example, serial 255 becomes "ff".
                            resp[0] = new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));

                            return true;
                        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException ex) {
                            LOG.log(Level.SEVERE, name, ex);
                            expirePassword(sessionData);
                            resp[0] = new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());

                            return true;
                        } catch (Throwable t) {
                            LOG.log(Level.SEVERE, name, t);
                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());

                            return true;
                        }
                    }
                });
                // A null password means the user cancelled, and -5 is returned whatever resp[0]
                // holds.
                if (password == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

                return resp[0];
            } catch (Throwable t) {
                JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
                if (res != null) return res;

                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        } else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            try {
                final JsonResponse[] resp = new JsonResponse[1];

                // Starts true, so the dialog is shown unless the silent attempt below clears it.
                // Only a successful PIN check on the saved PIN sets it to false.
                final boolean[] showPinCodeDialog = new boolean[]{true};

                // The silent attempt runs only when exactly one terminal is listed. With zero or
                // several readers it is skipped and the dialog's handler receives the chosen
                // reader name instead.
                List<String> readers = IDCardPlugin.listCardTerminals();
                if (readers.size() == 1) {
                    final String readerName = readers.get(0);
                    IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                        @Override
                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                            try {
                                // A card whose applet state is not PERSONALIZED is never tried
                                // with a saved PIN, so the dialog decides.
                                if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                // An automatic attempt is made only while more than three PIN
                                // tries remain. With 3 or fewer left, the user is asked to enter
                                // the PIN instead.
                                if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The card's serial-number file is read and hex-encoded to form
                                // the key under which a PIN may have been saved.
                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                String certSN = Hex.toHexString(baos.toByteArray());

                                String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                if (pinCode == null) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                try {
                                    // If the saved PIN is rejected, the user is asked instead;
                                    // nothing is written to resp here.
                                    applet.validatePIN(pinCode);
                                } catch (InvalidUserPINException pe) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                // The flag is cleared before signing. If createPkcs7 then throws,
                                // the catch below stores an error and the dialog is skipped, so
                                // that error becomes the returned result.
                                showPinCodeDialog[0] = false;
                                resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);

                                return true;
                            } catch (Throwable t) {
                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());

                                return false;
                            }
                        }
                    });
                }

                if (showPinCodeDialog[0]) {
                    // A null return from askIDCardPINCode is treated as cancellation below. The
                    // handler's boolean tells the dialog whether that reader and PIN finished the
                    // operation.
                    String pinCode = askIDCardPINCode(new PINCodeHandler() {
                        @Override
                        public boolean handle(final String readerName, final String pinCode) {
                            try {
                                return IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                    @Override
                                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                        try {
                                            // The serial is read before PIN validation so the PIN
                                            // can be saved under it after a successful signature.
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                                            String certSN = Hex.toHexString(baos.toByteArray());

                                            applet.validatePIN(pinCode);

                                            // The PIN is saved only after signing has succeeded,
                                            // so a wrong or failing PIN is never stored; the next
                                            // call can then take the silent path.
                                            resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);
                                            IDCardPlugin.savePINCode(certSN, pinCode);

                                            return true;
                                        } catch (InvalidUserPINException pe) {
                                            if (pe.getTriesRemaining() == 0)
                                                JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
                                            else
                                                JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);

                                            return false;
                                        } catch (Throwable t) {
                                            JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);

                                            return false;
                                        }
                                    }
                                });
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());

                                return true;
                            }
                        }
                    });
                    // Cancelling the PIN dialog returns -5, whatever an earlier silent attempt
                    // stored in resp.
                    if (pinCode == null) return new JsonFailResponse(-5, "Операция отменена");
                }

                return resp[0];
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        } else {
            // Any other session type, such as a trust store, cannot sign and gets -9.
            return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
        }
    }

    /**
     * Adds this key's signature to an existing attached CMS document; only the YTKS and PFX
     * key-store types are accepted. The password is asked for once, with no retry handler, so a
     * wrong password goes to the catch below as an error.
     */
    @Func(name="append_pkcs7_attached", desc="Добавить подпись в существующий документ PKCS#7/CMS (DEPRECATED)")
    public JsonResponse appendPkcs7Attached(
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="id",
                    desc="Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)"
            ) final String id
    ) {
        final SessionData sessionData = sessionManager.getSessionData(id);
        final SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
        if(!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
            return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");

        // Unlike createPkcs7, this overload gets no handler; the key is loaded after the dialog
        // returns.
        final String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
        if (password == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

        try {
            final CertificateKeyInfo cki;
            // Same key loading as in createPkcs7: the PFX file is reopened with the password,
            // while a YTKS store is reused from session data.
            if(type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else {
                cki = keyUtils.fetchKeyInfo((KeyStore)sessionData.get("$$KEY_STORE"), (String)sessionData.get("$$KEY_STORE_ALIAS"), password);
            }

            X509Certificate signerCertificate = cki.getCertificate();
            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());

            // The existing document is decoded and passed whole to the signer, which returns a new
            // document that also carries this signature.
            byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));

            DocumentVerifier verifier = new DocumentVerifier(provider, null);
            // Re-parsed only to pick out this signer's signature value. If the document already
            // had a signer with the same serial, the last match in iteration order is the one
            // returned.
            Pkcs7Info info = verifier.verifyPkcs7Attached(new Context(), pkcs7);

            byte[] signature = null;
            for(Pkcs7SignerInfo signerInfo : info) {
                if(signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
                    signature = signerInfo.getSignature();
            }

            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex)  {
            LOG.log(Level.SEVERE, name, ex);
            expirePassword(sessionData);

            JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
            if(res != null) return res;

            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            // For unexpected errors, logging happens only when clarifyErrorMessage gives no
            // specific response.
            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if(res != null) return res;

            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Like appendPkcs7Attached, but the existing document carries no content, so the original data
     * must be given both to add the signature and to verify the result.
     */
    @Func(name="append_pkcs7_detached", desc="Добавить подпись в существующий документ PKCS#7/CMS, который не содержит исходного документа (DEPRECATED)")
    public JsonResponse appendPkcs7Detached(
            @Arg(
                    name="data_64",
                    desc="Данные в кодировке BASE64 (будут предваритьльно декодированы для подписания)"
            ) final String data_64,
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="id",
                    desc="Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)"
            ) final String id
    ) {
        final SessionData sessionData = sessionManager.getSessionData(id);
        final SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
        if(!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
            return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");

        final String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
        if (password == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

        try {
            // The data is decoded inside the try, so malformed Base64 is reported through the
            // Throwable catch after the password has already been entered.
            byte[] data = Base64.decode(data_64);

            final CertificateKeyInfo cki;
            if(type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else {
                cki = keyUtils.fetchKeyInfo((KeyStore)sessionData.get("$$KEY_STORE"), (String)sessionData.get("$$KEY_STORE_ALIAS"), password);
            }

            X509Certificate signerCertificate = cki.getCertificate();
            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());

            // Takes the decoded document and the decoded data; the content is still not embedded
            // in the returned document.
            byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);

            DocumentVerifier verifier = new DocumentVerifier(provider, null);
            // Detached verification needs the same data that was signed, so the data passed here
            // is the data passed to the signer above.
            Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);

            byte[] signature = null;
            for(Pkcs7SignerInfo signerInfo : info) {
                if(signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
                    signature = signerInfo.getSignature();
            }

            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex)  {
            LOG.log(Level.SEVERE, name, ex);
            expirePassword(sessionData);

            JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
            if(res != null) return res;

            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            // This path logs every unexpected error before asking clarifyErrorMessage, unlike
            // appendPkcs7Attached, which logs only unclarified ones.
            LOG.log(Level.SEVERE, name, t);

            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if(res != null) return res;

            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Reads an attached CMS document and returns its signer details as a view; no key or password
     * is involved. An empty tsid verifies without a trusted-certificate provider; a non-empty one
     * must name a trust-store session.
     */
    @Func(name="get_pkcs7_attached_info", desc="Получить полную информацию о документе PKCS#7/CMS, который содержит исходный документ")
    public JsonResponse getPkcs7AttachedInfo(
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="tsid",
                    desc="Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), если требуется верификация сертификатов, иначе может быть пустым",
                    optional=true
            ) final String tsid
    ) {
        try {
            TrustedCertificateProvider tcp = null;
            // dateFormat comes from the superclass; the converter uses it to format dates in the
            // returned view.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            // An empty string skips the trust-store lookup, leaving tcp null for the verifier.
            if(!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);

                // Each failed check returns its own code: -10 for an unknown id, -9 for a session
                // that is not a trust store, and -2 when the store holds no provider object.
                if (type == null) return new JsonFailResponse(-10, "Хранилище доверенных сертификатов по идентификатору не найден");
                if (!type.equals(SessionManager.Type.TRUST_STORE))
                    return new JsonFailResponse(-9, "Несоответствующий хранилищу доверенных сертификатов идентификатор");

                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if(tcp == null) return new JsonFailResponse(-2, "Не найден провайдер доверенных сертификатов");
            }

            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            // The document is decoded here, so bad Base64 is also reported through the Throwable
            // catch.
            Pkcs7Info info = verifier.verifyPkcs7Attached(new Context(), Base64.decode(pkcs7_64));

            // Turns the verifier's model into the view object sent back in the JSON response.
            Pkcs7InfoView view = mvc.get(info);

            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex)  {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Detached counterpart of getPkcs7AttachedInfo: the original data is needed because the
     * document does not contain it; tsid is treated the same way.
     */
    @Func(name="get_pkcs7_detached_info", desc="Получить полную информацию о документе PKCS#7/CMS, который не содержит исходный документ")
    public JsonResponse getPkcs7DetachedInfo(
            @Arg(
                    name="data_64",
                    desc="Данные в кодировке BASE64 (будут предваритьльно декодированы)"
            ) final String data_64,
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="tsid",
                    desc="Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), если требуется верификация сертификатов, иначе может быть пустым",
                    optional=true
            ) final String tsid
    ) {
        try {
            // The data is decoded before the trust-store checks, so malformed data fails even when
            // tsid is invalid.
            byte[] data = Base64.decode(data_64);

            TrustedCertificateProvider tcp = null;
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            if(!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);

                if (type == null) return new JsonFailResponse(-10, "Хранилище доверенных сертификатов по идентификатору не найден");
                if (!type.equals(SessionManager.Type.TRUST_STORE))
                    return new JsonFailResponse(-9, "Несоответствующий хранилищу доверенных сертификатов идентификатор");

                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if(tcp == null) return new JsonFailResponse(-2, "Не найден провайдер доверенных сертификатов");
            }

            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            // Both the document and the data are decoded Base64; the data must match what was
            // originally signed for verification to pass.
            Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), Base64.decode(pkcs7_64), data);

            Pkcs7InfoView view = mvc.get(info);

            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex)  {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Ignores all of its arguments and always returns -102.
     */
    @Func(name="verify_pkcs7_attached", desc="Верифицировать документ PKCS#7/CMS, который содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7Attached(
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="tsid",
                    desc="Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов",
                    optional=true
            ) final String tsid,
            @Arg(
                    name="rid",
                    desc="Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым",
                    optional=true
            ) final String rid
    ) {
        return new JsonFailResponse(-102, "Deprecated function");
    }

    /**
     * Ignores all of its arguments and always returns -102.
     */
    @Func(name="verify_pkcs7_attached_crl", desc="Верифицировать документ PKCS#7/CMS, который содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7AttachedCrl(
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="tsid",
                    desc="Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов"
            ) final String tsid,
            @Arg(
                    name="cid",
                    desc="Идентификатор CRL (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме оффлайн"
            ) final String cid
    ) {
        return new JsonFailResponse(-102, "Deprecated function");
    }

    /**
     * Ignores all of its arguments and always returns -102.
     */
    @Func(name="verify_pkcs7_detached", desc="Верифицировать документ PKCS#7/CMS, который не содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7Detached(
            @Arg(
                    name="data_64",
                    desc="Данные в кодировке BASE64 (будут предваритьльно декодированы)"
            ) final String data_64,
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="tsid",
                    desc="Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для вырификация сертификатов",
                    optional=true
            ) final String tsid,
            @Arg(
                    name="rid",
                    desc="Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым",
                    optional=true
            ) final String rid
    ) {
        return new JsonFailResponse(-102, "Deprecated function");
    }

    /**
     * Ignores all of its arguments and always returns -102.
     */
    @Func(name="verify_pkcs7_detached_crl", desc="Верифицировать документ PKCS#7/CMS, который не содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7DetachedCrl(
            @Arg(
                    name="data_64",
                    desc="Данные в кодировке BASE64 (будут предваритьльно декодированы)"
            ) final String data_64,
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="tsid",
                    desc="Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов"
            ) final String tsid,
            @Arg(
                    name="cid",
                    desc="Идентификатор CRL (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме оффлайн"
            ) final String cid
    ) {
        return new JsonFailResponse(-102, "Deprecated function");
    }

    /**
     * Adds a timestamp token to one signer of an existing CMS document, chosen by certificate
     * serial number. The returned response carries the new document, the serial exactly as passed
     * in, and no signature value.
     */
    @Func(name="attach_timestamp_token_pkcs7", desc="Прикрепить токен штампа времени к документу PKCS#7/CMS (ЗАГЛУШКА)")
    public JsonResponse attachTimeStampTokenPkcs7(
            @Arg(
                    name="pkcs7_64",
                    desc="Ранее созданный документ PKCS#7/CMS в кодировке BASE64"
            ) final String pkcs7_64,
            @Arg(
                    name="signer_serial_number",
                    desc="Серийный номер сертификата подписавшего документ, на подпись которого будет прикреплен токен штампа времени"
            ) final String signerSerialNumber,
            @Arg(
                    name="timestamp_token_64",
                    desc="Токен штампа времени (полученный из фукнции других плагинов)"
            ) final String timestamp_token_64
    ) {
        try {
            // The serial is parsed as base-16, so "ff" selects serial 255. A non-hex string throws
            // NumberFormatException, which is caught by the Throwable handler below.
            byte[] pkcs7 = timeStamper.attachTimeStampToken(Base64.decode(pkcs7_64), new BigInteger(signerSerialNumber, 16), Base64.decode(timestamp_token_64));

            // The serial is echoed unchanged, so "00FF" comes back as "00FF", while createPkcs7
            // would report the same serial as "ff". Null is passed in the signature position of
            // the response.
            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerSerialNumber, null);
        } catch (CMSException | CertificateEncodingException | IOException | NoSuchAlgorithmException | ProviderException | SignerNotFoundException | TSPException ex) {
            // Both catch blocks log and return the same kind of error response; the named
            // exceptions are listed separately from the final Throwable catch.
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }
}
