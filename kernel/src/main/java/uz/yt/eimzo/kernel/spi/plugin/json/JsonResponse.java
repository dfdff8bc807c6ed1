/*
 * Base for every plugin reply, carrying a success flag and a numeric status fixed at construction.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * General response fails and successful
 */
public abstract class JsonResponse {

	protected final boolean success;
	protected final int status;

	public JsonResponse(boolean success, int status) {
		this.success = success;
		this.status = status;
	}

}
