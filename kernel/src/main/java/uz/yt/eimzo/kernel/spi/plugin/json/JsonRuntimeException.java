/*
 * Failure reply with status -90; when built with a class name and a null reason, the class name
 * becomes the reason.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonRuntimeException extends JsonFailResponse {

	private String className;

	public JsonRuntimeException(String reason) {
		super(-90, reason);
	}

	public JsonRuntimeException(String className, String reason) {
		super(-90, reason == null ? className : reason);
		this.className = className;
	}
}
