package com.valsano.perfectplayer.marquee;

/**
 * Told by a BaseList when its selection moves and when a tap lands outside it.
 */
public interface ItemListener {
    /**
     * The selection moved to item at index; item is null and index -1 when it was cleared.
     */
    void onItemSelected(ListItem item, int index);

    /**
     * A tap landed outside the list, which its owner may take as a request to close it.
     */
    void onClose();
}
