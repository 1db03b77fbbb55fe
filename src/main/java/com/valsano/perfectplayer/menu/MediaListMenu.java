/*
 * Builds the on-screen context menus for the channel list, for a titled item and for a content
 * item's info screen, and draws them over a darkening fade-in. Each show method sets a header and
 * an ordered item list through the inherited setHeader and setItems, and tags each item with a
 * numeric type that getFocusedItemType later reports. The show methods also reset shared state:
 * the channel and programme the menu was built for, and the key whose hash looks up a stored
 * decoder choice in PlayedUrlStore. Each show method stamps animStartTime, which draw reads on
 * every frame to ramp the backdrop alpha over 400 ms.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.StreamUtils;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.custom.PlaylistInfo;
import com.valsano.perfectplayer.epg.EpgNotifications;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.marquee.BaseMenu;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.overlay.OptionSelector;
import com.valsano.perfectplayer.marquee.overlay.ToggleItem;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.PlayerController;

import java.util.ArrayList;

/**
 * A BaseMenu whose content is replaced wholesale by whichever show method ran last; the fields
 * below describe that last build and are read back through isSameChannel, isSameProgramme,
 * getCurrentMedia and getDecoderKey.
 */
public class MediaListMenu extends BaseMenu {

    /**
     * Start time in milliseconds of the fade-in, or 0 once the fade has finished; draw resets it
     * to 0 after 400 ms so later frames draw the backdrop at full strength without timing it.
     */
    private long animStartTime = 0;
    /**
     * Channel or group the channel menu was built for; the titled and info menus set it to null,
     * so isSameChannel returns false after them.
     */
    private Channel currentMedia = null;
    private EpgProgramme currentProgramme = null;
    /**
     * String whose hashCode keys the stored decoder choice: tag name plus title for the titled
     * menu, the content URL for the info menu, and null for the channel menu.
     */
    private String decoderKey = null;


    public MediaListMenu(OsdView osdView, float left, float top, float width, float height) {
        super (osdView, left, top, width, height);
    }

    /**
     * Builds the six-option decoder selector, whose first option means the app default, and
     * preselects the option stored for decoderKey. The lookup uses the key's hashCode, not the
     * string, so two keys with equal hashes share one stored entry.
     */
    private OptionSelector createDecoderItem(String decoderKey) {
        OptionSelector itemDecoder = new OptionSelector();
        itemDecoder.text = MainActivity.appContext.getString(R.string.pref_playback_title_decoder);
        itemDecoder.textColor = ThemeResources.colorDefault;
        itemDecoder.icon = ThemeResources.getIcon(2016);
        itemDecoder.options = new String[] {
                MainActivity.appContext.getString(R.string.text_default),
                MainActivity.appContext.getString(R.string.array_decoder_auto),
                MainActivity.appContext.getString(R.string.array_decoder_native),
                MainActivity.appContext.getString(R.string.array_decoder_hw),
                MainActivity.appContext.getString(R.string.array_decoder_sw),
                MainActivity.appContext.getString(R.string.array_decoder_hw_plus)
        };
        itemDecoder.optionColor = ThemeResources.colorDefault;

        String decoder = null;
        if (decoderKey != null) {
            // A null key, a missing entry or a null stored decoder all leave decoder null, which
            // matches none of the values below and so selects option 0.
            PlayedUrlStore.PlayedUrlEntry pe = PlayedUrlStore.getEntry(decoderKey.hashCode());
            if (pe != null) {
                decoder = pe.decoder;
            }
        }
        // Each stored value string maps to the option at the same position in the options array;
        // for example, a stored value equal to the hardware value selects index 3, the hardware
        // label. Any unrecognised value falls through to 0.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoder)) {
            itemDecoder.index = 1;
        } else if (MainActivity.appContext.getString(R.string.array_decoder_value_native).equals(decoder)) {
            itemDecoder.index = 2;
        } else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoder)) {
            itemDecoder.index = 3;
        } else if (MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decoder)) {
            itemDecoder.index = 4;
        } else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoder)) {
            itemDecoder.index = 5;
        } else {
            itemDecoder.index = 0;
        }

        return itemDecoder;
    }

    /**
     * Rebuilds the menu for a channel or group, or for no channel when channel is null, and
     * returns the number of items added. The order in which items are added is the order they appear on screen.
     */
    public int showChannelMenu(Channel channel, boolean canUseFavorites, boolean useFavorites, boolean useAdaptiveSorting, int channelsMode, int osdChannelsWindowType, boolean isChannelsWindowVisible, EpgProgramme epgProgramme) {
        // Storing the channel and programme lets isSameChannel and isSameProgramme tell whether a
        // rebuild is needed. decoderKey is cleared because this menu keys its decoder item by the
        // channel's playable URL instead.
        currentMedia = channel;
        currentProgramme = epgProgramme;
        decoderKey = null;

        FileItem titleItem = new FileItem();
        titleItem.textColor = ThemeResources.colorTitle;
        titleItem.alignment = 1;
        titleItem.backgroundColor = ThemeResources.colorTitleBackground;
        // A null channel, or one with an empty name, gets the generic window title.
        if (channel != null && !TextUtils.isEmpty(channel.name)) {
            titleItem.text = channel.name;
        } else {
            titleItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        }
        titleItem.setScrolling(true, 2000, 2000);
        setHeader(titleItem);

        // Only channel modes 1 and 2 offer the show/hide window item and the items grouped after
        // it: EPG shift, logos toggle and programme notification.
        final boolean addItemHideChannelsWindow = (channelsMode == 1 || channelsMode == 2);
        // A notification is offered only in window type 1, while the window is shown, for a
        // programme that has not started yet. A startTime ten minutes ahead gives true; a
        // programme already running gives false.
        final boolean addItemSetNotifyOfProgramme = addItemHideChannelsWindow && osdChannelsWindowType == 1 &&
                isChannelsWindowVisible && epgProgramme != null && epgProgramme.startTime > System.currentTimeMillis();

        // Expected number of items: used as the list capacity
        int itemsCount = 2;
        // The base of 2 covers the back item and the adaptive sorting toggle, which are always
        // added. Worked count: channelsMode 1, window type 1, window visible and a future
        // programme give 4 here, then 5 after the window-type check below.
        if (addItemHideChannelsWindow) {
            itemsCount = 3;
            if (addItemSetNotifyOfProgramme || osdChannelsWindowType == 2) {
                itemsCount = 4;
            }
        }
        if (osdChannelsWindowType == 1 || osdChannelsWindowType == 3 || osdChannelsWindowType == 4) {
            itemsCount++;
        }

        final int numberOfPlaylists = PlaylistInfo.countPlaylists(2);
        //select playlist
        if (numberOfPlaylists > 1) {
            itemsCount++;
        }

        // Computed once, so the capacity count and the archive item below use the same answer; a
        // null channel never has an archive item.
        final boolean hasArchiveProvider = (channel != null) && StreamUtils.detectArchiveProvider(channel) != 0;
        if (channel != null) {
            if (hasArchiveProvider) {
                itemsCount++;
            }

            itemsCount++;

            if (!channel.isGroup) {
                // A non-group channel gets the decoder, favorites and lock items.
                itemsCount += 3;

                if (!useAdaptiveSorting && osdChannelsWindowType == 5) {
                    itemsCount++;
                }
            } else if (channel.name != null) {
                // A named group gets a lock item, plus the hide/show group item in window type 5;
                // an unnamed group gets neither.
                itemsCount++;
                if (osdChannelsWindowType == 5) {
                    itemsCount++;
                }
            }
        }

        if (canUseFavorites) {
            itemsCount++;
        }

        // itemsCount is only the initial capacity (it counts the logos toggle for window types 3 and
        // 4 even where it is left out); the list's size is returned.
        ArrayList<ListItem> list = new ArrayList<ListItem>(itemsCount);

        // The back item is always added first, so index 0 of every channel menu is the main menu
        // entry.
        FileItem backItem = new FileItem();
        backItem.icon = ThemeResources.getIcon(2001);
        backItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        backItem.textColor = ThemeResources.colorDefault;
        backItem.type = 1;
        list.add(backItem);

        // Created only for window types 3 and 4, but added after the EPG shift item, so it sits
        // below the show/hide item.
        ToggleItem toggleItemLogosAssignMode = null;

        if (addItemHideChannelsWindow) {
            FileItem hideMediaListItem = new FileItem();
            StringBuilder itemTitle = new StringBuilder();
            // The type records the action: 3 when the window is visible and the item would hide
            // it, 2 when the window is hidden and the item would show it.
            if (isChannelsWindowVisible) {
                itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide)).append(' ');
                hideMediaListItem.type = 3;
            } else {
                itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
                hideMediaListItem.type = 2;
            }

            // The label's noun and icon depend on the window type; for a type outside 1 to 5, the
            // title carries only the verb and no icon is set.
            if (osdChannelsWindowType == 5) {
                // The groups string is lowercased so it reads as the object of the preceding verb.
                itemTitle.append(MainActivity.appContext.getString(R.string.osd_channels_window_groups).toLowerCase());
                hideMediaListItem.icon = ThemeResources.getIcon(2004);
            } else if (osdChannelsWindowType == 3 || osdChannelsWindowType == 4) {
                itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_logos_list));

                hideMediaListItem.icon = ThemeResources.getIcon(2003);

                toggleItemLogosAssignMode = new ToggleItem();
                toggleItemLogosAssignMode.text =  MainActivity.appContext.getString(R.string.pref_general_title_logos_dir);
                toggleItemLogosAssignMode.textColor = ThemeResources.colorDefault;
                toggleItemLogosAssignMode.type = 18;
                // The toggle shows the stored preference, and false when none was saved.
                toggleItemLogosAssignMode.setChecked(MainActivity.preferences.getBoolean("pref_key_local_logos_assign_mode", false));

            } else if (osdChannelsWindowType == 1) {
                itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg));
                hideMediaListItem.icon = ThemeResources.getIcon(2002);
            } else if (osdChannelsWindowType == 2) {
                itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg_list));
                hideMediaListItem.icon = ThemeResources.getIcon(2002);
            }
            hideMediaListItem.text = itemTitle.toString();
            hideMediaListItem.textColor = ThemeResources.colorDefault;
            list.add(hideMediaListItem);

            if ((osdChannelsWindowType == 2)) {
                OptionSelector shiftEpg = new OptionSelector();
                shiftEpg.text = MainActivity.appContext.getString(R.string.text_epg_shift).replace(":", "");
                shiftEpg.textColor = ThemeResources.colorDefault;
                shiftEpg.icon = ThemeResources.getIcon(2005);
                // Builds 21 labels for shifts -10 to +10, giving positive values an explicit plus
                // sign: index 0 is "-10", index 10 is "0" and index 20 is "+10".
                String[] shift = new String[21];
                for (int i = -10; i < 11; i++) {
                    shift[i + 10] = (i > 0) ? "+" + i : Integer.toString(i);
                }
                shiftEpg.options = shift;
                shiftEpg.optionColor = ThemeResources.colorDefault;
                final int value = ChannelCustoms.getEpgShift(channel);
                // Maps the channel's shift to its label index. For example, 3 gives 13 ("+3"), and
                // an out-of-range 12 falls back to 10 ("0").
                shiftEpg.index = (value < -10 || value > 10) ? 10 : 10 + value;
                shiftEpg.setSplitPos(1f - 0.7f);
                shiftEpg.type = 21;

                list.add(shiftEpg);
            }

            if (toggleItemLogosAssignMode != null) {
                list.add(toggleItemLogosAssignMode);
            }

            if (addItemSetNotifyOfProgramme)
            {
                FileItem item = new FileItem();
                item.icon = ThemeResources.getIcon(2006);
                // The text switches between cancel and set according to whether a notification
                // already exists for this programme on this channel.
                item.text = MainActivity.appContext.getString((EpgNotifications.hasNotification(epgProgramme, channel) ? R.string.osd_media_list_menu_window_cancel_notify_of_a_programme : R.string.osd_media_list_menu_window_set_notify_of_a_programme));
                item.textColor = ThemeResources.colorDefault;
                item.type = 16;
                list.add(item);
            }
        }

        if (channel != null) {
            if (hasArchiveProvider) {
                FileItem archiveItem = new FileItem();
                archiveItem.icon = ThemeResources.getIcon(2007);
                archiveItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_archive);
                archiveItem.textColor = ThemeResources.colorDefault;
                archiveItem.type = 24;
                list.add(archiveItem);
            }

            FileItem searchItem = new FileItem();
            searchItem.icon = ThemeResources.getIcon(2008);
            searchItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_search_channel);
            searchItem.textColor = ThemeResources.colorDefault;
            searchItem.type = 17;
            list.add(searchItem);

        }

        if (channel != null && !channel.isGroup) {
            OptionSelector decoderItem = createDecoderItem(PlayerController.getPlayableUrl(channel));
            // Type 19 separates this channel decoder item from the type 20 item that the titled
            // and info menus key by decoderKey.
            decoderItem.type = 19;
            list.add(decoderItem);
        }

        if (osdChannelsWindowType == 1) {
            OptionSelector selector = new OptionSelector();
            selector.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
            selector.textColor = ThemeResources.colorDefault;
            selector.icon = ThemeResources.getIcon(2009);
            selector.options = new String[] {
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_details),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)
            };
            selector.optionColor = ThemeResources.colorDefault;
            // Channel mode 3 selects the table view and mode 2 the details view; any other mode
            // leaves the selector's own default index.
            if (channelsMode == 3) {
                selector.index = 2;
            }
            if (channelsMode == 2) {
                selector.index = 1;
            }
            selector.type = 13;
            list.add(selector);
        }

        ToggleItem itemAdaptiveSorting = new ToggleItem();
        itemAdaptiveSorting.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_adaptive_sorting);
        itemAdaptiveSorting.textColor = ThemeResources.colorDefault;
        itemAdaptiveSorting.type = 15;
        // The adaptive sorting toggle is added to every channel menu, even one with no channel,
        // and shows the stored preference.
        itemAdaptiveSorting.setChecked(MainActivity.preferences.getBoolean("pref_key_channels_list_adaptive_sorting", false));
        list.add(itemAdaptiveSorting);

        if (channel != null) {
            if (!channel.isGroup) {
                FileItem favoritesItem = new FileItem();
                favoritesItem.icon = ThemeResources.getIcon(2010);
                // The label flips between add and remove according to the channel's current
                // favorite flag.
                favoritesItem.text = MainActivity.appContext.getString((channel.isFavorite ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites));
                favoritesItem.textColor = ThemeResources.colorDefault;
                favoritesItem.type = 4;
                list.add(favoritesItem);
            }

            // Unnamed groups get no lock item, matching the capacity count above.
            if (!channel.isGroup || channel.name != null) {
                FileItem lockItem = new FileItem();
                lockItem.icon = ThemeResources.getIcon(2011);
                if (channel.isGroup) {
                    lockItem.text = MainActivity.appContext.getString((channel.isLocked ? R.string.osd_media_list_menu_window_unlock_group : R.string.osd_media_list_menu_window_lock_group));
                } else {
                    lockItem.text = MainActivity.appContext.getString((channel.isLocked ? R.string.osd_media_list_menu_window_unlock_channel : R.string.osd_media_list_menu_window_lock_channel));
                }
                lockItem.textColor = ThemeResources.colorDefault;
                lockItem.type = 5;
                list.add(lockItem);
            }

            // Hide/show group appears only in window type 5: for a named group always, and for a
            // non-group channel only while adaptive sorting is off.
            if ((!channel.isGroup && !useAdaptiveSorting || channel.isGroup && channel.name != null)) {
                if (osdChannelsWindowType == 5) {
                    FileItem item = new FileItem();
                    item.icon = ThemeResources.getIcon(2031);
                    StringBuilder sb = new StringBuilder();
                    // The verb is the opposite of the current state, so a hidden group offers
                    // show.
                    if (ChannelCustoms.isGroupHidden(channel)) {
                        sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show))
                                .append(' ');
                    } else {
                        sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide))
                                .append(' ');
                    }
                    item.text = sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_group)).toString();
                    item.textColor = ThemeResources.colorDefault;
                    item.type = 6;
                    list.add(item);
                }
            }
        }

        if (canUseFavorites) {
            FileItem switchFavoritesMode = new FileItem();
            switchFavoritesMode.icon = ThemeResources.getIcon(2012);
            // The label names the mode to switch to: "all" while favorites are in use, "favorites"
            // otherwise. Type 11 marks the channel-list variant, and the info menu uses 12.
            StringBuilder fmSb = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
            if (useFavorites) {
                fmSb.append(MainActivity.appContext.getString(R.string.text_all));
            } else {
                fmSb.append(MainActivity.appContext.getString(R.string.text_favorites));
            }
            switchFavoritesMode.text = fmSb.toString();
            switchFavoritesMode.textColor = ThemeResources.colorDefault;
            switchFavoritesMode.type = 11;
            list.add(switchFavoritesMode);
        }

        if (numberOfPlaylists > 1) {
            FileItem selectPlaylistItem = new FileItem();
            selectPlaylistItem.icon = ThemeResources.getIcon(2013);
            selectPlaylistItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_select_playlists);
            selectPlaylistItem.textColor = ThemeResources.colorDefault;
            selectPlaylistItem.type = 7;
            list.add(selectPlaylistItem);
        }

        // Replacing the items and then stamping animStartTime restarts the 400 ms fade-in on the
        // next draw.
        setItems(list);

        animStartTime = System.currentTimeMillis();

        return list.size();
    }

    /**
     * Builds a two-item menu, back and decoder, for a titled item. If either argument is null or
     * empty, it changes nothing, keeps the previous menu and state, and returns 0.
     */
    public int showTitledMenu(String tagName, String title) {
        if (!TextUtils.isEmpty(tagName) && !TextUtils.isEmpty(title)) {
            currentMedia = null;
            currentProgramme = null;
            // The key is the plain concatenation of tag and title, so tag "a" with title "bc"
            // gives the same key as tag "ab" with title "c".
            this.decoderKey = tagName + title;

            FileItem titleItem = new FileItem();
            titleItem.textColor = ThemeResources.colorTitle;
            titleItem.alignment = 1;
            titleItem.backgroundColor = ThemeResources.colorTitleBackground;
            titleItem.text = title;
            titleItem.setScrolling(true, 2000, 2000);
            setHeader(titleItem);

            int itemsCount = 2;

            ArrayList<ListItem> list = new ArrayList<ListItem>(itemsCount);

            FileItem backItem = new FileItem();
            backItem.icon = ThemeResources.getIcon(2001);
            backItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
            backItem.textColor = ThemeResources.colorDefault;
            backItem.type = 1;
            list.add(backItem);

            OptionSelector decoderItem = createDecoderItem(this.decoderKey);
            decoderItem.type = 20;
            list.add(decoderItem);

            setItems(list);

            animStartTime = System.currentTimeMillis();
            // itemsCount equals the two items just added.
            return itemsCount;
        } else {
            return 0;
        }
    }

    /**
     * Information menu for a content item
     * @param title Title of content
     * @param url URL of content
     * @return Number of ListItems
     */
    public int showInfoMenu(String title, String url, boolean isFavorite, boolean canUseFavorites, boolean useFavorites, int osdChannelsWindowType, boolean isChannelsWindowVisible, boolean isContentAvailable, boolean useProxy) {
        // Clearing the channel and programme makes isSameChannel and isSameProgramme report false;
        // the decoder choice is keyed by the URL.
        currentMedia = null;
        currentProgramme = null;
        this.decoderKey = url;

        FileItem titleItem = new FileItem();
        titleItem.textColor = ThemeResources.colorTitle;
        titleItem.alignment = 1;
        titleItem.backgroundColor = ThemeResources.colorTitleBackground;
        // Only a null title gets the generic window title; an empty title is shown as is, and the
        // favorites item below likewise depends only on title being non-null.
        if (title == null) {
            titleItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        } else {
            titleItem.text = title;
        }
        titleItem.setScrolling(true, 2000, 2000);
        setHeader(titleItem);

        // The base of 3 covers the back item, the show/hide info item and the view selector, which
        // are always added. Each condition below adds exactly the item it guards further down, so
        // the returned count equals the list size.
        int itemsCount = 3;

        if (isContentAvailable) {
            itemsCount++;
        }

        if (!TextUtils.isEmpty(url)) {
            itemsCount++;
        }

        if (title != null) {
            itemsCount++;
        }

        if (canUseFavorites) {
            itemsCount++;
        }

        if (useProxy) {
            itemsCount++;
        }

        ArrayList<ListItem> list = new ArrayList<ListItem>(itemsCount);

        FileItem backItem = new FileItem();
        backItem.icon = ThemeResources.getIcon(2001);
        backItem.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        backItem.textColor = ThemeResources.colorDefault;
        backItem.type = 1;
        list.add(backItem);

        FileItem hideMediaListItem = new FileItem();
        StringBuilder itemTitle = new StringBuilder();
        if (isChannelsWindowVisible) {
            itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide)).append(' ');
            // Type 9 marks hiding the additional info, and type 8 below marks showing it.
            hideMediaListItem.type = 9;
        } else {
            itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
            hideMediaListItem.type = 8;
        }

        itemTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_additional_info));
        hideMediaListItem.icon = ThemeResources.getIcon(2318);

        hideMediaListItem.text = itemTitle.toString();
        hideMediaListItem.textColor = ThemeResources.colorDefault;
        list.add(hideMediaListItem);

        if (isContentAvailable) {
            FileItem item = new FileItem();
            item.icon = ThemeResources.getIcon(2008);
            item.text = MainActivity.appContext.getString(R.string.text_search);
            item.textColor = ThemeResources.colorDefault;
            item.type = 22;
            list.add(item);
        }

        // No decoder item is offered without a URL, since the stored choice is keyed by it.
        if (!TextUtils.isEmpty(url)) {
            OptionSelector decoderItem = createDecoderItem(this.decoderKey);
            decoderItem.type = 20;
            list.add(decoderItem);
        }

        OptionSelector selector = new OptionSelector();
        selector.text = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
        selector.textColor = ThemeResources.colorDefault;
        selector.icon = ThemeResources.getIcon(2009);
        selector.options = new String[] {
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)
        };
        selector.optionColor = ThemeResources.colorDefault;
        // Window type 2 preselects the table view; any other type keeps the selector's default.
        if (osdChannelsWindowType == 2) {
            selector.index = 1;
        }
        selector.type = 14;
        list.add(selector);

        if (title != null) {
            FileItem menuItem = new FileItem();
            menuItem.icon = ThemeResources.getIcon(2010);
            // Uses the caller's isFavorite flag, since this menu stores no Channel.
            menuItem.text = MainActivity.appContext.getString(isFavorite ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites);
            menuItem.textColor = ThemeResources.colorDefault;
            menuItem.type = 10;
            list.add(menuItem);
        }

        if (canUseFavorites) {
            FileItem switchFavoritesMode = new FileItem();
            switchFavoritesMode.icon = ThemeResources.getIcon(2012);
            StringBuilder fmSb = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
            if (useFavorites) {
                fmSb.append(MainActivity.appContext.getString(R.string.text_all));
            } else {
                fmSb.append(MainActivity.appContext.getString(R.string.text_favorites));
            }
            switchFavoritesMode.text = fmSb.toString();
            switchFavoritesMode.textColor = ThemeResources.colorDefault;
            switchFavoritesMode.type = 12;
            list.add(switchFavoritesMode);
        }

        if (useProxy) {
            FileItem menuItem = new FileItem();
            menuItem.icon = ThemeResources.getIcon(2015);
            menuItem.text = MainActivity.appContext.getString(R.string.text_set_proxy);
            menuItem.textColor = ThemeResources.colorDefault;
            menuItem.type = 23;
            list.add(menuItem);
        }

        setItems(list);

        animStartTime = System.currentTimeMillis();

        return itemsCount;
    }

    /**
     * True only when both programmes and both titles are non-null and the start times and titles
     * match; a programme with a null title never matches, even itself.
     */
    public boolean isSameProgramme(EpgProgramme epgProgramme) {
        return (epgProgramme != null && this.currentProgramme != null &&
                epgProgramme.title != null && this.currentProgramme.title != null &&
                epgProgramme.startTime == this.currentProgramme.startTime &&
                epgProgramme.title.equals(this.currentProgramme.title));
    }

    public boolean isSameChannel(Channel channel) {
        // False when either channel is null; otherwise the result is whatever Channel.isSameAs
        // decides.
        return (channel != null && currentMedia != null && channel.isSameAs(currentMedia));
    }

    /**
     * Dims the whole canvas with black behind the menu, fading in over 400 ms after each show,
     * then lets BaseMenu draw the items on top.
     */
    @Override
    public int[] draw(Canvas canvas) {
        if (isVisible() && animStartTime >= 0) {
            float factor = 1.0f;
            if (animStartTime > 0) {
                // Elapsed time over 400 ms gives the fade progress. At 200 ms the factor is 0.5
                // and alpha is round(0.75 × 0.5 × 255) = 96; at full strength it is 191.
                factor = (System.currentTimeMillis() - animStartTime) / 400.0f;
                // A negative factor, from a clock that moved backwards, is clamped to 0.
                if (factor < 0) {
                    factor = 0;
                } else if (factor > 1) {
                    // Clearing the start time ends the fade, so later frames skip the timing and
                    // use factor 1.
                    animStartTime = 0;
                    factor = 1.0f;
                }
            }
            canvas.drawColor(Color.argb(Math.round(0.75f * factor * 255), 0, 0 ,0));
        }

        // The base menu is drawn after the dimming, so the items themselves are not dimmed.
        return super.draw(canvas);
    }

    public Channel getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Returns the key set by the last show method, which is null after the channel menu.
     */
    public String getDecoderKey() {
        return decoderKey;
    }

    /**
     * Reports the action type of the selected item: 1, the back item's type, when nothing is
     * selected; the item's type for a FileItem; and -1 for any other ListItem.
     */
    public int getFocusedItemType() {
        ListItem item = getSelectedItem();
        if (item == null) {
            //nothing to select
            return 1;
        } else if (item instanceof FileItem) {
            return ((FileItem) item).type;
        } else {
            return -1;
        }
    }
}
