package com.velsavan.zennews.view.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velsavan.zennews.R;

/**
 * A short explanation of a feature with a button to close it. The "type" argument names the
 * feature; "fast_load" is the parsed article view.
 */
public class InfoFragment extends DialogFragment {
    public static final String TYPE_FAST_LOAD = "fast_load";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.close, null);
        String type = getArguments() == null ? null : getArguments().getString("type");
        if (TYPE_FAST_LOAD.equals(type)) {
            builder.setTitle(R.string.info_fast_load_title).setMessage(R.string.info_fast_load_text);
        }
        return builder.create();
    }
}
