/*
 * Per-connection operations that PenFactory forwards to and PenRegistry queries by tag; state 1 is
 * the value switchMode requires before swapping.
 */
package pen.connection;

import callback.DataCallback;

/**
 * プロトコルバージョンにあわせて、接続・切断などをおこなう
 */
public interface Transport
{
    // === For Bluetooth ===
    void startScan();
    boolean setEnabled(boolean enabled);
    void connect(String mac_address);
    void disconnect();
    boolean send(byte[] bPacket);

    // === For Protocol ===
    int getState();
    DataCallback getPen();
    void onConnected();
    void setPending(boolean pending);
    void sendPin(String pin);
}
