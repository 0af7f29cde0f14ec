/*
 * Tests PenManager against a StandInPen on the shared address, once over SPP and once over BLE,
 * and record every callback through PenCalls. PenCalls turns each callback into a string. A test
 * waits for an entry by its prefix, and stream callbacks also carry the name of the thread they
 * came on, so both the order of events and their thread can be asserted. Each test first connects
 * through PenCalls.connectPen, and only then writes strokes or attaches stream listeners. The
 * manager is destroyed after every test.
 */
package app.pen;

import static com.rallavio.lib.streaming.PenEvents.ADDRESS;
import static com.rallavio.lib.streaming.PenEvents.PAGE;
import static com.rallavio.lib.streaming.PenEvents.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.rallavio.lib.streaming.PenEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import pgpen.StandInPen;

@RunWith(RobolectricTestRunner.class)
public class PenManagerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets fresh PenCalls, while the
     * manager comes from getInstance.
     */
    private final Application app = PenEvents.grantedApplication();
    private final PenCalls calls = new PenCalls();
    private final PenManager manager = PenManager.getInstance(app);

    @After
    public void destroy() {
        // Runs after every test, passed or failed, so each test's connect meets a destroyed
        // manager rather than the last test's connection.
        manager.destroy();
    }

    @Test
    public void theStreamReachesTheListenerInOrderOnTheQueueThreadOverSpp() throws Exception {
        // The pen must exist at ADDRESS before connectPen, which connects to that address.
        StandInPen pen = StandInPen.overSpp(ADDRESS, "PGMODEM 612", SERIAL);
        calls.connectPen(manager, PenInfo.PenModel.ADP_612);
        // the board stops the queue on pen up when it opens the page
        manager.setStreamListener((PenListener) Proxy.newProxyInstance(PenListener.class.getClassLoader(),
                new Class<?>[] {PenListener.class}, (proxy, method, args) -> {
                    // Stopping the queue here does not lose the second stroke: the expected list
                    // still shows it on StreamQueue.
                    if (method.getName().equals("onPenup")) {
                        manager.stopQueueThread();
                    }
                    // Forwards to the recorder, which appends the current thread's name, so the
                    // list shows which thread each call came on.
                    return method.invoke(calls.stream, args);
                }), "board");
        // The two coordinate pairs become one stroke: a pendown, two coords and a penup. A counter
        // in the entries runs from 0 to 6 across both strokes.
        pen.write(PAGE, 5, 6, 7, 8);
        calls.await("onPenup");
        pen.write(PAGE, 9, 9);
        // await resumes after the last match, so this finds the second stroke's penup, not the
        // first.
        calls.await("onPenup");
        assertEquals(Arrays.asList("onPenFound 8263 1553 AAB-AAA-AAF-EB PGMODEM 612 1 @StreamQueue",
                "onPendown 0 @StreamQueue", "onCoord " + PAGE + " 5 6 40 1 false @StreamQueue",
                "onCoord " + PAGE + " 7 8 40 2 false @StreamQueue", "onPenup 3 @StreamQueue",
                "onPendown 4 @StreamQueue", "onCoord " + PAGE + " 9 9 40 5 false @StreamQueue",
                "onPenup 6 @StreamQueue"), calls.stream());

        pen.powerOff();
        calls.await("onConnectState DISCONNECTED");
        // Even after the disconnect, a getState stream call still arrives on the queue thread.
        calls.await("getState @StreamQueue");
    }

    /** A listener that attaches mid-stream (the page after the board) gets pen info before the stroke. */
    @Test
    public void aListenerAttachingLateGetsThePenInfoFirstOverBle() throws Exception {
        StandInPen pen = StandInPen.overBle(ADDRESS, "PGMODEM 611", SERIAL);
        calls.connectPen(manager, PenInfo.PenModel.ADP_611);
        manager.setStreamListener(calls.stream, "board");
        // The board listener gets pen info before the stream listener is reset.
        calls.await("onPenFound");
        manager.resetStreamListener();
        pen.noCoord(2);
        pen.write(PAGE, 100, 200);
        // answered after the stroke, so the stroke is queued by then
        manager.setOpMode((byte) 1, calls.status);
        // Once this status arrives, the stroke is already queued, and no listener is attached yet.
        calls.await("onPenStatus 1");

        // A separate recorder, so this list starts empty and its first entry shows what the late
        // listener received first.
        PenCalls page = new PenCalls();
        manager.setStreamListener(page.stream, "page");
        page.await("onPenup");
        assertEquals(Arrays.asList("onPenFound 8263 1553 AAB-AAA-AAF-EB PGMODEM 611 1 @StreamQueue",
                "onPendown 1 @StreamQueue", "onCoord " + PAGE + " 100 200 40 2 false @StreamQueue",
                "onPenup 3 @StreamQueue"), page.stream());
    }

    @Test
    public void requestsThatCannotGoOutAreRefused() throws Exception {
        PenInfo none = new PenInfo();
        // Without a listener the call fails on its parameters. With one it reports not ready and
        // sends a CONNECT FAILED state carrying the message.
        assertEquals(ConnectResult.CMD_FAILED_INVALID_PARAMETERS, manager.connect(none, null, true, 1));
        assertEquals(ConnectResult.CMD_FAILED_PEN_IS_NOT_READY, manager.connect(none, calls.connect, true, 1));
        calls.await("onConnectState CONNECT FAILED Invalid BT Address");

        // The pen is not kept. It only has to answer the connect.
        StandInPen.overBle(ADDRESS, "PGMODEM 611", SERIAL);
        calls.connectPen(manager, PenInfo.PenModel.ADP_611);
        PenInfo again = new PenInfo();
        again.macAddress = ADDRESS;
        assertEquals(ConnectResult.CMD_FAILED_PEN_IS_ALREADY_CONNECTED, manager.connect(again, calls.connect, true, 1));
        // Op mode 1 is accepted in connectPen, but mode 7 is refused.
        assertFalse(manager.setOpMode((byte) 7, calls.status));
    }

    /** The Bluetooth stack's report that the pen's link dropped disconnects it. */
    @Test
    public void anAclDisconnectOfThePenDisconnectsIt() throws Exception {
        StandInPen.overBle(ADDRESS, "PGMODEM 611", SERIAL);
        calls.connectPen(manager, PenInfo.PenModel.ADP_611);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Robolectric delivers the broadcasts on the main looper, so it is idled before waiting
        // for the disconnect.
        shadowOf(Looper.getMainLooper()).idle();
        calls.await("onConnectState DISCONNECTED Socket Error");
        assertEquals(ConnectState.STATE_DISCONNECTED, manager.getState());
    }
}
