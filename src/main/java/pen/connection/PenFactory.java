/*
 * Singleton facade that implements PenDevice by forwarding scan, connect, send and pen-lock calls
 * to one current Transport, which starts as SppTransport. switchMode swaps that Transport between
 * the SppTransport and PenProtocol singletons, but only while the current one reports state 1.
 * Data and error callbacks bypass the current Transport and go straight to the singletons, so
 * registrations survive a mode switch. Callers obtain it through getInstance, since the
 * constructor is private.
 */
package pen.connection;

import callback.DataCallback;
import callback.ErrorCallback;
import log.Logger;
import sync.SyncLock;
import transport.PenManager;
import transport.PenProtocol;
import transport.SppTransport;

/**
 * 接続モードに応じたトランスポートへ処理を委譲する
 */
public class PenFactory implements PenDevice
{
    public enum ConnectionMode
    {
        SPP_MODE,
        LE_MODE,
        USB_MODE,
        OFFLINE_TO_ONLINE_MODE
    }

    private ConnectionMode mode;
    private Transport transport;

    private static PenFactory instance;
    private static SyncLock lock;

    /**
     * Creates the instance and the static lock lazily under the class monitor, so concurrent first
     * calls share one object.
     */
    public static synchronized PenFactory getInstance()
    {
        if (null == instance) instance = new PenFactory();
        if (lock == null) lock = new SyncLock();
        return instance;
    }

    /**
     * コンストラクタ
     */
    private PenFactory()
    {
        this.transport = null;
        this.mode = ConnectionMode.SPP_MODE;
        // Starts in SPP mode, so every forwarding method reaches SppTransport until switchMode
        // succeeds.
        this.transport = SppTransport.getInstance();
    }

    // === For Bluetooth ===
    @Override
    public void startScan()
    {
        transport.startScan();
    }

    @Override
    public boolean setEnabled(boolean enabled_flag)
    {
        return transport.setEnabled(enabled_flag);
    }

    @Override
    public void connect(String mac_address)
    {
        transport.connect(mac_address);
    }

    @Override
    public void release()
    {
        Logger.d("[BTCtrl] disconnect all pen");
        // Only the currently selected transport is disconnected; the other singleton is not
        // touched.
        transport.disconnect();
    }

    @Override
    public boolean send(byte[] bPacket)
    {
        return transport.send(bPacket);
    }

    // === For Protocol ===
    @Override
    public void connect(String bttag, String mac_address, PenProtocol.ProtocolVersion version, short projectCode, String fwVersion)
    {
        // In SPP mode only the name is used, so version, project code and firmware are dropped;
        // connectDirect("PEN", mac), for example, ends as connectByName("PEN").
        if (transport instanceof SppTransport)
        {
            SppTransport stp = (SppTransport)transport;
            stp.connectByName(bttag);
        } else
        {
            // This cast holds because switchMode assigns only SppTransport or PenProtocol.
            PenProtocol ptp = (PenProtocol)transport;
            ptp.connectPen(bttag, mac_address, version, projectCode, fwVersion, true);
        }
    }

    @Override
    public void connectDirect(String bttag, String mac_address)
    {
        this.connect(bttag, mac_address, PenProtocol.ProtocolVersion.VER_2, (short) 4353, "2.12");
    }

    @Override
    public void setDataCallback(DataCallback observer)
    {
        // The observer is added to all three singletons whatever the mode, so it keeps receiving
        // data after switchMode.
        PenProtocol.getInstance().addPen(observer);
        SppTransport.getInstance().addPen(observer);
        PenManager.getInstance().addPen(observer);
    }

    @Override
    public void removeListener(ErrorCallback observer)
    {
        // Removes the dot observer from the same three singletons that setDataCallback reaches.
        PenProtocol.getInstance().removeListener(observer);
        SppTransport.getInstance().removeListener(observer);
        PenManager.getInstance().removeListener(observer);
    }

    @Override
    public void setErrorCallback(ErrorCallback observer)
    {
        // Unlike the data callback, PenManager gets no error callback here.
        PenProtocol.getInstance().setErrorCallback(observer);
        SppTransport.getInstance().setErrorCallback(observer);
    }

    @Override
    public void setDebugMode(boolean debug)
    {
        Logger.debug = debug;
    }

    @Override
    public void onConnected()
    {
        transport.onConnected();
    }

    @Override
    public void setPending(boolean pending)
    {
        transport.setPending(pending);
    }

    @Override
    public void sendPin(String pin)
    {
        transport.sendPin(pin);
    }

    // === For Connection Mode ===
    @Override
    public boolean switchMode(boolean is_protocol)
    {
        // The switch is refused unless the current transport reports state 1, which is also what
        // PenRegistry.getState gives for an unknown tag.
        if (transport != null && transport.getState() != 1)
            return false;

        if (is_protocol) {
            transport = PenProtocol.getInstance();
        } else {
            transport = SppTransport.getInstance();
        }

        return true;
    }
}
