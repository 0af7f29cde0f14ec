/*
 * Drives the home drawer through its rows in a plain activity and records every listener call as a
 * string. The tests find the rows by walking the drawer's view tree. They then click rows and
 * check the stored preferences, the overlay views added as the drawer's third child, the listener
 * calls in order and the drawer's closing. The main looper is idled for fixed times wherever a
 * result only appears after a posted delay.
 */
package app.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;
import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuViewTest {

    /** The drawer's rows, in order. */
    private static List<Button> rows(HomeMenuView menu) {
        // This chain of casts depends on the layout: child 1 of the menu is a FrameLayout, its
        // child 1 is a ScrollView, and that view's only child holds the rows, so reordering the
        // drawer's views breaks every test here.
        ViewGroup body = (ViewGroup) ((ScrollView) ((FrameLayout) menu.getChildAt(1)).getChildAt(1)).getChildAt(0);
        List<Button> rows = new ArrayList<Button>();
        for (int i = 0; i < body.getChildCount(); i++) {
            // Only Buttons are kept, so any other view in the body is skipped and the list index
            // matches the row's place among the buttons.
            if (body.getChildAt(i) instanceof Button) {
                rows.add((Button) body.getChildAt(i));
            }
        }
        return rows;
    }

    /** The drawer's rows reach the board, the touch helper is saved, notices and about open and close. */
    @Test
    public void drawerRowsReachTheirJobs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenUtils.initWindowMetrics(activity);
        // No pen of any type is connected.
        TouchTransform.drawing = false;
        // These static flags are cleared so that each pen row starts from off, which is why every
        // pen call below reports true.
        PenDeviceBridge.ready = false;
        AppState.penConnected = false;
        // NEW_NOTICE is seeded true so that the check after the notices row can show that opening
        // the list cleared it.
        activity.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE).edit().putBoolean("NEW_NOTICE", true).commit();
        HomeMenuView menu = new HomeMenuView(activity);
        final List<String> calls = new ArrayList<String>();
        menu.setOnHomeMenuActionListener(new HomeMenuListener() {
            public void onBluetoothToggled(boolean on) { calls.add("pen1 " + on); }
            public void onPenTypeTwo(boolean on) { calls.add("pen2 " + on); }
            public void onPenTypeThree(boolean on) { calls.add("pen3 " + on); }
            public void onLoginRequested() { calls.add("login"); }
            public void onVelsaZoRequested() { calls.add("flip book"); }
            public void onNoticeRefresh() { calls.add("refresh"); }
        });
        activity.setContentView(menu);
        menu.showDrawer();
        List<Button> rows = rows(menu);
        assertEquals(8, rows.size());

        // Row 3 toggles the touch helper, and its getBoolean default of true means a false read
        // proves a value was written.
        rows.get(3).performClick();
        assertFalse(activity.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE).getBoolean("TOUCH_HELPER", true));
        assertEquals(activity.getString(ResourceIdsSecondary.touchHelperOffLabel), rows.get(3).getText().toString());

        rows.get(6).performClick();
        // The notice list is added only after a delay, so the looper runs 200 ms before the
        // overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(menu.getChildAt(2) instanceof NoticeView);
        assertFalse(activity.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE).getBoolean("NEW_NOTICE", true));
        menu.dismissOverlays();
        rows.get(7).performClick();
        assertTrue(menu.getChildAt(2) instanceof InfoView);
        menu.dismissOverlays();
        // Closing the overlays leaves only the drawer's own two children, and the drawer stays
        // open.
        assertEquals(2, menu.getChildCount());
        assertTrue(menu.isMenuOpen());

        // Rows 0, 1, 2, 4 and 5 are clicked in that order. The expected string shows each click
        // gives a refresh call and then its own call: 0 for the first pen, 1 and 2 for the other
        // pen types, 4 for login, 5 for the flip book.
        for (int i : new int[] {0, 1, 2, 4, 5}) {
            rows.get(i).performClick();
        }
        assertEquals("[refresh, pen1 true, refresh, pen2 true, refresh, pen3 true, refresh, login, refresh, flip book]",
                calls.toString());
        assertFalse(menu.isMenuOpen());
        // After these rows the drawer is closed at once, but child 0 becomes invisible only once
        // the 500 ms idle has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, menu.getChildAt(0).getVisibility());
    }

    /** Two quick taps on the notices row open one notice list. */
    @Test
    public void noticesTappedTwiceOpenOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenUtils.initWindowMetrics(activity);
        HomeMenuView menu = new HomeMenuView(activity);
        activity.setContentView(menu);
        menu.showDrawer();
        List<Button> rows = rows(menu);

        // Two clicks before any idle: the child count of 3 below shows the second click added no
        // second overlay.
        rows.get(6).performClick();
        rows.get(6).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, menu.getChildCount());
        assertTrue(menu.getChildAt(2) instanceof NoticeView);
    }
}
