/*
 * Saves the record settings chosen in the options dialog, then shows the convert confirmation
 * again from the kept builder. Cancelling only shows the builder again and leaves the stored
 * settings as loaded.
 */
package app.ui;

import app.note.RecordSettings;
import app.dialog.RecordSettingsDialog;

class ConvertOptionsCallback implements RecordSettingsDialog.Listener
{

    ConvertOptionsCallback(ConvertOptionsListener listener, RecordSettings settings1)
    {
        optionsListener = listener;
        settings = settings1;
    }

    public void onCancel()
    {
        optionsListener.builder.show();
    }

    public void onConfirm(int sampleRate, short channels, short bitsPerSample)
    {
        settings.set(sampleRate, channels, bitsPerSample);
        settings.save(optionsListener.clickListener.boardView.context);
        optionsListener.builder.show();
    }

    ConvertOptionsListener optionsListener;
    RecordSettings settings;
}
