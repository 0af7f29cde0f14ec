/*
 * Plays a video URL in a VideoView with a MediaController, inside a black full-size frame. A black
 * cover layer hides the area until the video is prepared. play resolves the URL, registers
 * callbacks, starts playback and attaches the VideoView beneath the cover if it is not already a
 * child, and the prepared callback then hides the cover. stop halts playback, shows the cover
 * again and detaches the VideoView, so a later play attaches it again.
 */
package media.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import app.util.ScreenUtils;

public class VideoPlayerView extends FrameLayout {

    private Context context;
    private VideoView videoView;
    private boolean prepared = false;
    private VideoPlayerListener listener;
    private FrameLayout cover;

    public VideoPlayerView(Context context) {

        super(context);

        this.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        this.setBackgroundColor(0xFF000000);
        this.context = context;

        videoView = new VideoView(context);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        VideoMediaController vmc = new VideoMediaController(context);
        vmc.setAnchorView(videoView);
        videoView.setMediaController(vmc);
        videoView.setZOrderOnTop(true);
        videoView.setZOrderMediaOverlay(true);

        cover = new FrameLayout(context);
        cover.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        cover.setBackgroundColor(0xFF000000);

        // Only the cover is attached here; the VideoView joins the layout in play.
        this.addView(cover);
    }
    
    public static interface VideoPlayerListener {
        
        void onVideoCompleted();

        void onVideoError();
    }


    /**
     * videoView is assigned in the constructor, so this comes down to whether the current video
     * has been prepared.
     */
    public boolean isReady() {

        if (videoView == null) {
            return false;
        }

        if (!prepared) {
            return false;
        }

        return true;
    }
    
    public boolean play(String url){
        
        prepared = false;
        // Stops any earlier playback, after clearing prepared, before the new URL is loaded.
        videoView.stopPlayback();
        url = ((ScreenUtils) null).resolveUrl(url);

        if (url != null && !url.isEmpty()) {

            videoView.setVideoURI(Uri.parse(url));
            videoView.requestFocus();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer p) {
                    prepared = true;
                    cover.setVisibility(INVISIBLE);
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer p) {
                    if (prepared) {
                        if (listener != null) {
                            listener.onVideoCompleted();
                        }
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer p, int what, int extra) {
                    if (listener != null) {
                        listener.onVideoError();
                    }

                    // Returning true marks the error as handled, so VideoView neither calls the
                    // completion listener nor shows its own error dialog.
                    return true;
                }
            });

            // Called before preparation finishes; VideoView remembers the request and starts
            // playing once the video is prepared.
            videoView.start();

            // Attaches the VideoView only when it is not already a child, then raises the cover
            // above it so the video stays hidden until onPrepared.
            if (videoView.getParent() != this) {
                this.addView(videoView);
                cover.bringToFront();
            }

        } else {
            return false;
        }

        return true;
    }

    public void stop() {

        videoView.stopPlayback();
        cover.setVisibility(View.VISIBLE);

        if (videoView.getParent() == this) {
            this.removeView(videoView);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touch events whose source equals 16386 are left unhandled here; all others go to
        // FrameLayout's handling.
        if (event.getSource() == 16386) {
            return false;
        }

        return super.onTouchEvent(event);
    }

    public void setOnMoviePlayerActionListener(VideoPlayerListener listener) {
        this.listener = listener;
    }


    private class VideoMediaController extends MediaController {

        private VideoMediaController(Context c) {
            super(new ContextThemeWrapper(c, android.R.style.Theme_DeviceDefault));
        }
    }
}
