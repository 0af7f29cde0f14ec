/*
 * Updates the conversion progress dialog from messages sent to it while a conversion runs. Each
 * message must carry the percentage text under the bundle key PerStr; it is shown on a new line
 * below the converting label.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import app.res.ResourceIdsSecondary;

class ConvertProgressHandler extends Handler {
    final ConvertConfirmListener confirm;
    final ProgressDialog dialog;
    public void handleMessage(Message msg){
        dialog.setMessage((new StringBuilder(
                String.valueOf(confirm.clickListener.boardView.context.getString(ResourceIdsSecondary.CONVERTING)))
                ).append("\n").append(msg.getData().getString("PerStr")
                ).append("%").toString());
    }
    ConvertProgressHandler(ConvertConfirmListener confirmlistener, ProgressDialog progressdialog){
        confirm = confirmlistener;
        dialog = progressdialog;
    }

}
