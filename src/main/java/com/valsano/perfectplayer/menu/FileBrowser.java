/*
 * Lists one directory as a scrollable on-screen list: a ".." entry, then its subfolders, then the
 * files whose lowercased extension is in a fixed video set. Each entry carries a numeric type: 2
 * for up, 1 for folder, 3 for video. navigateTo starts a fresh history and loads a path,
 * openSelected moves down or up a level on a double tap, and goBack/goForward step through
 * pathHistory without adding to it. Every successful load ends in updateWatchedIcons, which looks
 * up play progress by hashing the directory path plus the file name. draw turns the base list's
 * scroll state into selection and OSD moves.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ItemListener;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.overlay.HeaderItem;
import com.valsano.perfectplayer.player.PlayedUrlStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class FileBrowser extends BaseList {

	/**
	 * Matched against the lowercased text after the last dot, so "Clip.MKV" passes while "README"
	 * and "movie." are skipped.
	 */
	private final static String[] VIDEO_EXTENSIONS = new String[] {
		"3gp", "avi", "dat", "flv", "m2ts", "m4v", "mkv", "mov",
		"mp4", "mpeg", "mpg", "mts", "qt", "rm", "ts", "wmv"
	};

	/**
	 * Compared by navigateTo to skip reloading; loadDirectory overwrites it with the canonical
	 * path, so a different spelling of the same folder reloads it.
	 */
	private String currentPath = null;
	private ArrayList<ListItem> entries = new ArrayList<ListItem>();
	private Bitmap upIcon = null;
	private Bitmap folderIcon = null;
	private Bitmap videoIcon = null;
	private Bitmap watchedIcon = null;
	private HashSet<String> videoExtensions = new HashSet<String>();
	private File currentDir = null;
	/**
	 * historyIndex points at the entry being shown and is -1 while pathHistory is empty; new paths
	 * are inserted just after that position.
	 */
	private ArrayList<String> pathHistory = new ArrayList<String>();
	private int historyIndex = -1;

	/**
	 * Closing the list resets all touch state, marks the secondary touch target active and hides
	 * the OSD window.
	 */
	public FileBrowser(final OsdView osd) {
		super(osd, 0, 0, 0, 0, ThemeResources.listStyle, ThemeResources.itemStyle, ThemeResources.titleStyle);
		upIcon = ThemeResources.getIcon(2017);
		folderIcon = ThemeResources.getIcon(1009);
		videoIcon = ThemeResources.getIcon(2018);
		watchedIcon = ThemeResources.getIcon(2019);
		HeaderItem header = new HeaderItem(false);
		header.text = MainActivity.appContext.getString(R.string.osd_files_window_files);
		header.textColor = ThemeResources.headerColor;
		header.backgroundColor = ThemeResources.backgroundColor;
		header.alignment = 1;
		setHeader(header);
		Collections.addAll(videoExtensions, VIDEO_EXTENSIONS);
		setItemListener(new ItemListener() {
			@Override
			public void onClose() {
				TouchState.resetAll();
				TouchState.setSecondaryActive(true);
				osd.showWindow(false);
			}
			@Override
			public void onItemSelected(ListItem item, int index) {
			}
		});
	}

	/**
	 * An IOException from canonicalisation leaves the current list untouched, while a path that is
	 * not a readable directory falls back to the root. shouldRestoreSel selects the folder just
	 * left, by matching the old currentDir's name.
	 */
	private void loadDirectory(String path, boolean shouldRestoreSel, boolean addToHistory) {
		if (path == null)
			return;
		File dir = new File(path);
		File realDir = null;
		try {
			realDir = new File(dir.getCanonicalPath());
		} catch (IOException ioe) {
			return;
		}
		if (!realDir.isDirectory()) {
			navigateTo("/");
			return;
		}
		File[] files = realDir.listFiles();
		if (files == null) {
			navigateTo("/");
			return;
		}
		if (addToHistory) {
			historyIndex++;
			pathHistory.add(historyIndex, realDir.getAbsolutePath());
		}
		// File.compareTo orders by pathname, so folders and videos each come out in name order
		// within their own group.
		Arrays.sort(files);
		entries.clear();
		entries.ensureCapacity(files.length);
		// Index 0 is the ".." entry, so it stays selected when nothing is restored.
		int selIndex = 0;
		// up item
		FileItem fileItem = new FileItem();
		fileItem.text = "..";
		fileItem.textColor = ThemeResources.itemColor;
		fileItem.alignment = OsdView.isRtlLayout ? 2 : 0;
		fileItem.type = 2;
		fileItem.icon = upIcon;
		entries.add(fileItem);
		// folders
		int folderIndex = 0;
		for (File f : files) {
			if (!f.isDirectory())
				continue;
			++folderIndex;
			fileItem = new FileItem();
			fileItem.text = f.getName();
			// currentDir still holds the previous folder here; openSelected passes true only after
			// checking it is non-null.
			if (shouldRestoreSel && currentDir.getName().equals(fileItem.text))
				selIndex = folderIndex;
			fileItem.type = 1;
			fileItem.icon = folderIcon;
			fileItem.textColor = ThemeResources.itemColor;
			fileItem.alignment = OsdView.isRtlLayout ? 2 : 0;
			entries.add(fileItem);
		}
		// video files
		for (File f : files) {
			if (f.isDirectory())
				continue;
			String name = f.getName().toLowerCase();
			int dotpos = name.lastIndexOf('.');
			if (dotpos < 0 || dotpos >= name.length() - 1)
				continue;
			if (!videoExtensions.contains(name.substring(dotpos + 1)))
				continue;
			fileItem = new FileItem();
			fileItem.text = f.getName();
			fileItem.type = 3;
			fileItem.icon = videoIcon;
			fileItem.textColor = ThemeResources.itemColor;
			fileItem.alignment = OsdView.isRtlLayout ? 2 : 0;
			entries.add(fileItem);
		}
		setItems(entries);
		setSelectedIndex(selIndex);
		// Assigned only after the list is built, because the selection restore above reads the old
		// value. currentPath follows the folder shown, so navigateTo loads any other one.
		currentDir = realDir;
		currentPath = realDir.getPath();
		updateWatchedIcons();
	}

	/**
	 * A null path empties the list, and a path equal to currentPath does nothing. Any other path
	 * clears the history so it starts a new chain, and an empty string loads the root.
	 */
	public void navigateTo(String path) {
		if (path == null) {
			setItems(null);
		} else if (currentPath == null || !currentPath.equals(path)) {
			pathHistory.clear();
			historyIndex = -1;
			currentPath = path;
			loadDirectory(path.length() == 0 ? "/" : path, false, true);
		}
	}

	@Override
	public boolean hitTest(float x, float y, float w, float h) {
		if (OsdView.isRtlLayout)
			return super.hitTest(1.0f - x - w, y, w, h);
		else
			return super.hitTest(x, y, w, h);
	}

	@Override
	public int[] draw(Canvas canvas) {
		int[] scrollState = super.draw(canvas);
		if (scrollState != null) {
			if (scrollState[0] >= 0 && handlePress(scrollState[0]))
				osd.selectCurrent(0);
			if (scrollState[1] <= 200 && scrollState[4] != 2) {
				if (scrollState[1] > 100 || scrollState[4] == 1)
					osd.moveRight(0, false);
			} else {
				osd.moveLeft(0, false);
			}
		}
		return scrollState;
	}

	/**
	 * A path with no separator, or one only at position 0, returns false. The parent is loaded
	 * before the name is checked, and index counts only FileItem entries, so it matches list
	 * positions when every item is a FileItem.
	 */
	public boolean selectFile(String filePath) {
		if (filePath == null)
			return false;
		int slashPos = filePath.lastIndexOf(File.separator);
		if (slashPos <= 0)
			return false;
		navigateTo(filePath.substring(0, slashPos));
		if (slashPos + 1 >= filePath.length())
			return false;
		String name = filePath.substring(slashPos + 1);
		if (items == null)
			return false;
		int index = 0;
		for (ListItem item : items) {
			if (!(item instanceof FileItem))
				continue;
			if (((FileItem) item).type == 3 && name.equals(((FileItem) item).text)) {
				setSelectedIndex(index);
				return true;
			}
			++index;
		}
		return false;
	}

	@Override
	public void onSelectionChanged(int index) {
		super.onSelectionChanged(index);
		if (header == null || !(header instanceof HeaderItem))
			return;
		((HeaderItem) header).setCounter(index);
	}

	/**
	 * Casts the selection to FileItem. A single tap on a folder or ".." does nothing and returns
	 * null. At the root getParent is null, so loadDirectory returns without change. Only other
	 * entries are returned, and only once a directory is loaded.
	 */
	public ListItem openSelected(boolean dbltap) {
		ListItem item = getSelectedItem();
		if (item == null) {
			return null;
		} else if (((FileItem) item).type == 1) {
			if (dbltap)
				loadDirectory((currentDir == null ? "" : (currentDir.getPath() + File.separator)) + ((FileItem) item).text, false, true);
			return null;
		} else if (((FileItem) item).type == 2) {
			if (dbltap && currentDir != null)
				loadDirectory(currentDir.getParent(), true, true);
			return null;
		} else if (currentDir == null) {
			return null;
		}
		return item;
	}

	public String currentDirPath() {
		// The trailing separator makes this the exact prefix that updateWatchedIcons hashes with
		// file names.
		return (currentDir == null ? null : (currentDir.getPath() + File.separator));
	}

	public void goBack() {
		if (pathHistory.size() == 0 || historyIndex <= 0)
			return;
		--historyIndex;
		// Passing false to addToHistory keeps the list as is, so only the index moves.
		loadDirectory(pathHistory.get(historyIndex), false, false);
	}

	public void goForward() {
		if (pathHistory.size() == 0 || historyIndex >= pathHistory.size() - 1)
			return;
		++historyIndex;
		loadDirectory(pathHistory.get(historyIndex), false, false);
	}

	/**
	 * Progress 0.97 shows the watched icon, 0.5 keeps the video icon with progress 0.5, and 0 or
	 * less stores -1.
	 */
	public void updateWatchedIcons() {
		String dir = currentDirPath();
		if (items == null || dir == null)
			return;
		int hash;
		for (ListItem item : items) {
			if (((FileItem) item).type == 3) {
				hash = (dir + ((FileItem) item).text).hashCode();
				float progress = PlayedUrlStore.getProgress(hash);
				boolean fullWatched = false;
				if (progress > 0.0f) {
					((FileItem) item).progress = progress;
					fullWatched = (progress > 0.95);
				} else {
					((FileItem) item).progress = -1.0f;
				}
				if (fullWatched)
					((FileItem) item).setIcon(watchedIcon);
				else
					((FileItem) item).setIcon(videoIcon);
			}
		}
	}

}
