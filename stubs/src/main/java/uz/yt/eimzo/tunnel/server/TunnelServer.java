/*
 * Stand-in for the E-IMZO tunnel server (not available): the server half of the tunnel protocol
 * (wire format in STPV1Protocol), on 127.0.0.1. It offers its parameters and certificate chain, takes the
 * client's choice and certificate, derives the key with CipherUtil (ECDH_SHA256_X between its key and the
 * client's certificate key), then maps the destination id (the one byte of the params' data) to a host:port
 * of this machine: an unknown or unreachable one is refused with a finish code other than 0, a known one is
 * connected and relayed both ways. The client's certificate is not checked against any root.
 *
 * Manual run: java uz.yt.eimzo.tunnel.server.TunnelServer <port> <key.pfx> <password> <dst_id>=<host>:<port>...
 * (the first key of the PKCS#12 file with its chain; the client's trust must lead to the chain's root).
 */
package uz.yt.eimzo.tunnel.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Protocol;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class TunnelServer {
    private static final Logger LOG = Logger.getLogger(TunnelServer.class.getName());

    private static final STPV1Params OFFER = new STPV1Params(KeyExchange.ECDH_SHA256_X, CipherEngine.GOST28147_D_A, Mode.GCFB, new byte[0]);

    private final Provider provider;
    private final PrivateKey privateKey;
    private final X509Certificate[] chain;
    private final Map<Integer, InetSocketAddress> destinations;
    private ServerSocket serverSocket;

    public TunnelServer(Provider provider, PrivateKey privateKey, X509Certificate[] chain, Map<Integer, InetSocketAddress> destinations) {
        this.provider = provider;
        this.privateKey = privateKey;
        this.chain = chain;
        this.destinations = destinations;
    }

    /** Listens on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "tunnel server connection").start();
                } catch (IOException e) {
                    LOG.log(Level.FINE, e.getMessage());
                }
            }
        }, "tunnel server");
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(STPV1Protocol.VERSION);
            STPV1Protocol.writeParams(out, OFFER);
            STPV1Protocol.writeCertificates(out, chain);
            out.flush();

            STPV1Params params = STPV1Protocol.readParams(in);
            X509Certificate clientCertificate = STPV1Protocol.readCertificates(in, provider)[0];
            byte[] ivIn = new byte[STPV1Protocol.IV_LENGTH];
            byte[] ivOut = new byte[STPV1Protocol.IV_LENGTH];
            in.readFully(ivIn);
            in.readFully(ivOut);
            byte[] key = CipherUtil.makeSharedSecretKey(privateKey, clientCertificate, params.getKeyExchange());
            InputOutputStream tunnel = STPV1Protocol.encrypt(socket, params, key, ivIn, ivOut);
            new Finish(socket).handle(new Context(), tunnel, new Agreement<STPV1Params>(params, clientCertificate));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "tunnel connection failed: " + e, e);
            STPV1Protocol.close(socket);
        }
    }

    private class Finish extends FinishMessageHandler<STPV1Params> {
        private final Socket socket;

        Finish(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void handle(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws Exception {
            byte[] data = agreement.getParams().getData();
            InetSocketAddress destination = data.length == 1 ? destinations.get(data[0] & 0xff) : null;
            if (destination == null) {
                write(ios.getOutputStream(), (byte) 1, "Адрес назначения не настроен");
                STPV1Protocol.close(socket);
                return;
            }
            Socket target = new Socket();
            try {
                target.connect(destination, 10000);
            } catch (IOException e) {
                write(ios.getOutputStream(), (byte) 2, "Адрес назначения недоступен: " + e.getMessage());
                STPV1Protocol.close(socket);
                return;
            }
            write(ios.getOutputStream(), (byte) 0, "Success");
            if (read(ios.getInputStream()).getCode() != 0) {
                STPV1Protocol.close(target);
                STPV1Protocol.close(socket);
                return;
            }
            STPV1Protocol.relay(socket, ios, target, new InputOutputStream(target.getInputStream(), target.getOutputStream()));
        }
    }

    public static void main(String[] args) throws Exception {
        Provider provider = YTProvider.install();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        String alias = keyStore.aliases().nextElement();
        Certificate[] certificates = keyStore.getCertificateChain(alias);
        X509Certificate[] chain = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
        Map<Integer, InetSocketAddress> destinations = new HashMap<Integer, InetSocketAddress>();
        for (int i = 3; i < args.length; i++) {
            String[] idAddress = args[i].split("=");
            String[] hostPort = idAddress[1].split(":");
            destinations.put(Integer.parseInt(idAddress[0]), new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
        }
        TunnelServer server = new TunnelServer(provider, (PrivateKey) keyStore.getKey(alias, args[2].toCharArray()), chain, destinations);
        System.out.println("Tunnel server on 127.0.0.1:" + server.start(Integer.parseInt(args[0])) + ", destinations " + destinations);
        Thread.currentThread().join();
    }
}
