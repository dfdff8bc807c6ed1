/*
 * Stores each handshake request in the endpoint configuration's user properties under REQUEST, so
 * endpoint code can read its headers.
 */
package uz.yt.eimzo.websocket.server.endpoint;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class Config extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        sec.getUserProperties().put("REQUEST", request);
    }
}
