/*
 * Response carrying an id string and a type string, both set once by the constructor.
 */
package uz.yt.eimzo.kernel.plugin.ytks.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {
    private String id;
    private String type;

    public JsonIdTypeResponse(String id, String type) {
        this.id = id;
        this.type = type;
    }
}
