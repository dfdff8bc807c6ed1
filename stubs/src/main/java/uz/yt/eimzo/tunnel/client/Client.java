/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): opens a tunnel over a connected
 * socket. The handshake runs to its end before openTunnel returns (an ID-card key is only at hand during the call);
 * then one local connection on 127.0.0.1 is accepted in the background and relayed both ways through the tunnel.
 */
package uz.yt.eimzo.tunnel.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Protocol;

public class Client {

    private static final String LOCALHOST = "127.0.0.1";

    public TunnelInfo openTunnel(Socket socket, STPV1ClientHandshake handshake) throws Exception {
        InputOutputStream tunnel;
        ServerSocket listener;
        try {
            tunnel = handshake.handshake(new Context(), socket);
            listener = new ServerSocket(0, 1, InetAddress.getByName(LOCALHOST));
        } catch (Exception e) {
            STPV1Protocol.close(socket);
            throw e;
        }
        Thread thread = new Thread(() -> {
            try {
                Socket local;
                try {
                    local = listener.accept();
                } finally {
                    listener.close();
                }
                STPV1Protocol.relay(local, new InputOutputStream(local.getInputStream(), local.getOutputStream()), socket, tunnel);
            } catch (IOException e) {
                STPV1Protocol.close(socket);
            }
        }, "tunnel accept");
        thread.setDaemon(true);
        thread.start();
        return new TunnelInfo(new InetSocketAddress(LOCALHOST, listener.getLocalPort()));
    }
}
