package com.tormelor.edulecture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.login.LoginDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The start command (README, "Start"): starts the stand-in server on a folder holding a Notices.xml, then
 * the app from its launcher as Android does (ACTION_MAIN, the stand-in account as USER_ID/USER_PWD), and
 * writes a PNG of each screen it reaches to target/screens/. Not a test: the suite doesn't run it.
 * Run: mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port")
public class StartApp {
    private static final String USER_ID = "guest";
    private static final String USER_PWD = "guest1234";
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        File notices = new File(site, "data/Lecture/Notices.xml");
        notices.getParentFile().mkdirs();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Files.write(notices.toPath(), ("<Notices><Notice title=\"Welcome\" date=\"" + today
                + "\">The stand-in server is running.</Notice></Notices>").getBytes(StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(site, USER_ID, USER_PWD);
        server.start(0);
        System.setProperty("edulecture.server", server.address());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // A device has an id; Robolectric's has none until it is given one.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1a0c0ffee0d1ce");
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launch.putExtra("USER_ID", USER_ID).putExtra("USER_PWD", USER_PWD);
            // The sign-in shows and signs in by itself as the UI thread runs; the launcher then hands on to the board.
            Activity activity = start(launch);
            for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
                idle();
            }
            save(activity, "sign-in", LoginDialog.class);
            activity = start(shadowOf(activity).getNextStartedActivity());
            idle();
            save(activity, "board", Dialog.class);
        } finally {
            System.clearProperty("edulecture.server");
            server.stop();
        }
    }

    /** Starts the activity the intent names, as Android does. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Draws the activity's window and over it the windows of the dialogs of the type that showed on it: for
     * Dialog.class those still open, for a narrower type also one since closed (the sign-in closes as it signs in).
     */
    private static void save(Activity activity, String name, Class<? extends Dialog> type) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && (dialog.isShowing() || type != Dialog.class)) {
                View window = dialog.getWindow().getDecorView();
                canvas.drawColor(0x66000000);
                canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}
