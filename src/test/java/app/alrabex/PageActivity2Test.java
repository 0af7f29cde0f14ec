package app.alrabex;

import static com.rallavio.lib.streaming.PenEvents.ADDRESS;
import static com.rallavio.lib.streaming.PenEvents.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.rallavio.lib.streaming.PenEvents;
import com.rallavio.lib.util.pageaddress.PageAddress;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.download.DownloadResult;
import app.pen.ConnectResult;
import app.pen.PenCalls;
import app.pen.PenInfo;
import app.velsazo.ActionItem;
import app.velsazo.VelsaZoManager;
import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;
import pgpen.StandInPen;
import render.PageRenderer;

@RunWith(RobolectricTestRunner.class)
public class PageActivity2Test {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String USB_PERMISSION = "forui.android.OmniNote.USB_PERMISSION";
    private static final long PAGE = (77L << 40) | (3L << 24) | (12L << 12) | 5;
    private static final long COMMAND_AREA = 1884628193382400L;

    private final Application app = PenEvents.grantedApplication();
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    /** The page screen reduced to what PageActivity2 hands its subclass, each call as one line. */
    public static class Page extends PageActivity2 {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            pageCanvas = VelsaZoManager.getInstance();
            baseAddress = PAGE;
            buildPageAddresses(3);
            endAddress = getPageAddress(2);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected boolean isInsidePageArea(int paperType, int pageNumber) {
            return paperType == 1169;
        }

        @Override
        protected void drawStroke(MotionSampleBatch stroke) {
            for (int i = 0; i <= stroke.getCurrentIndex(); i++) {
                calls.add(stroke.getAction() + " " + Math.round(stroke.getSampleX(i)) + "," + Math.round(stroke.getSampleY(i)));
            }
        }

        @Override
        protected void deactivateDevice(DeviceType type) {
            calls.add("deactivate " + type);
        }

        @Override
        protected void activateDevice(DeviceType type) {
            calls.add("activate " + type);
        }

        @Override
        protected void applyPenStyle(int memoType, int penColor, float penSize) {
        }

        @Override
        protected void jumpToPage(int page) {
            calls.add("page " + page);
        }

        @Override
        protected void handleKeyAction(int keyCode) {
        }

        @Override
        protected void clearPageState() {
        }

        @Override
        protected void onDeviceDetached() {
        }

        @Override
        protected void onDeviceOpened() {
            calls.add("opened");
        }

        @Override
        protected void onPageDone() {
        }

        public void updatePage() {
        }

        public void onDeviceReset() {
        }
    }

    /** Each pen's state is static, so no pen is connected at the start. */
    @Before
    public void noPen() {
        PenDeviceBridge.ready = false;
        AppState.penConnected = false;
        TouchTransform.drawing = false;
        TouchTransform.viewController = null;
    }

    @After
    public void tearDown() {
        if (TouchTransform.viewController != null) TouchTransform.viewController.release();
        if (AppState.penManager != null) AppState.penManager.destroy();
    }

    /** Runs the main looper until the page has made at least count calls. */
    private static List<String> await(Page page, int count) throws InterruptedException {
        for (int i = 0; i < 500 && page.calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page.calls;
    }

    private static byte[] dot(int action, float x, float y, int noteId, int page) {
        return ByteBuffer.allocate(15).put((byte) 0x60).put((byte) 13).put((byte) action).putFloat(x).putFloat(y)
                .putShort((short) noteId).putShort((short) page).array();
    }

    /** SDK pen: its connect activates it; its dots, less a spike, become a stroke on the note page they name. */
    @Test
    public void sdkPenDotsBecomeAStrokeOnTheirPage() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pen = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pen).setName("SmartPen");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pen));
        PenDeviceBridge.init();
        PenDeviceBridge.setPageBounds(0, 0, 100, 200);
        PenDeviceBridge.setViewBounds(0, 0, 500, 1000);
        // unlocked on the board before the page opens
        PenDeviceBridge.ready = true;
        Page page = Robolectric.buildActivity(Page.class).setup().get();

        PenDeviceBridge.device.connectDirect("SmartPen", pen.getAddress());
        assertEquals(Arrays.asList("activate NEOLAB"), await(page, 1));
        PenDeviceBridge.device.setPending(false);
        BluetoothSocket socket = pen.createRfcommSocketToServiceRecord(SPP);
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        toApp.write(dot(0, 10, 20, 1169, 3));
        toApp.write(dot(2, 12, 24, 1169, 3));
        toApp.write(dot(2, 60, 90, 1169, 3));
        toApp.write(dot(2, 14, 28, 1169, 3));
        toApp.write(dot(1, 16, 32, 1169, 3));
        assertEquals(Arrays.asList("activate NEOLAB", "page 3", "0 50,100", "2 60,120", "2 70,140", "1 80,160"),
                await(page, 6));

        PenDeviceBridge.release();
        assertEquals("deactivate NEOLAB", await(page, 7).get(6));
    }

    /** USB digitizer: the permission broadcast opens it, and its reports become calibrated stroke points. */
    @Test
    public void usbDigitizerReportsAreCalibrated() throws Exception {
        PointCalibrator calibrator = new PointCalibrator(app);
        calibrator.setOriginPoints(new PointF(100, 100), new PointF(600, 100), new PointF(600, 350), new PointF(100, 350));
        calibrator.saveCalibration(new PointF(100, 100), new PointF(1100, 100), new PointF(1100, 600), new PointF(100, 600));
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
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);

        Page page = Robolectric.buildActivity(Page.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // the system's answer to the permission request
        PendingIntent.getBroadcast(app, 0, new Intent(USB_PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(Arrays.asList("opened"), await(page, 1));
        UsbDeviceConnection connection = ReflectionHelpers.getField(page, "usbConnection");
        for (int i = 0; i < 500; i++) {
            try {
                shadowOf(connection).writeIncomingData(new byte[] {2, (byte) 0x58, 2, (byte) 0x5E, 1, 1, 0, 0, 0, 0, 0, 0});
                break;
            } catch (IllegalStateException notReadingYet) {
                Thread.sleep(10);
            }
        }
        shadowOf(connection).writeIncomingData(new byte[] {2, (byte) 0x4C, 4, (byte) 0xBC, 2, 1, 0, 0, 0, 0, 0, 0});
        shadowOf(connection).writeIncomingData(new byte[] {2, (byte) 0x4C, 4, (byte) 0xBC, 2, 0, 0, 0, 0, 0, 0, 0});
        // pen (600, 350) and (1100, 700) in a calibration of (100, 100)-(1100, 600) onto (100, 100)-(600, 350)
        assertEquals(Arrays.asList("opened", "0 350,225", "2 600,400", "1 600,400"), await(page, 4));
    }

    /** Pen receiver: its device messages turn drawing on and off, its input becomes strokes where its points map. */
    @Test
    public void penReceiverInputIsMappedOntoThePage() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(receiver).setUuids(new ParcelUuid[] {new ParcelUuid(SPP)});
        shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));
        TouchTransform.setStartPoints(0, 0, 500, 1000);
        TouchTransform.setEndPoints(0, 0, 100, 200);
        TouchTransform.viewController = new PageRenderer(app);
        TouchTransform.viewController.start();
        TouchTransform.setPageSize(500, 1000, false);
        Page page = Robolectric.buildActivity(Page.class).setup().get();

        OutputStream toApp = shadowOf(receiver.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder();
        ByteBuffer frames = ByteBuffer.allocate(32);
        frames.put((byte) 4).put((byte) 0x0F).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        frames.put((byte) 2).put((byte) 1).putShort((short) 10).putShort((short) 20).putShort((short) 0);
        frames.put((byte) 2).put((byte) 2).putShort((short) 12).putShort((short) 24).putShort((short) 0);
        frames.put((byte) 2).put((byte) 3).putShort((short) 12).putShort((short) 24).putShort((short) 0);
        toApp.write(frames.array());
        assertEquals(Arrays.asList("activate EQUIL", "0 50,100", "2 60,120", "1 60,120"), await(page, 4));
        toApp.write(new byte[] {4, 0x0C, 0, 0, 0, 0, 0, 0});
        assertEquals("deactivate EQUIL", await(page, 5).get(4));
    }

    /** Bluetooth pen: a stroke picks its page by address; a command-area tap reaches the page's actions; power off deactivates. */
    @Test
    public void bluetoothPenStrokePagesAndCommandArea() throws Exception {
        File pg = new File(app.getExternalFilesDir(null), "omni_dot_template/PG/fbActions.xml");
        pg.getParentFile().mkdirs();
        Files.write(pg.toPath(), ("<VelsaZoActions version=\"1\"><PageActions ID=\"0\"><Action code=\"300\" name=\"a\""
                + " sx=\"0\" sy=\"0\" ex=\"0.1\" ey=\"0.1\" shape=\"0\" useDefaultImg=\"true\" value1=\""
                + DownloadResult.encodeValue("pen") + "\"/></PageActions></VelsaZoActions>").getBytes("UTF-8"));
        VelsaZoManager.getInstance().loadPgTemplates(app);
        VelsaZoManager.getInstance().setActionListener(new VelsaZoManager.ActionListener() {
            @Override
            public void onActionTriggered(ActionItem item) {
                actions.add("action " + item.code);
            }

            @Override
            public void onActionCancelled() {
                actions.add("missed");
            }
        });
        StandInPen pen = StandInPen.overBle(ADDRESS, "PGMODEM 611", SERIAL);
        PenCalls calls = new PenCalls();
        PenInfo info = new PenInfo();
        info.macAddress = ADDRESS;
        info.penModel = PenInfo.PenModel.ADP_611;
        AppState.initPenManager(app);
        assertEquals(ConnectResult.CMD_OK, AppState.penManager.connect(info, calls.connect, true, 1));
        calls.await("onConnectState CONNECTED");
        AppState.penManager.resumeStream(null);
        AppState.penManager.setOpMode((byte) 1, calls.status);
        calls.await("onPenStatus 1");
        AppState.penConnected = true;
        AppState.setPageBounds(0, 0, 100, 200);
        AppState.setViewBounds(0, 0, 500, 1000);
        Page page = Robolectric.buildActivity(Page.class).setup().get();

        pen.write(PageAddress.increaseAddress(PAGE, 1), 5, 6, 7, 8);
        assertEquals(Arrays.asList("page 2", "0 25,30", "2 35,40", "1 35,40"), await(page, 4));
        pen.write(COMMAND_AREA, 100, 100);
        for (int i = 0; i < 500 && actions.isEmpty(); i++) Thread.sleep(10);
        assertEquals(Arrays.asList("action 300"), actions);

        pen.powerOff();
        assertEquals("deactivate PENGEN", await(page, 5).get(4));
        assertEquals(false, AppState.penConnected);
    }
}
