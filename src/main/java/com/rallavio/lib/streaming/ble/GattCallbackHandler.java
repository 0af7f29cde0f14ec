/*
 * Receives Bluetooth GATT events for one PGBLEInterface and turns them into calls on it. Incoming
 * or read characteristic values go to its packet handler, a successful write sets its
 * writeCompleted flag, and connection changes become connect-state notifications. A successful
 * connection leads to service discovery, whose callback looks up the read and write
 * characteristics and reports a refused connection if either is absent. Closing a connection also
 * clears the owner's write characteristic, so later sends skip the write until discovery runs
 * again.
 */
package com.rallavio.lib.streaming.ble;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.rallavio.lib.streaming.PGPenInterface;

final class GattCallbackHandler extends BluetoothGattCallback {
	
	final PGBLEInterface owner;
	
	GattCallbackHandler(PGBLEInterface owner) {
		this.owner = owner;
	}
	
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        owner.handleCharacteristic(characteristic);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic,
                                           int status) {
        owner.handleCharacteristic(characteristic);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if ( status == BluetoothGatt.GATT_SUCCESS ) {
            // Only success sets the flag, so a failed write leaves SendOTA2BLE waiting until its
            // timeout and returning false.
            owner.writeCompleted = true;
        }              
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        if (newState == BluetoothGatt.STATE_CONNECTING) {

            try {
            	// Exceptions from the notification are discarded so they do not leave the
            	// callback.
            	owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(ConnectState.STATE_CONNECTING, ConnectFailReason.REASON_NONE));
            }
        	catch (Exception ex) {
        	}
            return;
        }
        else if (newState == BluetoothGatt.STATE_CONNECTED) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The characteristics are looked up in onServicesDiscovered once this discovery
                // finishes.
                gatt.discoverServices();
            }
            else
            {
                switch (status)
                {
                    // Status 133 closes the handle and clears the write characteristic before
                    // reporting a failed connection with REASON_POWER_OFF; other non-success codes
                    // except GATT_FAILURE fall to the default case and are ignored.
                    case 133:
                        gatt.disconnect();
                        gatt.close();
                        owner.writeCharacteristic = null;

                    	try {
                    		owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED, ConnectFailReason.REASON_POWER_OFF));
                    	}
                    	catch (Exception ex) {
                    	}
                        break;

                    // GATT_FAILURE while connected is reported as a disconnection with an unknown
                    // reason, and the handle is left open.
                    case BluetoothGatt.GATT_FAILURE:
						try {
							owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
									owner.new NotifyConnectStateArgs(ConnectState.STATE_DISCONNECTED, ConnectFailReason.REASON_UNKNOWN));
						} catch (Exception ex) {
						}
						break;
                    default:
                        break;
                }

            }
            return;
        }
        else
        {
            // Every state other than connecting and connected, including disconnected, first
            // releases the current handle.
            gatt.disconnect();
            gatt.close();

            owner.writeCharacteristic = null;

            // Connection has been terminated: report it as disconnected
            if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
            	try {
            		owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(ConnectState.STATE_DISCONNECTED, ConnectFailReason.REASON_NONE));
            	}
            	catch (Exception ex) {
            	}
                return;
            }
        }
        // Any other state (disconnecting): reconnect
        owner.gatt = owner.device.connectGatt(owner.context, false, owner.gattCallback);
    }

    @Override
    public final void onDescriptorWrite(
            BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Runs whatever the discovery status is; false means the read or write characteristic was
        // not found.
        if (owner.discoverCharacteristics(gatt) == false)
        {

        	try {
        		owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED, ConnectFailReason.REASON_REFUSED));
        	}
        	catch (Exception ex) {
        	}
        }
    }
}
