/*
 * Wraps the system Bluetooth adapter for address lookups, bond checks, pairing and starting GATT
 * connections. The adapter is fetched once in the constructor, and pair removes any existing bond
 * before it creates a new one.
 */
package com.rallavio.lib.streaming.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class PGBTHandler {
	
    private static final String TAG = "BPBTHandler";
	private BluetoothGatt gatt = null;
	private BluetoothAdapter adapter;
	private Context context;
	
	public PGBTHandler(Context context) {
		this.context = context;
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothManager.getAdapter();
	}
	
	public boolean IsBonded(String address) {
	
		Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
		
		//If there are bonded devices
	    if (bondedDevices.size() > 0) {
	    	
	        for (Iterator<BluetoothDevice> iter = bondedDevices.iterator() ; iter.hasNext() ; ) {
	            BluetoothDevice deviceIter = iter.next();
	            // Matches when the given address contains a bonded device's address, so a longer
	            // string that holds that address also matches; with no bonded devices the result
	            // is false.
	            if (address.contains(deviceIter.getAddress())) {
					return true;
				}
	        }
	    }
	    
		return false;
	}
	
	public void connect(BluetoothDevice device, BluetoothGattCallback gattCallback) {
		// The returned GATT handle is not kept, so events arrive only through the given callback.
		device.connectGatt(context, false, gattCallback);
	}
	
	public BluetoothDevice getRemoteDevice(String deviceAddress) {
		return adapter.getRemoteDevice(deviceAddress);
	}

	public void pair(BluetoothDevice device) {
		unPair(device);

		try {
			// Leaves a short pause after removing the bond before createBond runs.
			long sleep = 100L;
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		device.createBond();
		try {
			device.setPairingConfirmation(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void unPair(BluetoothDevice device) {
		try {
			// removeBond is looked up by reflection; any failure, including the method not
			// existing, is swallowed.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			
			m.invoke(device, (Object[]) null);	
		}
		catch (Exception e) {
			e.getMessage();
		}
	}
}
