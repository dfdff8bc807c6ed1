/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): the wire format of this
 * stand-in's protocol version 1 (the maker's is unknown), shared by the client and the server stand-in.
 * Over plain TCP, with DataOutputStream encodings:
 *   server: version byte (1), offered params, its certificate chain;
 *   client: chosen params, its certificate (a chain of one), IV client-to-server (8 bytes), IV server-to-client (8 bytes);
 * both derive the key (ECDH_SHA256_X between the client's and the server's certificate keys), and from then on
 * every byte runs through GOST 28147-89 in the chosen S-box and mode: the server's finish message, the client's,
 * then the relayed data.
 * params = UTF key exchange, UTF S-box, UTF mode, unsigned short length + data;
 * certificates = count byte, then per certificate an int length + DER.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.tunnel.common.InputOutputStream;

public class STPV1Protocol {

    public static final int VERSION = 1;
    public static final int IV_LENGTH = 8;

    public static void writeParams(DataOutputStream out, STPV1Params params) throws IOException {
        out.writeUTF(params.getKeyExchange().name());
        out.writeUTF(params.getCipherEngine().name());
        out.writeUTF(params.getMode().name());
        out.writeShort(params.getData().length);
        out.write(params.getData());
    }

    public static STPV1Params readParams(DataInputStream in) throws IOException {
        KeyExchange keyExchange = KeyExchange.valueOf(in.readUTF());
        CipherEngine cipherEngine = CipherEngine.valueOf(in.readUTF());
        Mode mode = Mode.valueOf(in.readUTF());
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return new STPV1Params(keyExchange, cipherEngine, mode, data);
    }

    public static void writeCertificates(DataOutputStream out, X509Certificate... certificates) throws IOException, GeneralSecurityException {
        out.writeByte(certificates.length);
        for (X509Certificate certificate : certificates) {
            byte[] der = certificate.getEncoded();
            out.writeInt(der.length);
            out.write(der);
        }
    }

    public static X509Certificate[] readCertificates(DataInputStream in, Provider provider) throws IOException, GeneralSecurityException {
        X509Certificate[] certificates = new X509Certificate[in.readUnsignedByte()];
        CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
        for (int i = 0; i < certificates.length; i++) {
            byte[] der = new byte[in.readInt()];
            in.readFully(der);
            certificates[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        }
        return certificates;
    }

    /** The socket's streams through GOST 28147-89 in the agreed S-box and mode. */
    public static InputOutputStream encrypt(Socket socket, STPV1Params params, byte[] key, byte[] ivIn, byte[] ivOut) throws IOException {
        return new InputOutputStream(
                new CipherInputStream(socket.getInputStream(),
                        CipherUtil.createStreamCipher(params.getCipherEngine(), params.getMode(), key, ivIn, false)),
                new CipherOutputStream(socket.getOutputStream(),
                        CipherUtil.createStreamCipher(params.getCipherEngine(), params.getMode(), key, ivOut, true)));
    }

    /** Copies both ways on background threads; an end of input is passed on, both sockets close when both ends are done. */
    public static void relay(Socket a, InputOutputStream aStreams, Socket b, InputOutputStream bStreams) {
        AtomicInteger running = new AtomicInteger(2);
        pipe(aStreams.getInputStream(), bStreams.getOutputStream(), b, running, a, b);
        pipe(bStreams.getInputStream(), aStreams.getOutputStream(), a, running, a, b);
    }

    private static void pipe(InputStream in, OutputStream out, Socket to, AtomicInteger running, Socket a, Socket b) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
                to.shutdownOutput();
            } catch (IOException e) {
                running.set(1);
            }
            if (running.decrementAndGet() == 0) {
                close(a);
                close(b);
            }
        }, "tunnel relay");
        thread.setDaemon(true);
        thread.start();
    }

    public static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
