package com.tormelor.edulecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import R.Pen;
import R.PenStore;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;
import com.tormelor.edulecture.view.GradientSeekBar;
import com.tormelor.edulecture.view.PenMenuView;
import com.tormelor.edulecture.view.PenToolbar;
import com.tormelor.edulecture.view.SwipePageView;
import com.tormelor.edulecture.view.ToolBoxView;
import view.NoteView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class LectureMenuControllerTest {
    private final List<String> calls = new ArrayList<>();
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        // Fresh pens, as on a first start.
        PageScreen.prepare();
        openMenus();
    }

    /** Builds the page screen's menus on a new activity, scaled to ScreenUtils.windowWidth. */
    private void openMenus() throws Exception {
        Activity context = Robolectric.setupActivity(Activity.class);
        container = new FrameLayout(context);
        context.setContentView(container);
        LectureMenuController menus = new LectureMenuController(context, container);
        // Records what the page screen's ToolbarActionListener would hand on to the NoteView.
        menus.setPenChangeListener(new LectureMenuController.PenChangeListener() {
            public void onPenTypeChanged(NoteView.PenType penType) { calls.add("type " + penType); }
            public void onSizeChanged(float size) { calls.add("size " + size); }
            public void onColorChanged(int color) { calls.add("colour " + Integer.toHexString(color)); }
            public void onOpacityChanged(int opacity) { calls.add("opacity " + opacity); }
            public void onToolAction(LectureMenuController.ToolAction action, int value) { calls.add(action + " " + value); }
        });
        menus.attach(NoteStorage.createNote("Menu", ResourceIdsPrimary.styleFirst, true));
        calls.clear();
    }

    private <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getClass() == type) {
                return type.cast(child);
            }
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a bar (thumb thumbWidth design px wide) where it reports the fraction f of 0..255. */
    private static void slide(GradientSeekBar bar, int thumbWidth, float f) {
        tap(bar, PageScreen.along(bar, thumbWidth, f), 5);
    }

    /** A toolbar swatch sets an opaque colour and full opacity on the current pen. */
    @Test
    public void toolbarSwatchSetsTheColour() {
        PenToolbar toolbar = find(container, PenToolbar.class);
        FrameLayout palette = find(toolbar, FrameLayout.class);
        int cell = ScreenUtils.scaleWidthPx(30);
        tap(palette, cell * 1.5f, cell * 1.5f);   // row 1, column 1: green

        assertEquals(List.of("colour ff00ff00", "opacity 255"), calls);
        PenStore store = PenStore.getInstance();
        assertEquals(Color.GREEN, store.getPen(store.getCurrentPen()).getCurrentColor());
    }

    /** On a 1080-px window a touch in the palette's last pixel row and column picks the edge swatch. */
    @Test
    public void paletteEdgePicksTheLastSwatch() throws Exception {
        int width = ScreenUtils.windowWidth;
        ScreenUtils.windowWidth = 1080;
        try {
            openMenus();
            FrameLayout palette = find(find(container, PenToolbar.class), FrameLayout.class);
            tap(palette, ScreenUtils.scaleWidthPx(150) - 1, ScreenUtils.scaleWidthPx(60) - 1);
        } finally {
            ScreenUtils.windowWidth = width;
        }
        assertEquals(List.of("colour ffff00ff", "opacity 255"), calls);
    }

    /** The pen menu's size and (inverted) opacity bars reach the pen and are stored. */
    @Test
    public void penMenuBarsSetSizeAndOpacity() {
        PenMenuView menu = find(container, PenMenuView.class);
        slide(menu.getPenSizeSeekBar(), 34, 0.5f);
        slide(menu.getPenOpacitySeekBar(), 34, 0.25f);

        PenStore store = PenStore.getInstance();
        assertEquals(127.5f, store.getPen(store.getCurrentPen()).getStroke(), 0.5f);
        assertEquals(191.25f, store.getPen(store.getCurrentPen()).getOpacity(), 0.5f);
        assertTrue(calls.contains("size 11.5"));
        assertTrue(calls.contains("opacity 191"));
    }

    /** The HSB tab's hue bar sets the hue of the pen's colour block and sends its colour. */
    @Test
    public void hueBarSetsTheColourBlockHue() {
        PenMenuView menu = find(container, PenMenuView.class);
        slide(menu.getPaletteCv().getHsbPaletteCv().getH_seekBar(), 14, 0.5f);

        Pen pen = PenStore.getInstance().getPen(PenStore.getInstance().getCurrentPen());
        float[] hsb = pen.getColorEntry(pen.getHsbPos()).getHsb();
        assertEquals(180, hsb[0], 0.5f);
        assertTrue(calls.contains("colour " + Integer.toHexString(Color.HSVToColor(255, hsb))));
    }

    /** A cancelled touch on a tool item does not swallow the next tap: the template picker opens. */
    @Test
    public void cancelledTouchDoesNotSwallowTheNextTap() {
        View item = find(container, ToolBoxView.class).getChildAt(3);
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        tap(item, 5, 5);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNotNull(find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), SwipePageView.class));
    }

    /** The template picker sends the tapped style; OK after a tap beside the cells sends nothing. */
    @Test
    public void templatePickerSendsTheTappedStyle() {
        tap(find(container, ToolBoxView.class).getChildAt(3), 5, 5);
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SwipePageView templates = find(dialog, SwipePageView.class);
        Button ok = find(dialog, Button.class);
        int cell = ScreenUtils.scaleWidthPx(122);
        int gap = ScreenUtils.scaleWidthPx(48);

        tap(templates, cell + gap / 2f, 10);
        ok.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(templates, cell + gap + cell / 2f, 10);
        ok.performClick();

        assertEquals(List.of("CHANGE_TEMPLATE " + (ResourceIdsPrimary.styleFirst + 1)), calls);
    }
}
