/*
 * Reports a No choice from a DialogYesNo to its target fragment by calling onActivityResult with
 * the target request code, RESULT_CANCELED and no data.
 */
package com.rallavio.lib.ui.dialog;

import android.content.DialogInterface;

/**
 * Dialog click listener
 */
final class NegativeClickListener implements DialogInterface.OnClickListener {

    final DialogYesNo fragment;

    NegativeClickListener(DialogYesNo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), android.app.Activity.RESULT_CANCELED, null);
    }
}
