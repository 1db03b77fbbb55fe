/*
 * Shows the names from LogosResolver.getLogoNames() one starting letter at a time. Each group is
 * cut from the list with binary-search insertion points, so the list must be sorted in String
 * order. Digits share one group covering everything before "a", and 'z' runs to the end.
 * Underscores are shown as spaces, and selectedName turns them back. currentGroupStart converts
 * positions in the full list into list indices for selectName.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Canvas;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.logos.LogosResolver;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.overlay.HeaderItem;
import com.valsano.perfectplayer.overlay.LetterIndex;

import java.util.ArrayList;
import java.util.Collections;

public class LetterBrowser extends BaseList {

	private int currentGroupStart = -1;

	public LetterBrowser(OsdView osd) {
		super(osd, 0, 0, 0, 0, 0, ThemeResources.itemStyle, ThemeResources.titleStyle);
		setMargins(new float[] { 0.003f, 0.0f, 0.003f, 0.006f });
		setPadding(new float[] { 0.003f, 0.0f, 0.003f, 0.006f });
		LetterIndex header = new LetterIndex();
		header.backgroundColor = ThemeResources.backgroundColor;
		setHeader(header);
	}

	/**
	 * Returns the match or the insertion point, always within 0..size: for [apple, bee], "b" gives
	 * -2 and so 1.
	 */
	private int indexOfPrefix(ArrayList<String> names, String prefix) {
		int index = java.util.Collections.binarySearch(names, prefix);
		if (index < 0)
			index = -(index + 1);
		return index;
	}

	/**
	 * Any character other than a digit or a-z reloads the header's current letter with force.
	 * Without force, repeating the shown letter is skipped.
	 */
	public void selectLetter(char letter, boolean force) {
		letter = Character.toLowerCase(letter);
		if (!Character.isDigit(letter) && (letter < 'a' || letter > 'z')) {
			if (header != null)
				selectLetter(((LetterIndex) header).currentLetter(), true);
			return;
		}
		if (!force && header != null && letter == ((LetterIndex) header).currentLetter())
			return;
		ArrayList<String> names = LogosResolver.getLogoNames();
		int start, end;
		if (Character.isDigit(letter)) {
			// Uppercase letters and '_' sort before 'a' in String order, so names starting with
			// them fall in this group too.
			start = 0;
			end = indexOfPrefix(names, "a");
		} else if (letter == 'z') {
			start = indexOfPrefix(names, "z");
			end = names.size();
		} else {
			start = indexOfPrefix(names, Character.toString(letter));
			// end is exclusive: the insertion point of the next letter.
			end = indexOfPrefix(names, Character.toString((char)(letter + 1)));
		}
		if (end > names.size())
			end = names.size();
		// Set even for an empty group. An empty range clears the list without moving the header
		// letter.
		currentGroupStart = start;
		if (start < 0 || end < 0 || start >= end) {
			setItems(null);
		} else {
			ArrayList<ListItem> items = new ArrayList<ListItem>(end - start);
			for (int i = 0; i < end - start; ++i) {
				FileItem item = new FileItem();
				item.textColor = ThemeResources.itemColor;
				item.text = names.get(start + i).replace('_', ' ');
				items.add(item);
			}
			setItems(items);
			if (header != null)
				((LetterIndex) header).selectLetter(letter);
		}
	}

	/**
	 * Turns the name's position in the full list into an offset within the current group, and
	 * selects only when that offset is below the item count.
	 */
	public void selectName(String name) {
		if (currentGroupStart < 0)
			return;
		ArrayList<String> names = LogosResolver.getLogoNames();
		int index = indexOfPrefix(names, name);
		if (index >= 0 && index < names.size()) {
			if (items != null && index - currentGroupStart < items.size())
			setSelectedIndex(index - currentGroupStart);
		}
	}

	@Override
	public int[] draw(Canvas canvas) {
		int[] scrollState = super.draw(canvas);
		if (scrollState != null) {
			if (scrollState[0] >= 0 && handlePress(scrollState[0]))
				osd.selectCurrent(0);
			// Same thresholds as FileBrowser.draw, but here they page to the next or previous
			// letter group.
			if (scrollState[1] <= 200 && scrollState[4] != 2) {
				if (scrollState[1] > 100 || scrollState[4] == 1)
					nextGroup();
			} else {
				previousGroup();
			}
		}
		return scrollState;
	}

	@Override
	public void onSelectionChanged(int index) {
		super.onSelectionChanged(index);
		if (header == null || !(header instanceof HeaderItem))
			return;
		((HeaderItem) header).setCounter(index);
	}

	/**
	 * Moves the header to the previous letter and shows its names.
	 */
	public void previousGroup() {
		if (header != null) {
			((LetterIndex) header).previous();
			selectLetter(((LetterIndex) header).currentLetter(), true);
		}
	}

	/**
	 * Mirror of previousGroup in the other direction.
	 */
	public void nextGroup() {
		if (header != null) {
			((LetterIndex) header).next();
			selectLetter(((LetterIndex) header).currentLetter(), true);
		}
	}

	/**
	 * Reverses the underscore-to-space change made when the group was built, giving back the
	 * stored name.
	 */
	public String selectedName() {
		ListItem item = getSelectedItem();
		if (item != null) {
			String name = ((FileItem) item).text;
			if (name != null)
				return name.replace(' ', '_');
		}
		return null;
	}

}
