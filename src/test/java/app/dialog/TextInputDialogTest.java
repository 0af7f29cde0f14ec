/*
 * Drives the text-input dialog through its confirm button. An empty field is refused with a toast.
 * A name containing a slash raises a question dialog, and its positive answer rewrites the field.
 * Only after that does the callback receive the name.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextInputDialogTest {

    /** An empty name is refused, a name with illegal characters is offered sanitized, then accepted. */
    @Test
    public void refusesEmptyAndSanitizesInvalidNames() {
        TextInputDialog dialog = new TextInputDialog(RuntimeEnvironment.getApplication(), "Export", "", "name", true);
        // A one-element array lets the anonymous callback record what it was given. It stays null
        // until onConfirm runs.
        final String[] confirmed = {null};
        dialog.setCallback(new TextInputDialog.Callback() {
            public void onConfirm(Dialog d, String input) { confirmed[0] = input; }
            public void onCancel() { }
        });
        dialog.show();
        FrameLayout root = (FrameLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0);
        EditText field = (EditText) root.getChildAt(1);

        // Child 2 is clicked as the confirm button. With the field still empty, no callback runs
        // and a toast is shown instead.
        root.getChildAt(2).performClick();
        assertNull(confirmed[0]);
        assertNotNull(ShadowToast.getTextOfLatestToast());

        field.setText("week1/notes");
        root.getChildAt(2).performClick();
        assertNull(confirmed[0]);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so the rewritten text is in the field before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("week1_notes", field.getText().toString());

        root.getChildAt(2).performClick();
        assertEquals("week1_notes", confirmed[0]);
    }
}
