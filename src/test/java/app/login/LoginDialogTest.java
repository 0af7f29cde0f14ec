/*
 * Signs in through LoginDialog against a local StandInServer whose address is passed in the
 * edulecture.server system property. Each test fills the form, presses sign-in and waits until the
 * listener is called or an alert appears. It then checks the listener call, the saved
 * LOGIN_SETTING values and the requests the server recorded. The property is set before the dialog
 * is built and cleared after each test, with the server stopped.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import app.download.DownloadResult;
import app.res.ResourceIdsSecondary;
import com.rallavio.lib.streaming.PenEvents;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private LoginDialog dialog;
    private FrameLayout form;
    /**
     * Volatile because these are written from the listener and read in the wait condition, which
     * needs the latest values.
     */
    private volatile LoginDialog.LoginAction action;
    private volatile String actionId;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(Files.createTempDirectory("site").toFile(), "tester", "pass1234");
        server.start(0);
        // Set before the dialog is built so that sign-in requests go to this server.
        System.setProperty("edulecture.server", server.address());
        dialog = new LoginDialog(app);
        dialog.setListener(new LoginDialog.LoginListener() {
            @Override
            public void onAction(LoginDialog.LoginAction a, String argument) {
                actionId = argument;
                action = a;
            }
        });
        dialog.show();
        // The form is the first child of the dialog's content frame; the form's child indices
        // below depend on its layout.
        form = (FrameLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        System.clearProperty("edulecture.server");
        server.stop();
    }

    /**
     * Child 1 is the id field, child 2 the password field and child 4 the sign-in button.
     */
    private void submit(String id, String password) {
        ((EditText) form.getChildAt(1)).setText(id);
        ((EditText) form.getChildAt(2)).setText(password);
        form.getChildAt(4).performClick();
    }

    /** Runs the UI thread until the sign-in answer has arrived (a listener call or an alert). */
    private void awaitAnswer() throws InterruptedException {
        PenEvents.idleUntil(() -> action != null || alertShown());
    }

    /** The latest alert other than the wait spinner (a ProgressDialog is an AlertDialog too). */
    private static boolean alertShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && !(alert instanceof ProgressDialog);
    }

    /**
     * Checks that the latest alert shows the given message, that the listener was not called and
     * that the dialog is still open. It then resets the alerts so that the next check cannot see
     * this one.
     */
    private void assertAlert(int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(alert).getMessage().toString());
        assertNull(action);
        assertTrue(dialog.isShowing());
        ShadowAlertDialog.reset();
    }

    /** The typed account signs in at the server and is kept with auto-login for the next start. */
    @Test
    public void signsInAndSavesAutoLogin() throws Exception {
        ((ToggleButton) form.getChildAt(3)).setChecked(true);
        // The auto-login toggle at child 3 is turned on before submitting.
        submit("tester", "pass1234");
        awaitAnswer();
        assertEquals(LoginDialog.LoginAction.OK, action);
        assertEquals("tester", actionId);
        SharedPreferences pref = app.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("AUTO_LOGIN", false));
        assertTrue(pref.getBoolean("SAVE_ID", false));
        assertTrue(pref.getBoolean("SAVE_PWD", false));
        assertEquals("tester", pref.getString("USER_ID", null));
        // The password is stored encrypted, and decrypting it gives back the typed value.
        assertEquals("pass1234", DownloadResult.decrypt(pref.getString("USER_PWD", null)));
        // Id and password are sent as query parameters on the first request.
        assertTrue(server.requests().get(0).startsWith("/edu_login_v2.asp?id=tester&pwd=pass1234"));
    }

    /** A wrong password (its message names the password), an empty id and an empty password each leave the dialog open with their message. */
    @Test
    public void refusedOrIncompleteSignInStaysOnDialog() throws Exception {
        submit("tester", "wrong99");
        awaitAnswer();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("password"));
        assertAlert(ResourceIdsSecondary.md_msg_6);
        // The empty-field alerts are checked without waiting, because they appear right after the
        // click.
        submit("", "pass1234");
        assertAlert(ResourceIdsSecondary.md_msg_14);
        submit("tester", "");
        assertAlert(ResourceIdsSecondary.md_msg_15);
        // One request in all, so the empty id and the empty password never reach the server.
        assertEquals(1, server.requests().size());
        // No failed attempt saves an id.
        assertFalse(app.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE).contains("USER_ID"));
    }
}
