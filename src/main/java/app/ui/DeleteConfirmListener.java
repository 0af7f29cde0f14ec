/*
 * Deletes the chosen item when the user confirms and brings the board up to date. It runs from the
 * dialog click, so deleteItem completes before anything else here. A failure is posted to
 * resultHandler; if the board is left empty, edit mode is turned off and the listener told; the
 * adapter is refreshed last so the grid shows the model.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Message;

import app.download.DownloadResult.ResultCode;
import app.util.Delays;

class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener
{

    DeleteConfirmListener(BoardItemClickListener listener, int i)
    {
        clickListener = listener;
        position = i;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        // taskStatus holds 2003 only while deleteItem runs and is put back to 2000 before the
        // refresh.
        Delays.taskStatus = 2003;
        ResultCode result = clickListener.boardView.model.deleteItem(position);
        if(result != ResultCode.OK) {
            Message msg = Message.obtain();
            msg.obj = result;
            clickListener.boardView.resultHandler.sendMessage(msg);
        }
        if(clickListener.boardView.model.getCount() <= 0) {
            clickListener.boardView.adapter.setEditMode(false);
            clickListener.boardView.actionListener.onEmpty();
        }
        Delays.taskStatus = 2000;
        clickListener.boardView.refreshAdapter();
    }

    BoardItemClickListener clickListener;
    int position;
}
