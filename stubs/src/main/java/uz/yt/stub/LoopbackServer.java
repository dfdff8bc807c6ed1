/*
 * Base of the stand-ins for the servers the program talks to (time-stamp authority, OCSP responder), which
 * can't be had here. Each has its own OzDSt key and self-signed certificate, made at start, and answers
 * every HTTP POST on 127.0.0.1 from the request's body.
 */
package uz.yt.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Makes an OzDSt key pair and a self-signed certificate with the given extended key usage, then
 * binds an HTTP server on the loopback address that stays idle until a subclass calls start().
 * Each request body then goes to answer(). Unlike a real responder, the handler ignores the HTTP
 * method, path and content type, and any exception becomes a 500 with an empty body.
 */
public abstract class LoopbackServer {

    protected final Provider provider = YTProvider.install();

    protected final KeyPair keys;

    protected final X509Certificate certificate;

    private final HttpServer server;

    private final String contentType;

    protected LoopbackServer(int port, String subject, KeyPurposeId purpose, String contentType) throws Exception {
        this.contentType = contentType;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(DefaultAlgParams.OZDST_KEY_ALG, provider);
        generator.initialize(DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.OZDST_KEY_ALG));
        keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.valueOf(now),
                new Date(now - 3600000L), new Date(now + 365L * 86400000L), new X500Name(subject), keys.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(builder.build(signer()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Subclasses call it once their own fields are set. */
    protected void start() {
        server.start();
    }

    /** The answer to a request's body, already encoded. */
    protected abstract byte[] answer(byte[] request) throws Exception;

    protected ContentSigner signer() throws OperatorCreationException {
        return new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keys.getPrivate().getAlgorithm()))
                .setProvider(provider).build(keys.getPrivate());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] answer = answer(body.toByteArray());
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public URL getUrl() throws MalformedURLException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), "/");
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }
}
