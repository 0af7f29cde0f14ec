package log;

import android.util.Log;

/**
 * Stand-in for the pen SDK's logger (outside code): debug lines go to logcat unless
 * PenDevice.setDebugMode(false) turned them off.
 */
public class Logger {
    public static boolean debug = true;

    public static void d(String msg) {
        if (debug) Log.d("PenSDK", msg);
    }
}
