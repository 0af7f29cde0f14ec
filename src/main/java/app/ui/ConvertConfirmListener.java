/*
 * Starts a conversion once the user confirms: sets Delays.taskStatus to 2002, shows a
 * non-cancelable spinner progress dialog starting at 0.0%, and runs ConvertTask on a new thread.
 * The ConvertProgressHandler is created here on the UI thread, so progress messages from the
 * worker update the dialog text there.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.util.Delays;
import app.res.ResourceIdsSecondary;

class ConvertConfirmListener implements android.content.DialogInterface.OnClickListener
{

    ConvertConfirmListener(BoardItemClickListener listener, ItemData.ItemType type, int i)
    {
        clickListener = listener;
        this.type = type;
        position = i;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        Delays.taskStatus = 2002;
        ProgressDialog dialog = new ProgressDialog(clickListener.boardView.context);
        dialog.setMessage((new StringBuilder(String.valueOf(clickListener.boardView.context.getString(ResourceIdsSecondary.CONVERTING)))).append("\n0.0%").toString());
        dialog.setProgressStyle(0);
        dialog.setCancelable(false);
        dialog.show();
        ConvertProgressHandler handler = new ConvertProgressHandler(this, dialog);
        (new Thread(new ConvertTask(this, handler, dialog))).start();
    }

    BoardItemClickListener clickListener;
    ItemData.ItemType type;
    int position;
}
