/*
 * Provides an on-screen keypad for a PIN of up to four digits, laid out as four table rows of
 * three cells: 1 to 9, then backspace, 0 and OK. Digits collect in pinBuffer, and each change
 * rewrites the header to "PIN: " plus one asterisk per digit. The move methods shift a row and
 * cell cursor and set inputEnabled again. getEnteredPin then applies the key under the cursor, or
 * returns the buffer when the cursor is on OK or when the last key came from selectPosition.
 */
package com.valsano.perfectplayer.menu;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.marquee.BaseMenu;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.BitmapMenuItem;
import com.valsano.perfectplayer.overlay.ChannelTableRow;
import com.valsano.perfectplayer.overlay.FileItem;

import java.util.ArrayList;

public class PinDialog extends BaseMenu
{
    /**
     * Holds the typed digits as characters; appendDigit caps its length at four.
     */
    private StringBuilder pinBuffer = null;

    /**
     * pinMode and pinChannel are stored for callers and are not used by the dialog itself.
     */
    private int pinMode = 1;

    private Channel pinChannel = null;

    /**
     * Cleared by selectPosition, which applies its key itself, and set by every cursor move;
     * getEnteredPin uses it to decide whether the highlighted key still needs applying.
     */
    private boolean inputEnabled = true;

    public PinDialog(OsdView osdView, float x, float y, float width, float height)
    {
        super(osdView, x, y, width, height);

        pinBuffer = new StringBuilder();

        FileItem titleItem = new FileItem();
        titleItem.text = "PIN: ";
        titleItem.textColor = ThemeResources.titleTextColor;
        titleItem.alignment = 0;
        titleItem.backgroundColor = ThemeResources.titleBackgroundColor;
        titleItem.icon = ThemeResources.getIcon(2011);
        setHeader(titleItem);

        ArrayList<ListItem> childList = new ArrayList<ListItem>(4);
        ArrayList<ListItem> rowList;

        // Keys 1 to 9 in three rows
        for (int i = 0; i < 3; i++)
        {
            rowList = new ArrayList<ListItem>(3);

            for (int j = 0; j < 3; j++)
            {
                FileItem item = new FileItem();
                // Row i, column j shows i*3+j+1, so row 1, column 2 is key 6; selectPosition and
                // getEnteredPin rely on this same mapping.
                item.text = Integer.toString(i * 3 + j + 1);
                item.textColor = ThemeResources.textColor;
                item.alignment = 1;
                rowList.add(item);
            }

            childList.add(new ChannelTableRow(rowList));
        }

        // Last row: backspace, 0 and OK
        rowList = new ArrayList<ListItem>(3);

        BitmapMenuItem iconItem = new BitmapMenuItem();
        iconItem.bitmap = ThemeResources.getIcon(2020);
        iconItem.centered = true;
        iconItem.alignment = 1;
        iconItem.setSelectable(false);
        rowList.add(iconItem);

        FileItem zeroItem = new FileItem();
        zeroItem.text = "0";
        zeroItem.textColor = ThemeResources.textColor;
        zeroItem.alignment = 1;
        rowList.add(zeroItem);

        FileItem okItem = new FileItem();
        okItem.text = MainActivity.appContext.getString(android.R.string.ok);
        okItem.textColor = ThemeResources.textColor;
        okItem.alignment = 1;
        rowList.add(okItem);

        childList.add(new ChannelTableRow(rowList));

        setItems(childList);
        // The cursor starts on row 1, cell 1, which is key 5 in the middle of the pad.
        setSelectedIndex(1);
        ((ChannelTableRow) getSelectedItem()).selectCell(1);
    }

    private void refreshPinDisplay()
    {
        String text = "PIN: ";

        // One asterisk per stored digit, so two digits give "PIN: **".
        for (int i = 0; i < pinBuffer.length(); i++)
        {
            text += "*";
        }

        ((FileItem) header).text = text;
        header.update();
    }

    public void setPinTarget(int pinMode, Channel pinChannel)
    {
        this.pinMode = pinMode;
        this.pinChannel = pinChannel;
    }

    public boolean matchesChannel(Channel channel)
    {
        // A null channel matches only when no target channel is stored; otherwise the comparison
        // is left to isSameAs on the given channel.
        if (channel == null)
        {
            return this.pinChannel == null;
        }

        return channel.isSameAs(this.pinChannel);
    }

    public void appendDigit(int digit)
    {
        // A fifth digit and any later ones are ignored, and the header is refreshed only when a
        // digit was added.
        if (pinBuffer.length() < 4)
        {
            pinBuffer.append(digit);
            refreshPinDisplay();
        }
    }

    // -1 stands for the backspace key, 0 to 9 for the digit keys
    public void selectPosition(int position)
    {
        int rowIndex, columnIndex;
        if (position == -1)
        {
            rowIndex = 3;
            columnIndex = 0;
        }
        else if (position == 0)
        {
            rowIndex = 3;
            columnIndex = 1;
        }
        else
        {
            // Digits 1 to 9 map back onto the grid: 7 gives row (7-1)/3 = 2 and column (7-1)%3 =
            // 0.
            rowIndex = (position - 1) / 3;
            columnIndex = (position - 1) % 3;
        }

        setSelectedIndex(rowIndex);
        ((ChannelTableRow) getSelectedItem()).selectCell(columnIndex);

        if (position == -1)
        {
            deleteLastDigit();
        }
        else
        {
            appendDigit(position);
        }

        // The key was already applied above, so a following getEnteredPin must not apply the
        // highlighted key a second time.
        inputEnabled = false;
    }

    public void moveRowUp(boolean wrap)
    {
        // The column is read before the row changes and restored afterwards, so the cursor keeps
        // its column; every row has three cells, so the index stays in range.
        int columnIndex = ((ChannelTableRow) getSelectedItem()).getSelectedCellIndex();
        if (wrap)
        {
            selectPreviousCyclic();
        }
        else
        {
            selectPrevious();
        }
        ((ChannelTableRow) getSelectedItem()).selectCell(columnIndex);
        inputEnabled = true;
    }

    /**
     * The mirror of moveRowUp: moves to the next row and keeps the column.
     */
    public void moveRowDown(boolean wrap)
    {
        int columnIndex = ((ChannelTableRow) getSelectedItem()).getSelectedCellIndex();
        if (wrap)
        {
            selectNextCyclic();
        }
        else
        {
            selectNext();
        }
        ((ChannelTableRow) getSelectedItem()).selectCell(columnIndex);
        inputEnabled = true;
    }

    public int getPinMode()
    {
        return pinMode;
    }

    public Channel getPinChannel()
    {
        return pinChannel;
    }

    public void moveRight()
    {
        ((ChannelTableRow) getSelectedItem()).selectNextCell();
        inputEnabled = true;
    }

    public void moveLeft()
    {
        ((ChannelTableRow) getSelectedItem()).selectPreviousCell();
        inputEnabled = true;
    }

    // Returns null when the selected key was a digit or backspace and has been applied
    public String getEnteredPin()
    {
        if (inputEnabled)
        {
            int rowIndex = getSelectedIndex();
            // The selected key is rebuilt from the cursor position: row 2, cell 1 gives 2*3+1+1 =
            // 8.
            if (rowIndex < 3)
            {
                appendDigit(rowIndex * 3 + ((ChannelTableRow) getSelectedItem()).getSelectedCellIndex() + 1);
                return null;
            }
            else
            {
                int columnIndex = ((ChannelTableRow) getSelectedItem()).getSelectedCellIndex();
                // Column 2 is OK and falls through to return the buffer, as does any call made
                // while input is disabled.
                if (columnIndex == 0)
                {
                    deleteLastDigit();
                    return null;
                }
                else if (columnIndex == 1)
                {
                    appendDigit(0);
                    return null;
                }
            }
        }

        // An empty buffer yields an empty string, never null, so null only ever signals that a key
        // was applied.
        return pinBuffer.length() == 0 ? "" : pinBuffer.toString();
    }

    public void deleteLastDigit()
    {
        if (pinBuffer.length() > 0)
        {
            pinBuffer.deleteCharAt(pinBuffer.length() - 1);
            refreshPinDisplay();
        }
    }
}
