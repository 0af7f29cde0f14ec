/*
 * Robolectric tests that drive PenConnector end to end with a StandInPen over BLE. One test scans,
 * picks the pen from the list, connects, saves its address and serial, then sees it powered off.
 * The other starts from a saved, bonded pen that never answers and ends at the retry dialog. The
 * connector is a singleton that setUp attaches to each test's new activity. tearDown destroys
 * AppState.penManager, which the connector is expected to have set during the test, and clears the
 * static connected flag. PenEvents.idleUntil waits for the asynchronous connect and disconnect
 * steps.
 */
package app.bluetooth;

import static com.rallavio.lib.streaming.PenEvents.idleUntil;
import static com.rallavio.lib.streaming.PenEvents.ADDRESS;
import static com.rallavio.lib.streaming.PenEvents.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rallavio.lib.streaming.PenEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feature.AppState;
import pgpen.StandInPen;

@RunWith(RobolectricTestRunner.class)
public class PenConnectorTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Records callbacks in order, so the tests check both which events came and in what sequence.
     */
    private final PenConnector.ConnectCallback callback = new PenConnector.ConnectCallback() {
        @Override
        public void onConnected() {
            calls.add("connected");
        }

        @Override
        public void onDisconnected() {
            calls.add("disconnected");
        }
    };
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Marks BLE as supported and turns location and GPS on: the device state both tests start
        // from.
        shadowOf(PenEvents.grantedApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = activity.getSharedPreferences("PENGEN_PEN_SETTING", Activity.MODE_PRIVATE);
        // the connector outlives an activity, as on the board
        if (PenConnector.getInstance() != null) {
            PenConnector.getInstance().setContext(activity);
        }
    }

    @After
    public void tearDown() {
        AppState.penManager.destroy();
        AppState.penConnected = false;
    }

    private static String alert() {
        // The message of the most recent alert; the tests compare the exact text the user sees.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The list a dialog holds as its content. */
    static ListView listIn(Dialog dialog) {
        // Takes the first child of the dialog's content view; the cast fails if that child is not
        // a ListView.
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void scansPicksConnectsSavesThePenAndSeesItTurnedOff() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        StandInPen pen = StandInPen.overBle(ADDRESS, "PGMODEM 611", SERIAL);
        // A device that is not a pen; the picker below lists only one entry, so it is filtered
        // out.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        PenConnector.getOrCreate(activity).setCallback(callback);
        // Each scan callback the connector has registered gets both results.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(headset, null, -40, 0));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -50, 0));
        }
        // Advances the main looper by 30 s of simulated time, so the scan's timed steps run and
        // the result alert appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("1 pens found.", alert());
        ListView picker = listIn(ShadowDialog.getShownDialogs().get(0));
        assertEquals(1, picker.getAdapter().getCount());
        assertEquals("PGMODEM 611", picker.getAdapter().getItem(0));

        shadowOf(picker).performItemClick(0);
        // Connecting runs asynchronously; the loop idles until the static flag turns true.
        idleUntil(() -> AppState.penConnected);
        assertEquals("The pen is connected.", alert());
        // The pen's address and serial are stored in PENGEN_PEN_SETTING, where the second test
        // puts a saved address.
        assertEquals(ADDRESS, prefs.getString("REGISTERED_PEN_ADDRESS", null));
        assertEquals("AAB-AAA-AAF-EB", prefs.getString("REGISTERED_PEN_SERIAL", null));
        assertEquals(Arrays.asList("connected"), calls);

        // Cutting the pen's power takes the disconnect path: the callback hears it and an alert
        // offers to connect again.
        pen.powerOff();
        idleUntil(() -> !AppState.penConnected);
        assertEquals("The pen was disconnected. Connect again?", alert());
        assertEquals(Arrays.asList("connected", "disconnected"), calls);
    }

    @Test
    public void aSavedPenThatNeverAnswersEndsInTheTimeoutAndTheRetryDialog() throws Exception {
        // commit writes synchronously, so the connector created just below already sees the saved
        // address.
        prefs.edit().putString("REGISTERED_PEN_ADDRESS", ADDRESS).commit();
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // With a saved address and a bonded device, the connector waits on that pen, as the
        // progress dialog checked below shows.
        shadowOf(silent).setBondState(BluetoothDevice.BOND_BONDED);
        PenConnector.getOrCreate(activity).setCallback(callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Dialog pending = ShadowDialog.getLatestDialog();
        assertEquals("Waiting for the pen…", shadowOf((ProgressDialog) pending).getMessage().toString());

        // the Bluetooth stack gives the connection up
        shadowOf(silent).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // The progress dialog closes once the failed connection is handled, and only then is the
        // failure alert shown.
        idleUntil(() -> !pending.isShowing());
        assertEquals("The pen could not be connected.", alert());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // The failure alert offers Retry as its neutral button and Search as its negative one.
        assertEquals("Retry", retry.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Search", retry.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
