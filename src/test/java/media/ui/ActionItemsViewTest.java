package media.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.download.DownloadResult;
import app.velsazo.ActionItem;
import app.velsazo.VelsaZoManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionItemsViewTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String action(String code, String sx, String sy, String ex, String ey, String... values) {
        StringBuilder b = new StringBuilder("<Action code=\"" + code + "\" name=\"a\" sx=\"" + sx + "\" sy=\"" + sy
                + "\" ex=\"" + ex + "\" ey=\"" + ey + "\" shape=\"0\" useDefaultImg=\"true\"");
        for (int i = 0; i < values.length; i++)
            b.append(" value" + (i + 1) + "=\"" + DownloadResult.encodeValue(values[i]) + "\"");
        return b.append("/>").toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Writes fbActions.xml, loads page p1's actions and lays them out in a 200 x 300 view that hands taps to tapped. */
    private ActionItemsView pageView(String actions, List<ActionItem> tapped) throws Exception {
        File file = tmp.newFile("fbActions.xml");
        Files.writeString(file.toPath(), "<VelsaZoActions>" + actions + "</VelsaZoActions>");
        VelsaZoManager manager = VelsaZoManager.getInstance();
        manager.configure(file.getPath(), 200, 300, 0, 0, 1, 1);
        manager.hasPageActions("p1");

        ActionItemsView view = new ActionItemsView(RuntimeEnvironment.getApplication(), 200, 300);
        view.setOnFbActionItemsViewListener(tapped::add);
        view.refreshItems();
        view.refreshExtraItems();
        view.setMatrices(new Matrix(), new Matrix(), new Matrix());
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 300);
        return view;
    }

    /** A page's and the note's actions are drawn where fbActions.xml puts them, and a tap hands on the action. */
    @Test
    public void drawsActionsWhereTheFilePutsThemAndReportsTaps() throws Exception {
        List<ActionItem> tapped = new ArrayList<>();
        ActionItemsView view = pageView("<GlobalActions>"
                + action("300", "0.1", "0.1", "0.3", "0.2", "pen")
                + "</GlobalActions><PageActions ID=\"p1\">"
                + action("300", "0.5", "0.5", "0.9", "0.7", "rgb", "#ff0000")
                + "</PageActions>", tapped);
        Bitmap shot = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        assertEquals(2, view.getTotalActionItemCount());
        assertEquals(Color.RED, shot.getPixel(140, 180));
        assertNotEquals(0, Color.alpha(shot.getPixel(40, 45)));
        assertEquals(0, Color.alpha(shot.getPixel(100, 100)));
        assertEquals(0, Color.alpha(shot.getPixel(140, 250)));

        touch(view, MotionEvent.ACTION_DOWN, 140, 180);
        touch(view, MotionEvent.ACTION_UP, 140, 180);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        touch(view, MotionEvent.ACTION_DOWN, 40, 45);
        touch(view, MotionEvent.ACTION_UP, 40, 45);
        assertEquals(2, tapped.size());
        assertEquals("#ff0000", tapped.get(0).values[1]);
        assertEquals("pen", tapped.get(1).values[0]);
    }

    /** An action whose icon code has no drawable is skipped; the page's other actions are still drawn. */
    @Test
    public void actionWithoutIconDrawableIsSkipped() throws Exception {
        ActionItemsView view = pageView("<GlobalActions></GlobalActions><PageActions ID=\"p1\">"
                + action("301", "0.1", "0.1", "0.3", "0.2", "a", "b", "c", "12345|Go")
                + action("300", "0.5", "0.5", "0.9", "0.7", "rgb", "#ff0000")
                + "</PageActions>", new ArrayList<>());
        Bitmap shot = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        assertEquals(2, view.getTotalActionItemCount());
        assertEquals(Color.RED, shot.getPixel(140, 180));
    }
}
