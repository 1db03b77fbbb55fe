/*
 * Narrows a channel list by letters. The menu itself is the letter column, a header item shows the
 * query, and a second BaseList shows the matching channels. rebuildList recomputes both columns
 * from the query, the allowed playlists and the search mode whenever a letter is added or removed.
 * Focus moves between the columns through setQueryFocused, which saves and restores each column's
 * selection. draw routes touches to backspace, appendCharacter or playSelected, and a channel is
 * found again by mapping a list item's tag back to its position in filteredItems.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.custom.PlaylistInfo;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.Painter;
import com.valsano.perfectplayer.overlay.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A channel search menu: a column of letters that may extend the query
 * and a list of the matching channels.
 */
public class SearchMenu extends BaseList {

    /**
     * The full menu rectangle as passed to the constructor. draw fills it as background and the
     * header row spans its width, while the two columns split the area below the header 20/80.
     */
    private float leftFraction = 0;
    private float topFraction = 0;
    private float widthFraction = 0;
    private float heightFraction = 0;

    private FileItem queryView = null;
    private BaseList listView = null;
    private RectF bounds = new RectF();
    private Paint paint = new Paint();
    /**
     * True when the letter column has the focus; setQueryFocused clears the selection of whichever
     * column loses it.
     */
    private boolean queryFocused = false;
    /**
     * allItems is the full channel source, and filteredItems is the sorted match list whose
     * positions are stored as tags on the list items.
     */
    private ArrayList<Channel> allItems = null;
    private ArrayList<Channel> filteredItems = null;
    /**
     * Playlist positions allowed in the results; null allows every playlist.
     */
    private HashSet<Integer> allowedIds = null;
    /**
     * Mode 5 also keeps channels whose group is hidden.
     */
    private int searchMode = 0;

    private StringBuilder query = null;
    /**
     * Each index holds the selection saved for a column that lost the focus and is restored when
     * that column regains it; both are reset to 0 on every rebuild.
     */
    private int queryIndex = 0;
    private int listIndex = 0;


    public SearchMenu(OsdView view, float left, float top, float width, float height,
                      ArrayList<Channel> items, HashSet<Integer> allowedIds, int searchMode) {

        super(view, 0, 0, 0, 0, 0, ThemeResources.selectionColor, ThemeResources.frameColor);

        // The letter column takes the outer 20% of the width below the one-row header: on the left
        // in LTR, on the right in RTL. Example: left 0.1 and width 0.5 put the column at x 0.1
        // with width 0.1 in LTR, or at x 0.5 in RTL, and the channel list takes the other 0.4.
        if (OsdView.isRtlLayout) {
            setBounds(left + width * 0.8f, top + OsdView.rowUnit, width * 0.2f, height - OsdView.rowUnit);
        } else {
            setBounds(left, top + OsdView.rowUnit, width * 0.2f, height - OsdView.rowUnit);
        }
        leftFraction = left;
        topFraction = top;
        widthFraction = width;
        heightFraction = height;
        setBorderVisible(true);
        setScrollable(true);

        queryView = new FileItem();
        queryView.textColor = ThemeResources.headerFont;
        queryView.backgroundColor = ThemeResources.headerColor;
        queryView.alignment = (OsdView.isRtlLayout ? 2 : 0);
        queryView.icon = ThemeResources.getIcon(2008);
        queryView.setBounds(leftFraction, topFraction, widthFraction, OsdView.rowUnit);
        queryView.update();

        listView = new BaseList(view, 0, 0, 0, 0, 0, ThemeResources.selectionColor, ThemeResources.frameColor);
        if (OsdView.isRtlLayout) {
            listView.setBounds(left, top + OsdView.rowUnit, width * 0.8f, height - OsdView.rowUnit);
        } else {
            listView.setBounds(left + width * 0.2f, top + OsdView.rowUnit, width * 0.8f, height - OsdView.rowUnit);
        }
        listView.setBorderVisible(true);
        listView.setScrollable(true);

        this.allItems = items;
        this.allowedIds = allowedIds;
        this.searchMode = searchMode;

        rebuildList();
        // queryFocused starts false, so a setQueryFocused(false) from rebuildList is a no-op here,
        // and this call always leaves the letters focused.
        setQueryFocused(true);
    }


    /**
     * Does nothing unless the focus actually changes, so repeated calls cannot overwrite a saved
     * index with the -1 left by deselection.
     */
    private void setQueryFocused(boolean focused) {
        if (queryFocused != focused) {
            queryFocused = focused;

            if (queryFocused) {
                // restore current query selected index
                if (items != null && items.size() > 0 && queryIndex < items.size()) {
                    setSelectedIndex(queryIndex);
                }

                // remember list selected index
                listIndex = listView.getSelectedIndex();
                // A negative index is saved as 0.
                if (listIndex < 0) listIndex = 0;

                // deselect list
                listView.setSelectedIndex(-1);
            } else {
                // restore current list selected index
                if (listView.getItems() != null && listView.getItems().size() > 0 && listIndex < listView.getItems().size()) {
                    listView.setSelectedIndex(listIndex);
                }

                // remember query selected index
                queryIndex = getSelectedIndex();
                if (queryIndex < 0) queryIndex = 0;

                // deselect query
                setSelectedIndex(-1);
            }
        }
    }


    /**
     * Recomputes the matches and the offered letters for the current query. With no query the
     * pattern "." matches every character, so every letter of each eligible name is offered. With
     * a query the pattern matches the query plus at most one following character anywhere in the
     * name, ignoring case, and that extra character, uppercased, becomes an offered letter.
     */
    private void rebuildList() {
        queryIndex = 0;
        listIndex = 0;
        if (allItems == null) {
            setItems(null);
            listView.setItems(null);
        } else {
            // string pattern for query search
            Pattern pattern = Pattern.compile((query == null ? "." : Pattern.quote(query.toString()) + ".?"), Pattern.CASE_INSENSITIVE);
            HashSet<Character> possibleChars = new HashSet<>();
            HashSet<Channel> positiveItems = new HashSet<>();

            // find all matching items and collect the letters that may follow the query
            // in each item
            for (Channel item : allItems) {
                // A channel qualifies if it has a name, its group is not hidden (unless searchMode
                // is 5), and it has no playlist, playlist position 0 or a position in allowedIds.
                if (item.name != null &&
                        (searchMode == 5 || !ChannelCustoms.isGroupHidden(item)) &&
                        (allowedIds == null || item.playlist == null || item.playlist.position == 0 ||
                                allowedIds.contains(item.playlist.position))) {

                    Matcher matcher = pattern.matcher(item.name);
                    boolean found = false;
                    // Each search starts one character after the last match, so overlapping
                    // occurrences count too.
                    for (int from = 0; matcher.find(from); from = matcher.start() + 1) {
                        // Example: query "ne" on "Newsnet" matches "New" at 0, offering W, then
                        // "net" at 4, offering T. The channel is added to the results once.
                        String name;
                        if (matcher.end() == item.name.length()) {
                            name = item.name.substring(matcher.start());
                        } else {
                            name = item.name.substring(matcher.start(), matcher.end());
                        }

                        if (name.length() > 0) {
                            // A match equal to the query has no following character, so it adds no
                            // letter but still counts the channel as a match.
                            if (query == null || !name.equalsIgnoreCase(query.toString())) {
                                possibleChars.add(Character.toUpperCase(name.charAt(name.length() - 1)));
                            }
                            if (!found) {
                                found = true;
                                positiveItems.add(item);
                            }
                        }
                    }
                }
            }

            // create new items array
            filteredItems = new ArrayList<>(positiveItems);
            // Names are put in case-insensitive order because the HashSet loses the source order.
            // The positions fixed here become the item tags.
            Collections.sort(filteredItems, new Comparator<Channel>() {
                @Override
                public int compare(Channel item1, Channel item2) {
                    if (item1 == null || item2 == null || item1.name == null || item2.name == null) {
                        return 0;
                    }
                    return item1.name.compareToIgnoreCase(item2.name);
                }
            });

            // create new list of FileItem
            boolean hasMultiplePlaylist = (PlaylistInfo.countPlaylists(2) > 1);
            ArrayList<ListItem> newItems = null;
            for (int i = 0; i < filteredItems.size(); ++i) {
                if (newItems == null) {
                    newItems = new ArrayList<>();
                }

                Channel item = filteredItems.get(i);
                FileItem fileItem = new FileItem();
                fileItem.text = item.name;
                fileItem.alignment = OsdView.isRtlLayout ? 2 : 0;
                fileItem.textColor = ThemeResources.itemFont;
                // The tag records the index in filteredItems so playSelected can find the Channel
                // behind a list item.
                fileItem.tag = Integer.toString(i);
                if (hasMultiplePlaylist && item.playlist != null && item.playlist.position > 0) {
                    fileItem.playlistId = item.playlist.position;
                }

                newItems.add(fileItem);
            }
            listView.setItems(newItems);

            // create new query characters
            ArrayList<ListItem> newQueries = null;
            if (newItems != null) {
                // Letters are offered only when there are two or more matches. They are sorted by
                // UTF-16 code, which puts digits before the uppercased letters.
                if (newItems.size() < 2) {
                    // only a single item, so don't bother displaying alphabets
                } else {
                    ArrayList<Character> charList = new ArrayList<>(possibleChars);
                    Collections.sort(charList);

                    for (Character ch : charList) {
                        if (newQueries == null) {
                            newQueries = new ArrayList<>();
                        }
                        FileItem fileItem = new FileItem();
                        fileItem.text = ch.toString();
                        fileItem.alignment = 1;
                        fileItem.textColor = ThemeResources.itemFont;
                        newQueries.add(fileItem);
                    }
                    setItems(newQueries);
                }

                // without letters the list keeps the focus
                if (newQueries == null) {
                    setItems(null);
                    setQueryFocused(false);
                } else {
                    listView.setSelectedIndex(-1);
                }
            } else {
                // With no matches at all the letters are cleared and the focus is left as it was.
                setItems(null);
            }
        }
    }


    /**
     * The first call hands the focus to the list; later calls scroll the list forward.
     */
    private void focusList() {
        if (queryFocused) {
            setQueryFocused(false);
        } else {
            listView.scrollForward();
        }
    }


    /**
     * Acts as delete when the letters are focused or empty. With an empty query it scrolls the
     * letter column back; otherwise it drops the last letter, rebuilds and reselects that letter.
     * When the list has focus and letters exist, it only moves the focus back to the letters.
     */
    private void backspace() {
        if (queryFocused || items == null || items.size() == 0) {
            setQueryFocused(true);
            if (query == null || query.length() <= 0) {
                scrollBack();
            } else {
                String ch = Character.toString(query.charAt(query.length() - 1));
                query.setLength(query.length() - 1);
                queryView.text = query.toString();
                queryView.update();
                rebuildList();
                if (items != null) {
                    for (int i = 0; i < items.size(); ++i) {
                        // Example: deleting W from "NEW" rebuilds for "NE" and selects the W entry
                        // in the new letter column, if one is present. Letter items are uppercase,
                        // so the plain equals matches.
                        if (items.get(i) instanceof FileItem && ch.equals(((FileItem)items.get(i)).text)) {
                            setSelectedIndex(i);
                            break;
                        }
                    }
                }
                listView.setSelectedIndex(-1);
            }
        } else {
            setQueryFocused(true);
        }
    }


    /**
     * Parses the tag back to a filteredItems index. A tag that fails to parse lands in the empty
     * catch, and an index beyond the list plays nothing.
     */
    private void playSelected() {
        ListItem item = listView.getSelectedItem();
        if (item instanceof FileItem) {
            try {
                int id = Integer.parseInt(((FileItem) item).tag);
                if (filteredItems != null && id < filteredItems.size()) {
                    osd.playChannel(filteredItems.get(id));
                }
            } catch(Exception e) {}
        }
    }


    @Override
    public int[] draw(Canvas canvas) {
        if (isVisible()) {
            paint.setAntiAlias(true);

            // draw background
            float x1 = leftFraction * canvas.getWidth();
            float x2 = x1 + widthFraction * canvas.getWidth();
            float y1 = topFraction * canvas.getHeight();
            float y2 = y1 + heightFraction * canvas.getHeight();
            bounds.set(x1, y1, x2, y2);
            Painter.applyColor(ThemeResources.backgroundColor, alpha, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);

            // A result of 1 from the header deletes the last letter; TouchState is marked as
            // having an active gesture first.
            if (queryView.draw(canvas, null) == 1) {
                TouchState.setGestureActive(true);
                backspace();
            }

            int[] ret2 = listView.draw(canvas);
            if (ret2 != null) {
                // A non-negative ret2[0] is a list item index: focus moves to the list, and the
                // channel plays if selectItem returns true. Otherwise a 1 in ret2[3] only moves
                // the focus to the list.
                if (ret2[0] >= 0) {
                    setQueryFocused(false);
                    if (listView.selectItem(ret2[0])) {
                        playSelected();
                    }
                } else {
                    if (ret2[3] == 1) {
                        setQueryFocused(false);
                    }
                }
            }
        }

        // The letter column is drawn even when the menu is not visible. A touched letter focuses
        // the letters and is appended through appendCharacter.
        int[] ret = super.draw(canvas);
        if (ret != null) {
            if (ret[0] >= 0) {
                setQueryFocused(true);
                if (selectItem(ret[0])) {
                    appendCharacter();
                }
            } else if (ret[3] == 1) {
                setQueryFocused(true);
            }
        }
        return ret;
    }

    @Override
    public void release() {
        super.release();
        queryView.release();
        listView.release();
    }

    /**
     * Acts on whichever column has the focus: a swipe scrolls that column back, and otherwise its
     * selection moves to the previous item.
     */
    public void navigateLeft(boolean swiped) {
        if (queryFocused) {
            if (swiped) {
                scrollBack();
            } else {
                selectPrevious();
            }
        } else {
            if (swiped) {
                listView.scrollBack();
            } else {
                listView.selectPrevious();
            }
        }
    }

    public void navigateRight(boolean swiped) {
        if (queryFocused) {
            if (swiped) {
                scrollForward();
            } else {
                selectNext();
            }
        } else {
            if (swiped) {
                listView.scrollForward();
            } else {
                listView.selectNext();
            }
        }
    }

    /**
     * Swipes follow the column layout: in LTR the list is on the right, so a forward swipe focuses
     * it and a back swipe deletes, and RTL mirrors this.
     */
    public void swipeForward() {
        if (OsdView.isRtlLayout) {
            backspace();
        } else {
            focusList();
        }
    }

    public void swipeBack() {
        if (OsdView.isRtlLayout) {
            focusList();
        } else {
            backspace();
        }
    }


    /**
     * Serves as the confirm action. With the letters focused it appends the selected letter and
     * rebuilds both lists; with the list focused it plays the selected channel.
     */
    public void appendCharacter() {
        if (queryFocused) {
            ListItem item = getSelectedItem();
            if (item instanceof FileItem) {
                if (query == null) {
                    query = new StringBuilder();
                }
                query.append(((FileItem) item).text);
                queryView.text = query.toString();
                queryView.update();
                rebuildList();
            }
        } else {
            playSelected();
        }
    }

}
