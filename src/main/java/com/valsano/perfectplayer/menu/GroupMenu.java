package com.valsano.perfectplayer.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;

import java.util.ArrayList;

/**
 * Groups menu which shows a list of group names.
 */
public class GroupMenu extends BaseList {
    /**
     * Initializes the menu.
     *
     * @param osd       OSD view.
     */
    public GroupMenu(OsdView osd) {
        super(osd, 0, 0, 0, 0, 0, ThemeResources.listBackgroundColor, ThemeResources.listSelectionColor);

        // Set item margins and padding
        setMargins(new float[] { 0.003f, 0, 0.003f, 0.006f });
        setPadding(new float[] { 0.003f, 0, 0.003f, 0.006f });

        // Add empty header
        FileItem headerItem = new FileItem();
        headerItem.backgroundColor = ThemeResources.headerBackgroundColor;
        headerItem.textColor = ThemeResources.headerTextColor;
        headerItem.lineCount = 1;
        setHeader(headerItem);
    }

    /**
     * Set current header.
     *
     * @param header    Header label.
     */
    private void setHeader(String header) {
        // The constructor always sets a FileItem header, so this cast holds.
        FileItem headerItem = (FileItem) this.header;

        headerItem.text = header;
        setHeader(headerItem);
    }

    /**
     * Show dialog to enter a new group name.
     */
    private void showNewGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(MainActivity.appContext.getString(R.string.text_add_into_a_new_group));

        final EditText input = new EditText(MainActivity.instance);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String group = input.getText().toString().trim();
                // A name that is empty after trimming is dropped without notice.
                if (!TextUtils.isEmpty(group)) {
                    // The typed name is passed on only when OK is pressed; cancelling changes
                    // nothing.
                    osd.moveToGroup(group, false);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Select group.
     *
     * @param group     Group name. Pass null to clear the header.
     */
    public void selectItem(String group) {
        // A null group only clears the header and keeps the current selection.
        if (group==null) {
            setHeader("");
        } else {
            setHeader(group);

            // Index 0 is the "add into a new group" item; its label can match a group only if a
            // group has that same text.
            ArrayList<ListItem> items = getItems();
            if (items != null) {
                // Select the item of the group, if there is one
                int index = 0;
                for (ListItem item:items) {
                    if (item instanceof FileItem &&
                            group.equals(((FileItem) item).text)) {
                        setSelectedIndex(index);
                        // The first item with the matching label is selected; if none matches, the
                        // selection is left as it was.
                        return;
                    }
                    index++;
                }
            }
        }
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] pressed = super.draw(canvas);
        if (pressed!=null) {
            // Check for presses
            if (pressed[0]>=0 && handlePress(pressed[0])) {
                osd.moveToGroup(null, false);
            }

            // pressed[4] tells a center press (2) from a direction press (1) and passes it on to
            // the OSD.
            if (pressed[4]==2) {
                osd.moveUp(false, 1);
            } else if (pressed[4]==1) {
                osd.moveDown(false, 1);
            }
        }

        return pressed;
    }

    /**
     * Set the list of group names.
     *
     * @param groups    List of group names.
     */
    public void setGroups(ArrayList<String> groups) {
        // One slot more than the number of groups holds the leading "add" item.
        int count = groups==null ? 0 : groups.size();
        count++;

        ArrayList<ListItem> fileItems = new ArrayList<>(count);
        FileItem addItem = new FileItem();
        addItem.textColor = ThemeResources.itemTextColor;
        addItem.text = MainActivity.appContext.getString(R.string.text_add_into_a_new_group);
        addItem.icon = ThemeResources.getIcon(2315);
        // The "add" item must stay at index 0, since getSelectedName treats index 0 as the new
        // group request.
        fileItems.add(addItem);

        if (groups!=null) {
            for (String group : groups) {
                FileItem fileItem = new FileItem();
                fileItem.textColor = ThemeResources.itemTextColor;
                fileItem.text = group;
                fileItems.add(fileItem);
            }
        }

        setItems(fileItems);

        // Set empty header
        setHeader("");
    }

    /**
     * Reset group names.
     */
    public void resetList() {
        setItems(null);

        // Set empty header
        setHeader("");
    }

    /**
     * Get selected name, or null if none selected.
     *
     * @return The selected name, or null if none selected.
     */
    public String getSelectedName() {
        // Choosing index 0 opens the dialog and returns null; the name comes later from the
        // dialog's OK button.
        if (getSelectedIndex()==0) {
            // "New" option
            showNewGroupDialog();
        } else {
            ListItem item = getSelectedItem();
            if (item instanceof FileItem) {
                return ((FileItem) item).text;
            }
        }

        return null;
    }
}
