/*
 * Exposes YTKS key-store files on local disks as plugin functions: listing the certificates they
 * hold, loading one key into a session, checking or changing its password, unloading it, and
 * writing a new store. The list functions scan each disk's root and its DSKEYS folder through
 * findYtksCertificates and findKey, which open every store with the fixed read-only password.
 * loadKey caches the opened store, alias, path and chain in a SessionData under a session id.
 * verifyPassword, changePassword, unloadKey and saveYtks look that id up again and act only when
 * its type matches. setProvider must run first, since every store operation goes through the
 * keyUtils it builds.
 */
package uz.yt.eimzo.kernel.plugin.ytks;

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

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.ytks.filter.YtksFileFilter;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonListYtksCertificatesResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CertKeyUtils;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;

public class YtksPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(YtksPlugin.class.getName());
    /**
     * The only non-empty value accepted for the path argument, and the second folder scanned on
     * each disk besides its root.
     */
    private static final String DSKEY_DIR_NAME = "DSKEYS";

    public YtksPlugin() {
        // Registers the plugin under the function prefix name "ytks" with a human-readable
        // description.
        super("ytks", "Плагин для работы с файлами хранилища ключей формата YTKS");
    }

    /**
     * Built from the provider in setProvider; until then it is null, so no function that opens or
     * saves a store can run before setProvider.
     */
    private KeyUtils keyUtils;

    @Override
    public void setProvider(Provider provider) {
        // The superclass keeps the provider first, so the provider field used for certificate
        // conversion and verification stays in step with keyUtils.
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(
            @Arg(name = "disk", desc = "Диск") String disk) {

        Set<String> disks = CommonUtils.findDisks();

        // Only disks reported by findDisks are scanned, so an arbitrary directory string is
        // refused with code -11 before anything is read.
        if (!disks.contains(disk)) return new JsonFailResponse(-11, "Диск не найден");

        return new JsonListYtksCertificatesResponse(findYtksCertificates(disk));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        // Results from all disks are appended in the iteration order of the set returned by
        // findDisks.
        List<KeyInfo> keys = new LinkedList<KeyInfo>();
        Set<String> disks = CommonUtils.findDisks();

        for (String disk : disks) {
            keys.addAll(findYtksCertificates(disk));
        }

        return new JsonListYtksCertificatesResponse(keys);
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber
    ) {
        // Rejects any path other than empty or DSKEYS with code -2, so the store can only sit in a
        // disk root or its DSKEYS folder.
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME))
            return new JsonFailResponse(-2, "Аргумент 'path' недействителен");

        Set<String> disks = CommonUtils.findDisks();

        if (!disks.contains(disk)) return new JsonFailResponse(-11, "Диск не найден");

        String fileName = name + ".yks";
        // A name with a path separator fails this test, because getName keeps only the last
        // segment: name "a/b" gives "a/b.yks", whose getName is "b.yks", so the request is
        // refused.
        if (!new File(fileName).getName().equals(fileName))
            return new JsonFailResponse(-2, "Имя файла содержит неразрешенные символы");

        SessionData data;
        File dir = new File(disk, path);
        File yksFile = new File(dir, fileName);

        try {
            // The store is opened with the fixed read-only password rather than the user's
            // password, so loading needs no prompt; the private key is only unlocked later with
            // the user's password.
            KeyStore keyStore = keyUtils.openKeyStore(yksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));
            X509Certificate[] chain = getYtksChain(keyStore, alias);

            // BigInteger.toString(16) gives lowercase hex with no leading zeros, so the
            // serialNumber argument must use the same form: a serial of 255 matches "ff" but not
            // "FF" or "00ff".
            if (!chain[0].getSerialNumber().toString(16).equals(serialNumber))
                return new JsonFailResponse(-2, "Сертификат с именем [" + alias + "] не найден в YKS-файле " + yksFile.getAbsolutePath());

            data = new SessionData();
            // These entries are read back by verifyPassword, changePassword and saveYtks; the
            // $TYPE value is what getSessionDataType compares against YTKS_KEY_STORE.
            data.put("$TYPE", SessionManager.Type.YTKS_KEY_STORE.name());
            data.put("$$CERTIFICATE_SERIAL_NUMBER", chain[0].getSerialNumber().toString(16));
            data.put("$$CERTIFICATE_CHAIN", chain);
            data.put("$$KEY_STORE", keyStore);
            data.put("$$KEY_STORE_ALIAS", alias); // для KEY_STORE
            data.put("$$KEY_STORE_PATH", yksFile.getAbsolutePath()); // для KEY_STORE
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            // Other failures end here, including a missing alias: getCertificateChain then returns
            // null and getYtksChain fails on it.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }

        // The session is stored only after every check has passed, so a failed load leaves no
        // session behind.
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей")
    public JsonResponse verifyPassword(
            @Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId
    ) {
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        // A null type means the id is unknown, so code -10 is returned before sessionData is used.
        if (type == null) return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            String password = askKeyPassword(
                    "Пароль ключа",
                    "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
                    sessionData, true);
            // A null password from the prompt is treated as a cancel and reported as -5 without
            // touching the store.
            if (password == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

            try {
                // The return value is ignored; the call only shows whether the entered password
                // unlocks the key under the stored alias.
                keyUtils.fetchKeyInfo(
                        (KeyStore) sessionData.get("$$KEY_STORE"),
                        (String) sessionData.get("$$KEY_STORE_ALIAS"),
                        password
                );
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, this.name, ex.getMessage());
                // Only the checked failures, such as a wrong password, pass the session to
                // expirePassword; unexpected errors return without it.
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, this.name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }

            return new JsonSuccessfulResponse();
        }

        return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    @Func(name = "change_password", desc = "Изменить пароль хранилища ключей")
    public JsonResponse changePassword(
            @Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId
    ) {
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null) return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {

            String password = askKeyPassword(
                    "Пароль ключа",
                    "<html>Введите текущий пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH")
            );
            if (password == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

            try {
                // Rereads the file from disk rather than the cached store, so the current password
                // is checked both by load and by getKey.
                File f = new File((String) sessionData.get("$$KEY_STORE_PATH"));
                // A file deleted or moved since load_key is reported as -2 before any new password
                // is requested.
                if (!f.exists()) return new JsonFailResponse(-2, "Файл ключа не существует");

                KeyStore keyStore = KeyStore.getInstance(KeyUtils.KEYSTORE_TYPE);
                try (FileInputStream is = new FileInputStream(f)) {
                    keyStore.load(is, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                Certificate[] chain = keyStore.getCertificateChain(alias);
                // The same password is used for the store and for the key entry, so this step
                // assumes both passwords are equal.
                Key key = keyStore.getKey(alias, password.toCharArray());
                String newPassword = askKeyPassword(
                        "Пароль ключа",
                        "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH")
                );
                // A cancel on either new-password prompt returns -5 before anything is written, so
                // the file on disk is unchanged.
                if (newPassword == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

                String newPassword2 = askKeyPassword(
                        "Пароль ключа",
                        "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа еще раз<br />" + sessionData.get("$$KEY_STORE_PATH")
                );
                if (newPassword2 == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

                // The two entries are compared exactly; any difference returns -6 and nothing is
                // saved.
                if (!newPassword.equals(newPassword2))
                    return new JsonFailResponse(-6, "Новые пароли не соответствуют");

                // Replaces the entry under the same alias with the same key and chain, protected
                // by the new password, and saveKeyStore writes it back to the original path.
                keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, f.getAbsolutePath(), newPassword);

                // The cached session still holds the store as it was before the change, so it is
                // dropped; a further operation needs a new load_key.
                sessionManager.unsetSessionData(ytksId);
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, this.name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, this.name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }

            return new JsonSuccessfulResponse();
        }

        return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(
            @Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId
    ) {
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        // Only YTKS_KEY_STORE sessions are removed here; an id of any other type, or an unknown
        // id, gets code -10 and is left untouched.
        if (type != null && type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            sessionManager.unsetSessionData(ytksId);
            return new JsonSuccessfulResponse();
        }

        return new JsonFailResponse(-10, "Идентификатор ключа типа '"
                + SessionManager.Type.YTKS_KEY_STORE + "' не найден");
    }

    @Func(name = "save_ytks", desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата YTKS")
    public JsonResponse saveYtks(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id", desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)") String id,
            @Arg(name = "new_key_password", desc = "Пароль для нового ключа") String new_key_password,
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64
    ) {
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME))
            return new JsonFailResponse(-2, "Аргумент 'path' недействителен");

        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) return new JsonFailResponse(-11, "Диск не найден");

        // Stricter than the check in loadKey: only uppercase Latin letters and digits are allowed,
        // so "KEY01" passes while "key01" or "KEY-01" returns -2.
        if (!name.matches("^[A-Z0-9]+$"))
            return new JsonFailResponse(-2, "Имя файла содержит неразрешенные символы");

        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

        File dir = new File(disk, path);
        // Creates the target folder when it is missing; -90 means it was absent and mkdirs failed.
        if (!dir.exists() && !dir.mkdirs()) return new JsonFailResponse(-90, "Ошибка при создании директории");

        File yksFile = new File(dir, name + ".yks");
        // A new key pair may not overwrite an existing file, while an id of a loaded store may, so
        // certificates for an existing key can be written over a file of the same name.
        if (yksFile.exists() && type.equals(SessionManager.Type.KEY_PAIR))
            return new JsonFailResponse(-2, "Файл уже существует, выберите другое имя файла");

        try {
            X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // Each certificate must be signed by the next one and the root by itself; verify
            // throws on a bad signature, and the handler below turns that into a
            // JsonRuntimeException.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            List<X509Certificate> chainList = new LinkedList<X509Certificate>();
            // The order is subject, CA, root, so index 0 is the subject certificate that
            // getYtksChain callers and loadKey read as chain[0].
            chainList.add(subjectCert);
            chainList.add(caCert);
            chainList.add(rootCert);
            X509Certificate[] chain = chainList.toArray(new X509Certificate[0]);

            if (type.equals(SessionManager.Type.KEY_PAIR)) {
                // A KEY_PAIR session is expected to hold a KeyPair under $$KEY_PAIR; only its
                // private key is stored in the file.
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = keyPair.getPrivate();
                PublicKey exptKey = keyPair.getPublic();

                // The subject certificate's public key must match the private key being saved, or
                // the new store would pair a certificate with the wrong key.
                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {

                    // For OzDST keys, the error message also lists the expected and received
                    // public-key point coordinates in hex, so the mismatch can be seen.
                    if (exptKey instanceof YTECOzDSTPublicKey
                            && cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;

                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);

                        return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    }

                    return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для закрытого ключа.");
                }

                // The store is created with new_key_password, and the key entry uses the same
                // password, matching what changePassword expects.
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);
                // The key-pair session is removed once the file is saved, so the same id cannot
                // write a second file.
                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();
            } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {

                // The password unlocks the key in the cached store. It is asked for only after the
                // three certificates have been parsed and verified, so bad input fails without a
                // prompt.
                String password = askKeyPassword(
                        "Пароль ключа",
                        "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH")
                );
                if (password == null) return new JsonFailResponse(-5, "Ввод пароля отменен");

                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(
                        (KeyStore) sessionData.get("$$KEY_STORE"),
                        (String) sessionData.get("$$KEY_STORE_ALIAS"),
                        password
                );

                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = cki.getPrivateKey();
                // The expected key comes from the certificate already in the store and is used
                // only in the mismatch message; the match itself is checked against the private
                // key.
                PublicKey exptKey = cki.getCertificate().getPublicKey();

                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {

                    if (exptKey instanceof YTECOzDSTPublicKey
                            && cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;

                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);

                        return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    }

                    return new JsonFailResponse(-2, "Открытый ключ сертификата не подходит для закрытого ключа.");
                }

                // A fresh store is built rather than changing the cached one, so the old chain is
                // replaced by the three new certificates under the given alias and password.
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                keyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);
                sessionManager.unsetSessionData(id);

                return new JsonSuccessfulResponse();
            }
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }

        // Reached only when the session type is neither KEY_PAIR nor YTKS_KEY_STORE.
        return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    private List<KeyInfo> findYtksCertificates(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<KeyInfo>();
        File dir = new File(disk);

        // Both the disk root and its DSKEYS folder are scanned, in that order, with path "" and
        // DSKEYS recorded in each KeyInfo so loadKey can find the file again.
        if (dir.exists()) findKey(keyInfos, disk, "");
        if (dir.exists()) findKey(keyInfos, disk, DSKEY_DIR_NAME);

        return keyInfos;
    }

    private X509Certificate[] getYtksChain(KeyStore keyStore, String keyAlias) throws KeyStoreException, IOException, CertificateException {
        // Returns null when the alias has no chain, and the loop below then fails on chain.length.
        Certificate[] chain = keyStore.getCertificateChain(keyAlias);

        X509Certificate[] certs = new X509Certificate[chain.length];
        int i = 0;

        for (Certificate cer : chain) {
            // Each certificate is rebuilt from its encoding through the plugin's provider, keeping
            // the store's order, so index 0 stays the end-entity certificate.
            certs[i] = CommonUtils.convert(cer.getEncoded(), provider);
            i++;
        }

        return certs;
    }

    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {
        KeyStore keyStore;
        File dir = new File(disk, path);
        // listFiles returns null when the folder is missing or is not a directory, so such folders
        // add no entries.
        File[] userYtksFiles = dir.listFiles(new YtksFileFilter());

        if (userYtksFiles == null) return;

        for (File userYtksFile : userYtksFiles) {
            try {
                // Opened with the fixed read-only password, so listing never prompts the user.
                keyStore = keyUtils.openKeyStore(userYtksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));
                Enumeration<String> aliases = keyStore.aliases();

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    // Each alias yields one KeyInfo built from the first certificate of its chain.
                    X509Certificate[] certs = getYtksChain(keyStore, alias);
                    X509Certificate certificate = certs[0];

                    keyInfos.add(new KeyInfo(
                            disk, path,
                            userYtksFile.getName().replaceAll("\\.yks$", ""),
                            alias,
                            certificate.getSerialNumber().toString(16),
                            certificate.getSubjectDN().getName(),
                            certificate.getNotBefore(),
                            certificate.getNotAfter(),
                            certificate.getIssuerDN().getName(),
                            certificate.getPublicKey().getAlgorithm()
                    ));
                }

            } catch (Throwable t) {
                // Failures are logged per file and the scan moves on, so one unreadable store does
                // not hide the others; entries already added from that file are kept.
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }
}
