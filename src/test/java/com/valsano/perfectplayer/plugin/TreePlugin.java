/*
 * Implements a plugin in memory for the loader tests: a static map from page URL to rows of {name,
 * url, type} backs a browsing state made of a path of opened URLs and the current rows.
 * selectItem, setFilesLink and previousPage change the path and then call refresh, which loads the
 * rows of the path's last URL. getNames, getURLs, getTypes and getFilesLink read those rows, and
 * search replaces them with matches from every page.
 */
package com.valsano.perfectplayer.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * A plugin as a jar holds one (test double): a tree of pages in memory, each row {name, url,
 * type}, type 1 a file and 2 a folder; "" is the top. It searches names and takes a link to jump
 * to, from where it can't go back (a null link goes to the top, opening nothing: false); it notes
 * its config, icon and proxy.
 */
public class TreePlugin implements Plugin {
	/**
	 * Shared by all instances and filled once by the static block; "" is the key every path starts
	 * at.
	 */
	static final HashMap<String, String[][]> PAGES = new HashMap<>();
	static {
		PAGES.put("", new String[][] { { "Films", "films", "2" }, { "Shows", "shows", "2" },
				{ "Intro", "http://127.0.0.1/intro.mp4", "1" } });
		// Seven file rows, "Film 0" to "Film 6", each of type 1 with its own URL.
		String[][] films = new String[7][];
		for (int i = 0; i < films.length; i++) {
			films[i] = new String[] { "Film " + i, "http://127.0.0.1/film" + i + ".mp4", "1" };
		}
		PAGES.put("films", films);
		PAGES.put("shows", new String[][] { { "Episode 1", "http://127.0.0.1/e1.mp4", "1" } });
	}

	public Properties config;
	public Object icon;
	public String proxy;
	/**
	 * The URLs opened so far, with the current page last; the constructor puts "" in, so refresh
	 * shows the top page.
	 */
	private final ArrayList<String> path = new ArrayList<>();
	/**
	 * Empty until refresh or search runs, so a new instance's getters return empty arrays.
	 */
	private String[][] rows = new String[0][];

	public TreePlugin() {
		path.add("");
	}

	/**
	 * Copies column c of every current row: 0 gives names, 1 URLs, 2 the types as text.
	 */
	private String[] column(int c) {
		String[] values = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			values[i] = rows[i][c];
		}
		return values;
	}

	/**
	 * An unknown URL, such as a file's, leaves the path and rows untouched and returns false; a
	 * known one is pushed and shown.
	 */
	private boolean open(String url) {
		String[][] page = PAGES.get(url);
		if (page == null) {
			return false;
		}
		path.add(url);
		return refresh();
	}

	@Override public void init(Properties properties) { config = properties; }
	@Override public Object getPluginIcon() { return icon; }
	@Override public void setPluginIcon(Object pluginIcon) { icon = pluginIcon; }
	@Override public String getPluginName() { return "Tree"; }
	@Override public int getPluginVersionCode() { return 6; }
	@Override public String[] getNames() { return column(0); }
	@Override public String[] getURLs() { return column(1); }
	@Override public String[] getThumbs() { return null; }
	@Override public String getDescription(int which) { return "About " + rows[which][0]; }
	@Override public boolean isSupportSearch() { return true; }
	@Override public boolean isSupportProxy() { return true; }
	@Override public void setProxy(String proxy) { this.proxy = proxy; }
	@Override public boolean isProvideExtraData() { return true; }
	@Override public boolean nextPage() { return false; }

	@Override
	public int[] getTypes() {
		int[] types = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			types[i] = Integer.parseInt(rows[i][2]);
		}
		return types;
	}

	@Override
	public String[] getFilesLink(int which) {
		return new String[] { rows[which][0], rows[which][1], getDescription(which), null };
	}

	@Override
	public boolean setFilesLink(String[] fileLink) {
		// Clearing first drops the old history, so after a jump previousPage can't go back past
		// the linked page.
		path.clear();
		if (fileLink == null) {
			path.add("");
			return false;
		}
		return open(fileLink[1]);
	}

	@Override
	public boolean refresh() {
		// The current page is the path's last URL; refresh reports true whatever it finds.
		rows = PAGES.get(path.get(path.size() - 1));
		return true;
	}

	@Override
	public boolean selectItem(int index) {
		// Only folders open: "Films" (type "2") makes the path ["", "films"] and shows the seven
		// films, while a file row returns false without calling open.
		return "2".equals(rows[index][2]) && open(rows[index][1]);
	}

	@Override
	public boolean previousPage() {
		// With only "" on the path the top page stays and nothing is popped.
		if (path.size() <= 1) {
			return false;
		}
		path.remove(path.size() - 1);
		return refresh();
	}

	@Override
	public boolean search(String query) {
		ArrayList<String[]> found = new ArrayList<>();
		// Every page is searched, case-sensitively: "Film" finds eight rows, the seven films and
		// the "Films" folder. Results from different pages come in HashMap order, and the path is
		// left as it was.
		for (String[][] page : PAGES.values()) {
			for (String[] row : page) {
				if (row[0].contains(query)) {
					found.add(row);
				}
			}
		}
		rows = found.toArray(new String[0][]);
		return true;
	}
}
