/*
 * Receives each device report from the adapter's LE scan and passes the device to the scan
 * manager's listener. The listener field is read on every report, so a listener set or cleared
 * after scanning starts takes effect on the next report.
 */
package com.rallavio.lib.streaming.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
	final BLEScanManager scanManager;

	DeviceScanCallback(BLEScanManager scanManager) {
		this.scanManager = scanManager;
	}

	@Override
	public final void onLeScan(BluetoothDevice device,
			int rssi, byte[] scanRecord) {
		// Any exception, including one thrown by the listener, is caught here so it never escapes
		// back into the adapter's callback.
		try {
			// Diagnostic messages are built here but not logged
			String tag = scanManager.tag;
			String addr = device.getAddress()
					.toString();
			String name = device.getName();
			StringBuilder logMessage = new StringBuilder(String.valueOf(addr))
					.append(name);
			tag = scanManager.tag;
			logMessage = new StringBuilder("rssi = ").append(rssi);
			OnBLEScanListener listener = scanManager.listener;
			if (null != listener) {
				listener.onDeviceFound(device);
			}
		} catch (Exception e) {
			e.toString();
			String tag = scanManager.tag;

		}
	}
}
