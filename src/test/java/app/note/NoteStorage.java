package app.note;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import app.image.DeviceStorage;
import app.storage.AppStorage;

/**
 * Starts a test on fresh storage as the app's start-up does: data folders under this test's files
 * directory in DEFAULT mode, the bitmap cache and the device record under this device's id. The process-wide singletons
 * of the note model are dropped, since Robolectric keeps static state between tests.
 */
public final class NoteStorage {
    public static final String DEVICE_ID = "5e1a0c0ffee0d1ce";

    private NoteStorage() {
    }

    public static Context init() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStorage.init(context);
        AppStorage.setMode(AppStorage.StorageMode.DEFAULT);
        BitmapCache.init(context);
        // A device has an id; Robolectric's has none until it is given one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        DeviceStorage.init(context);
        reloadDatabase();
        SegmentRegistry.getInstance().clear();
        // FileProvider keeps the roots it read first, and each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return context;
    }

    /** A note with one page of the style, registered on the board as the new-note dialog does. */
    public static NoteDocument createNote(String name, int styleId, boolean ntb) throws Exception {
        NoteDocument note = new NoteDocument.Builder().setNoteName(name).setResourceId(styleId).setWidth(60)
                .setHeight(80).setNtbMode(ntb).setAudioFormat(new RecordSettings()).build();
        note.appendPage(new NotePage.NotePageBuilder().setFolder(name).setStyle(styleId).setNtb(ntb).setWidth(60)
                .setHeight(80).build());
        NoteDatabase.getInstance().addNote(note);
        note.writeJson();
        NoteDatabase.getInstance().save();
        return note;
    }

    /** A new folder on the board, as the board makes it. */
    public static NotePack createFolder(String name) throws Exception {
        NotePack pack = new NotePack(4, null);
        pack.setPackName(name);
        pack.save();
        NoteDatabase.getInstance().addPack(pack);
        NoteDatabase.getInstance().save();
        return pack;
    }

    /** Drops the loaded board so the next getInstance() reads board.json again. */
    public static NoteDatabase reloadDatabase() throws Exception {
        Field field = NoteDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return NoteDatabase.getInstance();
    }
}
