package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.rallavio.lib.R;

/**
 * Customized dialog manager
 */
public class PGCustomDialog {
	
	/**
	 * One progress dialog shared by all callers. A showLoading call with a different context
	 * dismisses it and builds a new one; dismissProgressDialog clears it.
	 */
	private static Dialog progressDialog = null;
	
	private static Context progressContext = null;
	
	public static void ShowDialogAlert(Context context, int res, Runnable action) {
		
		ShowDialogAlert(context, context.getString(res), action);
	}
	
	public static void ShowDialogAlert(Context context, Handler handler, int res, DialogInterface.OnClickListener callback) {
		
		// A 0 ms delay still defers the dialog to a later message on the handler's thread instead
		// of building it inline.
		handler.postDelayed(new WarningDialogTask(context, res, callback), 0);
	}

	public static void ShowDialogAlert(Context context, String title, Runnable action) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_PGND));

		// Null or empty titles leave the dialog untitled; the only button is OK.
		if (title != null && title.length() > 0) {
			dialog.setTitle(title);
		}

		dialog.setPositiveButton(R.string.dialog_action_ok, new RunnableClickListener(action)).create().show();
	}
	
	/**
	 * Close the progress of a dialog
	 */
	public static void dismissProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			progressContext = null;
		}
	}
	
	/**
	 * Shows the progress dialog, creating it on first use or when the context changes
	 */
	public static void showLoading(Context context) {
		if(progressDialog != null && progressContext != context) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the window was already removed together with its activity
			}
			progressDialog = null;
		}
		if(progressDialog == null) {

			progressDialog = new Dialog(context, R.style.Theme_PGND);
			progressContext = context;
			ProgressBar pBar = new ProgressBar(context);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			progressDialog.addContentView(pBar, lp);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}
}
