package transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the pen SDK's SPP transport (outside code), the one PenFactory starts with. It
 * finds the pen among the bonded devices by its Bluetooth name; the link is PenLink's.
 */
public class SppTransport extends PenLink {
    private static SppTransport instance;

    public static synchronized SppTransport getInstance() {
        if (instance == null) instance = new SppTransport();
        return instance;
    }

    public void connectByName(String btname) {
        BluetoothDevice pen = null;
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (btname.equals(device.getName())) pen = device;
        }
        open(btname, pen, null);
    }
}
