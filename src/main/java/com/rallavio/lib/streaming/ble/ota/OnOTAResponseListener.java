package com.rallavio.lib.streaming.ble.ota;

/**
 * Receives the pen's answers to firmware-update commands: whole frames whose flags have 0x30 set.
 */
public interface OnOTAResponseListener
{
    void onResponseReceived(byte[] frame);
}
