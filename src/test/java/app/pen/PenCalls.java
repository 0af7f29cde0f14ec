package app.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rallavio.lib.streaming.PenEvents;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the pen manager's callbacks as "method arg ..." (without the receive time); stream
 * callbacks also name the thread they came on.
 */
public class PenCalls {
    private final List<String> calls = new ArrayList<>();
    private int next = 0;

    private final Object proxy = Proxy.newProxyInstance(PenCalls.class.getClassLoader(),
            new Class<?>[] {PenListener.class, PenConnectListener.class, PenStatusListener.class}, (p, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                StringBuilder call = new StringBuilder(method.getName());
                boolean timed = method.getName().equals("onPenFound") || method.getName().equals("onCoord");
                for (int i = timed ? 1 : 0; args != null && i < args.length; i++) {
                    call.append(' ').append(args[i]);
                }
                if (method.getDeclaringClass() == PenListener.class) {
                    call.append(" @").append(Thread.currentThread().getName());
                }
                synchronized (calls) {
                    calls.add(call.toString());
                    calls.notifyAll();
                }
                return method.getReturnType() == int.class ? 0 : null;
            });

    public final PenListener stream = (PenListener) proxy;
    public final PenConnectListener connect = (PenConnectListener) proxy;
    public final PenStatusListener status = (PenStatusListener) proxy;

    /**
     * Connects the manager to the stand-in pen at PenEvents.ADDRESS with the stream paused, as
     * PenConnector does, then resumes the stream in op mode 1.
     */
    public void connectPen(PenManager manager, PenInfo.PenModel model) throws InterruptedException {
        PenInfo pen = new PenInfo();
        pen.macAddress = PenEvents.ADDRESS;
        pen.penModel = model;
        assertEquals(ConnectResult.CMD_OK, manager.connect(pen, connect, true, 1));
        await("onConnectState CONNECTING");
        await("onConnectState CONNECTED");
        assertEquals("AAB-AAA-AAF-EB", manager.firmwareVersion);
        manager.resumeStream(null);
        manager.setOpMode((byte) 1, status);
        await("onPenStatus 1");
    }

    /** Waits for the next call, after the last one awaited, that starts with prefix. */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (calls) {
            while (System.currentTimeMillis() < end) {
                for (int i = next; i < calls.size(); i++) {
                    if (calls.get(i).startsWith(prefix)) {
                        next = i + 1;
                        return calls.get(i);
                    }
                }
                calls.wait(50);
            }
            fail("no " + prefix + " in " + calls);
            return null;
        }
    }

    /**
     * The stream calls so far, in the order they came. Pen info after the first is left out: the
     * pen info retry of an earlier test's connection may still ask the pen again.
     */
    public List<String> stream() {
        List<String> stream = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.contains(" @") && (stream.isEmpty() || !call.startsWith("onPenFound"))) {
                    stream.add(call);
                }
            }
        }
        return stream;
    }
}
