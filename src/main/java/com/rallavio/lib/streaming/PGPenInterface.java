package com.rallavio.lib.streaming;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;

import com.rallavio.lib.data.pen.PenSerial;
import com.rallavio.lib.util.ByteUtils;
import com.rallavio.lib.util.PGUtils;

import java.nio.charset.StandardCharsets;

/**
 * Base of the pen transports (BLE, SPP, HID) and the pen protocol they share.
 *
 * Frames from the pen: 0xFE, flags, len N, N bytes of data, crc, where crc is the low byte of the
 * sum of bytes 1..N+2. Flags 0x10 carry the stream and device messages (parserStreamingPacket),
 * 0x20 USB command answers, 0x30 firmware-update answers. Frames to the pen: 0xEF, 0x01, len, data,
 * crc. A host message is the data 0x10, 3, id, p1, p2 (HandlerHostMessage).
 *
 * Data of a stream frame starts with a DevMessageParamId; numbers are little endian:
 * RTS 0 next-seq (the pen opens a session) or RTS 1 first last (the pen asks for an ack of its
 * items first..last); PEN_INFO serial(8) vid(2) pid(2) hover-support name...; POSITION seq flags
 * address(8) x(2) y(2) force; NO_POSITION seq status (5 pen down, 6 pen up, else the reason no
 * position was read); the answers to host messages carry their values after the id.
 *
 * Session: the first RTS reports STATE_CONNECTED; the owner then asks for the pen info. Once the
 * pen info is in, the host sends CTS (param 0 keeps the stream paused, 1 runs it). Stream items carry
 * a sequence number; an item out of sequence is dropped, and the next ack request is answered with a
 * NACK naming the last item received, so the pen sends the rest again.
 *
 * penConnectReq(address, listener, flag, value): BLE reads the flag as "start the stream paused",
 * SPP as the same and the value as the connect retries, HID ignores both.
 */
public abstract class PGPenInterface {

	public enum NOTIFY_CONNECTION {
		NC_CONNECT_STATE
	}

	public class NotifyConnectStateArgs {
		public final ConnectState state;
		public final ConnectFailReason reason;

		public NotifyConnectStateArgs(ConnectState state, ConnectFailReason reason) {
			this.state = state;
			this.reason = reason;
		}
	}

	/**
	 * Host message ids; the ordinal goes on the wire. Requests with a value take p1 0 to read it,
	 * 0x10 | on to set it (sleep and alarm controls).
	 */
	public enum HostMessageParamId {
		HOST_PARAMID_PEN_INFO_REQ, HOST_PARAMID_BAT_INFO_REQ, HOST_PARAMID_MEM_INFO_REQ, HOST_PARAMID_ERASE_MEM_REQ,
		HOST_PARAMID_SOUND_CONTROL_REQ, HOST_PARAMID_FLOW_CTRL_REQ, HOST_PARAMID_OP_MODE_REQ,
		HOST_PARAMID_HOVER_ENABLE_REQ, HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ, HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ,
		HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ, HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ, HOST_PARAMID_CTS,
		HOST_PARAMID_SEQ_ACK
	}

	/**
	 * Device message ids; the ordinal is the first data byte of a stream frame. The answer to a
	 * host request has the request's ordinal.
	 */
	public enum DevMessageParamId {
		RHC_DEV_PEN_INFO, RHC_DEV_BATTERY, RHC_DEV_MEM_USED, RHC_DEV_MEM_ERASED, RHC_DEV_SOUND, RHC_DEV_FLOW_CTRL,
		RHC_DEV_OP_MODE, RHC_DEV_HOVER_MODE, RHC_DEV_NOCONNECTION_ALARM, RHC_DEV_IDLE_SLEEP, RHC_DEV_CONNECTION_SLEEP,
		RHC_DEV_SLEEP_NOTI, RHC_DEV_RTS, RHC_DEV_POSITION, RHC_DEV_NO_POSITION, RHC_DEV_UNKNOWN
	}

	public static byte mPenMode = 0;

	public OnPenDataListener mOnPenDataListener = null;
	public volatile boolean mbConnReqCancelled = false;
	protected boolean mbGotPenInfo = false;
	protected boolean mbCTSSent = false;
	protected boolean mbGotRTS = false;
	protected boolean mbCTSParamPaused = false;
	/** Take the sequence number of the next stream item as the expected one. */
	protected boolean mbRestSeq = true;
	/** Every item up to the expected sequence number has come in. */
	protected boolean bACK = true;
	protected PGUtils m_Utils = null;

	private byte mNextSeq = 0;

	protected abstract void OnConnectFailed(ConnectFailReason reason);

	protected abstract void OnDisconnected(ConnectFailReason reason);

	protected abstract void sendHostMessage(byte[] buf, byte size);

	public abstract void destroy();

	public abstract void penCancelReq();

	public abstract void penClearMemory();

	public abstract void penConnectReq(String address, OnPenDataListener listener, boolean flag, int value);

	public abstract void penDisconnectReq();

	public abstract boolean penBatteryInfoReq();

	public abstract boolean penConfirmSleepNotification(boolean accept);

	public abstract boolean penGetConnectionSleepTimeout();

	public abstract boolean penGetIdleSleepControl();

	public abstract boolean penGetMemoryUsed();

	public abstract boolean penGetNoConnectionAlarm();

	public abstract boolean penGetSleepNotificationStatus();

	public abstract boolean penGetSoundStatus();

	public abstract boolean penPauseStream();

	public abstract boolean penPenInfoReq();

	public abstract boolean penResumeStream();

	public abstract boolean penSetConnectionSleepTimeout(boolean enable, short timeout);

	public abstract boolean penSetHoverMode(byte mode);

	public abstract boolean penSetIdleSleepControl(boolean enable, short timeout);

	public abstract boolean penSetNoConnectionAlarm(boolean enable);

	public abstract boolean penSetOpMode(byte mode);

	public abstract boolean penSetSleepNotificationControl(boolean enable);

	public abstract boolean penSetSoundControl(byte type, boolean enable);

	/**
	 * Reports a connection state to the listener, then lets the transport clean up after a failed
	 * or lost connection (BLE drops the listener there, so it is told first).
	 */
	public void NotifyConnection(NOTIFY_CONNECTION type, NotifyConnectStateArgs args) {
		OnPenDataListener listener = mOnPenDataListener;
		if (listener != null) {
			listener.onConnectState(args.state, args.reason);
		}
		if (args.state == ConnectState.STATE_CONNECT_FAILED) {
			OnConnectFailed(args.reason);
		} else if (args.state == ConnectState.STATE_DISCONNECTED) {
			OnDisconnected(args.reason);
		}
	}

	/** The pen opened a session on the link. */
	protected void OnConnected() {
		NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE,
				new NotifyConnectStateArgs(ConnectState.STATE_CONNECTED, ConnectFailReason.REASON_NONE));
	}

	protected boolean HandlerHostMessage(HostMessageParamId id, byte param1, byte param2) {
		byte[] message = { (byte) id.ordinal(), param1, param2 };
		sendHostMessage(message, (byte) message.length);
		return true;
	}

	public boolean checkCRCBLEPacket(byte[] packet) {
		return packet != null && checkCRCBLEPacket(packet, 0);
	}

	/** True when buf holds, at offset, a whole frame whose crc matches. */
	public boolean checkCRCBLEPacket(byte[] buf, int offset) {
		if (offset + 4 > buf.length) {
			return false;
		}
		int len = buf[offset + 2] & 0xFF;
		if (offset + len + 4 > buf.length) {
			return false;
		}
		byte crc = 0;
		for (int i = offset + 1; i < offset + len + 3; i++) {
			crc += buf[i];
		}
		return crc == buf[offset + len + 3];
	}

	public DevMessageParamId GetSctCommand(byte id) {
		DevMessageParamId[] ids = DevMessageParamId.values();
		return id >= 0 && id < ids.length ? ids[id] : DevMessageParamId.RHC_DEV_UNKNOWN;
	}

	private static long readLong(byte[] data, int offset, int count) {
		long value = 0;
		for (int i = count - 1; i >= 0; i--) {
			value = value << 8 | (data[offset + i] & 0xFF);
		}
		return value;
	}

	private void sendCts() {
		mbCTSSent = true;
		HandlerHostMessage(HostMessageParamId.HOST_PARAMID_CTS, mbCTSParamPaused ? (byte) 0 : (byte) 1, (byte) 0);
	}

	/**
	 * Checks a stream item's sequence number. An item out of sequence is dropped and the next ack
	 * request gets a NACK.
	 */
	private boolean acceptSeq(byte seq) {
		if (mbRestSeq) {
			mbRestSeq = false;
			mNextSeq = seq;
		}
		if (seq != mNextSeq) {
			bACK = false;
			return false;
		}
		bACK = true;
		mNextSeq++;
		return true;
	}

	/** Decodes one stream frame (0xFE, flags, len, data, crc) into the listener's callbacks. */
	public void parserStreamingPacket(byte[] packet) {
		OnPenDataListener listener = mOnPenDataListener;
		int len = packet[2] & 0xFF;
		if (listener == null || len == 0) {
			return;
		}
		int d = 3;
		switch (GetSctCommand(packet[d])) {
		case RHC_DEV_RTS:
			if (packet[d + 1] == 0) {
				mNextSeq = packet[d + 2];
				mbRestSeq = false;
				bACK = true;
				mbCTSSent = false;
				if (!mbGotRTS) {
					mbGotRTS = true;
					OnConnected();
				}
				if (mbGotPenInfo) {
					sendCts();
				}
			} else {
				byte last = packet[d + 3];
				byte received = (byte) (mNextSeq - 1);
				boolean ack = bACK && received == last;
				HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SEQ_ACK, ack ? (byte) 1 : (byte) 0, received);
			}
			break;
		case RHC_DEV_PEN_INFO:
			mbGotPenInfo = true;
			// CTS goes before the pen info is passed on, so the owner's stream commands follow it.
			if (mbGotRTS && !mbCTSSent) {
				sendCts();
			}
			String name = new String(packet, d + 14, len - 14, StandardCharsets.US_ASCII);
			listener.onPenInfo(System.currentTimeMillis(), (short) readLong(packet, d + 9, 2),
					(short) readLong(packet, d + 11, 2), new PenSerial(readLong(packet, d + 1, 8)).toString(), name,
					packet[d + 13]);
			break;
		case RHC_DEV_POSITION:
			if (acceptSeq(packet[d + 1])) {
				listener.onCoord(System.currentTimeMillis(), readLong(packet, d + 3, 8),
						(short) readLong(packet, d + 11, 2), (short) readLong(packet, d + 13, 2), packet[d + 15],
						packet[d + 1], (packet[d + 2] & 0x01) != 0);
			}
			break;
		case RHC_DEV_NO_POSITION:
			if (acceptSeq(packet[d + 1])) {
				if (packet[d + 2] == 5) {
					listener.onPendown(packet[d + 1]);
				} else if (packet[d + 2] == 6) {
					listener.onPenup(packet[d + 1]);
				} else {
					listener.onNoCoord(packet[d + 2], packet[d + 1]);
				}
			}
			break;
		case RHC_DEV_BATTERY:
			listener.onBatteryStatus(ByteUtils.UNSIGNED16(packet[d + 1]));
			break;
		case RHC_DEV_MEM_USED:
			listener.onMemoryUsed(ByteUtils.UNSIGNED16(packet[d + 1]));
			break;
		case RHC_DEV_MEM_ERASED:
			listener.onMemoryCleared();
			break;
		case RHC_DEV_SOUND:
			listener.onSoundStatus(packet[d + 1], packet[d + 2]);
			break;
		case RHC_DEV_FLOW_CTRL:
			if (packet[d + 1] == 0) {
				listener.onStreamPaused();
			} else {
				listener.onStreamResumed();
			}
			break;
		case RHC_DEV_OP_MODE:
			mPenMode = packet[d + 1];
			listener.onPenModeChanged(packet[d + 1]);
			break;
		case RHC_DEV_HOVER_MODE:
			listener.OnHoverModeChanged(packet[d + 1]);
			break;
		case RHC_DEV_NOCONNECTION_ALARM:
			listener.onConnectionAlarmStatus(packet[d + 1] != 0);
			break;
		case RHC_DEV_IDLE_SLEEP:
			listener.onSleepIdleStatus(packet[d + 1], (short) readLong(packet, d + 2, 2));
			break;
		case RHC_DEV_CONNECTION_SLEEP:
			listener.onSleepConnectStatus(packet[d + 1], (short) readLong(packet, d + 2, 2));
			break;
		case RHC_DEV_SLEEP_NOTI:
			// 0: notification status, 1: the pen is about to sleep, 2: nothing to confirm
			if (packet[d + 1] == 0) {
				listener.OnSleepNotificationStatus(packet[d + 2] != 0);
			} else if (packet[d + 1] == 1) {
				listener.OnSleepNotification();
			} else {
				listener.OnSleepNotificationError();
			}
			break;
		default:
			break;
		}
	}
}
