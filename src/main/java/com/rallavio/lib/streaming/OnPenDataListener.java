/*
 * Callback contract through which pen events reach an implementation: connection state with its
 * fail reason, pen identity, a coordinate stream framed by pen-down and pen-up, and device status
 * such as battery, memory, sound, sleep and hover mode. Every callback returns an int, whose
 * meaning is left to the implementation.
 */
package com.rallavio.lib.streaming;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;

public abstract interface OnPenDataListener
{
    public abstract int OnHoverModeChanged(byte mode);

    public abstract int OnSleepNotification();

    public abstract int OnSleepNotificationError();

    public abstract int OnSleepNotificationStatus(boolean status);

    public abstract int onBatteryStatus(int status);

    public abstract int onConnectState(ConnectState state, ConnectFailReason failReason);

    public abstract int onConnectionAlarmStatus(boolean status);

    /**
     * One sample: time and page address as longs, x and y as shorts, force and seq as single
     * bytes, plus a hover flag.
     */
    public abstract int onCoord(long time, long pageAddress, short x, short y, byte force, byte seq, boolean hover);

    public abstract int onMemoryCleared();

    public abstract int onMemoryUsed(int usedMem);

    /**
     * Reports a sample slot without coordinates, carrying a reason code and the same seq byte as
     * onCoord.
     */
    public abstract int onNoCoord(short reason, byte seq);

    public abstract int onPenInfo(long time, short vendorId, short productId, String serial, String name, byte mode);

    public abstract int onPenModeChanged(short mode);

    public abstract int onPendown(byte seq);

    public abstract int onPenup(byte seq);

    public abstract int onSleepConnectStatus(byte bSleepCntTime, short bSleepConnectTime);

    public abstract int onSleepIdleStatus(byte bSleepCntTime, short bSleepIdleTime);

    public abstract int onSoundStatus(byte vol, byte mode);

    public abstract int onStreamPaused();

    public abstract int onStreamResumed();
}
