package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Contains error response from plugin. Send as JSON to web page.
 */
public class JsonFailResponse extends JsonResponse {

	private String reason;

	/**
	 * Success is always false; status and reason go to the web page.
	 */
	public JsonFailResponse(int status, String reason) {
		super(false, status);
		this.reason = reason;
	}

}
