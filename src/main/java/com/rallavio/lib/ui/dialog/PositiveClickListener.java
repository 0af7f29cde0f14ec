/*
 * Reports a Yes choice from a DialogYesNo to its target fragment through onActivityResult with the
 * target request code and RESULT_OK, so the target tells the two buttons apart only by the result
 * code.
 */
package com.rallavio.lib.ui.dialog;

import android.content.DialogInterface;

/**
 * Customized click listener for Yes or No dialog
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {

    final DialogYesNo fragment;

    PositiveClickListener(DialogYesNo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), android.app.Activity.RESULT_OK, null);
    }
}
