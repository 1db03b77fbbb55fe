package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A text preference whose dialog shows a button beside the text field (the settings use it to
 * pick a folder). The field and the button exist from construction, so that the settings can
 * wire them before the dialog is first shown.
 */
public class EditTextAndButtonPreference extends EditTextPreference {

    private final ImageButton button;
    private final LinearLayout row;

    public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The button is created once, so listeners set through getButton apply to every showing of
        // the dialog.
        button = new ImageButton(context);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
    }

    public ImageButton getButton() {
        return button;
    }

    public EditText getTextField() {
        return getEditText();
    }

    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setText(value);
    }

    /**
     * The field is put in a row with the button, and the row takes the field's place in the
     * dialog.
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);

        // When the field has no parent, nothing is rearranged and the button is not shown.
        ViewGroup container = (ViewGroup) editText.getParent();
        if (container == null)
            return;
        container.removeView(editText);
        // The row is reused each time the dialog is built. Its old children and old parent are
        // cleared first, because a view can have only one parent.
        row.removeAllViews();
        // A zero width with weight 1 lets the field take all the width the button leaves.
        row.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This detaches the row from the previous dialog's view before adding it to the new one.
        if (row.getParent() != null)
            ((ViewGroup) row.getParent()).removeView(row);
        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
