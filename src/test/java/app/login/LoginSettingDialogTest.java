/*
 * Opens the login settings from the board's drawer and checks what OK and Cancel write to
 * LOGIN_SETTING. Before each test a saved id, an encrypted password and the SAVE_ID flag are
 * stored. The test walks the board's view tree to press Settings, taps the drawer's login row and
 * reads the form of the latest dialog by child index. OK with auto-login on also sets the
 * save-password flag, while Cancel leaves the stored flags as they were.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.download.DownloadResult;
import app.importer.HomeMenuView;
import app.note.NoteStorage;

import com.tormelor.edulecture.MainBoardActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginSettingDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        pref = app.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        // IS_ENC marks the stored password as encrypted. The dialog shows it decrypted, as the
        // form check below expects.
        pref.edit().putString("USER_ID", "tester").putString("USER_PWD", DownloadResult.encrypt("pass1234"))
                .putBoolean("IS_ENC", true).putBoolean("SAVE_ID", true).commit();
    }

    private static FrameLayout form(LoginSettingDialog dialog) {
        return (FrameLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Every view under root, depth first. */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Opens the board's drawer with its Settings button and taps the drawer's login row. */
    private static FrameLayout openFromDrawer(MainBoardActivity board) {
        List<View> views = new ArrayList<View>();
        collect(board.getWindow().getDecorView(), views);
        HomeMenuView menu = null;
        for (View view : views) {
            // The list was collected before this click, so the loop goes on over that snapshot and
            // finds the HomeMenuView there.
            if (view instanceof Button && "Settings".contentEquals(((Button) view).getText())) {
                view.performClick();
            } else if (view instanceof HomeMenuView) {
                menu = (HomeMenuView) view;
            }
        }
        views.clear();
        // The menu is walked again after the drawer opens, and its Buttons are taken in
        // depth-first order.
        collect(menu, views);
        List<Button> rows = new ArrayList<Button>();
        for (View view : views) {
            if (view instanceof Button) {
                rows.add((Button) view);
            }
        }
        // The looper is idled after the tap so that the settings dialog is shown before it is
        // fetched.
        rows.get(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return form((LoginSettingDialog) ShadowDialog.getLatestDialog());
    }

    /** The board's drawer opens the saved login; auto-login turns both saves on, OK writes them, Cancel writes nothing. */
    @Test
    public void boardDrawerSavesChoicesOrCancels() throws Exception {
        // Storage is set up before the board activity is built.
        NoteStorage.init();
        MainBoardActivity board = Robolectric.buildActivity(MainBoardActivity.class, new Intent()).setup().get();
        FrameLayout form = openFromDrawer(board);
        // Child 2 holds the saved id and child 4 the password, shown decrypted.
        assertEquals("tester", ((TextView) form.getChildAt(2)).getText().toString());
        assertEquals("pass1234", ((TextView) form.getChildAt(4)).getText().toString());
        ((ToggleButton) form.getChildAt(7)).setChecked(true);
        // Child 8 is OK. With auto-login at child 7 turned on, OK also stores the save-password
        // flag and closes the dialog.
        form.getChildAt(8).performClick();
        assertTrue(pref.getBoolean("AUTO_LOGIN", false));
        assertTrue(pref.getBoolean("SAVE_PWD", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        form = openFromDrawer(board);
        ((ToggleButton) form.getChildAt(7)).setChecked(false);
        ((ToggleButton) form.getChildAt(5)).setChecked(false);
        // Child 9 is Cancel. Both toggles were turned off, but AUTO_LOGIN and SAVE_ID stay true,
        // so nothing was written.
        form.getChildAt(9).performClick();
        assertTrue(pref.getBoolean("AUTO_LOGIN", false));
        assertTrue(pref.getBoolean("SAVE_ID", false));
    }
}
