/*
 * Edits one playlist entry in a dialog: its address, M3U or XSPF format, display name and a VOD
 * flag. All four are packed into one persisted string. setValue splits that string into fields and
 * persists it, while onDialogClosed rebuilds it from the widgets. PlaylistManager uses getValue
 * and setValue to move entries between slots, and each dialog opening inflates a new layout and
 * binds the current fields into it.
 */
package com.valsano.perfectplayer.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;

public class PlaylistPreference extends DialogPreference {

    private Context context = null;
    private View dialogView = null;
    private EditText urlEdit = null;
    private ImageButton folderButton = null;
    private RadioButton m3uRadio = null;
    private RadioButton xspfRadio = null;
    private CheckBox vodCheckBox = null;
    private EditText nameEdit = null;

    /**
     * This is the packed form as stored; setValue parses url, format, vod and name from it and
     * resets them when it is null.
     */
    private String value = null;
    private String url = null;
    /**
     * 1 is M3U, 2 is XSPF.
     */
    private int format = 1;
    private boolean vod = false;
    private String name = null;
    private View.OnClickListener folderListener = null;

    public PlaylistPreference(Context context) {
        this(context, null);
    }

    public PlaylistPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public String getValue() {
        return value;
    }


    public void setFolderListener(View.OnClickListener folderListener) {
        this.folderListener = folderListener;
    }

    /**
     * Parses a value of the form "url;format;name;vod".
     */
    public void setValue(String value) {
        // Dependents are notified only if the disable state differs before and after the change.
        final boolean wasDisabled = shouldDisableDependents();

        this.value = value;

        url = null;
        format = 1;
        vod = false;
        name = null;
        if (value != null) {
            // The -1 limit keeps trailing empty fields, so "a;b;;0" yields an empty name, turned
            // into null below, and vod false.
            String[] parts = value.split(";", -1);
            if (parts.length > 0)
                url = parts[0];
            if (parts.length > 1)
                format =
                        MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(parts[1]) ? 2 : 1;
            if (parts.length > 2) {
                name = parts[2];
                if (TextUtils.isEmpty(name))
                    name = null;
            }
            if (parts.length > 3)
                vod = "1".equals(parts[3]);
        }

        persistString(value);

        final boolean isDisabled = shouldDisableDependents();
        if (isDisabled != wasDisabled)
            notifyDependencyChange(isDisabled);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Needs the dialog view to exist; urlEdit is null before that.
     */
    public void setUrlText(String url) {
        urlEdit.setText(url);
    }

    public String getDisplayName() {
        // Falls back to the address when no name is set.
        return TextUtils.isEmpty(name) ? url : name;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        urlEdit.setText(url);
        if (format == 2)
            xspfRadio.setChecked(true);
        else
            m3uRadio.setChecked(true);
        vodCheckBox.setChecked(vod);
        nameEdit.setText(name);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        // Layout file
        dialogView = LayoutInflater.from(context).inflate(R.layout.playlist_preference, null);

        urlEdit = dialogView.findViewById(R.id.etPlaylistUrl);
        folderButton = dialogView.findViewById(R.id.ibFolder);
        m3uRadio = dialogView.findViewById(R.id.rbM3U);
        xspfRadio = dialogView.findViewById(R.id.rbXSPF);
        vodCheckBox = dialogView.findViewById(R.id.cbVOD);
        nameEdit = dialogView.findViewById(R.id.etName);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.weight = 1000;
        urlEdit.setLayoutParams(textParams);
        urlEdit.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int h = urlEdit.getMeasuredHeight();

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(h, h);
        buttonParams.weight = 1;
        int m = h / 10;
        folderButton.setPadding(m, m, m, m);
        folderButton.setLayoutParams(buttonParams);
        folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        folderButton.setImageResource(R.drawable.ic_folder2);

        folderButton.setOnClickListener(folderListener);

        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Semicolons are stripped from the address and the name so the packed fields cannot
            // shift; an empty address clears the whole value.
            String val = urlEdit.getText().toString().replaceAll(";", "").trim();

            if (val.length() == 0)
                val = null;
            else {
                // Example: address a.m3u, M3U, name News and VOD checked give "a.m3u;M;News;1",
                // where M is the M3U format value.
                val += ";" + (m3uRadio.isChecked() ? MainActivity.appContext.getString(R.string.playlist_format_value_m3u)
                        : MainActivity.appContext.getString(R.string.playlist_format_value_xspf))
                        + ";" + nameEdit.getText().toString().replaceAll(";", "").trim()
                        + ";" + (vodCheckBox.isChecked() ? "1" : "0");
            }

            // A listener that rejects the value leaves the old value in place.
            if (callChangeListener(val)) {
                setValue(val);
            }
        }

        ((ViewGroup)dialogView).removeAllViews();

        // Called after every close, so the entry's display is refreshed even when nothing changed.
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The default value is ignored; an entry that is not restored starts empty.
        if (restoreValue)
            setValue(getPersistedString(null));
        else
            setValue(null);
    }
}
