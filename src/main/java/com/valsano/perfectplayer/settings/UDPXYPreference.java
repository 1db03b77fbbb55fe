/*
 * Edits a udpxy server as a host and a port, persisted as one "host:port" string. setValue splits
 * the stored string for the dialog fields, and closing the dialog validates the port and rebuilds
 * the string, storing null when either part is missing or invalid.
 */
package com.valsano.perfectplayer.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;

import java.util.StringTokenizer;

public class UDPXYPreference extends DialogPreference {

    private Context context = null;
    private View dialogView = null;
    private EditText addressEdit = null;
    private EditText portEdit = null;

    private String value = null;
    private String host = null;
    private String port = null;

    public UDPXYPreference(Context context) {
        this(context, null);
    }

    public UDPXYPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        final boolean wasDisabled = shouldDisableDependents();

        this.value = value;

        if (value == null)
            host = port = null;
        else {
            // Splits at the last colon, so "box:4022" gives host box and port 4022; no colon, or a
            // colon at the end, leaves both null.
            int index = value.lastIndexOf(':');
            if (index < 0 || index >= value.length() - 1)
                host = port = null;
            else {
                host = value.substring(0, index);
                port = value.substring(index + 1);
            }
        }

        // Persisted exactly as given, null included.
        persistString(value);

        final boolean isDisabled = shouldDisableDependents();
        if (isDisabled != wasDisabled)
            notifyDependencyChange(isDisabled);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        addressEdit.setText(host);
        portEdit.setText(port);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        // Layout file
        dialogView = LayoutInflater.from(context).inflate(R.layout.udpxy_preference, null);

        addressEdit = dialogView.findViewById(R.id.etAddress);
        portEdit = dialogView.findViewById(R.id.etPort);

        // The summary text has the form "address:port"; its parts serve as hints
        StringTokenizer st = new StringTokenizer(MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server), ":");
        if (st.hasMoreTokens())
            addressEdit.setHint(st.nextToken());
        if (st.hasMoreTokens())
            portEdit.setHint(st.nextToken());

        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String val = addressEdit.getText().toString().trim();
            String p = portEdit.getText().toString().trim();

            try {
                int portNumber = Integer.parseInt(p);
                // An empty, non-numeric or out-of-range port such as 70000 becomes empty, which
                // then discards the whole value.
                if (portNumber < 0 || portNumber > 65535)
                    p = "";
            } catch (Exception ignore) {
                p = "";
            }

            // If either part is missing, null is stored, which clears the server; otherwise the
            // port is appended as typed, after trimming.
            if (val.length() == 0 || p.length() == 0)
                val = null;
            else
                val += ':' + p;

            // A listener that rejects the value leaves the old value in place.
            if (callChangeListener(val))
                setValue(val);
        }

        ((ViewGroup) dialogView).removeAllViews();

        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The default value is ignored; an entry that is not restored starts with no server.
        if (restoreValue)
            setValue(getPersistedString(null));
        else
            setValue(null);
    }
}
