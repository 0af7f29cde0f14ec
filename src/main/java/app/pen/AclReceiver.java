/*
 * Receives Bluetooth bond and ACL broadcasts and drives PenManager's connection state for the
 * target pen. An ACL connect for the target's MAC sets connectPending. An ACL disconnect clears
 * it, then re-issues a waiting connect request when sppBusy is set, or otherwise ends the
 * connection or resets a scan. Bond-state changes are only logged.
 */
package app.pen;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavio.lib.log.LOG;

final class AclReceiver
	extends BroadcastReceiver
{
	final PenManager manager;

	AclReceiver(PenManager pm)
	{
		manager = pm;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED"))
		{
			// 12 and 11 are BluetoothDevice.BOND_BONDED and BOND_BONDING; -1 is used when the
			// extra is absent.
			int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
			if(bondState == 12)
			{
				LOG.e("PenManager", "PEN:CONNECT:BOND - bonding status changed to BOND_BONDED ");
			}
			else if(bondState == 11)
			{
				LOG.e("PenManager", "PEN:CONNECT:BOND - bonding status changed to BOND_BONDING ");
			}
		}
		// This is a separate if, so the bond-state check above and the ACL branches are
		// independent.
		if(action.equals("android.bluetooth.device.action.ACL_CONNECTED"))
		{
			BluetoothDevice bd = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			LOG.e("PenManager", "PEN:CONNECT:DISC -  ACTION_ACL_CONNECTED " + bd.getName() + " Cur State: " + manager.getState2());

			// Only events for the device whose address equals targetInfo.macAddress change any
			// state.
			if((manager.targetInfo != null) && (bd.getAddress().equals(manager.targetInfo.macAddress)))
			{
				manager.connectPending = true;
			}
		}
		else if(action.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
		{
			LOG.e("PenManager", "PEN:CONNECT:DISC - ACL disconnected. Current State: " + manager.getState2());

			BluetoothDevice bd = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			LOG.e("PenManager", "PEN:CONNECT:DISC -  ACTION_ACL_DISCONNECTED " + bd.getName() + " Cur State: " + manager.getState2());

			if((manager.targetInfo != null) && (bd.getAddress().equals(manager.targetInfo.macAddress)))
			{
				manager.connectPending = false;

				// When sppBusy is set, the connect request is sent again with the stored mode and
				// option, then cleanupInfo(false) runs.
				if(manager.sppBusy)
				{
					LOG.e("PenManager", "PEN:CONNECT:DISC -  +++++++++++++++++++++++++++++++++++++++++++++");
					LOG.e("PenManager", "PEN:CONNECT:DISC -  Connect request is pending now try to connect");
					LOG.e("PenManager", "PEN:CONNECT:DISC -  +++++++++++++++++++++++++++++++++++++++++++++");

					PenManager.penInterface.penConnectReq(manager.getMacAddress(), PenManager.instance, manager.connectMode, manager.connectOption);
					manager.cleanupInfo(false);
				}
				else if((manager.getState2() == ConnectState.STATE_CONNECTED) || (manager.getState2() == ConnectState.STATE_CONNECTING) || (manager.getState2() == ConnectState.STATE_DISCONNECTING))
				{
					manager.handleDisconnected();
				}
				else if(manager.getState2() == ConnectState.STATE_SCANNING)
				{
					manager.setPenState(ConnectState.STATE_DISCONNECTED);
				}
			}
		}
	}
}
