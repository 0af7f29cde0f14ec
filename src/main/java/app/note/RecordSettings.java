/*
 * Holds the recording format (sample rate, channel count, bits per sample) and the matching
 * AudioFormat input channel mask, persisted in the REC_SETTING shared preferences. The defaults
 * are 8000 Hz, mono, 16 bits.
 */
package app.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;

public class RecordSettings {
    private int sampleRate;
    private short channels;
    private short bitsPerSample;
    private int encodingBits;
    public static final int[] sampleRates = {44100, 22050, 11025, 8000};
    public RecordSettings() {
        resetDefaults();
    }

    public RecordSettings(int sampleRate, short channels, short bitsPerSample) {
        set(sampleRate, channels, bitsPerSample);
    }
    public short getBitsPerSample() {
        return bitsPerSample;
    }

    public short getChannels() {
        return channels;
    }

    public int getEncodingBits() {
        return encodingBits;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Only the three raw values are stored; encodingBits is rebuilt from channels on load. commit
     * writes synchronously.
     */
    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences("REC_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SAMPLE_RATE", sampleRate);
        editor.putInt("CHANNEL", channels);
        editor.putInt("BIT_SAMPLES", bitsPerSample);
        editor.commit();
    }

    /**
     * encodingBits holds a channel mask, not a bit count. Any channel count other than 1 maps to
     * stereo, so 2 or 0 both give CHANNEL_IN_STEREO.
     */
    public void set(int sampleRate, short channels, short bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        if (channels == 1) {
            encodingBits = AudioFormat.CHANNEL_IN_MONO;
        } else {
            encodingBits = AudioFormat.CHANNEL_IN_STEREO;
        }
    }

    public void resetDefaults() {
        sampleRate = 8000;
        channels = 1;
        bitsPerSample = 16;
        encodingBits = AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * Missing keys fall back to the same values as resetDefaults, and the stored ints are narrowed
     * to short. encodingBits is derived with the same rule as set.
     */
    public void load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("REC_SETTING", Context.MODE_PRIVATE);
        sampleRate = settings.getInt("SAMPLE_RATE", 8000);
        channels = (short) settings.getInt("CHANNEL", 1);
        bitsPerSample = (short) settings.getInt("BIT_SAMPLES", 16);
        if (channels == 1) {
            encodingBits = AudioFormat.CHANNEL_IN_MONO;
        } else {
            encodingBits = AudioFormat.CHANNEL_IN_STEREO;
        }
    }

}
