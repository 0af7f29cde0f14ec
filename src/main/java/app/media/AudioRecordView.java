/*
 * Shows an audio panel with a waveform area, a range seek bar, a play button and a record button,
 * and drives playback and recording of the WAV file that belongs to the current NotePage. The
 * NoteView controller supplies that page through onNoteChanged, and every play, pause, stop and
 * record step is mirrored to the controller. Recording goes to a temp WAV in cacheDir.
 * saveRecording renames that file over the page's record, and appendTempToRecording appends its
 * audio to the record instead. cutAndLoad removes the seek bar's marked range from the file on a
 * worker thread, then re-reads the duration through seekHandler. MediaPlayer instances are
 * short-lived: each probe, stop or completion releases the player and sets the field to null, so
 * later calls create a new one.
 */
package app.media;

import app.download.DownloadResult.ResultCode;
import app.image.DeviceStorage;
import app.note.NotePage;
import app.note.RecordSettings;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.AppStorage;
import app.util.ScreenUtils;
import view.NoteView;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@SuppressLint("ViewConstructor")
public class AudioRecordView extends FrameLayout implements OnCompletionListener {

	/**
	 * recordState holds only REC_STOP or RECORDING, and playState holds only PLAY_STOP, PLAYING or
	 * PLAY_PAUSE, so the play and record states are tracked separately in two fields of this one
	 * type.
	 */
	public static enum RecordPlayState {
		REC_STOP,
		RECORDING,
		PLAY_STOP,
		PLAYING,
		PLAY_PAUSE
	}
	/**
	 * Of these values, this class only ever reports PLAYING to the state listener.
	 */
	public static enum PlayerState { STOP, PLAYING, PAUSE, REC }
	public static interface OnMediaCompleteListener { void onMediaComplete(); }
	public static interface OnMediaStateChangeListener { void onMediaStateChanged(PlayerState state); }
	public static interface OnRecordStopListener {
		void onRecordStopped();
		void onSaveFinished(ResultCode result);
	}
	public static interface OnUiListener { void onUiRequested(); }

	public Handler progressHandler;
	/**
	 * The audio format defaults to 8000 Hz, 8-bit mono until setRecordSettingData replaces it; the
	 * byte-rate, cut and append arithmetic all depend on these three values matching the file on
	 * disk.
	 */
	private int
	sampleRate = 8000,
	bitsPerSample = 8,
	channelCount = 1;
	private ProgressDialog progressDialog;
	private Button playButton, recordButton;
	private FrameLayout waveLayout;
	private RecordSettings recordSettings;
	private NoteView controller;
	private BoardGridView recorder;
	public Drawable backgroundDrawable;
	public RangeSeekBar seekBar;
	public StateListDrawable
	recordDrawable,
	playDrawable,
	playingDrawable,
	// fade with the seek bar; no button shows them
	pauseDrawable = new StateListDrawable(),
	stopDrawable = new StateListDrawable();
	public RecordPlayState
	recordState = RecordPlayState.REC_STOP,
	playState = RecordPlayState.PLAY_STOP;
	public MediaPlayer player;
	public File cacheDir;
	private File tempFile;

	/**
	 * All three are milliseconds in the audio. cutStart and cutEnd come from the range seek bar,
	 * and equal values mean that no cut range is marked.
	 */
	private long
	seekTime = 0,
	cutStart = 0,
	cutEnd = 0;
	private NotePage playFile;
	/**
	 * Set by the play button before startPlayer; it decides whether startPlayback also starts the
	 * progress polling loop.
	 */
	public boolean seeking = false;

	private OnMediaCompleteListener mediaCompleteListener;
	private OnMediaStateChangeListener mediaStateListener;
	private OnRecordStopListener recordStopListener;
	private OnUiListener uiListener;
	/**
	 * Only stopAndReset sets this. The controller's seek-complete callback then starts playback
	 * once and clears the flag, so other seek completions start nothing.
	 */
	private boolean seekCompleted = false;


	public AudioRecordView(Context context, NoteView controller) {
		super(context);
		this.cacheDir = AppStorage.getTempAudioDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		this.controller = controller;
		// The controller reports when its own seek has finished; playback is started from here
		// only after stopAndReset has armed seekCompleted.
		this.controller.setOnSeekToCompleteListener(new NoteView.SeekCompleteListener() {
			public void onSeekComplete() {
				if (AudioRecordView.this.seekCompleted) {
					AudioRecordView.this.startPlayback();
					AudioRecordView.this.seekCompleted = false;
				}
			}
		});
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(ResourceIdsSecondary.progressMessage));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);

		ScreenUtils screenUtils = null;
		int width3 = screenUtils.scaleWidthPx(794);
		int height3 = screenUtils.scaleWidthPx(185);
		int topMargin5 = screenUtils.scaleWidthPx(50);
		this.setLayoutParams(new LayoutParams(-1, -1));
		// A tap on the panel outside the controls closes it only while playback is stopped or
		// paused. A paused player is stopped first, then the panel is made invisible (4 is
		// View.INVISIBLE) and reset. uiListener is called without a null check, so it must be set
		// before the first tap.
		this.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RecordPlayState state = AudioRecordView.this.playState;
				if (state == RecordPlayState.PLAY_STOP || state == RecordPlayState.PLAY_PAUSE) {
					if (state == RecordPlayState.PLAY_PAUSE) {
						AudioRecordView.this.stopPlayback();
						AudioRecordView.this.updatePlayButton();
					}
					AudioRecordView.this.setVisibility(4);
					AudioRecordView.this.resetUi();
					AudioRecordView.this.uiListener.onUiRequested();
				}
			}
		});

		// All sizes below pass through scaleWidthPx, and gravity 51 is top|left, so children are
		// placed by absolute margins inside this inner frame.
		FrameLayout layout = new FrameLayout(context);
		this.addView(layout);
		LayoutParams param = new LayoutParams(width3, height3, 51);
		param.topMargin = topMargin5;
		layout.setLayoutParams(param);

		waveLayout = new FrameLayout(context);
		backgroundDrawable = getResources().getDrawable(ResourceIdsPrimary.waveBackground);
		backgroundDrawable.setAlpha(80);
		waveLayout.setBackgroundDrawable(backgroundDrawable);
		int width2 = screenUtils.scaleWidthPx(794);
		int height2 = screenUtils.scaleWidthPx(147);
		int topMargin4 = screenUtils.scaleWidthPx(50);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(width2, height2, 51);
		params2.topMargin = topMargin4;
		waveLayout.setLayoutParams(params2);
		layout.addView(waveLayout);

		this.seekBar = new RangeSeekBar(context, this);
		this.seekBar.setBackgroundColor(Color.TRANSPARENT);
		int width = screenUtils.scaleWidthPx(630);
		int height = screenUtils.scaleWidthPx(197);
		int leftMargin = screenUtils.scaleWidthPx(136);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, 51);
		params.leftMargin = leftMargin;
		seekBar.setLayoutParams(params);
		layout.addView(seekBar);
		// The listener only records the thumbs and seek point; nothing is cut or sought until
		// startPlayer, resumePlayback or cutAndLoad reads these fields.
		seekBar.setSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener() {
			public void onRangeChanged(int minThumb, int maxThumb, long newMin, long newMax, long seekTimeMs) {
				AudioRecordView.this.seekTime = seekTimeMs;
				AudioRecordView.this.cutStart = newMin;
				AudioRecordView.this.cutEnd = newMax;
			}
		});

		this.playButton = new Button(context);
		playDrawable = new StateListDrawable();
		playDrawable.setAlpha(80);
		playDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.playPressed));
		playDrawable.addState(new int[] { -android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.playNormal));
		this.playingDrawable = new StateListDrawable();
		playingDrawable.setAlpha(80);
		playingDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.playingPressed));
		playingDrawable.addState(new int[] { -android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.playingNormal));
		playButton.setBackgroundDrawable(playDrawable);
		int width9 = screenUtils.scaleWidthPx(30);
		int height9 = screenUtils.scaleWidthPx(30);
		int leftMargin9 = screenUtils.scaleWidthPx(46);
		int topMargin10 = screenUtils.scaleWidthPx(110);
		FrameLayout.LayoutParams params9 = new FrameLayout.LayoutParams(width9, height9, 51);
		params9.leftMargin = leftMargin9;
		params9.topMargin = topMargin10;
		playButton.setLayoutParams(params9);
		layout.addView(playButton);
		// Touches are ignored while a seek-bar thumb is being dragged. Auto-hide is held off
		// between ACTION_DOWN (0) and ACTION_UP (1), and returning true consumes every event, so
		// no click listener on the button fires.
		playButton.setOnTouchListener(new OnTouchListener() {
			private int lastAction;
			public boolean onTouch(View v, MotionEvent event) {
				if (!AudioRecordView.this.seekBar.isDragging()) {
					this.lastAction = event.getAction();
					if (lastAction == 0) {
						v.setPressed(true);
						AudioRecordView.this.seekBar.setAutoHideEnabled(false);
					} else if (lastAction == 1) {
						RecordPlayState playState = AudioRecordView.this.playState;
						// The release acts as a toggle, and only while not recording: stopped with
						// a non-empty file starts playback, playing pauses it, and paused resumes
						// it.
						if (playState == RecordPlayState.PLAY_STOP && AudioRecordView.this.recordState == RecordPlayState.REC_STOP) {
							if (AudioRecordView.this.hasRecording()) {
								AudioRecordView.this.seeking = true;
								AudioRecordView.this.startPlayer();
								AudioRecordView.this.updatePlayButton();
							}
						} else if (playState == RecordPlayState.PLAYING && AudioRecordView.this.recordState == RecordPlayState.REC_STOP) {
							AudioRecordView.this.pausePlayback();
							AudioRecordView.this.updatePlayButton();
						} else if (playState == RecordPlayState.PLAY_PAUSE && AudioRecordView.this.recordState == RecordPlayState.REC_STOP) {
							AudioRecordView.this.resumePlayback();
							AudioRecordView.this.updatePlayButton();
						}
						v.setPressed(false);
						AudioRecordView.this.seekBar.setAutoHideEnabled(true);
					}
				}
				return true;
			}
		});

		recordButton = new Button(context);
		recordDrawable = new StateListDrawable();
		recordDrawable.setAlpha(80);
		recordDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.recordPressed));
		recordDrawable.addState(new int[] { -android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.recordNormal));
		recordButton.setBackgroundDrawable(recordDrawable);
		int width10 = screenUtils.scaleWidthPx(30);
		int height10 = screenUtils.scaleWidthPx(30);
		int leftMargin10 = screenUtils.scaleWidthPx(103);
		int topMargin11 = screenUtils.scaleWidthPx(110);
		FrameLayout.LayoutParams params10 = new FrameLayout.LayoutParams(width10, height10, 51);
		params10.leftMargin = leftMargin10;
		params10.topMargin = topMargin11;
		recordButton.setLayoutParams(params10);
		layout.addView(recordButton);

		recordButton.setOnTouchListener(new OnTouchListener() {
			private int lastAction;
			public boolean onTouch(View v, MotionEvent event) {
				if (!AudioRecordView.this.seekBar.isDragging()) {
					this.lastAction = event.getAction();
					if (lastAction == 0) {
						v.setPressed(true);
						AudioRecordView.this.seekBar.setAutoHideEnabled(false);
					} else if (lastAction == 1) {
						// On release the only action here is stopping playback that is playing or
						// paused.
						RecordPlayState state = AudioRecordView.this.playState;
						if (state == RecordPlayState.PLAYING || state == RecordPlayState.PLAY_PAUSE) {
							AudioRecordView.this.stopPlayback();
							AudioRecordView.this.updatePlayButton();
						}
						v.setPressed(false);
						AudioRecordView.this.seekBar.setAutoHideEnabled(true);
					}
				}
				return true;
			}
		});

		// Consumes all touches on the waveform so they do not reach the panel's tap-to-close
		// listener, and keeps the seek bar visible while a finger is down.
		waveLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!AudioRecordView.this.seekBar.isDragging()) {
					int action = event.getAction();
					if (action == 0)
						AudioRecordView.this.seekBar.setAutoHideEnabled(false);
					else if (action == 1)
						AudioRecordView.this.seekBar.setAutoHideEnabled(true);
				}
				return true;
			}
		});

		controller.setPlayerCallback(new NoteView.PlayerCallback() {
			// Opens the new page's file only to learn its duration for the seek bar, then releases
			// the player. After a success the player field is null even if a player existed
			// before.
			public void onNoteChanged(NotePage note) {
				AudioRecordView.this.playFile = note;
				if (AudioRecordView.this.hasRecording()) {
					if (AudioRecordView.this.player == null)
						AudioRecordView.this.player = new MediaPlayer();
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(playFile.getRecordFile());
						FileDescriptor fd = fis.getFD();
						player.setDataSource(fd);
						player.prepare();
						long duration = player.getDuration();
						seekBar.setDuration(duration);
						player.release();
						player = null;
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
						AppStorage.closeQuietly(fis);
						if (player != null) {
							player.release();
							player = null;
						}
					}
				}
			}
			public void onPlaybackStarted() {}
			public void onPlaybackResumed() {}
			public void onPlaybackPaused() {}
			public void onPlaybackStopped() {}
			public void onPlaybackFinished() {}
		});
	}

	/**
	 * Polls the player every 30 ms while it is playing. Each tick posts the position under
	 * "CurrentPlayTime" to progressHandler and moves the seek bar. The loop ends by itself once
	 * isPlaying is false, and stopPlayback removes pending ticks.
	 */
	Handler playHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (player == null) return;
			try {
				if (!player.isPlaying())
					return;
				long total = player.getDuration();
				long pos = player.getCurrentPosition();
				if (progressHandler != null) {
					Message m = progressHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putLong("CurrentPlayTime", pos);
					m.setData(b);
					progressHandler.sendMessage(m);
				}
				// skip over the section marked for cutting
				if (pos >= cutStart && pos < cutEnd) {
					player.seekTo((int) cutEnd);
					seekBar.setPlaybackProgress(pos, total);
				} else {
					seekBar.setPlaybackProgress(pos, total);
				}
				playHandler.sendEmptyMessageDelayed(0, 30);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created on the constructing thread, so the duration probe and resetUi posted by cutAndLoad's
	 * worker run on that thread's looper instead of the worker.
	 */
	private Handler seekHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2000) {
				if (player == null)
					player = new MediaPlayer();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(playFile.getRecordFile());
					FileDescriptor fd = fis.getFD();
					player.setDataSource(fd);
					player.prepare();
					long duration = player.getDuration();
					seekBar.setDuration(duration);
					player.release();
					player = null;
					fis.close();
					resetUi();
				} catch (Exception e) {
					e.printStackTrace();
					AppStorage.closeQuietly(fis);
					if (player != null) {
						player.release();
						player = null;
					}
				}
			}
		}
	};

	// Removes the audio between startMs and endMs from the WAV file at fPath
	private void cutAudio(String fPath, long startMs, long endMs) {
		// The buffer holds one second of audio, because its size equals byteRate. For the defaults
		// that is 8000 * 8 * 1 / 8 = 8000 bytes.
		long
		byteRate = sampleRate * bitsPerSample * channelCount / 8,
		totalAudioLen = 0;
		File old = new File(fPath);
		File fMid = null;
		RandomAccessFile newFile = null;
		RandomAccessFile oldFile = null;
		FileChannel newChannel = null, oldChannel = null;
		try {
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			fMid = File.createTempFile("tmpCutFile", ".wav", cacheDir);
			oldFile = new RandomAccessFile(fPath, "rw");
			newFile = new RandomAccessFile(fMid, "rw");
			oldChannel = oldFile.getChannel();
			newChannel = newFile.getChannel();
			int mBufferSize = (int) byteRate;
			ByteBuffer mByteBuffer = ByteBuffer.allocate(mBufferSize);
			// Both channels skip the 44-byte header; the new header is written after the audio has
			// been copied and its length is known.
			oldChannel.position(44);
			newChannel.position(44);
			// Milliseconds become byte offsets: 1500 ms at 8000 bytes/s gives 12000. mBufferSize
			// equals byteRate, so both lines use the same rate.
			long startPos = Math.round(startMs / 1000.0 * mBufferSize);
			long endPos = Math.round(endMs / 1000.0 * byteRate);
			// both offsets fall on whole sample frames
			int blockAlign = channelCount * bitsPerSample / 8;
			// With 16-bit stereo at 44100 Hz the frame is 4 bytes; 3 ms gives round(529.2) = 529,
			// which is trimmed to 528 so the cut never splits a frame.
			startPos -= startPos % blockAlign;
			endPos -= endPos % blockAlign;
			// Copies the audio before the cut in chunks of at most one buffer, limiting the last
			// chunk to what remains, and stops early if the source ends first.
			if (startPos > 0) {
				do {
					((Buffer) mByteBuffer).limit(startPos > mBufferSize ? mBufferSize : (int) startPos);
					int readCount = oldChannel.read(mByteBuffer);
					if (readCount <= 0) break;
					((Buffer) mByteBuffer).flip();
					newChannel.write(mByteBuffer);
					((Buffer) mByteBuffer).clear();
					startPos -= readCount;
				} while (startPos > 0);
			}
			// Skips the cut range and copies everything from endPos to the end of the file.
			oldChannel.position(endPos + 44);
			while (oldChannel.read(mByteBuffer) > 0) {
				((Buffer) mByteBuffer).flip();
				newChannel.write(mByteBuffer);
				((Buffer) mByteBuffer).clear();
			}
			// The RIFF size passed is the data length + 36, which is the file size minus 8.
			totalAudioLen = newChannel.size() - 44;
			writeWavHeader(newChannel, totalAudioLen, totalAudioLen + 36, sampleRate, channelCount, byteRate);
			newChannel.close();
			oldChannel.close();
			newFile.close();
			oldFile.close();
			// copyFile writes its second argument into its first, so the cut temp file overwrites
			// the original record here.
			copyFile(old, fMid);
			fMid.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AppStorage.closeQuietly(newFile);
			AppStorage.closeQuietly(oldFile);
			if (fMid != null)
				fMid.delete();
		}
	}

	/**
	 * The player must be non-null and prepared. When seeking is false, the progress loop and seek
	 * bar updates do not run. The listener is called from the worker thread. The replay starts
	 * first, so an audio that completes at once (a seek to its end) also stops the replay.
	 */
	private void startPlayback() {
		if (seeking) {
			// The controller is told the range only when one is marked.
			if (cutStart != cutEnd)
				controller.setPlaybackRange(cutStart, cutEnd);
			new Thread(new Runnable() {
				public void run() {
					controller.togglePlayback();
					player.start();
					playHandler.sendEmptyMessageDelayed(0, 0);
					if (mediaStateListener != null)
						mediaStateListener.onMediaStateChanged(PlayerState.PLAYING);
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					controller.togglePlayback();
					player.start();
					if (mediaStateListener != null)
						mediaStateListener.onMediaStateChanged(PlayerState.PLAYING);
				}
			}).start();
		}
	}

	/**
	 * Loads the record to read its duration and passes that to controller.seekPlayback; a false
	 * return yields NOT_ENOUGH_SPACE_CTRL_DONE. A missing file or I/O error yields
	 * NOT_ENOUGH_SPACE and a redraw. The player is released and nulled on every path, so the
	 * method can run again from a fresh state.
	 */
	private ResultCode prepareAndCheckSpace() {
		ResultCode r = ResultCode.OK;
		if (player == null)
			player = new MediaPlayer();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(playFile.getRecordFile());
			FileDescriptor fd = fis.getFD();
			player.setDataSource(fd);
			player.prepare();
			long duration = player.getDuration();
			if (!controller.seekPlayback(duration))
				r = ResultCode.NOT_ENOUGH_SPACE_CTRL_DONE;
			fis.close();
			seekBar.setDuration(duration);
		} catch (FileNotFoundException e) {
			r = ResultCode.NOT_ENOUGH_SPACE;
			controller.redraw();
		} catch (IOException e) {
			AppStorage.closeQuietly(fis);
			controller.redraw();
			r = ResultCode.NOT_ENOUGH_SPACE;
		}
		player.release();
		player = null;
		return r;
	}

	/**
	 * Copies file2's bytes into file1, the reverse of the parameter order a reader may expect. It
	 * returns file1, or null when either file cannot be opened. Other I/O errors propagate to the
	 * caller.
	 */
	public static File copyFile(File file1, File file2) throws IOException {
		FileInputStream src = null;
		FileOutputStream dest = null;
		try {
			src = new FileInputStream(file2);
			dest = new FileOutputStream(file1);
			FileChannel inChannel = src.getChannel();
			FileChannel outChannel = dest.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			outChannel.close();
			inChannel.close();
			dest.close();
			src.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			file1 = null;
		} finally {
			AppStorage.closeQuietly(src);
			AppStorage.closeQuietly(dest);
		}
		return file1;
	}

	public void deleteTempFile() {
		// Deletes the temp directory itself. File.delete fails on a non-empty directory, so
		// leftover temp files keep it in place.
		cacheDir.delete();
	}

	/**
	 * Requires a live player; the controller is paused after the player.
	 */
	public void pausePlayback() {
		playState = RecordPlayState.PLAY_PAUSE;
		player.pause();
		controller.pausePlayback();
	}

	/**
	 * Starts the player and controller off the calling thread and restarts the progress loop,
	 * re-sending the cut range first when one is marked.
	 */
	public void resumePlayback() {
		playState = RecordPlayState.PLAYING;
		if (cutStart != cutEnd)
			controller.setPlaybackRange(cutStart, cutEnd);
		new Thread(new Runnable() {
			public void run() {
				player.start();
				controller.togglePlayback();
				playHandler.sendEmptyMessageDelayed(0, 0);
			}
		}).start();
	}

	public boolean hasRecording() {
		// Needs playFile to have been set by onNoteChanged. A missing file also reads as length 0,
		// so it counts as no recording.
		return playFile.getRecordFile().length() != 0;
	}

	/**
	 * Returns the seek-bar thumbs to their start, keeps them in bounds, and rewinds the
	 * controller.
	 */
	public void resetUi() {
		seekBar.resetPositions();
		seekBar.clampThumbs();
		controller.rewindPlayback();
	}

	public void startPlayer() {
		// playState becomes PLAYING before preparation, and is set back to PLAY_STOP if opening or
		// preparing fails.
		playState = RecordPlayState.PLAYING;
		if (player == null)
			player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer arg0) {
					// With a seek point set, the player seeks and the controller is positioned on
					// its own timeline, which has the cut removed. With cut 2000–5000, a seek to
					// 7000 maps to 4000, and any seek inside the cut maps to 2000. This branch
					// does not call startPlayback itself.
					if (seekTime > 0) {
						player.seekTo((int) seekTime);
						if (seekTime >= cutStart && seekTime <= cutEnd)
							controller.startPlaybackAt((int) cutStart);
						else if (seekTime > cutEnd)
							controller.startPlaybackAt((int) (seekTime - (cutEnd - cutStart)));
						else
							controller.startPlaybackAt((int) seekTime);
					} else {
						startPlayback();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(playFile.getRecordFile());
			FileDescriptor fd = fis.getFD();
			player.setDataSource(fd);
			// prepare is synchronous, so the prepared listener set above has already run when this
			// returns.
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			AppStorage.closeQuietly(fis);
			playState = RecordPlayState.PLAY_STOP;
			player.release();
			player = null;
			return;
		}
		try {
			fis.close();
			playFile.loadRecords();
		} catch (Exception e) {}
	}

	/**
	 * Records into a fresh temp WAV that saveRecording later moves over the page's record. The
	 * controller is told (true) before the recorder starts. Any failure resets recordState and
	 * releases a half-started recorder. A failed prepare or an I/O error returns NOT_ENOUGH_SPACE,
	 * and an illegal state returns ILLEGAL_STATE.
	 */
	public ResultCode startRecording() {
		recordState = RecordPlayState.RECORDING;
		try {
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			tempFile = File.createTempFile("tmpCutFile", ".wav", cacheDir);
			// recordSettings comes from setRecordSettingData, so that must be called before
			// recording.
			recorder = BoardGridView.create(Boolean.valueOf(false), recordSettings);
			recorder.setOutputPath(tempFile.getAbsolutePath());
			recorder.setResultListener(new BoardGridView.ItemType() {
				// Any result from the recorder, whatever its code, is passed on only as
				// onRecordStopped, and recordStopListener is called without a null check.
				public void onResult(ResultCode result) {
					recordStopListener.onRecordStopped();
				}
			});
			if (recorder.prepare()) {
				this.controller.startRecording(true);
				recorder.start();
				return ResultCode.OK;
			}
			recordState = RecordPlayState.REC_STOP;
			if (recorder != null) {
				if (recorder.getState() != BoardGridView.RecorderState.STOPPED)
					recorder.stop();
				recorder.release();
				recorder = null;
			}
			return ResultCode.NOT_ENOUGH_SPACE;
		} catch (IllegalStateException e) {
			recordState = RecordPlayState.REC_STOP;
			if (recorder != null) {
				if (recorder.getState() != BoardGridView.RecorderState.STOPPED)
					recorder.stop();
				recorder.release();
				recorder = null;
			}
			return ResultCode.ILLEGAL_STATE;
		} catch (IOException e) {
			recordState = RecordPlayState.REC_STOP;
			if (recorder != null) {
				if (recorder.getState() != BoardGridView.RecorderState.STOPPED)
					recorder.stop();
				recorder.release();
				recorder = null;
			}
			return ResultCode.NOT_ENOUGH_SPACE;
		}
	}

	/**
	 * Same as startRecording, but the temp file is later appended to the existing record. The
	 * recorder starts before the controller is told (false).
	 */
	public ResultCode startAppendRecording() {
		recordState = RecordPlayState.RECORDING;
		try {
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			tempFile = File.createTempFile("tmpCutFile", ".wav", cacheDir);
			recorder = BoardGridView.create(Boolean.valueOf(false), recordSettings);
			recorder.setOutputPath(tempFile.getPath());
			recorder.setResultListener(new BoardGridView.ItemType() {
				public void onResult(ResultCode result) {
					recordStopListener.onRecordStopped();
				}
			});
			if (recorder.prepare()) {
				recorder.start();
				this.controller.startRecording(false);
				return ResultCode.OK;
			}
			recordState = RecordPlayState.REC_STOP;
			if (recorder != null) {
				if (recorder.getState() != BoardGridView.RecorderState.STOPPED)
					recorder.stop();
				recorder.release();
				recorder = null;
			}
			return ResultCode.NOT_ENOUGH_SPACE;
		} catch (IllegalStateException e) {
			recordState = RecordPlayState.REC_STOP;
			if (recorder != null) {
				if (recorder.getState() != BoardGridView.RecorderState.STOPPED)
					recorder.stop();
				recorder.release();
				recorder = null;
			}
			return ResultCode.ILLEGAL_STATE;
		} catch (IOException e) {
			recordState = RecordPlayState.REC_STOP;
			if (recorder != null) {
				if (recorder.getState() != BoardGridView.RecorderState.STOPPED)
					recorder.stop();
				recorder.release();
				recorder = null;
			}
			return ResultCode.NOT_ENOUGH_SPACE;
		}
	}

	/**
	 * Expects a live player. The player is released and nulled even when stopping the controller
	 * is interrupted, and seekTime is cleared so the next play starts from the beginning.
	 */
	public void stopPlayback() {
		playHandler.removeMessages(0);
		playState = RecordPlayState.PLAY_STOP;
		seekTime = 0;
		try {
			player.stop();
			controller.stopPlayback();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			player.release();
			player = null;
		}
	}

	/**
	 * Like stopPlayback, but it accepts a null player and uses the controller's thread stop. It
	 * also arms seekCompleted, so the controller's next seek completion starts playback again.
	 */
	public void stopAndReset() {
		playHandler.removeMessages(0);
		seekCompleted = true;
		playState = RecordPlayState.PLAY_STOP;
		seekTime = 0;
		if (player != null) {
			try {
				player.stop();
				controller.stopPlaybackThread();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				player.release();
				player = null;
			}
		}
	}

	public void saveRecording() {
		recordState = RecordPlayState.REC_STOP;
		// The state is read before stop, because stopping and releasing would otherwise hide an
		// ERROR state.
		BoardGridView.RecorderState recState = recorder.getState();
		try {
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			recorder.release();
			recorder = null;
		}
		if (recState != BoardGridView.RecorderState.ERROR) {
			progressDialog.show();
			// The new take replaces the record by delete-then-rename. The duration probe then runs
			// on a worker thread behind the progress dialog, and the result is reported only if
			// the dialog was still showing.
			File existing = playFile.getRecordFile();
			existing.delete();
			tempFile.renameTo(existing);
			new Thread(new Runnable() {
				public void run() {
					ResultCode r = prepareAndCheckSpace();
					if (progressDialog.isShowing() && progressDialog != null) {
						progressDialog.dismiss();
						if (recordStopListener != null)
							recordStopListener.onSaveFinished(r);
					}
					// After a successful rename, nothing remains at tempFile's path, so this
					// delete only matters when the rename failed.
					tempFile.delete();
				}
			}).start();
		} else {
			// A recorder that ended in ERROR leaves the old record untouched; the controller gets
			// the failure value and a redraw, and the take is discarded.
			controller.seekPlayback(-999);
			controller.redraw();
			tempFile.delete();
		}
	}

	public void appendTempToRecording() {
		recordState = RecordPlayState.REC_STOP;
		BoardGridView.RecorderState recState = recorder.getState();
		try {
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			recorder.release();
			recorder = null;
		}
		if (recState != BoardGridView.RecorderState.ERROR) {
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					// Appends on a worker thread. Only on OK is the temp file removed and the new
					// duration probed; otherwise the controller gets the same failure handling as
					// an ERROR recording.
					ResultCode r = appendFiles(playFile.getRecordFile().getPath(), tempFile.getPath());
					if (r == ResultCode.OK) {
						tempFile.delete();
						r = prepareAndCheckSpace();
					} else {
						controller.seekPlayback(-999);
						controller.redraw();
					}
					if (progressDialog.isShowing() && progressDialog != null) {
						progressDialog.dismiss();
						if (recordStopListener != null)
							recordStopListener.onSaveFinished(r);
					}
					tempFile.delete();
				}
			}).start();
		} else {
			controller.seekPlayback(-999);
			controller.redraw();
			tempFile.delete();
		}
	}

	public void updatePlayButton() {
		// The play image is shown for both stopped and paused states; only a stop also clears the
		// progress and the seek point.
		if (this.playState == RecordPlayState.PLAY_STOP) {
			playButton.setBackgroundDrawable(playDrawable);
			seekBar.setPlaybackProgress(0, 0);
			seekTime = 0;
		} else if (this.playState == RecordPlayState.PLAY_PAUSE) {
			playButton.setBackgroundDrawable(playDrawable);
		} else if (this.playState == RecordPlayState.PLAYING) {
			playButton.setBackgroundDrawable(playingDrawable);
		}
	}

	public long getCurrentPlayTime() {
		if (player != null)
			return player.getCurrentPosition();
		return 0;
	}

	/**
	 * Runs on the player's completion and does the same teardown as stopPlayback. It also
	 * refreshes the button before notifying mediaCompleteListener.
	 */
	public void onCompletion(MediaPlayer arg0) {
		playState = RecordPlayState.PLAY_STOP;
		seekTime = 0;
		try {
			player.stop();
			controller.stopPlayback();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			player.release();
			player = null;
			updatePlayButton();
		}
		if (mediaCompleteListener != null)
			mediaCompleteListener.onMediaComplete();
	}

	public void setOnMediaCompleteListener(OnMediaCompleteListener listener) {
		mediaCompleteListener = listener;
	}

	public void setOnMediaStateChangeListener(OnMediaStateChangeListener listener) {
		mediaStateListener = listener;
	}

	public void setOnRecStoppedListener(OnRecordStopListener listener) {
		recordStopListener = listener;
	}

	public void setOnUiListener(OnUiListener listener) {
		uiListener = listener;
	}

	public void setProgressChangedHandler(Handler handler) {
		progressHandler = handler;
	}

	public void setRecordSettingData(RecordSettings settings) {
		// Copies the format into fields so cutAudio, appendFiles and writeWavHeader use the rate,
		// bit depth and channel count of the recording.
		recordSettings = settings;
		sampleRate = settings.getSampleRate();
		bitsPerSample = recordSettings.getBitsPerSample();
		channelCount = recordSettings.getChannels();
	}

	public void setSeekToTime(long time) {
		seekTime = time;
	}

	// Writes the 44-byte RIFF/WAVE PCM header at the start of the channel
	public void writeWavHeader(FileChannel fc, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
		// All multi-byte fields are little-endian. For example, a 44100 Hz rate (0xAC44) is stored
		// as 0x44, 0xAC, 0, 0.
		byte[] header = new byte[44];
		header[0] = 82;
		header[1] = 73;
		header[2] = 70;
		header[3] = 70;
		// Bytes 4–7 take totalDataLen, which callers pass as file size minus 8.
		header[4] = (byte) (totalDataLen & 255);
		header[5] = (byte) (totalDataLen >> 8 & 255);
		header[6] = (byte) (totalDataLen >> 16 & 255);
		header[7] = (byte) (totalDataLen >> 24 & 255);
		header[8] = 87;
		header[9] = 65;
		header[10] = 86;
		header[11] = 69;
		header[12] = 102;
		header[13] = 109;
		header[14] = 116;
		header[15] = 32;
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1;
		header[21] = 0;
		// The channel count is stored in a single byte, so values above 255 do not fit.
		header[22] = (byte) channels;
		header[23] = 0;
		header[24] = (byte) (longSampleRate & 255);
		header[25] = (byte) (longSampleRate >> 8 & 255);
		header[26] = (byte) (longSampleRate >> 16 & 255);
		header[27] = (byte) (longSampleRate >> 24 & 255);
		header[28] = (byte) (byteRate & 255);
		header[29] = (byte) (byteRate >> 8 & 255);
		header[30] = (byte) (byteRate >> 16 & 255);
		header[31] = (byte) (byteRate >> 24 & 255);
		// Block align and bits per sample are taken from the fields, not from the parameters, so
		// the fields must match the channels argument.
		header[32] = (byte) (channelCount * bitsPerSample / 8);
		header[33] = 0;
		header[34] = (byte) bitsPerSample;
		header[35] = 0;
		header[36] = 100;
		header[37] = 97;
		header[38] = 116;
		header[39] = 97;
		header[40] = (byte) (totalAudioLen & 255);
		header[41] = (byte) (totalAudioLen >> 8 & 255);
		header[42] = (byte) (totalAudioLen >> 16 & 255);
		header[43] = (byte) (totalAudioLen >> 24 & 255);
		// Overwrites the first 44 bytes in place; the caller's audio after them is left alone.
		fc.position(0);
		fc.write(java.nio.ByteBuffer.wrap(header));
	}

	// Appends the audio data of src to the WAV file target and rewrites its header
	public ResultCode appendFiles(String target, String src) {
		// Both values equal the byte rate, so each read moves one second of audio.
		long
		mBufferSize = sampleRate * channelCount * bitsPerSample / 8,
		byteRate = sampleRate * bitsPerSample * channelCount / 8;
		File mSrcFile = new File(target);
		File mMixFile = new File(src);
		// The append is attempted only when free space covers both files' full lengths, which is
		// more than the append strictly needs.
		long expLen = mSrcFile.length() + mMixFile.length();
		if (DeviceStorage.getFreeSpace() >= expLen) {
			RandomAccessFile srcFile = null, mixFile = null;
			try {
				srcFile = new RandomAccessFile(target, "rw");
				mixFile = new RandomAccessFile(src, "rw");
				FileChannel srcChannel = srcFile.getChannel();
				FileChannel mixChannel = mixFile.getChannel();
				ByteBuffer mByteBuffer = ByteBuffer.allocate((int) mBufferSize);
				// Writing starts at the end of target, and src's own 44-byte header is skipped so
				// only its samples are appended.
				srcChannel.position(srcChannel.size());
				mixChannel.position(44);
				for (int i = mixChannel.read(mByteBuffer); i > 0; i = mixChannel.read(mByteBuffer)) {
					((Buffer) mByteBuffer).flip();
					srcChannel.write(mByteBuffer);
					((Buffer) mByteBuffer).clear();
				}
				// Example: an 8044-byte target plus a 4044-byte source gives 12044 bytes, a data
				// length of 12000 and a RIFF size of 12036.
				long finalSize = srcChannel.size();
				writeWavHeader(srcChannel, finalSize - 44, finalSize - 8, sampleRate, channelCount, byteRate);
				mixChannel.close();
				srcChannel.close();
				mixFile.close();
				srcFile.close();
				return ResultCode.OK;
			} catch (FileNotFoundException e) {
				return ResultCode.FILE_NOT_FOUND;
			} catch (IOException e) {
				return ResultCode.NOT_ENOUGH_SPACE;
			} finally {
				AppStorage.closeQuietly(srcFile);
				AppStorage.closeQuietly(mixFile);
			}
		}
		return ResultCode.NOT_ENOUGH_SPACE;
	}

	/**
	 * Stops the player and the recorder, if any, and frees them.
	 */
	public void release() {
		// Pending progress ticks are removed first so none runs against a released player.
		playHandler.removeMessages(0);
		if (player != null) {
			player.release();
			player = null;
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public void dismissProgress() {
		progressDialog.dismiss();
	}

	/**
	 * The cut runs off the calling thread behind the progress dialog. The controller gets the
	 * range and finishes playback before the file changes, and the duration reload is handed to
	 * seekHandler's thread through message 2000.
	 */
	public void cutAndLoad() {
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				controller.setPlaybackRange(cutStart, cutEnd);
				controller.finishPlayback();
				cutAudio(playFile.getRecordFile().getPath(), cutStart, cutEnd);
				seekHandler.sendEmptyMessage(2000);
				if (progressDialog.isShowing() && progressDialog != null)
					progressDialog.dismiss();
			}
		}).start();
	}
}
