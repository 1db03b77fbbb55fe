/*
 * Wraps another Plugin and puts a paged Favorites list in front of it, with inFavorites choosing
 * the mode. In Favorites mode, refresh() reads the links saved under the wrapped plugin's name
 * from PluginsCustoms and copies one page of at most ten into parallel arrays, which the listing
 * and paging methods then serve. In the other mode, every such call goes straight to the wrapped
 * plugin. selectItem() hands the chosen link to the wrapped plugin through setFilesLink(), which
 * leaves Favorites mode, and previousPage() returns to Favorites once the wrapped plugin cannot
 * step back. Name, icon and version come from the wrapped plugin, and search is never offered.
 */
package com.valsano.perfectplayer.plugin;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Wrapper for Plugins that add functionality of management Favorites to Plugin.
 */
public class FavoritesPlugin implements Plugin {

	/** Links displayed per page */
	private static final int LINKS_PER_PAGE = 10;
	
	/** Plugin that wrapped in FavoritesPlugin */
	private Plugin plugin = null;
	
	/** True while the Favorites list is shown instead of the wrapped plugin's content */
	private boolean inFavorites = true;
	
	/** Current Favorites page */
	private int currPage = 0;

	/**
	 * names, urls, types, descriptions and thumbsURLs hold the current Favorites page, and index i
	 * in each describes the same link.
	 */
	private String[] names = null;

	private String[] urls = null;
	
	private int[] types = null;

	private String[] descriptions = null;
	
	private String[] thumbsURLs = null;
	
	/** Set by nextPage() so that refresh() reports failure when the requested page
	 *  lies past the last Favorites page */
	private boolean nextPageCalled = false;
	
	/**
	 * The wrapper starts in Favorites mode on page 0 with nothing loaded, so refresh() must run
	 * before the getters return Favorites data.
	 */
	public FavoritesPlugin(Plugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void init(Properties properties) {}

	@Override
	public Object getPluginIcon() {
		return plugin.getPluginIcon();
	}

	@Override
	public void setPluginIcon(Object pluginIcon) {}

	@Override
	public String getPluginName() {
		return plugin.getPluginName();
	}

	@Override
	public String getDescription(int which) {
		String result = null;
		
		if (inFavorites) {
			if (descriptions != null && which < descriptions.length) {
				result = descriptions[which];
			}
		} else {
			result = plugin.getDescription(which);
		}
		
		return result;
	}

	@Override
	public boolean isSupportSearch() {
		return false;
	}

	@Override
	public String[] getFilesLink(int which) {
		String[] filesLink = null;
		
		if (inFavorites) {
			// The result is {name, url, description, thumbnail URL}, where the last two may be
			// null; the whole result is null when the index is outside the current page.
			if (names != null && names.length > which && urls != null && urls.length > which) {
				filesLink = new String[] {names[which],
						                  urls[which],
						                  (descriptions != null && descriptions.length > which) ? descriptions[which] : null,
										  (thumbsURLs != null && thumbsURLs.length > which) ? thumbsURLs[which] : null};
			}
		} else {
			filesLink = plugin.getFilesLink(which);
		}
		
		return filesLink;
	}

	@Override
	public String[] getNames() {
		return inFavorites ? names : plugin.getNames();
	}
	
	@Override
	public String[] getURLs() {
		return inFavorites ? urls : plugin.getURLs();
	}

	@Override
	public int[] getTypes() {
		return inFavorites ? types : plugin.getTypes();
	}

	@Override
	public String[] getThumbs() {
		return inFavorites ? thumbsURLs : plugin.getThumbs();
	}

	@Override
	public boolean nextPage() {
		boolean pageOK = true;
		
		if (inFavorites) {
			// The page number is advanced first, and refresh() decides whether that page exists;
			// past the last page it moves currPage back and returns false.
			currPage++;
			nextPageCalled = true;
			pageOK = refresh();
		} else {
			pageOK = plugin.nextPage();
		}
		
		return pageOK;
	}
	
	@Override
	public boolean previousPage() {
		boolean pageOK = false;
		
		if (inFavorites) {
			// Page 0 has no predecessor, so false is returned without reloading.
			if (currPage != 0) {
				currPage--;
				
				pageOK = refresh();
			}
		} else {
			if (plugin.previousPage()) {
				pageOK = true;
			} else {
				// back to the Favorites list, whatever the wrapped plugin's setFilesLink(null) says
				setFilesLink(null);
				// This reloads the Favorites page at the currPage kept from before the switch, so
				// the list reopens where it was left.
				pageOK = refresh();
			}
		}
		
		return pageOK;
	}

	@Override
	public boolean refresh() {
		boolean pageOK = true;
		
		if (inFavorites) {
			// Favorites are re-read on every refresh, so links added or removed elsewhere show up
			// on the next call.
			ArrayList<PluginsCustoms.FavoriteLink> favoritesLinks = PluginsCustoms.getFavoritesLinks(getPluginName());
			if (favoritesLinks.size() <= 0) {
				// Favorites are empty
				currPage = 0;
				nextPageCalled = false;
				names = null;
				urls = null;
				descriptions = null;
				thumbsURLs = null;
			} else if (currPage > (favoritesLinks.size() - 1) / LINKS_PER_PAGE) {
				// Correct page number if last Favorite link was deleted from last page
				currPage = (favoritesLinks.size() - 1) / LINKS_PER_PAGE;
				// When the overshoot came from nextPage(), the arrays keep the page already shown
				// and only currPage is pulled back; an overshoot from deleted links loads the
				// corrected last page instead.
				if (nextPageCalled) {
					// Calling nextPage() on last page fails
					nextPageCalled = false;
					pageOK = false;
				} else {
					
					nextPageCalled = false;
					
					// With 23 links the last page is (23 - 1) / 10 = 2, and page 2 gives idxStart
					// 20 and idxEnd 30, clamped to 23, so three entries.
					int idxStart = currPage * LINKS_PER_PAGE; 
					int idxEnd = (currPage + 1) * LINKS_PER_PAGE;
					if (idxEnd >= favoritesLinks.size()) {
						idxEnd = favoritesLinks.size();
					}
					
					names = new String[idxEnd - idxStart];
					urls = new String[idxEnd - idxStart];
					types = new int[idxEnd - idxStart];
					descriptions = new String[idxEnd - idxStart];
					thumbsURLs = new String[idxEnd - idxStart];
					
					for (int i = idxStart; i < idxEnd; ++i) {
						names[i - idxStart] = favoritesLinks.get(i).linkName;
						urls[i - idxStart] = favoritesLinks.get(i).linkURL;
						// Every Favorites entry gets the same type value 2.
						types[i - idxStart] = 2;
						descriptions[i - idxStart] = favoritesLinks.get(i).linkDescription;
						thumbsURLs[i - idxStart] = favoritesLinks.get(i).linkThumbURL;
					}
				}
			} else {
				nextPageCalled = false;
				
				int idxStart = currPage * LINKS_PER_PAGE; 
				int idxEnd = (currPage + 1) * LINKS_PER_PAGE;
				if (idxEnd >= favoritesLinks.size()) {
					idxEnd = favoritesLinks.size();
				}
				
				names = new String[idxEnd - idxStart];
				urls = new String[idxEnd - idxStart];
				types = new int[idxEnd - idxStart];
				descriptions = new String[idxEnd - idxStart];
				thumbsURLs = new String[idxEnd - idxStart];
				
				for (int i = idxStart; i < idxEnd; ++i) {
					names[i - idxStart] = favoritesLinks.get(i).linkName;
					urls[i - idxStart] = favoritesLinks.get(i).linkURL;
					types[i - idxStart] = 2;
					descriptions[i - idxStart] = favoritesLinks.get(i).linkDescription;
					thumbsURLs[i - idxStart] = favoritesLinks.get(i).linkThumbURL;
				}
			}
		} else {
			pageOK = plugin.refresh();
		}
		
		return pageOK;
	}

	@Override
	public boolean search(String query) {
		return false;
	}

	@Override
	public boolean selectItem(int index) {
		boolean pageOK = false;
		
		if (inFavorites) {
			if (names != null && names.length > index && urls != null && urls.length > index) {
				pageOK = setFilesLink(new String[] {names[index],
				                                    urls[index],
				                                    (descriptions != null && descriptions.length > index) ? descriptions[index] : null,
										            (thumbsURLs != null && thumbsURLs.length > index) ? thumbsURLs[index] : null});
			}
		} else {
			pageOK = plugin.selectItem(index);
		}
		
		return pageOK;
	}
	
	@Override
	public boolean setFilesLink(String[] fileLink) {
		// The mode changes before the call is forwarded, so it switches even when the wrapped
		// plugin returns false; passing null means back to Favorites.
		inFavorites = (fileLink == null);
		return plugin.setFilesLink(fileLink);
	}
	
	public Plugin getPlugin() {
		return plugin;
	}

	@Override
	public void setProxy(String proxy) {
		// The proxy is forwarded only to a wrapped plugin that reports version code 6 or higher,
		// and isSupportProxy() applies the same test.
		if (getPluginVersionCode() >= 6) {
			plugin.setProxy(proxy);
		}
	}

	@Override
	public boolean isSupportProxy() {
		return (getPluginVersionCode() >= 6) && plugin.isSupportProxy();
	}
	
	@Override
	public boolean isProvideExtraData() {
		// Favorites entries always carry description and thumbnail slots, so extra data is
		// reported in that mode.
		return inFavorites ? true : plugin.isProvideExtraData();
	}

	@Override
	public int getPluginVersionCode() {
		return plugin.getPluginVersionCode();
	}
}
