package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Yes/No dialog that reports the answer to its target fragment as RESULT_OK or RESULT_CANCELED.
 */
public class DialogYesNo extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments() != null ? getArguments().getString("message") : null)
                .setPositiveButton("Yes", new PositiveClickListener(this))
                .setNegativeButton("No", new NegativeClickListener(this))
                .create();
    }
}
