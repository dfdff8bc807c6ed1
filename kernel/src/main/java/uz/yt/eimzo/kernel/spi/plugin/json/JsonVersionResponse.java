/*
 * Response carrying major and minor version strings; the constructor passes true and 1 to
 * JsonResponse.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonVersionResponse extends JsonResponse {

	private String major;
	private String minor;

	public JsonVersionResponse(String major, String minor) {
		super(true, 1);
		this.major = major;
		this.minor = minor;
	}
}
