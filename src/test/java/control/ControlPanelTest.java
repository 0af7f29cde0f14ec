package control;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import control.ControlPanel.PlayerAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

    private final List<String> heard = new ArrayList<>();

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, 10, 0);
    }

    /** Every button and the seek bar drag reach the listener with the action the player switches on. */
    @Test
    public void actionsReachTheListener() {
        ControlPanel panel = new ControlPanel(RuntimeEnvironment.getApplication(), 120000);
        panel.setOnPlayerActionChangedListener((action, value) -> heard.add(action + (value == null ? "" : "=" + value)));
        panel.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.UNSPECIFIED));
        panel.layout(0, 0, 1000, panel.getMeasuredHeight());
        List<View> views = new ArrayList<>();
        collect(panel, views);
        Button play = null;
        SeekBar seek = null;
        TextView time = null;
        for (View v : views) {
            if (v instanceof Button && "Play".contentEquals(((Button) v).getText())) play = (Button) v;
            else if (v instanceof SeekBar) seek = (SeekBar) v;
            else if (v instanceof TextView && !(v instanceof Button)) time = (TextView) v;
        }
        for (View v : views)
            if (v instanceof Button && v != play) v.performClick();
        play.performClick();
        play.performClick();
        assertEquals("Play", play.getText().toString());

        panel.setProgress(61000);
        assertEquals("01:01 / 02:00", time.getText().toString());
        float right = seek.getWidth() - seek.getPaddingRight();
        seek.onTouchEvent(touch(MotionEvent.ACTION_DOWN, right));
        seek.onTouchEvent(touch(MotionEvent.ACTION_UP, right));
        assertEquals("Pause", play.getText().toString());
        panel.reset();
        assertEquals("Play", play.getText().toString());
        assertEquals(0, seek.getProgress());

        assertEquals(List.of("HOME", "REW", "FF", "STOP", "PLAY", "PAUSE", "SKIP_START", "SKIP_END=120000"), heard);
    }
}
