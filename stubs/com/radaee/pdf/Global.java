/*
 * Stand-in for the Radaee PDF SDK's Global (library start-up and licence activation). The work of
 * the SDK is handed on to PDFBox, which needs no start-up; this stand-in activates no licence.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    /**
     * Returns false: the licence key is neither checked nor accepted here. Documents open and
     * render through PDFBox either way.
     */
    public static boolean Init(Context context, String company, String mail, String serial) {
        return false;
    }
}
