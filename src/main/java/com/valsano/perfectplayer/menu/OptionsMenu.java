package com.valsano.perfectplayer.menu;

import android.text.TextUtils;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BaseMenu;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.overlay.OptionSelector;

/**
 * Options window: a titled header over rows built by addTextItem, with previousOption and
 * nextOption passed to the selected row.
 */
public class OptionsMenu extends BaseMenu
{
    public OptionsMenu(OsdView osdView, float x, float y, float width, float height)
    {
        super(osdView, x, y, width, height);

        FileItem menuTitle = new FileItem();
        menuTitle.text = MainActivity.appContext.getString(R.string.osd_options_window_title);
        menuTitle.textColor = ThemeResources.titleTextColor;
        menuTitle.backgroundColor = ThemeResources.titleBackgroundColor;
        menuTitle.alignment = 1;
        setHeader(menuTitle);
    }

    public void addTextItem(String title)
    {
        // Null or empty titles are dropped, so they never add a blank row.
        if (TextUtils.isEmpty(title))
        {
            return;
        }

        OptionSelector option = new OptionSelector();
        option.backgroundColor = ThemeResources.titleBackgroundColor;
        // The label is always the window title string; the passed title goes into the only value
        // slot.
        option.text = MainActivity.appContext.getString(R.string.osd_options_window_title);
        option.options = new String[] {title};
        option.textColor = ThemeResources.textColor;
        option.alignment = 1;
        // A zero label width leaves the row to the value column.
        option.setSplitPos(0f);
        option.optionColor = ThemeResources.textColor;
        option.optionGravity = 1;

        addItem(option);
    }

    public void previousOption()
    {
        // The bounds check lets this run with no selection or an empty list without throwing.
        if (getSelectedIndex() >= 0 && getSelectedIndex() < items.size())
        {
            ListItem listItem = items.get(getSelectedIndex());

            // Only OptionSelector rows have options; other row types are left alone.
            if (listItem instanceof OptionSelector)
            {
                OptionSelector optionSelector = (OptionSelector) listItem;
                optionSelector.previous();
            }
        }
    }

    public void nextOption()
    {
        // Same guard as previousOption: an out-of-range selection does nothing.
        if (getSelectedIndex() >= 0 && getSelectedIndex() < items.size())
        {
            ListItem listItem = items.get(getSelectedIndex());

            if (listItem instanceof OptionSelector)
            {
                OptionSelector optionSelector = (OptionSelector) listItem;
                optionSelector.next();
            }
        }
    }
}
