package com.tormelor.edulecture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.rallavio.lib.streaming.PenEvents;
import com.rallavio.lib.util.pageaddress.PageAddress;
import com.tormelor.edulecture.view.GradientSeekBar;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import R.PenStore;
import app.media.AudioRecordView;
import app.note.NoteDocument;
import app.note.NotePreferences;
import app.note.NoteStorage;
import app.util.ScreenUtils;
import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;
import render.PageRenderer;
import view.NoteView;

/** The page screen as the app reaches it: what its start sets up first, and the screen opened as the board opens it. */
public final class PageScreen {
    private PageScreen() {
    }

    /**
     * Fresh storage, the screen's metrics, fresh pens and page numbers, and no pen of any kind
     * connected: all of them are static, and Robolectric keeps them between tests.
     */
    public static Context prepare() throws Exception {
        Context context = NoteStorage.init();
        Activity start = Robolectric.setupActivity(Activity.class);
        ScreenUtils.initWindowMetrics(start);
        ScreenUtils.initDisplayMetrics(start);
        ReflectionHelpers.setStaticField(PenStore.class, "instance", null);
        ReflectionHelpers.setStaticField(NotePreferences.class, "instance", null);
        PenStore.getInstanceFrom(context);
        NotePreferences.init(context);
        TouchTransform.drawing = false;
        TouchTransform.viewController = null;
        PenDeviceBridge.ready = false;
        AppState.penConnected = false;
        return context;
    }

    /** The intent with which the board opens its note at index. */
    public static Intent fromBoard(Context context, int index) {
        return new Intent(context, PageActivity.class).putExtra("CURRENTNOTEINDEX", index)
                .putExtra("PAGEDEFINE", "RunPageActivity").putExtra("SELECTED_PACK_INDEX", -1)
                .putExtra("SELECTED_NOTE_ID", "").putExtra("USER_ID", "user");
    }

    /** Starts the page screen; the display then gives its page view a surface. */
    public static ActivityController<PageActivity> open(Intent intent) {
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class, intent).setup();
        showPage(controller.get());
        return controller;
    }

    /** The display gives the screen's page view its surface, the view's size. */
    public static NoteView showPage(Activity activity) {
        NoteView view = find(activity.getWindow().getDecorView(), NoteView.class);
        if (view != null) {
            SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Whether the page's audio and stroke replay are where the audio panel's state says: both play,
     * the replay having read the clock since it last moved, or neither does, the replay thread
     * waiting or gone. The audio starts, and the replay runs, on threads of their own.
     */
    public static boolean replayFollows(NoteView view, AudioRecordView audio) {
        boolean playing = audio.playState == AudioRecordView.RecordPlayState.PLAYING;
        Object replay = ReflectionHelpers.getField(view, "playbackTask");
        boolean replaying = ReflectionHelpers.callInstanceMethod(replay, "isPlaying");
        long time = ReflectionHelpers.getField(replay, "currentTime");
        long base = ReflectionHelpers.getField(replay, "timeBase");
        Thread thread = ReflectionHelpers.getField(view, "playThread");
        boolean still = thread == null || !thread.isAlive() || thread.getState() == Thread.State.WAITING;
        return playing == (audio.player != null && audio.player.isPlaying()) && playing == replaying
                && (replaying ? time == SystemClock.uptimeMillis() - base : still);
    }

    static String replayState(NoteView view, AudioRecordView audio) {
        Object replay = ReflectionHelpers.getField(view, "playbackTask");
        Thread thread = ReflectionHelpers.getField(view, "playThread");
        return audio.playState + " audio " + (audio.player == null ? null : audio.player.isPlaying()) + " running "
                + ReflectionHelpers.getField(replay, "running") + " paused " + ReflectionHelpers.getField(replay, "paused")
                + " time " + ReflectionHelpers.getField(replay, "currentTime") + " now-base "
                + (SystemClock.uptimeMillis() - (long) ReflectionHelpers.getField(replay, "timeBase"))
                + " thread " + (thread == null ? null : thread.getState());
    }

    /**
     * Moves the clock on by ms, waiting before, in the middle (the last 60 ms) and after until the
     * replay follows the audio; the app's other workers get 100 ms of their own in the middle.
     */
    public static void advance(NoteView view, AudioRecordView audio, long ms) throws InterruptedException {
        PenEvents.idleUntil(() -> replayFollows(view, audio), () -> replayState(view, audio));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 60));
        Thread.sleep(100);
        PenEvents.idleUntil(() -> replayFollows(view, audio), () -> replayState(view, audio));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        PenEvents.idleUntil(() -> replayFollows(view, audio), () -> replayState(view, audio));
    }

    /** Marks note as printed on the pen pages PAGE to PAGE + 2, its bounds fixed, as an imported lecture is. */
    public static void printedAtPage(NoteDocument note) {
        ReflectionHelpers.setField(note, "startAddress", PenEvents.PAGE);
        ReflectionHelpers.setField(note, "stopAddress", PageAddress.increaseAddress(PenEvents.PAGE, 2));
        ReflectionHelpers.setField(note, "hasAddressRange", true);
        ReflectionHelpers.setField(note, "fixedBounds", true);
    }

    /** A pen receiver linked and started, as the board leaves it; returns what it sends the app through. */
    public static OutputStream linkedReceiver() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(receiver).setUuids(new ParcelUuid[] {new ParcelUuid(PenEvents.SPP)});
        shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));
        TouchTransform.viewController = new PageRenderer(RuntimeEnvironment.getApplication());
        TouchTransform.viewController.start();
        return shadowOf(receiver.createRfcommSocketToServiceRecord(PenEvents.SPP)).getInputStreamFeeder();
    }

    /** The SDK pen "SmartPen", paired, with the app's bridge to such pens started and unlocked. */
    public static BluetoothDevice pairedSdkPen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pen = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pen).setName("SmartPen");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pen));
        PenDeviceBridge.init();
        PenDeviceBridge.ready = true;
        return pen;
    }

    /** The bridge connects to the SDK pen; returns what the pen sends the app through. */
    public static OutputStream connectSdkPen(BluetoothDevice pen) throws IOException {
        PenDeviceBridge.device.connectDirect("SmartPen", pen.getAddress());
        PenDeviceBridge.device.setPending(false);
        return shadowOf(pen.createRfcommSocketToServiceRecord(PenEvents.SPP)).getInputStreamFeeder();
    }

    /** The USB digitizer, plugged in. */
    public static UsbDevice digitizer() {
        UsbInterface pen = new UsbInterface(0, 0, "pen", 3, 0, 0);
        pen.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 3, 12, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "pen", 0, 0);
        configuration.setInterfaces(new Parcelable[] {pen});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 6952, 17946, 0, 0, 0, "maker", "digitizer",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The system grants the page's request for the digitizer; returns the connection the page opens. */
    public static UsbDeviceConnection grant(PageActivity page, UsbDevice device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent.getBroadcast(app, 0, new Intent("forui.android.OmniNote.USB_PERMISSION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        PenEvents.idleUntil(() -> ReflectionHelpers.getField(page, "usbConnection") != null);
        return ReflectionHelpers.getField(page, "usbConnection");
    }

    /** One 12-byte report from the digitizer, sent once the page's reader waits for it. */
    public static void report(UsbDeviceConnection connection, byte[] data) throws InterruptedException {
        for (int i = 0; ; i++) {
            try {
                shadowOf(connection).writeIncomingData(data);
                return;
            } catch (IllegalStateException notReadingYet) {
                if (i == 500) throw notReadingYet;
                Thread.sleep(10);
            }
        }
    }

    /** Where on a bar (thumb thumbWidth design px wide) a tap reports the fraction f of 0..255. */
    public static float along(GradientSeekBar bar, int thumbWidth, float f) {
        float min = bar.getMinimumXposition();
        return min + (bar.getMaximumXposition() - min) * f + ScreenUtils.scaleWidthPx(thumbWidth) / 2f;
    }

    /** The first view of a type at or below root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
