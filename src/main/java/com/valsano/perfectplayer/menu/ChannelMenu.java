package com.valsano.perfectplayer.menu;

import android.graphics.Canvas;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.epg.ChannelInfo;
import com.valsano.perfectplayer.epg.EpgLoader;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.OptionSelector;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Menu listing the available EPG channels.
 */
public class ChannelMenu extends BaseList {
    /**
     * Initializes the menu.
     *
     * @param osd       OSD view.
     */
    public ChannelMenu(OsdView osd) {
        super(osd, 0, 0, 0, 0, 0, ThemeResources.listBackgroundColor, ThemeResources.listSelectionColor);

        // Set item margins and padding
        setMargins(new float[] { 0.003f, 0, 0.003f, 0.006f });
        setPadding(new float[] { 0.003f, 0, 0.003f, 0.006f });

        // Enable circular scrolling
        setCircular(true);

        // Add empty header
        OptionSelector headerItem = new OptionSelector();
        headerItem.backgroundColor = ThemeResources.headerBackgroundColor;
        headerItem.textColor = ThemeResources.headerTextColor;
        headerItem.optionColor = ThemeResources.headerTextColor;
        headerItem.optionGravity = 1;
        headerItem.setTextScale(0.85f);
        setHeader(headerItem);
    }

    /**
     * Set current header.
     *
     * @param text      Header label.
     * @param epgId     Header EPG id.
     * @param color     Text color.
     */
    private void setItemText(String text, String epgId, int color) {
        OptionSelector headerItem = (OptionSelector) this.header;

        headerItem.text = text;
        headerItem.textColor = color;
        headerItem.options = new String[] { epgId==null ? "" : epgId };
        setHeader(headerItem);
    }

    /**
     * Find position within the channel list.
     *
     * @param channels      Channel list.
     * @param target        Target channel.
     * @return Matched position and whether it's an exact match.
     */
    private int[] findPosition(ArrayList<ChannelInfo> channels, ChannelInfo target) {
        int[] position = new int[2];
        // binarySearch requires the channels from EpgLoader to be sorted in ChannelInfo's natural
        // order.
        int index = Collections.binarySearch(channels, target);
        if (index>=0) {
            position[1] = 1;
        } else {
            // With no exact hit this gives the insertion point, which can equal channels.size().
            index = -index - 1;
            // The item next in order still counts as a match when its name is the same and the
            // target has no EPG id or the same one.
            position[1] = (index<channels.size() && target.getName().equals(channels.get(index).getName()) &&
                    (target.getEpgId()==null || target.getEpgId().equals(channels.get(index).getEpgId())))
                    ? 1 : 0;
        }

        position[0] = index;

        return position;
    }

    /**
     * Select channel.
     *
     * @param channel       Channel.
     */
    public void selectChannel(ChannelInfo channel) {
        // Retrieve all channels
        ArrayList<ChannelInfo> channels = EpgLoader.getChannels();

        if (channels==null || channel==null || channel.getName()==null || items==null || items.size()==0) {
            setItemText("", null, 0);
        } else {
            // Get index of the channel available
            int[] position = findPosition(channels, channel);

            // The position is kept within the menu items, since items and channels can differ in
            // size.
            if (position[0]<0) {
                position[0] = 0;
            } else if (position[0]>=items.size()) {
                position[0] = items.size()-1;
            }

            setSelectedIndex(position[0]);

            // Set the header text and color
            setItemText(channel.getName().replace('_', ' '), channel.getEpgId(), position[1]==1 ? ThemeResources.headerTextColor : ThemeResources.unmatchedTextColor);
        }
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] pressed = super.draw(canvas);
        if (pressed!=null) {
            // Check for presses
            if (pressed[0]>=0 && handlePress(pressed[0])) {
                // A press on the selected row confirms it, as OK does.
                osd.selectCurrent(0);
            }

            if (pressed[4]==2) {
                osd.moveUp(false, 1);
            } else if (pressed[4]==1) {
                osd.moveDown(false, 1);
            }
        }

        return pressed;
    }

    /**
     * Load all available channels.
     */
    public void loadChannels() {
        // Retrieve all channels
        ArrayList<ChannelInfo> channels = EpgLoader.getChannels();
        if (channels==null) {
            clearChannels();
        } else {
            // Initialize items
            ArrayList<ListItem> menuItems = new ArrayList<>(channels.size());
            // Item i stands for channels.get(i); getSelectedChannel depends on this order.
            for (ChannelInfo channel:channels) {
                OptionSelector item = new OptionSelector();
                item.textColor = ThemeResources.itemTextColor;
                item.text = channel.getName().replace('_', ' ');
                // A null EPG id is stored as it is here, while the header uses an empty string for
                // it.
                item.options = new String[] { channel.getEpgId() };
                item.optionColor = ThemeResources.itemTextColor;
                item.optionGravity = 1;
                item.setTextScale(0.85f);
                menuItems.add(item);
            }

            // Set items
            setItems(menuItems);

            // Set default text
            setItemText("", null, 0);
        }
    }

    /**
     * Clear channels.
     */
    public void clearChannels() {
        setItems(null);
        setItemText("", null, 0);
    }

    /**
     * Get selected channel.
     *
     * @return Selected channel.
     */
    public ChannelInfo getSelectedChannel() {
        ArrayList<ChannelInfo> channels = EpgLoader.getChannels();

        int index = getSelectedIndex();
        // The channel list is read again at call time, so it must be the same one that built the
        // items.
        return channels==null || index<0 || index>=channels.size() ? null : channels.get(index);
    }
}
