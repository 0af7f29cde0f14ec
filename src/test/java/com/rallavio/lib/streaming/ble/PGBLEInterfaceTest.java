package com.rallavio.lib.streaming.ble;

import static com.rallavio.lib.streaming.PenEvents.ADDRESS;
import static com.rallavio.lib.streaming.PenEvents.PAGE;
import static com.rallavio.lib.streaming.PenEvents.SERIAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rallavio.lib.streaming.PenEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

import pgpen.StandInPen;

@RunWith(RobolectricTestRunner.class)
public class PGBLEInterfaceTest {

    private final PenEvents events = new PenEvents();
    private final StandInPen pen = StandInPen.overBle(ADDRESS, "PGMODEM 611", SERIAL);
    private final PGBLEInterface ble = new PGBLEInterface(PenEvents.grantedApplication());

    private void connect() throws InterruptedException {
        ble.penConnectReq(ADDRESS, events.listener, false, 1);
        events.await("onConnectState CONNECTING");
        events.await("onConnectState CONNECTED");
        ble.penPenInfoReq();
        assertEquals("onPenInfo 8263 1553 AAB-AAA-AAF-EB PGMODEM 611 1", events.await("onPenInfo"));
        events.await("onStreamResumed");
    }

    @Test
    public void connectsStreamsInOrderAndDisconnects() throws Exception {
        connect();
        ble.penSetOpMode((byte) 1);
        events.await("onPenModeChanged 1");
        pen.write(PAGE, 100, 200, 110, 210);
        pen.noCoord(2);
        events.await("onNoCoord");
        assertEquals(Arrays.asList("onPendown 0", "onCoord " + PAGE + " 100 200 40 1 false",
                "onCoord " + PAGE + " 110 210 40 2 false", "onPenup 3", "onNoCoord 2 4"), events.stream());

        ble.penDisconnectReq();
        events.await("onConnectState DISCONNECTED");
    }

    @Test
    public void commandsGoOutAsFramesAndTheirAnswersComeBack() throws Exception {
        connect();
        ble.penBatteryInfoReq();
        ShadowBluetoothGatt air = Shadow.extract(ble.gatt);
        // 0xEF, 0x01, len, host message 0x10 3 (battery id 1, 0, 0), crc of bytes 1..7
        assertArrayEquals(new byte[] {(byte) 0xEF, 1, 5, 0x10, 3, 1, 0, 0, 0x1A}, air.getLatestWrittenBytes());
        events.await("onBatteryStatus 85");
        ble.penSetSoundControl((byte) 5, false);
        events.await("onSoundStatus 5 0");
        ble.penSetHoverMode((byte) 1);
        events.await("OnHoverModeChanged 1");

        ble.penSetOpMode((byte) 1);
        ble.penPauseStream();
        events.await("onStreamPaused");
        pen.write(PAGE, 1, 2);
        ble.penGetMemoryUsed();
        events.await("onMemoryUsed 2");
        ble.penClearMemory();
        events.await("onMemoryCleared");
        ble.penGetMemoryUsed();
        events.await("onMemoryUsed 0");
        ble.penResumeStream();
        events.await("onStreamResumed");
        assertEquals(0, events.stream().size());
    }
}
