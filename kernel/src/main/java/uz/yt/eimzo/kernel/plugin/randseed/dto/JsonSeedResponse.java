/*
 * Response carrying one seed string, set by the constructor and exposed by no getter.
 */
package uz.yt.eimzo.kernel.plugin.randseed.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonSeedResponse extends JsonSuccessfulResponse {
    String seed;

    public JsonSeedResponse(String seed) {
        this.seed = seed;
    }
}
