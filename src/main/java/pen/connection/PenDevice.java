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
    boolean setEnabled(boolean enabled);
    void connect(String mac_address);
    void release();

    // === For PenProtocol ===
    void connect(String btname, String mac_address, PenProtocol.ProtocolVersion version, short project_code, String firmware_version);
    /**
     * Same as connect with a fixed protocol version, project code and firmware string.
     */
    void connectDirect(String btname, String mac_address);
    void setDataCallback(DataCallback observer);
    void setErrorCallback(ErrorCallback observer);
    void removeListener(ErrorCallback observer);
    void setDebugMode(boolean debug);

    // === For the pen's lock ===
    /** The app has seen status 2; the pen is asked for its lock state. */
    void onConnected();
    void setPending(boolean pending);
    void sendPin(String pin);

    // === For Connection Mode ===
    boolean switchMode(boolean is_protocol);

    // === For Protocol ===
    boolean send(byte[] bPacket);
}
