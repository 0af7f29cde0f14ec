/*
 * Tests the action manager with Robolectric. setUp makes a note directory in the cache and
 * registers a listener that puts each triggered ActionItem, and the string miss for each cancel,
 * into hits. One test copies the asset templates to external files and loads them, then configures
 * the manager from an fbActions.xml built with action() and checks hits and misses by pen
 * coordinates; the other converts an old doc_info.xml and penlinker.xml pair and configures from
 * the result. Each test calls configure before hasPageActions and movePenCursor.
 */
package app.velsazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadResult;

@RunWith(RobolectricTestRunner.class)
public class VelsaZoManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken from getInstance; setUp sets its command area and listener again before each test.
     */
    private final VelsaZoManager manager = VelsaZoManager.getInstance();
    private final List<Object> hits = new ArrayList<Object>();
    private File noteDir;

    @Before
    public void setUp() {
        noteDir = new File(context.getCacheDir(), "note");
        noteDir.mkdirs();
        manager.setCommandArea(false);
        manager.setActionListener(new VelsaZoManager.ActionListener() {
            @Override
            public void onActionTriggered(ActionItem item) {
                hits.add(item);
            }

            @Override
            public void onActionCancelled() {
                hits.add("miss");
            }
        });
    }

    /** Copies an asset folder to external files, as the app's first start does. */
    private void copyAssets(AssetManager assets, String path, File target) throws Exception {
        String[] children = assets.list(path);
        // An empty listing is treated as a file and its bytes are copied; otherwise the folder is
        // made and each child copied recursively.
        if (children.length == 0) {
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            return;
        }
        target.mkdirs();
        for (String child : children) copyAssets(assets, path + "/" + child, new File(target, child));
    }

    private File write(String name, String xml) throws Exception {
        File file = new File(noteDir, name);
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file;
    }

    /**
     * Builds one Action element; box holds its coordinate attributes as given, and value1 goes
     * through DownloadResult.encodeValue before it is placed in the attribute.
     */
    private static String action(int code, String box, String value1) {
        return "<Action code=\"" + code + "\" name=\"a\" " + box + " shape=\"0\" useDefaultImg=\"true\" value1=\""
                + DownloadResult.encodeValue(value1) + "\"/>";
    }

    /** Templates load from the copied assets; a note's actions are hit by pen coordinates. */
    @Test
    public void notesActionsAreHitAndMissed() throws Exception {
        copyAssets(context.getAssets(), "omni_dot_template", new File(context.getExternalFilesDir(null), "omni_dot_template"));
        manager.loadPgTemplates(context);
        manager.loadNoteTemplates(context);

        File actions = write("fbActions.xml", "<VelsaZoActions version=\"1\"><GlobalActions>"
                + action(300, "sx=\"0\" sy=\"0\" ex=\"0.1\" ey=\"0.1\"", "pen") + "</GlobalActions>"
                + "<PageActions ID=\"page-1\" Img=\"image-000001.png\">"
                + action(1001, "sx=\"0.5\" sy=\"0.5\" ex=\"0.6\" ey=\"0.6\"", "next") + "</PageActions></VelsaZoActions>");
        // A 1000 x 1400 page with margins 50 and 100 leaves a 900 x 1200 content area.
        manager.configure(actions.getPath(), 1000, 1400, 50, 100, 800, 1280);
        // page-1 matches the PageActions ID, which holds one action beside one global action.
        assertTrue(manager.hasPageActions("page-1"));
        assertEquals(1, manager.getPageActions().size());
        assertEquals(1, manager.getGlobalActions().size());

        // (60, 110) is 10 px into the content area, 10/900 and 10/1200 of it, inside the global
        // box; (550, 750) gives 500/900 and 650/1200, about 0.56 and 0.54, inside the page box;
        // (900, 1300) gives 850/900 and 1200/1200, outside both, so a miss.
        manager.movePenCursor((short) 60, (short) 110);
        manager.movePenCursor((short) 550, (short) 750);
        manager.movePenCursor((short) 900, (short) 1300);
        assertEquals(3, hits.size());
        assertEquals(300, ((ActionItem) hits.get(0)).code);
        // value1 comes back decoded as pen.
        assertEquals("pen", ((ActionItem) hits.get(0)).values[0]);
        assertEquals(1001, ((ActionItem) hits.get(1)).code);
        assertEquals("miss", hits.get(2));

        // Another page has only the global action.
        assertTrue(manager.hasPageActions("page-2"));
        // page-2 has no page actions of its own, yet hasPageActions is true while the global
        // action exists.
        assertEquals(0, manager.getPageActions().size());
    }

    /** An old note's doc_info.xml and penlinker.xml become its fbActions.xml. */
    @Test
    public void oldPenlinkerBecomesFbActions() throws Exception {
        write("doc_info.xml", "<Document_Info><PageInfo Width=\"600\" Height=\"800\"/>"
                + "<PrintInfo MarginX=\"50\" MarginY=\"100\"/></Document_Info>");
        write("penlinker.xml", "<penlinkers><pageaddress><action code=\"1001\" name=\"site\" ltx=\"150\" lty=\"200\""
                + " rbx=\"250\" rby=\"300\" shape=\"0\" link1=\"http://example.org/a\"/></pageaddress>"
                + "<pageaddress/></penlinkers>");
        // Returns width, height and both margins read from doc_info.xml, and deletes both old
        // files.
        double[] bounds = manager.convertPenlinker(noteDir, new String[] {"p1", "p2"});
        assertArrayEquals(new double[] {600, 800, 50, 100}, bounds, 0.001);
        assertFalse(new File(noteDir, "doc_info.xml").exists());
        assertFalse(new File(noteDir, "penlinker.xml").exists());

        manager.configure(new File(noteDir, "fbActions.xml").getPath(), 600, 800, 50, 100, 800, 1280);
        assertTrue(manager.hasPageActions("p1"));
        ActionItem item = manager.getPageActions().get(0);
        // ltx 150 with margin 50 on a 600 wide page gives (150 - 50) / (600 - 2 × 50) = 0.2; rby
        // 300 gives (300 - 100) / (800 - 200) = 1/3.
        assertEquals(0.2, item.startX, 0.0001);
        assertEquals(1 / 3.0, item.endY, 0.0001);
        assertEquals("http://example.org/a", item.values[0]);
        // A link the old file did not have is no value.
        assertEquals("error", item.values[1]);

        // (200, 250) maps to 0.3 and 0.25, inside the converted box from 0.2 to 0.4 across and
        // about 0.17 to 0.33 down.
        manager.movePenCursor((short) 200, (short) 250);
        assertEquals(1001, ((ActionItem) hits.get(0)).code);
        // p2's pageaddress was empty and this file has no global action, so unlike page-2 above it
        // reports none.
        assertFalse(manager.hasPageActions("p2"));
    }
}
