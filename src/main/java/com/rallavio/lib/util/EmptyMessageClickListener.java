/*
 * Dialog click listener that sends an empty message with code what to the given Handler. Nothing
 * is sent when handler is null or what is 0, and the dialog and button are ignored.
 */
package com.rallavio.lib.util;

import android.content.DialogInterface;
import android.os.Handler;

final class EmptyMessageClickListener implements DialogInterface.OnClickListener {

    private final Handler handler;
    private final int what;

    EmptyMessageClickListener(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (handler != null && what != 0) {
            handler.sendEmptyMessage(what);
        }
    }
    
}
