/*
 * Dialog click listener that posts a message with code what to a Handler. If the view is an
 * EditText, the message carries its current text as a String; otherwise it carries the view
 * itself. Nothing is sent when handler is null or what is 0, and the dialog and pressed button are
 * not forwarded.
 */
package com.rallavio.lib.util;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

final class EditTextMessageClickListener implements DialogInterface.OnClickListener {

    private final Handler handler;
    private final int what;
    private final View view;

    EditTextMessageClickListener(Handler handler, int what, View view) {
        this.handler = handler;
        this.what = what;
        this.view = view;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (handler != null && what != 0) {
            Message message;
            if (view instanceof EditText) {
                // The text is read at click time, not at construction.
                message = handler.obtainMessage(what, ((EditText) view).getText().toString());
            } else {
                message = handler.obtainMessage(what, view);
            }
            this.handler.sendMessage(message);
        }
    }

}
