/*
 * Keeps one shared instance that loads rectangular touch actions from XML action files and reports
 * which action, if any, a touch or pen point falls in. Actions are kept in separate lists: two
 * paper templates (B5 note and A4), a PG template, global actions from the configured file, and
 * page actions loaded for one page ID at a time. moveCursor and movePenCursor try these lists in a
 * fixed order and call the listener with the first hit, or call its cancel callback when no action
 * is hit. convertPenlinker turns a doc_info.xml and penlinker.xml pair into an fbActions.xml in
 * the same format, with rectangles normalized to the page's content area. A caller gets the
 * instance, sets a listener, loads templates and calls configure before sending any cursor
 * positions.
 */
package app.velsazo;

import android.content.Context;
import android.graphics.PointF;
import android.util.Xml;

import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;
import app.download.DownloadResult;
import app.storage.AppStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Only instance creation is synchronized. The loaders and both cursor methods read and replace the
 * same list fields with no further locking.
 */
public class VelsaZoManager {

    /**
     * Declared volatile so that double-checked locking in getInstance shows other threads a fully
     * constructed object.
     */
    private static volatile VelsaZoManager instance;
    /**
     * Names the actions file that loadGlobalActions and loadPageActions both reopen. It is null
     * until configure runs, and hasPageActions calls isEmpty on it, so configure must come first.
     */
    private String filePath;

    /**
     * Used only to derive contentWidth and contentHeight in configure.
     */
    private int pageWidth, pageHeight;
    /**
     * Added back in hitsScaledPoint, so a normalized rectangle is placed inside the margins and
     * not at the page edge.
     */
    private int marginX, marginY;
    /**
     * Multiplies normalized coordinates in hitsPoint and hitsConverted. For example, sx 0.25 with
     * scaleX 1000 starts at 250.
     */
    private int scaleX, scaleY;
    /**
     * These are computed in configure as the page size minus both margins. Example: pageWidth 1000
     * and marginX 50 give 900. The arithmetic is done on ints before widening, so the value is
     * always whole.
     */
    private double contentWidth, contentHeight;

    final private int maxX = 5759;
    final private int maxY = 8080;
    /**
     * Added to PG rectangles in hitsPgPage. With an offset on each side, the widths add up to the
     * max values: 5599 + 2 * 80 = 5759 and 7920 + 2 * 80 = 8080.
     */
    final private int offsetX = 80;
    final private int offsetY = 80;
    /**
     * Raw pen-unit size of a PG page, used by hitsPgPage to scale sx, sy, ex and ey.
     */
    final private double pageWidthPx = 5599;
    final private double pageHeightPx = 7920;

    /**
     * B5 note size in the units that hitsB5Note produces after dividing the touch point by
     * TouchTransform.scale.
     */
    private final float noteWidth = 589.608f;
    private final float noteHeight = 802.204f;
    /**
     * A4 size, used the same way by hitsA4Paper.
     */
    private final float a4Width = 668.976f;
    private final float a4Height = 915.59f;

    /**
     * Filled by loadGlobalActions during configure. It is null before the first configure and is
     * emptied in place on each later load.
     */
    private List<ActionItem> globalActions = null;
    /**
     * Replaced by loadNoteTemplates with the lists that parseActionsFile returns. They are tested
     * only by moveCursor, and only for the matching paper type.
     */
    private List<ActionItem> noteActions = null;
    private List<ActionItem> paperActions = null;

    /**
     * Loaded by loadPgTemplates and tested only in the pgMode branch of movePenCursor.
     */
    private List<ActionItem> pgActions = null;
    /**
     * Set by setCommandArea. It chooses the coordinate space in movePenCursor and has no effect on
     * moveCursor.
     */
    private boolean pgMode = false;


    /**
     * With NONE, moveCursor goes straight to the global and page lists.
     */
    private PaperSize paperType = PaperSize.NONE;

    /**
     * Stays null until setActionListener is called. Both cursor methods call it without a check.
     */
    private ActionListener listener = null;


    /**
     * Each cursor call makes exactly one of these callbacks, unless a hit test throws.
     */
    public interface ActionListener {
        void onActionTriggered(ActionItem item);
        void onActionCancelled();
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private VelsaZoManager() { }

    /**
     * The first null check skips locking once the instance exists. The second check, made under
     * the class lock, stops two racing threads from each creating an instance.
     */
    public static VelsaZoManager getInstance() {
        if (instance == null) {
            synchronized (VelsaZoManager.class) {
                if (instance == null) {
                    instance = new VelsaZoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Both template paths are built under the app's external files directory as
     * omni_dot_template/NL/paper/<kind>/fbActions.xml, where kind is b5_note or a4_paper.
     */
    public void loadNoteTemplates(Context context) {
        File uiRoot = context.getExternalFilesDir(null);
        String noteFilePathName = new File(uiRoot, "omni_dot_template").getAbsolutePath() + File.separator + "NL" + File.separator + "paper" + File.separator + "b5_note" + File.separator + "fbActions.xml";
        if (noteActions != null) { noteActions.clear(); } else { noteActions = new ArrayList<ActionItem>(); }

        // parseActionsFile never returns null. A missing or unreadable file gives an empty list,
        // so the null checks in moveCursor only matter before this first runs.
        noteActions = parseActionsFile(noteFilePathName);

        // The same path is built again for the A4 template, and its actions go to paperActions.
        noteFilePathName = new File(uiRoot, "omni_dot_template").getAbsolutePath() + File.separator + "NL" + File.separator + "paper" + File.separator + "a4_paper" + File.separator + "fbActions.xml";
        if (paperActions != null) { paperActions.clear(); } else { paperActions = new ArrayList<ActionItem>(); }

        paperActions = parseActionsFile(noteFilePathName);
    }

    /**
     * Reads omni_dot_template/PG/fbActions.xml. As with the paper templates, every PageActions
     * section in the file is merged into one list.
     */
    public void loadPgTemplates(Context context) {
        File uiRoot = context.getExternalFilesDir(null);
        String pgFilePathName = new File(uiRoot, "omni_dot_template").getAbsolutePath() + File.separator + "PG" + File.separator + "fbActions.xml";
        if (pgActions != null) { pgActions.clear(); } else { pgActions = new ArrayList<ActionItem>(); }

        pgActions = parseActionsFile(pgFilePathName);
    }

    public void configure(String filePath, int pageWidth, int pageHeight, int marginX, int marginY, int scaleX, int scaleY) {
        this.filePath = filePath;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginX = marginX;
        this.marginY = marginY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Example: pageHeight 1400 and marginY 100 give contentHeight 1200, which hitsScaledPoint
        // scales by sy and ey.
        this.contentWidth = pageWidth - 2 * marginX;
        this.contentHeight = pageHeight - 2 * marginY;

        // Global actions are read from filePath right away, so filePath must name the actions file
        // before this call. A read error leaves globalActions empty or partly filled, but never
        // null. Page actions of the file before are dropped; hasPageActions reads this file's.
        loadGlobalActions(); // parse now
        if (pageActions != null) { pageActions.clear(); }
    }

    /**
     * Only movePenCursor reads this flag.
     */
    public void setCommandArea(boolean pgMode) {
        this.pgMode = pgMode;
    }

    /**
     * Only moveCursor reads this value. Any type other than B5_NOTE or A4_PAPER skips the paper
     * lists.
     */
    public void setPaperSize(PaperSize paperTypePara) {
        this.paperType = paperTypePara;
    }

    /**
     * Must be set before either cursor method runs.
     */
    public void setActionListener(ActionListener l) {
        this.listener = l;
    }

    /**
     * Lists are tried in a fixed order and the first hit wins: the list for the current paper
     * type, then global actions, then page actions. onActionCancelled fires only when nothing matched. The
     * listener must be set before any touch, since it is called without a null check.
     */
    public void moveCursor(float x, float y) {
        // If the paper list exists but nothing in it is hit, control falls through to the global
        // and page lists instead of cancelling.
        if (paperType == PaperSize.B5_NOTE) {

            if (noteActions != null) {
                for (ActionItem item : noteActions) {
                    if (hitsB5Note(item, x, y)) {
                        listener.onActionTriggered(item);
                        return;
                    }
                }
            }
        } else if (paperType == PaperSize.A4_PAPER) {

            if (paperActions != null) {
                for (ActionItem item : paperActions) {
                    if (hitsA4Paper(item, x, y)) {
                        listener.onActionTriggered(item);
                        return;
                    }
                }
            }
        }

        // Global and page actions are both tested with hitsPoint, which maps the touch through
        // PenDeviceBridge.mapToPage first.
        if (globalActions != null) {
            for (ActionItem item : globalActions) {
                if (hitsPoint(item, x, y)) {
                    listener.onActionTriggered(item);
                    return;
                }
            }
        }

        if (pageActions != null) {
            for (ActionItem item : pageActions) {
                if (hitsPoint(item, x, y)) {
                    listener.onActionTriggered(item);
                    return;
                }
            }
        }

        // Reached only after every list has been checked with no hit, including the case where all
        // of them are null.
        listener.onActionCancelled();
    }

    public void movePenCursor(short x, short y) {
        // pgMode selects the coordinate space. PG actions are tested against raw coordinates, and
        // global and page actions are tested after AppState.toScreenPoint. Outside pgMode, actions are
        // placed on the content area inside the margins.
        if (pgMode) {


            // pgActions
            if (pgActions != null) {
                // Compared against raw short pen coordinates using the fixed PG page size and
                // offsets, not the configured page.
                for (ActionItem item : pgActions) {
                    if (hitsPgPage(item, x, y)) {
                        listener.onActionTriggered(item);
                        return;
                    }
                }
            }

            // globalActions
            if (globalActions != null) {
                // In pgMode, global and page actions are tested in screen space after
                // AppState.toScreenPoint, scaled by scaleX and scaleY.
                for (ActionItem item : globalActions) {
                    if (hitsConverted(item, x, y)) {
                        listener.onActionTriggered(item);
                        return;
                    }
                }
            }

            // pageActions
            if (pageActions != null) {
                for (ActionItem item : pageActions) {
                    if (hitsConverted(item, x, y)) {
                        listener.onActionTriggered(item);
                        return;
                    }
                }
            }

        } else {

            // globalActions
            if (globalActions != null) {
                // Outside pgMode, the same lists are placed on the configured content area by
                // hitsScaledPoint.
                for (ActionItem item : globalActions) {
                    if (hitsScaledPoint(item, x, y)) {
                        listener.onActionTriggered(item);
                        return;
                    }
                }
            }

            // pageActions
            if (pageActions != null) {
                for (ActionItem item : pageActions) {
                    if (hitsScaledPoint(item, x, y)) {
                        listener.onActionTriggered(item);
                        return;
                    }
                }
            }

        }

        // This is the single cancel point for both branches of movePenCursor.
        listener.onActionCancelled();
    }

    /**
     * All bounds are inclusive. Example: sx 0.1, ex 0.3 and scaleX 1000 accept mapped x values
     * from 100 to 300, edges included.
     */
    private boolean hitsPoint(ActionItem item, float x, float y) {

        PointF convertedPoint = PenDeviceBridge.mapToPage(x, y);

        float normalizedX = (float) (item.startX * scaleX);
        float normalizedY = (float) (item.startY * scaleY);
        float normalizedMaxX = (float) (item.endX * scaleX);
        float normalizedMaxY = (float) (item.endY * scaleY);

        return convertedPoint.x >= normalizedX && convertedPoint.x <= normalizedMaxX && convertedPoint.y >= normalizedY && convertedPoint.y <= normalizedMaxY;
    }

    /**
     * Example: contentWidth 900, marginX 50, sx 0.1 and ex 0.3 give an x range of 140 to 320. The
     * short pen coordinates are compared directly, with no conversion.
     */
    private boolean hitsScaledPoint(ActionItem item, short x, short y) {

        double normalizedX = item.startX * contentWidth + marginX;
        double normalizedY = item.startY * contentHeight + marginY;
        double normalizedMaxX = item.endX * contentWidth + marginX;
        double normalizedMaxY = item.endY * contentHeight + marginY;

        return x >= normalizedX && x <= normalizedMaxX && y >= normalizedY && y <= normalizedMaxY;
    }

    private boolean hitsB5Note(ActionItem item, float xPara, float yPara) {

        float x = xPara;
        // Both axes are divided by TouchTransform.scale exactly once, y here and x in nx below.
        // Example: with scale 2, a touch at (300, 400) is tested as (150, 200), and sx 0.2 starts
        // at 0.2 * 589.608 = 117.92.
        float y = (float)(yPara / TouchTransform.scale);

        double nx = x / TouchTransform.scale;
        double ny = y;

        // Example: ex 0.5 ends at 0.5 * 589.608 = 294.804 in the divided touch units.
        double normalizedX = item.startX * noteWidth;
        double normalizedY = item.startY * noteHeight;
        double normalizedMaxX = item.endX * noteWidth;
        double normalizedMaxY = item.endY * noteHeight;

        return nx >= normalizedX && nx <= normalizedMaxX && ny >= normalizedY && ny <= normalizedMaxY;
    }

    /**
     * Same test as hitsB5Note, but on the A4 size. Example: with scale 2, a touch at x 700 becomes
     * 350, and sx 0.5 starts at 334.488, so that edge passes.
     */
    private boolean hitsA4Paper(ActionItem item, float xPara, float yPara) {

        float x = xPara;
        float y = (float)(yPara / TouchTransform.scale);

        double nx = x / TouchTransform.scale;
        double ny = y;

        double normalizedX = item.startX * a4Width;
        double normalizedY = item.startY * a4Height;
        double normalizedMaxX = item.endX * a4Width;
        double normalizedMaxY = item.endY * a4Height;

        return nx >= normalizedX && nx <= normalizedMaxX && ny >= normalizedY && ny <= normalizedMaxY;
    }

    /**
     * Same inclusive scaled rectangle as hitsPoint, but the point comes from
     * AppState.toScreenPoint instead of PenDeviceBridge.
     */
    private boolean hitsConverted(ActionItem item, short x, short y) {
        PointF convertedPoint = AppState.toScreenPoint(x, y);

        float normalizedX = (float) (item.startX * scaleX);
        float normalizedY = (float) (item.startY * scaleY);
        float normalizedMaxX = (float) (item.endX * scaleX);
        float normalizedMaxY = (float) (item.endY * scaleY);

        return convertedPoint.x >= normalizedX && convertedPoint.x <= normalizedMaxX && convertedPoint.y >= normalizedY && convertedPoint.y <= normalizedMaxY;
    }

    /**
     * Example: sx 0.5 starts at 0.5 * 5599 + 80 = 2879.5 pen units, and ey 1.0 ends at 7920 + 80 =
     * 8000.
     */
    private boolean hitsPgPage(ActionItem item, short x, short y) {
        double normalizedX = item.startX * pageWidthPx + offsetX;
        double normalizedY = item.startY * pageHeightPx + offsetY;
        double normalizedMaxX = item.endX * pageWidthPx + offsetX;
        double normalizedMaxY = item.endY * pageHeightPx + offsetY;

        return x >= normalizedX && x <= normalizedMaxX && y >= normalizedY && y <= normalizedMaxY;
    }

    /**
     * Returns the live field, which is null until the first loadPageActions. Later loads clear and
     * refill this same list, so a holder sees it change.
     */
    public List<ActionItem> getPageActions() {
        return pageActions;
    }

    /**
     * Returns the live list, which loadGlobalActions empties and refills in place on each
     * configure.
     */
    public List<ActionItem> getGlobalActions() {
        return  globalActions;
    }

    /**
     * Rereads the file on every call and replaces pageActions with the actions for pageId. The
     * result is true whenever the file has any global action, whatever the page ID. After
     * configure, globalActions is never null, so size() is safe here.
     */
    public boolean hasPageActions(String pageId) {
        if (filePath.isEmpty()) return false;
        loadPageActions(pageId);
        return globalActions.size() > 0 || pageActions.size() > 0;
    }

    // ========== internal parsing ===========

    private List<ActionItem> parseActionsFile(String thisfilePath) {
        InputStream stream = null;
        XmlPullParser parser;

        List<ActionItem> actions = new ArrayList<>();

        try {
            stream = new FileInputStream(thisfilePath);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            // A different root element makes require throw, so the empty list is returned.
            parser.require(XmlPullParser.START_TAG, null, "VelsaZoActions");

            while (true) {
                // The first END_TAG seen at this level is the root's own, because each nested
                // section consumes its own end tag.
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String tag = parser.getName();
                if (tag.equals("PageActions")) {
                    parser.require(XmlPullParser.START_TAG, null, "PageActions");
                    while (true) {
                        if (parser.next() == XmlPullParser.END_TAG) break;
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        if (parser.getName().equals("Action")) {
                            parser.require(XmlPullParser.START_TAG, null, "Action");
                            ActionItem action = new ActionItem();

                            String code = parser.getAttributeValue(null, "code");
                            // A missing or empty code becomes -9999. A non-numeric code throws
                            // NumberFormatException out of the method.
                            if (code == null || code.isEmpty()) { code = "-9999"; }
                            action.code = Integer.parseInt(code);

                            // name is null when the attribute is absent.
                            action.name = parser.getAttributeValue(null, "name");

                            action.startX = Double.parseDouble(parser.getAttributeValue(null, "sx"));
                            action.startY = Double.parseDouble(parser.getAttributeValue(null, "sy"));
                            action.endX = Double.parseDouble(parser.getAttributeValue(null, "ex"));
                            action.endY = Double.parseDouble(parser.getAttributeValue(null, "ey"));
                            action.shape = Integer.parseInt(parser.getAttributeValue(null, "shape"));
                            action.useDefaultImg = Boolean.parseBoolean(parser.getAttributeValue(null, "useDefaultImg"));

                            // value1 to value4 go through DownloadResult.decodeValue. Any
                            // exception there, including one for a missing attribute, stores the
                            // text error in that slot instead.
                            for (int i = 0; i < 4; i++) {
                                String val = "error";
                                try { val = DownloadResult.decodeValue(parser.getAttributeValue(null, "value" + (i + 1))); } catch (Exception e) {}
                                action.values[i] = val;
                            }

                            actions.add(action);
                            // Each Action must have no child elements. Otherwise require or
                            // nextTag throws, and parsing stops with the actions read so far.
                            parser.nextTag();
                            parser.require(XmlPullParser.END_TAG, null, "Action");
                        }
                    }
                }
                else if (tag.equals("GlobalActions")) {
                    // Consumes the whole GlobalActions subtree, so its Action elements never reach
                    // this list.
                    skipElement(parser);
                }
            }
            stream.close();
        } catch (XmlPullParserException e) {
            String logText = "XmlPullParserException - e : " + e.getMessage();
        } catch (IOException e) {
            String logText = "IOException - e : " + e.getMessage();
        } finally {
            AppStorage.closeQuietly(stream);
        }

        return actions;
    }

    /**
     * Reads only the GlobalActions section of filePath. Because the loop stops at the first other
     * element, GlobalActions must be the first child of the root. convertPenlinker writes it in
     * that position.
     */
    private void loadGlobalActions() {

        InputStream stream = null;
        XmlPullParser parser;

        // The list is reused in place rather than replaced, so references from getGlobalActions
        // stay current.
        if (globalActions != null) {
            globalActions.clear();
        } else {
            globalActions = new ArrayList<>();
        }

        try {
            stream = new FileInputStream(this.filePath);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "VelsaZoActions");

            while (true) {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String tag = parser.getName();
                if (tag.equals("GlobalActions")) {
                    parser.require(XmlPullParser.START_TAG, null, "GlobalActions");
                    while (true) {
                        if (parser.next() == XmlPullParser.END_TAG) break;
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        if (parser.getName().equals("Action")) {
                            parser.require(XmlPullParser.START_TAG, null, "Action");

                            ActionItem action = new ActionItem();

                            String code = parser.getAttributeValue(null, "code");
                            if (code == null || code.isEmpty()) { code = "-9999"; }
                            action.code = Integer.parseInt(code);

                            action.name = parser.getAttributeValue(null, "name");

                            // Parse to double now, no scaling here
                            action.startX = Double.parseDouble(parser.getAttributeValue(null, "sx"));
                            action.startY = Double.parseDouble(parser.getAttributeValue(null, "sy"));
                            action.endX = Double.parseDouble(parser.getAttributeValue(null, "ex"));
                            action.endY = Double.parseDouble(parser.getAttributeValue(null, "ey"));
                            action.shape = Integer.parseInt(parser.getAttributeValue(null, "shape"));
                            action.useDefaultImg = Boolean.parseBoolean(parser.getAttributeValue(null, "useDefaultImg"));

                            for (int i = 0; i < 4; i++) {
                                String val = "error";
                                try { val = DownloadResult.decodeValue(parser.getAttributeValue(null, "value" + (i + 1))); } catch (Exception e) {}
                                action.values[i] = val;
                            }

                            globalActions.add(action);
                            parser.nextTag();
                            parser.require(XmlPullParser.END_TAG, null, "Action");
                        }
                    }
                } else {
                    // stop at the first element that is not GlobalActions
                    break;
                }
            }

            stream.close();
        } catch (XmlPullParserException e) {
            // On an error the method returns with whatever was added so far. The finally block
            // still closes the stream.
            return;
        } catch (IOException e) {
            return;
        } finally {
            AppStorage.closeQuietly(stream);
        }
    }

    /**
     * Filled only through hasPageActions. configure clears it, and the cursor methods test it
     * last.
     */
    private List<ActionItem> pageActions = null;

    /**
     * Keeps only PageActions sections whose ID equals pageId and skips the rest. If several
     * sections share that ID, their actions are appended together.
     */
    private void loadPageActions(String pageId) {
        InputStream stream = null;
        XmlPullParser parser;

        if (pageActions != null) { pageActions.clear(); } else { pageActions = new ArrayList<ActionItem>(); }

        try {
            stream = new FileInputStream(this.filePath);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "VelsaZoActions");

            while (true) {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String tag = parser.getName();
                if (tag.equals("PageActions")) {
                    parser.require(XmlPullParser.START_TAG, null, "PageActions");
                    // A PageActions without an ID attribute makes this equals call throw
                    // NullPointerException, which is not caught here.
                    if (parser.getAttributeValue(null, "ID").equals(pageId)) {
                        while (true) {
                            if (parser.next() == XmlPullParser.END_TAG) break;
                            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                            if (parser.getName().equals("Action")) {
                                parser.require(XmlPullParser.START_TAG, null, "Action");
                                ActionItem action = new ActionItem();

                                String code = parser.getAttributeValue(null, "code");
                                if (code == null || code.isEmpty()) { code = "-9999"; }
                                action.code = Integer.parseInt(code);

                                action.name = parser.getAttributeValue(null, "name");

                                action.startX = Double.parseDouble(parser.getAttributeValue(null, "sx"));
                                action.startY = Double.parseDouble(parser.getAttributeValue(null, "sy"));
                                action.endX = Double.parseDouble(parser.getAttributeValue(null, "ex"));
                                action.endY = Double.parseDouble(parser.getAttributeValue(null, "ey"));
                                action.shape = Integer.parseInt(parser.getAttributeValue(null, "shape"));
                                action.useDefaultImg = Boolean.parseBoolean(parser.getAttributeValue(null, "useDefaultImg"));

                                for (int i = 0; i < 4; i++) {
                                    String val = "error";
                                    try { val = DownloadResult.decodeValue(parser.getAttributeValue(null, "value" + (i + 1))); } catch (Exception e) {}
                                    action.values[i] = val;
                                }

                                pageActions.add(action);
                                parser.nextTag();
                                parser.require(XmlPullParser.END_TAG, null, "Action");
                            }
                        }
                    } else {
                        // Skips the whole section of a page that does not match.
                        skipElement(parser);
                    }
                }
                else if (tag.equals("GlobalActions")) {
                    skipElement(parser);
                }
            }

            stream.close();
        } catch (XmlPullParserException e) {
            return;
        } catch (IOException e) {
            return;
        } finally {
            AppStorage.closeQuietly(stream);
        }
    }

    /**
     * Must start on a START_TAG. It counts nesting until the matching end tag and leaves the
     * parser there, so the caller's next() reaches the following sibling. Example: for
     * <A><B/></A>, the depth goes 1, 2, 1, 0.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * Reads the page size and margins from doc_info.xml, then rewrites penlinker.xml as
     * fbActions.xml in the same directory. The output has an empty GlobalActions and one
     * PageActions per pageaddress. Both source files are deleted afterwards, even if parsing
     * failed. Returns width, height, MarginX and MarginY. mapOids needs one entry per pageaddress,
     * taken in order.
     */
    public double[] convertPenlinker(File dir, String[] mapOids) {
        // parse doc_info.xml
        File pgDocInfoXml = new File(dir, "doc_info.xml");
        // These stay 0 if PageInfo or PrintInfo is absent or parsing fails early.
        double pgPageWidth = 0.0;
        double pgPageHeight = 0.0;
        double pgLftMg = 0.0;
        double pgBtmMg = 0.0;

        InputStream stream = null;
        XmlPullParser parser;
        try {
            stream = new FileInputStream(pgDocInfoXml);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Document_Info");

            while (true) {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String tag = parser.getName();
                if (tag.equals("PageInfo")) {
                    parser.require(XmlPullParser.START_TAG, null, "PageInfo");
                    pgPageWidth = Double.parseDouble(parser.getAttributeValue(null, "Width"));
                    pgPageHeight = Double.parseDouble(parser.getAttributeValue(null, "Height"));
                    // PageInfo and PrintInfo must be empty elements for require to pass.
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "PageInfo");
                }
                else if (tag.equals("PrintInfo")) {
                    parser.require(XmlPullParser.START_TAG, null, "PrintInfo");
                    pgLftMg = Double.parseDouble(parser.getAttributeValue(null, "MarginX"));
                    pgBtmMg = Double.parseDouble(parser.getAttributeValue(null, "MarginY"));
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "PrintInfo");
                } else {
                    skipElement(parser);
                }
            }

            stream.close();
        } catch (XmlPullParserException xmlEx) {
            String logText = "DOC_INFO_XML_FILE_NAME - XmlPullParserException - xmlEx : " + xmlEx.getMessage();
        } catch (IOException ioEx) {
            String logText = "convertPgToFba - IOException - ioEx : " + ioEx.getMessage();
        } finally {
            AppStorage.closeQuietly(stream);
        }

        double[] pgPageSpecs = { pgPageWidth, pgPageHeight, pgLftMg, pgBtmMg };
        // Example: a width of 600 with MarginX 30 leaves a content width of 540, which every
        // action x below is divided by.
        double pgPageRealWidth = pgPageWidth - 2 * pgLftMg;
        double pgPageRealHeight = pgPageHeight - 2 * pgBtmMg;
        String fieldAttrXmlFilePathName = pgDocInfoXml.getAbsolutePath();
        File xmlFile = new File(fieldAttrXmlFilePathName);
        // doc_info.xml is removed once read. A second call on the same directory finds no file and
        // keeps the zero values.
        xmlFile.delete();

        // parse penlinker.xml
        File pgPageSetXml = new File(dir, "penlinker.xml");
        File fbActionsFile = new File(dir, "fbActions.xml");
        FileOutputStream outputStream = null;

        try {
            // createNewFile returns false when the file already exists. The stream opened next
            // truncates it either way.
            fbActionsFile.createNewFile();

            outputStream = new FileOutputStream(fbActionsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(outputStream, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            // The root and an empty GlobalActions come first, so loadGlobalActions finds its
            // section before any PageActions.
            xmlSerializer.startTag("", "VelsaZoActions");
            xmlSerializer.attribute("", "version", "1.0");
            xmlSerializer.startTag("", "GlobalActions");
            xmlSerializer.endTag("", "GlobalActions");

            stream = new FileInputStream(pgPageSetXml);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "penlinkers");

            // This counter is read before it is incremented for the ID and after for the image
            // name. The first page therefore gets mapOids[0] and image-000001.png.
            int mapOidsIr = 0;
            while (true)
            {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String tag = parser.getName();
                if (tag.equals("pageaddress")) {
                    parser.require(XmlPullParser.START_TAG, null, "pageaddress");

                    xmlSerializer.startTag("", "PageActions");
                    xmlSerializer.attribute("", "ID", mapOids[mapOidsIr]);
                    xmlSerializer.attribute("", "Img", String.format("image" + "-%06d" + ".png", ++mapOidsIr));

                    while (true) {
                        // Only the pageaddress end tag ends this loop. Other elements are passed
                        // over, and action elements are read at any depth within the page.
                        if (parser.next() == XmlPullParser.END_TAG && parser.getName().equals("pageaddress")) break;
                        if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("action")) continue;

                        parser.require(XmlPullParser.START_TAG, null, "action");
                        String actionCode = parser.getAttributeValue(null, "code");
                        // An action without a code is dropped, but it must still be an empty
                        // element.
                        if (actionCode == null || actionCode.isEmpty()) {
                            parser.nextTag();
                            parser.require(XmlPullParser.END_TAG, null, "action");
                            continue;
                        }

                        xmlSerializer.startTag("", "Action");
                        xmlSerializer.attribute("", "code", actionCode);
                        xmlSerializer.attribute("", "name", parser.getAttributeValue(null, "name"));

                        // Example: ltx 165 with MarginX 30 and a content width of 540 gives (165 -
                        // 30) / 540 = 0.25. The y values use MarginY and the content height in the
                        // same way.
                        double startXNorm = (Double.parseDouble(parser.getAttributeValue(null, "ltx")) - pgLftMg) / pgPageRealWidth;
                        double startYNorm = (Double.parseDouble(parser.getAttributeValue(null, "lty")) - pgBtmMg) / pgPageRealHeight;
                        double endXNorm = (Double.parseDouble(parser.getAttributeValue(null, "rbx")) - pgLftMg) / pgPageRealWidth;
                        double endYNorm = (Double.parseDouble(parser.getAttributeValue(null, "rby")) - pgBtmMg) / pgPageRealHeight;
                        xmlSerializer.attribute("", "sx", Double.toString(startXNorm));
                        xmlSerializer.attribute("", "sy", Double.toString(startYNorm));
                        xmlSerializer.attribute("", "ex", Double.toString(endXNorm));
                        xmlSerializer.attribute("", "ey", Double.toString(endYNorm));
                        xmlSerializer.attribute("", "shape", parser.getAttributeValue(null, "shape"));

                        // Every converted action is written with useDefaultImg false.
                        xmlSerializer.attribute("", "useDefaultImg", "false");

                        for (int i = 0; i < 4; i++) {
                            String encodedVal = "error";
                            String valStr = parser.getAttributeValue(null, "link" + (i + 1));
                            // Empty links are written as they came. A link that fails to encode is
                            // written as error.
                            if (valStr == null || valStr.isEmpty()) {
                                // empty links are written unencoded
                                encodedVal = valStr;
                            } else {
                                // The encoded values are read back through
                                // DownloadResult.decodeValue by the loaders.
                                try { encodedVal = DownloadResult.encodeValue(valStr); } catch (Exception e) { }
                            }
                            // A missing link has no value to write, so its attribute is left out.
                            if (encodedVal != null) xmlSerializer.attribute("", "value" + (i + 1), encodedVal);
                        }

                        xmlSerializer.endTag("", "Action");
                        parser.nextTag();
                        parser.require(XmlPullParser.END_TAG, null, "action");
                    }

                    xmlSerializer.endTag("", "PageActions");
                }
            }

            stream.close();

            // Reached only when the whole of penlinker.xml parsed. After an error, fbActions.xml
            // is left without these closing tags.
            xmlSerializer.endTag("", "VelsaZoActions");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            outputStream.close();

        } catch (XmlPullParserException xmlEx) {
            String logText = "FBA - XmlPullParserException - xmlEx : " + xmlEx.getMessage();
        } catch (IOException ioEx) {
            String logText = "FBA - IOException - ioEx : " + ioEx.getMessage();
        } finally {
            AppStorage.closeQuietly(stream);
            AppStorage.closeQuietly(outputStream);
        }

        // Deleted whether or not the conversion succeeded. The returned specs reflect only what
        // was read from doc_info.xml.
        pgPageSetXml.delete();
        return pgPageSpecs;
    }
}
