/*
 * Waits on its own thread for the pen's bond to finish, then starts the GATT connection through
 * the owner's shared callback. It checks the bond state once per second for up to 20 checks, about
 * 20 seconds, and reports a bonding failure to the owner if the bond never appears.
 */
package com.rallavio.lib.streaming.ble;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;

import com.rallavio.lib.streaming.PGPenInterface;

final class BondingWaiter implements Runnable {
	
	final PGBLEInterface owner;
	
	BondingWaiter(PGBLEInterface owner) {
		this.owner = owner;
	}

    @Override
    public final void run() {
        // Poll the bond state once a second, up to 20 times
        for (int i = 0; i < 20; ++i)
        {
            if (PGBLEInterface.isBonded(owner.device))
            {
                owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(ConnectState.STATE_CONNECTING, ConnectFailReason.REASON_NONE));

                // The new handle replaces owner.gatt so that later writes and disconnects use it.
                owner.gatt = owner.device.connectGatt(owner.context, false, owner.gattCallback);
                return;
            }

            try
            {
                long sleep = 1000L;
                Thread.sleep(sleep);
            }
            catch (InterruptedException localInterruptedException)
            {
                localInterruptedException.printStackTrace();
                // Restores the interrupt flag and ends without reporting any state.
                Thread.currentThread().interrupt();
                return;
            }

        }

        owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED, ConnectFailReason.REASON_BONDING_FAILED));
    }
}
