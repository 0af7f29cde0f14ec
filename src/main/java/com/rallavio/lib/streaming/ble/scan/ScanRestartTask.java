/*
 * Restarts the manager's LE scan by stopping it, pausing 500 ms, then starting it again.
 */
package com.rallavio.lib.streaming.ble.scan;

final class ScanRestartTask implements Runnable {
	final BLEScanManager scanManager;

	ScanRestartTask(BLEScanManager scanManager) {
		this.scanManager = scanManager;
	}

	@Override
	public final void run() {
		try {
			// Stop and start both pass the manager's shared callback, so the scan being stopped
			// matches the one that was started.
			scanManager.bluetoothAdapter
					.stopLeScan(scanManager.scanCallback);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scanManager.bluetoothAdapter
					.startLeScan(scanManager.scanCallback);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
