/*
 * Adapts a Runnable to a dialog button, running it on each click; with a null Runnable the click
 * does nothing beyond the dialog's own handling.
 */
package com.rallavio.lib.ui.dialog;

import android.content.DialogInterface;

/**
 * Event listener for on click custom dialog
 */
final class RunnableClickListener implements DialogInterface.OnClickListener {
	
	private final Runnable action;
	
	RunnableClickListener(Runnable action) {
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (action != null) {
			action.run();
		}
	}
	
}
