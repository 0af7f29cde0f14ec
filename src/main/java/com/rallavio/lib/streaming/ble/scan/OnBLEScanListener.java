/*
 * Receives each Bluetooth device a BLEScanManager scan hands to its listener.
 */
package com.rallavio.lib.streaming.ble.scan;

import android.bluetooth.BluetoothDevice;

public interface OnBLEScanListener {
	void onDeviceFound(BluetoothDevice device);
}
