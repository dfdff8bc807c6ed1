/*
 * Response that wraps a set of disk strings, so entries hold no duplicates; its parent is built
 * with true and 1.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.Set;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListDisksResponse extends JsonResponse {
    private Set<String> disks;

    public JsonListDisksResponse(Set<String> disks) {
        super(true, 1);
        this.disks = disks;
    }
}
