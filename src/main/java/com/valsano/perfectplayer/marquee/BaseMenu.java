package com.valsano.perfectplayer.marquee;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;

/**
 * A list shown as a menu window: the menu background and the list selection colour.
 */
public class BaseMenu extends BaseList {
    /**
     * Bounds are passed to BaseList as given; only the menu and selection colours are fixed here.
     */
    public BaseMenu(OsdView osd, float x, float y, float width, float height) {
        super(osd, x, y, width, height, ThemeResources.menuBackgroundColor, 0, ThemeResources.listSelectionColor);
    }
}
