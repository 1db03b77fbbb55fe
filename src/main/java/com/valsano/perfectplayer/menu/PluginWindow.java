/*
 * Shows the current plugin's entries either as a scrolling list or as a table of thumbnail rows,
 * with an optional info panel beside it. Plugin calls that may be slow (refresh, select, next or
 * previous page, search) run in a PluginTask. While one runs, `loading` is true, many public
 * methods return early, and the task rebuilds the items when it finishes. In table mode a flat
 * entry index maps to row = index / columns and cell = index % columns, where columns is 2 with
 * the info panel shown and 3 without it; selectedIndex and selectIndex convert between the two
 * forms. The view mode and the info choice are kept in shared preferences.
 */
package com.valsano.perfectplayer.menu;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ItemListener;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.Painter;
import com.valsano.perfectplayer.overlay.ChannelTableRow;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.overlay.HeaderItem;
import com.valsano.perfectplayer.overlay.UrlImageView;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.plugin.FavoritesPlugin;
import com.valsano.perfectplayer.plugin.Plugin;
import com.valsano.perfectplayer.plugin.PluginsCustoms;

import java.util.ArrayList;

public class PluginWindow extends BaseList {
	// 1 - list, 2 - table
	private int viewMode = 1;

	private ImageOverlay infoPanel = null;

	private Bitmap folderIcon = null;

	private Bitmap fileIcon = null;

	private Bitmap watchedIcon = null;

	private Bitmap pluginIcon = null;

	private Bitmap favoriteIcon = null;

	private Plugin plugin = null;

	private HeaderItem pluginItem = null;

	/**
	 * When true, the info panel is drawn, the background spans to the edge, and table rows hold
	 * two cells instead of three.
	 */
	private boolean infoSelected = false;

	private RectF highlightRect = new RectF();

	/**
	 * Stack of entry urls that were opened; pushed before a next-page task and popped when that
	 * task fails or when a previous-page task succeeds.
	 */
	private ArrayList<String> urlHistory = new ArrayList<>();

	ItemListener itemListener = null;

	/**
	 * Set by the PluginTask constructor and cleared in handleResult; guards navigation, selection
	 * and mode changes against a running task.
	 */
	private boolean loading = false;

	private Paint paint = new Paint();

	/**
	 * Reads the saved preferences before any plugin is set; items are only built later, by a
	 * PluginTask.
	 */
	public PluginWindow(OsdView osdView) {
		super(osdView, 0f, 0f, 0f, 0f, 0, ThemeResources.listStyle, ThemeResources.selectionStyle);

		infoPanel = new ImageOverlay(osdView);

		folderIcon = ThemeResources.getIcon(1009);
		fileIcon = ThemeResources.getIcon(2018);
		watchedIcon = ThemeResources.getIcon(2019);

		// viewMode is still 1 here, so setInfoSelected only stores the flag and writes it back to
		// preferences without rebuilding.
		setInfoSelected(MainActivity.preferences.getBoolean("pref_key_plugin_window_info_selected", false));

		if ("table".equals(MainActivity.preferences.getString("pref_key_plugin_list_view_mode", "list"))) {
			viewMode = 2;
			infoPanel.setImageVisible(false);
		} else {
			viewMode = 1;
			infoPanel.setImageVisible(true);
		}

		PluginsCustoms.load();

		// onItemSelected keeps the info panel in step with the selection; table-mode navigation
		// detaches this listener so the panel is not updated for a row's stale cell.
		itemListener = new ItemListener() {
			@Override
			public void onClose() {
				TouchState.resetAll();

				TouchState.setSecondaryActive(true);
				osdView.showWindow(false);
			}

			@Override
			public void onItemSelected(ListItem item, int position) {
				updateInfo();
			}
		};

		setItemListener(itemListener);
	}

	/**
	 * Turns the plugin's parallel name, url and type arrays into items; if any array is null the
	 * list is cleared. Capacity is one item per entry in list mode, or ceil(n / columns) rows in
	 * table mode, e.g. 7 entries with 3 columns gives (7 - 1) / 3 + 1 = 3 rows.
	 */
	private void buildItems() {
		if (plugin == null) {
			return;
		}

		String[] urlNames = plugin.getNames();
		String[] urlAddresses = plugin.getURLs();
		int[] urlTypes = plugin.getTypes();
		if (urlNames == null || urlAddresses == null || urlTypes == null) {
			setItems(null);

			return;
		}

		ArrayList<ListItem> items = new ArrayList<>(viewMode == 1 ?
			urlNames.length : ((urlNames.length - 1) / (infoSelected ? 2 : 3) + 1));
		// in table mode items are grouped into rows of 2 or 3 cells
		ArrayList<ListItem> rowItems = null;
		for (int i = 0; i < urlNames.length; i++) {
			FileItem item = null;
			if (viewMode == 1) {
				item = new FileItem();
			} else {
				item = new UrlImageView();
			}

			item.text = urlNames[i];
			item.textColor = ThemeResources.itemTextStyle;
			item.alignment = OsdView.isRtlLayout ? 2 : 0;
			item.url = urlAddresses[i];

			// Plugin type 1 becomes a playable file item (type 3) and plugin type 2 a folder (type
			// 1); any other value keeps the item's defaults.
			if (urlTypes[i] == 1) {
				item.type = 3;
				item.icon = fileIcon;
			} else if (urlTypes[i] == 2) {
				item.type = 1;
				item.icon = folderIcon;
			}

			if (viewMode == 2) {
				item.backgroundColor = ThemeResources.tableItemStyle;
			}

			// The favorite badge icon is loaded lazily on first use and reused for later items.
			if (PluginsCustoms.isLinkFavorite(plugin.getPluginName(), urlAddresses[i])) {
				ArrayList<Bitmap> bitmaps = new ArrayList<>();
				if (favoriteIcon == null) {
					favoriteIcon = ThemeResources.getIcon(3000);
				}
				bitmaps.add(favoriteIcon);
				item.setBadges(bitmaps);
			}

			// Cells collect into rowItems until a row holds `columns` cells, then become one
			// ChannelTableRow.
			if (viewMode == 2) {
				if (plugin.isProvideExtraData() && plugin.getThumbs() != null) {
					((UrlImageView) item).setUrl(plugin.getThumbs()[i]);
				}

				if (rowItems == null) {
					rowItems = new ArrayList<>(infoSelected ? 2 : 3);
				}

				rowItems.add(item);
				if (rowItems.size() == (infoSelected ? 2 : 3)) {
					items.add(new ChannelTableRow(rowItems));
					rowItems = null;
				}
			} else {
				items.add(item);
			}
		}

		// The last partial row is padded with null cells so every row has the full column count,
		// e.g. 7 entries with 3 columns gives rows [0,1,2], [3,4,5], [6,null,null].
		if (rowItems != null) {
			for (int i = rowItems.size(); i < (infoSelected ? 2 : 3); i++) {
				rowItems.add(null);
			}

			items.add(new ChannelTableRow(rowItems));
		}

		// Table rows are four cell units tall to fit thumbnails.
		setItemHeight(viewMode == 1 ? OsdView.cellUnit : OsdView.cellUnit * 4f);

		setItems(items);

		// Progress is reapplied after every rebuild, because new items start with the plain file
		// icon.
		updateIcons();
	}

	/**
	 * In table mode returns the selected cell of the selected row, not the row itself.
	 */
	private ListItem selectedItem() {
		ListItem listItem = getSelectedItem();
		if (listItem instanceof ChannelTableRow) {
			return ((ChannelTableRow) listItem).getSelectedCell();
		}

		return listItem;
	}

	/**
	 * Returns the flat entry index, e.g. row 2, cell 1 with 3 columns gives 2 * 3 + 1 = 7. In
	 * table mode it returns -1 when the selected item is not a row; a negative list index passes
	 * through unchanged.
	 */
	private int selectedIndex() {
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0 && viewMode == 2) {
			ListItem listItem = getSelectedItem();
			if (listItem instanceof ChannelTableRow) {
				return selectedIndex * (infoSelected ? 2 : 3) + ((ChannelTableRow) listItem).getSelectedCellIndex();
			} else {
				return -1;
			}
		}

		return selectedIndex;
	}

	/**
	 * Uses the flat index to read the name, description and thumbnail, so it does nothing for
	 * plugins without extra data or when nothing is selected.
	 */
	private void updateInfo() {
		int selectedIndex = selectedIndex();
		if (selectedIndex < 0 || plugin == null || !plugin.isProvideExtraData()) {
			return;
		}

		infoPanel.setTexts(plugin.getNames() != null ? plugin.getNames()[selectedIndex] : null,
			plugin.getDescription(selectedIndex),
			plugin.getThumbs() != null ? plugin.getThumbs()[selectedIndex] : null);
	}

	/**
	 * getDeclaredMethod looks only at methods declared by the plugin's own class, not inherited
	 * ones; when none is found the version counts as 0. The version gates features: files link at
	 * 3, search at 5, proxy at 6.
	 */
	private int pluginVersion() {
		try {
			plugin.getClass().getDeclaredMethod("getPluginVersionCode");
		} catch (Exception e) {
			Log.w("OSDPluginWindow", "getPluginVersionCode() method is not implemented in '" + getPluginName() + "' plugin");
			return 0;
		}

		return plugin.getPluginVersionCode();
	}

	/**
	 * Only file items (type 3) get progress; folders and table rows are left untouched. For
	 * example, 0.97 sets the bar and the watched icon, 0.5 sets the bar with the file icon, and 0
	 * sets -1 with the file icon.
	 */
	private void applyWatched(ListItem listItem) {
		if (!(listItem instanceof FileItem) || ((FileItem) listItem).type != 3) {
			return;
		}

		// Progress is keyed by the title's hash, so different entries with the same title share
		// one value.
		float progress = PlayedUrlStore.getProgress(((FileItem) listItem).text.hashCode());

		boolean fullWatched = false;
		if (progress > 0f) {
			((FileItem) listItem).progress = progress;
			// Progress above 0.95 counts as watched and switches to the watched icon. Zero or less
			// clears the progress bar (-1).
			fullWatched = progress > 0.95f;
		} else {
			((FileItem) listItem).progress = -1f;
		}

		if (fullWatched) {
			((FileItem) listItem).setIcon(watchedIcon);
		} else {
			((FileItem) listItem).setIcon(fileIcon);
		}
	}

	/**
	 * Inverse of selectedIndex: flat index 7 with 3 columns selects row 7 / 3 = 2, cell 7 % 3 = 1.
	 * Returns false while loading, when the row or cell is out of range, or when the cell is null
	 * padding. A negative index is passed to selectItem as -1.
	 */
	private boolean selectIndex(int listPosition) {
		if (loading) {
			return false;
		}

		if (listPosition < 0) {
			selectItem(-1);
			return true;
		}

		int selectedItemPosition = -1;
		if (viewMode == 2) {
			selectedItemPosition = listPosition / (infoSelected ? 2 : 3);
			if (items == null || selectedItemPosition >= items.size()) {
				return false;
			}

			// The listener is detached so selecting the row does not refresh the info panel for
			// the row's previous cell; updateInfo runs once the right cell is chosen.
			setItemListener(null);
			if (!selectItem(selectedItemPosition)) {
				setItemListener(itemListener);
				return false;
			}
			setItemListener(itemListener);

			ListItem listItem = getSelectedItem();
			if (listItem instanceof ChannelTableRow) {
				int itemIndex = listPosition % (infoSelected ? 2 : 3);

				if (((ChannelTableRow) listItem).getCells() == null ||
						itemIndex >= ((ChannelTableRow) listItem).getCells().size() ||
						((ChannelTableRow) listItem).getCells().get(itemIndex) == null) {
					return false;
				}

				((ChannelTableRow) listItem).selectCell(itemIndex);
				updateInfo();

				return true;
			} else {
				return false;
			}
		}

		if (items == null || listPosition >= items.size()) {
			return false;
		}

		if (!selectItem(listPosition)) {
			return false;
		}

		return true;
	}

	/**
	 * The flat index is read before viewMode changes, because selectedIndex depends on it, and is
	 * then reapplied to the rebuilt items so the same entry stays selected.
	 */
	private void setViewMode(int newViewMode) {
		if (loading) {
			return;
		}

		// Calls BaseList's reset directly, skipping this class's override, so the info panel is
		// not released on a mode switch.
		super.reset();

		int selectedIndex = selectedIndex();

		viewMode = newViewMode;
		buildItems();

		selectIndex(selectedIndex);

		SharedPreferences.Editor editor = MainActivity.preferences.edit();
		editor.putString("pref_key_plugin_list_view_mode", newViewMode == 2 ? "table" : "list");
		editor.apply();

		if (newViewMode == 2) {
			infoPanel.setImageVisible(false);
		} else if (newViewMode == 1) {
			infoPanel.setImageVisible(true);
		}
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Flips the favorite state of the selected entry's files link, using element 1 of that array
	 * as the key it checks. In the favorites view, removing the last favorite returns to the
	 * wrapped plugin; otherwise the favorites plugin is refreshed directly on this thread, not
	 * through a PluginTask, before the rebuild.
	 */
	public void toggleFavorite() {
		if (loading) {
			return;
		}

		String[] filesLink = getSelectedFiles();

		if (filesLink == null) {
			return;
		}

		PluginsCustoms.setLinkFavorite(plugin.getPluginName(), filesLink,
				!PluginsCustoms.isLinkFavorite(plugin.getPluginName(), filesLink[1]));

		PluginsCustoms.save();

		if (isFavoritesOpen()) {
			if (PluginsCustoms.getFavoritesCount(getPluginName()) <= 0) {
				toggleFavoritesView();
			} else {
				int selectedIndex = selectedIndex();

				plugin.setFilesLink(null);
				plugin.refresh();

				buildItems();
				selectIndex(selectedIndex);
			}
		} else {
			int selectedIndex = selectedIndex();

			buildItems();
			selectIndex(selectedIndex);
		}
	}

	/**
	 * Reapplies watch progress to every file item, including each cell of table rows.
	 */
	public void updateIcons() {
		if (items == null) {
			return;
		}

		for (ListItem listItem : items) {
			if (listItem instanceof ChannelTableRow) {
				ArrayList<ListItem> rowItems = ((ChannelTableRow) listItem).getCells();
				if (rowItems != null) {
					for (ListItem rowItem : rowItems) {
						applyWatched(rowItem);
					}
				}
			}

			applyWatched(listItem);
		}
	}

	/**
	 * isFavoritesOpen still checks the outgoing plugin here, so the favorites wrapper's files link
	 * is cleared before it is replaced.
	 */
	public void setPlugin(Plugin plugin) {
		if (loading) {
			return;
		}

		// leaving the favorites view: clear its files link
		if (isFavoritesOpen()) {
			this.plugin.setFilesLink(null);
		}

		this.plugin = plugin;
		urlHistory.clear();

		// The header item is created once and reused for every plugin.
		if (pluginItem == null) {
			pluginItem = new HeaderItem(true);
			pluginItem.textColor = ThemeResources.headerTextStyle;
			pluginItem.backgroundColor = ThemeResources.headerStyle;
			pluginItem.alignment = 1;
		}

		if (plugin != null) {
			pluginItem.text = plugin.getPluginName();
		} else {
			pluginItem.text = null;
		}

		if (pluginIcon == null) {
			pluginIcon = ThemeResources.getIcon(2314);
		}
		pluginItem.setIcon(pluginIcon);

		setHeader(pluginItem);
		setItems(null);

		infoPanel.setTexts(null, null, null);

		// Plugins that support a proxy load through setProxy with their saved value, which itself
		// starts the refresh task; others are refreshed directly.
		if (plugin != null) {
			if (canProxy()) {
				setProxy(PluginsCustoms.getProxy(plugin.getPluginName()));
			} else {
				new PluginTask().execute(1);
			}
		}
	}

	/**
	 * Ignored in the favorites view, for empty patterns and for plugins below version 5 or without
	 * search support; the url history is cleared before the search starts.
	 */
	public void search(String pattern) {
		if (loading || isFavoritesOpen()) {
			return;
		}

		if (TextUtils.isEmpty(pattern) || !canSearch()) {
			return;
		}

		urlHistory.clear();

		PluginTask task = new PluginTask();
		task.setQuery(pattern);

		task.execute(5);
	}

	/**
	 * The info panel fills the remaining 1 - width of the screen and the layout is mirrored for
	 * RTL. For example, width 0.6 with x 0 places the list at 0 and the panel at 0.6 (LTR), or the
	 * list at 0.4 and the panel at 0 (RTL).
	 */
	@Override
	public boolean setBounds(float x, float y, float width, float height) {
		boolean changed = false;
		if (OsdView.isRtlLayout) {
			changed = super.setBounds(1f - width - x, y, width, height);

			infoPanel.setBounds(0f, y, 1f - width, height);
		} else {
			changed = super.setBounds(x, y, width, height);

			infoPanel.setBounds(x + width, y, 1f - width, height);
		}

		return changed;
	}

	/**
	 * Fills a background behind the list before BaseList draws it, then handles the touch actions
	 * BaseList returns.
	 */
	@Override
	public int[] draw(Canvas canvas) {
		if (isVisible()) {
			paint.setAntiAlias(true);

			// With the info panel shown, the fill reaches the right edge (LTR) or the whole width
			// (RTL). For example, boundX 0.1, width 0.5 and a 1000 px canvas give 100..1000 with
			// info and 100..600 without.
			float x0 = 0f, x1 = 0f;
			if (OsdView.isRtlLayout) {
				if (plugin != null && plugin.isProvideExtraData() && infoSelected) {
					x0 = 0f;
					x1 = 0f + 1f * canvas.getWidth();
				} else {
					x0 = boundX;
					x0 *= canvas.getWidth();

					x1 = x0 + boundWidth * canvas.getWidth();
				}
			} else {
				x0 = boundX;
				x0 *= canvas.getWidth();

				if (plugin != null && plugin.isProvideExtraData() && infoSelected) {
					x1 = x0 + (1f - boundX) * canvas.getWidth();
				} else {
					x1 = x0 + boundWidth * canvas.getWidth();
				}
			}

			float y0 = boundY * canvas.getHeight();
			float y1 = y0 + boundHeight * canvas.getHeight();

			highlightRect.set(x0, y0, x1, y1);

			Painter.applyColor(ThemeResources.panelColor, alpha, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(highlightRect, paint);
		}

		int[] actions = super.draw(canvas);

		if (plugin != null && plugin.isProvideExtraData() && infoSelected &&
				isVisible()) {
			infoPanel.draw(canvas);
		}

		// A non-negative actions[2] with a row selected marks a touched cell: handlePress selects
		// the row, then the cell is selected. If the row was already selected the motion is
		// stopped; otherwise the info panel is updated.
		if (actions != null) {
			if (actions[2] >= 0 && getSelectedItem() instanceof ChannelTableRow) {
				if (!loading && actions[0] >= 0) {
					boolean alreadySelected = handlePress(actions[0]);

					((ChannelTableRow) getSelectedItem()).selectCell(actions[2]);
					if (!alreadySelected) {
						updateInfo();
					} else {
						motion.stop(0);
					}
				}
			} else {
				if (actions[0] >= 0) {
					if (handlePress(actions[0])) {
						motion.stop(0);
					}
				}
			}

			// Larger actions[1] values select stronger scrolling, fling above 300, fast above 200
			// and slow above 100, and actions[4] can force fast (2) or slow (1).
			if (actions[1] > 300) {
				motion.fling(false);
			} else if (actions[1] > 200 || actions[4] == 2) {
				motion.scrollFast(1, false);
			} else if (actions[1] > 100 || actions[4] == 1) {
				motion.scrollSlow(1, false);
			}
		}

		return actions;
	}

	/**
	 * The proxy is saved only when it differs from the stored one, but the plugin is always
	 * refreshed afterwards.
	 */
	public void setProxy(String proxy) {
		if (loading || !canProxy()) {
			return;
		}

		plugin.setProxy(proxy);

		// kept per plugin in pluginsCustoms.xml, and given back by setPlugin
		if (!TextUtils.equals(proxy, PluginsCustoms.getProxy(plugin.getPluginName()))) {
			PluginsCustoms.setProxy(plugin.getPluginName(), proxy);
			PluginsCustoms.save();
		}

		new PluginTask().execute(1);
	}

	/**
	 * Unlike setViewMode, a full reset also releases the info panel.
	 */
	@Override
	public void reset() {
		super.reset();

		infoPanel.release();
	}

	/**
	 * Blocks selection while loading; this also applies to internal calls such as selectIndex.
	 */
	@Override
	public boolean selectItem(int itemIndex) {
		return !loading && super.selectItem(itemIndex);
	}

	@Override
	public void moveDown() {
		if (loading) {
			return;
		}

		super.moveDown();
	}

	@Override
	public void moveUp() {
		if (loading) {
			return;
		}

		super.moveUp();
	}

	public void setItemProgress(int progress) {
		if (header == null || !(header instanceof HeaderItem)) {
			return;
		}

		((HeaderItem) header).setProgress(progress);
	}

	/**
	 * Commands: 1 up, 2 down, 3 page up, 4 page down, 5 back or left, 6 enter or right.
	 */
	public void handleCommand(int cmd) {
		if (loading) {
			return;
		}

		if (viewMode == 1) {
			switch (cmd) {
				case 1:
					moveUp();
					break;
				case 2:
					moveDown();
					break;
				case 3:
					pageUp();
					break;
				case 4:
					pageDown();
					break;
				case 5:
					goBack();
					break;
				case 6:
					enterFolder();
					break;
			}
		} else if (viewMode == 2) {
			// In table mode, left and right move between cells, and only the first cell (left) or
			// the last real cell (right) falls through to goBack or enterFolder.
			ListItem listItem = getSelectedItem();
			if (listItem instanceof ChannelTableRow) {
				int selectedIndex = ((ChannelTableRow) listItem).getSelectedCellIndex();
				switch (cmd) {
					case 1:
						setItemListener(null);
						moveUp();
						setItemListener(itemListener);
						break;
					case 2:
						setItemListener(null);
						moveDown();
						setItemListener(itemListener);
						break;
					case 3:
						setItemListener(null);
						pageUp();
						setItemListener(itemListener);
						break;
					case 4:
						setItemListener(null);
						pageDown();
						setItemListener(itemListener);
						break;
					case 5:
						if (selectedIndex <= 0) {
							goBack();
							return;
						}

						((ChannelTableRow) listItem).selectPreviousCell();
						updateInfo();
						return;
					case 6:
						ArrayList<ListItem> rowItems = ((ChannelTableRow) listItem).getCells();
						if (rowItems == null || rowItems.size() == 0) {
							enterFolder();
							return;
						}

						// Null padding cells count as the end of the row, so moving right from the
						// last real cell enters the folder instead.
						if (selectedIndex == rowItems.size() - 1 || rowItems.get(selectedIndex + 1) == null) {
							enterFolder();
							return;
						}

						((ChannelTableRow) listItem).selectNextCell();
						updateInfo();
						return;
					default:
						return;
				}

				// keep the same cell selected in the new row
				listItem = getSelectedItem();
				// After a vertical move, the previous column is selected in the newly selected
				// row, e.g. cell 2 stays cell 2.
				if (listItem instanceof ChannelTableRow) {
					((ChannelTableRow) listItem).selectCell(selectedIndex);
					updateInfo();
				}
			} else {
				switch (cmd) {
					case 5:
						goBack();
						break;
					case 6:
						enterFolder();
						break;
				}
			}
		}
	}

	/**
	 * Files (type 3) are returned for the caller to play. With play set, a folder is opened
	 * through the plugin's selectItem in a task and null is returned.
	 */
	public ListItem openItem(boolean play) {
		if (loading) {
			return null;
		}

		ListItem item = selectedItem();

		if (item == null) {
			return null;
		}

		if (item instanceof FileItem) {
			if (((FileItem) item).type == 3) {
				return item;
			} else if (play) {
				PluginTask task = new PluginTask();
				task.setTarget(item, selectedIndex());

				task.execute(2);
			}
		}

		return null;
	}

	/**
	 * In table mode the column count changes, so the items are rebuilt and the flat index
	 * reselected, e.g. flat 4 is row 1, cell 1 with 3 columns and becomes row 2, cell 0 with 2
	 * columns. In list mode the flag is stored even while loading.
	 */
	public void setInfoSelected(boolean infoSelected) {
		if (viewMode == 2) {
			if (loading) {
				return;
			}

			int selectedIndex = selectedIndex();
			this.infoSelected = infoSelected;
			buildItems();

			selectIndex(selectedIndex);
		} else {
			this.infoSelected = infoSelected;
		}

		SharedPreferences.Editor editor = MainActivity.preferences.edit();
		editor.putBoolean("pref_key_plugin_window_info_selected", infoSelected);
		editor.apply();
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public String getPluginName() {
		if (plugin != null) {
			return plugin.getPluginName();
		}

		return null;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * The url is pushed before the next-page task runs; handleResult pops it again if the plugin
	 * reports failure.
	 */
	public void enterFolder() {
		if (loading || plugin == null) {
			return;
		}

		ListItem item = selectedItem();
		if (!(item instanceof FileItem)) {
			return;
		}

		urlHistory.add(((FileItem) item).url);
		new PluginTask().execute(3);
	}

	/**
	 * Runs the plugin's previousPage; on success handleResult reselects the entry whose url is on
	 * top of the history.
	 */
	public void goBack() {
		if (loading) {
			return;
		}

		new PluginTask().execute(4);
	}

	public void toggleInfo() {
		setInfoSelected(!infoSelected);
	}

	public boolean isInfoSelected() {
		return infoSelected;
	}

	public boolean isFavoritesOpen() {
		return plugin instanceof FavoritesPlugin;
	}

	/**
	 * Entering favorites wraps the current plugin, and leaving restores the wrapped one.
	 */
	public void toggleFavoritesView() {
		if (isFavoritesOpen()) {
			setPlugin(((FavoritesPlugin) plugin).getPlugin());
		} else {
			setPlugin(new FavoritesPlugin(plugin));
		}
	}

	public boolean canSearch() {
		return plugin != null && !loading && pluginVersion() >= 5 && plugin.isSupportSearch();
	}

	public boolean canProxy() {
		return plugin != null && !loading && pluginVersion() >= 6 && plugin.isSupportProxy();
	}

	public Bitmap getInfoThumbnail() {
		return infoPanel.getBitmap();
	}

	/**
	 * Returns null while loading, with no selection, for plugins below version 3, or when the
	 * plugin has no link for the entry.
	 */
	public String[] getSelectedFiles() {
		if (loading) {
			return null;
		}

		int selectedIndex = selectedIndex();
		if (selectedIndex < 0) {
			return null;
		}

		if (pluginVersion() >= 3) {
			String[] filesLink = plugin.getFilesLink(selectedIndex);
			if (filesLink != null) {
				return filesLink;
			}
		}

		return null;
	}

	public void toggleViewMode() {
		if (viewMode == 1) {
			setViewMode(2);
		} else {
			setViewMode(1);
		}
	}

	// Commands: 1 - refresh, 2 - select item, 3 - next page, 4 - previous page, 5 - search
	private class PluginTask extends AsyncTask<Integer, Void, Integer[]> {
		private ListItem item = null;

		private int itemIndex = -1;

		private String query = null;

		/**
		 * loading is only raised when motion and plugin are non-null; handleResult clears it
		 * either way.
		 */
		public PluginTask() {
			if (motion != null && plugin != null) {
				loading = true;

				pluginItem.setLoading(true);
			}
		}

		public void setTarget(ListItem item, int itemIndex) {
			this.item = item;
			this.itemIndex = itemIndex;
		}

		public void setQuery(String query) {
			this.query = query;
		}

		/**
		 * Runs on the background thread. The result is {command, 1 or 0 for plugin success};
		 * refresh always reports 0.
		 */
		protected Integer[] runCommand(final Integer... commands) {
			Integer[] results = new Integer[2];
			results[0] = commands[0];

			switch (commands[0]) {
				case 1:
					plugin.refresh();
					results[1] = 0;

					break;
				case 2:
					results[1] = plugin.selectItem(itemIndex) ? 1 : 0;
					break;
				case 3:
					results[1] = plugin.nextPage() ? 1 : 0;
					break;
				case 4:
					results[1] = plugin.previousPage() ? 1 : 0;
					break;
				case 5:
					results[1] = plugin.search(query) ? 1 : 0;
					break;
			}

			return results;
		}

		/**
		 * Runs on the UI thread after the background work; clearing loading first lets the
		 * following buildItems, selectItem and selectIndex calls proceed.
		 */
		protected void handleResult(Integer[] results) {
			final int command = results[0];

			loading = false;
			pluginItem.setLoading(false);

			switch (command) {
				case 1:
					buildItems();

					break;
				case 2:
					// Opening a folder through selection records its url only when the plugin
					// reports success.
					if (results[1] == 1 && item instanceof FileItem) {
						urlHistory.add(((FileItem) item).url);
					}

					buildItems();
					break;
				case 3:
					if (results[1] == 1) {
						buildItems();
					} else {
						// A failed next page removes the url that enterFolder pushed.
						if (urlHistory.size() > 0) {
							urlHistory.remove(urlHistory.size() - 1);
						}
					}
					break;
				case 4:
					// A failed previous page leaves the history unchanged.
					if (results[1] == 1) {
						buildItems();

						// reselect the folder we came back from
						if (urlHistory.size() > 0 ) {
							String url = urlHistory.get(urlHistory.size() - 1);

							if (url != null && items != null) {
								if (viewMode == 1) {
									for (int i = 0; i < items.size(); i++) {
										if (url.equals(((FileItem) items.get(i)).url)) {
											selectItem(i);
											break;
										}
									}
								} else if (viewMode == 2) {
									// count tracks the row index, so a match at cell i of row
									// count gives the flat index count * columns + i, e.g. cell 1
									// in row 2 with 3 columns gives 7.
									int count = 0;
									for (ListItem listItem : items) {
										if (!(listItem instanceof ChannelTableRow)) {
											count++;

											continue;
										}

										ArrayList<ListItem> rowItems = ((ChannelTableRow) listItem).getCells();
										if (rowItems == null) {
											count++;

											continue;
										}

										for (int i = 0; i < rowItems.size(); i++) {
											ListItem item = rowItems.get(i);
											if (!(item instanceof FileItem)) {
												continue;
											}

											if (url.equals(((FileItem) item).url)) {
												selectIndex(count * (infoSelected ? 2 : 3) + i);

												break;
											}
										}

										count++;
									}
								}
							}

							// The top url is popped after a successful back, whether or not a
							// matching entry was found.
							urlHistory.remove(urlHistory.size() - 1);
						}
					}
					break;
				case 5:
					buildItems();
					break;
			}
		}

		/**
		 * Runs the command off the UI thread.
		 */
		@Override
		protected Integer[] doInBackground(Integer... params) {
			return runCommand(params);
		}

		/**
		 * Delivers the command result back on the UI thread.
		 */
		@Override
		protected void onPostExecute(Integer[] result) {
			handleResult(result);
		}
	}
}
