/*
 * Keeps one shared PenDevice behind static methods. init creates it from PenFactory once,
 * setCallbacks and connect attach handlers, and sendData and setPenEnabled forward to it,
 * returning false while no device exists. It also stores view and page corner points: mapToPage
 * hands them to AppState.mapBetween, and getVisibleRect turns the view pair into a rectangle.
 */
package feature;

import android.graphics.PointF;
import android.graphics.RectF;

import callback.DataCallback;
import callback.ErrorCallback;
import pen.connection.PenDevice;
import pen.connection.PenFactory;
import transport.PenProtocol;

public abstract class PenDeviceBridge {
    public static PenDevice device = null;
    public static boolean ready = false;
    private static PointF viewTopLeft;
    private static PointF viewBottomRight;
    private static PointF pageTopLeft;
    private static PointF pageBottomRight;

    public static void release() {
        if (device != null) {
            device.release();
        }
    }

    public static PointF mapToPage(float x, float y) {
        // Passes the page corners first and the view corners second. Both setPageBounds and
        // setViewBounds must have run, or these arguments are null.
        return AppState.mapBetween(pageTopLeft, pageBottomRight, viewTopLeft, viewBottomRight, x, y);
    }

    public static RectF getVisibleRect() {
        // Returns null until setViewBounds has given a bottom-right x above zero, so an unset or
        // zero-width view yields no rectangle.
        if (viewBottomRight != null && viewBottomRight.x > 0) {
            return new RectF(viewTopLeft.x, viewTopLeft.y, viewBottomRight.x, viewBottomRight.y);
        }
        return null;
    }

    public static void init() {
        // Repeated calls keep the first device, so debug mode is set only at creation.
        if (device == null) {
            device = PenFactory.getInstance();
            device.setDebugMode(false);
        }
    }

    public static boolean sendData(byte[] bytes) {
        if (device != null) {
            return device.send(bytes);
        }
        return false;
    }

    public static boolean setPenEnabled(boolean enable) {
        if (device != null) {
            return device.setEnabled(enable);
        }
        return false;
    }

    public static void setCallbacks(DataCallback dataCallback, ErrorCallback errorCallback) {
        if (device != null) {
            device.setDataCallback(dataCallback);
            device.setErrorCallback(errorCallback);
        }
    }

    public static void setViewBounds(float x1, float y1, float x2, float y2) {
        viewTopLeft = new PointF(x1, y1);
        viewBottomRight = new PointF(x2, y2);
    }

    public static void setPageBounds(float x1, float y1, float x2, float y2) {
        pageTopLeft = new PointF(x1, y1);
        pageBottomRight = new PointF(x2, y2);
    }

    public static void connect(String address,String str,boolean fixed,DataCallback dataCallback) {
        // This dereferences device without a check, so init must run first.
        device.setDataCallback(dataCallback);
        // fixed selects connectDirect with just the address and string. Otherwise connect also
        // sends protocol version 5 and DeviceConstants' magic and version.
        if (fixed) {
            device.connectDirect(address,str);
        } else {
            device.connect(address,str, PenProtocol.ProtocolVersion.VER_5,DeviceConstants.magic,DeviceConstants.version);
        }

    }
}
