/*
 * Runs create_tunnel end to end with three parts: a PKCS12 client key in a temporary folder, a
 * loopback echo server, and, per test, a tunnel server whose TLS certificate is issued either by a
 * root the plugin trusts or by another one. setUpAll builds the root, the client file and the echo
 * server once. setUp builds a key session directly from session data and adds the root to the
 * plugin's trusted roots. Each test calls startServer before createTunnel, and tearDown stops that
 * server; destination id 0 maps to the echo server, so bytes sent into the tunnel come back
 * unchanged.
 */
package uz.yt.eimzo.kernel.plugin.tunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.plugin.Plugins;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.tunnel.server.TunnelServer;
import uz.yt.pkix.DefaultAlgParams;

/** create_tunnel with a PFX key against the tunnel server stand-in, which relays to an echo server. */
class TunnelPluginTest {
    private static final String PASSWORD = "12345678";
    /**
     * Certificates are valid from one day (86400000 ms) before the class loads to one day after.
     */
    private static final Date FROM = new Date(System.currentTimeMillis() - 86400000L);
    private static final Date TO = new Date(System.currentTimeMillis() + 86400000L);

    @TempDir
    static Path dir;
    static Provider provider;
    static KeyPair rootKeyPair;
    static X509Certificate root;
    static File pfx;
    static ServerSocket echo;

    final Plugins plugins = new Plugins();
    String id;
    TunnelServer server;

    @BeforeAll
    static void setUpAll() throws Exception {
        provider = Plugins.PROVIDER;
        rootKeyPair = generateKeyPair();
        // A self-signed version 1 root with serial 1; the refusal test makes another root with the
        // same name and serial but a different key.
        root = CommonUtils.makeSelfSignedX509v1Certificate(BigInteger.ONE, rootKeyPair, "CN=Test Tunnel Root", FROM, TO, provider);

        KeyPair client = generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The client entry's chain is the temporary three-certificate chain issued for its public
        // key, and the entry uses the same password as the file.
        keyStore.setKeyEntry("client", client.getPrivate(), PASSWORD.toCharArray(),
                CommonUtils.issueTemporaryCertificate(client.getPublic(), "CN=Client", provider));
        pfx = dir.resolve("client.pfx").toFile();
        try (OutputStream out = new FileOutputStream(pfx)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }

        echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = echo.accept();
                    // One thread per connection copies input back until the client shuts its
                    // output; the socket then closes, which ends the reply.
                    new Thread(() -> {
                        try (Socket s = socket) {
                            copy(s.getInputStream(), s.getOutputStream());
                        } catch (IOException e) {
                            // the test sees it
                        }
                    }).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so the blocking accept loop does not keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
    }

    @BeforeEach
    void setUp() {
        // The key session is built by hand instead of through load_key, holding the type, file
        // path, alias and a password whose expiry is set 600000 ms, ten minutes, ahead.
        SessionData sessionData = new SessionData();
        sessionData.put("$TYPE", SessionManager.Type.PFX_KEY_STORE.name());
        sessionData.put("$$KEY_STORE_PATH", pfx.getAbsolutePath());
        sessionData.put("$$KEY_STORE_ALIAS", "client");
        sessionData.put("$$PASSWORD", PASSWORD);
        sessionData.put("$$PASSWORD_EXPIRES_AT", System.currentTimeMillis() + 600000L);
        // plugins is an instance field, and JUnit creates a new instance per test, so each test
        // gets fresh plugins and a fresh session id.
        id = plugins.sessions.setSessionData(sessionData);
        plugins.context.setContextValue("origin", "https://localhost:8443");
        // Only the TunnelPlugin instance gets the test root added to its tunnelRoots.
        for (Plugin plugin : plugins.manager.getPlugins()) {
            if (plugin instanceof TunnelPlugin) {
                ((TunnelPlugin) plugin).tunnelRoots.add(root);
            }
        }
    }

    @AfterEach
    void tearDown() throws IOException {
        // Every test must call startServer first, since server is null otherwise and this call
        // would throw.
        server.stop();
    }

    @Test
    void bytesSentToTheTunnelComeBackFromTheEchoServer() throws Exception {
        startServer(rootKeyPair, root);
        JsonObject response = createTunnel("0");
        assertTrue(response.get("success").getAsBoolean(), response.toString());

        // 100000 random bytes, many times the 4096-byte copy buffer, so the relay must pass many
        // reads in order.
        byte[] data = new byte[100000];
        new SecureRandom().nextBytes(data);
        try (Socket socket = new Socket(response.get("host").getAsString(), response.get("port").getAsInt())) {
            socket.getOutputStream().write(data);
            // Shutting the output sends end-of-stream, which lets the echo copy finish and close,
            // so the read below ends.
            socket.shutdownOutput();
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            copy(socket.getInputStream(), back);
            assertArrayEquals(data, back.toByteArray());
        }
    }

    @Test
    void unknownDestinationIsRefused() throws Exception {
        startServer(rootKeyPair, root);
        // Id 5 is not in the server's destination map, which holds only 0.
        assertFails(createTunnel("5"), "Адрес назначения не настроен");
    }

    @Test
    void serverCertificateThatDoesNotChainIsRefused() throws Exception {
        KeyPair otherKeyPair = generateKeyPair();
        // This root has the same subject and serial as the trusted root but another key, and the
        // tunnel must still be refused although the names match.
        startServer(otherKeyPair, CommonUtils.makeSelfSignedX509v1Certificate(BigInteger.ONE, otherKeyPair, "CN=Test Tunnel Root", FROM, TO, provider));
        assertFails(createTunnel("0"), "не выдан доверенным корневым сертификатом");
    }

    private void startServer(KeyPair issuerKeyPair, X509Certificate issuer) throws Exception {
        KeyPair keyPair = generateKeyPair();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.TEN, FROM, TO,
                new X500Name("CN=Tunnel"), keyPair.getPublic());
        // The subject alternative name carries the DNS name localhost, the host name the test maps
        // to the loopback address below.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(builder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(issuerKeyPair.getPrivate().getAlgorithm()))
                        .setProvider(provider).build(issuerKeyPair.getPrivate())));
        // The server presents its certificate followed by its issuer as its chain, and relays
        // destination 0 to the echo server.
        server = new TunnelServer(provider, keyPair.getPrivate(), new X509Certificate[]{certificate, issuer},
                Collections.singletonMap(0, (InetSocketAddress) echo.getLocalSocketAddress()));
        System.setProperty("tunnel." + Hex.toHexString("localhost".getBytes()), "127.0.0.1:" + server.start(0));
    }

    private JsonObject createTunnel(String dstId) throws Exception {
        // dstId selects the server-side destination, and id is the key session built in setUp.
        return plugins.call("tunnel", "create_tunnel", dstId, id);
    }

    private static void assertFails(JsonObject response, String reason) {
        assertFalse(response.get("success").getAsBoolean());
        // Both kinds of refusal share status -90 and differ only by their reason text.
        assertEquals(-90, response.get("status").getAsInt());
        assertTrue(response.get("reason").getAsString().contains(reason), response.toString());
    }

    private static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(DefaultAlgParams.OZDST_KEY_ALG, provider);
        // The same generator settings serve the root, the client and the server keys.
        generator.initialize(DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.OZDST_KEY_ALG));
        return generator.generateKeyPair();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        // Reads until -1 at end of stream and writes only the n bytes that each read filled.
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }
}
