/*
 * Encrypts and decrypts documents between two key holders by deriving a shared secret with
 * ECDH-SHA256 and handing it to DocumentCipher with a GOST-28147 S-Box and a stream mode. The
 * encrypt_document and decrypt_document functions follow the same path: look up the session key by
 * id, validate certificates against a JKS truststore, obtain the local private-key result, derive
 * the secret key, then call the cipher. The key source is either a password-protected key store
 * (YTKS or PFX) or an ID card reached through IDCardPlugin, where a saved PIN may be tried before
 * the user is prompted. setProvider must run before either function, because it creates the
 * helpers and truststore paths that both functions use.
 */
package uz.yt.eimzo.kernel.plugin.cipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.provider.JksTrustedCertificateProvider;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DocumentCipher;
import uz.yt.cipher.EncryptedDocument;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonDecryptedDocument;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonEncryptedDocument;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

public class CipherPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(CipherPlugin.class.getName());

    /**
     * Created in setProvider with the security provider, and used to pull the certificate chain
     * and private key out of a key store once the user has entered a password.
     */
    private KeyUtils keyUtils;
    /**
     * Created in setProvider; builds encrypted documents in encryptDocument and parses and
     * decrypts them in decryptDocument.
     */
    DocumentCipher dc;

    /**
     * SecureRandom used to pick a random S-Box and stream mode when the caller leaves them empty,
     * and to fill the 32-byte IV of each encryption.
     */
    private Random random = new SecureRandom();

    // JKS truststore written to disk when no truststore file exists yet
    private static final String DEFAULT_TRUSTSTORE_64 = "/u3+7QAAAAIAAAACAAAAAgAHbWl0Yy51egAAAXJVBDBAAAVYLjUwOQAABBwwggQYMIIDwKADAgECAhAC\n" +
            "nOGCJJstjlIH3rdAhrTWMA8GCyqGXAMPAQECAgICBQAwgagxCzAJBgNVBAYTAlVaMUkwRwYDVQQLDEBF\n" +
            "Ukkga2FsaXRsYXJpbmkgcm/igJh5eGF0Z2Egb2xpc2ggb3JnYW5pIChP4oCYWkRTVCAxMDkyLTIwMDkt\n" +
            "SUkpMTwwOgYDVQQKDDNBVCB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXZvamxhbnRpcmlzaCB2YXpp\n" +
            "cmxpZ2kxEDAOBgNVBAMMB21pdGMudXowHhcNMjAwMzI1MTIzMDAyWhcNMzUwMzI1MTIzMDAyWjCBqDEL\n" +
            "MAkGA1UEBhMCVVoxSTBHBgNVBAsMQEVSSSBrYWxpdGxhcmluaSByb+KAmHl4YXRnYSBvbGlzaCBvcmdh\n" +
            "bmkgKE/igJhaRFNUIDEwOTItMjAwOS1JSSkxPDA6BgNVBAoMM0FUIHZhIGtvbW11bmlrYXRzaXlhbGFy\n" +
            "aW5pIHJpdm9qbGFudGlyaXNoIHZhemlybGlnaTEQMA4GA1UEAwwHbWl0Yy51ejBgMBkGCSqGXAMPAQEC\n" +
            "ATAMBgoqhlwDDwEBAgEBA0MABECPmj70X54HL/vzZNVPmyIf2J9rMWalYkDuOwRauh0Iba3KOAEAN9n4\n" +
            "foPGOuSd2bSkV0Q8vtGsdZGkaBD6S0REo4IBvDCCAbgwDAYDVR0TBAUwAwEBATAyBgNVHR8EKzApMCeg\n" +
            "JaAjhiFodHRwOi8vY2EubWl0Yy51ei9yb290LTEwOTItMi5jcmwwHQYDVR0OBBYEFId8P1kg8tRUpUJS\n" +
            "QsDkEPMjFtAWMIHkBgNVHSMEgdwwgdmAFId8P1kg8tRUpUJSQsDkEPMjFtAWoYGupIGrMIGoMQswCQYD\n" +
            "VQQGEwJVWjFJMEcGA1UECwxARVJJIGthbGl0bGFyaW5pIHJv4oCYeXhhdGdhIG9saXNoIG9yZ2FuaSAo\n" +
            "T+KAmFpEU1QgMTA5Mi0yMDA5LUlJKTE8MDoGA1UECgwzQVQgdmEga29tbXVuaWthdHNpeWFsYXJpbmkg\n" +
            "cml2b2psYW50aXJpc2ggdmF6aXJsaWdpMRAwDgYDVQQDDAdtaXRjLnV6ghACnOGCJJstjlIH3rdAhrTW\n" +
            "MGEGCCsGAQUFBwEBBFUwUzAtBggrBgEFBQcwAoYhaHR0cDovL2NhLm1pdGMudXovcm9vdC0xMDkyLTIu\n" +
            "Y2VyMCIGCCsGAQUFBzABhhZodHRwOi8vY2EubWl0Yy51ei9vY3NwMAsGA1UdDwQEAwIBhjAPBgsqhlwD\n" +
            "DwEBAgICAgUAA0EAwdJ0lTX3DSOB4lZDHBo+7j4dmBYGdKPZxUy3kZKXVVyGSfrNmrjeDuvPv+Xrg/7n\n" +
            "eFcOhKhul4anHIJL28CRjQAAAAIALmVyaSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNo\n" +
            "aSBvcmdhbmkAAAFVoUF4fgAFWC41MDkAAAWyMIIFrjCCBVagAwIBAgIEV1phOjAPBgsqhlwDDwEBAgIC\n" +
            "AgUAMIHvMRswGQYJKoZIhvcNAQkBFgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYx\n" +
            "MDAwNDcsIFRvc2hrZW50IHNoLiwgQW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNV\n" +
            "BAoMQEF4Ym9yb3QgdGV4bm9sb2dpeWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2\n" +
            "YXppcmxpZ2kxNzA1BgNVBAMMLkVSSSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBv\n" +
            "cmdhbmkwHhcNMTYwNjEwMDY0OTMwWhcNMzYwNjEwMDY0OTMwWjCB7zEbMBkGCSqGSIb3DQEJARYMaW5m\n" +
            "b0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBUb3Noa2VudCBzaC4sIEFtaXIg\n" +
            "VGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJvcm90IHRleG5vbG9naXlhbGFy\n" +
            "aSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdpMTcwNQYDVQQDDC5FUkkgbWFy\n" +
            "a2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMGAwGQYJKoZcAw8BAQIBMAwGCiqG\n" +
            "XAMPAQECAQEDQwAEQP6SA5IZiOsT/dsvORAxc+dPtw4UhuGLyRQ74Vf60luGQtUbvsFXqZuqsmCQLB2Q\n" +
            "tMKx8X8/L4awKeJ3lmYVT7KjggLQMIICzDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBxjAv\n" +
            "BggrBgEFBQcBAQQjMCEwHwYIKwYBBQUHMAGGE2h0dHA6Ly9vY3NwLnBraS51ei8wggEyBgNVHR8EggEp\n" +
            "MIIBJTCCASGgJ6AlhiNodHRwOi8vY3JsLnBraS51ei91emRzdDIvcm9vdGNhLmNybKKB9aSB8jCB7zEb\n" +
            "MBkGCSqGSIb3DQEJARYMaW5mb0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBU\n" +
            "b3Noa2VudCBzaC4sIEFtaXIgVGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJv\n" +
            "cm90IHRleG5vbG9naXlhbGFyaSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdp\n" +
            "MTcwNQYDVQQDDC5FUkkgbWFya2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMIIB\n" +
            "IQYDVR0jBIIBGDCCARSAFDix/6x230Rlx1JUP7YcA9qIBAfRoYH1pIHyMIHvMRswGQYJKoZIhvcNAQkB\n" +
            "FgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYxMDAwNDcsIFRvc2hrZW50IHNoLiwg\n" +
            "QW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNVBAoMQEF4Ym9yb3QgdGV4bm9sb2dp\n" +
            "eWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2YXppcmxpZ2kxNzA1BgNVBAMMLkVS\n" +
            "SSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBvcmdhbmmCBFdaYTowHQYDVR0OBBYE\n" +
            "FDix/6x230Rlx1JUP7YcA9qIBAfRMA8GCyqGXAMPAQECAgICBQADQQBfUhLG5lmTyWMgSzHuQ6yC586w\n" +
            "Dz7ogX9qocsV4bE7h0YjcM73ogHQ9q2LkbH/Ru45vuGyEweR0DIG/JffbIZN5l7xaRnpprEMMW/rNKMn\n" +
            "idnHUPE=";

    /**
     * Path of the regular truststore, set in setProvider; getTrustedCertificateProvider uses it
     * unless the test truststore exists.
     */
    File truststoreFile;
    /**
     * Password used to open whichever truststore getTrustedCertificateProvider picks, so the test
     * and regular stores must share it.
     */
    String truststorePassword = "12345678";

    /**
     * Optional truststore in the same directory; if it exists it replaces truststoreFile for all
     * chain checks, and setProvider never creates it.
     */
    File testTruststoreFile;

    /**
     * Passes the plugin name and a Russian description (GOST-28147 cipher, ECDH-SHA256 key
     * exchange, peer-to-peer) to AbstractPlugin; the helpers stay null until setProvider runs.
     */
    public CipherPlugin() {
        super("cipher", "Плагин для шифрования и дешифрования документа " +
                "по алг.шифрования ГОСТ-28147, алг.обмена ключа ECDH-SHA256 в режиме P2P");
    }

    /**
     * Besides storing the provider, this sets up every piece of state the functions need, so
     * calling encrypt or decrypt first would fail on the null keyUtils, dc or truststore paths.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);

        // Both helpers are bound to this provider, so a later setProvider call replaces them with
        // instances for the new provider.
        keyUtils = new KeyUtils(provider);
        dc = new DocumentCipher(provider);

        // Truststores live in the working directory, except on macOS, where the user's home
        // directory is used instead.
        String dir = System.getProperty("user.dir");
        if (CommonUtils.isMac()) {
            dir = System.getProperty("user.home");
        }

        truststoreFile = new File(dir, "truststore.jks");
        testTruststoreFile = new File(dir, "test-truststore.jks");

        try {
            // The embedded store is written only when no truststore.jks exists, so an existing
            // file, including one the user edited, is never overwritten.
            if (!truststoreFile.exists()) {
                Files.write(truststoreFile.toPath(), Base64.decode(DEFAULT_TRUSTSTORE_64), StandardOpenOption.CREATE);
            }
        } catch (Throwable t) {
            // Any failure to write the default truststore is logged and rethrown unchecked, so
            // setProvider does not finish and the plugin is left without a usable truststore.
            LOG.log(Level.WARNING, t.getMessage(), t);
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * Steps run in a fixed order and return at the first failure: session lookup (-10 if id
     * unknown), engine and mode selection (-2), certificate parsing, signature and chain checks,
     * data decoding, private-key access by password or PIN (-5 on cancel, -9 for other key types),
     * then encryption. The response carries the document in Base64 plus the sender and recipient
     * serial numbers.
     */
    @Func(name = "encrypt_document", desc = "Создать зашифрованный документ")
    public JsonResponse encryptDocument(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, зашифрованы и вложены в документ)") String data_64,
                                        @Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа шифрования (полученный из фукнции других плагинов)") String id,
                                        @Arg(name = "recipient_certificate_64", desc = "Сертификат получателя") String recipient_certificate_b64,
                                        @Arg(name = "ca_certificate_64", desc = "Сертификат ЦРК получателя") String ca_certificate_b64,
                                        @Arg(name = "engine", desc = "S-Box алг.шифрования ГОСТ-28147 (GOST28147_E_A, GOST28147_E_B, GOST28147_E_C, GOST28147_E_D, GOST28147_D_A) (может быть пустым)", optional = true) String engine,
                                        @Arg(name = "mode", desc = "Режим поточного шифрования (CFB, OFB, SIC, GOFB, GCFB) (может быть пустым)", optional = true) String mode) {
        // The id must refer to a key previously loaded by another plugin; a null type means the
        // session manager has no entry for it.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
        }

        CipherEngine cipherEngine = null;
        // An empty engine picks one of all CipherEngine values at random; otherwise the name must
        // match exactly, case included, so "gost28147_e_a" stays null and yields the -2 failure.
        if (engine.isEmpty()) {
            cipherEngine = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
        } else {
            for (CipherEngine e : CipherEngine.values()) {
                if (e.name().equals(engine)) {
                    cipherEngine = e;
                }
            }
        }

        if (cipherEngine == null) {
            return new JsonFailResponse(-2, "Параметр S-Box алг.шифрования ГОСТ-28147 не найден");
        }

        Mode streamMode = null;
        // Mode selection follows the same rule as the engine: empty means a random Mode, and an
        // unmatched or differently-cased name leaves streamMode null and returns -2.
        if (mode.isEmpty()) {
            streamMode = Mode.values()[random.nextInt(Mode.values().length)];
        } else {
            for (Mode e : Mode.values()) {
                if (e.name().equals(mode)) {
                    streamMode = e;
                }
            }
        }

        if (streamMode == null) {
            return new JsonFailResponse(-2, "Параметр Режим поточного шифрования не найден");
        }

        X509Certificate recipientCert;
        try {
            // Parse failures are returned as JsonRuntimeException carrying the exception's simple
            // class name and a Russian message, rather than a numeric failure code.
            recipientCert = CommonUtils.convert(Base64.decode(recipient_certificate_b64), provider);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения сертификата получателя: " + t.getMessage());
        }

        X509Certificate caCert;
        try {
            caCert = CommonUtils.convert(Base64.decode(ca_certificate_b64), provider);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения сертификата ЦРК получателя: " + t.getMessage());
        }

        try {
            // Checks that the recipient certificate's signature verifies with the supplied CA
            // certificate's public key, using the plugin's provider by name; a mismatched CA is
            // rejected here, before the truststore is consulted.
            recipientCert.verify(caCert.getPublicKey(), provider.getName());
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Сертификат получателя недействителен для сертификата ЦРК получателя: " + t.getMessage());
        }

        JksTrustedCertificateProvider tcp;
        try {
            // The truststore is loaded fresh on each call, so replacing or adding a truststore
            // file takes effect without a restart.
            tcp = getTrustedCertificateProvider();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка чтения файла хранилище доверенных сертификатов 'truststore.jks' в домашней директории пользователя: " + t.getMessage());
        }

        // the chain is checked as of two seconds after the certificate became valid
        Calendar cal = Calendar.getInstance();
        cal.setTime(recipientCert.getNotBefore());
        cal.add(Calendar.SECOND, 2);

        try {
            // The path is built from the recipient certificate with the caller's CA certificate as
            // the only intermediate and anchored in the truststore; for a certificate valid from
            // 10:00:00, the check time is 10:00:02.
            CommonUtils.verifyCertificateChainReturnTrust(provider, recipientCert,
                    new ArrayList<X509Certificate>(Arrays.asList(caCert)),
                    cal.getTime(), new LinkedList<>(), tcp);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Неудалось верифицировать путь сертификат получателя по корневому сертификату: " + t.getMessage());
        }

        byte[] data;
        try {
            // The payload is decoded only after all certificate checks pass, so invalid Base64
            // data is reported only for a valid recipient.
            data = Base64.decode(data_64);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка декодирования данных: " + t.getMessage());
        }

        // One-element arrays let the anonymous handlers below write results back: certs[0] gets
        // the sender's certificate, certs[1] its CA certificate if known, and key[0] the shared
        // secret.
        X509Certificate certs[] = new X509Certificate[2];
        byte key[][] = new byte[1][];

        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    // Carries an error out of the password handler, whose boolean return value
                    // cannot hold one.
                    JsonResponse resp[] = new JsonResponse[1];
                    // The handler returns false only after showing the wrong-password warning; on
                    // success and on any other failure it returns true, and in the failure case
                    // resp[0] holds the error that is checked once the prompt returns.
                    String password = askKeyPassword("Пароль ключа",
                            "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
                            sessionData,
                            false,
                            true,
                            new PasswordHandler() {
                                @Override
                                public boolean handle(String password) {
                                    try {
                                        CertificateKeyInfo cki;
                                        try {
                                            // A PFX store is reloaded from its file path on each
                                            // attempt with the entered password, while a YTKS
                                            // store is already loaded in the session and the
                                            // password only unlocks the key entry.
                                            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                                    keyStore.load(fis, password.toCharArray());
                                                }
                                                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                            } else {
                                                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                                        (String) sessionData.get("$$KEY_STORE_ALIAS"),
                                                        password);
                                            }
                                        } catch (IOException e) {
                                            // Only an IOException with exactly this message counts
                                            // as a wrong password; any other IOException is
                                            // rethrown to the outer catch and becomes the stored
                                            // error.
                                            if (e.getMessage().equals("keystore password was incorrect")) {
                                                JOptionPane.showMessageDialog(null,
                                                        "Пароль ключа неверный или файл ключа поврежден",
                                                        "Внимание",
                                                        JOptionPane.WARNING_MESSAGE);
                                                return false;
                                            } else {
                                                throw e;
                                            }
                                        } catch (UnrecoverableKeyException e) {
                                            JOptionPane.showMessageDialog(null,
                                                    "Пароль ключа неверный или файл ключа поврежден",
                                                    "Внимание",
                                                    JOptionPane.WARNING_MESSAGE);
                                            return false;
                                        }

                                        // The first chain entry is taken as the sender certificate
                                        // and the second, if present, as its issuer; a one-element
                                        // chain leaves certs[1] null, so no sender CA goes into
                                        // the document's certificate store.
                                        certs[0] = cki.getCertificateChain()[0];
                                        if (cki.getCertificateChain().length > 1) {
                                            certs[1] = cki.getCertificateChain()[1];
                                        }
                                        // Derives the secret from the sender's private key and the
                                        // recipient's certificate; the recipient later derives the
                                        // same value from its own key and the sender certificate
                                        // in decryptDocument.
                                        key[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), recipientCert, KeyExchange.ECDH_SHA256_X);
                                        return true;
                                    } catch (Throwable t) {
                                        LOG.log(Level.SEVERE, name, t);
                                        // Only the first error is kept, so a later failed attempt
                                        // does not replace it.
                                        if (resp[0] == null) {
                                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                        }
                                        return true;
                                    }
                                }
                            });
                    // A null password means the user cancelled; otherwise a stored error wins, and
                    // only when neither applies do certs and key hold usable values after the
                    // break.
                    if (password == null) {
                        return new JsonFailResponse(-5, "Ввод пароля отменен");
                    } else if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse resp[] = new JsonResponse[1];
                    // Starts as true so the PIN dialog appears unless the saved-PIN attempt below
                    // completes all of its checks.
                    final boolean showPinCodeDialog[] = new boolean[]{true};
                    List<String> readers = IDCardPlugin.listCardTerminals();

                    // with a single reader a saved PIN code is tried before asking the user
                    if (readers.size() == 1) {
                        String readerName = readers.get(0);
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    // A saved PIN is tried only on a personalized applet with more
                                    // than three PIN tries left; with four left, one failed saved
                                    // PIN still leaves the user three attempts in the dialog.
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    // The card's serial number, as lowercase hex, is the key under
                                    // which IDCardPlugin stores and looks up the saved PIN.
                                    String certSN = Hex.toHexString(baos.toByteArray());

                                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                    if (pinCode == null) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    try {
                                        // A rejected saved PIN does not fail the operation; it
                                        // just falls back to the dialog.
                                        applet.validatePIN(pinCode);
                                    } catch (InvalidUserPINException pe) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    // The flag is cleared as soon as the PIN is accepted, so a
                                    // later failure in this callback does not open the dialog; it
                                    // goes to the catch below and its stored error is returned.
                                    showPinCodeDialog[0] = false;

                                    PKI pki = new PKI(applet, provider);
                                    // Both the user certificate and its CA certificate come from
                                    // card files, so the sender's CA always joins the certificate
                                    // store on this path.
                                    X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                    X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                                    X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                    X509Certificate caCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder);
                                    certs[0] = certificate;
                                    certs[1] = caCertificate;

                                    // The recipient's public key is turned into coordinates for
                                    // the applet, which computes the ECDH-SHA256 secret itself and
                                    // returns the resulting key bytes.
                                    byte[] xy = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                    key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                    return true;
                                } catch (Throwable t) {
                                    // Any other failure is shown to the user and also recorded in
                                    // resp[0].
                                    JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return false;
                                }
                            }
                        });
                    }

                    if (showPinCodeDialog[0]) {
                        // The handler gets the reader the user chose and the typed PIN; its result
                        // is whatever the card callback returns, true after a successful key
                        // exchange and false after a PIN error or other failure has been shown to
                        // the user.
                        String pinCode = askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(String readerName, String pinCode) {
                                try {
                                    return IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());

                                                // The serial number is read before the PIN check,
                                                // since it is needed to save the PIN once the
                                                // exchange succeeds.
                                                applet.validatePIN(pinCode);

                                                PKI pki = new PKI(applet, provider);
                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                                X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                                                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                                X509Certificate caCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder);
                                                certs[0] = certificate;
                                                certs[1] = caCertificate;

                                                byte[] xy = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                                key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                                // The PIN is saved only after the key exchange
                                                // succeeds, so a stored PIN is one that has already
                                                // worked on this card.
                                                IDCardPlugin.savePINCode(certSN, pinCode);

                                                return true;
                                            } catch (InvalidUserPINException pe) {
                                                // No tries left means the PIN is blocked; otherwise
                                                // the warning shows how many tries remain, for
                                                // example "Осталось 2 попыток".
                                                if (pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null,
                                                            "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.",
                                                            "Внимание", JOptionPane.ERROR_MESSAGE);
                                                } else {
                                                    JOptionPane.showMessageDialog(null,
                                                            "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.",
                                                            "Внимание", JOptionPane.WARNING_MESSAGE);
                                                }
                                                return false;
                                            } catch (Throwable t) {
                                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                } catch (Throwable t) {
                                    // A failure to reach the card is logged and recorded as the
                                    // response, and returning true tells the prompt the attempt is
                                    // finished.
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        });
                        // A null PIN from the prompt means the user cancelled, which gives the -5
                        // failure instead of an encryption.
                        if (pinCode == null) {
                            return new JsonFailResponse(-5, "Операция отменена");
                        }
                    }

                    // Covers errors from both the saved-PIN path and the dialog path.
                    if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            default:
                // Session types other than the three key-store types handled above cannot be used
                // for key exchange and return -9.
                return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
        }
        // The document's certificate store holds the recipient's CA first and then, when known,
        // the sender's CA; decryptDocument later builds the sender's chain from this store.
        List<X509Certificate> certStore = new LinkedList<X509Certificate>();
        certStore.add(caCert);
        if (certs.length > 1 && certs[1] != null) {
            certStore.add(certs[1]);
        }
        try {
            // A new 32-byte random IV is made for each document and stored with the mode in the
            // cipher info, so the same data encrypts differently each time.
            byte iv[] = new byte[32];
            random.nextBytes(iv);

            // The participants record both certificates and the ECDH_SHA256_X exchange, which lets
            // the reader of the document find the sender certificate it needs for its side of the
            // exchange.
            byte encdata[] = dc.encrypt(new Content(data),
                    new Participants(
                            certs[0],
                            recipientCert,
                            KeyExchange.ECDH_SHA256_X,
                            certStore),
                    new CipherInfo(cipherEngine, new StreamModeInfo(streamMode, iv)),
                    key[0]);
            // Serial numbers are returned in lowercase hex without leading zeros, e.g. serial 255
            // becomes "ff".
            return new JsonEncryptedDocument(
                    Base64.toBase64String(encdata),
                    certs[0].getSerialNumber().toString(16),
                    recipientCert.getSerialNumber().toString(16));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Mirrors encryptDocument: session lookup (-10), parsing the document, verifying the sender
     * chain from the document's own certificate store, obtaining the local key by password or PIN
     * (-5, -9), checking that the local certificate is the document's receiver (-2), then
     * decrypting. The result carries the data in Base64 and a view of the sender certificate.
     */
    @Func(name = "decrypt_document", desc = "Дешифровать зашифрованный документ")
    public JsonResponse decryptDocument(@Arg(name = "encrypted_64", desc = "Зашифрованные данные в кодировке BASE64 (будут предваритьльно декодированы)") String encrypted_64,
                                        @Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа дешифрования (полученный из фукнции других плагинов)") String id) {
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
        }

        EncryptedDocument ed;
        try {
            // Parsing yields the participants (sender, receiver, certificate store) and cipher
            // parameters, which the steps below read.
            ed = dc.read(Base64.decode(encrypted_64));
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения зашифрованных данных: " + t.getMessage());
        }

        JksTrustedCertificateProvider tcp;
        try {
            tcp = getTrustedCertificateProvider();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка чтения файла хранилище доверенных сертификатов 'truststore.jks' в домашней директории пользователя: " + t.getMessage());
        }

        // the chain is checked as of two seconds after the sender certificate became valid
        Calendar cal = Calendar.getInstance();
        cal.setTime(ed.getParticipants().getSender().getNotBefore());
        cal.add(Calendar.SECOND, 2);
        
        try {
            // Unlike encryption, the intermediates come from the document itself, so a sender
            // whose CA was not embedded cannot be verified against the truststore.
            CommonUtils.verifyCertificateChainReturnTrust(provider, ed.getParticipants().getSender(),
                    ed.getParticipants().getCertificateStore(),
                    cal.getTime(), new LinkedList<>(),
                    tcp);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Неудалось верифицировать путь сертификат отправителя по корневому сертификату: " + t.getMessage());
        }

        // Holds the local certificate obtained below, which is compared with the document's
        // receiver after the key has been derived.
        X509Certificate recipientCert[] = new X509Certificate[1];
        byte key[][] = new byte[1][];
        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    final JsonResponse resp[] = new JsonResponse[1];
                    String password = askKeyPassword("Пароль ключа",
                            "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
                            sessionData,
                            false,
                            true,
                            new PasswordHandler() {
                                @Override
                                public boolean handle(String password) {
                                    try {
                                        CertificateKeyInfo cki;
                                        try {
                                            // Key loading works as in encryptDocument: PFX files
                                            // are reopened with the entered password, YTKS stores
                                            // come from the session already loaded.
                                            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                                    keyStore.load(fis, password.toCharArray());
                                                }
                                                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                            } else {
                                                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                                        (String) sessionData.get("$$KEY_STORE_ALIAS"),
                                                        password);
                                            }
                                        } catch (IOException e) {
                                            if (e.getMessage().equals("keystore password was incorrect")) {
                                                JOptionPane.showMessageDialog(null,
                                                        "Пароль ключа неверный или файл ключа поврежден",
                                                        "Внимание",
                                                        JOptionPane.WARNING_MESSAGE);
                                                return false;
                                            } else {
                                                throw e;
                                            }
                                        } catch (UnrecoverableKeyException e) {
                                            JOptionPane.showMessageDialog(null,
                                                    "Пароль ключа неверный или файл ключа поврежден",
                                                    "Внимание",
                                                    JOptionPane.WARNING_MESSAGE);
                                            return false;
                                        }

                                        // Only the leaf certificate is needed here, since it
                                        // serves solely for the receiver comparison after the
                                        // switch.
                                        recipientCert[0] = cki.getCertificate();
                                        // The secret comes from the local private key and the
                                        // sender certificate taken from the document, the reverse
                                        // of the pairing used when encrypting.
                                        key[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), ed.getParticipants().getSender(), KeyExchange.ECDH_SHA256_X);
                                        return true;
                                    } catch (Throwable t) {
                                        LOG.log(Level.SEVERE, name, t);
                                        if (resp[0] == null) {
                                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                        }
                                        return true;
                                    }
                                }
                            });

                    // Cancel gives -5; a stored error is returned instead of attempting
                    // decryption.
                    if (password == null) {
                        return new JsonFailResponse(-5, "Ввод пароля отменен");
                    } else if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse resp[] = new JsonResponse[1];

                    final boolean showPinCodeDialog[] = new boolean[]{true};
                    List<String> readers = IDCardPlugin.listCardTerminals();

                    // with a single reader a saved PIN code is tried before asking the user
                    if (readers.size() == 1) {
                        String readerName = readers.get(0);
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    String certSN = Hex.toHexString(baos.toByteArray());

                                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                    if (pinCode == null) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    try {
                                        applet.validatePIN(pinCode);
                                    } catch (InvalidUserPINException pe) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    showPinCodeDialog[0] = false;

                                    // Only the user certificate is read from the card on this
                                    // path, because no certificate store is built when decrypting.
                                    PKI pki = new PKI(applet, provider);
                                    X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                    X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                    recipientCert[0] = certificate;

                                    // The sender's public key from the document is passed to the
                                    // applet, which performs the ECDH exchange on the card.
                                    byte[] xy = pki.makeXYFromPublicKey(ed.getParticipants().getSender().getPublicKey());
                                    key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                    return true;
                                } catch (Throwable t) {
                                    JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return false;
                                }
                            }
                        });
                    }

                    if (showPinCodeDialog[0]) {
                        String pinCode = askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(String readerName, String pinCode) {
                                try {
                                    return IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());

                                                applet.validatePIN(pinCode);

                                                PKI pki = new PKI(applet, provider);
                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                                recipientCert[0] = certificate;

                                                byte[] xy = pki.makeXYFromPublicKey(ed.getParticipants().getSender().getPublicKey());
                                                key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                                // Saved only after the exchange succeeds, so a PIN
                                                // that fails at any earlier step is never stored.
                                                IDCardPlugin.savePINCode(certSN, pinCode);

                                                return true;
                                            } catch (InvalidUserPINException pe) {
                                                if (pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null,
                                                            "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.",
                                                            "Внимание", JOptionPane.ERROR_MESSAGE);
                                                } else {
                                                    JOptionPane.showMessageDialog(null,
                                                            "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.",
                                                            "Внимание", JOptionPane.WARNING_MESSAGE);
                                                }
                                                return false;
                                            } catch (Throwable t) {
                                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        });
                        if (pinCode == null) {
                            // Cancelling the PIN prompt ends the operation with -5 before any
                            // decryption.
                            return new JsonFailResponse(-5, "Операция отменена");
                        }
                    }

                    if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            default:
                return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
        }
        try {
            // The byte-for-byte comparison of encoded certificates runs only after the password or
            // PIN step, so a user holding the wrong key is told only after unlocking it.
            if (!Arrays.equals(recipientCert[0].getEncoded(), ed.getParticipants().getReceiver().getEncoded())) {
                return new JsonFailResponse(-2, "Ваш закрытый ключ и сертификат не подходит для дешифрования зашифрованного документа");
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка сверки сертификатов: " + t.getMessage());
        }

        try {
            // dateFormat is used to format the date fields of the sender certificate view returned
            // next to the decrypted data.
            byte data[] = dc.decrypt(key[0], ed);
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            // Returns the plaintext in Base64 along with a view of the sender certificate, so the
            // caller can see who encrypted the document.
            return new JsonDecryptedDocument(Base64.toBase64String(data), mvc.get(ed.getParticipants().getSender()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    // test-truststore.jks takes precedence over truststore.jks when it exists
    private JksTrustedCertificateProvider getTrustedCertificateProvider() throws Exception {
        File truststore = truststoreFile;
        if (testTruststoreFile.exists()) {
            truststore = testTruststoreFile;
        }
        JksTrustedCertificateProvider tcp = new JksTrustedCertificateProvider(
                provider,
                truststore.getAbsolutePath(),
                truststorePassword.toCharArray());
        tcp.get(new Context(), null);
        return tcp;
    }
}
