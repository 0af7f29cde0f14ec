package com.rallavio.lib.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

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
        androidx.lifecycle.c_2.a(context);
        throw null;
    }


    public static void showProgressDialog(Context context, String message, Runnable dialogTask) {
        PGShowDialogFragment.context = context;
        androidx.lifecycle.c_2.a(context);
        throw null;
    }
    public static void dismissProgressDialog(Context context) {
        androidx.lifecycle.c_2.a(context);
        throw null;
    }

    public static void showConfirmDlg(Context context, String tag, String message,
                                      DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        androidx.lifecycle.c_2.a(context);
        throw null;
    }

    public static void showAlertDlg(Context context, String tag, String message, DialogInterface.OnClickListener positiveListener) {
        androidx.lifecycle.c_2.a(context);
        throw null;
    }

    public static void dismissAlertDialog(Context context) {
        androidx.lifecycle.c_2.a(context);
        throw null;
    }
}
