/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): an open tunnel,
 * the local address that relays to it.
 */
package uz.yt.eimzo.tunnel.client;

import java.net.SocketAddress;

public class TunnelInfo {

    private final SocketAddress proxySocketAddress;

    public TunnelInfo(SocketAddress proxySocketAddress) {
        this.proxySocketAddress = proxySocketAddress;
    }

    public SocketAddress getProxySocketAddress() {
        return proxySocketAddress;
    }
}
