package app.media;

import app.download.DownloadResult.ResultCode;
import app.note.RecordSettings;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The WAV recorder of AudioRecordView: reads PCM from the microphone through AudioRecord on its
 * own thread and writes it after a 44-byte RIFF/WAVE header, whose sizes are filled in on stop.
 */
public class BoardGridView {

	public static enum RecorderState { INITIALIZING, READY, RECORDING, STOPPED, ERROR }

	/**
	 * Hears the result when recording ends on its own, for example when the disk is full.
	 */
	public static interface ItemType { void onResult(ResultCode result); }

	private final RecordSettings settings;
	private String outputPath;
	private AudioRecord audioRecord;
	private RandomAccessFile file;
	private Thread readThread;
	private volatile boolean reading;
	private volatile RecorderState state = RecorderState.INITIALIZING;
	private ItemType resultListener;
	private int bufferSize;

	private BoardGridView(RecordSettings settings) {
		this.settings = settings;
	}

	/**
	 * Only uncompressed PCM is written, whatever compressed says.
	 */
	public static BoardGridView create(Boolean compressed, RecordSettings settings) {
		return new BoardGridView(settings);
	}

	public void setOutputPath(String path) {
		outputPath = path;
	}

	public void setResultListener(ItemType listener) {
		resultListener = listener;
	}

	public RecorderState getState() {
		return state;
	}

	/**
	 * Opens the microphone and the output file with an empty header. Returns false when the file
	 * can't be written; throws IllegalStateException when the microphone can't be opened.
	 */
	public boolean prepare() {
		int encoding = settings.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int channelMask = settings.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		bufferSize = Math.max(AudioRecord.getMinBufferSize(settings.getSampleRate(), channelMask, encoding), getBlockAlign() * 1024);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, settings.getSampleRate(), channelMask, encoding, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			state = RecorderState.ERROR;
			throw new IllegalStateException("microphone not available");
		}
		try {
			file = new RandomAccessFile(outputPath, "rw");
			file.setLength(0);
			writeHeader(0);
		} catch (IOException e) {
			state = RecorderState.ERROR;
			return false;
		}
		state = RecorderState.READY;
		return true;
	}

	public void start() {
		if (state != RecorderState.READY)
			throw new IllegalStateException("recorder not prepared");
		audioRecord.startRecording();
		state = RecorderState.RECORDING;
		reading = true;
		readThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				while (reading) {
					int count = audioRecord.read(buffer, 0, buffer.length);
					if (count < 0) {
						// a read ended by stop() is no failure
						if (reading)
							fail(ResultCode.ILLEGAL_STATE);
						return;
					}
					try {
						file.write(buffer, 0, count);
					} catch (IOException e) {
						fail(ResultCode.NOT_ENOUGH_SPACE);
						return;
					}
				}
			}
		});
		readThread.start();
	}

	private void fail(ResultCode result) {
		reading = false;
		state = RecorderState.ERROR;
		if (resultListener != null)
			resultListener.onResult(result);
	}

	/**
	 * Ends reading and fills in the header's sizes, the data cut to whole sample frames.
	 */
	public void stop() {
		reading = false;
		if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			audioRecord.stop();
		if (readThread != null) {
			try {
				readThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			readThread = null;
		}
		if (file != null) {
			try {
				long dataLen = file.length() - 44;
				dataLen -= dataLen % getBlockAlign();
				file.setLength(44 + dataLen);
				writeHeader(dataLen);
				file.close();
			} catch (IOException e) {
				state = RecorderState.ERROR;
			}
			file = null;
		}
		if (state != RecorderState.ERROR)
			state = RecorderState.STOPPED;
	}

	public void release() {
		if (file != null)
			stop();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private int getBlockAlign() {
		return settings.getChannels() * settings.getBitsPerSample() / 8;
	}

	private void writeHeader(long dataLen) throws IOException {
		int blockAlign = getBlockAlign();
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put(new byte[] {'R', 'I', 'F', 'F'}).putInt((int) (dataLen + 36));
		header.put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
		header.putShort((short) 1).putShort(settings.getChannels());
		header.putInt(settings.getSampleRate()).putInt(settings.getSampleRate() * blockAlign);
		header.putShort((short) blockAlign).putShort(settings.getBitsPerSample());
		header.put(new byte[] {'d', 'a', 't', 'a'}).putInt((int) dataLen);
		file.seek(0);
		file.write(header.array());
		file.seek(file.length());
	}
}
