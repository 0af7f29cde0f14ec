/*
 * Robolectric test of the full OptionsDialog menu. Its row labels depend on static pen flags, and
 * its clicks reach a HomeMenuListener proxy that records each call as the method name and first
 * argument. The touch helper row writes the TOUCH_HELPER preference in HOME_SETTING instead of
 * calling the listener, and the menu reads that preference back for its label. penOff resets the
 * static flags after each test.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.importer.HomeMenuListener;
import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;

@RunWith(RobolectricTestRunner.class)
public class OptionsDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    /**
     * The board opens only the reduced picker, and only while no pen is on (BluetoothPenTest):
     * the full menu and the rows that turn a pen off are read here with a listener of their own.
     */
    private final HomeMenuListener board = (HomeMenuListener) Proxy.newProxyInstance(HomeMenuListener.class.getClassLoader(),
            new Class<?>[] {HomeMenuListener.class}, (proxy, method, args) -> {
                // Name and first argument together, so the assert checks the order of the calls
                // and the value each one carried.
                calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            });

    private ListView open(boolean reduced) {
        // false asks for the full menu rather than the reduced picker.
        OptionsDialog dialog = new OptionsDialog(activity, reduced);
        dialog.setListener(board);
        dialog.show();
        return PenConnectorTest.listIn(dialog);
    }

    @Test
    public void eachRowTogglesItsSettingOrOpensItsItem() {
        // The static flags set here are the state that the expected labels below describe.
        TouchTransform.drawing = true;
        PenDeviceBridge.ready = false;
        AppState.penConnected = true;
        ListAdapter rows = open(false).getAdapter();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            labels.add(rows.getItem(i));
        }
        assertEquals(Arrays.asList("Turn handwriting off", "Turn pen input on", "Disconnect pen",
                "Turn touch helper off", "Tutorial", "About"), labels);
        // Each click gets a freshly opened dialog. Row 1 is left out, and row 3 produces no
        // listener call, so five clicks give four recorded calls.
        for (int row : new int[] {0, 2, 3, 4, 5}) {
            shadowOf(open(false)).performItemClick(row);
        }
        assertEquals(Arrays.asList("onBluetoothToggled false", "onPenTypeThree false", "onLoginRequested",
                "onVelsaZoRequested"), calls);
        // The default of true makes sure false can only be the value the touch helper click
        // stored.
        assertFalse(activity.getSharedPreferences("HOME_SETTING", Activity.MODE_PRIVATE).getBoolean("TOUCH_HELPER", true));
        // A menu opened again reads the stored preference, so the label now offers to turn the
        // helper on.
        assertEquals("Turn touch helper on", open(false).getAdapter().getItem(3));
    }

    /** The pen flags are static: later tests start with no pen on. */
    @After
    public void penOff() {
        TouchTransform.drawing = false;
        AppState.penConnected = false;
    }
}
