/*
 * Shows the file-name dialog under Robolectric and walks its view tree to check that each
 * background is a bitmap and that the field carries its hint.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileNameDialogTest {

    /** The board's name dialog opens with its frame, field and button images and its hint text. */
    @Test
    public void opensWithImagesAndTexts() {
        FileNameDialog dialog = new FileNameDialog(RuntimeEnvironment.getApplication(), "Lecture 1");
        dialog.show();
        FrameLayout frame = (FrameLayout) dialog.findViewById(android.R.id.content);
        // The content frame holds the dialog's root layout as its first child. Inside it, the
        // field is child 0 and the two buttons are children 1 and 2.
        FrameLayout root = (FrameLayout) frame.getChildAt(0);
        assertNotNull(((BitmapDrawable) root.getBackground()).getBitmap());
        EditText name = (EditText) root.getChildAt(0);
        assertEquals("File name", name.getHint().toString());
        assertNotNull(((BitmapDrawable) name.getBackground()).getBitmap());
        for (int i = 1; i <= 2; i++) {
            Button button = (Button) root.getChildAt(i);
            // getCurrent takes the drawable for the button's present state, and that drawable must
            // itself be a bitmap.
            assertNotNull(((BitmapDrawable) button.getBackground().getCurrent()).getBitmap());
        }
    }
}
