/*
 * Handles the No button of the warning dialog by cancelling the dialog; onClick does not use the
 * stored parent task.
 */
package com.rallavio.lib.ui.dialog;

import android.content.DialogInterface;

/**
 * Customized dialog listener
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
	
	final WarningDialogTask	parent;

	CancelClickListener(WarningDialogTask parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
