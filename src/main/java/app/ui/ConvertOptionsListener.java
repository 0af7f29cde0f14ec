/*
 * Opens the record settings dialog from the convert confirmation's options button, prefilled with
 * the stored sample rate, channel count and bits per sample. The builder is kept so
 * ConvertOptionsCallback can show the confirmation again, since pressing the button closes it.
 */
package app.ui;

import android.content.DialogInterface;

import app.note.RecordSettings;
import app.dialog.RecordSettingsDialog;

class ConvertOptionsListener implements android.content.DialogInterface.OnClickListener
{

    ConvertOptionsListener(BoardItemClickListener listener, android.app.AlertDialog.Builder builder1)
    {
        clickListener = listener;
        builder = builder1;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        RecordSettings settings = new RecordSettings();
        settings.load(clickListener.boardView.context);
        RecordSettingsDialog settingsdialog = new RecordSettingsDialog(clickListener.boardView.context, settings.getSampleRate(), settings.getChannels(), settings.getBitsPerSample());
        settingsdialog.setListener(new ConvertOptionsCallback(this, settings));
        settingsdialog.show();
    }

    BoardItemClickListener clickListener;
    android.app.AlertDialog.Builder builder;
}
