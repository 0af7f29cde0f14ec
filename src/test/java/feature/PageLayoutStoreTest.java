package feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PageLayoutStoreTest {

    /** A note's pg_cal_data.dat: the screen handle rectangle and the pen rectangle read back as saved. */
    @Test
    public void calibrationFileReadsBackAsSaved() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pg_cal_data.dat");
        assertNull(PageLayoutStore.load(file));

        PageLayout saved = new PageLayout();
        saved.setPageRect(120.5f, 210.25f, 680.75f, 990.1f);
        saved.setViewRect(3012f, 515.5f, 3870.2f, 1688f);
        saved.setSize(800, 1131);
        assertTrue(PageLayoutStore.save(file, saved));

        PageLayout loaded = PageLayoutStore.load(file);
        assertEquals(800, loaded.getWidth());
        assertEquals(1131, loaded.getHeight());
        assertEquals(new RectF(120.5f, 210.25f, 680.75f, 990.1f), loaded.getPageRect());
        assertEquals(new RectF(3012f, 515.5f, 3870.2f, 1688f), loaded.getViewRect());
    }
}
