package com.valsano.perfectplayer;

/**
 * The OSD's theme: its colours (ARGB).
 */
public class ThemeResources {
    // Info bar
    public static int CHANNEL_COLOR = 0xFFFFFFFF;
    public static int TITLE_COLOR = 0xFFFFFFFF;
    public static int NEXT_HINT_COLOR = 0xFF9AA5B1;
    public static int NEXT_TITLE_COLOR = 0xFFC8D0D8;
    public static int CLOCK_COLOR = 0xFFFFFFFF;
    public static int STATUS_COLOR = 0xFFB0C4DE;
    public static int OVERLAY_BACKGROUND = 0xD0141C24;
    public static int LIST_BACKGROUND = 0xD0141C24;
    public static int MENU_TEXT_COLOR = 0xFFFFFFFF;

    // Text
    public static int textColor = 0xFFFFFFFF;
    public static int accentTextColor = 0xFFFFC107;
    public static int highlightColor = 0xFFFFC107;
    public static int shadowColor = 0xFF000000;
    public static int itemColor = 0xFFFFFFFF;
    public static int itemTextColor = 0xFFFFFFFF;
    public static int colorDefault = 0xFFFFFFFF;
    public static int unmatchedTextColor = 0xFFFF8A80;

    // Headers and titles
    public static int headerColor = 0xFF4A7BC4;
    public static int headerTextColor = 0xFFFFFFFF;
    public static int headerBackgroundColor = 0xFF1E3A5F;
    public static int titleTextColor = 0xFFFFFFFF;
    public static int titleBackgroundColor = 0xFF1E3A5F;
    public static int colorTitle = 0xFFFFFFFF;
    public static int colorTitleBackground = 0xFF1E3A5F;

    // Lists, panels and buttons
    public static int backgroundColor = 0xE0141C24;
    public static int listBackgroundColor = 0xE0141C24;
    public static int listSelectionColor = 0xFF2E6DB4;
    public static int selectionColor = 0xFF2E6DB4;
    public static int frameColor = 0xFF607D8B;
    public static int panelColor = 0xE0141C24;
    public static int focusColor = 0xFFFFC107;
    public static int buttonColor = 0xFF37474F;
    public static int menuBackgroundColor = 0xE0141C24;
    public static int menuIconTint = 0xFFFFFFFF;
    public static int logoBackgroundColor = 0xFF37474F;
    public static int logoTextColor = 0xFFFFFFFF;

    // Option rows
    public static int optionNormalColor = 0xFFB0BEC5;
    public static int optionSelectedColor = 0xFFFFFFFF;
    public static int optionDividerColor = 0xFF607D8B;
    public static int optionIndicatorColor = 0xFFFFC107;

    // The logo frame
    public static int fillColor = 0x40FFFFFF;
    public static int strokeColor = 0xFFFFC107;

    // Progress bars
    public static int progressColor = 0xFF42A5F5;
    public static int progressBackgroundColor = 0xFF37474F;
    public static int progressBorderColor = 0xFF90A4AE;
    public static int osdProgressColor = 0xFF42A5F5;
    public static int osdProgressBackgroundColor = 0xFF37474F;

    // The volume slider
    public static int sliderBackgroundColor = 0xE0141C24;
    public static int sliderBorderColor = 0xFF607D8B;
    public static int sliderBarBackgroundColor = 0xFF37474F;
    public static int sliderBarColor = 0xFF42A5F5;
    public static int sliderBarOverflowColor = 0xFFEF5350;
    public static int sliderBarBorderColor = 0xFF90A4AE;
}
