/*
 * Runs the conversion off the UI thread and reports back through the board's handlers. Notebooks
 * convert with the record settings stored on the device, other types with null settings, and the
 * progress handler is passed to the model. A failed ResultCode is posted to resultHandler for an
 * error dialog, while success sends 0x03ea, which is CONVERT_DONE_WHAT in BoardView, so the grid
 * reloads and a done dialog appears on the UI thread.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import app.download.DownloadResult.ResultCode;
import app.note.RecordSettings;
import app.util.Delays;

class ConvertTask implements Runnable
{

    ConvertTask(ConvertConfirmListener listener, Handler handler, ProgressDialog dialog)
    {
        confirm = listener;
        this.handler = handler;
        this.dialog = dialog;
    }

    public void run()
    {
        ResultCode result = ResultCode.OK;
        if(confirm.type == ItemData.ItemType.NOTE_BOOK) {
            RecordSettings settings = new RecordSettings();
            settings.load(confirm.clickListener.boardView.context);
            result = confirm.clickListener.boardView.model.convertItem(confirm.position, settings, handler);
        } else {
            result = confirm.clickListener.boardView.model.convertItem(confirm.position, null, handler);
        }
        if(result != ResultCode.OK) {
            Message msg = Message.obtain();
            msg.obj = result;
            confirm.clickListener.boardView.resultHandler.sendMessage(msg);
            dialog.dismiss();
        } else {
            confirm.clickListener.boardView.longPressHandler.sendEmptyMessage(0x03ea);
            dialog.dismiss();
        }
        // The dialog is dismissed on both paths before taskStatus is reset.
        Delays.taskStatus = 2000;
    }

    ConvertConfirmListener confirm;
    Handler handler;
    ProgressDialog dialog;
}
