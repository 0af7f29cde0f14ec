/*
 * Tests the notice list read from an XML file set on DeviceStorage. One test builds the view,
 * checks which notices appear and how they are shown, taps one open and closes the list. The other
 * feeds parseNotices a null file, an absent file and a cut-off file.
 */
package app.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.image.DeviceStorage;

@RunWith(RobolectricTestRunner.class)
public class NoticeViewTest {

    /**
     * Each test's temporary files are deleted after it runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the given XML to a new temporary file and returns it, so each case gets its own file.
     */
    private File notices(String xml) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The drawer's notice list shows each dated notice, opens one on a tap, marks them read and closes. */
    @Test
    public void listsNoticesMarksThemReadAndCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three notices: one has a tab, a literal backslash-n and spaces around its text, and one
        // has no date.
        DeviceStorage.noticesFile = notices("<Notices>"
                + "<Notice title=\"Update\" date=\"2020-05-01\">\n\tNew pens\\nsupported \n</Notice>"
                + "<Notice title=\"Undated\">left out</Notice>"
                + "<Notice title=\"Welcome\" date=\"2019-01-02\">Hello</Notice></Notices>");
        SharedPreferences prefs = context.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("NEW_NOTICE", true).commit();

        NoticeView view = new NoticeView(context);
        final boolean[] cancelled = {false};
        view.setOnCancelListener(() -> cancelled[0] = true);
        // Building the view alone clears the new-notice flag, before any tap.
        assertFalse(prefs.getBoolean("NEW_NOTICE", true));

        LinearLayout list = (LinearLayout) ((ScrollView) view.getChildAt(2)).getChildAt(0);
        // Two rows, because the undated notice is left out.
        assertEquals(2, list.getChildCount());
        LinearLayout first = (LinearLayout) list.getChildAt(0);
        LinearLayout second = (LinearLayout) list.getChildAt(1);
        // The literal backslash-n becomes a line break and the surrounding whitespace is trimmed.
        // The first row starts open with its text as child 1.
        assertEquals("New pens\nsupported", ((TextView) first.getChildAt(1)).getText().toString());
        assertEquals(1, second.getChildCount());

        // Tapping the closed second row opens it and closes the first, which drops back to a
        // single child.
        second.performClick();
        assertEquals(1, first.getChildCount());
        assertEquals("Hello", ((TextView) second.getChildAt(1)).getText().toString());

        // Child 1 of the view closes it through the cancel listener.
        view.getChildAt(1).performClick();
        assertTrue(cancelled[0]);
    }

    @Test
    public void missingOrBrokenFileGivesTheNoticesReadSoFar() throws Exception {
        // A null or absent file gives an empty list and not an exception.
        assertTrue(NoticeView.parseNotices(null).isEmpty());
        assertTrue(NoticeView.parseNotices(new File(tmp.getRoot(), "absent.xml")).isEmpty());
        // The file is cut off inside the second notice, and only the complete first notice is
        // returned.
        List<ReleaseInfo> read = NoticeView.parseNotices(notices(
                "<Notices><Notice title=\"A\" date=\"2021-03-04\">one</Notice><Notice title=\"B\" date="));
        assertEquals(1, read.size());
        assertEquals("A", read.get(0).getTitle());
    }
}
