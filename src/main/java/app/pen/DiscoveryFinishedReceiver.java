/*
 * When discovery finishes, wakes one thread waiting on manager.stateLock, but only while flagPen
 * is set. The notify must run inside synchronized on that same lock, or it throws
 * IllegalMonitorStateException.
 */
package app.pen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavio.lib.log.LOG;

final class DiscoveryFinishedReceiver
	extends BroadcastReceiver
{
	final PenManager manager;

	DiscoveryFinishedReceiver(PenManager pm)
	{
		manager = pm;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		LOG.d("PenManager", "PGSDK:SCAN - discoveryFinishedMonitor()");

		if(manager.flagPen)
		{
			synchronized(manager.stateLock)
			{
				manager.stateLock.notify();
			}
		}
	}
}
