package com.valsano.perfectplayer.plugin;

import java.util.Properties;

/**
 * A video plugin, loaded by PluginFactory from a jar in the plugins directory and browsed in
 * PluginWindow: pages of named links (names, URLs, types, thumbnails) that it can refresh, open,
 * page through and search. The icon is a Bitmap, passed as an Object.
 */
public interface Plugin {
	void init(Properties properties);

	/**
	 * The Bitmap comes back typed as Object, and callers cast it.
	 */
	Object getPluginIcon();

	void setPluginIcon(Object pluginIcon);

	String getPluginName();

	int getPluginVersionCode();

	String[] getNames();

	String[] getURLs();

	int[] getTypes();

	String[] getThumbs();

	String getDescription(int which);

	String[] getFilesLink(int which);

	boolean setFilesLink(String[] fileLink);

	boolean refresh();

	boolean selectItem(int index);

	boolean nextPage();

	boolean previousPage();

	boolean isSupportSearch();

	boolean search(String query);

	boolean isSupportProxy();

	void setProxy(String proxy);

	boolean isProvideExtraData();
}
