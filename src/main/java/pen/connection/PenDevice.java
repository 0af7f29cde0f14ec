package pen.connection;

import callback.DataCallback;
import callback.ErrorCallback;
import transport.PenProtocol;

/**
 * Implemented by PenFactory, which forwards each call to its current transport.
 */
public interface PenDevice
{
    // === For Bluetooth ===
    void startScan();
    void setEnabled(boolean enabled);
    void connect(String mac_address);
    void disconnect();

    // === For PenProtocol ===
    void connectPen(String btname, String mac_address, PenProtocol.ProtocolVersion version, short project_code, String firmware_version);
    /**
     * Same as connectPen with a fixed protocol version, project code and firmware string.
     */
    void connectDefault(String btname, String mac_address);
    void addPen(DataCallback observer);
    void removeListener(ErrorCallback observer);

    // === For Connection Mode ===
    boolean switchMode(boolean is_protocol);

    // === For Protocol ===
    boolean send(byte[] bPacket);
}
