/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): the client half of the
 * handshake (wire format in STPV1Protocol). The server's chain must lead to one of the trusted roots and its
 * certificate must suit the names the PeerCertificateVerifier expects; the key is the SharedKeyGenerator's.
 */
package uz.yt.eimzo.tunnel.client.handshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Protocol;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;

public class STPV1ClientHandshake {

    private final Provider provider;
    private final Random random;
    private final X509TrustedCertificateProvider trustedCertificateProvider;
    private final STVP1ParamsProvider paramsProvider;
    private final SharedKeyGenerator sharedKeyGenerator;
    private final FinishMessageHandler<STPV1Params> finishMessageHandler;
    private final PeerCertificateVerifier peerCertificateVerifier;

    public STPV1ClientHandshake(Provider provider, Random random, X509TrustedCertificateProvider trustedCertificateProvider,
                                STVP1ParamsProvider paramsProvider, SharedKeyGenerator sharedKeyGenerator,
                                FinishMessageHandler<STPV1Params> finishMessageHandler, PeerCertificateVerifier peerCertificateVerifier) {
        this.provider = provider;
        this.random = random;
        this.trustedCertificateProvider = trustedCertificateProvider;
        this.paramsProvider = paramsProvider;
        this.sharedKeyGenerator = sharedKeyGenerator;
        this.finishMessageHandler = finishMessageHandler;
        this.peerCertificateVerifier = peerCertificateVerifier;
    }

    /** Runs the handshake on the connected socket and returns its encrypted streams. */
    public InputOutputStream handshake(Context context, Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        int version = in.readUnsignedByte();
        if (version != STPV1Protocol.VERSION) {
            throw new IOException("Неподдерживаемая версия протокола туннеля: " + version);
        }
        STPV1Params offer = STPV1Protocol.readParams(in);
        X509Certificate[] chain = STPV1Protocol.readCertificates(in, provider);
        trustedCertificateProvider.verify(chain, provider);
        X509Certificate serverCertificate = chain[0];
        peerCertificateVerifier.verify(context, serverCertificate, generalNames(serverCertificate));

        STPV1Params params = paramsProvider.get(context, offer);
        byte[] ivOut = new byte[STPV1Protocol.IV_LENGTH];
        byte[] ivIn = new byte[STPV1Protocol.IV_LENGTH];
        random.nextBytes(ivOut);
        random.nextBytes(ivIn);
        STPV1Protocol.writeParams(out, params);
        STPV1Protocol.writeCertificates(out, sharedKeyGenerator.getCertificate(context, serverCertificate));
        out.write(ivOut);
        out.write(ivIn);
        out.flush();

        byte[] key = sharedKeyGenerator.generate(context, serverCertificate, params.getKeyExchange());
        InputOutputStream ios = STPV1Protocol.encrypt(socket, params, key, ivIn, ivOut);
        finishMessageHandler.handle(context, ios, new Agreement<STPV1Params>(params, serverCertificate));
        return ios;
    }

    private static String[] generalNames(X509Certificate certificate) throws Exception {
        List<String> names = new ArrayList<String>();
        Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
        if (alternativeNames != null) {
            for (List<?> name : alternativeNames) {
                int type = (Integer) name.get(0);
                if (type == 2 || type == 7) { // dNSName, iPAddress
                    names.add((String) name.get(1));
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
