package transport;

import android.bluetooth.BluetoothAdapter;

import java.nio.ByteBuffer;

/**
 * Stand-in for the pen SDK's protocol transport (outside code), chosen by PenFactory.switchMode.
 * It connects by address and first tells the pen the protocol version, project code and
 * firmware version; the link is PenLink's.
 */
public class PenProtocol extends PenLink {
    public enum ProtocolVersion {
        VER_2,
        VER_5
    }

    private static PenProtocol instance;

    public static synchronized PenProtocol getInstance() {
        if (instance == null) instance = new PenProtocol();
        return instance;
    }

    /**
     * The last flag of the SDK call has no use in the stand-in.
     */
    public void connectPen(String btname, String mac_address, ProtocolVersion version, short projectCode, String fwVersion, boolean flag) {
        byte[] fw = fwVersion.getBytes();
        byte[] hello = ByteBuffer.allocate(3 + fw.length).put((byte) version.ordinal()).putShort(projectCode).put(fw).array();
        open(btname, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac_address), frame(HELLO, hello));
    }
}
