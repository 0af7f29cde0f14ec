/*
 * Holds screen metrics in static fields and scales design-space sizes to them, with helpers for
 * URLs, file names, durations and bitmaps. initDisplayMetrics fills the display size and chooses
 * an 800x1280 portrait or 1280x800 landscape design frame that scaleInt and scaleFloat use.
 * initWindowMetrics fills windowWidth for scaleWidth and scaleWidthPx, which always divide by 800.
 * Every scaler reads these fields, so the matching init must run first or results come out as 0.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Formatter;

public abstract class ScreenUtils {

    public static int densityDpi, windowWidth, windowHeight, displayWidth,
            displayHeight, scaleBaseWidth, scaleBaseHeight;
    public static int designWidth = 800;
    public static int designHeight = 1280;
    /**
     * Ten characters that file names must not contain; sanitizeFileName maps each of them to an
     * underscore.
     */
    private static String[] illegalChars = {"\\", "/", ":", "*", "?", "\"",
            "<", ">", "|", "&"};
    public static int realWidth, realHeight;

    /**
     * Returns the percent-encoded ASCII form, so a space in the path becomes %20; a malformed URL
     * or a URI that cannot be built yields null.
     */
    public static String resolveUrl(String url) {
        URL urlObj;
        try {
            urlObj = new URL(url);

            URI uri;
            String uriString = null;

            try {
                // the multi-argument constructor quotes characters that are illegal in a URI
                uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(),
                        urlObj.getHost(), urlObj.getPort(), urlObj.getPath(),
                        urlObj.getQuery(), urlObj.getRef());

                // toASCIIString() additionally encodes non-ASCII characters
                uriString = uri.toASCIIString();
            } catch (URISyntaxException ex) {
            }

            return uriString;
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Example: with windowWidth 1080, 100 becomes 135.
     */
    public static float scaleWidth(float initialWidth) {
        return (initialWidth * windowWidth) / 800f;
    }

    public static float scaleFloat(boolean isWidth, float initial) {
        float result = isWidth ? ((initial * scaleBaseWidth) / designWidth)
                : ((initial * scaleBaseHeight) / designHeight);

        return result;
    }

    public static Bitmap loadScaledBitmap(Context context, int drawableId,
                                          int width, int height) {
        Bitmap temp = BitmapFactory.decodeResource(context.getResources(),
                drawableId);
        return Bitmap.createScaledBitmap(temp, width, height, true);
    }

    /**
     * initialises various fields containing metrics for a screen/display
     */
    public static void initDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;

        scaleBaseWidth = displayWidth;
        scaleBaseHeight = displayHeight;

        // A height greater than the width means portrait, which keeps the 800x1280 frame.
        if (scaleBaseHeight > displayWidth) {
            designWidth = 800;
            designHeight = 1280;
        } else {
            designWidth = 1280;
            designHeight = 800;
        }

        // getRealMetrics reports the full display size without subtracting system decorations,
        // unlike getMetrics above.
        wm.getDefaultDisplay().getRealMetrics(dm);

        realWidth = dm.widthPixels;
        realHeight = dm.heightPixels;
    }

    public static void initWindowMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        densityDpi = dm.densityDpi;
        windowWidth = dm.widthPixels;
        windowHeight = dm.heightPixels;
        // Also clears any fixed orientation request on the activity.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static int scaleWidthPx(int initialWidth) {
        return (int) ((initialWidth * windowWidth) / 800f);
    }

    public static int scaleInt(boolean isWidth, int initial) {
        // Example on a 1080x1920 portrait display: 106 wide gives 106*1080/800 = 143.1, so 143,
        // and 41 high gives 41*1920/1280 = 61.5, truncated to 61; the int product is formed before
        // the float cast.
        return isWidth ? (int) ((float) (initial * scaleBaseWidth) / designWidth)
                : (int) ((float) (initial * scaleBaseHeight) / designHeight);
    }

    /**
     * Always uses the portrait frame, whatever the orientation.
     */
    public static int scaleIntDirect(boolean isWidth, int initial) {
        return isWidth ? (int) ((initial * scaleBaseWidth) / 800f)
                : (int) ((initial * scaleBaseHeight) / 1280f);
    }

    public static boolean isValidFileName(String fileName) {
        for (String str : illegalChars) {
            if (fileName.contains(str))
                return false;
        }
        return true;
    }

    public static String sanitizeFileName(String fileName) {
        String result = fileName, str;

        for (int i = 0, len = illegalChars.length; i < len; ++i) {
            str = illegalChars[i];
            // Example: a/b:c becomes a_b_c.
            if (fileName.contains(str))
                result = result.replace(str, "_");
        }

        return result;
    }

    public static String formatDurationTenths(StringBuilder sb,
                                              Formatter formatter, long position) {
        long totalSeconds = position / 1000;

        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        long tenths = (position % 1000) / 100;

        // Clearing sb only resets the output when formatter writes into sb; the formatter's
        // toString then returns just this call's text.
        sb.setLength(0);

        // Example: 3725450 ms gives 1:02:05.40, and under an hour 65400 ms gives 01:05.40; a zero
        // always follows the tenths digit.
        return hours > 0 ? formatter.format("%1d:%02d:%02d.%1d0", hours,
                minutes, seconds, tenths).toString() : formatter
                .format("%02d:%02d.%1d0", minutes, seconds, tenths).toString();
    }

    public static String formatDuration(StringBuilder sb, Formatter formatter,
                                        long position) {
        long totalSeconds = position / 1000;

        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;

        sb.setLength(0);

        // Example: 65000 ms gives 01:05 and 3725000 ms gives 1:02:05.
        return hours > 0 ? formatter.format("%1d:%02d:%02d", hours, minutes,
                seconds).toString() : formatter.format("%02d:%02d", minutes,
                seconds).toString();
    }
}
