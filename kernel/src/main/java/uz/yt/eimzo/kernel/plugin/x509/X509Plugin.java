/*
 * Provides three plugin functions for X.509 certificates: collecting a Base64 certificate chain
 * for a session key id, describing one Base64 certificate, and checking that a subject certificate
 * was signed with an issuer's public key. The chain function branches on the session's key type.
 * Keystore keys are opened inside a password handler. ID cards first try a saved PIN silently on a
 * single reader, then fall back to a PIN dialog. Callbacks add certificates to a shared list and
 * report errors through a one-slot array; both are read after the dialogs return. Failures come
 * back as JSON fail or runtime-exception responses rather than as thrown exceptions.
 */
package uz.yt.eimzo.kernel.plugin.x509;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateChainResponse;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateInfoResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

public class X509Plugin extends AbstractPlugin {
	private static final Logger LOG = Logger.getLogger(X509Plugin.class.getName());

	/**
	 * Created only in setProvider, so the keystore branch of getCertificateChain needs setProvider
	 * to have been called first.
	 */
	private KeyUtils keyUtils;

	public X509Plugin() {
		super("x509", "Плагин для работы с сертификатами X.509");
	}

	@Override
	public void setProvider(Provider provider) {
		super.setProvider(provider);
		// Rebuilt whenever the provider changes, so key lookups use the same provider as the rest
		// of the plugin.
		keyUtils = new KeyUtils(provider);
	}

	/**
	 * Получить цепочку сертификатов в кодировке BASE64 для заданного идентификатора ключа.
	 */
	@Func(name = "get_certificate_chain", desc = "Получить цепочку сертификатов в кодировке BASE64 по идентификатору ключа")
	public JsonResponse getCertificateChain(
			@Arg(name = "certId", desc = "Идентификатор ключа") String certId) {
		// Data and type are looked up with the same id. A null type means the id is unknown and
		// yields code -10.
		final SessionData sessionData = sessionManager.getSessionData(certId);
		final SessionManager.Type type = sessionManager.getSessionDataType(certId);

		if (type == null)
			return new JsonFailResponse(-10, "Ключ по идентификатору не найден");

		// Declared final so the anonymous handlers can append to it. certificates later holds
		// their Base64 DER forms in the same order.
		final List<X509Certificate> certs = new LinkedList<>();
		List<String> certificates = new LinkedList<>();
		switch (type) {
			case YTKS_KEY_STORE:
			case PFX_KEY_STORE: {
				try {
					// A one-element array lets the handler pass a response back out, because
					// captured locals must be effectively final.
					final JsonResponse[] resp = new JsonResponse[1];
					// The handler returns false for a wrong password and true otherwise. It also
					// returns true when a failure was recorded in resp[0]. A null result means the
					// user cancelled, giving code -5.
					final String password = askKeyPassword("Пароль ключа",
							"<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
							sessionData, false, true,
							new PasswordHandler() {
								@Override
								public boolean handle(String password) {
									try {
										CertificateKeyInfo cki;

										try {
											// A PKCS12 file is reloaded from $$KEY_STORE_PATH with
											// each entered password. The other type uses the
											// KeyStore object already held in the session data.
											if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
												final KeyStore keyStore = KeyStore.getInstance("PKCS12");
												try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
													keyStore.load(fis, password.toCharArray());
												}

												final String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
												cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
											} else {
												cki = keyUtils.fetchKeyInfo(
														(KeyStore) sessionData.get("$$KEY_STORE"),
														(String) sessionData.get("$$KEY_STORE_ALIAS"), password);
											}
										} catch (IOException e) {
											// Only this exact message counts as a wrong password
											// and re-prompts. Any other IOException is rethrown to
											// the Throwable catch below.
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

										// Certificates are added in the order fetchKeyInfo's chain
										// returns them.
										for (X509Certificate c: cki.getCertificateChain())
											certs.add(c);

										return true;
									} catch (Throwable t) {
										LOG.log(Level.SEVERE, name, t);
										// Keeps the first recorded error. Returning true stops the
										// handler from treating the failure as a wrong password.
										if (resp[0] == null) // don't overwrite error
											resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(),
													t.getMessage() + DebugUtils.atMessage());
										return true;
									}
								}
							});
					if (password == null)
						return new JsonFailResponse(-5, "Ввод пароля отменен");
					// A recorded error wins over any certificates already collected.
					if (resp[0] != null)
						return resp[0];
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(),
							t.getMessage() + DebugUtils.atMessage());
				}
			}
			break;
			case IDCARD_EIMZO_KEY_STORE: {
				try {
					final JsonResponse[] resp = new JsonResponse[1];
					// Starts true, so with zero or several readers the silent attempt is skipped
					// and the PIN dialog is shown.
					final boolean[] showPinCodeDialog = new boolean[]{true};
					List<String> readers = IDCardPlugin.listCardTerminals();
					if (readers.size() == 1) {
						final String readerName = readers.get(0);
						IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
							@Override
							public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
								try {
									// A card that is not personalized falls through to the dialog.
									if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
										showPinCodeDialog[0] = true;
										return false;
									}
									// The saved PIN is not risked when few tries are left. For
									// example, with 3 tries remaining the card goes straight to
									// the dialog.
									if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
										showPinCodeDialog[0] = true;
										return false;
									}

									ByteArrayOutputStream baos = new ByteArrayOutputStream();

									// The card serial number, in hex, is the key under which a PIN
									// may have been saved.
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
									// Cleared only after the PIN is accepted, so every earlier
									// exit leaves the dialog enabled.
									showPinCodeDialog[0] = false;
									PKI pki = new PKI(applet, provider);

									// Read in user, CA, root order, and that order carries into
									// the encoded response.
									X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
									X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
									X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));
									certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
									certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
									certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));

									return true;
								} catch (Throwable t) {
									// An error here is kept in resp[0] and returned after the
									// dialog step instead of a chain. An error after the PIN check
									// leaves the dialog disabled.
									JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
									resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
									return false;
								}
							}
						});
					}
					if (showPinCodeDialog[0]) {
						// Each attempt supplies a reader name and PIN. The handler returns
						// runCardCommand's result, and true with resp[0] set if the command itself
						// threw.
						final String pinCode = askIDCardPINCode(new PINCodeHandler() {
							@Override
							public boolean handle(final String readerName, String pinCode) {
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
												X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
												X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));
												certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
												certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
												certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));

												// The PIN is saved under the serial only after all
												// three certificates were read, so the next call can
												// take the silent path.
												IDCardPlugin.savePINCode(certSN, pinCode);

												return true;
											} catch (InvalidUserPINException pe) {
												// Zero tries remaining means the PIN is blocked.
												// Otherwise the user sees the remaining count and
												// the handler returns false.
												if (pe.getTriesRemaining() == 0) {
													JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
												} else {
													JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);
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
									resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(),
											t.getMessage() + DebugUtils.atMessage());
									return true;
								}
							}
						});
						// A null PIN means the dialog was cancelled, giving code -5.
						if (pinCode == null)
							return new JsonFailResponse(-5, "Операция отменена");
					}
					if (resp[0] != null)
						return resp[0];
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(),
							t.getMessage() + DebugUtils.atMessage());
				}
			}

			break;
			// Session types other than the three handled here give code -9.
			default:
				return new JsonFailResponse(-9, "Несоответствующий сертификату идентификатор");
		}

		// Each collected certificate is DER-encoded and then Base64-encoded, preserving list
		// order.
		try {
			for (X509Certificate c: certs)
				certificates.add(Base64.toBase64String(c.getEncoded()));
			return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
		} catch (CertificateEncodingException e) {
			// Only the message is logged here, not the stack trace as in the other catches.
			LOG.log(Level.SEVERE, name, e.getMessage());
			return new JsonRuntimeException(e.getClass().getSimpleName(),
					e.getMessage() + DebugUtils.atMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(),
					t.getMessage() + DebugUtils.atMessage());
		}
	}

	/**
	 * Получить информацию по сертификату в формате JSON.
	 */
	@Func(name = "get_certificate_info", desc = "Получить информацию о сертификате")
	public JsonResponse getCertificateInfo(
			@Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64") String certificate_64) {
		try {
			// Decodes the Base64 text and parses it as a certificate through the plugin's
			// provider.
			X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);

			// Uses the inherited dateFormat pattern, with a fresh SimpleDateFormat for each call.
			ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
			return new JsonCertificateInfoResponse(mvc.get(certificate));
		} catch (CertificateException | IOException e) {
			LOG.log(Level.SEVERE, name, e.getMessage());
			return new JsonRuntimeException(e.getClass().getSimpleName(),
					e.getMessage() + DebugUtils.atMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(),
					t.getMessage() + DebugUtils.atMessage());
		}
	}

	/**
	 * Верифицировать подпись сертификата субъекта сертификатом издателя.
	 */
	@Func(name = "verify_certificate", desc = "Верификация подписи сертификата субъектка сертификатом издателя")
	public JsonResponse verifyCertificate(
			@Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
			@Arg(name = "issuer_certificate_64", desc = "Сертификат издателя в кодировке BASE64") String issuer_certificate_64) {
		try {
			X509Certificate subject_certificate = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
			X509Certificate issuer_certificate = CommonUtils.convert(Base64.decode(issuer_certificate_64), provider);

			// Throws if the signature does not match the issuer's key. A signature failure is
			// caught by the Throwable branch and returned as a runtime-exception response.
			// Validity dates and name chaining are not checked here.
			subject_certificate.verify(issuer_certificate.getPublicKey(), provider.getName());

			return new JsonSuccessfulResponse();
		} catch (CertificateException | IOException e) {
			LOG.log(Level.SEVERE, name, e.getMessage());
			return new JsonRuntimeException(e.getClass().getSimpleName(),
					e.getMessage() + DebugUtils.atMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(),
					t.getMessage() + DebugUtils.atMessage());
		}
	}
}
