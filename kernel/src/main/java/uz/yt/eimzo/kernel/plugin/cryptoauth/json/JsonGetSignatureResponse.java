package uz.yt.eimzo.kernel.plugin.cryptoauth.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

/**
 * Класс для составления JSON ответа с подписью
 * 
 */
public class JsonGetSignatureResponse extends JsonResponse {

	/**
	 * Holds the signature string exactly as the caller passes it; no check or conversion is done
	 * here.
	 */
	private String signature_hex;
	
	/**
	 * The constructor always passes (true, 1) to the base response.
	 */
	public JsonGetSignatureResponse(String signature_hex) {
		super(true, 1);
		this.signature_hex = signature_hex;
	}
}
