/*
 * Checks against Robolectric's resources that three literal ids in ResourceIdsPrimary name
 * drawables that decode to bitmaps.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsPrimaryTest {

    /** MenuBar decodes its item images from the literal ids; aapt must have pinned them there. */
    @Test
    public void menuBarLiteralIdsDecodeAsImages() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int[] ids = {ResourceIdsPrimary.resIda0, ResourceIdsPrimary.resIdg1, ResourceIdsPrimary.resIdJ1};
        for (int id : ids) {
            assertEquals("drawable", res.getResourceTypeName(id));
            Bitmap bitmap = BitmapFactory.decodeResource(res, id);
            // The failure message is the resource's entry name, so a failing id shows up by name.
            assertNotNull(res.getResourceEntryName(id), bitmap);
        }
    }
}
