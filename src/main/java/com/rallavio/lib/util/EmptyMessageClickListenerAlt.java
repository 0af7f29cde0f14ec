/*
 * Dialog click listener that sends an empty message with code what to the given Handler whenever
 * it is clicked. The send is skipped if handler is null or what is 0; the dialog and button index
 * are not used.
 */
package com.rallavio.lib.util;

import android.content.DialogInterface;
import android.os.Handler;

final class EmptyMessageClickListenerAlt implements DialogInterface.OnClickListener {

    private final Handler handler;
    private final int what;

    EmptyMessageClickListenerAlt(Handler handler, int what) {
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
