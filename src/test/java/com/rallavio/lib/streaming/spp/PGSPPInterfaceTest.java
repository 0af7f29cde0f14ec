package com.rallavio.lib.streaming.spp;

import static com.rallavio.lib.streaming.PenEvents.ADDRESS;
import static com.rallavio.lib.streaming.PenEvents.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.rallavio.lib.streaming.PenEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pgpen.StandInPen;

@RunWith(RobolectricTestRunner.class)
public class PGSPPInterfaceTest {
    /**
     * Packs 1, 40, 2, 107 and 107 at bits 52, 40, 24, 12 and 0. PageAddressTest reads this same
     * layout as section, segment, shelf, book and page, and the onCoord events echo the value back
     * whole.
     */
    private static final long PAGE = (1L << 52) | (40L << 40) | (2L << 24) | (107L << 12) | 107;

    private final PenEvents events = new PenEvents();
    private final PGSPPInterface spp = new PGSPPInterface(PenEvents.grantedApplication());
    private StandInPen pen;

    /** Connects with the stream paused, as the app does, then sets the pen online and resumes. */
    private void connect() throws Exception {
        pen = StandInPen.overSpp(ADDRESS, "PGMODEM 612", SERIAL);
        // The awaits below expect the events in this order. Pen info is asked for only after
        // CONNECTED, and the stream stays paused until penResumeStream.
        spp.penConnectReq(ADDRESS, events.listener, true, 1);
        events.await("onConnectState CONNECTING");
        events.await("onConnectState CONNECTED");
        spp.penPenInfoReq();
        events.await("onPenInfo 8263 1553 AAB-AAA-AAF-EB PGMODEM 612");
        events.await("onStreamPaused");
        spp.penSetOpMode((byte) 1);
        events.await("onPenModeChanged 1");
        spp.penResumeStream();
        events.await("onStreamResumed");
    }

    @Test
    public void connectsStreamsAndSeesThePenGo() throws Exception {
        connect();
        // Another device's link dropping leaves the pen's session up.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The broadcast names a device other than the pen, and idling the main looper lets any
        // receiver run before the stroke is written.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        pen.write(PAGE, 5, 6);
        events.await("onPenup");
        // Down, one coordinate and up arrive in that order, with their last numbers running 0, 1,
        // 2.
        assertEquals(Arrays.asList("onPendown 0", "onCoord " + PAGE + " 5 6 40 1 false", "onPenup 2"), events.stream());

        pen.powerOff();
        events.await("onConnectState DISCONNECTED");
    }

    @Test
    public void sleepAndAlarmSettingsAreSetAndReadBack() throws Exception {
        connect();
        // Each setter is answered by a status event that carries the values set, and the later get
        // returns the idle setting stored here.
        spp.penSetIdleSleepControl(true, (short) 30);
        events.await("onSleepIdleStatus 1 30");
        spp.penSetConnectionSleepTimeout(false, (short) 0);
        events.await("onSleepConnectStatus 0 0");
        spp.penGetIdleSleepControl();
        events.await("onSleepIdleStatus 1 30");
        spp.penSetNoConnectionAlarm(true);
        events.await("onConnectionAlarmStatus true");
        spp.penSetSleepNotificationControl(true);
        events.await("OnSleepNotificationStatus true");
        spp.penConfirmSleepNotification(true);
        events.await("OnSleepNotificationError");
    }

    /** A frame with a bad crc is dropped; the items after it are out of sequence until the pen sends them again. */
    @Test
    public void aStrokeWithACorruptFrameComesWholeAfterTheNack() throws Exception {
        connect();
        pen.write(PAGE, 1, 1);
        events.await("onPenup");
        pen.corruptNext();
        pen.write(PAGE, 7, 8, 9, 10);
        events.await("onPenup");
        // The last numbers carry on from 3 to 6 with no gap, so the second stroke arrives whole
        // and in order after its corrupted frame is dropped.
        assertEquals(Arrays.asList("onPendown 0", "onCoord " + PAGE + " 1 1 40 1 false", "onPenup 2",
                "onPendown 3", "onCoord " + PAGE + " 7 8 40 4 false", "onCoord " + PAGE + " 9 10 40 5 false",
                "onPenup 6"), events.stream());
    }

    @Test
    public void framesPassOnlyWholeWithTheirCrc() {
        byte[] frame = {(byte) 0xFE, 0x10, 2, 1, 85, 0x68};
        assertTrue(spp.checkCRCBLEPacket(frame));
        // The offset form skips the two leading zero bytes and checks the same six.
        assertTrue(spp.checkCRCBLEPacket(new byte[] {0, 0, (byte) 0xFE, 0x10, 2, 1, 85, 0x68}, 2));
        frame[4] = 86;
        // Changing one payload byte, or cutting off the last byte, makes the check fail.
        assertFalse(spp.checkCRCBLEPacket(frame));
        assertFalse(spp.checkCRCBLEPacket(Arrays.copyOf(frame, 5)));
    }
}
