/*
 * Collects pen input from a USB device read on a background thread, a pen SDK's dot callbacks, a
 * stream listener that reports page addresses with coordinates, and input messages from
 * TouchTransform.viewController, turning each into a PenEvent in one shared queue. A handler on
 * the thread that built the activity drains that queue, merges runs of move events into one
 * MotionSampleBatch and passes each batch to the subclass's drawStroke. The busy and pendingClear
 * flags let page detection and finishPendingStroke hold back or discard queued events. A
 * one-second Timer, started by a page message, checks a countdown and signal levels, and repeated
 * failures reported through controlHandler end in clearPageState. Subclasses supply drawing, page
 * switching and device activation through the abstract methods.
 */
package app.alrabex;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.velsazo.VelsaZoManager;
import app.velsazo.PaperSize;
import app.pen.PenListener;

import callback.DataCallback;
import callback.ErrorCallback;
import pensdk.ResponseMessage;

import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;

import device.DeviceEvent;

import app.res.ResourceIdsSecondary;

import stroke.filter.LargePenStrokeFilter;
import stroke.filter.PenPointSink;
import stroke.filter.StrokePoint;
import stroke.model.PenAction;
import pendata.PenSample;

import com.rallavio.lib.util.pageaddress.PageAddress;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PageActivity2 extends Activity implements Runnable {
    /**
     * Shared by every instance and input source: the latest raw pen coordinate. onPendown sets it
     * to -1,-1 to mean that no coordinate has arrived since the pen went down, and onPenup tests
     * for that.
     */
    private static PointF penPoint = new PointF();
    /**
     * Latest mapped coordinate. onPointerMove keeps the old reference before replacing it, so it
     * can skip moves that land on the same mapped point.
     */
    private static PointF screenPoint = new PointF();
    private Context context;
    private ProgressDialog progressDialog;
    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint endpoint;
    /**
     * Filled by the USB reading thread, the SDK callbacks and the handlers, and drained only by
     * strokeHandler, which is why a concurrent queue is used. It holds PenEvent objects.
     */
    private Queue eventQueue;
    protected VelsaZoManager pageCanvas;
    protected VelsaZoManager.ActionListener pageCallback;
    /**
     * Records the last USB packet's raw point after each parse.
     */
    private PointF previousPoint;

    /**
     * Page countdown value, taken from a page message and then overwritten with defaultDeadline
     * when the timer starts. Zero or less counts as a failure in onPageTick.
     */
    private int pageCount;
    /**
     * Consecutive failure count, raised by controlHandler message 2 and reset to zero by
     * postRetryReset. Above ten it clears the page state.
     */
    private int retryCount;
    /**
     * The pageCount value last used to move the deadline, so that onPageTick moves the deadline
     * only when the countdown changes.
     */
    private int lastCount;
    /**
     * Time, in TouchTransform.nowSeconds units, after which each tick reports a failure.
     */
    private int deadline;

    private Timer pageTimer;
    /**
     * While true, the SDK and stream sources queue events but do not schedule the drain, so the
     * events wait until finishPendingStroke or a later unbusy event releases them.
     */
    private boolean busy;
    /**
     * When false, pen-down dots and coordinates skip page detection and the stroke is drawn on the
     * current page.
     */
    private boolean usePenDetect;
    protected boolean penInputEnabled;
    /**
     * Set by finishPendingStroke(true). The next pen-up then empties the whole queue, including
     * its own up event, instead of drawing it.
     */
    private boolean pendingClear;
    /**
     * Set by onResume and controlHandler message 4. A page message starts the Timer only while
     * this is true and no Timer exists.
     */
    private boolean timerRunning;
    private DataCallback sdkListener;
    private ErrorCallback penCallback;
    private PenListener penEventListener;
    /**
     * The SDK pen's dots pass this spike filter on their way to onPenEvent. It holds one dot back
     * to judge it against its neighbours, so a dot is queued when the next one arrives.
     */
    private final LargePenStrokeFilter dotFilter = new LargePenStrokeFilter(new PenPointSink() {
        @Override
        public void emit(StrokePoint point) {
            onPenEvent(point.x, point.y, point.action);
        }
    });

    /**
     * Used for USB points only when PointCalibrator.isCalibrated() reports true; otherwise the raw
     * point is copied unchanged.
     */
    private PointCalibrator calibrator;
    /**
     * Contact bit of the previous USB packet. Together with the current bit it chooses down, move
     * or up.
     */
    boolean penInContact;

    /**
     * Sliding 12-byte window over the USB byte stream. Each new byte enters at the end and a
     * packet is read once the first slot is non-zero.
     */
    public static byte[] packetBuffer = new byte[12];

    /**
     * Compared with each stream address on pen-down. An equal address is treated as the same page
     * and marks the input busy.
     */
    protected long currentAddress;
    /**
     * Inclusive address range that counts as note pages. baseAddress also seeds
     * buildPageAddresses.
     */
    protected long baseAddress;
    protected long endAddress;
    /**
     * Entry i holds the address of page i+1, so indexOf(address)+1 gives a 1-based page number and
     * -1+1 gives zero for an unknown address.
     */
    protected ArrayList pageAddresses;

    /**
     * Countdown length set on every restart of the page timer: 600, in the units of
     * TouchTransform.nowSeconds.
     */
    private final int defaultDeadline;
    private PenState penState;

    /**
     * Input source passed to activateDevice and deactivateDevice: the drawing-controller messages
     * use EQUIL, the SDK connection uses NEOLAB, and the stream listener's getState uses PENGEN.
     */
    public static enum DeviceType {
        EQUIL,
        NEOLAB,
        PENGEN
    };

    /**
     * The constructor creates these, so they deliver messages on the thread that builds the
     * activity. onResume registers three of them with TouchTransform.viewController.
     */
    protected Handler inputHandler,
            pageHandler,
            controlHandler,
            deviceHandler;

    private Handler strokeHandler;
    /**
     * Only message code on strokeHandler. Senders check hasMessages first so at most one drain
     * waits at a time.
     */
    private static final int EVENT_PROCESS = 1445;

    /**
     * One queued pen sample. start holds the raw device point and end the mapped point; action is
     * 0 for down, 2 for move and 1 for up, as every builder in this class uses them.
     */
    private class PenEvent {
        private long downTime;
        private float startX;
        private float startY;
        private float endX;
        private float endY;
        private long eventTime;
        private int action;

        public PenEvent(float x1, float y1, float x2, float y2, long eventTime, int action) {
            this.downTime = 0L;
            this.startX = x1;
            this.startY = y1;
            this.endX = x2;
            this.endY = y2;
            this.eventTime = eventTime;
            this.action = action;
        }

        /**
         * Appends this sample to a batch that is already open, passing the mapped point first and
         * the raw point after it. strokeHandler uses this to fold consecutive moves into one
         * batch.
         */
        public void emitTo(MotionSampleBatch stream) {
            stream.addSample(this.eventTime, this.endX, this.endY, this.startX, this.startY, -1.0f);
        }

        /**
         * Only a down event records its own time as downTime. Every other action keeps the
         * constructor's zero, so moves and ups are obtained with a downTime of 0.
         */
        public MotionSampleBatch toStroke() {
            if (this.action == 0) this.downTime = this.eventTime;
            return MotionSampleBatch.obtain(this.downTime, this.eventTime, this.action, this.endX, this.endY, this.startX, this.startY, -1.0f);
        }
    }

    /**
     * Progress of a stream-listener stroke: onPendown sets PEN_DOWN, the first point turns it into
     * PEN_MOVE, onPenup sets PEN_UP when a point was seen, and queueing the up returns it to NONE.
     */
    private static enum PenState {
        NONE, PEN_DOWN, PEN_MOVE, PEN_UP;

        private PenState() {
        }
    }

    protected File pageFile = null;

    public PageActivity2() {
        this.eventQueue = new ConcurrentLinkedQueue();
        this.previousPoint = new PointF();
        this.pageCallback = null;
        this.busy = false;
        this.usePenDetect = true;
        this.penInputEnabled = true;
        this.pendingClear = false;
        this.penInContact = false;
        this.timerRunning = false;
        this.defaultDeadline = 600;
        this.pageTimer = null;
        this.penState = PenState.NONE;
        this.currentAddress = 0L;
        this.baseAddress = 0L;
        this.endAddress = 0L;
        this.pageAddresses = new ArrayList();

        // Takes queued pen events and hands them to drawStroke, merging consecutive move events
        this.strokeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // A non-move head is drawn alone and another drain is posted at once for the rest.
                // A move head opens a batch and takes in the moves behind it, up to the queue size
                // counted after the head was taken. At the first non-move it posts another drain
                // and stops, so down and up events always start their own batch.
                PenEvent head = (PenEvent) eventQueue.peek();
                int ii = 0;
                if (head != null) {
                    MotionSampleBatch stroke;
                    if (head.action != 2) {
                        stroke = ((PenEvent) eventQueue.poll()).toStroke();
                        strokeHandler.sendEmptyMessageDelayed(EVENT_PROCESS, 0L);
                    } else {
                        stroke = ((PenEvent) eventQueue.poll()).toStroke();
                        int size = eventQueue.size();
                        for (; ii < size; ii++) {
                            if (eventQueue.peek() == null) {
                                eventQueue.poll();
                            } else {
                                if (((PenEvent) eventQueue.peek()).action != 2) {
                                    strokeHandler.sendEmptyMessageDelayed(EVENT_PROCESS, 0L);
                                    break;
                                }
                                ((PenEvent) eventQueue.poll()).emitTo(stroke);
                            }
                        }
                    }
                    drawStroke(stroke);
                } else {
                    // With an empty queue nothing is drawn and the message is simply consumed.
                    int size = eventQueue.size();
                    for (; ii < size && eventQueue.peek() == null; ii++)
                        eventQueue.poll();
                }
                return true;
            }
        });

        this.inputHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                handleInputMessage(message.what, message.arg1, message.arg2, message.obj);
            }
        };

        this.pageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                handlePageMessage(message.what, message.arg1, message.arg2, message.obj);
            }
        };

        this.controlHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Message 2 is a failure, 3 ends the page, and 4 reports input activity and
                // restarts the countdown.
                switch (message.what) {
                    case 2: {
                        retryCount = retryCount + 1;
                        // Eleven failures with no reset between them clear the page state and stop
                        // the timer, for example eleven ticks in a row after the deadline has
                        // passed.
                        if (retryCount > 10) {
                            clearPageState();
                            stopPageTimer();
                        }
                        break;
                    }
                    case 3: {
                        onPageDone();
                        stopPageTimer();
                        break;
                    }
                    case 4: {
                        timerRunning = true;
                        // When the countdown already equals defaultDeadline, it is assumed to be
                        // freshly reset and the deadline is left alone. This keeps a stream of
                        // input messages from pushing the deadline forward each time.
                        if (pageCount != defaultDeadline) {
                            deadline = ((int) TouchTransform.nowSeconds()) + defaultDeadline;
                            lastCount = defaultDeadline;
                            pageCount = defaultDeadline;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        this.deviceHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                handleDeviceMessage(message.what, message.arg1, message.arg2, message.obj);
            }
        };

        this.sdkListener = new DataCallback() {
            @Override
            public void onResponse(String source, ResponseMessage response) {
                // Status 2 marks the SDK device connected and ready and activates it, 3 only
                // clears the ready flag, and 4 clears it and deactivates the device.
                int state = response.statusCode;
                if (state == 2) {
                    PenDeviceBridge.device.onConnected();
                    PenDeviceBridge.ready = true;
                    activateDevice(DeviceType.NEOLAB);
                } else if (state == 3) {
                    PenDeviceBridge.ready = false;
                } else if (state == 4) {
                    PenDeviceBridge.ready = false;
                    deactivateDevice(DeviceType.NEOLAB);
                }
            }
        };

        this.penCallback = new ErrorCallback() {
            @Override
            public void onDot(String source, PenSample sample) {
                if (penInputEnabled) {
                    int action = sample.getAction();
                    float x = sample.getX();
                    float y = sample.getY();
                    // Page detection runs only on the pen-down dot, so the page chosen at pen-down
                    // holds for the whole stroke.
                    if (PenAction.isDown(action)) {
                        int noteId = sample.noteId;
                        // Paper size follows the dot's note id: two ids select fixed sizes and any
                        // other id selects NONE.
                        if (noteId == 1168) {
                            pageCanvas.setPaperSize(PaperSize.B5_NOTE);
                        } else if (noteId == 1169) {
                            pageCanvas.setPaperSize(PaperSize.A4_PAPER);
                        } else {
                            pageCanvas.setPaperSize(PaperSize.NONE);
                        }
                        if (usePenDetect) {
                            // Off the page area, the dot moves a cursor and busy holds back the
                            // drawing of the queued events.
                            if (isInsidePageArea(sample.noteId, sample.pageNumber)) {
                                busy = false;
                                jumpToPage(sample.pageNumber);
                            } else {
                                busy = true;
                                pageCanvas.moveCursor(x, y);
                            }
                        } else {
                            busy = false;
                        }
                    }
                    // Every dot passes the filter, including dots taken while busy. Whether they
                    // are drawn depends on busy when onPenEvent queues them.
                    dotFilter.accept(new StrokePoint(x, y, 0, action, SystemClock.uptimeMillis(),
                            0, 0, (int) x, (int) y, 0, 0, 0, 0, 0));
                    // A pen-up ends any hold, so the next stroke starts undrawn-free and unheld.
                    if (PenAction.isUp(action)) {
                        pendingClear = false;
                        busy = false;
                    }
                }
            }
        };

        this.penEventListener = new PenListener() {
            @Override
            public int getState() {
                // Treats a state query as a disconnect. It clears the connected flag and
                // deactivates the stream device, then returns 0.
                AppState.penConnected = false;
                deactivateDevice(DeviceType.PENGEN);
                return 0;
            }

            @Override
            public int onPenFound(long handle, short first, short second, String name, String version, int extra) {
                return 0;
            }

            @Override
            public int onCoord(long time, long address, short x, short y, byte force, byte state, boolean flag) {
                if (penInputEnabled) {
                    // Addresses are checked only for the first coordinate after pen-down, because
                    // onPointerMove switches the state to PEN_MOVE once it queues that point.
                    if (usePenDetect && penState == PenState.PEN_DOWN) {
                        // This address marks the area outside the note pages
                        if (address == 1884628193382400L) {
                            pageCanvas.setCommandArea(true);
                            busy = true;
                        } else if (address >= baseAddress && address <= endAddress) {
                            pageCanvas.setCommandArea(false);
                            // A known new page switches pages and releases the hold. If the
                            // address is in range but not in the list, the page number is 0 and
                            // busy keeps its earlier value.
                            if (currentAddress != address) {
                                int page = pageAddresses.indexOf(address) + 1;
                                if (page > 0) {
                                    jumpToPage(page);
                                    busy = false;
                                }
                            } else {
                                busy = true;
                            }
                        } else {
                            pageCanvas.setCommandArea(false);
                            busy = false;
                        }
                        if (busy) {
                            pageCanvas.movePenCursor(x, y);
                        }
                    }
                    // Every coordinate also goes through onPointerMove, busy or not. Busy only
                    // keeps the drain from being scheduled.
                    onPointerMove(x, y);
                }
                return 0;
            }

            @Override
            public int onNoCoord(short status, byte state) {
                return 0;
            }

            @Override
            public int onPendown(byte state) {
                if (penInputEnabled) {
                    penState = PenState.PEN_DOWN;
                    // Negative coordinates mark the stroke as having no point yet. onPenup reads
                    // that to tell a real stroke from a tap without coordinates.
                    penPoint.x = -1.0f;
                    penPoint.y = -1.0f;
                }
                return 0;
            }

            @Override
            public int onPenup(byte state) {
                if (penInputEnabled) {
                    if (penState != PenState.NONE) {
                        // When the stroke had a point, that last point is replayed as PEN_UP so an
                        // up event is queued. Otherwise nothing was queued, so the state is reset
                        // and a pending clear empties the queue directly.
                        if (penPoint.x >= 0.0f && penPoint.y >= 0.0f) {
                            penState = PenState.PEN_UP;
                            onPointerMove((int) penPoint.x, (int) penPoint.y);
                        } else {
                            penState = PenState.NONE;
                            if (pendingClear) {
                                eventQueue.clear();
                                pendingClear = false;
                                busy = false;
                            }
                        }
                    }
                }
                return 0;
            }
        };
    }

    /**
     * A stream-listener coordinate passes through here. It updates the shared points, queues an
     * event by penState and schedules the drain unless busy.
     */
    private void onPointerMove(int nX, int nY) {
        // An identical raw point during a move is dropped. During down or up the same point is
        // still queued.
        if (this.penState == PenState.PEN_MOVE && penPoint.x == nX && penPoint.y == nY)
            return;
        penPoint.x = (float) nX;
        penPoint.y = (float) nY;
        PointF lastScreenPoint = screenPoint;
        screenPoint = AppState.toScreenPoint(penPoint.x, penPoint.y);
        long time = SystemClock.uptimeMillis();

        switch (this.penState) {
            case PEN_DOWN:
                eventQueue.offer(new PenEvent(penPoint.x, penPoint.y, screenPoint.x, screenPoint.y, time, 0));
                this.penState = PenState.PEN_MOVE;
                break;
            case PEN_MOVE:
                // Moves whose mapped point did not change are not queued, even when the raw point
                // changed, for example two raw points that round to the same screen pixel.
                if (lastScreenPoint.x != screenPoint.x || lastScreenPoint.y != screenPoint.y)
                    eventQueue.offer(new PenEvent(penPoint.x, penPoint.y, screenPoint.x, screenPoint.y, time, 2));
                break;
            case PEN_UP:
                eventQueue.offer(new PenEvent(penPoint.x, penPoint.y, screenPoint.x, screenPoint.y, time, 1));
                this.penState = PenState.NONE;
                // When a clear is pending, it discards every queued event, including the up just
                // queued, and ends the hold.
                if (pendingClear) {
                    eventQueue.clear();
                    pendingClear = false;
                    this.busy = false;
                }
                break;
            default:
                break;
        }

        if (!this.busy && !this.strokeHandler.hasMessages(EVENT_PROCESS))
            this.strokeHandler.sendEmptyMessage(EVENT_PROCESS);
    }

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only a detach that carries a device reaches onDeviceDetached.
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null)
                    onDeviceDetached();
            }

            // Permission result for the request made in onCreate. The device is opened on a worker
            // thread while the progress dialog shows, and the worker closes the dialog.
            if ("forui.android.OmniNote.USB_PERMISSION".equals(action)) {
                final UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Runnable connector = new Runnable() {
                        public void run() {
                            openDevice(device);
                            progressDialog.dismiss();
                        }
                    };
                    showProgressAndRun(connector, ResourceIdsSecondary.get(PageActivity2.this.context, "str_connecting"));
                }
            }
        }
    };

    /**
     * Shows the dialog on the calling thread and runs the task on a new thread. The task has to
     * dismiss the dialog itself, and progressDialog must already be created in onCreate.
     */
    private void showProgressAndRun(Runnable task, String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
        new Thread(task).start();
    }

    private void handleAttachIntent(final Intent intent) {
        final String action = intent.getAction();

        // The dialog is always shown, but the device is opened only for an attach intent. Any
        // other new intent just shows and dismisses it.
        Runnable connector = new Runnable() {
            public void run() {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(
                        UsbManager.EXTRA_DEVICE);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                    openDevice(device);
                progressDialog.dismiss();
            }
        };

        this.showProgressAndRun(connector, ResourceIdsSecondary.get(this.context, "str_connecting"));
    }

    /**
     * Runs on the worker thread from showProgressAndRun, so onDeviceOpened is called off the
     * thread that built the activity. It uses interface 0 and its endpoint 0.
     */
    private void openDevice(UsbDevice device) {
        if (device != null) {
            UsbInterface intf = device.getInterface(0);
            this.endpoint = intf.getEndpoint(0);

            UsbDeviceConnection connection = this.usbManager.openDevice(device);
            if (connection != null &&
                    connection.claimInterface(intf, true)) {
                this.usbConnection = connection;

                // Old events are dropped before the reading thread starts, so USB strokes do not
                // mix with earlier input.
                this.eventQueue.clear();
                new Thread(this).start();
                onDeviceOpened();
            } else
                this.usbConnection = null;
        }
    }

    private void startPenSdk() {
        // Callbacks are registered only when the bridge is ready and has a device.
        if (PenDeviceBridge.ready && PenDeviceBridge.device != null) PenDeviceBridge.setCallbacks(this.sdkListener, this.penCallback);
    }

    /**
     * Receives SDK dots after the spike filter and maps them through PenDeviceBridge.mapToPage.
     * Unlike onPointerMove, it queues every down, move and up without a duplicate check.
     */
    private void onPenEvent(float x, float y, int action) {
        penPoint.x = x;
        penPoint.y = y;
        screenPoint = PenDeviceBridge.mapToPage(x, y);
        long sampleTime = SystemClock.uptimeMillis();

        PenEvent event;
        if (PenAction.isMove(action)) {
            event = new PenEvent(penPoint.x,
                    penPoint.y,
                    screenPoint.x, screenPoint.y, sampleTime, 2);
            eventQueue.offer(event);
        } else if (PenAction.isDown(action)) {
            event = new PenEvent(penPoint.x,
                    penPoint.y,
                    screenPoint.x, screenPoint.y, sampleTime, 0);
            eventQueue.offer(event);
        } else if (PenAction.isUp(action)) {
            event = new PenEvent(penPoint.x,
                    penPoint.y,
                    screenPoint.x, screenPoint.y, sampleTime, 1);
            eventQueue.offer(event);
            // A pending clear discards the queue here but leaves busy as it is; onDot clears busy
            // after the up dot has passed the filter.
            if (pendingClear) {
                eventQueue.clear();
                this.pendingClear = false;
            }
        }

        if (!this.busy && !this.strokeHandler.hasMessages(EVENT_PROCESS))
            this.strokeHandler.sendEmptyMessage(EVENT_PROCESS);
    }

    public File getPageFile() {
        return pageFile;
    }

    protected long getPageAddress(int page) {
        // The index is 0-based: page 0 returns the first entry's address. An empty list returns 0,
        // and an index past the end throws IndexOutOfBoundsException.
        return (this.pageAddresses != null && this.pageAddresses.size() > 0) ? (long) this.pageAddresses.get(page) : 0L;
    }

    protected int indexOfAddress(long address) {
        // An empty list returns 0, the same as a match on the first entry, while a non-empty list
        // without the address returns -1.
        return (this.pageAddresses != null && this.pageAddresses.size() > 0) ?
                this.pageAddresses.indexOf(address) : 0;
    }

    protected void buildPageAddresses(int page) {
        // Rebuilds the list with one address per page, each offset from baseAddress by its index.
        // A count of zero or less leaves it empty. For example, a count of 3 gives offsets 0, 1
        // and 2, and onCoord maps them to pages 1 to 3.
        this.pageAddresses.clear();
        if (page > 0) for (int ii = 0; ii < page; ii++)
            pageAddresses.add(PageAddress.increaseAddress(this.baseAddress, ii));
    }

    public boolean isDeviceReady() {
        // Any one source is enough: an open USB connection, the drawing flag, a ready SDK bridge
        // or a connected stream pen. False comes back only when all four are off.
        if (this.usbConnection != null) return true;
        else if (TouchTransform.drawing)
            return true;
        else if (PenDeviceBridge.ready)
            return true;
        else if (!AppState.penConnected)
            return false;
        else
            return true;
    }

    public int combineBytes(int bHigh, int bLow) {
        // Joins two bytes into an unsigned 16-bit value. The masks stop sign extension of negative
        // bytes: high 0x01 and low 0x2C give 0x012C = 300, and a low byte of -1 counts as 255.
        return (bHigh & 0xFF) << 8 | bLow & 0xFF;
    }

    protected void handleDeviceMessage(int what, int arg1, int arg2, Object object) {
        // Message codes from the view controller: one is passed to handleKeyAction, two turn the
        // drawing flag and the EQUIL device off or on, and four post the page-done message.
        switch (what) {
            case 0x31:
                handleKeyAction(1);
                break;
            case 0x0C:
                TouchTransform.drawing = false;
                deactivateDevice(DeviceType.EQUIL);
                break;
            case 0x66:
            case 0x67:
            case 0x69:
            case 0x6A:
                controlHandler.sendEmptyMessage(3);
                break;
            case 0x0f:
                TouchTransform.drawing = true;
                activateDevice(DeviceType.EQUIL);
                break;
            default:
                break;
        }
    }

    protected void handlePageMessage(int what, int arg1, int arg2, Object object) {
        // Messages without an object are ignored, since the count is read from a DeviceEvent.
        if (object == null) return;
        switch (what) {
            case 0x30:
                this.pageCount = ((DeviceEvent) object).count;
                // A positive count ends the page at once through controlHandler. The count is then
                // replaced below if the timer starts now.
                if (this.pageCount > 0)
                    controlHandler.sendEmptyMessage(3);
                // A Timer starts only when none exists and timerRunning is set. It first fires
                // after one second and then every second, calling onPageTick on the Timer's own
                // thread.
                if (this.timerRunning && this.pageTimer == null) {
                    this.pageTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            onPageTick();
                        }
                    };
                    this.pageTimer.schedule(task, 1000L, 1000L);
                    this.deadline = ((int) TouchTransform.nowSeconds()) + this.defaultDeadline;
                    this.lastCount = this.defaultDeadline;
                    this.pageCount = this.defaultDeadline;
                }
                break;
            default:
                break;
        }
    }

    protected void handleInputMessage(int arg0, int arg1, int arg2, Object object) {
        // Every input message first reports activity, which keeps timerRunning set and restarts
        // the countdown unless it was just restarted.
        controlHandler.sendEmptyMessage(4);
        switch (arg0) {
            case 1:// pen down
            case 2:// pen move
            case 3: {// pen up
                PointF pageFix;
                // The raw coordinates stay as the start point and the page-mapped point is the end
                // point of the event.
                pageFix = TouchTransform.toPagePoint(arg1, arg2);

                long currentTime = SystemClock.uptimeMillis();
                PenEvent event;
                if (arg0 == 1) {
                    // In mode 4, the key code of a pen-down selects the pen style: six codes
                    // choose memo type 1 with a colour at the current scale, and two choose memo
                    // type 3, transparent, at 6.7 or 20.85 times the scale. Any other code keeps
                    // the current style.
                    if (TouchTransform.viewController.getMode() == 4) {
                        switch (((DeviceEvent) object).keyCode) {
                            case 81: {
                                applyPenStyle(1, -65536/*red*/, TouchTransform.scale);
                                break;
                            }
                            case 82: {
                                applyPenStyle(1, -16711936 /*green*/, TouchTransform.scale);
                                break;
                            }
                            case 83: {
                                applyPenStyle(1, -256/*yellow*/, TouchTransform.scale);
                                break;
                            }
                            case 84: {
                                applyPenStyle(1, -16776961 /*blue*/, TouchTransform.scale);
                                break;
                            }
                            case 86: {
                                applyPenStyle(1, Color.rgb(255, 0, 255)/*magenta*/,
                                        TouchTransform.scale);
                                break;
                            }
                            case 88: {
                                applyPenStyle(1, -16777216/*black*/, TouchTransform.scale);
                                break;
                            }
                            case 89: {
                                float width = 6.7f;
                                applyPenStyle(3, 0/*transparent*/, TouchTransform.scale * width);
                                break;
                            }
                            case 92: {
                                float width = 20.85f;
                                applyPenStyle(3, 0/*transparent*/, TouchTransform.scale * width);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    TouchTransform.lastTime = currentTime;
                    event = new PenEvent(arg1, arg2,
                            pageFix.x, pageFix.y, currentTime, 0);
                    eventQueue.offer(event);
                } else if (arg0 == 2) {
                    event = new PenEvent(arg1, arg2,
                            pageFix.x, pageFix.y, currentTime, 2);
                    eventQueue.offer(event);
                } else if (arg0 == 3) {
                    event = new PenEvent(arg1, arg2,
                            pageFix.x, pageFix.y, currentTime, 1);
                    eventQueue.offer(event);
                }
                // These events ignore busy; only a waiting drain stops another one from being
                // queued.
                if (!this.strokeHandler.hasMessages(EVENT_PROCESS))
                    this.strokeHandler.sendEmptyMessage(EVENT_PROCESS);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs on the Timer thread once a second. It sends failures or retry resets to controlHandler
     * and never touches retryCount directly.
     */
    protected void onPageTick() {
        int nowSeconds = (int) TouchTransform.nowSeconds();
        switch (TouchTransform.viewController.getMode()) {
            // Mode 2 needs signal, sync and power levels of at least 2 and mode 3 needs at least
            // 1. When they are met, a countdown of zero or less fails at once and skips the
            // deadline check. Other modes, and levels below the bar, only check the deadline.
            case 2: {
                if (TouchTransform.viewController.getSignalLevel() >= 2 &&
                        TouchTransform.viewController.getSyncLevel() >= 2 &&
                        TouchTransform.viewController.getPowerLevel() >= 2) {
                    if (this.pageCount <= 0) {
                        this.controlHandler.sendEmptyMessage(2);
                        return;
                    } else {
                        postRetryReset();
                        // A changed countdown moves the deadline: a count of 120 at second 1000
                        // sets the deadline to 1120 and remembers 120 as lastCount.
                        if ((this.pageCount != 0) && (this.lastCount != this.pageCount)) {
                            this.lastCount = this.pageCount;
                            this.deadline = this.pageCount + nowSeconds;
                        }
                    }
                }
                break;
            }
            case 3: {
                if (TouchTransform.viewController.getSignalLevel() >= 1 &&
                        TouchTransform.viewController.getSyncLevel() >= 1 &&
                        TouchTransform.viewController.getPowerLevel() >= 1) {
                    if (this.pageCount <= 0) {
                        this.controlHandler.sendEmptyMessage(2);
                        return;
                    } else {
                        postRetryReset();
                        if ((this.pageCount != 0) && (this.lastCount != this.pageCount)) {
                            this.lastCount = this.pageCount;
                            this.deadline = this.pageCount + nowSeconds;
                        }
                    }
                }
                break;
            }
        }

        // Once the clock passes the deadline, each tick adds one failure, so eleven late ticks
        // clear the page. Any tick still on time resets the count.
        if (this.deadline < nowSeconds)
            this.controlHandler.sendEmptyMessage(2);
        else
            postRetryReset();
    }

    // Resets the failure count on the controlHandler thread, in order with its failure messages
    private void postRetryReset() {
        this.controlHandler.post(new Runnable() {
            public void run() {
                retryCount = 0;
            }
        });
    }

    /**
     * Slides each input byte into the 12-byte window. A non-zero first byte marks a whole packet:
     * bytes 2/1 give x and 4/3 give y, high byte first, and bit 0 of byte 5 is the contact flag.
     */
    public void parsePenPackets(byte[] inbuffer, int inlen) {
        for (int ii = 0; ii < inlen; ii++) {
            packetBuffer[0] = packetBuffer[1];
            packetBuffer[1] = packetBuffer[2];
            packetBuffer[2] = packetBuffer[3];
            packetBuffer[3] = packetBuffer[4];
            packetBuffer[4] = packetBuffer[5];
            packetBuffer[5] = packetBuffer[6];
            packetBuffer[6] = packetBuffer[7];
            packetBuffer[7] = packetBuffer[8];
            packetBuffer[8] = packetBuffer[9];
            packetBuffer[9] = packetBuffer[10];
            packetBuffer[10] = packetBuffer[11];
            packetBuffer[11] = inbuffer[ii];

            // For example, a window starting 01 2C 01 90 01 01 gives x = 0x012C = 300, y = 0x0190
            // = 400 and contact on.
            if (packetBuffer[0] != 0) {
                penPoint.x = (float) this.combineBytes(packetBuffer[2], packetBuffer[1]);
                penPoint.y = (float) this.combineBytes(packetBuffer[4], packetBuffer[3]);

                if (PointCalibrator.isCalibrated())
                    screenPoint = this.calibrator.transformPoint(penPoint);
                else
                    screenPoint.set(penPoint);

                boolean isDown = (packetBuffer[5] & 0x01) == 0x01;
                long sampleTime = SystemClock.uptimeMillis();

                PenEvent event;
                // The previous and current contact bits choose the action: on then on is a move,
                // on then off is an up, off then on is a down, and off then off queues nothing.
                if (this.penInContact) {
                    if (isDown) {
                        event = new PenEvent(penPoint.x, penPoint.y, screenPoint.x, screenPoint.y,
                                sampleTime, 2);
                        eventQueue.offer(event);
                    } else {
                        event = new PenEvent(penPoint.x, penPoint.y, screenPoint.x, screenPoint.y,
                                sampleTime, 1);
                        eventQueue.offer(event);
                    }
                } else {
                    if (isDown) {
                        event = new PenEvent(penPoint.x, penPoint.y, screenPoint.x, screenPoint.y,
                                sampleTime, 0);
                        eventQueue.offer(event);
                    }
                }

                // The USB path ignores busy and schedules the drain whenever none is waiting.
                if (!this.strokeHandler.hasMessages(EVENT_PROCESS))
                    this.strokeHandler.sendEmptyMessage(EVENT_PROCESS);

                this.penInContact = isDown;
                this.previousPoint.set(penPoint);

                // Clearing reuses the outer index, so the rest of the input is skipped
                for (ii = 0; ii < inlen; ii++)
                    packetBuffer[ii] = 0;
            }
        }
    }

    /**
     * Called on an SDK pen-down with the dot's note id and page number. True switches to that
     * page; false turns the stroke into a held cursor move.
     */
    protected abstract boolean isInsidePageArea(int paperType, int pageNumber);

    // Called when the stroke handler processes queued pen events
    protected abstract void drawStroke(MotionSampleBatch stroke);

    protected abstract void deactivateDevice(final DeviceType type);

    protected abstract void activateDevice(final DeviceType type);

    protected abstract void applyPenStyle(int memoType, int penColor, float penSize);

    /**
     * Called with a 1-based page number from the SDK page number or the position in pageAddresses.
     */
    protected abstract void jumpToPage(final int page);

    protected abstract void handleKeyAction(int keyCode);

    /**
     * Called after more than ten consecutive page failures, just before the timer stops.
     */
    protected abstract void clearPageState();

    protected abstract void onDeviceDetached();

    protected abstract void onDeviceOpened();

    /**
     * Called on controlHandler message 3, which a positive page count, four device messages and
     * requestRefresh all send.
     */
    protected abstract void onPageDone();

    public abstract void onDeviceReset();

    protected void setUsePenDetect(boolean usePenAction) {
        this.usePenDetect = usePenAction;
    }

    protected void startPageSdk() {
        // The listener is registered only while a stream pen is connected and a manager exists.
        if (AppState.penConnected && AppState.penManager != null) {
            AppState.penManager.setStreamListener(this.penEventListener, "PageActivity");
        }
    }

    protected void stopPageTimer() {
        // Clearing timerRunning keeps a later page message from starting a new Timer until
        // onResume or input activity sets it again. cancel and purge stop the ticks and drop
        // queued tasks.
        this.timerRunning = false;
        if (this.pageTimer != null) {
            this.pageTimer.cancel();
            this.pageTimer.purge();
            this.pageTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Created before any device opens, so the USB parser can use it once it is calibrated.
        calibrator = new PointCalibrator(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("forui.android.OmniNote.USB_PERMISSION");
        final Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // From API 33 a runtime receiver must say whether it is exported. Marking it not exported
        // keeps it to broadcasts aimed at this app, such as the permission result.
        if (Build.VERSION.SDK_INT < 33)
            registerReceiver(this.usbReceiver, filter);
        else {
            registerReceiver(this.usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        // Must exist before the attach branch below, whose task dismisses it.
        this.progressDialog = new ProgressDialog(this);

        String intentAction = intent.getAction();
        String pageDefine = intent.getStringExtra("PAGEDEFINE");
        if (Intent.ACTION_MAIN.equals(intentAction)) {
            // A MAIN launch and the RunPageActivity extra both ask permission for the first device
            // with this vendor and product id. The grant arrives later through usbReceiver.
            // The system fills the device and the grant into that broadcast, so the PendingIntent
            // is mutable, and its intent names this package, as Android 14 asks of a mutable one.
            Iterator currentUsbDeviceIterator = this.usbManager.getDeviceList().values().iterator();

            UsbDevice currentUsbDevice;
            int vendorId, productId;
            while (true) {
                if (!currentUsbDeviceIterator.hasNext())
                    break;
                currentUsbDevice = (UsbDevice) currentUsbDeviceIterator.next();
                vendorId = currentUsbDevice.getVendorId();
                productId = currentUsbDevice.getProductId();
                if (vendorId == 6952 &&
                        productId == 17946) {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                            new Intent("forui.android.OmniNote.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
                    this.usbManager.requestPermission(currentUsbDevice, permissionIntent);
                    break;
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intentAction)) {
            showProgressAndRun(new Runnable() {
                public void run() {
                    UsbDevice currentUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    openDevice(currentUsbDevice);
                    progressDialog.dismiss();
                }
            }, ResourceIdsSecondary.get(this.context, "str_connecting"));
        } else if (pageDefine != null && pageDefine.equals("RunPageActivity")) {
            Iterator currentUsbDeviceIterator = this.usbManager.getDeviceList().values().iterator();

            UsbDevice currentUsbDevice;
            int vendorId, productId;
            while (true) {
                if (!currentUsbDeviceIterator.hasNext())
                    break;
                currentUsbDevice = (UsbDevice) currentUsbDeviceIterator.next();
                vendorId = currentUsbDevice.getVendorId();
                productId = currentUsbDevice.getProductId();
                if (vendorId == 6952 &&
                        productId == 17946) {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                            new Intent("forui.android.OmniNote.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
                    this.usbManager.requestPermission(currentUsbDevice, permissionIntent);
                    break;
                }
            }
        }

        // Only one input source is started, in this order of priority: the drawing controller, the
        // SDK bridge, then the stream pen.
        if (TouchTransform.drawing)
            activateDevice(DeviceType.EQUIL);
        else if (PenDeviceBridge.ready)
            this.startPenSdk();
        else if (AppState.penConnected)
            this.startPageSdk();

    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed here, and the USB connection closes if
        // one was opened.
        unregisterReceiver(this.usbReceiver);

        if (this.usbConnection != null)
            this.usbConnection.close();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // New intents reach the running activity here instead of starting another one. They go to
        // the same attach handling as the attach branch of onCreate.
        this.handleAttachIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // timerRunning is set again on resume, because onStop cleared it, so the next page message
        // can start a fresh Timer.
        if (TouchTransform.viewController != null) {
            this.timerRunning = true;

            TouchTransform.viewController.setInputHandler(this.inputHandler);
            TouchTransform.viewController.setPageHandler(this.pageHandler);
            TouchTransform.viewController.setDeviceHandler(this.deviceHandler);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPageTimer();
    }

    @Override
    public void run() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(12);
        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(this.usbConnection, this.endpoint);

        while (true) {
            usbRequest.queue(byteBuffer, 12);
            if (this.usbConnection.requestWait() == usbRequest) {
                byte[] buf = new byte[12];
                ((Buffer) byteBuffer).flip();
                byteBuffer.get(buf, 0, 12);
                this.parsePenPackets(buf, 12);
                ((Buffer) byteBuffer).clear();
                continue;
            }

            // Any wait that does not return this request ends the loop. It also cancels a waiting
            // drain, and the request is then closed.
            this.strokeHandler.removeMessages(EVENT_PROCESS);
            break;
        }
        usbRequest.close();
    }

    public void requestRefresh() {
        // Ends the page the same way a positive count does: onPageDone runs on controlHandler and
        // then the timer stops.
        this.controlHandler.sendEmptyMessage(3);
    }

    protected void finishPendingStroke(boolean finishNow) {
        // Has an effect only while input is held. false releases the held events for drawing; true
        // cancels the waiting drain and arranges for the next pen-up to discard everything queued.
        if (this.busy) {
            if (!finishNow) {
                this.strokeHandler.sendEmptyMessage(EVENT_PROCESS);
                this.pendingClear = false;
                this.busy = false;
            } else {
                this.strokeHandler.removeMessages(EVENT_PROCESS);
                this.pendingClear = true;
            }
        }
    }
}
