/*
 * Opens the pen library's alert through its static helper with a null third argument, then reads
 * Robolectric's latest dialog to check the label of the positive button.
 */
package com.rallavio.lib.ui.dialog;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PGCustomDialogTest {

    /** The pen library's alert opens in its own dialog theme with an OK button. */
    @Test
    public void alertOpensWithOkButton() {
        PGCustomDialog.ShowDialogAlert(RuntimeEnvironment.getApplication(), "Pen", null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
