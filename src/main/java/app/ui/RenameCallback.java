/*
 * Applies the name typed into the rename dialog to the item at the stored position. A failed
 * rename is posted to resultHandler for an error dialog, and the adapter is refreshed either way
 * so the grid shows whatever name the model now holds.
 */
package app.ui;

import android.os.Message;

import app.download.DownloadResult.ResultCode;
import app.dialog.FileNameDialog;

class RenameCallback implements FileNameDialog.NameListener{
    @Override
    public void onNameEntered(String name) {
        ResultCode result = clickListener.boardView.model.renameItem(position, name);
        if(result != ResultCode.OK){
            Message msg = Message.obtain();
            msg.obj = result;
            clickListener.boardView.resultHandler.sendMessage(msg);
        }
        clickListener.boardView.refreshAdapter();
    }
    RenameCallback(BoardItemClickListener listener, int position){
        clickListener = listener;
        this.position = position;
    }
    BoardItemClickListener clickListener;
    int position;
}
