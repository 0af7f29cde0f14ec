package app.image;

import static com.rallavio.lib.streaming.PenEvents.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.note.NoteStorage;
import app.pen.PenCalls;
import app.pen.PenInfo;
import app.res.ResourceIdsPrimary;
import com.rallavio.lib.streaming.PenEvents;
import com.tormelor.edulecture.MainBoardActivity;
import com.tormelor.edulecture.PageActivity;
import com.tormelor.edulecture.PageScreen;
import com.tormelor.edulecture.view.ToolBoxView;
import feature.AppState;
import feature.PageLayout;
import feature.PageLayoutStore;
import feature.PenDeviceBridge;
import feature.TouchTransform;
import pgpen.StandInPen;
import view.NoteView;

/** The page screen's photo and origin tools on an 800 x 1280 screen, where page and view coordinates are the same. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToolControllerTest {
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Before
    public void setUp() throws Exception {
        PageScreen.prepare();
    }

    @After
    public void tearDown() {
        TouchTransform.drawing = false;
        PenDeviceBridge.ready = false;
        AppState.penConnected = false;
        if (TouchTransform.viewController != null) TouchTransform.viewController.release();
        TouchTransform.viewController = null;
        PenDeviceBridge.release();
        if (AppState.penManager != null) AppState.penManager.destroy();
    }

    /** The page screen of the board's first note, opened as the board opens it. */
    private static PageActivity openPage() {
        return PageScreen.open(PageScreen.fromBoard(RuntimeEnvironment.getApplication(), 0)).get();
    }

    private static NoteView pageView(PageActivity page) {
        return ReflectionHelpers.getField(page, "pageView");
    }

    private static PhotoToolController tool(PageActivity page) {
        return ReflectionHelpers.getField(page, "editController");
    }

    /** Taps a tool box item: 0 insert picture, 1 set origin. */
    private static void tapToolBox(PageActivity page, int item) {
        View tool = PageScreen.find(page.getWindow().getDecorView(), ToolBoxView.class).getChildAt(item);
        tool.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tool.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger event: action, then x, y of each pointer. */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Two fingers down at the first two points, moved to the last two, and lifted. */
    private static void twoFingers(View view, float... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        touch(view, SECOND_DOWN, xy[0], xy[1], xy[2], xy[3]);
        touch(view, MotionEvent.ACTION_MOVE, xy[4], xy[5], xy[6], xy[7]);
        touch(view, SECOND_UP, xy[4], xy[5], xy[6], xy[7]);
        touch(view, MotionEvent.ACTION_UP, xy[4], xy[5]);
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 200 x 100 picture, left half red, right half blue. */
    private static Bitmap picture() {
        int[] pixels = new int[200 * 100];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 200 < 100 ? Color.RED : Color.BLUE;
        return Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888);
    }

    /** Taps the paste tool's confirm button (its buttons end at x 750: confirm 400-470, ..., flip upside down 610-680) and answers the dialog. */
    private static void confirmPaste(PageActivity page, int button) throws InterruptedException {
        tap(pageView(page), 435, 45);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(button);
        idleUntil(() -> !tool(page).hasState());
    }

    /** The saved page background's pixel under page point (x, y). */
    private static int backgroundAt(PageActivity page, float x, float y) {
        Bitmap background = pageView(page).getCurrentNote().getPage(0).getBitmap();
        return background.getPixel((int) (x * background.getWidth() / 800), (int) (y * background.getHeight() / 1280));
    }

    private static void assertColour(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 40);
        assertEquals(Color.green(expected), Color.green(actual), 40);
        assertEquals(Color.blue(expected), Color.blue(actual), 40);
    }

    /** Gallery and camera photos, placed by touch and applied, stay in the page background; cancel keeps the page. */
    @Test
    public void photosFromGalleryAndCameraStayInThePageBackground() throws Exception {
        NoteStorage.createNote("Photo", ResourceIdsPrimary.styleFirst, false);
        PageActivity page = openPage();
        NoteView view = pageView(page);
        int blank = backgroundAt(page, 400, 300);

        // Gallery: the picker hands back the picture's address.
        tapToolBox(page, 0);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(19824, pick.requestCode);
        File picked = new File(page.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picture = new Intent().setData(Uri.fromFile(picked));
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, picture);
        // It comes at the page's top left: move it by (300, 500) ...
        touch(view, MotionEvent.ACTION_DOWN, 300, 500);
        touch(view, MotionEvent.ACTION_MOVE, 300, 500);
        touch(view, MotionEvent.ACTION_MOVE, 600, 1000);
        touch(view, MotionEvent.ACTION_UP, 600, 1000);
        // ... pinch it to twice its size about its centre (400, 550) ...
        twoFingers(view, 350, 550, 450, 550, 300, 550, 500, 550);
        // ... turn it a quarter clockwise (red half on top) and flip it upside down with its button.
        twoFingers(view, 350, 550, 450, 550, 400, 500, 400, 600);
        tap(view, 645, 45);
        confirmPaste(page, DialogInterface.BUTTON_POSITIVE);

        // Camera: it writes its shot, turned a quarter by the EXIF tag, to the file the app offers.
        tapToolBox(page, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult shoot = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(19825, shoot.requestCode);
        File shot = new File(page.getCacheDir(), "shot.jpg");
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createScaledBitmap(picture(), 400, 200, false).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (OutputStream out = page.getContentResolver().openOutputStream(shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(shot.toPath(), out);
        }
        shadowOf(page).receiveResult(shoot.intent, Activity.RESULT_OK, null);
        confirmPaste(page, DialogInterface.BUTTON_POSITIVE);

        // Cancelled: the picture would have covered the shot's top right in blue.
        tapToolBox(page, 0);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picture);
        confirmPaste(page, DialogInterface.BUTTON_NEGATIVE);

        PageActivity reopened = openPage();
        // The gallery picture: x 300-500, blue over y 350-550, red over 550-750.
        assertColour(Color.BLUE, backgroundAt(reopened, 400, 450));
        assertColour(Color.RED, backgroundAt(reopened, 400, 650));
        // Kept at the page's size: sharp where blue meets red.
        assertColour(Color.BLUE, backgroundAt(reopened, 400, 545));
        assertColour(Color.RED, backgroundAt(reopened, 400, 555));
        assertEquals(blank, backgroundAt(reopened, 280, 550));
        assertEquals(blank, backgroundAt(reopened, 400, 320));
        // The shot upright: x 0-200, red over y 0-200, blue over 200-400.
        assertColour(Color.RED, backgroundAt(reopened, 150, 50));
        assertColour(Color.BLUE, backgroundAt(reopened, 100, 300));
        assertEquals(blank, backgroundAt(reopened, 250, 100));
    }

    /** Taps the guide button of the origin tool's handle overlay: pen samples count from then on. */
    private static void startPenSamples(PageActivity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 50, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400, 50, 0));
    }

    /** Waits up to 10 s for ink at page point (x, y). */
    private static void awaitInkAt(PageActivity page, int x, int y) throws InterruptedException {
        idleUntil(() -> Color.alpha(((Bitmap) ReflectionHelpers.getField(pageView(page), "pageBitmap")).getPixel(x, y)) != 0);
    }

    /** The handles start at 15% and 85% of the page: (120, 192) and (680, 1088). */
    private static void assertCalibrationFile(File file, String pen) {
        PageLayout saved = PageLayoutStore.load(file);
        assertEquals("120 192 680 1088", rounded(saved.getPageRect()));
        assertEquals(pen, rounded(saved.getViewRect()));
    }

    private static String rounded(RectF r) {
        return String.format("%.0f %.0f %.0f %.0f", r.left, r.top, r.right, r.bottom);
    }

    /** Pen receiver frames: action (1 down, 2 move, 3 up), x, y for each. */
    private static byte[] receiverFrames(int... frames) {
        ByteBuffer buffer = ByteBuffer.allocate(frames.length / 3 * 8);
        for (int i = 0; i < frames.length; i += 3) {
            buffer.put((byte) 2).put((byte) frames[i]).putShort((short) frames[i + 1]).putShort((short) frames[i + 2]).putShort((short) 0);
        }
        return buffer.array();
    }

    /** Four-point: the pen receiver's two taps pair with the handle corners in ORIGIN_SETTING, which the next page loads. */
    @Test
    public void fourPointOriginCalibratesThePenReceiver() throws Exception {
        NoteStorage.createNote("Pen", ResourceIdsPrimary.styleFirst, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        OutputStream toApp = PageScreen.linkedReceiver();
        TouchTransform.drawing = true;
        PageActivity page = openPage();
        tapToolBox(page, 1);
        startPenSamples(page);
        toApp.write(receiverFrames(1, 1000, 2000, 3, 1000, 2000, 1, 3000, 4000, 3, 3000, 4000));
        idleUntil(() -> !tool(page).hasState());
        SharedPreferences saved = page.getSharedPreferences("ORIGIN_SETTING", 0);
        assertEquals(120, saved.getFloat("FIRST_POINT_X", 0), 0.01);
        assertEquals(1088, saved.getFloat("SECOND_POINT_Y", 0), 0.01);
        assertEquals(1000, saved.getFloat("FIRST_PEN_X", 0), 0);
        assertEquals(4000, saved.getFloat("SECOND_PEN_Y", 0), 0);

        PageActivity reopened = openPage();
        // (2000, 3000) to (2070, 3000) is page (400, 640) to (420, 640).
        toApp.write(receiverFrames(1, 2000, 3000, 2, 2070, 3000, 3, 2070, 3000));
        awaitInkAt(reopened, 410, 640);
    }

    private static byte[] dot(int action, float x, float y) {
        return ByteBuffer.allocate(15).put((byte) 0x60).put((byte) 13).put((byte) action).putFloat(x).putFloat(y)
                .putShort((short) 1168).putShort((short) 1).array();
    }

    /** Rectangle: the SDK pen's two taps pair with the handle corners in the calibration file the next page loads. */
    @Test
    public void rectangleOriginCalibratesTheSdkPen() throws Exception {
        NoteStorage.createNote("Pen", ResourceIdsPrimary.styleFirst, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice pen = PageScreen.pairedSdkPen();
        PageActivity page = openPage();
        OutputStream toApp = PageScreen.connectSdkPen(pen);
        tapToolBox(page, 1);
        startPenSamples(page);
        toApp.write(dot(0, 10, 20));
        toApp.write(dot(1, 10, 20));
        toApp.write(dot(0, 50, 100));
        toApp.write(dot(1, 50, 100));
        idleUntil(() -> !tool(page).hasState());
        assertCalibrationFile(page.getPageFile(), "10 20 50 100");

        PageActivity reopened = openPage();
        // (30, 60) to (32, 60) is page (400, 640) to (428, 640).
        toApp.write(dot(0, 30, 60));
        toApp.write(dot(2, 31, 60));
        toApp.write(dot(1, 32, 60));
        awaitInkAt(reopened, 410, 640);
    }

    /** Point: the Bluetooth pen's two taps pair with the handle corners in the calibration file the next page loads. */
    @Test
    public void pointOriginCalibratesTheBluetoothPen() throws Exception {
        NoteStorage.createNote("Pen", ResourceIdsPrimary.styleFirst, true);
        StandInPen pen = StandInPen.overBle(PenEvents.ADDRESS, "PGMODEM 611", PenEvents.SERIAL);
        AppState.initPenManager(PenEvents.grantedApplication());
        new PenCalls().connectPen(AppState.penManager, PenInfo.PenModel.ADP_611);
        AppState.penConnected = true;
        PageActivity page = openPage();
        tapToolBox(page, 1);
        startPenSamples(page);
        long paper = (77L << 40) | (3L << 24) | (12L << 12) | 5;
        pen.write(paper, 1000, 2000);
        pen.write(paper, 5000, 10000);
        idleUntil(() -> !tool(page).hasState());
        assertCalibrationFile(page.getPageFile(), "1000 2000 5000 10000");

        PageActivity reopened = openPage();
        // (3000, 6000) to (3100, 6000) is page (400, 640) to (414, 640).
        pen.write(paper, 3000, 6000, 3100, 6000);
        awaitInkAt(reopened, 407, 640);
    }

    /** One digitizer report at the sample under screen point (x, y): turned 3 degrees, scaled 3 times, shifted. */
    private static void report(UsbDeviceConnection connection, double x, double y, boolean down) throws InterruptedException {
        double a = Math.toRadians(3);
        int penX = (int) Math.round(3 * (x * Math.cos(a) - y * Math.sin(a))) + 3000;
        int penY = (int) Math.round(3 * (x * Math.sin(a) + y * Math.cos(a))) + 500;
        PageScreen.report(connection, new byte[] {2, (byte) penX, (byte) (penX >> 8), (byte) penY, (byte) (penY >> 8), (byte) (down ? 1 : 0), 0, 0, 0, 0, 0, 0});
    }

    /** Taps the digitizer's pen on each crosshair target in turn: 15% and 85% of the screen. */
    private static void tapCrosshairs(UsbDeviceConnection connection) throws InterruptedException {
        for (float[] target : new float[][] {{120, 192}, {680, 192}, {680, 1088}, {120, 1088}}) {
            report(connection, target[0], target[1], true);
            report(connection, target[0], target[1], false);
        }
    }

    /** Crosshair: the USB digitizer's four taps calibrate it, and the next page maps its pen through that. */
    @Test
    public void crosshairOriginCalibratesTheDigitizer() throws Exception {
        NoteStorage.createNote("Pen", ResourceIdsPrimary.styleFirst, true);
        UsbDevice device = PageScreen.digitizer();
        PageActivity page = openPage();
        UsbDeviceConnection connection = PageScreen.grant(page, device);
        tapToolBox(page, 1);
        tapCrosshairs(connection);
        idleUntil(() -> !tool(page).hasState());
        assertEquals("true", page.getSharedPreferences("OmniPointManager", 0).getString("init", null));

        PageActivity reopened = openPage();
        connection = PageScreen.grant(reopened, device);
        report(connection, 400, 640, true);
        report(connection, 420, 640, true);
        report(connection, 420, 640, false);
        awaitInkAt(reopened, 410, 640);
    }

    /** With no note the page screen calibrates the digitizer; back asks first; finishing or leaving returns to the board. */
    @Test
    public void standaloneCalibrationReturnsToTheBoard() throws Exception {
        UsbDevice device = PageScreen.digitizer();
        PageActivity page = Robolectric.buildActivity(PageActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        UsbDeviceConnection connection = PageScreen.grant(page, device);
        page.onBackPressed();
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        tapCrosshairs(connection);
        idleUntil(page::isFinishing);
        Intent board = shadowOf(page).getNextStartedActivity();
        assertEquals(MainBoardActivity.class.getName(), board.getComponent().getClassName());
        assertTrue((board.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("true", page.getSharedPreferences("OmniPointManager", 0).getString("init", null));

        PageActivity left = Robolectric.buildActivity(PageActivity.class, new Intent()).setup().get();
        left.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(left.isFinishing());
        assertEquals(MainBoardActivity.class.getName(), shadowOf(left).getNextStartedActivity().getComponent().getClassName());
    }

    /** Turning the device on the standalone calibration screen keeps it open. */
    @Test
    public void standaloneCalibrationSurvivesTurning() throws Exception {
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertFalse(controller.get().isFinishing());
    }
}
