/*
 * Response that wraps a list of reader strings and builds its parent response with the values true
 * and 1.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListReadersResponse extends JsonResponse {
    private List<String> readers;

    public JsonListReadersResponse(List<String> readers) {
        super(true, 1);
        this.readers = readers;
    }
}
