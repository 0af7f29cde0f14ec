package com.rallavio.lib.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class PGShowDialogFragment {

    /**
     * Static context: each constructor call and each showProgressDialog call replaces the single
     * shared value.
     */
    private static Context context;
    private static final String progressTag = "TAG_DIALOG_PROGRESS";
    private static final String alertTag = "TAG_DIALOG_ALERT";
    private static Thread dialogThread;

    public PGShowDialogFragment(Context context) {
        this.context = context;
    }
    public static void showProgressDialog(Context context,  String message) {

        PGShowDialogFragment.context = context;
        // Without a message the spinner is shown on its own.
        String type = message == null ? PGDialogFragment.DLG_PROGRESS_NOTEXT : PGDialogFragment.DLG_PROGRESS_TEXT;
        // showNow creates the dialog at once, before a later newInstance changes the shared type.
        PGDialogFragment.newInstance(type, null, message).showNow(manager(context), progressTag);
    }


    public static void showProgressDialog(Context context, String message, Runnable dialogTask) {
        PGShowDialogFragment.context = context;
        showProgressDialog(context, message);
        final Activity activity = (Activity) context;
        // The task runs off the UI thread; the dialog closes on the UI thread when it ends.
        dialogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                dialogTask.run();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog(activity);
                    }
                });
            }
        });
        dialogThread.start();
    }
    public static void dismissProgressDialog(Context context) {
        dismiss(context, progressTag);
    }

    public static void showConfirmDlg(Context context, String tag, String message,
                                      DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        PGDialogFragment.newInstance(PGDialogFragment.DLG_CONFIRM, null, message, positiveListener, negativeListener).showNow(manager(context), tag);
    }

    /**
     * The alert is kept under the alert tag, where dismissAlertDialog finds it.
     */
    public static void showAlertDlg(Context context, String tag, String message, DialogInterface.OnClickListener positiveListener) {
        PGDialogFragment.newInstance(PGDialogFragment.DLG_ALERT, null, message, positiveListener, null).showNow(manager(context), alertTag);
    }

    public static void dismissAlertDialog(Context context) {
        dismiss(context, alertTag);
    }

    private static FragmentManager manager(Context context) {
        return ((FragmentActivity) context).getSupportFragmentManager();
    }

    // Nothing happens when no dialog is shown under the tag.
    private static void dismiss(Context context, String tag) {
        DialogFragment dialog = (DialogFragment) manager(context).findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
