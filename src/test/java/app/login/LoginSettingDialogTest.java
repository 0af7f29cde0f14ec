package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.download.DownloadResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginSettingDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences pref;
    private FrameLayout form;

    @Before
    public void setUp() throws Exception {
        pref = app.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        pref.edit().putString("USER_ID", "tester").putString("USER_PWD", DownloadResult.encrypt("pass1234"))
                .putBoolean("IS_ENC", true).putBoolean("SAVE_ID", true).commit();
        LoginSettingDialog dialog = new LoginSettingDialog(app);
        dialog.show();
        form = (FrameLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The saved account shows; auto-login turns both saves on, and OK writes the three choices. */
    @Test
    public void okSavesChoices() {
        assertEquals("tester", ((TextView) form.getChildAt(2)).getText().toString());
        assertEquals("pass1234", ((TextView) form.getChildAt(4)).getText().toString());
        ((ToggleButton) form.getChildAt(7)).setChecked(true);
        assertTrue(((ToggleButton) form.getChildAt(6)).isChecked());
        form.getChildAt(8).performClick();
        assertTrue(pref.getBoolean("AUTO_LOGIN", false));
        assertTrue(pref.getBoolean("SAVE_ID", false));
        assertTrue(pref.getBoolean("SAVE_PWD", false));
    }

    @Test
    public void cancelWritesNothing() {
        ((ToggleButton) form.getChildAt(7)).setChecked(true);
        form.getChildAt(9).performClick();
        assertFalse(pref.contains("AUTO_LOGIN"));
        assertFalse(pref.contains("SAVE_PWD"));
    }
}
