/*
 * Reply carrying a token list. It is built through JsonResponse's constructor with true and 1
 * instead of extending JsonSuccessfulResponse.
 */
package uz.yt.eimzo.kernel.plugin.ftjc;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListTokensResponse extends JsonResponse {
	private List<FTToken> tokens;

	public JsonListTokensResponse(List<FTToken> tokens) {
		super(true, 1);
		this.tokens = tokens;
	}
}
