/*
 * Checks that ResourceIdsSecondary's string ids resolve to texts whose placeholders take their
 * callers' arguments, and that its by-name lookup agrees with the id lookup.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsSecondaryTest {

    /** Format strings keep the placeholders their callers fill. */
    @Test
    public void formatStringsTakeTheirCallersArguments() {
        Context context = RuntimeEnvironment.getApplication();
        // Two styles are covered: getString with format arguments, and String.format over the raw
        // string, as each caller fills it.
        assertEquals("Importing LEC file…", context.getString(ResourceIdsSecondary.noteImportProgress, "LEC"));
        assertEquals("Select at most 5 pages (7 selected).",
                String.format(context.getString(ResourceIdsSecondary.exportPageLimitFormat), 5, 7));
        assertEquals("3 pens found.", String.format(context.getString(ResourceIdsSecondary.scanFinishedFormat), 3));
        assertEquals("Play a.lec?", context.getString(ResourceIdsSecondary.sendPlayMessage, "a.lec"));
    }

    /** PageActivity2 looks its progress text up by name. */
    @Test
    public void getFindsAStringByName() {
        Context context = RuntimeEnvironment.getApplication();
        // The by-name lookup must give the same text as the id it stands for.
        assertEquals(context.getString(ResourceIdsSecondary.connectingMessage),
                ResourceIdsSecondary.get(context, "str_connecting"));
    }
}
