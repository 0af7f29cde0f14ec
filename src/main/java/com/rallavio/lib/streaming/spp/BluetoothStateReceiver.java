package com.rallavio.lib.streaming.spp;

import app.pen.ConnectFailReason;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Bluetooth state change event by Intent & manage of it.
 * @see BluetoothDevice#ACTION_BOND_STATE_CHANGED
 * @see BluetoothDevice#ACTION_ACL_DISCONNECTED
 */
final class BluetoothStateReceiver extends BroadcastReceiver {

	/**
	 * Owner that receives the disconnect callback; set once at construction.
	 */
	final PGSPPInterface sppInterface;

	BluetoothStateReceiver(PGSPPInterface sppInterface) {
		this.sppInterface = sppInterface;
	}

	@Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Check action
        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // Extract Bond state:int
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
        }
        else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

            // Only the pen's own link ends the session, as OnDisconnected with
            // REASON_SOCKET_ERROR; other devices' links come and go.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.getAddress().equals(this.sppInterface.mTargetBtAddress))
                this.sppInterface.OnDisconnected(ConnectFailReason.REASON_SOCKET_ERROR);
            
        }
    }
}
