/*
 * Address-only responses leave host and port null. The host-and-port constructor delegates first,
 * so ("localhost", 8443) gives address "localhost:8443" plus both fields.
 */
package uz.yt.eimzo.kernel.plugin.tunnel.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonTunnelAddressResponse extends JsonResponse {
    private String address;
    private String host;
    private Integer port;

    public JsonTunnelAddressResponse(String host, int port) {
        this(host + ":" + port);
        this.host = host;
        this.port = port;
    }

    public JsonTunnelAddressResponse(String address) {
        super(true, 1);
        this.address = address;
    }
}
