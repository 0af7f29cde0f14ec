/*
 * Connects the HID manager's socket, calling setupConnection up to twice and stopping early on
 * success or when the manager's cancel flag is set. It then marks the manager connected only if
 * both streams exist and reports exactly one outcome: onConnected, or a single failure reason.
 */
package com.rallavio.lib.streaming.hid;

import app.pen.ConnectFailReason;

import com.rallavio.lib.log.LOG;

import java.util.Hashtable;

final class HidConnectTask implements Runnable {
	final PGHIDManager hidManager;

	HidConnectTask(PGHIDManager hidManager) {
		this.hidManager = hidManager;
	}

	@Override
	public final void run() {
		// With retry starting at 2, a failure on the second attempt (retry == 1) reports
		// REASON_UNKNOWN, and failReported stops a second REASON_SOCKET_ERROR report after the
		// loop.
		int retry = 2;
		boolean failReported = false;
		do {
			LOG.d("PGHidManager",
					"HID:CONNECT ..... ReqBTConnect() start. retry count ----> "
							+ retry);
			try {
				if (hidManager.setupConnection()) {
					// Setting 0 here makes the decrement below give -1, which ends the loop.
					retry = 0;
				}
			} catch (Exception e) {
				LOG.e("PGHidManager",
						"HID:CONNECT ..... ..... Exception@setupConnection. Code : "
								+ e.getMessage());
				try {
					if (hidManager.m_interruptSocket != null) {
						LOG.e("PGHidManager",
								"HID:CONNECT ..... ..... socket close()");
						hidManager.m_interruptSocket.close();
						hidManager.m_interruptSocket = null;
					}
				} catch (Exception e2) {
				}
				if (retry == 1) {
					LOG.e("PGHidManager",
							"HID:CONNECT ..... ..... throw exception...");
				    hidManager.OnConnectFailed(ConnectFailReason.REASON_UNKNOWN);
				    failReported = true;
					try {
						throw e;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			retry--;
		} while (retry > 0 && !hidManager.mbConnReqCancelled);
		// Success is judged by the streams, not by setupConnection's return value, and each new
		// connection gets a fresh read-buffer table.
		if ((hidManager.mInputstream != null)
				&& (hidManager.mOutputstream != null)) {
			hidManager.m_readBuffers = new Hashtable<>();
			LOG.d("PGHidManager",
					"[SDK_601]ReqBTConnect] stop");
			hidManager.m_bConnected = true;
		} else {
			hidManager.m_bConnected = false;
		}
		if (hidManager.m_bConnected){
			hidManager.onConnected();
		}
		else if (!failReported) {
			hidManager.OnConnectFailed(ConnectFailReason.REASON_SOCKET_ERROR);
		}
	}
}
