/*
 * Exposes PKCS12 key-store work as named plugin functions: listing disks and the .pfx files on
 * them with their aliases, opening a store into a session entry, checking or changing its
 * password, dropping the entry, and writing new .pfx files from a key pair or an existing store.
 * State shared between calls lives in the SessionManager, keyed by the returned id. load_key
 * creates a PFX_KEY_STORE entry holding only path and alias, and verify_password later adds the
 * chain, serial and opened KeyStore. save_pfx and save_temporary_pfx consume KEY_PAIR entries
 * holding "$$KEY_PAIR" and remove the entry on success. setProvider must run before any function
 * that uses keyUtils or provider.
 */
package uz.yt.eimzo.kernel.plugin.pfx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.PasswordChangeWarningController;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.filter.PfxFileFilter;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager.Type;
import uz.yt.eimzo.kernel.utils.CertKeyUtils;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;

/**
 * PFX файлы хранения ключей
 */
public class PfxPlugin extends AbstractPlugin {

    private final static Logger LOG = Logger.getLogger(PfxPlugin.class.getName());
    /**
     * The only non-empty value accepted for the 'path' argument; findPfxCertificates scans the
     * disk root and this one subdirectory, nothing deeper.
     */
    private final static String DSKEY_DIR_NAME = "DSKEYS";
    /**
     * Type passed to every KeyStore.getInstance call in this class, so every store read or written
     * here is PKCS12.
     */
    public final static String KS_TYPE = "PKCS12";

    /**
     * Null until setProvider runs; it is bound to that provider and is used to extract key info
     * and to write stores to disk.
     */
    private KeyUtils keyUtils;

    public PfxPlugin() {
        super("pfx", "Плагин для работы с файлами хранилища ключей формата PFX");
    }

    /**
     * keyUtils is rebuilt on each call, so it always uses the provider most recently set.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {
        // The disk must be one of the detected disks, so an arbitrary directory string is rejected
        // with -11 before any file is scanned.
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk))
            return new JsonFailResponse(-11, "Диск не найден");
        return new JsonListPfxCertificatesResponse(findPfxCertificates(disk));
    }

    /**
     * Concatenates per-disk results in the set's iteration order; because findKey logs and skips
     * unreadable files, one broken file does not fail the whole listing.
     */
    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        List<KeyInfo> keys = new LinkedList<>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks)
            keys.addAll(findPfxCertificates(disk));
        return new JsonListPfxCertificatesResponse(keys);
    }

    /**
     * Opens nothing with a password: it only confirms the file parses and contains the alias, then
     * records path and alias in a new PFX_KEY_STORE session entry. The password is first asked for
     * in verify_password.
     */
    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа."
            + " Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias) {

        // 'path' must be exactly "" or "DSKEYS"; anything else, such as ".." or "dskeys", is
        // rejected before the disk is checked.
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME))
            return new JsonFailResponse(-2, "Аргумент 'path' недействителен");

        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk))
            return new JsonFailResponse(-11, "Диск не найден");			
        // A name containing '/' or the platform separator could point into another directory, so
        // such names are refused before any File is built.
        if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0)
            return new JsonFailResponse(-2, "Имя файла содержит неразрешенные символы");

        File dir = new File(disk, path);
        File pfxFile = new File(dir, name + ".pfx");
        // Second guard: File must report exactly name + ".pfx" as the last component, so the key
        // file always sits directly inside dir.
        if (!pfxFile.getName().equals(name + ".pfx"))
            return new JsonFailResponse(-2, "Имя файла содержит неразрешенные символы");

        SessionData data;
        try {
            // listAliases reads the bytes without a password, so a missing alias is reported
            // before the user is ever prompted.
            byte[] pfx = CommonUtils.loadFromFile(pfxFile.getAbsolutePath());
            List<String> aliases = listAliases(pfx);
            if (!aliases.contains(alias))
                return new JsonFailResponse(-2, "Сертификат с именем [" + alias
                        + "] не найден в PFX-файле " + pfxFile.getAbsolutePath());

            data = new SessionData();
            // "$TYPE" stores the enum name, which is what the SessionManager later reports as the
            // entry type; the other two keys are read back by verify_password, change_password and
            // save_pfx.
            data.put("$TYPE", Type.PFX_KEY_STORE.name());
            data.put("$$KEY_STORE_PATH", pfxFile.getAbsolutePath());
            data.put("$$KEY_STORE_ALIAS",alias);

        } catch (IOException e) {
            // IOException is logged with its message only, while other throwables keep the stack
            // trace; both return the exception's simple class name with DebugUtils.atMessage()
            // appended.
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(),
                    e.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage());
        }


        // The session entry is created only after every check has passed; the returned id is the
        // handle for every later call on this key.
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    /**
     * Unknown ids give -10, and ids of any type other than PFX_KEY_STORE give -9. The store is
     * read from the file again, not from the bytes load_key saw, so changes to the file between
     * calls take effect here.
     */
    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей")
    public JsonResponse verifyPassword(@Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {

        SessionData sessionData = sessionManager.getSessionData(pfxId);
        Type type = sessionManager.getSessionDataType(pfxId);
        if (type == null)
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

        if (type.equals(Type.PFX_KEY_STORE)) {

            String password = askKeyPassword("Пароль ключа",
                    "<html>Введите пароль ключа<br />"
                            + sessionData.get("$$KEY_STORE_PATH"), sessionData, true);
            if (password == null)
                return new JsonFailResponse(-5, "Ввод пароля отменен");

            try {

                // The JDK PKCS12 loader reports a wrong password as an IOException from load,
                // which lands in the first catch below.
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);

                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                // The entry password is taken to equal the store password; fetchKeyInfo supplies
                // the chain and the leaf certificate.
                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore, alias, password);

                sessionData.put("$$CERTIFICATE_CHAIN", cki.getCertificateChain());
                // Serial is stored as lowercase hex without padding, for example serial 255
                // becomes "ff".
                sessionData.put("$$CERTIFICATE_SERIAL_NUMBER",
                        cki.getCertificate().getSerialNumber().toString(16));
                // On success the entry carries the opened KeyStore next to its chain and serial;
                // re-putting the alias writes back the same value it just read.
                sessionData.put("$$KEY_STORE", keyStore);
                sessionData.put("$$KEY_STORE_ALIAS", alias);

                return new JsonSuccessfulResponse();

            } catch (CertificateException | IOException | KeyStoreException
                    | NoSuchAlgorithmException | UnrecoverableKeyException ex) {

                LOG.log(Level.SEVERE, name, ex.getMessage());
                // expirePassword runs only for these checked exceptions, the path a wrong password
                // takes, not for other throwables.
                expirePassword(sessionData);

                // Application.clarifyErrorMessage may turn the exception into a more specific
                // response; a null result falls back to the generic JsonRuntimeException.
                JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
                if (res != null)
                    return res;

                return new JsonRuntimeException(ex.getClass().getSimpleName(),
                        ex.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);

                JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
                if (res != null)
                    return res;

                return new JsonRuntimeException(t.getClass().getSimpleName(),
                        t.getMessage() + DebugUtils.atMessage());
            }

        }

        return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    /**
     * Requires the user to accept PasswordChangeWarningController first. It then opens the file
     * with the current password, reads the chain and key, and asks twice for the new password. It
     * rewrites the same file and finally drops the session entry, so the id must be reloaded with
     * load_key.
     */
    @Func(name = "change_password", desc = "Изменить пароль хранилища ключей")
    public JsonResponse changePassword(
            @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {

        SessionData sessionData = sessionManager.getSessionData(pfxId);
        Type type = sessionManager.getSessionDataType(pfxId);
        if (type == null)
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

        if (type.equals(Type.PFX_KEY_STORE)) {

            if (PasswordChangeWarningController.agree()) {

                String password = askKeyPassword("Пароль ключа",
                        "<html>Введите текущий пароль ключа<br />"
                                + sessionData.get("$$KEY_STORE_PATH"));
                if (password == null)
                    return new JsonFailResponse(-5, "Ввод пароля отменен");

                try {

                    File f = new File((String) sessionData.get("$$KEY_STORE_PATH"));
                    // Checking existence first yields a -2 response instead of a
                    // FileNotFoundException from the stream below.
                    if (!f.exists())
                        return new JsonFailResponse(-2, "Файл ключа не существует");

                    KeyStore keyStore = KeyStore.getInstance(KS_TYPE);

                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }

                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // The key is read with the store password; if the entry uses a different one,
                    // UnrecoverableKeyException goes to the first catch.
                    Key key = keyStore.getKey(alias, password.toCharArray());

                    String newPassword = askKeyPassword("Пароль ключа",
                            "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа<br />"
                                    + sessionData.get("$$KEY_STORE_PATH"));
                    if (newPassword == null)
                        return new JsonFailResponse(-5, "Ввод пароля отменен");
                    String newPassword2 = askKeyPassword("Пароль ключа",
                            "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа еще раз<br />"
                                    + sessionData.get("$$KEY_STORE_PATH"));
                    if (newPassword2 == null)
                        return new JsonFailResponse(-5, "Ввод пароля отменен");
                    // Both prompts must match exactly; on a mismatch nothing is written and the
                    // old file stays as it was.
                    if (!newPassword.equals(newPassword2))
                        return new JsonFailResponse(-6, "Новые пароли не соответствуют");

                    // Re-adds the same key and chain under the same alias, now protected by the
                    // new password, and saveKeyStore writes over the original path.
                    keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                    keyUtils.saveKeyStore(keyStore, f.getAbsolutePath(), newPassword);

                    // Removed only after the save succeeds; on any failure above the entry stays
                    // usable.
                    sessionManager.unsetSessionData(pfxId);
                    return new JsonSuccessfulResponse();
                } catch (CertificateException | IOException | KeyStoreException
                        | NoSuchAlgorithmException | UnrecoverableKeyException ex) {

                    LOG.log(Level.SEVERE, name, ex);

                    JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
                    if (res != null)
                        return res;

                    return new JsonRuntimeException(ex.getClass().getSimpleName(),
                            ex.getMessage() + DebugUtils.atMessage());
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);

                    JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
                    if (res != null)
                        return res;

                    return new JsonRuntimeException(t.getClass().getSimpleName(),
                            t.getMessage() + DebugUtils.atMessage());
                }
            } else {
                return new JsonFailResponse(-5, "Отмена операции");
            }

        }

        return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    /**
     * Removes only PFX_KEY_STORE entries; a KEY_PAIR id or an unknown id is reported as -10 and
     * left in place.
     */
    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {

        Type type = sessionManager.getSessionDataType(pfxId);
        if (type != null && type.equals(Type.PFX_KEY_STORE)) {
            sessionManager.unsetSessionData(pfxId);
            return new JsonSuccessfulResponse();
        }

        return new JsonFailResponse(-10, "Идентификатор ключа типа '"
                + Type.PFX_KEY_STORE + "' не найден");
    }

    /**
     * Writes a new PKCS12 file whose single entry is a private key plus a verified
     * three-certificate chain. With a KEY_PAIR session the key comes from "$$KEY_PAIR"; with a
     * PFX_KEY_STORE session it comes from the stored file, opened with a freshly prompted
     * password. The 'alias' argument names the new entry in both cases.
     */
    @Func(name = "save_pfx",
            desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата PFX")
    public JsonResponse savePfx(@Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id",
                 desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)")
                     String id, 
            @Arg(name = "new_key_password",
                 desc = "Пароль для нового ключа")
                     String new_key_password,
            @Arg(name = "subject_certificate_64",
                 desc = "Сертификат субъекта в кодировке BASE64")
                     String subject_certificate_64,
            @Arg(name = "ca_certificate_64",
                 desc = "Сертификат Центра Регистрации в кодировке BASE64")
                     String ca_certificate_64,
            @Arg(name = "root_certificate_64",
                 desc = "Корневой сертификат в кодировке BASE64")
                     String root_certificate_64) {

        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME))
            return new JsonFailResponse(-2, "Аргумент 'path' недействителен");

        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk))
            return new JsonFailResponse(-11, "Диск не найден");
        // Stricter than load_key: only uppercase ASCII letters and digits, for example "DS123"
        // passes while "ds123", "A-1" or "" fail.
        if (!name.matches("^[A-Z0-9]+$"))
            return new JsonFailResponse(-2, "Имя файла содержит неразрешенные символы");

        SessionData sessionData = sessionManager.getSessionData(id);
        Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

        // The directory is created before the session type is branched on, so a call that ends in
        // -9 may still leave a new DSKEYS directory behind.
        File dir = new File(disk, path);
        if (!dir.exists())
            if (!dir.mkdirs())
                return new JsonFailResponse(-90, "Ошибка при создании директории");

        File pfxFile = new File(dir, name + ".pfx");
        // Only the KEY_PAIR path refuses an existing file; in PFX_KEY_STORE mode an existing file
        // with this name is overwritten.
        if (pfxFile.exists() && type.equals(Type.KEY_PAIR))
            return new JsonFailResponse(-2, "Файл уже существует, выберите другое имя файла");

        try {

            // Each argument is Base64-decoded and parsed with the plugin's provider; malformed
            // input surfaces as an exception caught at the end.
            X509Certificate subjectCert = 
                CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = 
                CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = 
                CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // Checks each link: subject signed by the CA key, CA signed by the root key, and the
            // root self-signed. A failed check throws and no file is written.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());
            
            // Order is leaf first, then CA, then root, the order KeyStore.setKeyEntry expects for
            // a certificate chain.
            List<X509Certificate> chainList = new LinkedList<>();
            chainList.add(subjectCert);
            chainList.add(caCert);
            chainList.add(rootCert);
            
            X509Certificate[] chain = chainList.toArray(new X509Certificate[0]);

            // Показываем сообщение если Java версия не 1.8.*
            String javaVersion = System.getProperty("java.version");
            // The dialog appears only when java.version is set and does not start with "1.8."; for
            // example "11.0.2" prompts and "1.8.0_292" does not. Any answer but Yes, including
            // closing the dialog, returns -5 before anything is written.
            if (javaVersion != null && !javaVersion.startsWith("1.8.")
                    && JOptionPane.showConfirmDialog(null, String.format(
                                "У вас установлена JAVA с версией %s.\n"
                                + "Для создания PFX-ключа которая будет совместима с\n"
                                + "Windows версией E-IMZO и мобильным приложением E-IMZO ID-CARD то\n"
                                + "следует удалить JAVA %s и установить JAVA 1.8.\n\n"
                                + "Если вы не планируете переносить файл PFX-ключа на\n"
                                + "Windows версию E-IMZO или мобильное приложение E-IMZO ID-CARD то\n"
                                + "нажмите на кнопку \"Да\"\n\n"
                                + "Продолжить создание PFX-ключа ?", javaVersion, javaVersion),
                                "Внимание", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                return new JsonFailResponse(-5, "Отменено пользователем");

            if (type.equals(Type.KEY_PAIR)) {

                // A KEY_PAIR entry is expected to hold a KeyPair under "$$KEY_PAIR"; a wrong type
                // here ends in the Throwable catch.
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                PublicKey cpubKey = subjectCert.getPublicKey();  // from certificate
                PrivateKey prvtKey = keyPair.getPrivate();
                PublicKey exptKey = keyPair.getPublic();


                // The certificate's public key must pair with the private key. When both public
                // keys are YTECOzDSTPublicKey, the error lists the X and Y of the pair's key
                // (expected) and the certificate's key (received) in hex, e.g. 255 shows as 0xff.
                // Other key types get the short message.
                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                    if (exptKey instanceof YTECOzDSTPublicKey &&
                        cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey)exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey)cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для "
                                + "закрытого ключа. Требуется X:0x"+exptX+",Y:0x"+exptY
                                + " получено X:0x"+certX+",Y:0x"+certY+"");
                    } else {
                        return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для "
                                + "закрытого ключа.");
                    }
                }

                // load(null, ...) starts an empty store; the one password protects both the entry
                // and the file written by saveKeyStore.
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                keyStore.load(null, new_key_password.toCharArray());
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), new_key_password);

                // The KEY_PAIR entry is dropped once the file exists, so the same id cannot write
                // a second file.
                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();

             } else if (type.equals(Type.PFX_KEY_STORE)) {

                // Prompts for the source store's password even when verify_password already
                // succeeded for this id; the store is re-read from its recorded path.
                String password = askKeyPassword("Пароль ключа",
                        "<html>Введите пароль ключа<br />"
                                + sessionData.get("$$KEY_STORE_PATH"));
                if (password == null)
                    return new JsonFailResponse(-5, "Ввод пароля отменен");

                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);

                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String storedAlias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                // The key is read under the alias recorded at load time, while the new file uses
                // the 'alias' argument, so the entry can be renamed.
                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore, storedAlias, password);

                PublicKey cpubKey = subjectCert.getPublicKey();  // from certificate
                PrivateKey prvtKey = cki.getPrivateKey();        // from p12
                // The expected key shown in the error message is the public key of the certificate
                // already in the source store.
                PublicKey exptKey = cki.getCertificate().getPublicKey();

                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                    if (exptKey instanceof YTECOzDSTPublicKey &&
                        cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey)exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey)cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для "
                                + "закрытого ключа. Требуется X:0x"+exptX+",Y:0x"+exptY
                                + " получено X:0x"+certX+",Y:0x"+certY+"");
                    } else {
                        return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для "
                                + "закрытого ключа.");
                    }
                }

                // A fresh empty store replaces the loaded one, so the new file holds only this
                // entry and none of the source file's other aliases.
                keyStore = KeyStore.getInstance(KS_TYPE);
                keyStore.load(null, new_key_password.toCharArray());
                keyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), new_key_password);

                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();

            }

       } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException
                | InvalidKeyException | NoSuchProviderException | SignatureException
                | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(),
                    ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage());
        }

        // Reached only for a session type other than KEY_PAIR or PFX_KEY_STORE, after the
        // directory step and after the certificate checks and version dialog.
        return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    /**
     * Accepts only KEY_PAIR sessions. It builds a chain with CommonUtils.issueTemporaryCertificate
     * from the pair's public key and the X.500 name, then saves it with the private key under
     * 'alias'. The given password protects both entry and file.
     */
    @Func(name = "save_temporary_pfx",
            desc = "Сохранить ключевую пару и самоподписанный сертификат"
                   + " во временный файл формата PFX")
    public JsonResponse saveTemporaryPfx(@Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true)
            String path, 
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id", desc = "Идентификатор новой ключевой пары") String id,
            @Arg(name = "password", desc = "Пароль для временного ключа") String password,
            @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500")
                String subject_x500_name) {

        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME))
            return new JsonFailResponse(-2, "Аргумент 'path' недействителен");

        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk))
            return new JsonFailResponse(-11, "Диск не найден");
        if (!name.matches("^[A-Z0-9]+$"))
            return new JsonFailResponse(-2, "Имя файла содержит неразрешенные символы");

        SessionData sessionData = sessionManager.getSessionData(id);
        Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

        File dir = new File(disk, path);
        if (!dir.exists())
            if (!dir.mkdirs())
                return new JsonFailResponse(-90, "Ошибка при создании директории");

        File pfxFile = new File(dir, name + ".pfx");
        if (pfxFile.exists() && type.equals(Type.KEY_PAIR))
            return new JsonFailResponse(-2, "Файл уже существует, выберите другое имя файла");

        try {

            if (type.equals(Type.KEY_PAIR)) {

                // Показываем сообщение если Java версия не 1.8.*
                String javaVersion = System.getProperty("java.version");
                // Unlike save_pfx, the version dialog is shown only inside the KEY_PAIR branch, so
                // other session types reach -9 without any prompt.
                if (javaVersion != null && !javaVersion.startsWith("1.8.")
                        && JOptionPane.showConfirmDialog(null, String.format(
                                "У вас установлена JAVA с версией %s.\n"
                                + "Для создания PFX-ключа которая будет совместима с\n"
                                + "Windows версией E-IMZO и мобильным приложением E-IMZO ID-CARD то\n"
                                + "следует удалить JAVA %s и установить JAVA 1.8.\n\n"
                                + "Если вы не планируете переносить файл PFX-ключа на\n"
                                + "Windows версию E-IMZO или мобильное приложение E-IMZO ID-CARD то\n"
                                + "нажмите на кнопку \"Да\"\n\n"
                                + "Продолжить создание PFX-ключа ?", javaVersion, javaVersion),
                                        "Внимание", JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return new JsonFailResponse(-5, "Отменено пользователем");

                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
                X509Certificate[] chain = CommonUtils.issueTemporaryCertificate(
                        keyPair.getPublic(), subject_x500_name, provider);

                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                keyStore.load(null, password.toCharArray());
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), password);

                // Dropping the KEY_PAIR entry here means the same pair cannot then be passed to
                // save_pfx under this id.
                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();

            }

        } catch (CertificateException | IOException | KeyStoreException
                | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(),
                    ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage());
        }

        // Any non-KEY_PAIR session ends here, after the name checks and possibly after creating
        // the directory.
        return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    /**
     * Results list the disk root's files first, then those in DSKEYS. The existence test covers
     * only the disk root; a missing DSKEYS is handled by findKey when listFiles returns null.
     */
    private List<KeyInfo> findPfxCertificates(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<>();
        File dir = new File(disk);
        if (dir.exists())
            findKey(keyInfos, disk, "");
        if (dir.exists())
            findKey(keyInfos, disk, DSKEY_DIR_NAME);
        return keyInfos;
    }

    /**
     * listFiles returns null when dir is not a readable directory, which adds nothing. Each file
     * is parsed on its own, and a failure is logged and that file skipped. One KeyInfo is added
     * per alias, so a file with two aliases yields two entries.
     */
    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {
        File dir = new File(disk, path);
        File[] userPfxFiles = dir.listFiles(new PfxFileFilter());
        if (userPfxFiles == null)
            return;
        for (File userPfxFile : userPfxFiles)
            try {
                byte[] raw =
                        CommonUtils.loadFromFile(userPfxFile.getAbsolutePath());
                List<String> aliases = listAliases(raw);
                for (String alias : aliases)
                    keyInfos.add(new KeyInfo(disk, path,
                        userPfxFile.getName().replace(".pfx", ""), alias));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "", t);
            }
    }

    /**
     * Loads the store from memory with a null password, so aliases can be listed without asking
     * the user. Aliases come back in the store's enumeration order.
     */
    private List<String> listAliases(byte[] pfx)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        List<String> list = new LinkedList<>();
        ByteArrayInputStream bis = new ByteArrayInputStream(pfx);
        KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
        keyStore.load(bis, null);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements())
            list.add(aliases.nextElement());
        return list;
    }

}
