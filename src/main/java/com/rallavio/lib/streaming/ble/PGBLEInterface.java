/*
 * Implements the pen connection over Bluetooth Low Energy: it resolves the device, bonds it if
 * needed, opens a GATT connection whose events GattCallbackHandler feeds back here, and exchanges
 * packets through one read and one write characteristic of the streaming service. Outgoing data is
 * wrapped in a frame of 0xEF, 0x01, a one-byte length, the payload and a one-byte checksum.
 * Incoming notifications are checked and routed by their flag byte to the OTA listener or the
 * streaming parser. Most pen requests go through HandlerHostMessage, and the handshake flags are
 * reset on connect, failure and disconnect.
 */
package com.rallavio.lib.streaming.ble;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.ota.OnOTAResponseListener;
import com.rallavio.lib.util.PGUtils;

import java.lang.reflect.Method;
import java.util.UUID;

public class PGBLEInterface extends PGPenInterface {

	private static final boolean DEBUG = false;
	private static final String TAG = "PGBLEInterface";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	private static PGBLEInterface instance = null;
	private BluetoothAdapter bluetoothAdapter;
	private String deviceAddress;
	BluetoothGatt gatt = null;
	BluetoothDevice device = null;
	Context context = null;

	/**
	 * Flag bits tested in byte 1 of an incoming packet; the response value 0x30 contains both
	 * other bits, so it has to be tested first.
	 */
	final int PACKET_FLAG_STREAM = 0x10;
	final int PACKET_FLAG_CONTROL = 0x20;
	final int PACKET_FLAG_RESPONSE = 0x30;

	OnOTAResponseListener otaResponseListener = null;

	/**
	 * Written by the GATT callback thread and read by waitForWriteComplete on the sending thread,
	 * hence volatile.
	 */
	volatile boolean writeCompleted = false;

	private BluetoothGattCharacteristic readCharacteristic = null;
	/**
	 * Null until discovery finds it and again after a connection closes; every send checks it
	 * before writing.
	 */
	BluetoothGattCharacteristic writeCharacteristic = null;

	/**
	 * One callback object is reused for every connectGatt call, including the one made by
	 * BondingWaiter.
	 */
	BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

	private void verifyStreamingService() {
		BluetoothGattService streamingService = null;

		// Obtain the streaming service and its write characteristic.
		streamingService = gatt.getService(PGGattAttributes
				.String2UUID(PGGattAttributes.PG_STREAMING_SERVICE_UUID));
		streamingService.getCharacteristic(PGGattAttributes
				.String2UUID(PGGattAttributes.PG_STREAMING_SERVICE_WRITE_UUID));
	}

	/**
	 * Only resets the three handshake flags; the connection objects stay in place.
	 */
	@Override
	public void OnConnectFailed(ConnectFailReason reason) {
		mbGotPenInfo = false;
		mbCTSSent = false;
		mbGotRTS = false;
		return;
	}

	/**
	 * Releases the connection and clears the device, adapter and data listener along with the
	 * handshake flags; it shares the instance lock with penDisconnectReq, so the two never run at
	 * the same time.
	 */
	@Override
	public synchronized void OnDisconnected(ConnectFailReason reason) {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		if (device != null) {
			device = null;
		}

		if (bluetoothAdapter != null) {
			bluetoothAdapter = null;
		}

		mOnPenDataListener = null;

		mbGotPenInfo = false;
		mbCTSSent = false;
		mbGotRTS = false;
	}

	/**
	 * Looks up a characteristic of the streaming service and, when asked, enables notifications
	 * locally and writes ENABLE_NOTIFICATION_VALUE to its client configuration descriptor. It
	 * returns null if the service or characteristic is missing, or if any step throws, such as for
	 * a characteristic without that descriptor.
	 */
	private static BluetoothGattCharacteristic findCharacteristic(
			BluetoothGatt gatt, UUID charUUID, boolean setNotification) {
		BluetoothGattCharacteristic mcharacteristic = null;
		BluetoothGattService mservice = null;
		try {
			mservice = gatt.getService(UUID
					.fromString(PGGattAttributes.PG_STREAMING_SERVICE_UUID));
			if (mservice == null) {
				return mcharacteristic;
			}
			BluetoothGattCharacteristic characteristic = mservice
					.getCharacteristic(charUUID);

			if (characteristic != null) {
				if (setNotification) {
					gatt.setCharacteristicNotification(characteristic, true);
					BluetoothGattDescriptor descriptor = characteristic
							.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}
				mcharacteristic = characteristic;
			}
			return mcharacteristic;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns a readable name for a profile state, or the number itself as text for any other
	 * value.
	 */
	private static String stateToString(int state) {
		switch (state) {
		case BluetoothProfile.STATE_CONNECTED:
			return "Connected";
		case BluetoothProfile.STATE_CONNECTING:
			return "Connecting";

		case BluetoothProfile.STATE_DISCONNECTED:
			return "Disconnected";

		case BluetoothProfile.STATE_DISCONNECTING:
			return "Disconnecting";
		}

		return String.valueOf(state);
	}

	/**
	 * Drops null characteristics, packets that fail checkCRCBLEPacket and packets not starting
	 * with 0xFE. Byte 1 then picks the route: 0x31 matches the response mask and goes to the OTA
	 * listener, 0x21 is a control packet and is dropped, and 0x11 goes to parserStreamingPacket.
	 */
	void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ( characteristic == null )
			return; 
		byte[] packet = characteristic.getValue();

		if (checkCRCBLEPacket(packet) == false)
			return;

		if (packet[0] != (byte) 0xFE)
			return;
		
		// CONTROL PACKET RESPONSE
		if ((packet[1] & PACKET_FLAG_RESPONSE) == PACKET_FLAG_RESPONSE) {
			otaResponseListener.onResponseReceived(packet);
			return;
		}
		
		if ((packet[1] & PACKET_FLAG_CONTROL) == PACKET_FLAG_CONTROL)
			return;

		// STREAM PACKET
		if ((packet[1] & PACKET_FLAG_STREAM) == PACKET_FLAG_STREAM) {
			this.parserStreamingPacket(packet);
		}
	}

	/**
	 * Frames len bytes of buf, writes them, then pauses 13 ms. The checksum is the byte sum of
	 * everything after 0xEF, wrapping modulo 256: for buf {0x05, 0x06} the frame is EF 01 02 05 06
	 * with checksum 01+02+05+06 = 0x0E.
	 */
	private void writePacket(byte[] buf, int len) {
		byte[] mpacketBuf = new byte[len + 4];
		byte flag = (byte) 0xEF;
		// dle
		mpacketBuf[0] = flag;
		// stx
		mpacketBuf[1] = (byte) 0x01;
		// len
		mpacketBuf[2] = (byte) len;

		// The length field is a single byte, so only lengths up to 255 are represented.
		System.arraycopy(buf, 0, mpacketBuf, 3, len);

		// crc
		byte crc = 0;
		for (int i = 1; i < len + 3; i++) {
			crc += mpacketBuf[i];
		}
		mpacketBuf[len + 3] = crc;

		if (writeCharacteristic != null) {
			try {
				writeCharacteristic.setValue(mpacketBuf);
				gatt.writeCharacteristic(writeCharacteristic);
			} catch (Exception ex) {
			}
		}

		try {
			long sleep = 13L;
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Polls writeCompleted about once a millisecond and gives up after 100 checks, roughly 100 ms;
	 * an interrupt is printed and the polling goes on.
	 */
	private boolean waitForWriteComplete() {
        for (int i = 0; writeCompleted == false; ++i)
        {
            try
            {
                if (i == 100)
                {
                    return false;
                }
                Thread.sleep(1);
            }
            catch (InterruptedException localInterruptedException)
            {
                localInterruptedException.printStackTrace();
            }
        }

        return true;
    }
	
	static boolean isBonded(BluetoothDevice device) {
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/**
	 * Runs after service discovery: the read characteristic gets notifications enabled and the
	 * write one does not, and both must be found for a usable connection.
	 */
	final boolean discoverCharacteristics(BluetoothGatt gatt) {
		readCharacteristic = findCharacteristic(gatt,
				UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_READ_UUID),
				true);
		writeCharacteristic = findCharacteristic(
				gatt,
				UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_WRITE_UUID),
				false);
		return readCharacteristic != null && writeCharacteristic != null;
	}

	public PGBLEInterface(Context context) {
		super();
		this.context = context;
		m_Utils = new PGUtils();
	}

	/**
	 * Lazily creates the shared instance; the context passed on later calls is ignored.
	 */
	public static PGBLEInterface GetInstance(Context context) {
		if (instance == null)
			instance = new PGBLEInterface(context);
		return instance;
	}

	/**
	 * Prepends the host packet type 0x10 and the size, then frames the result as writePacket does.
	 * For size 1 and payload 0x22 the frame is EF 01 03 10 01 22 with checksum 0x37, size + 6
	 * bytes in all, followed by a 13 ms pause.
	 */
	public void SendHostCommand(byte[] buf, byte size) {

		byte mBuf[] = new byte[size + 2];

		// host packet type
		mBuf[0] = 0x10;
		mBuf[1] = size;

		for (int i = 0; i < size; ++i) {
			mBuf[i + 2] = buf[i];
		}

		byte[] mpacketBuf = new byte[size + 6];
		byte flag = (byte) 0xEF;
		// dle
		mpacketBuf[0] = flag;
		// stx
		mpacketBuf[1] = (byte) 0x01;
		// len
		mpacketBuf[2] = (byte) (size + 2);

		System.arraycopy(mBuf, 0, mpacketBuf, 3, size + 2);

		// crc
		byte crc = 0;
		for (int i = 1; i < size + 5; i++) {
			crc += mpacketBuf[i];
		}
		mpacketBuf[size + 5] = crc;

		if (writeCharacteristic != null) {
			try {
				writeCharacteristic.setValue(mpacketBuf);
				gatt.writeCharacteristic(writeCharacteristic);
			} catch (Exception ex) {
			}
		}

		try {
			long sleep = 13L;
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Frames an OTA packet, clears writeCompleted, writes it and waits for onCharacteristicWrite
     * to report success. Returns false when there is no write characteristic or no successful
     * write within about 100 ms.
     */
    public boolean SendOTA2BLE(byte[] packet, int packetLen)
    {
        byte[] buf = new byte[packetLen + 4];

        //dle
        buf[0] = (byte) 0xEF;
        //stx
        buf[1] = (byte) 0x01;
        //len
        buf[2] = (byte) packetLen;

        System.arraycopy(packet, 0, buf, 3, packetLen);

        //crc
        byte crc = 0x0;
        for (int i = 1; i < packetLen + 3; i++)
        {
            crc += buf[i];
        }
        buf[packetLen + 3] = crc;

        if (writeCharacteristic != null)
        {
        	writeCompleted = false;
            try
        	{
            	writeCharacteristic.setValue(buf);
            	gatt.writeCharacteristic(writeCharacteristic);
        	} 
        	catch (Exception ex) {}
            if (waitForWriteComplete())
            	return true;
        }
        
        return false;	
    }

	@Override
	public void destroy() {
	}

	/**
	 * Removes any existing bond, pauses 100 ms on the calling thread, then starts a new bond and
	 * confirms pairing; a SecurityException from the confirmation is ignored.
	 */
	public void pairDevice(BluetoothDevice device) {

		unPairDevice(device);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		device.createBond();
		try {
			device.setPairingConfirmation(true);
		} catch (SecurityException e) {
		}
	}

	@Override
	public boolean penBatteryInfoReq() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_BAT_INFO_REQ,
				(byte) 0, (byte) 0);
	}

	@Override
	public void penCancelReq() {
		mbConnReqCancelled = true;
	}

	@Override
	public void penClearMemory() {
		sendUsbCommand((byte) 34, (byte) 0, (byte) 0);
	}

	@Override
	public boolean penConfirmSleepNotification(boolean enable) {
		return false;
	}

	/**
	 * Resets the handshake flags and looks up the device by address. An unbonded device is
	 * reported as bonding, paired, and handed to a BondingWaiter thread that connects once bonding
	 * completes; a bonded one is reported as connecting and connected at once.
	 */
	@Override
	public void penConnectReq(String deviceAddress, OnPenDataListener obj, boolean isPause, int streamType) {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);

		bluetoothAdapter = bluetoothManager.getAdapter();
		this.deviceAddress = deviceAddress;

		mOnPenDataListener = obj;
		mbCTSParamPaused = isPause;

		mbConnReqCancelled = false;
		mbCTSSent = false;
		mbGotPenInfo = false;
		mbGotRTS = false;

		device = bluetoothAdapter.getRemoteDevice(this.deviceAddress);

		if (!isBonded(device)) {
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE,
					new NotifyConnectStateArgs(ConnectState.STATE_BONDING,
							ConnectFailReason.REASON_NONE));
			pairDevice(device);
			(new Thread(new BondingWaiter(this))).start();
		} else {
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE,
					new NotifyConnectStateArgs(ConnectState.STATE_CONNECTING,
							ConnectFailReason.REASON_NONE));
			// autoConnect is false, and the handle is stored so that sends and disconnects can use
			// it.
			gatt = device.connectGatt(context, false, gattCallback);
		}

	}

	@Override
	public synchronized void penDisconnectReq() {
		// Closes the connection but keeps the gatt reference; OnDisconnected is what clears it,
		// along with the device, adapter and listener.
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	@Override
	public boolean penGetConnectionSleepTimeout() {
		return false;
	}

	@Override
	public boolean penGetIdleSleepControl() {
		return false;
	}

	@Override
	public boolean penGetMemoryUsed() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_MEM_INFO_REQ,
				(byte) 0, (byte) 0);
	}

	@Override
	public boolean penGetNoConnectionAlarm() {
		return false;
	}

	@Override
	public boolean penGetSleepNotificationStatus() {
		return false;
	}

	@Override
	public boolean penGetSoundStatus() {
		return HandlerHostMessage(
				HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ, (byte) 0,
				(byte) 0);
	}

	@Override
	public boolean penPauseStream() {
		return HandlerHostMessage(
				HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ, (byte) 0,
				(byte) 0);
	}

	@Override
	public boolean penPenInfoReq() {
		return HandlerHostMessage(
				HostMessageParamId.HOST_PARAMID_PEN_INFO_REQ, (byte) 0,
				(byte) 0);
	}
	
	public boolean penPenOpModeReq(byte type){
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, type, (byte) 0);
	}

	/**
	 * Uses the same flow-control parameter as penPauseStream, with value 1 instead of 0.
	 */
	@Override
	public boolean penResumeStream() {
		return HandlerHostMessage(
				HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ, (byte) 1,
				(byte) 0);
	}

	@Override
	public boolean penSetConnectionSleepTimeout(boolean enable, short timeout) {
		return false;
	}

	@Override
	public boolean penSetHoverMode(byte mode) {
		// Only mode 1 enables hover; every other value sends 0.
		return HandlerHostMessage(
				HostMessageParamId.HOST_PARAMID_HOVER_ENABLE_REQ,
				mode == 1 ? (byte) 1 : (byte) 0,
				(byte) 0);
	}

	@Override
	public boolean penSetIdleSleepControl(boolean enable, short timeout) {
		return false;
	}

	@Override
	public boolean penSetNoConnectionAlarm(boolean enable) {
		return false;
	}

	/**
	 * Accepts only modes 0, 1 and 7, and mode 7 is also recorded in mPenMode. After sending it
	 * waits 300 ms and returns true without checking the send result; any other mode returns false
	 * and sends nothing.
	 */
	@Override
	public boolean penSetOpMode(byte mode) {
		switch (mode) {
		case 0:
		case 1:
			HandlerHostMessage(
					HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mode,
					(byte) 0);
			break;
		case 7:
			HandlerHostMessage(
					HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mode,
					(byte) 0);
			mPenMode = 7;
			break;
		default:
			return false;
		}

		try {
			long sleep = 300L;
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean penSetSleepNotificationControl(boolean enable) {
		return false;
	}

	@Override
	public boolean penSetSoundControl(byte type, boolean enable) {
		return HandlerHostMessage(
				HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ, type,
				enable == true ? (byte) 1 : (byte) 0);
	}

	/**
	 * Frames DataLen bytes of buffer the same way as writePacket but without the pause. It returns
	 * the result of writeCharacteristic, which tells whether the write was started, or false when
	 * there is no write characteristic or the write throws.
	 */
	public boolean send2BluetoothLE(byte[] buffer, int DataLen, int endporint) { 
		boolean transferResults = false;

        byte[] packetBuf = new byte[DataLen + 4];

        // dle
        byte flag = (byte) 0xEF;
        packetBuf[0] = flag;
        // stx
        packetBuf[1] = (byte) 0x01;
        // len
        byte DataLength = (byte) DataLen;
        packetBuf[2] = DataLength;

        System.arraycopy(buffer, 0, packetBuf, 3, DataLen);

        // crc
        byte crc = (byte) 0x0;
        for (int i = 1; i < DataLen + 3; i++) {
            crc += packetBuf[i];
        }

        packetBuf[DataLen + 3] = crc;

        if ( writeCharacteristic != null ) {
        	try {
        		writeCharacteristic.setValue(packetBuf);
        		transferResults = gatt.writeCharacteristic(writeCharacteristic);
        	}
        	catch (Exception ex) {
        		transferResults = false;
        	}
        	
		}
		return transferResults;
	}

	/**
	 * Puts the host header 0x10 and the size in front of the payload and sends size + 2 bytes
	 * through send2BluetoothLE.
	 */
	@Override
    public void sendHostMessage(byte[] buf, byte size )
    {
        byte mBuf[] = new byte[(size + 2)];

        // host packet type
        mBuf[0] = 0x10;
        mBuf[1] = size;

        for ( int i = 0; i < size; ++i )
        {
            mBuf[i + 2] = buf[i];
        }

        send2BluetoothLE(mBuf, size+2, 0);
        
    }

	/**
	 * Sends a four-byte payload: the command, a zero byte, then val1 and val2.
	 */
	public void sendUsbCommand(byte cmd, byte val1, byte val2) {
		byte buf[] = new byte[4];
		int bufLen = 4;
		buf[0] = cmd;
		buf[1] = 0;
		buf[2] = val1;
		buf[3] = val2;

		send2BluetoothLE(buf, bufLen, 0);
	}
	
	/**
	 * Must be set before any response packet arrives, since handleCharacteristic calls the
	 * listener without a null check.
	 */
	public void setOTACommandResponseListener(OnOTAResponseListener listener) {
		otaResponseListener = listener;		
	}
	

	/**
	 * Calls the device's removeBond method by reflection; any failure is ignored.
	 */
	public void unPairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
		}
	}
}
