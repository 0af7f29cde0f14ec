/*
 * Builds one of four dialog kinds inside a DialogFragment, picked by a type string: a bare
 * spinner, a progress dialog with a message, a confirm dialog with two buttons, or an alert with
 * one. The newInstance factories put the type, title and message into the fragment arguments, and
 * onCreateDialog reads them back when the fragment manager shows the fragment. The button
 * listeners are static, so each five-argument factory call replaces them for every instance.
 */
package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.rallavio.lib.R;

public class PGDialogFragment extends DialogFragment{
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String CANCELABLE_KEY = "cancelable";
    private static final String TYPE_KEY = "type";
    public static final String DLG_PROGRESS_NOTEXT = "DLG_PROGRESS_NOTEXT";
    public static final String DLG_PROGRESS_TEXT = "DLG_PROGRESS_TEXT";
    public static final String DLG_CONFIRM = "DLG_CONFIRM";
    public static final String DLG_ALERT = "DLG_ALERT";

    /**
     * dialogType and the three listeners are static. The latest newInstance call decides the listeners
     * for every instance, and the three-argument newInstance keeps the listeners from an earlier call.
     * The type is also kept in the arguments and read back in onCreateDialog.
     */
    private static String dialogType;
    private ProgressDialog progressDialog;
    private static DialogInterface.OnClickListener positiveListener;
    private static DialogInterface.OnClickListener negativeListener;
    private static DialogInterface.OnClickListener thirdListener;
    private AlertDialog alertDialog;
    /**
     * Built on the first onCreateDialog of this instance and reused if the method runs again.
     */
    private Dialog progressNoTextDialog = null;

    /**
     * Sets no listeners, so any confirm or alert built from this factory uses the listeners left
     * by the last five-argument call; a null title or message is left out of the bundle and reads
     * back as null.
     */
    public static PGDialogFragment newInstance(String type, String title, String message) {
        PGDialogFragment fragment = new PGDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString(TYPE_KEY, type);
        if (title != null)
            arguments.putString(TITLE_KEY, title);
        if (message != null)
            arguments.putString(MESSAGE_KEY, message);
        fragment.setArguments(arguments);
        dialogType = type;

        return fragment;
    }

    /**
     * The listeners are stored before the fragment exists, which matters only because they are
     * shared statics.
     */
    public static PGDialogFragment newInstance(String type, String title, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        positiveListener = positive;
        negativeListener = negative;
        PGDialogFragment fragment = new PGDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString(TYPE_KEY, type);
        if (title != null)
            arguments.putString(TITLE_KEY, title);
        if (message != null)
            arguments.putString(MESSAGE_KEY, message);
        fragment.setArguments(arguments);
        dialogType = type;

        return fragment;
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE_KEY);
        String message = getArguments().getString(MESSAGE_KEY);
        // The type from the arguments wins; the static value is used only when the bundle has no
        // type or a null one.
        dialogType = getArguments().getString(TYPE_KEY, dialogType);
        
        if (dialogType.equals(DLG_PROGRESS_NOTEXT)) {

            if(progressNoTextDialog == null) {

                progressNoTextDialog = new Dialog(getActivity(), R.style.Theme_PGND);
                ProgressBar pBar = new ProgressBar(getActivity());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                progressNoTextDialog.addContentView(pBar, lp);
                progressNoTextDialog.setCancelable(false);
            }
            progressNoTextDialog.show();

            return  progressNoTextDialog;
        }
        else if (dialogType.equals(DLG_PROGRESS_TEXT)) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);
            // Style 0 is ProgressDialog.STYLE_SPINNER.
            progressDialog.setProgressStyle(0);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            
            setCancelable(true);
            // Both the dialog and the fragment can be cancelled, and the retained instance keeps
            // this fragment across a configuration change.
            setRetainInstance(true);

            return progressDialog;
        }
        else if (dialogType.equals(DLG_CONFIRM)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if(title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);

            // Both labels come from fixed resource ids; a null listener still shows its button,
            // and a click then only closes the dialog.
            builder.setPositiveButton(2131361796, positiveListener);
            builder.setNegativeButton(2131361797, negativeListener);
            
            alertDialog = builder.create();

            return alertDialog;
        }
        else if (dialogType.equals(DLG_ALERT)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if(title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);

            // Only the positive listener is used here, so the alert shows a single button.
            builder.setPositiveButton(2131361798, positiveListener);
            
            alertDialog = builder.create();

            return alertDialog;
        }
        else {
            // Any other type string gets no dialog object.
            return null;
        }
    }
}
