package uz.yt.eimzo.kernel.plugin.cryptoauth.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

/**
 * Класс для составления JSON ответа с результатом проверки подлинности подписи
 * 
 */
public class JsonVerifySignatureResponse extends JsonResponse {
	
	/**
	 * The check result, stored as given; the base response is always built with (true, 1).
	 */
	private boolean valid;
	
	public JsonVerifySignatureResponse(boolean valid) {
		super(true, 1);
		this.valid = valid;
	}
}
