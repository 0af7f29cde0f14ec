/*
 * Drives a digital pen over the two Bluetooth HID channels: output commands go out on the control
 * socket and input reports arrive on the interrupt socket. penConnectReq records the device and
 * listener and starts HidConnectTask, setupConnection opens both sockets, and onConnected starts
 * the receive thread that runs run(). Each read is split by parseInputData into reports, which
 * HidHandleMessage decodes. Position items go through patPhysical2Logical into the public page and
 * logical-coordinate fields before reaching the listener. A static expected sequence number, reset
 * by the pen's RTS reports and advanced per accepted item, decides which items are forwarded and
 * whether ACK or NACK is sent.
 */
package com.rallavio.lib.streaming.hid;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;
import app.pen.PenInfo.PenModel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;

import com.rallavio.lib.data.pen.PenSerial;
import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * The instance itself is the Runnable handed to a new Thread in onConnected, so run() executes on
 * that thread while the command and connect methods are called from others.
 */
public class PGHIDManager extends PGPenInterface implements Runnable
{
    private final static String LOG_TAG_PG_HID = "PGHidManager";

    /**
     * Looked up once, when the class loads. It is null when BluetoothSocket has no declared
     * constructor with exactly this seven-argument signature, and in that case both socket factory
     * methods throw NoSuchMethodException.
     */
    private static final Constructor<?> btSocketConstructor;
    /**
     * Report ids read from the byte after the 0xA1/0xB1 header. These seven values are exactly the
     * keys of getSupportedReportCodes, so parseInputData dispatches no other id.
     */
    private static final byte REPORT_DEVICE_STATUS = 0x05;
    private static final byte REPORT_DEVICE_EVENT = 0x09;
    private static final byte REPORT_MULTI = 0x0B;
    private static final byte REPORT_MULTI_ALT = 0x0C;
    private static final byte REPORT_SINGLE_POS = 0x0E;
    private static final byte REPORT_NO_POS = 0x0F;
    private static final byte REPORT_CMD_RTS = 0x0D;

    /**
     * Type byte placed after the command prefix in the CTS and startup-ack commands.
     */
    private static final byte CTS_REPORT_TYPE = 0x01;
    /**
     * Leading byte of reports written through usbWriteReport for TDN_101 and PGD_601. The ADP_601
     * Bluetooth commands instead start with the two bytes 0x52 0x14.
     */
    private static final byte SEQ_REPORT_TDN_101 = 0x14;
    private static final byte SEQ_REPORT_ADP_601 = 0x13;

    /**
     * Compared against the first payload byte of a REPORT_DEVICE_STATUS report. EVENT_STARTED and
     * EVENT_CODE_ONE share the value 1, and of these cases only EVENT_BATTERY_LEVEL does more than
     * log.
     */
    private static final byte EVENT_NONE = 0;
    private static final byte EVENT_STARTED = 1;
    private static final byte EVENT_CODE_ONE = 1;
    private static final byte EVENT_CTS = 5;
    private static final byte EVENT_DISCONNECT = 6;
    private static final byte EVENT_BATTERY = 7;
    private static final byte EVENT_BATTERY_LEVEL = 0x0F;
    private static final byte EVENT_MEMORY_FILL = 0x10;
    private static final byte EVENT_ERASE_MEMORY = 0x11;
    private static final byte EVENT_OP_MODE = 0x12;

    static {
        // The parameter list must match the hidden constructor exactly, and the argument arrays
        // built in createLCAPSocket and createInsecureLCAPSocket follow the same order.
        btSocketConstructor = findConstructor(BluetoothSocket.class, new Class<?>[] {
                int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class });
    }

    /**
     * Expected sequence number of the next position or no-position item. It is static, so every
     * instance shares it. RTS packet 0 sets it, each accepted item advances it, and being a byte
     * it wraps after 256 increments.
     */
    private static byte seqNum = 0;
    /**
     * Result of the most recent sequence comparison. Each position or no-position item overwrites
     * it before deciding whether to forward the event.
     */
    private static boolean seqMismatch = false;
    /**
     * When true, mismatched items are still forwarded and sendSeqAck always sends the positive
     * code, whatever ack value it is given.
     */
    private static boolean ignoreSeqMismatch = false;
    /**
     * Counts down once per pen-info request made while handling RTS packet 0. initialize resets it
     * to MAX_READ_RETRIES.
     */
    private static int retryCount = 10;
    /**
     * Used both as the limit of consecutive failed reads in run and as the starting value of
     * retryCount.
     */
    static final int MAX_READ_RETRIES = 10;

    /**
     * Set once onNewSession has been reported for the current connection. Position handlers report
     * a session first while it is false, and pen down/up events are forwarded only when it is
     * true.
     */
    protected static boolean m_bNewSession = false;
    /**
     * Stored by penConnectReq. Every on* callback dereferences it directly, so none of them may
     * run before a connect request.
     */
    private OnPenDataListener dataListener = null;
	/**
	 * Last absolute raw position from a REPORT_MULTI_ALT absolute item. Delta items are added to
	 * this pair.
	 */
	private int lastRawX = 0;
	private int lastRawY = 0;

	/**
	 * Stays false until a REPORT_DEVICE_EVENT arrives. Until then, position reports only trigger
	 * sendStartupAck, and RTS packets keep requesting pen info.
	 */
	private boolean deviceInfoReceived = false;
	/**
	 * Built from the device event report. The position handlers call toString on it when
	 * m_bNewSession is false, so it must be set by then.
	 */
	protected PenSerial penSerial = null;
	private int vendorId = 0;
	private int productId = 0;
	/**
	 * Scratch command buffer of 5 bytes, allocated by the constructor and reused by
	 * sendStartupAck, sendCts, sendSeqAck, sendPgcCts and requestPenInfo. Each helper sends only
	 * the leading bytes it just wrote.
	 */
	private static byte[] outBuffer = null;
   
    /**
     * Built lazily by getSupportedReportCodes and then reused for every parse.
     */
    private Hashtable<Byte, Integer> reportCodes = null;
    /**
     * Last remaining-capacity byte received, passed on through onBatteryStatus.
     */
    public byte m_battery_per = 0;
    public byte m_battery_info = 0;

    /**
     * Guarded by m_pauseLock. While it is true the receive loop waits on the lock before its next
     * read.
     */
    private boolean paused;
    protected Object m_pauseLock = null;
    /**
     * Volatile because the receive thread polls it while other threads clear it on disconnect or
     * after too many read errors.
     */
    protected volatile boolean m_runflag = true;
    /**
     * When true, setupConnection skips the authenticated control socket and goes straight to the
     * unauthenticated one.
     */
    protected boolean m_secureflag = false;
    /**
     * Input reports are read from the interrupt socket, and commands are written to the control
     * socket.
     */
    protected BluetoothSocket m_interruptSocket = null;
    protected BluetoothSocket m_controlSocket = null;

    protected BluetoothDevice m_bluetooth_device = null;
    /**
     * Payload buffers keyed by payload length, reused for every report of that length. The array
     * passed to HidHandleMessage is overwritten by the next report of the same size.
     */
    protected  Hashtable<Integer, byte[]> m_readBuffers;
	protected boolean m_bConnected = false;
	protected PenModel m_penType = PenModel.UNKNOWN_PEN;

	/**
	 * Output of lookupSegment. It is zeroed at the start of every call and read by
	 * patPhysical2Logical right after.
	 */
	public int olNbrPages = 0;
	public int olPageWidth = 0;
	public int olPageHeight = 0;

	/**
	 * The standard Bluetooth HID channel numbers: control first, interrupt second.
	 */
	private static final int CONTROL_PSM = 0x0011;
	private static final int INTERRUPT_PSM = 0x0013;
	/**
	 * Passed as the first argument of the hidden BluetoothSocket constructor by both socket
	 * factories.
	 */
	private static final int MAX_SOCKET_TYPE = 3;

	/**
	 * Used for segment numbers 1152 to 2255. lookupSegment takes the first row whose bound exceeds
	 * the segment number mod 48. For example, segment 1190 gives 1190 % 48 = 38; the first bound
	 * above 38 is 41, so the result is 108 pages of 2044 by 2044.
	 */
	private static final short segmentTable[][] = {
			/* upper bound of segment index (mod 48), page count, page size */
			{ 29,  108,  1064, },
			{ 31,  108,   422, },
			{ 33,  108,   776, },
			{ 37,  108,  1465, },
			{ 41,  108,  2044, },
			{ 46,  139,  4031, },
			{ 48,  128,  8192, }
	};

	/**
	 * Has 100 slots, but only 0 to 31 are ever filled. A pageTable entry of 32 therefore reads a
	 * null slot, and lookupSegment rejects it.
	 */
	SegmentSize[] segmentSizes = new SegmentSize[100];

	/**
	 * Plain holder for one size entry, so pageTable indices can be resolved to page count and page
	 * dimensions.
	 */
	public class SegmentSize {
		int nbrPages;
		int pageWidth;
		int pageHeight;
		/**
		 * Arguments are page count, page width and page height, in that order.
		 */
		SegmentSize(int par1, int par2, int par3){
			nbrPages = par1;
			pageWidth = par2;
			pageHeight = par3;
		}
	}

	/**
	 * Interrupt-socket input stream. setupConnection sets it and the receive loop reads it;
	 * penDisconnectReq sets it to null.
	 */
	protected InputStream mInputstream = null;

	/**
	 * Control-socket output stream. sendDataViaBluetooth writes to it and silently does nothing
	 * while it is null.
	 */
	protected OutputStream mOutputstream = null;


	/**
	 * Resolves a segment number to page count and page size in the ol* fields and returns whether
	 * it is supported. Only reqType 0 is handled, and three segment ranges are recognised; any
	 * other combination returns false.
	 */
	private boolean lookupSegment(int reqType, int segmentNbr) {
		int segmentPtr;

		// Cleared first so that a false return always leaves zeros for the caller.
		olNbrPages = 0;
		olPageWidth = 0;
		olPageHeight = 0;

		if (reqType == 0) {
			// pageTable has 12 rows of 16, which is 192 entries, so segments 0 to 191 resolve
			// through it. Example: segment 0 maps to pageTable entry 1, giving segmentSizes[1]
			// with 64 pages of 8192 by 8192. Segment 6 maps to 32, a null slot, so the result is
			// false.
			if (segmentNbr < pageTable.length) {
				segmentPtr = pageTable[segmentNbr];

				// The 32 size entries are rebuilt on every lookup with the same values
				// initSegmentTable writes, so the table is filled before it is indexed.
				for (int i = 0; i < 32; i++) {
					segmentSizes[i] = new SegmentSize(0,0,0);
				}

				segmentSizes[0].nbrPages = 40;
				segmentSizes[0].pageWidth = 2700;
				segmentSizes[0].pageHeight = 2700;
				segmentSizes[1].nbrPages = 64;
				segmentSizes[1].pageWidth = 8192;
				segmentSizes[1].pageHeight = 8192;
				segmentSizes[2].nbrPages = 256;
				segmentSizes[2].pageWidth = 1330;
				segmentSizes[2].pageHeight = 2389;
				segmentSizes[3].nbrPages = 256;
				segmentSizes[3].pageWidth = 1092;
				segmentSizes[3].pageHeight = 2065;
				segmentSizes[4].nbrPages = 2517;
				segmentSizes[4].pageWidth = 1666;
				segmentSizes[4].pageHeight = 1621;
				segmentSizes[5].nbrPages = 32;
				segmentSizes[5].pageWidth = 2164;
				segmentSizes[5].pageHeight = 2852;
				segmentSizes[6].nbrPages = 128;
				segmentSizes[6].pageWidth = 958;
				segmentSizes[6].pageHeight = 2065;
				segmentSizes[7].nbrPages = 1024;
				segmentSizes[7].pageWidth = 558;
				segmentSizes[7].pageHeight = 357;
				segmentSizes[8].nbrPages = 32;
				segmentSizes[8].pageWidth = 708;
				segmentSizes[8].pageHeight = 916;
				segmentSizes[9].nbrPages = 32;
				segmentSizes[9].pageWidth = 1344;
				segmentSizes[9].pageHeight = 2399;
				segmentSizes[10].nbrPages = 256;
				segmentSizes[10].pageWidth = 1354;
				segmentSizes[10].pageHeight = 1202;
				segmentSizes[11].nbrPages = 256;
				segmentSizes[11].pageWidth = 1213;
				segmentSizes[11].pageHeight = 1070;
				segmentSizes[12].nbrPages = 32;
				segmentSizes[12].pageWidth = 822;
				segmentSizes[12].pageHeight = 1070;
				segmentSizes[13].nbrPages = 256;
				segmentSizes[13].pageWidth = 708;
				segmentSizes[13].pageHeight = 916;
				segmentSizes[14].nbrPages = 32;
				segmentSizes[14].pageWidth = 404;
				segmentSizes[14].pageHeight = 1004;
				segmentSizes[15].nbrPages = 128;
				segmentSizes[15].pageWidth = 908;
				segmentSizes[15].pageHeight = 1584;
				segmentSizes[16].nbrPages = 16;
				segmentSizes[16].pageWidth = 431;
				segmentSizes[16].pageHeight = 555;
				segmentSizes[17].nbrPages = 128;
				segmentSizes[17].pageWidth = 1895;
				segmentSizes[17].pageHeight = 1566;
				segmentSizes[18].nbrPages = 512;
				segmentSizes[18].pageWidth = 8192;
				segmentSizes[18].pageHeight = 8192;
				segmentSizes[19].nbrPages = 32;
				segmentSizes[19].pageWidth = 798;
				segmentSizes[19].pageHeight = 1046;
				segmentSizes[20].nbrPages = 256;
				segmentSizes[20].pageWidth = 1344;
				segmentSizes[20].pageHeight = 2346;
				segmentSizes[21].nbrPages = 1024;
				segmentSizes[21].pageWidth = 512;
				segmentSizes[21].pageHeight = 512;
				segmentSizes[22].nbrPages = 3114;
				segmentSizes[22].pageWidth = 2693;
				segmentSizes[22].pageHeight = 2226;
				segmentSizes[23].nbrPages = 256;
				segmentSizes[23].pageWidth = 1344;
				segmentSizes[23].pageHeight = 2345;
				segmentSizes[24].nbrPages = 32;
				segmentSizes[24].pageWidth = 1202;
				segmentSizes[24].pageHeight = 1354;
				segmentSizes[25].nbrPages = 128;
				segmentSizes[25].pageWidth = 1068;
				segmentSizes[25].pageHeight = 3077;
				segmentSizes[26].nbrPages = 256;
				segmentSizes[26].pageWidth = 1330;
				segmentSizes[26].pageHeight = 2601;
				segmentSizes[27].nbrPages = 32;
				segmentSizes[27].pageWidth = 1770;
				segmentSizes[27].pageHeight = 2709;
				segmentSizes[28].nbrPages = 32;
				segmentSizes[28].pageWidth = 4264;
				segmentSizes[28].pageHeight = 4952;
				segmentSizes[29].nbrPages = 32;
				segmentSizes[29].pageWidth = 916;
				segmentSizes[29].pageHeight = 1783;
				segmentSizes[30].nbrPages = 32;
				segmentSizes[30].pageWidth = 1092;
				segmentSizes[30].pageHeight = 2065;
				segmentSizes[31].nbrPages = 10;
				segmentSizes[31].pageWidth = 3064;
				segmentSizes[31].pageHeight = 4864;

				// A segmentPtr of 32 or more lands on a slot that is never filled, which is why
				// the null check below is needed.
				SegmentSize segment = segmentSizes[segmentPtr];

				// table entries without a size definition are not supported
				if (segment == null || segment.nbrPages <= 0)
					return false;

				olNbrPages = segment.nbrPages;
				olPageWidth = segment.pageWidth;
				olPageHeight = segment.pageHeight;
				return true;
			}
			// The two halves, 192 to 239 and 240 to 287, share one layout. The first 24 segments
			// of each half use 256 pages of 1330 by 2389, the next 12 use 32 pages of 4264 by
			// 4952, and the last 12 use 32 pages of 2164 by 2852. Every segment in the range
			// matches one branch, so this path always returns true.
			if (segmentNbr >= 192 && segmentNbr < 288) {
				if ( (segmentNbr >= 192 && segmentNbr <= 215) || ( segmentNbr >= 240 && segmentNbr <= 263)) {
					olNbrPages = 256;
					olPageWidth = 1330;
					olPageHeight = 2389;
				}
				else if ( (segmentNbr >= 216 && segmentNbr <= 227) ||(segmentNbr >= 264 && segmentNbr <= 275)) {
					olNbrPages = 32;
					olPageWidth = 4264;
					olPageHeight = 4952;
				}
				else if ( (segmentNbr >= 228 && segmentNbr <= 239) || ( segmentNbr >= 276 && segmentNbr <= 287)) {
					olNbrPages = 32;
					olPageWidth = 2164;
					olPageHeight = 2852;
				}
				return true;
			}
			// segmentPtr is in 0 to 47 and the last row's bound is 48, so one row always matches
			// and this path always returns true with square pages.
			if (segmentNbr >= 1152 && segmentNbr < 2256) {
				segmentPtr = segmentNbr%48;

				for (int i = 0; i < 7; i++)
					if (segmentPtr < segmentTable[i][0])
					{
						olNbrPages = segmentTable[i][1];
						olPageWidth = segmentTable[i][2];
						olPageHeight = olPageWidth;
						break;
					}
				return true;
			}
		}
		// Reached for any reqType other than 0 and for segment numbers 288 to 1151 or 2256 and
		// above.
		return false;
	}

	/* size table index for each segment number */
	private static final byte[] pageTable = {
			1, 22, 19, 24, 21, 18, 32, 25, 22, 32, 32, 32, 32, 14, 5, 28,
			15, 10, 5, 28, 7, 2, 2, 31, 0, 11, 18, 6, 6, 27, 17, 13,
			8, 20, 12, 2, 16, 29, 12, 30, 9, 18, 3, 20, 23, 18, 18, 18,
			2, 32, 2, 5, 2, 28, 2, 32, 32, 32, 32, 32, 26, 5, 28, 32,
			32, 32, 32, 32, 32, 32, 28, 28, 2, 2, 5, 5, 32, 32, 32, 32,
			32, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5,
			4, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 26, 5,
			28, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
			32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
			2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 28, 28, 28, 28, 28, 28,
			28, 28, 31, 31, 31, 31, 31, 31, 2, 2, 2, 2, 2, 32, 32, 32,
			32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
	};


	/**
	 * Allocates the shared static command buffer, which replaces any buffer from an earlier
	 * instance, and prepares the pause lock and run flag.
	 */
	public PGHIDManager(Context context)
	{
		LOG.d(LOG_TAG_PG_HID,"[SDK_601]HidBluetoothCollector] start");
		outBuffer = new byte[5];
		initState();
	}

	public static PGHIDManager mInstance;
	/**
	 * Creates the instance on the first call only. Later calls return that same object whatever
	 * context they pass.
	 */
	public static PGHIDManager GetInstance(Context context)
	{
		if (mInstance == null) {
			mInstance = new PGHIDManager(context);
		}
		return mInstance;
	}

	/**
	 * Returns true when the item's sequence byte differs from the expected seqNum, and logs both
	 * values in that case.
	 */
	private static boolean isSeqMismatch(byte seq)
	{
		boolean invalid;

		if (seq != seqNum)
		{
			LOG.e(LOG_TAG_PG_HID,"[ADP601] #### !!!!!!!!!!!!!!!! seq mis-matched - R: "
					+ ByteUtils.UNSIGNED16(seq) + " E:" + ByteUtils.UNSIGNED16(seqNum));
			invalid = true;
		} else {
			invalid = false;
		}
		return invalid;
	}

	private  static byte currentSeqNum() {
		return  seqNum;
	}

	/**
	 * The byte increment wraps: after 0x7F comes 0x80, and after 0xFF comes 0x00. Comparisons with
	 * the pen's byte still match bit for bit.
	 */
	private static void advanceSeqNum()
	{
		seqNum ++;
		LOG.i(LOG_TAG_PG_HID,"[ADP601] #### next seq num ----------------------------------> "  + ByteUtils.UNSIGNED16(seqNum));
	}

	/**
	 * Called from RTS packet 0 with the number the pen says it will use next.
	 */
	private static void resetSeqNumber(byte par_seq)
	{
		seqNum = par_seq;
		LOG.e(LOG_TAG_PG_HID,"[SDK_601][CYH] reset_seq_number] next seq num --------> " + ByteUtils.UNSIGNED16(seqNum) );
	}

	/**
	 * The lock is created only once, so a loop thread already waiting on it keeps the same monitor
	 * across reconnects. Clears pause and re-arms the run flag.
	 */
	private void initState()
	{
		if (m_pauseLock == null) {
			m_pauseLock = new Object();
		}
		paused = false;
		m_runflag = true;
	}

	/**
	 * Only the USB models get this acknowledgement. Three bytes are passed to usbWriteReport, so
	 * outBuffer[3] is written but not sent.
	 */
	private void sendStartupAck() {
		if ( (m_penType == PenModel.TDN_101) || (m_penType == PenModel.PGD_601) ) {
			outBuffer[0] = SEQ_REPORT_TDN_101;
			outBuffer[1] = CTS_REPORT_TYPE;
			outBuffer[2] = 0x01;
			outBuffer[3] = 0x00;
			usbWriteReport(outBuffer, 3);
		}
	}

	/**
	 * buff is used only to log its bytes 1 to 2. The command depends solely on m_penType: four
	 * bytes over Bluetooth for ADP_601, three bytes through usbWriteReport for TDN_101 and
	 * PGD_601.
	 */
	private void sendCts(byte[] buff) {
		LOG.d(LOG_TAG_PG_HID,"[SDK_601] outputReportCts] SEND CTS....." +
				getHexString(buff , 1 , 2));
		if (m_penType == PenModel.ADP_601) {
			LOG.d(LOG_TAG_PG_HID,"[SDK_601]outputReportCts] SEND CTS....." +
					getHexString(buff , 1 , 2));

			outBuffer[0] = 0x52;
			outBuffer[1] = 0x14;
			outBuffer[2] = CTS_REPORT_TYPE;
			outBuffer[3] = 0x02;
			LOG.d(LOG_TAG_PG_HID,"[SDK_601] outputReportCts] SEND CTS for PEN_TYPE_ADP_601");
			sendDataViaBluetooth(outBuffer, 0, 4);
		} else if ( (m_penType == PenModel.TDN_101) || (m_penType == PenModel.PGD_601) ) {
			outBuffer[0] = 0x14;
			outBuffer[1] = 0x01;
			outBuffer[2] = 0x00;
			usbWriteReport(outBuffer, 3);
			LOG.d(LOG_TAG_PG_HID,"[SDK_601] outputReportCts] SEND CTS for PEN_TYPE_USB");
		}
	}

	/**
	 * Replies to an RTS packet 1. The code byte is 0x02 for ACK and 0x03 for NACK, and it is
	 * followed by the pen's own last sequence number, echoed back. ignoreSeqMismatch forces 0x02.
	 */
	private void sendSeqAck(boolean par_ack, byte par_nSeq) {
		LOG.d(LOG_TAG_PG_HID,"[SDK_601]outputReportHostSeqAck][CYH] ACK RESPONSE - Ack: "
				+ par_ack + " seq: " + ByteUtils.UNSIGNED16(par_nSeq));

		if (m_penType == PenModel.ADP_601) {
			// ACK. Update Sequence Number
			outBuffer[0] = 0x52;
			outBuffer[1] = 0x14;

			if(ignoreSeqMismatch)
				outBuffer[2] = 0x02;
			else if (par_ack){
				outBuffer[2] = 0x02;
			} else {
				outBuffer[2] = 0x03;
			}
			outBuffer[3] = par_nSeq;
			sendDataViaBluetooth(outBuffer, 0, 4);
		} else if ( (m_penType == PenModel.TDN_101) || (m_penType == PenModel.PGD_601) ) {
			// ACK. Update Sequence Number
			outBuffer[0] = SEQ_REPORT_TDN_101;
			if(ignoreSeqMismatch)
				outBuffer[1] = 0x02;
			else if (par_ack) {
				outBuffer[1] = 0x02;
			} else {
				outBuffer[1] = 0x03;
			}
			outBuffer[2] = par_nSeq;
			usbWriteReport(outBuffer, 3);
		}
	}

	/**
	 * Same framing as sendCts, but with code 0x05 on Bluetooth and 0x02 on USB.
	 */
	private void sendPgcCts(byte[] buff) {
		LOG.d(LOG_TAG_PG_HID,"[SDK_601]outputReportCts] SEND PGC CTS....." +
				getHexString(buff , 1 , 2));
		if (m_penType == PenModel.ADP_601) {
			outBuffer[0] = 0x52;
			outBuffer[1] = 0x14;
			outBuffer[2] = CTS_REPORT_TYPE;
			outBuffer[3] = 0x05;
			sendDataViaBluetooth(outBuffer, 0, 4);
		} else if ( (m_penType == PenModel.TDN_101) || (m_penType == PenModel.PGD_601) ) {
			outBuffer[0] = 0x14;
			outBuffer[1] = 0x01;
			outBuffer[2] = 0x02;
			usbWriteReport(outBuffer, 3);
		}
	}

	/**
	 * Asks the pen for its device information, which arrives later as a REPORT_DEVICE_EVENT and
	 * sets deviceInfoReceived.
	 */
	private void requestPenInfo() {
		LOG.d(LOG_TAG_PG_HID,"[SDK_601]outputReportPenInfo] PENINFO REQ.....");
		if (m_penType == PenModel.ADP_601) {
			outBuffer[0] = 0x52;
			outBuffer[1] = 0x14;
			outBuffer[2] = 0x00;
			sendDataViaBluetooth(outBuffer, 0, 3);
		} else if ( (m_penType == PenModel.TDN_101) || (m_penType == PenModel.PGD_601) ) {
			outBuffer[0] = SEQ_REPORT_TDN_101;
			outBuffer[1] = 0x00;
			usbWriteReport(outBuffer, 2);
		}
	}


	/**
	 * Combines four bytes little-endian. The arithmetic is done in int, so a top byte of 0x80 or
	 * more gives a negative value, e.g. {01,00,00,80} gives -2147483647. It returns 0 for null or
	 * for any length other than 4.
	 */
	public  static long toint(byte[] data) {
		if (data != null && data.length == 4) {
			return ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
		}
		return 0;
	}

	/**
	 * Reinterprets the int as unsigned 32-bit, e.g. -1 becomes 4294967295, so the >>3 shifts that
	 * follow never bring in sign bits.
	 */
	private static long toUnsignedLong(int value) {
		return  value & 0xFFFFFFFFL;
	}

	/**
	 * Formats bytes from start (inclusive) to end (exclusive) as two-digit lowercase hex, each
	 * followed by a space.
	 */
	private static String toHexString(byte[] bytes, int start, int end) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = start; i < end; i++) {
			if ((bytes[i] & 0xFF) < 0x10) stringBuilder.append("0");
			stringBuilder.append(Integer.toHexString(bytes[i] & 0xFF));
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}

	/**
	 * Maps pressure to a force value: above 159 it gives 0, otherwise it rounds (160 - p) *
	 * 0.7875. Example: p = 100 gives 47.25 + 0.5, truncated to 47; p = 0 gives 126; p = 159 gives
	 * 1.
	 */
	protected byte utilForceAdjust(byte nPressure) {
		short pressure = ByteUtils.UNSIGNED16(nPressure);
		byte ADJUST;

		if (pressure > 159) {
			ADJUST = 0;
		} else {
			ADJUST = (byte) (0.5 + (float) ((160 - pressure) * 0.7875));
		}
		return ADJUST;
	}

	/**
	 * The two boolean arguments are false here and true in createLCAPSocket, and that is the only
	 * difference between the two factories. The target exception of a failed reflective call is
	 * unwrapped, so callers see the constructor's own exception.
	 */
	public BluetoothSocket createInsecureLCAPSocket(int psm) throws Exception {
		if(btSocketConstructor == null) {
			throw new NoSuchMethodException("new BluetoothSocket");
		} else {
			try {
				Object[] os = new Object[7];
				os[0] = MAX_SOCKET_TYPE;
				os[1] = Integer.valueOf(-1);
				Boolean b1 = Boolean.valueOf(false);
				os[2] = b1;
				os[3] = b1;
				os[4] = m_bluetooth_device;
				os[5] = Integer.valueOf(psm);
				os[6] = null;
				return (BluetoothSocket)btSocketConstructor.newInstance(os);
			} catch (InvocationTargetException e) {
				if(e.getCause() instanceof Exception) {
					throw (Exception)e.getCause();
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Authenticated variant used first by setupConnection. Its failure leads to the insecure
	 * fallback there.
	 */
	public BluetoothSocket createLCAPSocket(int psm) throws Exception {
		if(btSocketConstructor == null) {
			throw new NoSuchMethodException("new BluetoothSocket");
		} else {
			try {
				Object[] os = new Object[7];
				os[0] = MAX_SOCKET_TYPE;
				os[1] = Integer.valueOf(-1);
				Boolean b1 = Boolean.valueOf(true);
				os[2] = b1;
				os[3] = b1;
				os[4] = m_bluetooth_device;
				os[5] = Integer.valueOf(psm);
				os[6] = null;
				return (BluetoothSocket)btSocketConstructor.newInstance(os);
			} catch (InvocationTargetException e) {
				if(e.getCause() instanceof Exception) {
					throw (Exception)e.getCause();
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Makes the declared constructor accessible. Any failure during lookup or setAccessible yields
	 * null instead of an exception.
	 */
	private static Constructor<?> findConstructor(Class<?> t, Class<?>[] p) {
		try {
			Constructor<?> c = t.getDeclaredConstructor(p);
			if (!c.isAccessible()) {
				c.setAccessible(true);
			}
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void sendHostMessage(byte[] bytes, byte method) {

	}

	@Override
	public void penClearMemory() {

	}

	@Override
	public void destroy() {

	}

	/**
	 * Reports the loop flag, which is also cleared by disconnects and by repeated read failures.
	 */
	public boolean isRunning() {
		return m_runflag;
	}

	/**
	 * Any error leads to a full teardown through penDisconnectReq, which in turn reports the
	 * disconnect to the listener.
	 */
	protected void notifyError(Exception e) {
		LOG.e(LOG_TAG_PG_HID,"[Disconnect] notifyError() - error " + e.getMessage());
		penDisconnectReq();
	}

	/**
	 * The receive loop checks this flag only before each read, so a read already blocked is not
	 * interrupted.
	 */
	protected void onPause() {
		synchronized(m_pauseLock) {
			paused = true;
		}
	}

	/**
	 * notify wakes the receive thread waiting on m_pauseLock, which then rechecks paused and
	 * m_runflag.
	 */
	protected void onResume() {
		synchronized(m_pauseLock) {
			paused = false;
			m_pauseLock.notify();
		}
	}

	/**
	 * Requires setupConnection to have set mInputstream, because the new thread reads it at once.
	 * The connected state is reported before the thread starts, and the priority is raised just
	 * after it starts.
	 */
	public int onConnected() {
		LOG.d(LOG_TAG_PG_HID, "HID:CONNECT - onConnected()");
		dataListener.onConnectState(ConnectState.STATE_CONNECTED, ConnectFailReason.REASON_NONE);
		Thread thread = new Thread(this);
		thread.start();
		thread.setPriority(Thread.MAX_PRIORITY);
		return 0;
	}

	public int onBatteryStatus(byte battery) {
		LOG.d(LOG_TAG_PG_HID, "HID:CONNECT - onBatteryStatusUpdated() " + battery);
		dataListener.onBatteryStatus(battery);
		return 0;
	}

	/**
	 * Both coordinates are shifted down by 255 before forwarding, e.g. x = 300 becomes 45. The
	 * final listener flag is always false.
	 */
	public int onCoord(long timestamp, long page, short x, short y, byte force, byte seq) {
		LOG.i(LOG_TAG_PG_HID, "[SDK_601]onCoord] T:" + timestamp + " P: " + page + " X: " + x + " Y: " + y + " F: " + force);
		dataListener.onCoord(timestamp, page, (short) (x - 255), (short) (y - 255), force, seq, false);
		return 0;
	}

	/**
	 * Vendor and product ids are narrowed to short. The version text and last byte passed on are
	 * fixed values.
	 */
	public int onNewSession(long timestamp, int vid, int pid, String serial) {
		LOG.d(LOG_TAG_PG_HID, "[SDK_601]onNewSession]");
		LOG.d(LOG_TAG_PG_HID, "[SDK_601]onNewSession] nTimeStam = " + timestamp + " : vid = " + vid + " : pid = " + pid + " : serial = " + serial);
		dataListener.onPenInfo(timestamp, (short) vid, (short) pid, serial, "unknown", (byte) 0);
		return 0;
	}

	public int onNoCoord(short reason, byte seq) {
		LOG.d(LOG_TAG_PG_HID, "[SDK_601]onNoCoord]");
		dataListener.onNoCoord(reason, seq);
		return 0;
	}

	public int onPendown(byte seq) {
		LOG.d(LOG_TAG_PG_HID, "[SDK_601]onPendown]");
		dataListener.onPendown(seq);
		return 0;
	}

	public int onPenup(byte seq) {
		LOG.d(LOG_TAG_PG_HID, "[SDK_601]onPenup]");
		dataListener.onPenup(seq);
		return 0;
	}

	/**
	 * Receive loop: unparsed bytes from the previous pass (prev_read) stay at the front of the
	 * 96-byte buffer and the next read appends after them. Read errors are retried, and the loop
	 * ends when m_runflag is cleared.
	 */
	@Override
	public void run(){
		//Bluetooth and USB Receive event loop.....
		byte buff[] = new byte[96];
		LOG.e(LOG_TAG_PG_HID, "[AIDL:Thread] run() - start thread");
		int n = 0;
		int prev_read = 0;
		int count = 0;
		while(m_runflag)
		{
			int dwRead = 0;
			int dwToRead = 0;

			try {
				synchronized(this.m_pauseLock) {
					while(this.paused) {
						try {
							this.m_pauseLock.wait();
						} catch (Exception e) {
							// keep waiting while paused
						}
					}
				}

				// Checked again after waking from a pause, so a disconnect issued while paused
				// ends the loop without another read.
				if(!m_runflag) break;

				dwToRead = buff.length - prev_read;
				dwRead = mInputstream.read(buff, prev_read, dwToRead);
				dwRead += prev_read;
				// Reset after each successful read, so only consecutive failures count. The
				// twelfth one in a row, when count passes MAX_READ_RETRIES, tears the connection
				// down.
				count = 0;

				LOG.d(LOG_TAG_PG_HID,"[AIDL] #### ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
				LOG.d(LOG_TAG_PG_HID,"[AIDL] #### parseInputData start: read " + dwRead);
				n = parseInputData(buff, dwRead);
				LOG.d(LOG_TAG_PG_HID,"[AIDL] #### parseInputData end: unparsed " + n);

				LOG.d(LOG_TAG_PG_HID,"[AIDL] #### ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
				if (n < 0 ) n = 0;

				// A leftover of 86 bytes or more is dropped, which keeps at least 11 bytes free
				// for the next read.
				if (n >= 86) {
					n = 0;
				}

				// Moves the last n bytes to the front. When n equals dwRead they are already
				// there.
				if (n > 0 && dwRead != n) {
					// move the unparsed tail to the front of the buffer
					System.arraycopy(buff, (dwRead - n), buff, 0, n);
				}
				prev_read = n;
			} catch(Exception e) {
				count++;
				if (count > MAX_READ_RETRIES) {
					notifyError(e);
					m_runflag = false;
				}
			}
		}
		LOG.e(LOG_TAG_PG_HID, "[AIDL] run() - exited thread");
	}

	/**
	 * The address string goes to BluetoothAdapter.getRemoteDevice, and the model is always set to
	 * ADP_601. The listener must be stored before the connect task runs, because it reports state
	 * through it.
	 */
	@Override
	public void penConnectReq(String pswCyn, OnPenDataListener dataListener, boolean bPointer, int mask) {
		LOG.d(LOG_TAG_PG_HID, "HID:CONNECT ..... penConnectReq() to " + pswCyn );
		initialize(PenModel.ADP_601);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		m_bluetooth_device = bluetoothAdapter.getRemoteDevice(pswCyn);
		this.dataListener = dataListener;

		mbConnReqCancelled = false;
		new Thread(
				new HidConnectTask(this)
		).start();
		LOG.d(LOG_TAG_PG_HID, "HID:CONNECT ..... ..... ReqBTConnect() ended");
	}

	/**
	 * Resets per-connection state. seqNum is left alone here and is set by the pen's first RTS
	 * packet 0.
	 */
	public void initialize(PenModel penType) {
		m_penType = penType;
		deviceInfoReceived = false;
		seqMismatch = false;
		m_bNewSession = false;
		m_runflag = true;
		retryCount = MAX_READ_RETRIES;
	}

	/**
	 * Clearing the run flag after notifying the listener makes the receive loop stop at its next
	 * check.
	 */
	@Override
	public void OnDisconnected(ConnectFailReason cancel_reason) {
		LOG.d(LOG_TAG_PG_HID, "HID:CONNECT - onDisconnected()");
		dataListener.onConnectState(ConnectState.STATE_DISCONNECTED, cancel_reason);
		m_runflag = false;
	}

	@Override
	public void OnConnectFailed(ConnectFailReason cancel_reason){
		LOG.d(LOG_TAG_PG_HID, "HID:CONNECT - onConnectFailed() " + cancel_reason.toString());
		dataListener.onConnectState(ConnectState.STATE_CONNECT_FAILED, cancel_reason);
	}

	/**
	 * Only raises the inherited cancellation flag. Any effect depends on code that reads it.
	 */
	@Override
	public void penCancelReq() {
		LOG.d(LOG_TAG_PG_HID, "HID:CONNECT:DEBUG - penCancelReq() - do nothing");
		mbConnReqCancelled = true;
	}

	/**
	 * Uses its own local buffer and always writes the ADP_601 Bluetooth request, whatever
	 * m_penType is.
	 */
	@Override
	public boolean penPenInfoReq() {
		byte[] outBuffer = new byte[5];
		outBuffer[0] = 0x52;
		outBuffer[1] = 0x14;
		outBuffer[2] = 0x00;

		sendDataViaBluetooth(outBuffer, 0x00, 0x03);
		return true;
	}

	@Override
	public boolean penBatteryInfoReq() {
		outputReportBatteryInfo();
		return true;
	}

	@Override
	public boolean penResumeStream() {
		return false;
	}

	@Override
	public boolean penPauseStream() {
		return false;
	}

	@Override
	public boolean penGetSoundStatus() {
		return false;
	}

	@Override
	public boolean penSetSoundControl(byte confidence, boolean playsound) {
		return false;
	}

	@Override
	public boolean penGetSleepNotificationStatus() {
		return false;
	}

	@Override
	public boolean penSetSleepNotificationControl(boolean notify) {
		return false;
	}
	/**
	 * The run flag is cleared before the sockets close, so the read failure this causes ends the
	 * loop instead of being retried. It always reports REASON_SOCKET_ERROR through OnDisconnected.
	 */
	@Override
	public void penDisconnectReq() {
		LOG.i(LOG_TAG_PG_HID, "HID:CONNECT - HidDisconnectReq");
		try {
			Thread.sleep(10);
		} catch (InterruptedException e2) {}

		m_runflag = false;

		if(m_controlSocket != null) {
			if(mOutputstream != null) {
				try {
					mOutputstream.close();
				} catch (IOException e) {}

				mOutputstream = null;
			}

			try {
				m_controlSocket.close();
			} catch (IOException e) {}
		}

		if(m_interruptSocket != null) {
			try {
				m_interruptSocket.close();
			} catch (Exception e) {
				LOG.e(LOG_TAG_PG_HID,"[SDK_601]stop] exception:" + e.getMessage());
			}
		}
		m_controlSocket = null;
		m_interruptSocket = null;
		mInputstream = null;
		m_bConnected = false;
		OnDisconnected(ConnectFailReason.REASON_SOCKET_ERROR);
	}

	/**
	 * Opens the control channel, authenticated first unless m_secureflag is set, and falls back to
	 * unauthenticated. The interrupt channel uses whichever mode the control channel ended up
	 * with. Any exception from the fallback or the interrupt channel is rethrown after both
	 * sockets are closed and cleared.
	 */
	protected boolean setupConnection() throws Exception {
		boolean secure;
		if (!m_secureflag) {
			try {
				m_controlSocket = createLCAPSocket(CONTROL_PSM);
				m_controlSocket.connect();
				secure = true;
			} catch (Exception e) {
				closeSocket(m_controlSocket);
				m_controlSocket = null;
				secure = false;
			}
		} else {
			secure = false;
		}

		// fall back to an insecure control channel
		if (m_controlSocket == null) {
			try {
				m_controlSocket = createInsecureLCAPSocket(CONTROL_PSM);
				m_controlSocket.connect();
			} catch (Exception e) {
				closeSocket(m_controlSocket);
				m_controlSocket = null;
				throw e;
			}
		}
		// The output stream is taken only after a control socket has connected, so writes before
		// this point are dropped by sendDataViaBluetooth.
		mOutputstream = null;
		mOutputstream = m_controlSocket.getOutputStream();

		try {
			m_interruptSocket = secure ? createLCAPSocket(INTERRUPT_PSM) : createInsecureLCAPSocket(INTERRUPT_PSM);
			m_interruptSocket.connect();
			mInputstream = m_interruptSocket.getInputStream();
		} catch (Exception e) {
			closeSocket(m_interruptSocket);
			m_interruptSocket = null;
			mOutputstream = null;
			closeSocket(m_controlSocket);
			m_controlSocket = null;
			throw e;
		}

		// Unpauses and re-arms the run flag so the thread started in onConnected does not exit
		// immediately.
		initState();
		return true;
	}

	/**
	 * Null-tolerant close that ignores IOException, used on the failure paths of setupConnection.
	 */
	private static void closeSocket(BluetoothSocket socket) {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}


	/**
	 * Example: bytes {0x0A, 0xFF} from 0 to 2 give "0a ff ".
	 */
	public String getHexString(byte[] bytes, int start, int end) {
		int temp;
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = start; i < end; i++) {
			temp = bytes[i] & 0xFF;
			if (temp < 0x010) stringBuilder.append("0");
			stringBuilder.append(Integer.toHexString(temp));
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}

	/**
	 * The field is copied to a local first, so a disconnect that sets it to null between the check
	 * and the write cannot cause a null dereference. Write errors are only printed.
	 */
	protected void sendDataViaBluetooth(byte[] buff, int offset, int len) {
		try {
			LOG.d(LOG_TAG_PG_HID, "[SDK_601]onSendBluetoothData] data:" + buff.toString());
			OutputStream outputstream = mOutputstream;
			if(outputstream != null) {
				outputstream.write(buff, offset, len);
				outputstream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void usbWriteReport(byte[] buff, int len) {

	}

	@Override
	public boolean penSetOpMode(byte opMode) {
		return false;
	}

	@Override
	public boolean penSetHoverMode(byte opMode) {
		return false;
	}


	/**
	 * TDN_101 is not covered here, unlike the other command helpers, so it gets no request.
	 */
	public void outputReportBatteryInfo() {
		LOG.d(LOG_TAG_PG_HID, "[SDK_601]outputReportBatteryInfo] BATTERY INFO REQ.....");
		byte[] outBuffer = new byte[5];
		if (m_penType == PenModel.ADP_601) {
			outBuffer[0] = 0x52;
			outBuffer[1] = 0x14;
			outBuffer[2] = 0x04;
			sendDataViaBluetooth(outBuffer, 0x00, 0x03);
		} else if (m_penType == PenModel.PGD_601) {
			outBuffer[0] = 0x14;
			outBuffer[1] = 0x04;
			usbWriteReport(outBuffer, 2);
		}
	}

	@Override
	public boolean penSetIdleSleepControl(boolean enable, short mins) {
		return false;
	}

	@Override
	public boolean penSetConnectionSleepTimeout(boolean enable, short mins) {
		return false;
	}

	@Override
	public boolean penSetNoConnectionAlarm(boolean enable) {
		return false;
	}


	@Override
	public boolean penGetIdleSleepControl() {
		return false;
	}

	@Override
	public boolean penGetConnectionSleepTimeout() {
		return false;
	}

	@Override
	public boolean penGetNoConnectionAlarm() {
		return false;
	}

	@Override
	public boolean penConfirmSleepNotification(boolean enable) {
		return false;
	}

	@Override
	public boolean penGetMemoryUsed() {
		return false;
	}

	// Handles one HID input report; for TDN-101 and PGD-601 the first byte is the report length.
	protected void HidHandleMessage(PenModel model, byte report_type, byte report_id, byte[] param_byte) throws Exception {
		// The payload array holds the report bytes after the report id. For ADP_601, the only
		// model parseInputData passes, idx stays 0.
		int idx = 0;
		byte byte4dword[] = new byte[4];
		print_buffer(model, report_type, report_id, param_byte);
		if (model == PenModel.TDN_101 || model == PenModel.PGD_601) idx++; // Skip report length

		switch (report_id) {
		case REPORT_DEVICE_STATUS: {
			LOG.d(LOG_TAG_PG_HID, "[HidHandleMessage] DEVICE_EVENT_REPORT " + param_byte[idx]);

			// Only the battery-level event stores data, taken from the byte after the event code.
			// The others are logged.
			switch (param_byte[idx]) {
			case EVENT_STARTED: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_DEVICE_STARTED Received");
				break;
			}
			case EVENT_CTS: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_CTS_RECEIVED Received");
				break;
			}
			case EVENT_DISCONNECT: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_BT_DISCONNECTED Received");
				break;
			}
			case EVENT_BATTERY: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_BATTERY_STATUS Received");
				break;
			}
			case EVENT_BATTERY_LEVEL: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_REMAINING_BATTERY_CAPACITY Received : " + m_battery_per);
				m_battery_per = param_byte[idx + 1];
				onBatteryStatus(m_battery_per);
				break;
			}
			case EVENT_MEMORY_FILL: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_MEMORY_FILL_LEVELReceived");
				break;
			}
			case EVENT_ERASE_MEMORY: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_ERASE_MEMORY_REPORY Received");
				break;
			}
			case EVENT_OP_MODE: {
				// no action for this event
				break;
			}
			case 0x13: {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] DEVICE_EVENT_OPERATION_MODE_STATUS Received");
				break;
			}
			default:
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] Unknown DEVICE_EVENT Received (" + param_byte[0] + ")");
			}
			break;
		}

		// Payload layout: serial as 8 little-endian bytes at idx+2 to idx+9, vendor id at idx+20
		// to 21 and product id at idx+22 to 23, both low byte first. Example: 0x34 then 0x12 gives
		// 0x1234. The payload is 0x19 - 1 = 24 bytes, so idx+23 is its last byte.
		case REPORT_DEVICE_EVENT: {
			// pen information: serial, vendor id and product id
			deviceInfoReceived = true;
			long serial = (param_byte[idx + 2] & 0xFF)
					| (long) (param_byte[idx + 3] & 0xFF) << 8
					| (long) (param_byte[idx + 4] & 0xFF) << 16
					| (long) (param_byte[idx + 5] & 0xFF) << 24
					| (long) (param_byte[idx + 6] & 0xFF) << 32
					| (long) (param_byte[idx + 7] & 0xFF) << 40
					| (long) (param_byte[idx + 8] & 0xFF) << 48
					| (long) (param_byte[idx + 9] & 0xFF) << 56;
			penSerial = new PenSerial(serial);
			this.vendorId = (param_byte[idx + 20] & 0xFF) | (param_byte[idx + 21] & 0xFF) << 8;
			this.productId = (param_byte[idx + 23] & 0xFF) << 8 | (param_byte[idx + 22] & 0xFF);
			onNewSession(System.currentTimeMillis(),
					this.vendorId,
					this.productId,
					this.penSerial.toString());
			m_bNewSession = true;
			break;
		}

		// The first payload byte is the item area length. It is followed by items: 0x0E position
		// items of 11 bytes (id, X, Y, force, seq) and 0x0F no-position items of 3 bytes (id,
		// status, seq). The payload is 0x23 - 1 = 34 bytes.
		case REPORT_MULTI: {

			int z = idx;
			idx += 1;

			if (!deviceInfoReceived) {
				// NO CTS Sent
				sendStartupAck();
				return;
			}
			// The length byte is signed, so a value above 127 is negative and no item is
			// processed.
			int payloadLength = Math.min(param_byte[z], param_byte.length);

			while (idx < payloadLength) {
				byte itemId = param_byte[idx];
				if (itemId == REPORT_SINGLE_POS) {
					if (idx + 11 > param_byte.length) {
						// incomplete position item
						break;
					}
					idx++;
					byte4dword[0] = param_byte[idx++];
					byte4dword[1] = param_byte[idx++];
					byte4dword[2] = param_byte[idx++];
					byte4dword[3] = param_byte[idx++];
					long rawX = (int) toint(byte4dword);

					byte4dword[0] = param_byte[idx++];
					byte4dword[1] = param_byte[idx++];
					byte4dword[2] = param_byte[idx++];
					byte4dword[3] = param_byte[idx++];
					long rawY = (int) toint(byte4dword);
					// The low 3 bits of each raw coordinate are kept as a fraction, and the rest,
					// shifted right by 3, goes to patPhysical2Logical. The fraction is ORed back
					// into the logical value passed to onCoord.
					frac_x = (int) (rawX & 0x0007);
					frac_y = (int) (rawY & 0x0007);
					int patRC = patPhysical2Logical(toUnsignedLong((int) rawX)>>3,
							toUnsignedLong((int) rawY)>>3,
							0);
					if (patRC < 0) {
						LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] Not supported pattern-2");
						return;
					}
					byte FSR = utilForceAdjust(param_byte[idx++]);
					byte seq = param_byte[idx++];

					seqMismatch = isSeqMismatch(seq);

					LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] bTimetoSendNewSession ???? " + m_bNewSession);
					if( m_bNewSession == false) {
						LOG.d(LOG_TAG_PG_HID, "[HidHandleMessage] onNewSession()- INPUT_REPORT_ID_DEVICE_POSITION");
						LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] onNewSession: vid = " + this.vendorId + " : pid = " + this.productId + " : serial = " + this.penSerial.toString());
						onNewSession(System.currentTimeMillis(), 0, 0, this.penSerial.toString());
						m_bNewSession = true;
					} else {
						LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] Don't send NewSession since bTimetoSendNewSession is false");
					}

					LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] MR - X: " + (ousLogicalX<<3) + " Y:" + (ousLogicalY<<3) + " FSR: " + FSR
							+ ".............................. SEQ: " + ByteUtils.UNSIGNED16(seq));
					// A discarded item does not advance seqNum, so later items keep mismatching
					// until an RTS packet 0 resets the expected number.
					if (seqMismatch == true && ignoreSeqMismatch == false) {
						LOG.i(LOG_TAG_PG_HID,"[HidHandleMessage] MR - onCoord()::Discard event");
					} else {
						onCoord(System.currentTimeMillis(), oullPage, (short) (ousLogicalX<<3 | frac_x ), (short) (ousLogicalY<<3 | frac_y ), (byte) (FSR), seq);
						advanceSeqNum();
					}
				} else if (itemId == REPORT_NO_POS) {
					LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MULTI_REPORT::DEVICE_NON_POSTITION REPORT ID");
					if (idx + 3 > param_byte.length) {
						// incomplete non-position item
						break;
					}
					idx++;
					// Only the low 5 bits are the status. Statuses 0 to 4 become onNoCoord
					// reasons, and 5 and 6 become pen down and up once a session exists. Any
					// accepted status, known or not, advances the sequence.
					byte status = (byte) (param_byte[idx++] & 0x1F);
					byte seq = param_byte[idx++];

					seqMismatch = isSeqMismatch(seq);
					if (seqMismatch && !ignoreSeqMismatch) {
						LOG.i(LOG_TAG_PG_HID,"[HidHandleMessage] MR - onNoCoord()::Discard event");
					} else {
						if (status == 0) {
							LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MR - DECODE FAILED - SEQ:" + ByteUtils.UNSIGNED16(seq));
							onNoCoord((short) 0, seq);
						} else if (status == 1) {
							LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MR - LOCKED SEGMENT - SEQ:" + ByteUtils.UNSIGNED16(seq));
							onNoCoord((short) 1, seq);
						} else if (status == 2) {
							LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MR - NON ANOTO PAPER - SEQ:" + ByteUtils.UNSIGNED16(seq));
							onNoCoord((short) 2, seq);
						} else if (status == 3) {
							LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MR - FRAME SKIPPED - SEQ:" + ByteUtils.UNSIGNED16(seq));
							onNoCoord((short) 3, seq);
						} else if (status == 4) {
							LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MR - CAMERA RESTARTED - SEQ:" + ByteUtils.UNSIGNED16(seq));
							onNoCoord((short) 4, seq);
						} else if (status == 5) {
							LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MR - pen down - SEQ:" + ByteUtils.UNSIGNED16(seq));
							if (m_bNewSession) {
								onPendown(seq);
							}
						} else if (status == 6) {
							LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] MR - pen up - SEQ:" + ByteUtils.UNSIGNED16(seq));
							if (m_bNewSession) {
								onPenup(seq);
							}
						}

						advanceSeqNum();
					}
				} else {
					// unknown item: skip the rest of the report
					idx += payloadLength;
					advanceSeqNum();
				}
				Thread.sleep(1);
			}
			break;
		}

		// The length is the second payload byte and items start at offset 4. In each item header,
		// the top 3 bits give the kind and the low 5 bits give force or status. Example: header
		// 0x45 is a delta item with force 5. The payload is 0x2E - 1 = 45 bytes.
		case REPORT_MULTI_ALT: {
			int payLoadLength = Math.min(param_byte[idx + 1], param_byte.length);
			idx += 4;

			while (idx < payLoadLength) {
				byte header = param_byte[idx];
				byte HDR = (byte) (header & 0xE0);
				// A pen-up item takes 2 bytes. Other low-bit values are skipped without an event.
				if (HDR == (byte) 0x80) {	// Pen Up MVALT.
					if ((byte) (header & 0x1F) == 6) {
						onPenup((byte) 0);
					}
					idx += 2;
				} else if (HDR == (byte) 0x20) { // absolute position, saved for following deltas
					// An absolute item is 10 bytes: header, 4 bytes X, 4 bytes Y, seq. Unlike
					// REPORT_MULTI, these items are not checked against seqNum and do not advance
					// it.
					if (idx + 10 > param_byte.length) {
						break;
					}
					byte force = (byte) (header & 0x1F);
					idx++;
					byte4dword[0] = param_byte[idx++];
					byte4dword[1] = param_byte[idx++];
					byte4dword[2] = param_byte[idx++];
					byte4dword[3] = param_byte[idx++];
					lastRawX = (int) toint(byte4dword);
					byte4dword[0] = param_byte[idx++];
					byte4dword[1] = param_byte[idx++];
					byte4dword[2] = param_byte[idx++];
					byte4dword[3] = param_byte[idx++];
					lastRawY = (int) toint(byte4dword);
					byte seq = param_byte[idx++];
					long oullRawX = lastRawX;
					frac_y = frac_x = (int) (oullRawX & 0x0007);
					int patRC = patPhysical2Logical(toUnsignedLong(lastRawX)>>3,
							toUnsignedLong(lastRawY)>>3,
							0);
					if (patRC < 0) {
						LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] Not supported pattern-3");
						return;
					}
					onCoord(System.currentTimeMillis(), oullPage, (short) (ousLogicalX<<3), (short) (ousLogicalY<<3), force, seq);
				} else if (HDR == (byte) 0x40) { // Add deltaX, deltaY to the last absolute position
					// A delta item is 6 bytes: header, 2 bytes signed delta X, 2 bytes delta Y,
					// seq.
					if (idx + 6 > param_byte.length) {
						break;
					}
					byte force = (byte) (header & 0x1F);
					idx++;
					// Signed 16bit
					byte4dword[0] = param_byte[idx++];
					byte4dword[1] = param_byte[idx++];
					byte4dword[2] = 0;
					byte4dword[3] = 0;
					// Zero-filling the top two bytes and casting to short gives a signed 16-bit
					// delta. Example: {0xFE, 0xFF} gives 65534, which becomes -2.
					short deltaX = (short)((int)toint(byte4dword));
					byte4dword[0] = param_byte[idx++];
					byte4dword[1] = param_byte[idx++];
					byte4dword[2] = 0;
					byte4dword[3] = 0;
					short deltaY = (short)((int)toint(byte4dword));
					byte seq = param_byte[idx++];
					// lastRawX and lastRawY are not updated here, so each delta is relative to the
					// last absolute item, not to the previous delta.
					long oullRawX = (lastRawX & 0xFFFFFFFFL) + deltaX;
					long oullRawY = (lastRawY & 0xFFFFFFFFL) + deltaY;
					frac_y = frac_x = (int) (oullRawX & 0x0007);
					int patRC = patPhysical2Logical(oullRawX>>3,
							oullRawY>>3,
							0);
					if (patRC < 0) {
						LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] Not supported pattern-4");
						return;
					}
					onCoord(System.currentTimeMillis(), oullPage, (short) (ousLogicalX<<3), (short) (ousLogicalY<<3), force, seq);
				} else {
					// unsupported header: stop parsing this report
					break;
				}
				Thread.sleep(1);
			}
			break;
		}

		// The payload is 0x0B - 1 = 10 bytes: 4 bytes X, 4 bytes Y, force, seq.
		case REPORT_SINGLE_POS: {
			if( !deviceInfoReceived) {
				// NO CTS Sent
				sendStartupAck();
				return;
			}

			byte4dword[0] = param_byte[idx++];
			byte4dword[1] = param_byte[idx++];
			byte4dword[2] = param_byte[idx++];
			byte4dword[3] = param_byte[idx++];
			long rawX = (int) toint(byte4dword);

			byte4dword[0] = param_byte[idx++];
			byte4dword[1] = param_byte[idx++];
			byte4dword[2] = param_byte[idx++];
			byte4dword[3] = param_byte[idx++];
			long rawY = (int) toint(byte4dword);
			frac_x = (int) (rawX & 0x0007);
			frac_y = (int) (rawY & 0x0007);
			int patRC = patPhysical2Logical(toUnsignedLong((int) rawX)>>3,
					toUnsignedLong((int) rawY)>>3,
					0);
			if (patRC < 0) {
				LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] Not supported pattern-1");
				return;
			}
			byte FSR = utilForceAdjust(param_byte[idx++]);

			byte seq = param_byte[idx++];
			LOG.e(LOG_TAG_PG_HID, "[HidHandleMessage] SR - DUMP Length: " + param_byte.length + ":" +  getHexString(param_byte,0,param_byte.length));
			LOG.d(LOG_TAG_PG_HID, "[HidHandleMessage] SR - X:" + (ousLogicalX<<3) + " Y:" + (ousLogicalY<<3) + " FSR:"	+ FSR + " SEQ:" + ByteUtils.UNSIGNED16(seq));

			seqMismatch = isSeqMismatch(seq);

			LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage:CMLog] bTimetoSendNewSession ?? " + m_bNewSession);
			if( m_bNewSession == false) {
				LOG.d(LOG_TAG_PG_HID, "[HidHandleMessage:CMLog] onNewSession:INPUT_REPORT_ID_DEVICE_POSITION");
				onNewSession(System.currentTimeMillis(),
						this.vendorId,
						this.productId,
						this.penSerial.toString());

				m_bNewSession = true;
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage:CMLog] onNewSession: vid = " + this.vendorId + " : pid = " + this.productId + " : serial = " + this.penSerial.toString());
			} else {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage:CMLog] Don't send NewSession since bTimetoSendNewSession is false");
			}

			if (seqMismatch == true && ignoreSeqMismatch == false) {
				LOG.i(LOG_TAG_PG_HID,"[HidHandleMessage] SR - onCoord()::Discard event");
			} else {
				onCoord(System.currentTimeMillis(), oullPage, (short) (ousLogicalX<<3 | frac_x ), (short) (ousLogicalY<<3 | frac_y ), (byte) (FSR), seq);
				advanceSeqNum();
			}
			break;
		}

		// The payload is 0x03 - 1 = 2 bytes, status then seq. Unlike the REPORT_MULTI items, the
		// status is not masked.
		case REPORT_NO_POS: {

			LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] NO POSITION REPORT <<<<< " + getHexString(param_byte, 0,1)
					+ getHexString(param_byte, 1,2));
			byte status = param_byte[idx++];
			byte seq = param_byte[idx++];

			boolean stp = false;

			if (status == 0) {
				LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] SR - DECODE FAILED - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			} else if (status == 1) {
				LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] SR - LOCKED SEGMENT - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			} else if (status == 2) {
				LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] SR - NON ANOTO PAPER - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			} else if (status == 3) {
				LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] SR - FRAME SKIPPED - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			} else if (status == 4) {
				LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage] SR - CAMERA RESTARTED - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			} else if (status == 5) {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] SR - PEN DOWN - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			} else if (status == 6) {
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] SR - PEN UP - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			} else {
				stp = true;
				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage] SR - Unknown - SEQ:" +
						ByteUtils.UNSIGNED16(seq));
			}

			// An unknown status advances the sequence and returns without using the comparison
			// just made.
			seqMismatch = isSeqMismatch(seq);
			if (stp) {
				advanceSeqNum();
				return;
			}
			// On a mismatch, a pen-up with the received seq is still sent, and the sequence is not
			// advanced.
			if (seqMismatch && !ignoreSeqMismatch) {
				onPenup(seq);
				LOG.i(LOG_TAG_PG_HID,"[HidHandleMessage] SR - onNoCoord()::Discard event");
				return;
			}
			if (status == 0) {
				onNoCoord((short) 0, seq);
			} else if (status == 1) {
				onNoCoord((short) 1, seq);
			} else if (status == 2) {
				onNoCoord((short) 2, seq);
			} else if (status == 3) {
				onNoCoord((short) 3, seq);
			} else if (status == 4) {
				onNoCoord((short) 4, seq);
			} else if (status == 5) {
				if (m_bNewSession) {
					onPendown(seq);
				}
			} else if (status == 6) {
				if (m_bNewSession) {
					onPenup(seq);
				}
			}

			advanceSeqNum();
			break;
		}

		// The payload is 0x04 - 1 = 3 bytes: packet id followed by 2 bytes. Exceptions thrown here
		// are caught in parseInputData, which then drops the rest of the read buffer.
		case REPORT_CMD_RTS: {
			int nPacketID;
			nPacketID = param_byte[idx++];
			// Packet 0 sets the expected sequence and grants CTS once pen info is known. Starting
			// from 10, pen info is requested 11 times (retryCount 10 down to 0). The next packet 0
			// without info finds -1, resets the counter and throws.
			if (nPacketID == 0) {
				byte nNextSeqNum = param_byte[idx++];
				resetSeqNumber(nNextSeqNum);
				//Get PENINFO
				if( !deviceInfoReceived && retryCount >= 0) {
					try {
						requestPenInfo();
					} catch (Exception e) {
						// retried on the next RTS
					}
					retryCount --;
					return;
				}
				if( retryCount < 0) {
					retryCount = MAX_READ_RETRIES;
					throw new Exception("Abnormal USB State");
				}
				sendCts(param_byte);
			} else if (nPacketID == 1) {
				byte first = param_byte[idx++];
				byte last = param_byte[idx++];

				LOG.d(LOG_TAG_PG_HID,"[HidHandleMessage:Seq] ACK REQUEST - First: " + ByteUtils.UNSIGNED16(first) + " Last: " + ByteUtils.UNSIGNED16(last) + " Next: " + ByteUtils.UNSIGNED16(currentSeqNum()));

				// Compares the pen's last number with the last accepted one, which is expected
				// minus 1. Example: expected 0x10 means current 0x0F, so last = 0x0F is ACKed and
				// anything else is NACKed.
				byte nSeqNum = currentSeqNum();
				nSeqNum = (byte) (nSeqNum - 1);
				LOG.d(LOG_TAG_PG_HID, "[HidHandleMessage:Seq] Current Sequence : " + ByteUtils.UNSIGNED16(nSeqNum));
				boolean ack = true;

				if((ignoreSeqMismatch == false) && nSeqNum != last) {
					LOG.e(LOG_TAG_PG_HID,"[HidHandleMessage:Seq:Control] !!!!!! Set NACK : CurrentSeq: " + ByteUtils.UNSIGNED16(nSeqNum) + " NextSeq: " + ByteUtils.UNSIGNED16(currentSeqNum()) + " LastSeq: " + ByteUtils.UNSIGNED16(last));
					ack = false;
				}

				// Before pen info is known, the reply is always NACK and the info request is
				// repeated.
				if( !deviceInfoReceived) {
					requestPenInfo();
					sendSeqAck(false, last);
				} else {
					sendSeqAck(ack, last);
				}

				if( retryCount < 0) {
					retryCount = MAX_READ_RETRIES;
					throw new Exception("Abnormal USB State");
				}
			}
			break;
		}

		default:
			Thread.sleep(1);
			break;
		}
	}

	/**
	 * Each value is the total report size including the id byte, and parseInputData subtracts 1.
	 * Example: id 0x0E maps to 11, giving a 10-byte payload.
	 */
	protected Hashtable<Byte, Integer> getSupportedReportCodes()
	{
		if(reportCodes == null)
		{
			Hashtable<Byte, Integer> reportCodes2 = new Hashtable<Byte, Integer>();
			reportCodes2.put(Byte.valueOf((byte) 0x0B), Integer.valueOf(0x0023));
			reportCodes2.put(Byte.valueOf((byte) 0x05), Integer.valueOf(0x0003));
			reportCodes2.put(Byte.valueOf((byte) 0x09), Integer.valueOf(0x0019));
			reportCodes2.put(Byte.valueOf((byte) 0x0D), Integer.valueOf(0x0004));
			reportCodes2.put(Byte.valueOf((byte) 0x0E), Integer.valueOf(0x000b));
			reportCodes2.put(Byte.valueOf((byte) 0x0F), Integer.valueOf(0x0003));
			reportCodes2.put(Byte.valueOf((byte) 0x0C), Integer.valueOf(0x002E));
			reportCodes = reportCodes2;
		}
		return reportCodes;
	}

	/**
	 * Returns how many trailing bytes were left unconsumed, and run moves exactly those to the
	 * front of its buffer. nRead counts bytes not yet consumed, and idx is the read position.
	 */
	protected int parseInputData(byte[] dwDataBuff, int nRead)
	{
		Hashtable<Byte, Integer> reportCodes = getSupportedReportCodes();
		int report_length;

		LOG.d(LOG_TAG_PG_HID,"[parseInputData] #### input length : " + nRead);
		LOG.d(LOG_TAG_PG_HID,"[parseInputData] #### Input Data dump :" + getHexString(dwDataBuff, 0, nRead));

		// Two bytes or fewer cannot hold a header and any payload, so all of them are kept for the
		// next read.
		if (nRead <= 2) {
			LOG.e(LOG_TAG_PG_HID,"[parseInputData] #### just return remaining data less than 2");
			return nRead;
		}
		int idx = 0;
		LOG.d(LOG_TAG_PG_HID,"[parseInputData] #### -------------------------------------------");
		while( nRead > 0) {
			byte report_type = dwDataBuff[idx++];
			// HID input report headers
			if(report_type == (byte) 0xA1 || report_type == (byte) 0xB1) {
				if (nRead < 2) break;
				byte report_id = dwDataBuff[idx++];
				nRead -= 2;
				LOG.d(LOG_TAG_PG_HID,"[parseInputData] #### report id : " + ByteUtils.UNSIGNED16(report_id));
				if(reportCodes.containsKey(report_id)) {
					report_length = reportCodes.get(report_id) - 1;
					LOG.d(LOG_TAG_PG_HID,"[parseInputData] #### needed Bytes : " + report_length);
					// For a partial report, the 2 header bytes are added back so the returned tail
					// starts at the header. Example: 10 bytes left starting with A1 0E, which
					// needs 10 payload bytes but has only 8, returns 10.
					if (nRead < report_length) {
						nRead += 2;
						break;
					}
					if(!m_readBuffers.containsKey(report_length)) {
						m_readBuffers.put(report_length,new byte[report_length]);
					}
					byte[] copied_buff = m_readBuffers.get(report_length);
					System.arraycopy(dwDataBuff, idx, copied_buff, 0, report_length);
					try {
						LOG.d(LOG_TAG_PG_HID,"[parseInputData] #### HidHandleMessage : " + ByteUtils.UNSIGNED16(report_type) + " ReportId:" + ByteUtils.UNSIGNED16(report_id));
						LOG.d(LOG_TAG_PG_HID,"[parseInputData] #### buffer dump :" + getHexString(copied_buff,0,copied_buff.length));
						HidHandleMessage(PenModel.ADP_601,report_type, report_id, copied_buff);
						nRead -= report_length;
						idx += report_length;
					} catch (Exception e) {
						// A failing handler drops everything left in this read.
						nRead = 0;
						idx = 0;
					}
				} else {
					// remaining data may be padding
					nRead = 0;
				}
			} else {
				// Bytes that are not a header are skipped one at a time.
				nRead--;
			}
		}
		return nRead;
	}

	/**
	 * Inputs are raw positions already shifted right by 3. Bits above 23 give the segment column
	 * and row (row * 48 + column), and the low 23 bits are the offset inside it. Pages are laid
	 * out in strips of nbrPages columns. Example: physX = 0x800000 + 5000 and physY = 100 give
	 * segment 1, which maps to 3114 pages of 2693 by 2226. That yields column 1, logical X 2307,
	 * logical Y 100, and page (1 << 40) | 1 = 1099511627777.
	 */
	public int patPhysical2Logical(long physX, long physY, long segmentType) {
		long segment = (physY >> 23) * 48L + (physX >> 23);
		long offsetX = physX & 0x7FFFFFL;
		long offsetY = physY & 0x7FFFFFL;

		boolean found = lookupSegment((int) segmentType, (int) segment);
		long nbrPages = olNbrPages;
		long pageWidth = olPageWidth;
		long pageHeight = olPageHeight;
		// An unsupported segment zeroes the outputs and returns -2. Every caller checks for a
		// negative result and abandons the report.
		if (!found) {
			oullPage = 0L;
			ousLogicalX = 0;
			ousLogicalY = 0;
			return -2;
		}

		long pageRow = offsetY / pageHeight;
		long stripIdx = offsetX / (nbrPages * pageWidth);
		long stripOffsetX = offsetX - nbrPages * stripIdx * pageWidth;
		long pageCol = stripOffsetX / pageWidth;
		oullPage = segmentType << 52 | segment << 40 | pageRow << 24 | stripIdx << 12 | pageCol;
		ousLogicalX = (int) (stripOffsetX - pageWidth * pageCol);
		ousLogicalY = (int) (offsetY - pageHeight * pageRow);
		return 0;
	}

	public void print_buffer(PenModel model, byte param_byte, byte param_byte2, byte[] buffer) {

	}

	/**
	 * Fills slots 0 to 31 with the same sizes that lookupSegment writes on each call.
	 */
	private void initSegmentTable() {
		for (int i = 0; i < 32; i++) {
			segmentSizes[i] = new SegmentSize(0,0,0);
		}

		segmentSizes[0].nbrPages = 40;
		segmentSizes[0].pageWidth = 2700;
		segmentSizes[0].pageHeight = 2700;
		segmentSizes[1].nbrPages = 64;
		segmentSizes[1].pageWidth = 8192;
		segmentSizes[1].pageHeight = 8192;
		segmentSizes[2].nbrPages = 256;
		segmentSizes[2].pageWidth = 1330;
		segmentSizes[2].pageHeight = 2389;
		segmentSizes[3].nbrPages = 256;
		segmentSizes[3].pageWidth = 1092;
		segmentSizes[3].pageHeight = 2065;
		segmentSizes[4].nbrPages = 2517;
		segmentSizes[4].pageWidth = 1666;
		segmentSizes[4].pageHeight = 1621;
		segmentSizes[5].nbrPages = 32;
		segmentSizes[5].pageWidth = 2164;
		segmentSizes[5].pageHeight = 2852;
		segmentSizes[6].nbrPages = 128;
		segmentSizes[6].pageWidth = 958;
		segmentSizes[6].pageHeight = 2065;
		segmentSizes[7].nbrPages = 1024;
		segmentSizes[7].pageWidth = 558;
		segmentSizes[7].pageHeight = 357;
		segmentSizes[8].nbrPages = 32;
		segmentSizes[8].pageWidth = 708;
		segmentSizes[8].pageHeight = 916;
		segmentSizes[9].nbrPages = 32;
		segmentSizes[9].pageWidth = 1344;
		segmentSizes[9].pageHeight = 2399;
		segmentSizes[10].nbrPages = 256;
		segmentSizes[10].pageWidth = 1354;
		segmentSizes[10].pageHeight = 1202;
		segmentSizes[11].nbrPages = 256;
		segmentSizes[11].pageWidth = 1213;
		segmentSizes[11].pageHeight = 1070;
		segmentSizes[12].nbrPages = 32;
		segmentSizes[12].pageWidth = 822;
		segmentSizes[12].pageHeight = 1070;
		segmentSizes[13].nbrPages = 256;
		segmentSizes[13].pageWidth = 708;
		segmentSizes[13].pageHeight = 916;
		segmentSizes[14].nbrPages = 32;
		segmentSizes[14].pageWidth = 404;
		segmentSizes[14].pageHeight = 1004;
		segmentSizes[15].nbrPages = 128;
		segmentSizes[15].pageWidth = 908;
		segmentSizes[15].pageHeight = 1584;
		segmentSizes[16].nbrPages = 16;
		segmentSizes[16].pageWidth = 431;
		segmentSizes[16].pageHeight = 555;
		segmentSizes[17].nbrPages = 128;
		segmentSizes[17].pageWidth = 1895;
		segmentSizes[17].pageHeight = 1566;
		segmentSizes[18].nbrPages = 512;
		segmentSizes[18].pageWidth = 8192;
		segmentSizes[18].pageHeight = 8192;
		segmentSizes[19].nbrPages = 32;
		segmentSizes[19].pageWidth = 798;
		segmentSizes[19].pageHeight = 1046;
		segmentSizes[20].nbrPages = 256;
		segmentSizes[20].pageWidth = 1344;
		segmentSizes[20].pageHeight = 2346;
		segmentSizes[21].nbrPages = 1024;
		segmentSizes[21].pageWidth = 512;
		segmentSizes[21].pageHeight = 512;
		segmentSizes[22].nbrPages = 3114;
		segmentSizes[22].pageWidth = 2693;
		segmentSizes[22].pageHeight = 2226;
		segmentSizes[23].nbrPages = 256;
		segmentSizes[23].pageWidth = 1344;
		segmentSizes[23].pageHeight = 2345;
		segmentSizes[24].nbrPages = 32;
		segmentSizes[24].pageWidth = 1202;
		segmentSizes[24].pageHeight = 1354;
		segmentSizes[25].nbrPages = 128;
		segmentSizes[25].pageWidth = 1068;
		segmentSizes[25].pageHeight = 3077;
		segmentSizes[26].nbrPages = 256;
		segmentSizes[26].pageWidth = 1330;
		segmentSizes[26].pageHeight = 2601;
		segmentSizes[27].nbrPages = 32;
		segmentSizes[27].pageWidth = 1770;
		segmentSizes[27].pageHeight = 2709;
		segmentSizes[28].nbrPages = 32;
		segmentSizes[28].pageWidth = 4264;
		segmentSizes[28].pageHeight = 4952;
		segmentSizes[29].nbrPages = 32;
		segmentSizes[29].pageWidth = 916;
		segmentSizes[29].pageHeight = 1783;
		segmentSizes[30].nbrPages = 32;
		segmentSizes[30].pageWidth = 1092;
		segmentSizes[30].pageHeight = 2065;
		segmentSizes[31].nbrPages = 10;
		segmentSizes[31].pageWidth = 3064;
		segmentSizes[31].pageHeight = 4864;
	}

	/**
	 * Written by patPhysical2Logical and read by the report handlers immediately after each call.
	 */
	public long oullPage;
	public int ousLogicalX, ousLogicalY;
	/**
	 * Low 3 bits of the last raw coordinates, ORed back into the logical coordinates by the
	 * position handlers.
	 */
	public int frac_x, frac_y;

}
