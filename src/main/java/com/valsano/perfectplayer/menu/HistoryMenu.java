package com.valsano.perfectplayer.menu;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.marquee.BaseMenu;
import com.valsano.perfectplayer.marquee.ItemListener;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.overlay.OptionSelector;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Menu that lists the already started programmes of a channel.
 */
public class HistoryMenu extends BaseMenu {
    /**
     * Channel whose programmes are listed.
     */
    private Channel channel = null;

    /**
     * History entries.
     */
    private ArrayList<EpgProgramme> entries = new ArrayList<>();

    /**
     * Date format for the history entries.
     */
    private SimpleDateFormat dateFormat = null;

    /**
     * Initializes the menu.
     *
     * @param osd           OSD view.
     * @param x             Position X of the menu.
     * @param y             Position Y of the menu.
     * @param width         Width of the menu.
     * @param height        Height of the menu.
     * @param channel       Channel whose programmes are listed.
     */
    public HistoryMenu(OsdView osd, float x, float y, float width, float height, Channel channel) {
        // The constructor reads channel.epg.programs, so channel and its EPG must not be
        // null.
        super(osd, x, y, width, height);

        this.channel = channel;

        // Set listener
        ItemListener listener = new ItemListener() {
            @Override
            public void onClose() {
            }

            @Override
            public void onItemSelected(ListItem item, int index) {
                // Only the selected item shows the 12 time hints; every other item that still has
                // hints falls back to the single start time.
                if (item!=null && items!=null) {
                    for (int i=0; i<items.size(); i++) {
                        if (i!=index && items.get(i) instanceof OptionSelector) {
                            OptionSelector option = (OptionSelector) items.get(i);
                            if (option.showHints) {
                                updateItem(option, i, false);
                                option.update();
                            }
                        }
                    }

                    if (item instanceof OptionSelector) {
                        updateItem((OptionSelector) item, index, true);
                        item.update();
                    }
                }
            }
        };
        setItemListener(listener);

        // Add header
        FileItem headerItem = new FileItem();
        headerItem.text = channel.name;
        headerItem.textColor = ThemeResources.headerTextColor;
        headerItem.lineCount = 1;
        headerItem.backgroundColor = ThemeResources.headerBackgroundColor;
        setHeader(headerItem);

        // Show all history programmes
        if (OsdView.isTimeFormat24h) {
            // Both patterns carry the full date down to the minute, so getSelectedTime can parse
            // any option back into milliseconds; seconds are lost.
            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        } else {
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
            // The am/pm strings are replaced here and kept in the format, so format and parse stay
            // consistent.
            dateFormatSymbols.setAmPmStrings(new String[] { "am", "pm" });
            dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
            dateFormat.setDateFormatSymbols(dateFormatSymbols);
        }

        // The loop stops at the first programme that starts at or after now, so the list must be
        // sorted by start time; programmes after a future one are never added.
        long now = System.currentTimeMillis();
        for (EpgProgramme programme:channel.epg.programs) {
            if (programme.startTime >= now) {
                break;
            }

            entries.add(programme);
        }

        // Items are built in list order, but updateItem maps item i to entry size-1-i, so the
        // newest programme is shown first.
        ArrayList<ListItem> menuItems = new ArrayList<>(entries.size());
        for (int i=0; i<entries.size(); i++) {
            OptionSelector item = new OptionSelector();
            updateItem(item, i, false);
            menuItems.add(item);
        }

        setItems(menuItems);
    }

    /**
     * Update item.
     *
     * @param item      Item to update.
     * @param index     Index of the item.
     * @param selected  True if it's selected.
     */
    private void updateItem(OptionSelector item, int index, boolean selected) {
        // Reverses the position: with 5 entries, item 0 shows entry 4 and item 4 shows entry 0.
        index = entries.size() - index - 1;
        // An index outside the entries leaves the item unchanged.
        if (index>=0 && index<entries.size()) {
            item.textColor = ThemeResources.itemTextColor;
            item.text = entries.get(index).title;
            if (selected) {
                // Show hint for each time fraction
                String[] hints = new String[12];
                long time = System.currentTimeMillis();

                // A finished programme is split over its own length; a running one only up to the
                // current time.
                if (entries.get(index).endTime<=time) {
                    time = entries.get(index).endTime;
                }

                // Example: a programme that started 60 minutes ago gives 12 hints, each 5 minutes
                // apart, from its start. Integer division can leave up to 11 ms unused at the end.
                long period = (time - entries.get(index).startTime) / hints.length;

                for (int i=0; i<hints.length; i++) {
                    hints[i] = dateFormat.format(entries.get(index).startTime + period * i);
                }

                item.options = hints;
                item.highlightScale = 0.725f;
                item.showHints = true;
                item.normalColor = ThemeResources.optionNormalColor;
                item.selectedColor = ThemeResources.optionSelectedColor;
                item.dividerColor = ThemeResources.optionDividerColor;
                item.indicatorColor = ThemeResources.optionIndicatorColor;
            } else {
                // Show programme start time
                item.options = new String[] { dateFormat.format(entries.get(index).startTime) };
                item.highlightScale = 1.0f;
                item.showHints = false;
                item.normalColor = 0;
                item.selectedColor = 0;
                item.dividerColor = 0;
                item.indicatorColor = 0;
            }

            // Each update resets the option to the first entry, which is the start time in both
            // modes.
            item.index = 0;
            item.optionColor = ThemeResources.itemTextColor;
            item.optionGravity = 1;
            item.setTextScale(0.65f);
        }
    }

    /**
     * Move the selected item to its next time option.
     */
    public void selectNextTime() {
        ListItem item = getSelectedItem();
        if (item instanceof OptionSelector) {
            ((OptionSelector) item).next();
        }
    }

    /**
     * Move the selected item to its previous time option.
     */
    public void selectPreviousTime() {
        ListItem item = getSelectedItem();
        if (item instanceof OptionSelector) {
            ((OptionSelector) item).previous();
        }
    }

    /**
     * Get time of the selected item.
     *
     * @return The time, or zero if no item is selected or the time can't be parsed.
     */
    public long getSelectedTime() {
        ListItem item = getSelectedItem();
        if (item instanceof OptionSelector) {
            OptionSelector option = (OptionSelector) item;
            try {
                // The shown option text is turned back into a time with the same format that
                // produced it.
                return dateFormat.parse(option.options[option.index]).getTime();
            } catch (ParseException e) {
            }
        }

        // Zero also covers no selection and text that cannot be parsed.
        return 0;
    }

    /**
     * Get the channel.
     *
     * @return Channel whose programmes are listed.
     */
    public Channel getChannel() {
        return channel;
    }
}
