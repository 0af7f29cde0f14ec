package app.note;

import android.content.Context;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import app.image.DeviceStorage;
import app.storage.AppStorage;

/**
 * Starts a test on fresh storage as the app's start-up does: data folders under this test's files
 * directory in DEFAULT mode, the bitmap cache and the device record. The process-wide singletons
 * of the note model are dropped, since Robolectric keeps static state between tests.
 */
public final class NoteStorage {
    private NoteStorage() {
    }

    public static Context init() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStorage.init(context);
        AppStorage.setMode(AppStorage.StorageMode.DEFAULT);
        BitmapCache.init(context);
        DeviceStorage.init(context);
        reloadDatabase();
        SegmentRegistry.getInstance().clear();
        return context;
    }

    /** Drops the loaded board so the next getInstance() reads board.json again. */
    public static NoteDatabase reloadDatabase() throws Exception {
        Field field = NoteDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return NoteDatabase.getInstance();
    }
}
