/*
 * Builds a SwipePageView over 13 templates and checks, for each index, the resource names behind
 * its preview and style ids, that each style decodes as a bitmap, and which styles count as
 * landscape.
 */
package com.tormelor.edulecture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import app.res.ResourceIdsPrimary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipePageViewTest {

    /** The template picker loads previewFirst + i and hands out styleFirst + i for all 13 styles. */
    @Test
    public void templatePickerReachesAllThirteenStylesWithLandscapeLast() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        SwipePageView picker = new SwipePageView(RuntimeEnvironment.getApplication(), 400, 200, 13, 3, 61, 94, 10);
        int[] previews = picker.getBitmapPrevResIdArr();
        int[] styles = picker.getBitmapStyleResIdArr();
        for (int i = 0; i < 13; i++) {
            // Names are numbered from 01: index 0 maps to preview_01 and style_01, index 12 to
            // preview_13 and style_13.
            String number = String.format("%02d", i + 1);
            assertEquals("preview_" + number, res.getResourceEntryName(previews[i]));
            assertEquals("style_" + number, res.getResourceEntryName(styles[i]));
            assertNotNull(BitmapFactory.decodeResource(res, styles[i]));
            // ToolbarActionListener treats ids from firstLandscapeTemplate on as landscape styles
            assertEquals(i >= 9, styles[i] >= ResourceIdsPrimary.firstLandscapeTemplate);
        }
    }
}
