package uz.yt.eimzo.kernel.plugin.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.PKINewPFXController;
import uz.yt.eimzo.kernel.plugin.pki.dto.PFXInfo;
import uz.yt.eimzo.kernel.plugin.pki.dto.PkiEnrollmentData;
import uz.yt.eimzo.kernel.plugin.pki.json.JsonEnrollPfxStep1Response;
import uz.yt.eimzo.kernel.plugin.pki.json.JsonEnrollPfxStep2Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.CertKeyUtils;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;

/**
 * Класс для взаимодействия с ИОК (PKI).
 * 
 */
public class PkiPlugin extends AbstractPlugin {

	private static final Logger LOG = Logger.getLogger(PkiPlugin.class.getName());

	private static final String DSKEY_DIR_NAME = "DSKEYS";

	// тип хранения ключей
	public static final String KS_TYPE = "PKCS12";

	private KeyUtils keyUtils;
	
	/**
	 * Конструирует плагин PKI.
	 */
	public PkiPlugin() {
		super("pki", "Плагин для взаимодействия с ИОК");
	}
	
	/**
	 * Устанавливает провайдер
	 * @param provider
	 */
	@Override
	public void setProvider(Provider provider) {
		super.setProvider(provider);
		
		// keyUtils exists only after setProvider. An enroll call before that fails with a
		// NullPointerException, which is returned as JsonRuntimeException.
		this.keyUtils = new KeyUtils(provider);
	}

	private static final Lock lock = new ReentrantLock();
	/**
	 * A plain HashMap is enough because it is only read and changed while the lock is held. An
	 * entry is added only after step 1 fully succeeds and removed only after step 2 succeeds. A
	 * failed step 2 leaves it in place for a retry with the same GUID.
	 */
	private static final Map<String, PkiEnrollmentData> PROCESS_DATA = new HashMap<>();

	// -------------------- Enroll Step 1 --------------------

	/**
	 * Шаг №1 для процесса регистрации в ИОК с использованием PFX. <br>
	 * <br>
	 * Алгоритм:<br>
	 * <br>
	 * 1. Находим доступные диски<br>
	 * 2. Запрашиваем путь и пароль<br>
	 * 3. Генерируем ключевую пару<br>
	 * 4. Формируем запрос PKCS10<br>
	 * 5. Формируем временный сертификат<br>
	 * 6. Формируем PFX <br>
	 * 7. Подписываем и вкладываем данные в документ<br>
	 * <br>
	 * 
	 * @param guid
	 *        Идентификатор процесса GUID (с учетом регистра) <br>
	 * 
	 *        На одном процессе должен быть один GUID<br>
	 *        <b>Пример</b> - E2954B72-7B46-49B2-9AAC-30F49158B453<br>
	 * 
	 * @param algName
	 *        Название алгоритма <br>
	 * 
	 * @param seed
	 *        случайные данные для инициализации генератора случайных чисел <br>
	 * 
	 * @param subject_x500_name
	 *        Имя субъекта в формате X.500 <br>
	 * 
	 * @param cpList
	 *        OIDы политик применения сертификатов, разделенных запятой <br>
	 * 
	 *        Пример <br>
	 *        1.3.6.1.4.1.35634.10.1.2.3,1.3.6.1.4.1.35634.10.1.4 <br>
	 * 
	 * @param fileName
	 *        Имя файла без расширения (если тип носителя ключа - файл). <br>  
	 *        Допустимы только заглавные латинские буквы и цифры <br>
	 * 
	 * @param data_64
	 *        Данные в кодировке BASE64. <br>
	 * 
	 *        Данные будут предварительно подписаны и вложены в документ <br>
	 * 
	 * @return Строка JSON с набором параметров: <br>
	 *         GUID, запрос PKCS#10 и подписанный документ PKCS#7 в кодировке BASE64,
	 *         пароль и путь к диску <br>
	 *         <br>
	 */
	@Func(name = "enroll_pfx_step1",
			desc = "Шаг №1 для получения ключа PFX")
	public JsonResponse enrollPfxStep1(
			@Arg(name = "guid",
					desc = "Идентификатор процесса GUID")
					String guid,
			@Arg(name = "alg_name",
					desc = "Название алгоритма")
					String algName,
			@Arg(name = "seed",
					desc = "Случайные данные для инициализации генератора случайных чисел")
					String seed,
			@Arg(name = "subject_x500_name",
					desc = "Имя субъекта в формате X.500")
					String subject_x500_name,
			@Arg(name = "cp_list",
					desc = "OIDы политик применения сертификатов разделенных запятой")
					String cpList,
			@Arg(name = "file_name",
					desc = "Имя файла без расширения (если тип носителя ключа - файл)")
					String fileName,
			@Arg(name = "data_64",
					desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены "
							+ "в документ)")
			String data_64) {
		// tryLock does not wait. A second call from any instance gets -20 at once instead of
		// blocking, even while this call holds the lock during the key dialog. Step 2 uses the
		// same static lock, so only one step of one process runs at a time.
		if (lock.tryLock()) {
			try {
				if (PROCESS_DATA.containsKey(guid)) {
					return new JsonFailResponse(-2,
							"Идентификатор процесса GUID уже существует");
				}

				// A null cp_list, file_name or data_64 throws a NullPointerException that is
				// returned as JsonRuntimeException.
				if (cpList.isEmpty()) {
					return new JsonFailResponse(-2,
							"OIDы политик применения сертификатов не переданы");
				}

				// Invalid Base64 throws and ends up in the catch below. The lock is still released
				// in finally.
				byte[] data = Base64.decode(data_64);
				
				// данные от Use Case
				PkiEnrollmentData ped = new PkiEnrollmentData();
				
				// The name can only be one or more of A-Z and 0-9, with no dots or separators, so
				// the file always lands directly in DSKEYS.
				if (!fileName.matches("^[A-Z0-9]+$")) {
					return new JsonFailResponse(-2,
							"Имя файла содержит неразрешенные символы");
				}

				Set<String> disks = CommonUtils.findDisks();
				if (disks.isEmpty()) {
					return new JsonFailResponse(-50,
							"Присоедините USB-диск и повторите попытку");
				}
				
				// диски для выбора в кратком формате
				String[] diskList = disks.toArray(new String[0]);
				// The set is reused for the normalized paths. Two entries that normalize to the
				// same directory collapse into one.
				disks.clear();
				
				// точные пути к файлам на диске 'X:/DSKEYS/*.pfx'
				for (String disk : diskList) {
					File f = new File(disk);
					String dir = disk;

					// A found disk path that is already the DSKEYS directory is replaced by its
					// parent, so "E:\DSKEYS" becomes "E:\" and the directory is not nested.
					if (f.getName().equals(DSKEY_DIR_NAME)) {
						dir = f.getParent();
					}

					dir = dir.endsWith(File.separator) ? dir : dir
							+ File.separator;

					disks.add(dir);
				}
				
				final PKINewPFXController pkinpfxc = new PKINewPFXController();
				PKINewPFXController.PFXInfo pfxi = pkinpfxc.getPFXInfo(disks,
						DSKEY_DIR_NAME + File.separator
								+ fileName + ".pfx");

				if (!pfxi.isOk()) {
					return new JsonFailResponse(-5,
							"Отменено пользователем");
				}

				String password = pfxi.getPassword();
				String disk = pfxi.getPath();
				
				File dir = new File(disk, DSKEY_DIR_NAME);
				if (!dir.exists() && !dir.mkdirs()) {
					return new JsonFailResponse(-90,
							"Ошибка при создании директории");
				}

				File pfxFile = new File(dir, fileName + ".pfx");
				// An existing key file is never overwritten.
				if (pfxFile.exists()) {
					return new JsonFailResponse(-2,
							"Файл ключа уже существует: "
									+ pfxFile.getAbsolutePath());
				}
				final PFXInfo pfxInfo = new PFXInfo(pfxFile);
				ped.setPFXInfo(pfxInfo);
				
				// getBytes uses the platform default charset, so non-ASCII seeds give
				// platform-dependent bytes.
				byte[] seedBytes = seed.getBytes();
				KeyPair keyPair = keyUtils.generateKeyPair(seedBytes, algName);
				ped.setKeyPair(keyPair);

				//оид политики применения сертификатов
				List<PolicyInformation> pliList = new LinkedList<PolicyInformation>();
				// Entries are not trimmed, so "a, b" or "a,,b" fails as an invalid OID. Trailing
				// commas are dropped by split. One bad OID rejects the whole request.
				final String[] oids = cpList.split(",");
				for (String oid : oids) {
					try {
						// Each policy carries a user-notice qualifier whose text is the OID string
						// itself.
						pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(
								oid), new DERSequence(new PolicyQualifierInfo(
								PolicyQualifierId.id_qt_unotice,
								new DERSequence(new DERUTF8String(oid))))));
					} catch (Throwable t) {
						return new JsonFailResponse(-2,
								"Передан недействительный OID политики "+
						"применения сертификатов");
					}
				}

				Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = 
						new HashMap<ASN1ObjectIdentifier, ASN1Encodable>();
				// The policies extension is marked critical and goes into the PKCS#10
				// extensionRequest attribute.
				Extensions extensions = new Extensions(new Extension[] {
					new Extension(Extension.certificatePolicies, true,
							new CertificatePolicies(
							pliList.toArray(new PolicyInformation[0]))
							.toASN1Primitive().getEncoded("DER"))});
				attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
						extensions);

				PKCS10CertificationRequest pkcs10 = 
						keyUtils.makePKCS10Request(keyPair, subject_x500_name,
								attrs);
				ped.setCertificationRequest(pkcs10);
				
				// В PFX
				//------------------------------------------------------------

				ped.setTokenType("pfx");
				
				// In step 1 the alias is only the subject name. Step 2 stores the key under a
				// longer alias.
				String alias = subject_x500_name;
				X509Certificate[] chain = 
						CommonUtils.issueTemporaryCertificate(
								keyPair.getPublic(), subject_x500_name, this.provider);

				KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
				keyStore.load(null, password.toCharArray());
				
				keyStore.setKeyEntry(alias, keyPair.getPrivate(),
						password.toCharArray(), chain);
				
				byte[] pkcs12 = keyUtils.writeKeyStore(keyStore, password);
				pfxInfo.setPKCS12(pkcs12);
				
				// The PKCS#12 bytes are reloaded and the signing key is taken from them. A
				// password or encoding problem then fails here, before anything is cached.
				KeyStore keyStore1 = KeyStore.getInstance(KS_TYPE);
				ByteArrayInputStream bais = new ByteArrayInputStream(pkcs12);
				keyStore1.load(bais, password.toCharArray());
				bais.close();
				
				CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore1, alias, 
						password);
				pfxInfo.setPassword(password);
				
				// Общие для носителей данные
				ped.setX500Name(subject_x500_name);
				
				//подпись файла
				DocumentSigner signer = new DocumentSigner(provider,
						cki.getCertificateChain(), cki.getPrivateKey());
				byte[] pkcs7 = signer.getPkcs7(data, true);
				
				//проверка подписи
				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				// A failed verification throws into the outer catch, so the GUID is never cached
				// and may be used again.
				verifier.verifyPkcs7Attached(new Context(), pkcs7);
				ped.setPKCS7(pkcs7);

				// кеширование
				PROCESS_DATA.put(guid, ped);
				
				JsonEnrollPfxStep1Response res = new JsonEnrollPfxStep1Response(
						guid, 
						Base64.toBase64String(ped.getCertificationRequest().getEncoded()), 
						Base64.toBase64String(ped.getPKCS7()), 
						password, 
						disk);
				
				// Any GUID containing "test" (case-sensitive) gets the temporary certificates.
				// This relies on a chain of at least three entries.
				if(guid.contains("test")){
					// только для тестирования
					res.setTempUserCertificate(Base64.toBase64String(chain[0].getEncoded()));
					res.setTempCACertificate(Base64.toBase64String(chain[1].getEncoded()));
					res.setTempRootCertificate(Base64.toBase64String(chain[2].getEncoded()));
				}
				
				return res;
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				
				return new JsonRuntimeException(t.getClass().getSimpleName(),
						t.getMessage() + DebugUtils.atMessage());
			} finally {
				lock.unlock();
			}
		}

		// This is returned only when another call holds the lock.
		return new JsonFailResponse(-20,
				"В ожидании ввода пользователя");
	}


	// -------------------- Enroll Step 2 --------------------
	
	/**
	 * Шаг №2 для процесса регистрации в ИОК с использованием PFX. <br>
	 * <br>
	 * 
	 * Алгоритм:<br>
	 * <br>
	 * 1. Проверка подписи сертификатов<br>
	 * 2. Проверка пары открытый-закрытый ключ<br>
	 * 3. Запись ключа и цепочки сертификатов в PFX <br>
	 * 4. Подпись данных и вкладывание их в документ <br>
	 * 
	 * Если метод возвращает рузультат, то ключ установлен <br>
	 * <br>
	 * 
	 * @param guid
	 *        Идентификатор процесса GUID, полученный из Шаг №1<br>
	 * 
	 * @param subject_certificate_64
	 *        Сертификат субъекта в кодировке BASE64<br>
	 * 
	 * @param ca_certificate_64
	 *        Сертификат Центра Регистрации в кодировке BASE64 <br>
	 * 
	 * @param root_certificate_64
	 *        Корневой сертификат в кодировке BASE64 <br>
	 * 
	 * @param data_64
	 *        Данные в кодировке BASE64. <br>
	 * 
	 *        Данные будут предварительно подписаны <br>
	 * 
	 * @return Строка JSON с набором параметров: <b><i><br>
	 *         GUID <br>
	 *         подписанный документ PKCS#7 в кодировке BASE64 <br>
	 *         alias - Имя, по которому можно найти ключ: X.500Name + SERIALNUMBER
	 *         + VALIDFROM + VALIDTO <br>
	 *         </i></b> <br>
	 *         <br>
	 */

	@Func(name = "enroll_pfx_step2",
			desc = "Шаг №2 для получения ключа PFX")
	public JsonResponse enrollPfxStep2(
			@Arg(name = "guid",
					desc = "Идентификатор процесса GUID (полученный из Шага №1)")
					String guid,
			@Arg(name = "subject_certificate_64",
					desc = "Сертификат субъекта в кодировке BASE64")
					String subject_certificate_64,
			@Arg(name = "ca_certificate_64",
					desc = "Сертификат Центра Регистрации в кодировке BASE64")
					String ca_certificate_64,
			@Arg(name = "root_certificate_64",
					desc = "Корневой сертификат в кодировке BASE64")
					String root_certificate_64,
			@Arg(name = "data_64",
					desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены "
							+ "в документ)")
			String data_64) {
		
		if (lock.tryLock()) {
			try {
				PkiEnrollmentData ped = PROCESS_DATA.get(guid);

				// This also covers a GUID whose step 2 has already completed.
				if (ped == null) {
					return new JsonFailResponse(-2,
							"Идентификатор процесса GUID не найден");
				}
				
				byte[] data = Base64.decode(data_64);
				
				try {
					X509Certificate subjectCert =
							CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
					X509Certificate caCert =
							CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
					X509Certificate rootCert =
							CommonUtils.convert(Base64.decode(root_certificate_64), provider);

					// The checks are subject signed by CA, CA signed by root, and root
					// self-signed.
					subjectCert.verify(caCert.getPublicKey(), provider.getName());
					caCert.verify(rootCert.getPublicKey(), provider.getName());
					rootCert.verify(rootCert.getPublicKey(), provider.getName());
					
					List<X509Certificate> certList = new LinkedList<X509Certificate>();
					certList.add(subjectCert);
					certList.add(caCert);
					certList.add(rootCert);
					X509Certificate[] chain = certList.toArray(new X509Certificate[0]);
					
					KeyPair keyPair = ped.getKeyPair();
					
					PublicKey cpubKey = subjectCert.getPublicKey();
					PrivateKey prvtKey = keyPair.getPrivate();
					PublicKey exptKey = keyPair.getPublic();
					
					// The issued certificate must carry the public key generated in step 1. For
					// OzDST keys the error shows the expected and received point coordinates in
					// hex, with leading zeros dropped.
					if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
						if (exptKey instanceof YTECOzDSTPublicKey && 
								cpubKey instanceof YTECOzDSTPublicKey) {
							YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
							YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;
							
							String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
							String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
							String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
							String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
							
							return new JsonFailResponse(-2, "Открытый ключ сертификата "
									+ "не подходит для "
									+ "закрытого ключа. Требуется X:0x"
									+ exptX + ",Y:0x" + exptY
									+ " получено X:0x" + certX + ",Y:0x" + certY + "");
						} else {
							return new JsonFailResponse(-2, "Открытый ключ сертификата "
									+ "не подходит для закрытого ключа.");
						}
					}

					String password;
					File pfxFile = ped.getPFXInfo().getPfxFile();
					password = ped.getPFXInfo().getPassword();
					// Помещаем ключ
					String alias;
					// The alias uses the default time zone and a lower-case hex serial without
					// leading zeros. An example is
					// "CN=A,SERIALNUMBER=1f,VALIDFROM=...,VALIDTO=...".
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
					alias = ped.getX500Name() + ",SERIALNUMBER=" +
							subjectCert.getSerialNumber().toString(16) +
							",VALIDFROM=" + sdf.format(subjectCert.getNotBefore()) +
							",VALIDTO=" + sdf.format(subjectCert.getNotAfter());
					
					// The store is built from scratch, so it holds only the new alias with the
					// issued three-certificate chain. The temporary entry from step 1 is not
					// carried over.
					KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
					keyStore.load(null, password.toCharArray());
					keyStore.setKeyEntry(alias, keyPair.getPrivate(),
							password.toCharArray(), chain);
					
					keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), password);

					// Проверка сохраненного хранилища
					KeyStore keyStore1 = KeyStore.getInstance(KS_TYPE);
					// The file is reopened from disk and signing uses the key read back from it.
					// This proves the saved file opens with the password and contains the alias
					// before the GUID is released.
					try (FileInputStream fis = new FileInputStream(pfxFile)) {
						keyStore1.load(fis, password.toCharArray());	
					}
					CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore1, 
							alias, password);

					// Общие для носителей данные
					
					//подпись файла
					DocumentSigner signer = new DocumentSigner(provider,
							cki.getCertificateChain(), cki.getPrivateKey());
					byte[] pkcs7 = signer.getPkcs7(data, true);
					
					//проверка подписи
					DocumentVerifier verifier = new DocumentVerifier(provider, null);
					verifier.verifyPkcs7Attached(new Context(), pkcs7);
					
					// удаление из кэша
					PROCESS_DATA.remove(guid);

					
					return new JsonEnrollPfxStep2Response(guid,
							Base64.toBase64String(pkcs7), alias);
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, name, t);
					
					return new JsonRuntimeException(t.getClass().getSimpleName(),
							t.getMessage() + DebugUtils.atMessage());
				}
				
			} finally {
				lock.unlock();
			}

			
		}

		return new JsonFailResponse(-20,
				"В процессе обработки запроса");
	}
}
