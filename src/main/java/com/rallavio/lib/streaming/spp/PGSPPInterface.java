/*
 * Connects to a pen over classic Bluetooth serial (RFCOMM, using the standard Serial Port Profile
 * UUID) and exchanges framed packets with it. penConnectReq starts ConnectingTask on a new thread.
 * openSocketStream stores the socket's streams, and createConnectedThread starts a reader that
 * feeds every received chunk to parseBTPacket. parseBTPacket reassembles frames in a static buffer
 * shared by all instances and routes each valid frame by the bits of its type byte: to the OTA
 * listener, to UsbCommandParsor or to parserStreamingPacket. Outgoing commands are wrapped in 0xef
 * frames with an additive checksum, mostly through the inherited HandlerHostMessage. A broadcast
 * receiver for adapter, ACL and bond events is registered in the constructor and unregistered in
 * destroy.
 */
package com.rallavio.lib.streaming.spp;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.ota.OnOTAResponseListener;
import com.rallavio.lib.util.PGUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class PGSPPInterface extends PGPenInterface{
	
	private final static String TAG = "PGSPPInterface";
	private final static boolean D = false;

	
	/**
	 * Standard Serial Port Profile UUID, kept package-private so the connecting code can open the
	 * RFCOMM socket with it.
	 */
	static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	

	
	private ConnectedThread mConnectedThread;
	/**
	 * Loop flag of the read thread; run sets it, and stopThread or a read IOException clears it.
	 */
	private boolean mbConnectedThreadRun;
	BluetoothAdapter mBluetoothAdapter;
	Handler mHandler;
	BluetoothDevice mConnectDev = null;
	BluetoothSocket mConnectSocket = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null; 
	
	/**
	 * Capacity of the reassembly buffer and the largest chunk parseBTPacket accepts in one call.
	 */
	private final static int M_DATA_MAX = 1024;  

	/**
	 * The receive buffer and its counters are static, so every instance shares them. They are
	 * changed only by parseBTPacket on the read thread.
	 */
	private static byte m_data[] = new byte[M_DATA_MAX];
	/**
	 * m_datasize counts the pending bytes at the front of m_data. m_rtytimeout counts consecutive
	 * parse calls that end with bytes still pending.
	 */
	private static int m_datasize = 0, m_rtytimeout = 0;
	private final static int M_RTYTIMEOUT_MAX = 20;

	/**
	 * Milliseconds slept after each Send2BT or Send2ReliableBluetoothLE write.
	 */
	private byte m_BleInterval = 13;
    private static final int FORWARD1_CHECKSUM1_TYPE1_LENGTH1 = 4;
    	
	/**
	 * An all-zero address marks "no target"; OnDisconnected restores it.
	 */
	String mTargetBtAddress = "00:00:00:00:00:00";
	
	private static PGSPPInterface mInstance = null;

	Context m_Context = null;
	
	public static final byte UMT_NONT  = 0;

	/**
	 * These mask values match the literal bit tests in parseBTPacket; 0x30 covers both the 0x10
	 * and 0x20 bits.
	 */
	final int BT_STREAMING_MASK = 0x10;
	public static final byte UMT_STREAMING  = 1;
	final int BT_USB_COMMAND_MASK = 0x20;	
	public static final byte UMT_USB_COMMAND = 2;	
	final int BT_OTA_MASK = 0x30;	
	public static final byte UMT_FIRMWARE_UPGRADE = 3;	
	public static final byte UMT_DUT_TEST = 4;
	public static final byte UMT_DEBUG = 5;
	
	private OnOTAResponseListener mOnOTACommandResponseListener = null;
	
	/**
	 * The receiver is registered here, so each instance needs a matching destroy to unregister it.
	 */
	public PGSPPInterface(Context context)	{
		this.m_Context = context;
		m_Utils = new PGUtils();
    	if(mBluetoothAdapter == null)
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The no-argument Handler binds to the calling thread's Looper, so the constructor must
		// run on a thread that has one.
		mHandler = new Handler();
		// An ACL disconnect ends the link (BluetoothStateReceiver).
		addFilter();
		m_Context.registerReceiver(mBroadCastReceiver, mFilter);
	}
	
	/**
	 * Not synchronized. The context of the call that creates the instance is kept; after destroy()
	 * the next call creates a new instance with its own context.
	 */
	public static PGSPPInterface GetInstance(Context context) {
		if(mInstance == null) {
			mInstance = new PGSPPInterface(context);
		}
		return mInstance;
	}
	
	public void setOTACommandResponseListener(OnOTAResponseListener listener)
	{
		this.mOnOTACommandResponseListener = listener;
	}
	
	/**
	 * Byte 1 picks the action: only the value 3 is forwarded to the OTA listener and every other
	 * value is ignored. The listener must already be set, or the call throws NullPointerException.
	 */
	private void UsbCommandParsor(byte[] data)
	{
		switch(data[1])	{

		case 3:
			mOnOTACommandResponseListener.onResponseReceived(data);
			break;
		}
	}
	
	final short EVENT_PEN_DOWN = (short) 0x0005;
	final short EVENT_PEN_UP = (short) 0x0006;
	
	private IntentFilter mFilter;
	BroadcastReceiver mBroadCastReceiver = new BluetoothStateReceiver(this);
	
	private void addFilter() {
		// Register for broadcasts on BluetoothAdapter state change
	    mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	    mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	    mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);	
	    
	}
	
	/**
	 * Closing the socket makes a blocked read on the reader thread throw, so that thread leaves
	 * its loop and reports the disconnect.
	 */
	private void closeSocket() {
    	try {
	    	if(mConnectSocket != null) {
				mConnectSocket.close();
	        }	
	       	mConnectSocket = null;			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * cancel on the old reader closes whatever socket mConnectSocket holds at that moment, so a
	 * socket stored before this call is closed too if a reader already exists.
	 */
	final synchronized void createConnectedThread()
	{
		if( this.mConnectedThread != null)
		{
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}

		this.mConnectedThread = new ConnectedThread();
		this.mConnectedThread.setPriority(Thread.MAX_PRIORITY);      	            	
		this.mConnectedThread.start();
	}	

	private class ConnectedThread extends Thread {		
		
		private ConnectedThread() {
		}
	
		public void cancel () {
			stopThread();
		}

		/**
		 * Once the loop ends, whether from stopThread closing the socket or from any other
		 * IOException, STATE_DISCONNECTED with REASON_SOCKET_ERROR is reported.
		 */
		@Override
		public void run() {
	  		 // Matches M_DATA_MAX, so the size guard in parseBTPacket never drops a full read.
	  		 int buffer_size = 1024;
	  		 byte[] buffer = new byte[buffer_size];
	  		 int bytes = 0;
	  		 mbConnectedThreadRun = true;

	 		LOG.d(TAG, "SPP:CONNECT:READ THREAD - Running");
	  		 
	  		 while(mbConnectedThreadRun ) 
	  		 {

	  			 try
	  			 {  
					// read blocks until bytes arrive; only positive counts are parsed, so a -1
					// return is not treated as an exit.
					bytes = mInputStream.read(buffer);
				
					if(bytes > 0) {
						parseBTPacket(buffer, bytes);
					}
					}
				catch (IOException e ) 
	  			 { 
				   	 LOG.e(TAG, "SPP:CONNECT:READ THREAD - EXIT BY EXCEPTION " + e.getMessage() + " nExceptionCount:0" );
				   	 e.printStackTrace();				   				   	
				   	 mbConnectedThreadRun = false;
	  			 }
	  		 }
	  		NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE, new NotifyConnectStateArgs(ConnectState.STATE_DISCONNECTED, ConnectFailReason.REASON_SOCKET_ERROR));   
	  		LOG.d(TAG, "SPP:CONNECT:THREAD - EXITED");
	  		LOG.d(TAG,"SPP:CONNECT:THREAD - ------------------------------------------");

		}
		
		/**
		 * Clears the flag first, so the IOException raised by closing the socket ends the loop
		 * instead of being retried.
		 */
		public void stopThread()
		{
     	 	mbConnectedThreadRun = false;
		  	try
		  	{
		  		if(mConnectSocket != null)
		  		{
		  			mConnectSocket.close();
		  			mConnectSocket = null;
		  		}
		  	} catch (IOException e)	{
		  		e.printStackTrace();
		  	}
		}
		
		public void write(byte[] buffer) 
		{
	  		try 
	        {
	        	
	        	mOutputStream.write(buffer);
	        }catch (IOException e ) {
	        }
		}
	}
	
	   /**
	    * A frame is 0xfe, a type byte, a length byte L, L payload bytes and one check byte: L+4
	    * bytes in total. pktsPos stays 0, so each pass works on the front of the buffer. It cuts
	    * out a complete frame, drops one stray byte, or stops at an incomplete frame to wait for
	    * more data.
	    */
	   private void parseBTPacket(byte[] parseBuf, int size)  {
			 boolean gotPacket = false;
			 int maxPktSize = 0, pktsPos = 0;	
			 if (size < 0 || size > M_DATA_MAX) {
				 return;
			 }
			 // On overflow all pending bytes are discarded before appending. For example, 1000
			 // pending bytes plus 100 new ones leaves only the 100 new ones.
			 if (m_datasize + size > M_DATA_MAX) {
				 m_rtytimeout = 0;
				 m_datasize = 0;
				 Arrays.fill(m_data, 0, M_DATA_MAX, (byte) 0);
			 }
			 System.arraycopy(parseBuf, 0, m_data, m_datasize, size);
			 m_datasize += size;
			 
				while (pktsPos < m_datasize) {
					gotPacket = false;
					maxPktSize = 0;
						// A byte that does not begin a frame with a valid CRC is removed from the
						// buffer; an incomplete frame is kept for later reads.
						if (m_data[pktsPos] == (byte) 0xfe && pktsPos + 2 < m_datasize) {
							// Masking makes the length 0..255 instead of a negative signed byte.
							int pktLen = m_data[pktsPos + 2] & 0xff;
							// For example, with L=5 the frame needs 9 buffered bytes starting at
							// pktsPos.
							if (m_datasize >= pktsPos + 2 + pktLen
									+ 2) {
								if (checkCRCBLEPacket(m_data, pktsPos)) {
									maxPktSize = pktLen + 4;
									byte[] tmpBuffer = new byte[maxPktSize];
									System.arraycopy(m_data, pktsPos, tmpBuffer, 0,
											maxPktSize);

									// The OTA test comes first because 0x30 also satisfies the
									// 0x20 and 0x10 tests. With this order, a type of 0x35 goes to
									// OTA, 0x25 to UsbCommandParsor and 0x15 to streaming.
									if((tmpBuffer[1] & 0x30) == 0x30)
									{
										mOnOTACommandResponseListener.onResponseReceived(tmpBuffer);
									}
									else if ((tmpBuffer[1] & 0x20) == 0x20)
									{
										UsbCommandParsor(tmpBuffer);
									}
									else if((tmpBuffer[1] & 0x10) == 0x10)
									{
										parserStreamingPacket(tmpBuffer);
									}
									gotPacket = true;
								}
							}
						}

					// Shifts the bytes after the frame to the front and zeroes the freed tail, so
					// unused slots stay zero.
					if (gotPacket) {
						m_datasize -= maxPktSize;
						System.arraycopy(m_data, pktsPos + maxPktSize, m_data,
								pktsPos, m_datasize - pktsPos);
						Arrays.fill(m_data, m_datasize, m_datasize
								+ maxPktSize, (byte) 0);
					}

					else if (m_data[pktsPos] == (byte) 0xfe && (pktsPos + 2 >= m_datasize
							|| m_datasize < pktsPos + (m_data[pktsPos + 2] & 0xff) + 4)) {
						break;
					}
					else {
						// Drops one byte from the front and zeroes the slot freed at the end.
						m_datasize--;
						System.arraycopy(m_data, pktsPos + 1, m_data, pktsPos, m_datasize - pktsPos);
						m_data[m_datasize] = 0;
					}
				}

				// Bytes still pending after the 21st consecutive call (counter above 20) are
				// thrown away, so a frame that never completes cannot block parsing forever.
				if(m_datasize > 0) {
					m_rtytimeout++;
					if(m_rtytimeout > M_RTYTIMEOUT_MAX){
						m_rtytimeout = 0;		
						m_datasize = 0;			
						Arrays.fill(m_data, 0, M_DATA_MAX, (byte) 0);
					}
				}
				else
					m_rtytimeout = 0;					
		   }
	
	/**
	 * Set only by SendOTA2BLE after a write succeeds.
	 */
	private boolean m_WriteSync = false;
	/**
	 * Polls the flag every 1 ms for at most 100 checks. It returns true as soon as the flag is set
	 * and false after roughly 100 ms.
	 */
	private boolean waitWriteComplete() {
		int nLoop = 0;

		while (m_WriteSync == false) {
			if (nLoop++ == 100) return false;
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return true;
	}	
	
	
	/**
	 * Builds 0xef, 0, size, the payload, then the low byte of the sum of bytes 1..size+2. For
	 * payload {1,2} the frame is ef 00 02 01 02 05. Only the low 8 bits of size fit in byte 2.
	 * Write errors are ignored.
	 */
	void Send2BT(byte[] buff, int size) {
		int nCheckSum = 0;

		byte[] pSend = new byte[size + 4];
		pSend[0] = (byte) 0xef;
		pSend[1] = 0;
		pSend[2] = (byte) size;

		System.arraycopy(buff, 0, pSend, 3, size);

		for (int i = 1; i < size + 3; i++) {
			nCheckSum += pSend[i];
		}

		pSend[size + 3] = (byte) nCheckSum;

		if (mOutputStream != null) {
			try {
				mOutputStream.write(pSend);
			} catch (Exception e) {
			}
		}

		try {
			Thread.sleep(m_BleInterval);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same frame as Send2BT, except byte 1 is 1.
	 */
	void Send2ReliableBluetoothLE(byte[] buff, int size) {
		int nCheckSum = 0;

		byte[] pSend = new byte[size + 4];
		pSend[0] = (byte) 0xef;
		pSend[1] = 1;
		pSend[2] = (byte) size;

		System.arraycopy(buff, 0, pSend, 3, size);

		for (int i = 1; i < size + 3; i++) {
			nCheckSum += pSend[i];
		}

		pSend[size + 3] = (byte) nCheckSum;

		if (mOutputStream != null) {
			try {
				mOutputStream.write(pSend);
			} catch (Exception e) {
			}
		}

		try {
			Thread.sleep(m_BleInterval);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
	
    /**
     * Prefixes 0x10 and the size, then sends through Send2ReliableBluetoothLE. size is a signed
     * byte, so values of 128 or more become negative and the array allocation throws
     * NegativeArraySizeException.
     */
    public void SendHostCommand( byte[] buff, byte size )
    {
		byte[] pSend = new byte[size+2];
		pSend[0] = (byte) 0x10;
		pSend[1] = size;
		
		int i=0;
		while(i<size)
		{
			pSend[2+i] = buff[i];
			i++;
		}
		
    	Send2ReliableBluetoothLE(pSend, size+2);
    }
    
	@Override
	public void sendHostMessage(byte[] data, byte nSize) {
		byte[] pSend = new byte[nSize+2];
		pSend[0] = (byte) 0x10;
		pSend[1] = nSize;
		
		for(int i=0; i<nSize; i++)
		{
			pSend[2+i] = data[i];
		}
		
		send2BluetoothLE(pSend, nSize+2, 0);
	}

	@Override
	public PGPenInterface.DevMessageParamId GetSctCommand(byte fnum) {
		try
		{
			return DevMessageParamId.values()[fnum];
		} catch (Exception e) {
			return DevMessageParamId.RHC_DEV_UNKNOWN;
		}
	}
	
	/**
	 * Uses the same frame layout as Send2ReliableBluetoothLE without its sleep. The result reports
	 * only whether the write returned without an exception.
	 */
	public boolean SendOTA2BLE( byte[] buff, int size)
	{
		int nCheckSum = 0;

		byte[] pSend = new byte[size + 4];
		pSend[0] = (byte) 0xef;
		pSend[1] = 1;
		pSend[2] = (byte) size;

		System.arraycopy(buff, 0, pSend, 3, size);

		for (int i = 1; i < size + 3; i++) {
			nCheckSum += pSend[i];
		}

		pSend[size + 3] = (byte) nCheckSum;

		// Cleared before the write and set right after it succeeds, so a failed or skipped write
		// leaves waitWriteComplete to time out.
		this.m_WriteSync = false;

		if (mOutputStream != null) {
			try {
				mOutputStream.write(pSend);
				this.m_WriteSync = true;
			} catch (Exception e) {
			}
		}

		if( this.waitWriteComplete())
			return true;
		else
			return false;
	}

    /**
     * Sends the 4-byte body type, 0, id, info inside a standard 0xef frame.
     */
    public void sendUsbCommand( byte type, byte id, byte info )
    {
		byte[] pSend = new byte[4];
		pSend[0] = type;
		pSend[1] = 0;
		pSend[2] = id;
		pSend[3] = info;
		
   		send2BluetoothLE(pSend, 4, 0);
    }

	@Override
	public void penConnectReq(String address, OnPenDataListener listener, boolean useIDLECMD, int nMaxRetry) {
		if(mBluetoothAdapter == null )
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		this.mTargetBtAddress = address;
		this.mOnPenDataListener = listener;
		
		mbGotPenInfo = false;	
	    mbCTSSent = false;
	    mbGotRTS = false;
		this.mbCTSParamPaused = useIDLECMD;
	    mbConnReqCancelled = false;

	    mMaxRetry = nMaxRetry;
	    
	    new Thread(mConnectingRunnable).start();
	}
	
	
	@Override
	public void penDisconnectReq() {
		
		closeSocket();

	}
	
	@Override
	public synchronized void OnDisconnected(ConnectFailReason failReason) {
		LOG.e(TAG, "SPP:PROTOCOL:    | <----------onDisc |                   |  ");
		LOG.e(TAG,"SPP:CONNECT:STATE ------------------------------------------");
		LOG.e(TAG, "SPP:CONNECT:STATE - onDisconnected, Reasone: "+failReason);
		LOG.e(TAG,"SPP:CONNECT:STATE ------------------------------------------");
		LOG.d(TAG, "SPP:CONNECT:DISC - close connectDevice");
		if(mConnectDev != null) {
			mConnectDev = null;
		}
		mInputStream = null;
		mOutputStream = null;
		if(mBluetoothAdapter != null) {
			// Cleared here; penConnectReq and IsBonded fetch the default adapter again when they
			// need it.
			mBluetoothAdapter = null;
		}
		mTargetBtAddress = "00:00:00:00:00:00";

		mOnPenDataListener = null;
		
		mConnectedThread = null;
		
		mbGotPenInfo = false;	
	    mbCTSSent = false;
	    mbGotRTS = false;
	}
	
	public synchronized void OnBonding(ConnectFailReason failReason)
	{
		NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE, new NotifyConnectStateArgs(ConnectState.STATE_BONDING, failReason));   
	}
	


	/**
	 * Matches by substring, so a passed string that contains a bonded device's address counts as
	 * bonded.
	 */
	public boolean IsBonded(String address) {
		if(mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();          

		// Loop through paired devices
		boolean isGet = false;
		if (bondedDevices.size() > 0){
			for (BluetoothDevice devNext : bondedDevices) {            
				if(address.contains(devNext.getAddress())){
					isGet = true;
					break;
				}
			}
		}
		return isGet;
	}
	
	
	/**
	 * removeBond is not public API, so it is called by reflection; any failure is ignored.
	 */
	public void unPairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Drops any existing bond, waits 100 ms, then starts bonding. setPairingConfirmation needs a
	 * privileged permission, so its SecurityException is swallowed.
	 */
	public void pairDevice(BluetoothDevice device) {
		unPairDevice(device);
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		device.createBond();
		try {
			device.setPairingConfirmation(true);
		} catch (SecurityException e) {
		}
	}


	
	  /**
	   * Stores both streams even when one is missing, so the fields reflect this socket either
	   * way. Returns false if either stream could not be obtained.
	   */
	  boolean openSocketStream(BluetoothSocket socket) {
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		
		try {
			tmpIn = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			
		}
		
		mInputStream = tmpIn;
		mOutputStream = tmpOut;
		
		if (tmpIn == null || tmpOut == null) {
			return false;
		}
		return true;
	}
	 
	/**
	 * One ConnectingTask instance is reused for every connect request.
	 */
	private Runnable mConnectingRunnable = new ConnectingTask(this);
	boolean mbBondRunnableExit = false;
	/**
	 * Copied from penConnectReq's nMaxRetry on each request.
	 */
	int mMaxRetry = 1;
	
	
	protected void OnConnected()
	{
	
		if(mOnPenDataListener != null)
		{
			mOnPenDataListener.onConnectState(ConnectState.STATE_CONNECTED, ConnectFailReason.REASON_NONE);
		}

	}
	
	@Override
	protected void OnConnectFailed(ConnectFailReason failreason) {
		mbGotPenInfo = false;		
		mbGotRTS = false;
	    mbCTSSent = false;
	}

	@Override
	public void penCancelReq() {
		mbConnReqCancelled = true;
		closeSocket();
	}

    
	/**
	 * Same frame as Send2ReliableBluetoothLE with no sleep afterwards. port is not used, and the
	 * result is false whether or not the write succeeded.
	 */
	public boolean send2BluetoothLE( byte[] buff, int size, int port)
    {
    	int nCheckSum = 0;
    	
		byte []pSend = new byte [size+4];
		pSend[0] = (byte)0xef;
		pSend[1] = 1;
		pSend[2] = (byte)size;
		
		System.arraycopy(buff, 0, pSend, 3, size);
		
		for(int i=1; i<size+3; i++) {
			nCheckSum+=pSend[i];
			}
					
		pSend[size+3] = (byte)nCheckSum;
						
		if (mOutputStream != null) {
			try {
				mOutputStream.write(pSend);
            } catch (Exception e) {
            }
        }

		return false;
	}

	@Override
	public boolean penGetMemoryUsed() {
		// Host queries pass the parameter id plus two zero argument bytes to the inherited
		// HandlerHostMessage.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_MEM_INFO_REQ, (byte) 0, (byte) 0);
	}


	@Override
	public boolean penPenInfoReq() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_PEN_INFO_REQ, (byte) 0, (byte) 0);
	}


	@Override
	public boolean penBatteryInfoReq() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_BAT_INFO_REQ, (byte) 0, (byte) 0);
	}


	@Override
	public void penClearMemory() {

		HandlerHostMessage(HostMessageParamId.HOST_PARAMID_ERASE_MEM_REQ, (byte) 0, (byte) 0);
	}

	@Override
	public boolean penGetNoConnectionAlarm() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ, (byte) 0, (byte) 0);
	}

	@Override
	public boolean penSetNoConnectionAlarm(boolean onOrOff) {
		// 0x11 sets the option on and 0x10 sets it off.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ, onOrOff?(byte)0x11:(byte)0x10, (byte) 0);
	}
	

	@Override
	public boolean penGetIdleSleepControl() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ, (byte) 0, (byte) 0);
	}

	@Override
	public boolean penSetIdleSleepControl(boolean onOrOff, short timeout) {
		// The cast keeps only the low 8 bits of the timeout; for example 300 becomes 44.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ, onOrOff?(byte)0x11:(byte)0x10, (byte)timeout);
	}

	@Override
	public boolean penSetConnectionSleepTimeout(boolean onOrOff, short timeout) {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ, onOrOff?(byte)0x11:(byte)0x10, (byte)timeout);
	}

	@Override
	public boolean penGetConnectionSleepTimeout() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ, (byte) 0, (byte) 0);
	}

	@Override
	public boolean penSetSoundControl(byte type, boolean onOrOff) {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ, type, onOrOff?(byte)0x1:(byte)0x0);
	}

	@Override
	public boolean penGetSoundStatus() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ, (byte) 0, (byte) 0);
	}

	@Override
	public boolean penSetHoverMode(byte onOrOff) {
		// Only the value 1 turns hover on; any other value sends 0.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_HOVER_ENABLE_REQ, onOrOff==1?(byte)0x1:(byte)0x0, (byte) 0);

	}

	@Override
	public boolean penSetOpMode(byte mode) {
		
		switch(mode)
		{
		case 0:
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mode, (byte) 0);
			mbRestSeq = true;
			bACK = true;

			break;
		case 1:
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mode, (byte) 0);
			break;
		case 7:
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mode, (byte) 0);

			// Mode 7 is recorded in the static mPenMode shared through PGPenInterface.
			PGPenInterface.mPenMode = 7;
			break;
		default:
			return false;
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return true; 
	}


	@Override
	public boolean penGetSleepNotificationStatus() {
		// The first argument selects the operation: 2 queries, 1 sets the control, 0 confirms a
		// pending notification.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ, (byte)0x2, (byte) 0);
	}

	@Override
	public boolean penSetSleepNotificationControl(boolean onOrOff) {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ, (byte)0x1, onOrOff?(byte)0x1:(byte)0x0);
	}

	@Override
	public boolean penConfirmSleepNotification(boolean accept) {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ, (byte)0x0, accept?(byte)0x1:(byte)0x0);
	}

	@Override
	public boolean penPauseStream() {
		// Flow control argument 0 pauses streaming and 1 resumes it.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ, (byte)0x0, (byte) 0);
	}

	@Override
	public boolean penResumeStream() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ, (byte)0x1, (byte) 0);
	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();
	}

	@Override
	public void destroy() {
 		penCancelReq();
		try {
			m_Context.unregisterReceiver(mBroadCastReceiver);
		} catch (IllegalArgumentException e) {
		}
		// the receiver is gone: the next GetInstance builds and registers a fresh one
		if (mInstance == this)
			mInstance = null;
	}

}
