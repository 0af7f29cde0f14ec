/*
 * Drives PenDeviceBridge against a Robolectric Bluetooth adapter that has one bonded device named
 * SmartPen, and plays the pen's side of the link by hand through the shadow socket's streams.
 * Before each test, setUp grants BLUETOOTH_CONNECT, enables the adapter, bonds the device and
 * calls PenDeviceBridge.init. Every status the bridge reports reaches the callback, which queues
 * its ResponseMessage; nextStatus waits for the queue to fill and takes the oldest entry, so
 * statuses are checked in the order they arrived. The first test walks through connect (2), PIN
 * request (81), a wrong PIN (3) and release (4); the second connects to an unbonded address.
 */
package pen.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.advertisement.AdvertisementParser;
import callback.DataCallback;
import com.rallavio.lib.streaming.PenEvents;
import feature.PenDeviceBridge;
import pensdk.ResponseMessage;

@RunWith(RobolectricTestRunner.class)
public class PenFactoryTest {
    // service UUID list with 0x19F1, then the complete local name "SmartPen"
    private static final byte[] ADVERT = {3, 0x03, (byte) 0xF1, 0x19, 9, 0x09, 'S', 'm', 'a', 'r', 't', 'P', 'e', 'n'};
    private final List<ResponseMessage> got = new ArrayList<>();
    private final DataCallback callback = new DataCallback() {
        @Override
        public void onResponse(String cmd, ResponseMessage msg) {
            got.add(msg);
        }
    };
    private BluetoothDevice pen;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        pen = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pen).setName("SmartPen");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pen));
        PenDeviceBridge.init();
    }

    private int nextStatus() throws InterruptedException {
        // Waits through PenEvents.idleUntil until the callback has queued a status, so remove(0)
        // never runs on an empty list.
        PenEvents.idleUntil(() -> !got.isEmpty());
        return got.remove(0).statusCode;
    }

    @Test
    public void connectsAndReportsWrongPin() throws Exception {
        assertTrue(PenDeviceBridge.setPenEnabled(true));
        assertTrue(PenDeviceBridge.sendData(ADVERT));
        // The name record alone, without the 0x19F1 service-UUID record in front of it, is
        // refused.
        assertFalse(PenDeviceBridge.sendData(new byte[]{9, 0x09, 'S', 'm', 'a', 'r', 't', 'P', 'e', 'n'}));

        PenDeviceBridge.connect(AdvertisementParser.parse(ADVERT), pen.getAddress(), true, callback);
        assertEquals(2, nextStatus());
        BluetoothSocket socket = pen.createRfcommSocketToServiceRecord(PenEvents.SPP);
        // The sink yields the bytes the app writes to the socket; the feeder supplies the bytes
        // the app reads, so the test answers as the pen.
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();

        PenDeviceBridge.device.onConnected();
        assertEquals(0x12, fromApp.read());
        // The second byte of the app's opening message is read and left unchecked.
        fromApp.read();
        toApp.write(new byte[]{0x51, 2, 3, 5});
        assertEquals(81, nextStatus());
        // The app's PIN message is 6 bytes; the test takes the 4 PIN characters from offset 2 and
        // answers 1 only for "0000", so "1234" gets 0 and the bridge reports status 3.
        PenDeviceBridge.device.sendPin("1234");
        byte[] pin = new byte[6];
        fromApp.read(pin);
        // the pen knows "0000"
        toApp.write(new byte[]{0x52, 1, (byte) (new String(pin, 2, 4).equals("0000") ? 1 : 0)});
        assertEquals(3, nextStatus());

        PenDeviceBridge.release();
        assertEquals(4, nextStatus());
    }

    @Test
    public void connectToUnbondedPenFails() throws Exception {
        // No device with this address is bonded, so connect reports failure, status 4.
        PenDeviceBridge.connect("OtherPen", "66:55:44:33:22:11", true, callback);
        assertEquals(4, nextStatus());
    }
}
