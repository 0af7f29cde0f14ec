/*
 * Logs when the device in manager.currentDevice reaches the bonded state and changes no state. A
 * missing extra defaults to 10 (BOND_NONE), so only an explicit 12 (BOND_BONDED) passes.
 */
package app.pen;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavio.lib.log.LOG;

final class BondReceiver
	extends BroadcastReceiver
{
	final PenManager manager;

	BondReceiver(PenManager pm)
	{
		manager = pm;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		LOG.d("PenManager", "PGSDK:BOND - deviceBondedMonitor()");

		if(intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 10) == 12)
		{
			BluetoothDevice bd = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			// Requires manager.currentDevice to be non-null when a bond broadcast arrives.
			if(bd.getAddress().equals(manager.currentDevice.getAddress()))
			{
				LOG.d("PenManager", "PGSDK:BOND - ++++++++++++++++++++++++++++++++++");
				LOG.d("PenManager", "PGSDK:BOND - Bonded....");
				LOG.d("PenManager", "PGSDK:BOND - ++++++++++++++++++++++++++++++++++");
			}
		}
	}
}
