package com.rallavio.lib.streaming.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Legacy LE scan that hands every device found to its listener. restartScan stops and starts the
 * scan again on a worker thread.
 */
public class BLEScanManager {
	String tag = "BLEScanManager";
	OnBLEScanListener listener = null;
	BluetoothAdapter bluetoothAdapter;
	BluetoothAdapter.LeScanCallback scanCallback = new DeviceScanCallback(this);

	public BLEScanManager(Context context) {
		bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public void setListener(OnBLEScanListener listener) {
		this.listener = listener;
	}

	public boolean startScan() {
		return bluetoothAdapter.startLeScan(scanCallback);
	}

	public void restartScan() {
		new Thread(new ScanRestartTask(this)).start();
	}

	public void stopScan() {
		bluetoothAdapter.stopLeScan(scanCallback);
	}
}
