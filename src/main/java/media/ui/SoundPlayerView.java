/*
 * Plays one audio URL at a time through a lazily created MediaPlayer and shows playback controls
 * over a dimmed full-size overlay. play resets or creates the player, starts asynchronous
 * preparation and registers callbacks. Once preparation finishes, playback starts, the prepared
 * flag is set, the controller is bound to playerControl and the overlay turns transparent.
 * playerControl forwards the controller's commands to the current player, and listener callbacks
 * report completion and errors. release tears the player down, so the next play builds a fresh
 * one.
 */
package media.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;

import app.util.ScreenUtils;

import java.io.IOException;

public class SoundPlayerView extends FrameLayout {

    private Context context;
    private MediaPlayer player;
    private SoundPlayerListener listener;
    /**
     * Set only by the prepared callback and cleared at the start of each play; it gates isPlaying,
     * completion handling and isReady.
     */
    private boolean prepared = false;
    private SoundMediaController controller;


    /**
     * Adapter the controller drives; it reads the player field on every call rather than holding
     * its own reference.
     */
    private MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return true;
        }

        public boolean canSeekForward() {
            return true;
        }

        public int getAudioSessionId() {
            return 0;
        }

        public int getBufferPercentage() {
            return 0;
        }

        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        public int getDuration() {
            return player.getDuration();
        }

        public boolean isPlaying() {

            if (prepared) {
                return player.isPlaying();

            } else {
                return false;
            }
        }

        public void pause() {
            player.pause();
        }

        public void seekTo(int pos) {
            player.seekTo(pos);
        }

        public void start() {
            player.start();
        }
    };


    public SoundPlayerView(Context context) {

        super(context);

        this.context = context;
        this.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.setBackgroundColor(Color.argb(100, 0, 0, 0));

        controller = new SoundMediaController(context);
        controller.setAnchorView(this);
    }
    
    public static interface SoundPlayerListener {
        
        void onSoundCompleted();

        void onSoundError();
    }

    
    public boolean isReady() {

        if (player == null) {
            return false;
        }

        if (!prepared) {
            return false;
        }

        return true;
    }
    

    public boolean play(String url) {

        prepared = false;
        this.setBackgroundColor(Color.argb(100, 0, 0, 0));

        if (player == null) {
            player = new MediaPlayer();

        } else {
            // A reused player is stopped if it is playing and then reset to the idle state, the
            // only state in which setDataSource is accepted.
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();  //Stop the last play
        }

        try {
            url = ((ScreenUtils) null).resolveUrl(url);

            // A URL that resolves to null or empty makes play return false before any data source
            // is set.
            if (url == null || url.isEmpty()) {
                return false;
            }

            player.setDataSource(url);
            // prepareAsync returns at once; the prepared listener below is notified when
            // preparation finishes.
            player.prepareAsync();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    prepared = true;
                    controller.setMediaPlayer(playerControl);
                    controller.setEnabled(true);
                    // Shows the controls for 1000 ms; after that, the overridden hide only dims
                    // them.
                    controller.show(1000);
                    SoundPlayerView.this.setBackgroundColor(Color.TRANSPARENT);
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer p) {
                    // Without a listener, the track rewinds to the start and the controls reappear
                    // so it can be replayed.
                    if (prepared) {
                        if (listener != null) {
                            listener.onSoundCompleted();
                        } else {
                            player.seekTo(0);
                            controller.show(1000);
                        }
                    }
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer p, int what, int extra) {
                    if (listener != null) {
                        listener.onSoundError();
                    }
                    // Returning false makes MediaPlayer call the completion listener next, which
                    // does nothing when preparation never finished.
                    return false;
                }
            });

            // true only means preparation started; success or failure arrives later through the
            // callbacks.
            return true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void release() {

        if (controller != null) {
            controller.hideController();
        }

        if (player != null) {
            try {
                // stop throws IllegalStateException in states where stopping is not allowed, such
                // as before preparation, so it is caught and teardown continues.
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.reset();
            player.release();
            player = null;
        }
    }

    public void setOnSoundPlayerActionListener(SoundPlayerListener listener) {
        this.listener = listener;
    }


    private class SoundMediaController extends MediaController {

        private SoundMediaController(Context context) {
            super(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault));
        }

        // keep the controller on screen, only dimmed
        public void hide() {
            // MediaController calls hide when its show timeout expires, so after show(1000) the
            // controls fade to 40% alpha rather than disappearing.
            this.setAlpha(0.4f);
        }

        public void show() {
            this.setAlpha(1.0f);
            super.show();
        }

        public void show(int timeout) {
            this.setAlpha(1.0f);
            super.show(timeout);
        }

        /**
         * Removes the controls for real, bypassing the dimming override; release uses it.
         */
        public void hideController() {
            super.hide();
        }

        @SuppressWarnings("deprecation")
        public boolean dispatchKeyEvent(KeyEvent event) {

            // Consumes both the down and the up of the back key so that MediaController's own
            // handling never runs, and forwards the up to the host; context must therefore be an
            // Activity.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    ((Activity) context).onBackPressed();
                }

                return true;
            }

            return super.dispatchKeyEvent(event);
        }
    }
}
