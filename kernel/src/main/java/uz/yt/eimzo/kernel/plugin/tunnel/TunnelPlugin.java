/*
 * Opens an encrypted tunnel to a tunnel server for the caller's origin domain and returns the
 * local address where data for that tunnel is exchanged. createTunnel checks dst_id, turns the
 * "origin" context value into a host, and looks that host up in system properties to find the
 * tunnel server. It then builds one handshake configuration: a certificate check against the host,
 * a finish-message exchange, random cipher parameters and trust in tunnelRoots. Key material comes
 * either from a password-protected key store or from an ID card using a saved or entered PIN.
 * setProvider must run first, because it fills tunnelRoots and keyUtils, which createTunnel reads.
 */
package uz.yt.eimzo.kernel.plugin.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.tunnel.json.JsonTunnelAddressResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.tunnel.client.Client;
import uz.yt.eimzo.tunnel.client.TunnelInfo;
import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

/**
 * Plugin exposing one function, create_tunnel; failures come back as JsonFailResponse with
 * negative codes or as JsonRuntimeException carrying the exception class name and message.
 */
public class TunnelPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(TunnelPlugin.class.getName());

    /**
     * Built in setProvider from the same provider and used only to read the private key and
     * certificate out of a password-protected key store; it stays null until setProvider runs.
     */
    private KeyUtils keyUtils;
    /**
     * Trust anchors handed to every X509TrustedCertificateProvider built by createTunnel;
     * setProvider fills it, so it is empty before that call.
     */
    List<X509Certificate> tunnelRoots = new LinkedList<>();
    /**
     * Base64 text of one DER certificate, parsed in setProvider into the single entry of
     * tunnelRoots.
     */
    private static String TUNNEL_ROOT = "MIIBnDCCAUQCCQDLsSUwUNtgDzAPBgsqhlwDDwEBAgICAgUAMFAxHjAcBgNVBAMMFU" +
            "UtSU1aTyBUdW5uZWwgUm9vdCBDQTEhMB8GA1UECgwYRFVLIFlhbmdpIHRleG5vbG9naXl" +
            "hbGFyMQswCQYDVQQGEwJVWjAgFw0yMzAyMDcwNjU5NThaGA8yMDYzMDIwNzA2NTk1OFow" +
            "UDEeMBwGA1UEAwwVRS1JTVpPIFR1bm5lbCBSb290IENBMSEwHwYDVQQKDBhEVUsgWWFuZ" +
            "2kgdGV4bm9sb2dpeWFsYXIxCzAJBgNVBAYTAlVaMGAwGQYJKoZcAw8BAQIBMAwGCiqGXA" +
            "MPAQECAQEDQwAEQBMMuGXnAJYZHc+Baz4ZgsEa9b7pCNFAlAicQJ8EP4uhXeBkBj2u7Hkx" +
            "9U9AVJcoUnl7XXLCsCwm2TIqufpAn6MwDwYLKoZcAw8BAQICAgIFAANBAJVwaDgt11ZQ" +
            "k4YVVpQo8/Nom/vp5QN6B9LO34QMWHGGqqi7NR+fNpG1iXJU6oKehxNNppCfA13jmW" +
            "D/acWfRB4=";

    /**
     * One SecureRandom is shared by all handshakes and by the random choice of cipher engine and
     * mode in the params provider.
     */
    private Random random = new SecureRandom();

    /**
     * Registers the plugin under the function namespace "tunnel" with a human-readable
     * description.
     */
    public TunnelPlugin() {
        super("tunnel", "Плагин для установки зашифрованное соединения с сервером по алг.шифрования ГОСТ-28147");
    }

    /**
     * Stores the provider, builds keyUtils and appends the parsed tunnel root to tunnelRoots; each
     * call appends one more certificate.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);

        // Created here rather than in the constructor because KeyUtils needs the provider, which
        // is only known at this point.
        keyUtils = new KeyUtils(provider);

        try {
            // The converter is bound to the same provider so the certificate's public key is
            // decoded by that provider.
            tunnelRoots.add(new JcaX509CertificateConverter().setProvider(provider)
                    .getCertificate(new X509CertificateHolder(Base64.decode(TUNNEL_ROOT))));
        } catch (Throwable t) {
            // A root that cannot be parsed is logged and rethrown as RuntimeException, so the
            // plugin cannot be configured without a usable trust anchor.
            LOG.log(Level.WARNING, t.getMessage(), t);
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * Returns JsonTunnelAddressResponse on success; code -2 for bad input or an unknown domain,
     * -10 for an unknown key id, -9 for an unsupported key type, and -5 when the user cancels the
     * prompt.
     */
    @Func(name = "create_tunnel", desc = "Создать зашифрованного соединения с сервером и вернуть TCP-порт для приема/передачи данных")
    public JsonResponse createTunnel(
            @Arg(name = "dst_id", desc = "Идентификатор адреса назначения (настраивается на сервере)") String dst_id,
            @Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа шифрования (полученный из фукнции других плагинов)") String id
    ) {
        int dstId;
        try {
            // Any parse failure, such as "abc" or an empty string, lands in the catch below, as
            // does a number outside 0..255; for example "300" gives code -2.
            dstId = Integer.parseInt(dst_id);
            // The range keeps the id within one unsigned byte, because stvppp sends it as a single
            // byte; 200 becomes the byte value -56 with bit pattern 0xC8.
            if (dstId < 0 || dstId > 255)
                throw new IllegalArgumentException();
        } catch (Throwable t) {
            return new JsonFailResponse(-2, "Параметр dst_id принимает значение от 0 до 255.");
        }

        // The origin is read from the request context, not taken from the caller's arguments, so
        // the tunnel is bound to the requesting page's domain.
        String origin = contextProvider.getContextValue("origin");
        if (origin == null || origin.isEmpty()) {
            return new JsonFailResponse(-2, "Не удалось идентифицировать домен.");
        }

        // Pages without a real origin are mapped to "localhost:80"; URI.create reads that string
        // as scheme "localhost" with no host, so getHost() is null and tunnelHost falls back to
        // "localhost".
        if (origin.equals("file://") || origin.equals("null")) {
            origin = "localhost:80";
        }

        URI uri;
        try {
            uri = URI.create(origin);
        } catch (Throwable t) {
            return new JsonFailResponse(-2, "Не удалось определить домен.");
        }

        String tunnelHost = uri.getHost() == null ? "localhost" : uri.getHost();
        // The server address comes only from system properties; with no matching entry the request
        // fails with code -2.
        InetSocketAddress tunnelSocketAddress = getTunnelServerSocketAddress(tunnelHost);
        if (tunnelSocketAddress == null) {
            return new JsonFailResponse(-2, "Не удалось определить IP-адрес и TCP-порт туннеля для домена " + tunnelHost + ".");
        }

        // Both lookups use the id returned by another plugin; a null type means the id is unknown,
        // and sessionData is only read later inside the branches.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
        }

        // Accepts the server certificate only if one of its general names equals tunnelHost
        // exactly, using case-sensitive String.equals; an empty array always fails.
        PeerCertificateVerifier pcv = new PeerCertificateVerifier() {
            @Override
            public void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception {
                for (String gn : generalNames) {
                    if (tunnelHost.equals(gn))
                        return;
                }
                throw new Exception("Несоответствующий сертификат туннела к домену " + tunnelHost);
            }
        };

        // Reads the server's finish message first and replies with code 0 only when the server
        // reported code 0; a non-zero code aborts the handshake with the server's message.
        FinishMessageHandler<STPV1Params> fmh = new FinishMessageHandler<STPV1Params>() {
            @Override
            public void handle(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws Exception {
                FinishMessageHandler.Message m = read(ios.getInputStream());
                if (m.getCode() != 0) {
                    throw new Exception("Ошибка установления туннеля: " + m.getMessage());
                }
                write(ios.getOutputStream(), (byte) 0, "Success");
            }
        };

        // The peer's proposed parameters are ignored; this side always chooses the key exchange
        // and sends dstId as the one-byte payload.
        STVP1ParamsProvider stvppp = new STVP1ParamsProvider() {
            @Override
            public STPV1Params get(Context context, STPV1Params peerParams) throws Exception {
                // The cipher engine and mode are each chosen uniformly from all enum constants, so
                // every handshake can use a different combination.
                CipherEngine ce = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
                Mode m = Mode.values()[random.nextInt(Mode.values().length)];
                return new STPV1Params(KeyExchange.ECDH_SHA256_X, ce, m, new byte[]{(byte) dstId});
            }
        };

        // YTKS and PFX stores share one password dialog; they differ only in where the KeyStore
        // comes from.
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            try {
                // A one-element array lets the anonymous handler write the response, because
                // locals captured by inner classes must be effectively final.
                JsonResponse[] resp = new JsonResponse[1];
                // The handler returns false after a wrong password and true once resp[0] holds a
                // result; askKeyPassword returns null when the dialog is cancelled.
                String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                    @Override
                    public boolean handle(String password) {
                        try {
                            CertificateKeyInfo cki;
                            try {
                                // A PFX store is reloaded from its file on every attempt, using
                                // the entered password as the store password; a YTKS store is an
                                // already loaded KeyStore kept in the session.
                                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                        keyStore.load(fis, password.toCharArray());
                                    }
                                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);

                                } else
                                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                            } catch (IOException e) {
                                // Only this exact message counts as a wrong password; other
                                // IOExceptions are rethrown, and a null message raises
                                // NullPointerException, and the outer catch turns both into an
                                // error response.
                                if (e.getMessage().equals("keystore password was incorrect")) {
                                    JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                } else {
                                    throw e;
                                }
                            } catch (UnrecoverableKeyException e) {
                                // A key that cannot be recovered with this password is treated the
                                // same as a wrong store password.
                                JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                return false;
                            }

                            // The client certificate and shared secret both come from the key
                            // store's private key; CipherUtil derives the secret from that key and
                            // the server certificate using the negotiated key exchange.
                            STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider, random,
                                    new X509TrustedCertificateProvider(tunnelRoots), stvppp, new SharedKeyGenerator() {
                                @Override
                                public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) {
                                    return CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), peerCertificate, keyExchange);
                                }

                                @Override
                                public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                    return cki.getCertificate();
                                }
                            }, fmh, pcv);

                            Client client = new Client();
                            // Proxy.NO_PROXY makes the connection direct, bypassing any SOCKS
                            // proxy configured for the JVM.
                            Socket serverSocket = new Socket(Proxy.NO_PROXY);
                            // Connection attempts give up after 10000 ms.
                            serverSocket.connect(tunnelSocketAddress, 10000);
                            // openTunnel runs the handshake over the socket and reports the proxy
                            // address the caller should use for data.
                            TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
                            // An InetSocketAddress is returned as host and port; any other address
                            // type is sent as its toString text.
                            if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
                            } else {
                                resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
                            }
                            return true;

                        } catch (Throwable t) {
                            // Any failure after the password was accepted ends the dialog with
                            // true, so the user is not asked again; the error goes into resp[0]
                            // unless a response is already set.
                            LOG.log(Level.SEVERE, name, t);
                            if (resp[0] == null)
                                resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                            return true;
                        }
                    }
                });

                // Null means the dialog was cancelled; otherwise resp[0] holds what the handler
                // recorded.
                if (password == null)
                    return new JsonFailResponse(-5, "Ввод пароля отменен");
                else
                    return resp[0];

            } catch (Throwable t) {
                // Catches failures outside the handler, including those thrown by askKeyPassword
                // itself.
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            try {
                JsonResponse[] resp = new JsonResponse[1];

                // Starts as true, so the PIN dialog is shown unless the silent attempt with a
                // saved PIN reaches the point of a validated PIN.
                boolean[] showPinCodeDialog = {true};
                // The silent attempt runs only with exactly one reader; with zero or several
                // readers it is skipped and the PIN dialog asks the user.
                List<String> readers = IDCardPlugin.listCardTerminals();
                if (readers.size() == 1) {
                    String readerName = readers.get(0);
                    IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                        @Override
                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                            try {
                                // A card that is not personalized, or has 3 or fewer PIN tries
                                // left, is never tried with a saved PIN, so a stale saved PIN
                                // cannot use up the last tries.
                                if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                // The card's serial number, as lowercase hex, is the key under
                                // which a PIN is saved and looked up.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                String certSN = Hex.toHexString(baos.toByteArray());

                                String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                if (pinCode == null) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                // A saved PIN the card rejects only switches to the dialog; no
                                // error response is set here.
                                try {
                                    applet.validatePIN(pinCode);
                                } catch (InvalidUserPINException pe) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                // From here on any failure is reported through the catch below,
                                // and the PIN dialog is not shown.
                                showPinCodeDialog[0] = false;

                                // PKI reads the user certificate from the card; the private-key
                                // step of the key exchange runs on the card through
                                // applet.keyExchange.
                                PKI pki = new PKI(applet, provider);

                                X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                X509Certificate certificate = new JcaX509CertificateConverter()
                                        .setProvider(provider)
                                        .getCertificate(cert);

                                STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider, random,
                                        new X509TrustedCertificateProvider(tunnelRoots), stvppp, new SharedKeyGenerator() {
                                    @Override
                                    public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception {
                                        // The server public key is converted to the byte form the
                                        // applet expects, and the card returns the shared secret.
                                        byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
                                        return applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                    }

                                    @Override
                                    public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                        return certificate;
                                    }
                                }, fmh, pcv);

                                Client client = new Client();
                                // Unlike the key store branch, this socket is opened with the
                                // default constructor, without the explicit proxy setting or
                                // connect timeout.
                                Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
                                TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
                                if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                    InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                    resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
                                } else {
                                    resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
                                }

                                return true;
                            } catch (Throwable t) {
                                // Errors after PIN validation show a dialog and leave the error in
                                // resp[0]; showPinCodeDialog stays false, so that error becomes
                                // the result.
                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                return false;
                            }
                        }
                    });
                }
                // Reached when the silent attempt was skipped or declined; a cancelled dialog
                // returns null and gives code -5.
                if (showPinCodeDialog[0]) {
                    String pinCode = askIDCardPINCode(new PINCodeHandler() {
                        @Override
                        public boolean handle(String readerName, String pinCode) {
                            try {

                                // The result of runCardCommand becomes the handler's answer: true
                                // ends the dialog, false keeps asking.
                                return IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                    @Override
                                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                        try {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // The serial is read before the PIN check so the
                                            // entered PIN can be saved under it after success.
                                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                                            String certSN = Hex.toHexString(baos.toByteArray());

                                            // A wrong PIN throws InvalidUserPINException and skips
                                            // everything below, including saving the PIN.
                                            applet.validatePIN(pinCode);

                                            PKI pki = new PKI(applet, provider);

                                            X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                            X509Certificate certificate = new JcaX509CertificateConverter()
                                                    .setProvider(provider)
                                                    .getCertificate(cert);

                                            // Same handshake as the saved-PIN path, but with the
                                            // PIN the user just entered.
                                            STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider, random,
                                                    new X509TrustedCertificateProvider(tunnelRoots), stvppp, new SharedKeyGenerator() {
                                                @Override
                                                public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception {
                                                    byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
                                                    return applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                                }

                                                @Override
                                                public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                                    return certificate;
                                                }
                                            }, fmh, pcv);

                                            Client client = new Client();
                                            Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
                                            TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
                                            if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                                InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                                resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
                                            } else {
                                                resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
                                            }

                                            // The PIN is saved only after the tunnel is open, so
                                            // the next call can take the silent path.
                                            IDCardPlugin.savePINCode(certSN, pinCode);
                                            return true;
                                        } catch (InvalidUserPINException pe) {
                                            // Zero tries left means the PIN is now blocked;
                                            // otherwise the remaining count is shown and the
                                            // dialog asks again.
                                            if (pe.getTriesRemaining() == 0) {
                                                JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
                                            } else {
                                                JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);
                                            }
                                            return false;
                                        } catch (Throwable t) {
                                            // Other card or tunnel errors are shown but not stored
                                            // in resp[0], and the dialog asks again.
                                            JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                            return false;
                                        }
                                    }
                                });
                            } catch (Throwable t) {
                                // Failures from runCardCommand itself end the dialog with an error
                                // response.
                                LOG.log(Level.SEVERE, name, t);
                                resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                return true;
                            }
                        }
                    });

                    if (pinCode == null)
                        return new JsonFailResponse(-5, "Операция отменена");
                }

                // Returns the recorded result; if neither the silent path nor the dialog recorded
                // one, this is null.
                return resp[0];
            } catch (Throwable t) {
                // Catches failures outside the callbacks, such as errors while listing card
                // terminals.
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else
            return new JsonFailResponse(-9, "Несоответствующий ключу идентификатор");
    }

    /**
     * Scans all system properties for a tunnel entry whose hex-decoded domain equals host; the
     * first match found during iteration is returned, and Properties iteration order is not
     * defined, so duplicates are resolved arbitrarily.
     */
    private InetSocketAddress getTunnelServerSocketAddress(String host) {
        Properties p = System.getProperties();
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            String key = e.getKey().toString();
            // keys look like "tunnel.<hex-encoded domain>", values like "ip:port"
            if (key.startsWith("tunnel.")) {
                // The key must split into exactly two parts, so a hex part containing a dot is
                // skipped.
                String[] cols = key.split("\\.");
                if (cols.length == 2) {
                    try {
                        // For host "localhost" the key would be "tunnel.6c6f63616c686f7374"; bad
                        // hex throws and is logged below.
                        String domain = new String(Hex.decode(cols[1]));
                        if (host.equals(domain)) {
                            // The value must contain exactly one colon; a value with more colons
                            // splits into more parts and is skipped, and a non-numeric port throws
                            // and is logged.
                            String[] ipport = e.getValue().toString().split("\\:");
                            if (ipport.length == 2)
                                return new InetSocketAddress(ipport[0], Integer.parseInt(ipport[1]));
                        }
                    } catch (Throwable t) {
                        // A broken entry is only logged, and the scan continues with the next
                        // property.
                        LOG.log(Level.WARNING, "Failed to get tunnel socket address for {0}: {1}", new Object[]{host, t.getMessage()});
                    }
                }
            }
        }
        // Null tells createTunnel that no tunnel is configured for this domain, which it reports
        // as code -2.
        return null;
    }
}
