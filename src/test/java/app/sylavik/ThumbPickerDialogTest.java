package app.sylavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.note.NoteDocument;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;
import com.rallavio.lib.streaming.PenEvents;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ThumbPickerDialogTest {
    private final List<String> calls = new ArrayList<>();
    private ViewGroup window;
    private SylaVikView grid;

    /** Views of type (or, with text, the button saying it) under group, depth first. */
    private static <T extends View> T find(ViewGroup group, Class<T> type, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText().toString()))) {
                return type.cast(child);
            }
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tapCell(int index) {
        View cell = grid.getChildAt(index);
        float x = cell.getLeft() + 10;
        float y = cell.getTop() + 10;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void click(int text) {
        find(window, Button.class, window.getContext().getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the dialog over a new note of one page plus blankPages; window holds its views. */
    private ThumbPickerDialog showDialog(int blankPages) throws Exception {
        NoteStorage.init();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScreenUtils.initWindowMetrics(activity);
        NoteDocument note = NoteStorage.createNote("Thumbs", ResourceIdsPrimary.styleFirst, true);
        for (int i = 0; i < blankPages; i++) {
            note.appendBlankPage("p");
        }
        ThumbPickerDialog dialog = new ThumbPickerDialog(activity, note);
        dialog.show();
        window = (ViewGroup) dialog.getWindow().getDecorView();
        return dialog;
    }

    /** A tap on a page previews it; in select mode the checked pages are confirmed for export. */
    @Test
    public void previewAndSelectPagesForExport() throws Exception {
        ThumbPickerDialog dialog = showDialog(2);
        dialog.setListener(new ThumbPickerDialog.ActionListener() {
            public void onItemClick(int i) { calls.add("preview " + i); }
            public void onCheckToggle(int i) { calls.add("moved " + i); }
            public void onItemLongClick(int i) { calls.add("delete " + i); }
            public void onSelectionConfirm(ArrayList pages, boolean all) { calls.add("export " + pages + " " + all); }
        });
        // The pages load on the grid's own thread.
        PenEvents.idleUntil(() -> (grid = find(window, SylaVikView.class, null)) != null && grid.getChildCount() >= 3);

        tapCell(1);
        click(ResourceIdsSecondary.selectText);
        tapCell(0);
        tapCell(2);
        click(ResourceIdsSecondary.confirmText);

        assertEquals(List.of("preview 1", "export [2, 0] false"), calls);
    }

    /** Edit tapped before the pages have loaded (the load message not yet handled) is ignored, and the grid still loads. */
    @Test
    public void editTappedBeforeLoadIsIgnored() throws Exception {
        showDialog(1);
        String edit = window.getContext().getString(ResourceIdsSecondary.editText);
        // One task at a time, so the grid's toolbar is there but its load message still waits.
        while (find(window, Button.class, edit) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        find(window, Button.class, edit).performClick();

        PenEvents.idleUntil(() -> (grid = find(window, SylaVikView.class, null)) != null && grid.getChildCount() >= 2);
        assertEquals(View.VISIBLE, find(window, Button.class, edit).getVisibility());
    }
}
