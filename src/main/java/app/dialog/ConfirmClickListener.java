/*
 * Handles the OK button of TextInputDialog by reading and writing that dialog's package-private
 * fields. Each click copies the field's text into the dialog's inputText and then branches three
 * ways: empty text shows a toast, a name rejected by ScreenUtils.isValidFileName while
 * needsConfirm is set opens a Yes/No alert, and any other text goes to the dialog's callback.
 * Choosing Yes only rewrites the field with a sanitized name, so the user must press OK again to
 * confirm it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

class ConfirmClickListener implements android.view.View.OnClickListener {

    final EditText editText;
    final TextInputDialog dialog;

    ConfirmClickListener(TextInputDialog dialog, EditText editText) {
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        // Overwritten on every click, so inputText always holds the most recent attempt, even one
        // that is then rejected.
        dialog.inputText = editText.getText().toString();
        if (dialog.inputText.length() > 0) {
            // Invalid input: offer to replace it with a sanitized version
            if (dialog.needsConfirm && !ScreenUtils.isValidFileName(dialog.inputText)) {
                new AlertDialog.Builder(new ContextThemeWrapper(dialog.context,
                        android.R.style.Theme_Holo_Light_Dialog)).setTitle(ResourceIdsSecondary.confirmTitle)
                        .setMessage(ResourceIdsSecondary.confirmMessage)
                        .setPositiveButton("Yes",
                                new OverwriteConfirmListener(this))
                        .setNegativeButton("No", null).show();
            } else {
                // The dialog stays open here; onConfirm receives it along with the text.
                dialog.callback.onConfirm(dialog, dialog.inputText);
            }
        } else {
            Toast.makeText(dialog.context, ResourceIdsSecondary.emptyInputMessage, Toast.LENGTH_SHORT).show();
        }
    }

    class OverwriteConfirmListener implements DialogInterface.OnClickListener {
        final ConfirmClickListener confirmListener;
        OverwriteConfirmListener(ConfirmClickListener confirmClickListener) {
            this.confirmListener = confirmClickListener;
        }

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // Sanitizes the value captured at click time, not whatever the field holds now, and
            // does not call the callback itself.
            confirmListener.editText.setText(ScreenUtils.sanitizeFileName(confirmListener.dialog.inputText));
        }
    }
}
