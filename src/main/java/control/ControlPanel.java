/*
 * The panel keeps two flags in step with the user's input. playing decides the play button's
 * label; clicks, the end of a drag, reset and refresh change it, but nothing the player reports
 * does. tracking is set for the length of a drag, so that setProgress calls made during it leave
 * the thumb and the time label alone. Every action goes out through send, and nothing is sent
 * before a listener is set.
 */
package control;

import app.util.ScreenUtils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

/**
 * The lecture player's transport bar at the bottom of the screen: home, rewind, play/pause,
 * fast-forward and stop buttons, and a seek bar over the whole lecture whose drag sends
 * SKIP_START when it begins and SKIP_END with the chosen time in ms when it ends.
 */
public class ControlPanel extends LinearLayout {

    public static enum PlayerAction { SKIP_START, SKIP_END, HOME, REW, PLAY, PAUSE, FF, STOP }

    public static interface OnPlayerActionChangedListener {
        void onPlayerActionChanged(PlayerAction action, Object value);
    }

    /**
     * Also the seek bar's maximum after an int cast, so seek bar progress counts milliseconds: a
     * 90-minute lecture gives 5,400,000.
     */
    private final long totalDuration;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final Button playButton;
    /**
     * One builder and one formatter are passed to ScreenUtils.formatDuration on every showTime
     * call, for both the elapsed time and the total.
     */
    private final StringBuilder timeBuilder = new StringBuilder();
    private final Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    private OnPlayerActionChangedListener listener;
    /**
     * What the play button shows, not what the player is doing: it is only changed by the panel's
     * own clicks and methods.
     */
    private boolean playing = false;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; setProgress checks it.
     */
    private boolean tracking = false;

    public ControlPanel(Context context, long totalDuration) {
        super(context);
        this.totalDuration = totalDuration;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout seekRow = new LinearLayout(context);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        seekBar.setMax((int) totalDuration);
        // A width of 0 with weight 1 gives the seek bar whatever width the time text leaves.
        seekRow.addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        seekRow.addView(timeText);
        addView(seekRow);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
                send(PlayerAction.SKIP_START, null);
            }

            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                // The listener is expected to resume playback after the skip, so the button turns
                // to Pause before SKIP_END is sent.
                playing = true;
                showState();
                // The value is a Long holding the chosen position in ms.
                send(PlayerAction.SKIP_END, Long.valueOf(bar.getProgress()));
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // setProgress shows its own position
                if (fromUser) {
                    showTime(progress);
                }
            }
        });

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.CENTER);
        addButton(buttonRow, "Home", PlayerAction.HOME);
        addButton(buttonRow, "-60s", PlayerAction.REW);
        // The null action makes this button the play/pause toggle; its label is filled in by
        // showState.
        playButton = addButton(buttonRow, "", null);
        addButton(buttonRow, "+60s", PlayerAction.FF);
        addButton(buttonRow, "Stop", PlayerAction.STOP);
        addView(buttonRow);
        // Must run after playButton is assigned, because showState dereferences it; the panel
        // starts as Play at position 0.
        showState();
        showTime(0);
    }

    /**
     * A button with no action is the play/pause toggle.
     */
    private Button addButton(LinearLayout row, String label, final PlayerAction action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (action != null) {
                    // Stop puts the toggle back to Play before the listener hears of it; HOME, REW
                    // and FF leave playing as it is.
                    if (action == PlayerAction.STOP) {
                        playing = false;
                        showState();
                    }
                    send(action, null);
                } else {
                    // The flag is flipped first and the action matches the new state: from the
                    // stopped look, a click shows Pause and sends PLAY.
                    playing = !playing;
                    showState();
                    send(playing ? PlayerAction.PLAY : PlayerAction.PAUSE, null);
                }
            }
        });
        row.addView(button);
        return button;
    }

    private void send(PlayerAction action, Object value) {
        // With no listener set, the action is dropped rather than queued.
        if (listener != null)
            listener.onPlayerActionChanged(action, value);
    }

    private void showState() {
        playButton.setText(playing ? "Pause" : "Play");
    }

    private void showTime(long position) {
        String elapsed = ScreenUtils.formatDuration(timeBuilder, timeFormatter, position);
        timeText.setText(elapsed + " / " + ScreenUtils.formatDuration(timeBuilder, timeFormatter, totalDuration));
    }

    public void setOnPlayerActionChangedListener(OnPlayerActionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Back to the stopped look: the play button and position 0.
     */
    public void reset() {
        playing = false;
        showState();
        // During a drag this call does nothing, so the thumb stays where the finger is and only
        // the button goes back to Play.
        setProgress(0);
    }

    /**
     * Sets the position on the lecture timeline in ms; a drag in progress keeps its place.
     */
    public void setProgress(long position) {
        // A position that arrives during a drag is dropped, not kept; the next call after the drag
        // moves the thumb.
        if (!tracking) {
            seekBar.setProgress((int) position);
            showTime(position);
        }
    }

    /**
     * Shows the playing look after a seek has restarted playback.
     */
    public void refresh() {
        playing = true;
        showState();
    }
}
