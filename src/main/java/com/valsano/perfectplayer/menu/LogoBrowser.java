/*
 * Lists the image files found in the directory named by the pref_key_logos_dir preference, sorted
 * case-insensitively by name. sortedNames keeps the same names lowercased, in the same order, so a
 * binary search on it gives an index into items. selectByName picks the nearest entry, prefers a
 * neighbour whose case matches exactly, and shows the name in the header.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Canvas;
import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class LogoBrowser extends BaseList {

	/**
	 * Compared after lowercasing, so "LOGO.PNG" is accepted.
	 */
	private final static String[] IMAGE_EXTENSIONS = new String[] {
		"png", "jpg", "jpeg", "gif", "bmp"
	};

	private HashSet<String> imageExtensions = new HashSet<String>();
	private ArrayList<String> sortedNames = new ArrayList<String>();

	public LogoBrowser(OsdView osd) {
		super(osd, 0, 0, 0, 0, 0, ThemeResources.itemStyle, ThemeResources.titleStyle);
		setMargins(new float[] { 0.003f, 0.0f, 0.003f, 0.006f });
		setPadding(new float[] { 0.003f, 0.0f, 0.003f, 0.006f });
		FileItem header = new FileItem();
		header.backgroundColor = ThemeResources.backgroundColor;
		header.textColor = ThemeResources.headerColor;
		header.alignment = 1;
		setHeader(header);
		java.util.Collections.addAll(imageExtensions, IMAGE_EXTENSIONS);
	}

	/**
	 * Writes into the existing header item and passes it back to setHeader.
	 */
	private void setTitle(String text) {
		FileItem titleItem = (FileItem) header;
		titleItem.text = text;
		setHeader(titleItem);
	}

	/**
	 * With items [Abc, abc, ABC] and "ABC", the search lands on any of the three; say "abc" at 1.
	 * The backward scan finds no exact match, the forward scan stops at 2, and index becomes 2. A
	 * forward scan that meets a different name resets i to index. A null name only blanks the
	 * title.
	 */
	public void selectByName(String name) {
		if (name != null) {
			int index = java.util.Collections.binarySearch(sortedNames, name.toLowerCase());
			if (index < 0)
				index = -(index + 1);
			int i;
			if (items != null && items.size() > 0) {
				if (index < 0)
					index = 0;
				else if (index >= items.size())
					index = items.size() - 1;
				boolean exactMatch = name.equals(((FileItem) items.get(index)).text);
				if (!exactMatch) {
					for (i = index - 1; i >= 0; --i) {
						if (!name.equalsIgnoreCase(((FileItem) items.get(i)).text))
							break;
						if (name.equals(((FileItem) items.get(i)).text)) {
							exactMatch = true;
							index = i;
							break;
						}
					}
				}
				if (!exactMatch) {
					for (i = index + 1; i < items.size(); ++i) {
						if (!name.equalsIgnoreCase(((FileItem) items.get(i)).text)) {
							i = index;
							break;
						}
						if (name.equals(((FileItem) items.get(i)).text))
							break;
					}
					if (i < items.size())
						index = i;
				}
				setSelectedIndex(index);
			}
		} else {
			name = "";
		}
		setTitle(name);
	}

	@Override
	public int[] draw(Canvas canvas) {
		int[] scrollState = super.draw(canvas);
		if (scrollState != null &&
				scrollState[0] >= 0 && handlePress(scrollState[0])) {
			osd.selectCurrent(0);
		}
		return scrollState;
	}

	/**
	 * An empty preference or an unreadable directory leaves an empty list and a blank title.
	 * Entries without an image extension are skipped and kept out of sortedNames as well.
	 */
	public void loadLogos() {
		String logosPath = MainActivity.preferences.getString("pref_key_logos_dir", null);
		sortedNames.clear();
		File[] files;
		if (TextUtils.isEmpty(logosPath) || (files = new File(logosPath).listFiles()) == null) {
			setItems(null);
			setTitle("");
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File file1, File file2) {
				if (file1 == null || file2 == null)
					return 0;
				return file1.getName().compareToIgnoreCase(file2.getName());
			}
		});
		ArrayList<ListItem> items = new ArrayList<ListItem>(files.length);
		FileItem fileItem;
		String name;
		for (File f : files) {
			name = f.getName();
			int dotpos = name.lastIndexOf('.');
			if (dotpos < 0 || dotpos >= name.length() - 1)
				continue;
			if (!imageExtensions.contains(name.substring(dotpos + 1).toLowerCase()))
				continue;
			fileItem = new FileItem();
			fileItem.textColor = ThemeResources.itemColor;
			fileItem.text = name;
			items.add(fileItem);
			sortedNames.add(name.toLowerCase());
		}
		setItems(items);
		setTitle("");
	}

	/**
	 * Returns the full file name, extension included.
	 */
	public String selectedName() {
		ListItem item = getSelectedItem();
		return (item != null ? ((FileItem) item).text : null);
	}

}
