/*
 * Holds one call request sent by a web page: function name and version, target plugin and its
 * version, and string arguments. Only the plugin name can be changed, through setPlugin.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Contains input from web page and parses as JSON
 */
public class JsonFunctionCall {

	private String name;
	private String version;
	private String plugin;
	private String pluginVersion;
	private String[] arguments;

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getPlugin() {
		return plugin;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	public String[] getArguments() {
		return arguments;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

}
