package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Contains successful response from plugin. Send as JSON to web page.
 */
public class JsonSuccessfulResponse extends JsonResponse {

	/**
	 * Success always uses status 1, and message stays null with this constructor.
	 */
	public JsonSuccessfulResponse() {
		super(true, 1);
	}

	public JsonSuccessfulResponse(String message) {
		super(true, 1);
		this.message = message;
	}

	private String message;
}
