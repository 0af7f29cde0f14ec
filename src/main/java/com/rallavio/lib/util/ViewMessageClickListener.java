/*
 * Dialog click listener that posts a message with code what to a Handler, carrying the view given
 * at construction as the message object. Nothing is sent when handler is null or what is 0; the
 * dialog and pressed button are not forwarded.
 */
package com.rallavio.lib.util;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class ViewMessageClickListener implements DialogInterface.OnClickListener {

    private final Handler handler;
    private final int what;
    private final View view;

    ViewMessageClickListener(Handler handler, int what, View view) {
        this.handler = handler;
        this.what = what;
        this.view = view;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (handler != null && what != 0) {
            // obtainMessage fills in the handler as target, so sendMessage delivers it back to
            // this handler.
            Message message = handler.obtainMessage(what, view);
            this.handler.sendMessage(message);
        }
    }
    
}
