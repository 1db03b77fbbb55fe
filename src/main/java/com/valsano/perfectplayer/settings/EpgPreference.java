/*
 * Edits one EPG source in a dialog: its address, XMLTV or JTV format, update mode and a time shift
 * from -10 to +10. setEpgInfo fills the entry and its summary. Each dialog opening inflates the
 * layout and binds the current source into it. A positive close builds a new EpgSource from the
 * widgets. Depending on whether the entry was blank and whether the address is empty, the result
 * is inserted, updated or removed through the database and the EpgManager, which is then asked to
 * refresh.
 */
package com.valsano.perfectplayer.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.DataUpdater;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epg.EpgSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all settigs about EPG: URL, format etc.
 */
public class EpgPreference extends DialogPreference {

    private Context context = null;
    private View dialogView = null;
    private EditText urlEdit = null;
    private ImageButton folderButton = null;
    private RadioButton xmltvRadio = null;
    private RadioButton jtvRadio = null;
    private Spinner downloadSpinner = null;
    private Spinner shiftSpinner = null;

    /**
     * Null marks the trailing blank entry; onDialogClosed checks it to choose between adding,
     * updating and removing.
     */
    private EpgSource epgInfo = null;

    /**
     * Must be set before the dialog first opens, because onCreateDialogView attaches whatever
     * listener is stored here at that moment.
     */
    private View.OnClickListener folderListener = null;

    private EpgManager manager = null;

    public EpgPreference(Context context) {
        this(context, null);
    }

    public EpgPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // EPG settings live in the database, so this preference writes nothing to shared
        // preferences.
        setPersistent(false);
    }

    public EpgSource getEpgInfo() {
        return epgInfo;
    }

    public void setFolderListener(View.OnClickListener folderListener) { this.folderListener = folderListener; }

    /**
     * Load EPG info into preference
     * @param info - EPG data
     */
    public void setEpgInfo(EpgSource info) {
        epgInfo = info;
        // An entry with no address shows the generic summary text instead.
        setSummary(info != null && !TextUtils.isEmpty(info.url) ? info.url : MainActivity.appContext.getString(R.string.pref_general_summary_epg));
    }

    public void setManager(EpgManager manager) { this.manager = manager; }

    /**
     * Valid only once a dialog view exists; urlEdit is null before the first onCreateDialogView.
     */
    public void setUrlText(String url) { urlEdit.setText(url); }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        urlEdit.setText(epgInfo == null ? null : epgInfo.url);
        // Format 2 is JTV, anything else XMLTV
        if (epgInfo != null && epgInfo.format == 2)
            jtvRadio.setChecked(true);
        else
            xmltvRadio.setChecked(true);
        // Mode 1 or no source selects position 0, and modes 3 and 4 select positions 2 and 3; mode
        // 2 and any other value fall to position 1.
        if (epgInfo == null || epgInfo.updateMode == 1)
            downloadSpinner.setSelection(0);
        else if (epgInfo.updateMode == 3)
            downloadSpinner.setSelection(2);
        else if (epgInfo.updateMode == 4)
            downloadSpinner.setSelection(3);
        else
            downloadSpinner.setSelection(1);
        // The shift spinner lists -10..+10, so shift s sits at position s + 10; shift 0 is
        // position 10.
        shiftSpinner.setSelection((epgInfo == null ? 0 : epgInfo.shift) + 10);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        // Layout file
        dialogView = LayoutInflater.from(context).inflate(R.layout.epg_preference, null);

        urlEdit = dialogView.findViewById(R.id.etEpgUrl);
        folderButton = dialogView.findViewById(R.id.ibFolder);
        xmltvRadio = dialogView.findViewById(R.id.rbXMLTV);
        jtvRadio = dialogView.findViewById(R.id.rbJTV);
        downloadSpinner = dialogView.findViewById(R.id.sDownloadCase);
        shiftSpinner = dialogView.findViewById(R.id.sEPGShift);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.weight = 1000;
        urlEdit.setLayoutParams(textParams);
        urlEdit.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The text field's natural height sizes the folder button as a square, and the 1000-to-1
        // weights give the field almost all the remaining width.
        int h = urlEdit.getMeasuredHeight();

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(h, h);
        buttonParams.weight = 1;
        // The padding is a tenth of the side, e.g. 12 pixels on a 120-pixel button.
        int m = h / 10;
        folderButton.setPadding(m, m, m, m);
        folderButton.setLayoutParams(buttonParams);
        folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        folderButton.setImageResource(R.drawable.ic_folder2);
        folderButton.setOnClickListener(folderListener);

        // The item order must match the updateMode mapping used when binding and when closing.
        List<String> list = new ArrayList<>(4);
        list.add(MainActivity.instance.getString(R.string.epg_download_if_no_data));
        list.add(MainActivity.instance.getString(R.string.epg_download_at_each_update));
        list.add(MainActivity.instance.getString(R.string.epg_download_once_a_day));
        list.add(MainActivity.instance.getString(R.string.epg_download_once_a_week));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        downloadSpinner.setAdapter(spinnerAdapter);

        List<String> shiftList = new ArrayList<>();
        // 21 labels from -10 to +10, the positive ones with a leading plus, so each position
        // equals shift + 10.
        for (int i = -10; i < 11; ++i)
            shiftList.add(i > 0 ? "+" + i : Integer.toString(i));
        ArrayAdapter<String> shiftAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, shiftList);
        shiftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        shiftSpinner.setAdapter(shiftAdapter);

        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            EpgSource epg = new EpgSource();

            // The entry number is the suffix of the key after the last '_'
            String k = getKey();
            // For key "pref_key_epg_3" the entry number is 3, stored as both key and number; an
            // unparsable suffix leaves them at their defaults and is only logged.
            int index = k == null ? -1 : k.lastIndexOf('_');
            if (index != -1 && index + 1 < k.length()) {
                try {
                    index = Integer.parseInt(k.substring(index + 1));
                    epg.key = Integer.toString(index);
                    epg.number = index;
                } catch (Exception e) {
                    Log.e("EPGPreference", e.getMessage(), e);
                }
            }

            epg.url = urlEdit.getText().toString().trim();
            // 1 is XMLTV, 2 is JTV
            epg.format = xmltvRadio.isChecked() ? 1 : 2;
            // Spinner positions 0..3 map to update modes 1..4
            switch (downloadSpinner.getSelectedItemPosition()) {
                case 0:
                    epg.updateMode = 1;
                    break;
                case 1:
                    epg.updateMode = 2;
                    break;
                case 2:
                    epg.updateMode = 3;
                    break;
                case 3:
                    epg.updateMode = 4;
                    break;
                default:
                    epg.updateMode = 1;
            }
            // Inverse of the position mapping used when binding: position 10 gives shift 0.
            epg.shift = shiftSpinner.getSelectedItemPosition() - 10;

            // A blank entry that gets an address becomes a source; a blank entry closed with an
            // empty address changes nothing.
            if (epgInfo == null && !TextUtils.isEmpty(epg.url)) {
                // Add EPG
                manager.addEpg(epg.number + 1, null);
                epg.id = DataUpdater.database.insertSource(epg);
                setEpgInfo(epg);
                manager.refresh();
            } else if (epgInfo != null) {
                if (TextUtils.isEmpty(epg.url)) {
                    // Remove EPG
                    manager.removeEpg(epg.number, epgInfo.id);
                    manager.refresh();
                } else {
                    // Update EPG

                    epg.id = epgInfo.id;
                    if (!epg.equals(epgInfo)) {
                        DataUpdater.database.updateEpgSource(epg);
                        setEpgInfo(epg);
                        manager.refresh();
                    }
                }
            }
        }

        ((ViewGroup)dialogView).removeAllViews();
    }
}
