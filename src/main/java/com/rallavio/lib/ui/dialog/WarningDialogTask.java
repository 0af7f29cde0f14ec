/*
 * Builds and shows a warning alert each time it runs, with the given message resource, a Yes
 * button wired to the caller's listener, and a No button that only cancels the dialog. The dialog
 * cannot be closed by back or an outside touch, so the user must pick a button. Because run
 * creates the dialog, it has to run where the given context can show UI, such as through a Handler
 * post.
 */
package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.rallavio.lib.R;

/**
 * Warning popup manager
 */
final class WarningDialogTask implements Runnable {

	private final Context context;
	private final int messageResId;
	private final DialogInterface.OnClickListener listener;
	
	WarningDialogTask(Context context, int messageResId, DialogInterface.OnClickListener listener) {
		this.context = context;
		this.messageResId = messageResId;
		this.listener = listener;
	}

	@Override
	public final void run() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_PGND));
		alertDialog.setTitle("Warning");
		alertDialog.setMessage(messageResId)
				.setCancelable(false)
				.setPositiveButton("Yes", listener)
				.setNegativeButton("No", new CancelClickListener(this));

        alertDialog.create().show();
	}
	
}
