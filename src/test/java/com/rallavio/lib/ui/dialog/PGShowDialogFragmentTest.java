/*
 * Shows each kind of PGShowDialogFragment dialog on a Robolectric FragmentActivity and finds it
 * again by tag through the fragment manager. Every listener appends to one list, so the final
 * assertion checks which listeners ran and in what order.
 */
package com.rallavio.lib.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.rallavio.lib.streaming.PenEvents;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PGShowDialogFragmentTest {

    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    /**
     * Returns null once no fragment carries the tag, which is how the asserts detect a dismissal.
     */
    private Dialog shown(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private DialogInterface.OnClickListener listener(final String name) {
        return new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                clicks.add(name);
            }
        };
    }

    /**
     * Checks the button's label before clicking, then idles the main looper so pending main-thread
     * work, such as the fragment's removal, runs before the next lookup.
     */
    private void click(Dialog dialog, int which, String text) {
        Button button = ((AlertDialog) dialog).getButton(which);
        assertEquals(text, button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAndDismissesEachDialogByTag() throws Exception {
        PGShowDialogFragment.showProgressDialog(activity, "Saving");
        assertTrue(shown("TAG_DIALOG_PROGRESS") instanceof ProgressDialog);
        assertTrue(shown("TAG_DIALOG_PROGRESS").isShowing());
        PGShowDialogFragment.dismissProgressDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown("TAG_DIALOG_PROGRESS"));

        // The overload with a task removes the dialog by itself once the task has run. idleUntil
        // waits for that, and the task's entry is the first one in clicks.
        PGShowDialogFragment.showProgressDialog(activity, null, () -> clicks.add("task"));
        assertTrue(shown("TAG_DIALOG_PROGRESS").isShowing());
        PenEvents.idleUntil(() -> shown("TAG_DIALOG_PROGRESS") == null);
        assertNull(shown("TAG_DIALOG_PROGRESS"));

        // The confirm dialog is kept under the tag the caller passes, so it can be shown again
        // under the same tag after the first one closes.
        PGShowDialogFragment.showConfirmDlg(activity, "confirm", "Delete page?", listener("yes"), listener("no"));
        click(shown("confirm"), DialogInterface.BUTTON_POSITIVE, "Yes");
        assertNull(shown("confirm"));
        PGShowDialogFragment.showConfirmDlg(activity, "confirm", "Delete page?", listener("yes"), listener("no"));
        click(shown("confirm"), DialogInterface.BUTTON_NEGATIVE, "No");

        PGShowDialogFragment.showAlertDlg(activity, "alert", "Saved", listener("ok"));
        // The alert is found under TAG_DIALOG_ALERT even though "alert" was passed. Closing it
        // with dismissAlertDialog does not run its listener, so "ok" never enters clicks.
        assertEquals("OK", ((AlertDialog) shown("TAG_DIALOG_ALERT")).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        PGShowDialogFragment.dismissAlertDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown("TAG_DIALOG_ALERT"));
        assertEquals(List.of("task", "yes", "no"), clicks);
    }
}
