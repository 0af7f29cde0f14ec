package pen.connection;

import callback.DataCallback;

/**
 * プロトコルバージョンにあわせて、接続・切断などをおこなう
 */
public interface Transport
{
    // === For Bluetooth ===
    void startScan();
    void setEnabled(boolean enabled);
    void connect(String mac_address);
    void disconnect();
    boolean send(byte[] bPacket);

    // === For Protocol ===
    int getState();
    DataCallback getPen();
}
