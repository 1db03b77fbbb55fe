package com.valsano.perfectplayer.plugin;

/**
 * An IPTV plugin, loaded by PluginFactory from a jar in the plugins directory: it turns a channel's
 * URL into the constant form that per-URL settings are stored under (null rejects the URL).
 */
public interface PluginIPTV {
	String getPluginName();

	/**
	 * A null return rejects the URL, so callers must check for it.
	 */
	String getConstantURL(String url);
}
