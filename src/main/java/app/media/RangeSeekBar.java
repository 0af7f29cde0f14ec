/*
 * Draws and drives a trim bar for an audio recording: two thumbs mark a start and end time, an
 * indicator shows and sets the playback position, and a cut button calls the record view's
 * cutAndLoad after a confirmation dialog. Nothing is drawn until the first size or visibility
 * change with a nonzero height loads the bitmaps and centres both thumbs. onTouchEvent routes each
 * gesture to the element under the finger. A plain drag moves that element in pixels, while
 * holding past the long-press timeout switches to a fine time-based seek started by a SeekHandler
 * message. Drags recompute percents and times from shared pixel fields and report them to the
 * OnRangeChangeListener, and the controls fade 1500 ms after a gesture ends.
 */
package app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Formatter;
import java.util.Locale;

import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

/**
 * Holds all geometry as pixel fields that loadBitmaps fills and touch handling changes. The record
 * view supplies the play state, four drawables that fade along with this view, and the player and
 * cut actions.
 */
public class RangeSeekBar extends FrameLayout
{

    /**
     * Read once when the class loads; ACTION_DOWN adds both to the down time when it schedules the
     * long-press message, so fine-seek mode starts only after a tap timeout plus a long-press
     * timeout.
     */
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private float thumbWidth;
    private float thumbHalfWidth;
    private float thumbHeight;
    private float thumbHalfHeight;
    private OnRangeChangeListener listener;
    private AudioRecordView recordView;
    private float indicatorHalfWidth;
    private float indicatorHalfHeight;
    /**
     * Left edge x of each thumb's bitmap, in view pixels. The two are not kept in order and either
     * can pass the other, so code that needs the start takes the smaller value and the end the
     * larger.
     */
    private float rightThumbX;
    private float leftThumbX;
    /**
     * Left edge x of the playback indicator bitmap; setPlaybackProgress, onIndicateMove and
     * setIndicatorTime write it, and indicatorPercent is derived from it.
     */
    private float indicatorX;
    private long duration;
    /**
     * Whole percents of the usable track, recomputed by updateThumbPositions. Because they are
     * truncated to integers, times derived from them move in steps of duration / 100.
     */
    private int startPercent;
    private int endPercent;
    private int indicatorPercent;
    private int padding;
    private Handler handler;
    private float leftTouchX;
    private float rightTouchX;
    private float indicatorTouchOffset;
    /**
     * X recorded at ACTION_DOWN, shifted left by half the indicator width when the indicator is
     * grabbed. Long-press mode uses it as the base position and measures drag distance from it.
     */
    private float pressOffset;
    /**
     * Touch x at ACTION_DOWN; ACTION_MOVE compares against it to cancel a pending long press after
     * more than 20 px of travel.
     */
    private float downX = 0.0F;
    private boolean dragging = false;
    /**
     * False until the bitmaps are loaded. onDraw draws nothing while it is false, and both init
     * paths set it so the load happens once.
     */
    private boolean isHeightChecked = false;
    private Context context;
    /**
     * Time chosen by the last long-press thumb drag, clamped to 0..duration and used to place the
     * dragged thumb.
     */
    private long seekTime;
    private long indicatorSeekTime;
    private long startTime;
    private long endTime;
    private long indicatorTime;
    private int indicatorMagnifierX;
    private int thumbMagnifierX;
    private int magnifierY;
    private int topBarY;
    /**
     * Length of the progress bar at 100 percent, taken from the scaled width of the handleLeft
     * bitmap.
     */
    private float progressFullWidth;
    private float progressHeight;
    private float leftCapWidth;
    private float rightCapWidth;
    private int progressX;
    private int progressY;
    /**
     * Current progress length in pixels, progressFullWidth scaled by percent; onDraw splits it
     * into two caps and a fill.
     */
    private int progressWidth;
    private int thumbOffsetY;
    private int indicatorMargin;
    private int indicatorOffset;
    private int indicatorY;
    private float indicatorWidth;
    private float indicatorHeight;
    private float cutButtonX;
    private float cutWidth;
    private float cutHeight;
    private int cutY;
    private int cutBottom;
    private int cutButtonWidth;
    private float cutBitmapWidth;
    private float cutHalfWidth;
    private float cutBitmapHeight;
    private float cutHalfHeight;
    private int gripTop;
    private int seekStartX;
    private int circleY;
    private float gripWidth;
    private float gripHalfWidth;
    private float gripHeight;
    private float labelHeight;
    private int rangeBarY;
    private int currentTimeOffset;
    private int endTimeGap;
    private int timeTextBaseline;
    private int thumbTimeOffset;
    private int indicatorTimeOffset;
    private int leftTimeOffset;
    /**
     * Playback percent from setPlaybackProgress; zero makes onDraw skip the progress bar.
     */
    private double percent = 0.0;
    private Bitmap bitmapTopBar;
    private Bitmap bitmapFrame;
    private Bitmap bitmapCutFrame;
    private Bitmap bitmapThumbLeft;
    private Bitmap bitmapIndicator;
    private Bitmap bitmapRangeBar;
    private Bitmap bitmapCutButton;
    private Bitmap bitmapCutIcon;
    private Bitmap bitmapThumbGrip;
    private Bitmap bitmapHandleLeft;
    private Bitmap bitmapHandleMid;
    private Bitmap bitmapProgressFill;
    private Bitmap bitmapHandleRight;

    /**
     * leftRange is the progress fill and rightRange the selected-range bar. Both are sized
     * elsewhere with a zero origin, and onDraw moves them into place with offsetTo.
     */
    private RectF leftRange = new RectF();
    private RectF rightRange = new RectF();
    /**
     * One builder and formatter are passed to every ScreenUtils.formatDuration call here, and each
     * result is assigned to a String field.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    private StateListDrawable cutButtonDrawable;
    private Paint bitmapPaint;
    private Paint textPaint;
    private String leftTimeText = "00:00";
    private String rightTimeText = "00:00";
    private String thumbDragText = "00:00";
    private String indicateDragText = "00:00";
    private String indicatorTimeText = "00:00";
    private String durationText = "00:00";
    private Path clipPath = new Path();
    /**
     * Element grabbed by the current gesture, or null when the down landed on nothing. It is set
     * only at ACTION_DOWN and read by move, up, draw and SeekHandler.
     */
    private Thumb currentThumb = null;
    /**
     * Only SeekHandler's MSG_INDICATE sets LONG_PRESS; ACTION_UP on a thumb or the indicator puts
     * it back to NONE.
     */
    private TouchState touchState = TouchState.NONE;

    /**
     * Gesture mode: NONE drags elements by pixel, while LONG_PRESS seeks by time and draws a
     * magnifier and drag label in place of the cut button and range labels.
     */
    private enum TouchState {
        NONE,
        LONG_PRESS
    }

    /**
     * What findTouchedThumb found under the finger. THUMB_1 always moves leftThumbX and THUMB_2
     * rightThumbX, whichever of them is further left.
     */
    private enum Thumb
    {
        THUMB_1,
        THUMB_2,
        INDICATE,
        CUT_BUTTON
    }

    /**
     * Creates only paints, the handler and the cut button drawable. Bitmaps and geometry wait for
     * onSizeChanged or onVisibilityChanged, because layoutThumbs needs getWidth.
     */
    public RangeSeekBar(Context context, AudioRecordView recordView)
    {
        super(context);
        this.context = context;
        this.recordView = recordView;
        // A Handler made with no looper argument binds to the constructing thread, so the
        // long-press, fade and cut messages run on that thread.
        handler = new SeekHandler();
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        cutButtonDrawable = new StateListDrawable();
        // Paints and the cut button start at alpha 80, the faded look that MSG_HIDE returns to;
        // touches raise everything to 255 through setAlphaAll.
        cutButtonDrawable.setAlpha(80);
        // Pressed and not-pressed states; onTouchEvent switches between them with setState on down
        // and up of the cut button.
        cutButtonDrawable.addState(new int[]{android.R.attr.state_pressed},
                getResources().getDrawable(ResourceIdsPrimary.cutButtonPressed));
        cutButtonDrawable.addState(new int[]{-android.R.attr.state_pressed},
                getResources().getDrawable(ResourceIdsPrimary.cutButton));

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setAlpha(80);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A monospace face keeps the time labels a fixed width, so their fixed offsets from the
        // thumbs still line up as the digits change.
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, 0);
        textPaint.setAlpha(80);
        textPaint.setTextSize(ScreenUtils.scaleWidthPx(10));
        textPaint.setTypeface(typeface);
    }

    /**
     * Takes each bitmap from its BitmapDrawable resource, then computes every size from those
     * bitmaps and every offset from fixed values, all through ScreenUtils scaling. onDraw, the hit
     * tests and the percent math read these fields, so this must run before any of them;
     * isHeightChecked arranges that.
     */
    private void loadBitmaps()
    {
        bitmapTopBar = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.topBar)).getBitmap();
        bitmapFrame = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.trimFrame)).getBitmap();
        bitmapCutFrame = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.cutFrame)).getBitmap();
        bitmapThumbLeft = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.thumb)).getBitmap();
        bitmapIndicator = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.indicator)).getBitmap();
        bitmapRangeBar = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.rangeBar)).getBitmap();
        bitmapCutButton = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.cutButton)).getBitmap();
        bitmapCutIcon = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.cutIcon)).getBitmap();
        bitmapThumbGrip = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.thumbGrip)).getBitmap();
        bitmapHandleLeft = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.handleLeft)).getBitmap();
        bitmapHandleMid = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.handleMid)).getBitmap();
        bitmapProgressFill = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.progressFill)).getBitmap();
        bitmapHandleRight = ((BitmapDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.handleRight)).getBitmap();

        indicatorMagnifierX = ScreenUtils.scaleWidthPx(46);
        thumbMagnifierX = ScreenUtils.scaleWidthPx(37);
        padding = ScreenUtils.scaleWidthPx(52);
        magnifierY = ScreenUtils.scaleWidthPx(43);
        topBarY = ScreenUtils.scaleWidthPx(113);
        // The bar length and height come from handleLeft, while the two cap widths come from
        // handleMid and handleRight; onDraw draws handleMid as the left cap.
        progressFullWidth = ScreenUtils.scaleWidth(bitmapHandleLeft.getWidth());
        progressHeight = ScreenUtils.scaleWidth(bitmapHandleLeft.getHeight());
        leftCapWidth = ScreenUtils.scaleWidth(bitmapHandleMid.getWidth());
        rightCapWidth = ScreenUtils.scaleWidth(bitmapHandleRight.getWidth());
        progressX = ScreenUtils.scaleWidthPx(59);
        progressY = ScreenUtils.scaleWidthPx(117);
        progressWidth = ScreenUtils.scaleWidthPx(1);
        thumbWidth = ScreenUtils.scaleWidth(bitmapThumbLeft.getWidth());
        thumbHalfWidth = thumbWidth / 2.0F;
        thumbHeight = ScreenUtils.scaleWidth(bitmapThumbLeft.getHeight());
        thumbHalfHeight = thumbHeight / 2.0F;
        thumbOffsetY = ScreenUtils.scaleWidthPx(111);
        indicatorMargin = ScreenUtils.scaleWidthPx(8);
        indicatorOffset = ScreenUtils.scaleWidthPx(24);
        indicatorY = ScreenUtils.scaleWidthPx(112);
        indicatorWidth = ScreenUtils.scaleWidth(bitmapIndicator.getWidth());
        indicatorHalfWidth = indicatorWidth / 2.0F;
        indicatorHeight = ScreenUtils.scaleWidth(bitmapIndicator.getHeight());
        indicatorHalfHeight = indicatorHeight / 2.0F;
        cutWidth = ScreenUtils.scaleWidth(bitmapCutIcon.getWidth());
        cutHeight = ScreenUtils.scaleWidth(bitmapCutIcon.getHeight());
        cutY = ScreenUtils.scaleWidthPx(57);
        cutBottom = ScreenUtils.scaleWidthPx(97);
        cutButtonWidth = ScreenUtils.scaleWidthPx(72);
        cutBitmapWidth = ScreenUtils.scaleWidth(bitmapCutButton.getWidth());
        cutHalfWidth = cutBitmapWidth / 2.0F;
        cutBitmapHeight = ScreenUtils.scaleWidth(bitmapCutButton.getHeight());
        cutHalfHeight = cutBitmapHeight / 2.0F;
        gripTop = ScreenUtils.scaleWidthPx(3);
        seekStartX = ScreenUtils.scaleWidthPx(36);
        circleY = ScreenUtils.scaleWidthPx(28);
        gripWidth = ScreenUtils.scaleWidth(bitmapThumbGrip.getWidth());
        gripHalfWidth = gripWidth / 2.0F;
        gripHeight = ScreenUtils.scaleWidth(bitmapThumbGrip.getHeight());
        // Half the grip height; onDraw places the drag labels at 0.45 of it.
        labelHeight = gripHeight / 2.0F;
        rangeBarY = ScreenUtils.scaleWidthPx(113);
        currentTimeOffset = ScreenUtils.scaleWidthPx(14);
        endTimeGap = ScreenUtils.scaleWidthPx(8);
        timeTextBaseline = ScreenUtils.scaleWidthPx(126);
        thumbTimeOffset = ScreenUtils.scaleWidthPx(9);
        indicatorTimeOffset = ScreenUtils.scaleWidthPx(17);
        leftTimeOffset = ScreenUtils.scaleWidthPx(108);
    }

    /**
     * Puts the left edge of THUMB_1's bitmap at the finger x, clamped so the whole bitmap stays
     * between the side paddings. Example: width 1000, padding 52 and thumbWidth 20 allow 52 to
     * 928.
     */
    private void onThumbMove(float x)
    {
        leftThumbX = x;
        int pad = this.padding;
        if (x < pad)
        {
            leftThumbX = pad;
        }
        float maxPos =  getWidth() - this.padding - thumbWidth;
        if (leftThumbX > maxPos)
        {
            leftThumbX = getWidth() - this.padding - thumbWidth;
        }
        // Recomputes percents, times and the range bar and notifies the listener before the
        // redraw.
        updateThumbPositions();
        invalidate();
    }

    /**
     * Same clamping as onThumbMove, for the second thumb; both thumbs share one track and may
     * cross.
     */
    private void onThumb2Move(float x) {
        rightThumbX = x;
        int pad = this.padding;
        if (x < pad)
        {
            rightThumbX = pad;
        }
        float maxPos =  getWidth() - this.padding - thumbWidth;
        if (rightThumbX > maxPos)
        {
            rightThumbX = getWidth() - this.padding - thumbWidth;
        }
        updateThumbPositions();
        invalidate();
    }

    /**
     * Centres the indicator on the finger by shifting it left by half its width, then clamps it
     * between the two paddings, each pulled inward by indicatorMargin.
     */
    private void onIndicateMove(float x) {
        float newX = x - indicatorHalfWidth;
        indicatorX = newX;
        int pad = this.padding;

        float min = pad - indicatorHalfWidth + indicatorMargin;

        if (newX < min)
        {
            indicatorX = pad - indicatorHalfWidth + indicatorMargin;
        }
        else
        {
            float max =  getWidth() - this.padding - indicatorHalfWidth - indicatorMargin;

            if (newX > max)
            {
                indicatorX = getWidth() - this.padding - indicatorHalfWidth - indicatorMargin;
            }
        }

        updateThumbPositions();
        invalidate();
    }

    /**
     * Each hit box runs from one element width left of the element's x to two widths right, so it
     * is three widths wide and centred on the bitmap. Vertically the half-height terms cancel,
     * leaving the bitmap's own height. Tests run in a fixed order, so where boxes overlap THUMB_2
     * beats THUMB_1, both beat the indicator, and all beat the cut button. Example: thumbWidth 20
     * at x 300 accepts x from 280 to 340.
     */
    private Thumb findTouchedThumb(float touchX, float touchY) {
        if (touchX >= rightThumbX - thumbWidth && touchX <= rightThumbX + thumbWidth * 2.0F
                && touchY >= thumbOffsetY + thumbHalfHeight - thumbHalfHeight
                && touchY <= thumbOffsetY + thumbHalfHeight + thumbHalfHeight)
        {
            return Thumb.THUMB_2;
        }
        if (touchX >= leftThumbX - thumbWidth && touchX <= leftThumbX + thumbWidth * 2.0F
                && touchY >= thumbOffsetY + thumbHalfHeight - thumbHalfHeight
                && touchY <= thumbOffsetY + thumbHalfHeight + thumbHalfHeight)
        {
            return Thumb.THUMB_1;
        }
        if (touchX >= indicatorX - indicatorWidth && touchX <= indicatorX + indicatorWidth * 2.0F
                && touchY >= indicatorY + indicatorHalfHeight - indicatorHalfHeight
                && touchY <= indicatorY + indicatorHalfHeight + indicatorHalfHeight)
        {
            return Thumb.INDICATE;
        }
        // The cut button's box uses its bitmap size measured down from cutY, not the
        // cutButtonWidth and cutBottom bounds it is drawn with.
        if (touchX >= cutButtonX - cutBitmapWidth && touchX <= cutButtonX + cutBitmapWidth * 2.0F
                && touchY >= cutY + cutHalfHeight - cutHalfHeight
                && touchY <= cutY + cutHalfHeight + cutHalfHeight)
        {
            return Thumb.CUT_BUTTON;
        }
        // Null makes onTouchEvent pass the gesture on to FrameLayout.
        return null;

    }

    /**
     * Draws the cut frame bitmap at the origin, clipped to its scaled size. onDraw calls it inside
     * a translated, circle-clipped canvas state for the indicator magnifier.
     */
    private void drawIndicatorFrame(Canvas canvas) {
        canvas.clipRect(0, 0, ScreenUtils.scaleWidthPx(bitmapCutFrame.getWidth()), ScreenUtils.scaleWidthPx(bitmapCutFrame.getHeight()));
        canvas.drawBitmap(this.bitmapCutFrame, null, new Rect(0, 0, ScreenUtils.scaleWidthPx(bitmapCutFrame.getWidth()), ScreenUtils.scaleWidthPx(bitmapCutFrame.getHeight())), this.bitmapPaint);
    }

    /**
     * Initial layout: both thumbs meet at the horizontal middle, the cut button is centred on them
     * and the indicator sits at the start. With equal thumbs the gap is zero, so the range bar
     * keeps the one-pixel width.
     */
    private void layoutThumbs() {
        // Raises the layout height to the thumb bitmap's height when the scaled bitmap height is
        // the larger.
        if (ScreenUtils.scaleWidthPx(this.bitmapThumbLeft.getHeight()) > ScreenUtils.scaleWidthPx(getHeight())) {
            getLayoutParams().height = ScreenUtils.scaleWidthPx(this.bitmapThumbLeft.getHeight());
        }
        leftThumbX = getWidth() * 0.5F;
        rightThumbX = getWidth() * 0.5F;
        cutButtonX = getWidth() * 0.5F + thumbHalfWidth - cutHalfWidth;
        indicatorX = padding - indicatorMargin;
        // the range bar is at least one pixel wide
        int w = 1;
        if (leftThumbX > rightThumbX) {
            int width = (int) (leftThumbX - rightThumbX);

            if (width != 0) {
                w = width;
            }

            if (w > 0) {
                rightRange.set(0, 0, w, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }
        } else {
            int width = (int) (rightThumbX - leftThumbX);

            if (width != 0) {
                w = width;
            }

            if (w > 0) {
                rightRange.set(0, 0, w, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }
        }

        // Derives the initial percents and times from these positions and tells the listener.
        updateThumbPositions();
        invalidate();
    }

    /**
     * Draws the trim frame bitmap clipped to its scaled size; onDraw uses it for the thumb
     * magnifier, the same way drawIndicatorFrame serves the indicator.
     */
    private void drawTrimFrame(Canvas canvas) {
        canvas.clipRect(0, 0, ScreenUtils.scaleWidthPx(this.bitmapFrame.getWidth()), ScreenUtils.scaleWidthPx(this.bitmapFrame.getHeight()));
        canvas.drawBitmap(this.bitmapFrame, null, new Rect(0, 0, ScreenUtils.scaleWidthPx(this.bitmapFrame.getWidth()), ScreenUtils.scaleWidthPx(this.bitmapFrame.getHeight())), this.bitmapPaint);
    }

    /**
     * Cancels any pending fade first, so repeated calls leave at most one queued. Enabling
     * schedules a fade to alpha 80 in 1500 ms unless a gesture is in progress; disabling shows
     * everything at full alpha at once.
     */
    public void setAutoHideEnabled(boolean enabled)
    {
        handler.removeMessages(SeekHandler.MSG_HIDE);

        if (enabled)
        {
            if (!dragging)
            {
                handler.sendEmptyMessageDelayed(SeekHandler.MSG_HIDE, 1500L);
            }
        }
        else
        {
            setAlphaAll(255);
            this.invalidate();
        }
    }

    /**
     * Applies one alpha to this view's paints and cut button and to the record view's four
     * play-state drawables, so the whole control fades together. Callers invalidate.
     */
    public void setAlphaAll(int alpha)
    {
        bitmapPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        cutButtonDrawable.setAlpha(alpha);
        recordView.playDrawable.setAlpha(alpha);
        recordView.pauseDrawable.setAlpha(alpha);
        recordView.stopDrawable.setAlpha(alpha);
        recordView.playingDrawable.setAlpha(alpha);
    }

    /**
     * Turns the current pixel positions into percents, times and labels, resizes the range bar,
     * and passes the result to the listener. Every drag path ends up here or in
     * updateSeekFromThumb or updateSeekFromIndicator.
     */
    public void updateThumbPositions()
    {
        float leftX = leftThumbX;
        float rightX = rightThumbX;
        float startX;
        float endX;

        // Start and end are the smaller and larger thumb x, since the thumbs may cross.
        if (leftX > rightX)
        {
            endX = leftX;
            startX = rightX;
        }
        else
        {
            startX = leftX;
            endX = rightX;
        }

        // Centres the cut button on the midpoint between the two thumb centres.
        cutButtonX = (leftX + rightX + thumbWidth) * 0.5f - cutHalfWidth;
        // Percent of the usable track: x minus padding, over width minus both paddings and one
        // thumb width. Example: width 1000, padding 52, thumbWidth 20 and startX 490 give 438 *
        // 100 / 876 = 50.
        startPercent = (int) ((startX - padding) * 100.0F / (getWidth() - (padding * 2 + thumbWidth)));
        endPercent = (int) ((endX - padding) * 100.0F / (getWidth() - (padding * 2 + thumbWidth)));
        // The indicator has its own track, shifted by indicatorMargin and adjusted by
        // indicatorOffset and its own width; setIndicatorTime applies the inverse.
        indicatorPercent = (int) ((indicatorX - padding + indicatorMargin) * 100.0F / (getWidth() - (padding * 2 + indicatorMargin - indicatorOffset + indicatorWidth)));
        leftTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration * startPercent / 100L);
        rightTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration * endPercent / 100L);
        indicatorTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration * indicatorPercent / 100L);
        // With duration 60000 and 50 percent this gives 30000 ms.
        startTime = startPercent * duration / 100L;
        endTime = endPercent * duration / 100L;
        indicatorTime = duration * indicatorPercent / 100L;

        // When the thumbs coincide the gap is zero and the rectangle keeps its previous width.
        if (leftThumbX > rightThumbX)
        {
            int width = (int)(leftThumbX - rightThumbX);

            if (width > 0)
            {
                rightRange.set(0, 0, width, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }
        }
        else
        {
            int w = (int)(rightThumbX - leftThumbX);

            if (w > 0)
            {
                rightRange.set(0, 0, w, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }
        }

        // The listener receives both percents and all three times after each recompute.
        if (listener != null)
        {
            listener.onRangeChanged(startPercent, endPercent, startTime, endTime, indicatorTime);
        }
    }

    /**
     * Moves the progress bar and indicator to match playback. Zero for either argument resets to
     * the start, and current at or past total fills the bar. Example: 15000 of 60000 gives percent
     * 25 and a bar a quarter of progressFullWidth long, with the indicator's left edge at padding
     * plus that length minus indicatorMargin.
     */
    public void setPlaybackProgress(long current, long total)
    {
        if (current != 0L && total != 0L)
        {
            if (current < total)
            {
                percent = current * 100.0 / (total * 1.0);
                progressWidth = (int) (progressFullWidth * (percent * 0.01));
            }
            else
            {
                progressWidth = (int) progressFullWidth;
                percent = 100.0;
            }

            int pw = progressWidth;
            indicatorX = padding + pw - indicatorMargin;
            // The fill is the bar length less both caps, floored at one pixel when the bar is no
            // longer than the caps plus one.
            leftRange.set(0.0F, 0.0F, !(pw <= leftCapWidth + rightCapWidth + 1.0F) ? pw - (leftCapWidth + rightCapWidth) : 1.0F, (int) progressHeight);
        }
        else
        {
            percent = 0.0;
            indicatorX = padding - indicatorMargin;
        }

        // Keeps indicatorPercent in step with the new x; no listener call is made from here.
        indicatorPercent = (int) ((indicatorX - padding + indicatorMargin) * 100.0F / (getWidth() - (padding * 2 + indicatorMargin - indicatorOffset + indicatorWidth)));

        // The label shows the player's own time rather than one derived from the percent.
        indicatorTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, current);
        invalidate();
    }

    public boolean isDragging()
    {
        return dragging;
    }

    /**
     * Moves the dragged thumb to a time. The time becomes a whole percent before it maps back to
     * pixels: 30000 of 60000 is 50, giving x = 50 * 876 / 100 + 52 = 490 for width 1000, padding
     * 52 and thumbWidth 20. Only currentThumb moves, the cut button and range bar follow, and the
     * caller redraws.
     */
    public void setThumbPosition(long seekTime)
    {
        // A time of zero returns before anything changes.
        if (seekTime == 0L) {
            return;
        }

        float v = (int) (seekTime * 100L / duration);

        float thumbX = v * (getWidth() - (padding * 2 + thumbWidth)) / 100.0F + padding;

        if (currentThumb == Thumb.THUMB_1)
        {
            leftThumbX = thumbX;
        }
        else if (currentThumb == Thumb.THUMB_2)
        {
            rightThumbX = thumbX;
        }

        cutButtonX = (leftThumbX + rightThumbX + thumbWidth) * 0.5f - cutHalfWidth;

        if (leftThumbX > rightThumbX)
        {
            int width2 = (int)(leftThumbX - rightThumbX);

            if (width2 > 0)
            {
                rightRange.set(0, 0, width2, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }
        }
        else
        {
            int w = (int)(rightThumbX - leftThumbX);

            if (w > 0)
            {
                rightRange.set(0, 0, w, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }
        }
    }

    /**
     * Drawing order sets the stacking: the track and progress first, then the cut button and range
     * labels, the current and total times, the range bar, the indicator and thumbs, and last the
     * long-press magnifier and drag label on top.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The bitmaps are null until the first load, so drawing must wait.
        if (!isHeightChecked)
        {
            return;
        }

        canvas.drawBitmap(bitmapTopBar, null, new Rect(padding, topBarY, ScreenUtils.scaleWidthPx(this.bitmapTopBar.getWidth()) + padding, topBarY + ScreenUtils.scaleWidthPx(this.bitmapTopBar.getHeight())), bitmapPaint);

        // When setPlaybackProgress resets percent to zero it leaves progressWidth and leftRange as
        // they were, and this check hides them.
        if (percent != 0.0)
        {
            // The left cap is at most leftCapWidth wide and at most half the bar, so a short bar
            // gets two half-length caps.
            if (progressWidth / 2 > leftCapWidth)
            {
                canvas.drawBitmap(bitmapHandleMid, null, new Rect(progressX, progressY, (int) leftCapWidth + progressX, (int) progressHeight + progressY), bitmapPaint);
            }
            else
            {
                canvas.drawBitmap(bitmapHandleMid, null, new Rect(progressX, progressY, progressWidth / 2 + progressX, (int) progressHeight + progressY), bitmapPaint);
            }

            // The fill starts right after the left cap as drawn above.
            float halfProgress = progressWidth / 2;
            int fillStart;

            if (halfProgress > leftCapWidth)
            {
                fillStart = (int) leftCapWidth;
            }
            else
            {
                fillStart = progressWidth / 2;
            }

            leftRange.offsetTo(fillStart + progressX, progressY);

            if (!leftRange.isEmpty())
            {
                canvas.drawBitmap(bitmapProgressFill, null, leftRange, bitmapPaint);

                // The right cap goes after the left cap width plus the fill; on a short bar it
                // takes half the bar, mirroring the left cap.
                if (progressWidth / 2 > rightCapWidth)
                {
                    canvas.drawBitmap(bitmapHandleRight, null,
                            new Rect((int) (leftCapWidth + leftRange.width() + progressX), progressY,
                                    (int) (leftCapWidth + leftRange.width() + progressX + rightCapWidth), progressY + (int) progressHeight), bitmapPaint);
                }
                else
                {
                    canvas.drawBitmap(bitmapHandleRight, null,
                            new Rect((int) (progressWidth / 2 + leftRange.width() + progressX), progressY,
                                    (int) (progressWidth / 2 + leftRange.width() + progressX + progressWidth / 2), progressY + (int) progressHeight), bitmapPaint);
                }
            }
        }

        // The cut button and the start and end labels appear only outside long press, where the
        // magnifier and drag label take their place.
        if (touchState == TouchState.NONE)
        {
            cutButtonDrawable.setBounds((int) cutButtonX, cutY, (int) cutButtonX + cutButtonWidth, cutBottom);
            cutButtonDrawable.draw(canvas);

            // leftTimeText always goes at the thumb further left and rightTimeText at the other,
            // because updateThumbPositions built them from the smaller and larger x.
            if (leftThumbX > rightThumbX)
            {
                canvas.drawText(leftTimeText, rightThumbX - thumbTimeOffset, leftTimeOffset, textPaint);
                canvas.drawText(rightTimeText, leftThumbX - thumbTimeOffset, leftTimeOffset, textPaint);
            }
            else
            {
                canvas.drawText(leftTimeText, leftThumbX - thumbTimeOffset, leftTimeOffset, textPaint);
                canvas.drawText(rightTimeText, rightThumbX - thumbTimeOffset, leftTimeOffset, textPaint);
            }

        }

        // Current time at the left edge and total duration just past the right end of the track.
        canvas.drawText(indicatorTimeText, currentTimeOffset, timeTextBaseline, textPaint);
        canvas.drawText(durationText, ScreenUtils.scaleWidthPx(bitmapTopBar.getWidth()) + padding + endTimeGap, timeTextBaseline, textPaint);

        // The range bar starts at the centre of the thumb further left; its width was set from the
        // gap between the thumbs.
        if (leftThumbX > rightThumbX)
        {
            rightRange.offsetTo(rightThumbX + thumbHalfWidth, rangeBarY);

            if (!rightRange.isEmpty())
            {
                canvas.drawBitmap(bitmapRangeBar, null, rightRange, bitmapPaint);
            }
        }
        else
        {
            rightRange.offsetTo(leftThumbX + thumbHalfWidth, rangeBarY);

            if (!rightRange.isEmpty())
            {
                canvas.drawBitmap(bitmapRangeBar, null, rightRange, bitmapPaint);
            }
        }


        // The indicator and then both thumbs, all drawn after the range bar so they sit above it;
        // both thumbs use the same bitmap.
        canvas.drawBitmap(bitmapIndicator, null, new Rect((int) indicatorX, indicatorY, (int) (indicatorX + indicatorWidth), (int) indicatorHeight + indicatorY), bitmapPaint);
        canvas.drawBitmap(bitmapThumbLeft, null, new Rect((int) leftThumbX, thumbOffsetY, (int) (leftThumbX + thumbWidth), (int) thumbHeight + thumbOffsetY), bitmapPaint);
        canvas.drawBitmap(bitmapThumbLeft, null, new Rect((int) rightThumbX, thumbOffsetY, (int) (rightThumbX + thumbWidth), (int) thumbHeight + thumbOffsetY), bitmapPaint);

        // Long press on a thumb: translate, clip to a circle of radius scaleWidth(40) around the
        // thumb and draw the trim frame there. Restoring afterwards keeps the clip from cutting
        // the grip and label drawn next.
        if (touchState == TouchState.LONG_PRESS && currentThumb == Thumb.THUMB_1)
        {
            canvas.save();
            canvas.translate(thumbMagnifierX, magnifierY);
            clipPath.reset();
            clipPath.addCircle(leftThumbX + thumbHalfWidth - seekStartX, circleY, ScreenUtils.scaleWidth(40.0F), Path.Direction.CCW);
            canvas.clipPath(clipPath);
            drawTrimFrame(canvas);
            canvas.restore();

            // The grip bitmap is centred on the thumb's centre at gripTop.
            canvas.drawBitmap(bitmapThumbGrip, null,
                    new Rect((int) (leftThumbX + thumbHalfWidth - gripHalfWidth), gripTop,
                            (int) (leftThumbX + thumbHalfWidth - gripHalfWidth + gripWidth), (int) gripHeight + gripTop), bitmapPaint);
        }
        else if (touchState == TouchState.LONG_PRESS && currentThumb == Thumb.THUMB_2)
        {
            canvas.save();
            canvas.translate(thumbMagnifierX, magnifierY);
            clipPath.reset();
            clipPath.addCircle(rightThumbX + thumbHalfWidth - seekStartX, circleY, ScreenUtils.scaleWidth(40.0F), Path.Direction.CCW);
            canvas.clipPath(clipPath);
            drawTrimFrame(canvas);
            canvas.restore();

            canvas.drawBitmap(bitmapThumbGrip, null,
                    new Rect((int) (rightThumbX + thumbHalfWidth - gripHalfWidth), gripTop,
                            (int) (rightThumbX + thumbHalfWidth - gripHalfWidth + gripWidth), (int) gripHeight + gripTop), bitmapPaint);
        }
        else if (touchState == TouchState.LONG_PRESS && currentThumb == Thumb.INDICATE)
        {
            // The indicator magnifier uses its own x offset and the cut frame, and draws the cut
            // icon above the indicator.
            canvas.save();
            canvas.translate(indicatorMagnifierX, magnifierY);
            clipPath.reset();
            clipPath.addCircle(indicatorX + thumbHalfWidth - seekStartX, circleY, ScreenUtils.scaleWidth(40.0F), Path.Direction.CCW);
            canvas.clipPath(clipPath);
            drawIndicatorFrame(canvas);
            canvas.restore();

            canvas.drawBitmap(bitmapCutIcon, null,
                    new Rect((int) (indicatorX + indicatorHalfWidth - gripHalfWidth), gripTop,
                            (int) (indicatorX + indicatorHalfWidth - gripHalfWidth + cutWidth), (int) cutHeight + gripTop), bitmapPaint);
        }

        // Drag label for the grabbed element, holding the text that updateSeekFromThumb or
        // updateSeekFromIndicator built with formatDurationTenths.
        if (touchState == TouchState.LONG_PRESS)
        {
            if (leftThumbX > rightThumbX)
            {
                if (currentThumb == Thumb.THUMB_1)
                {
                    canvas.drawText(thumbDragText, leftThumbX - indicatorTimeOffset, labelHeight * 0.45f, textPaint);
                }
                else if (currentThumb == Thumb.THUMB_2)
                {
                    canvas.drawText(thumbDragText, rightThumbX - indicatorTimeOffset, labelHeight * 0.45f, textPaint);
                }
            }
            else
            {
                if (currentThumb == Thumb.THUMB_1)
                {
                    canvas.drawText(thumbDragText, leftThumbX - indicatorTimeOffset, labelHeight * 0.45f, textPaint);
                }
                else if (currentThumb == Thumb.THUMB_2)
                {
                    canvas.drawText(thumbDragText, rightThumbX - indicatorTimeOffset, labelHeight * 0.45f, textPaint);
                }
            }

            if (currentThumb == Thumb.INDICATE)
            {
                canvas.drawText(indicateDragText, indicatorX - indicatorTimeOffset, labelHeight * 0.45f, textPaint);
            }
        }
    }

    /**
     * The first layout that gives the view a height loads the bitmaps and puts both thumbs in the
     * middle; later layouts keep the selection and the seek time. The bitmaps are set only from
     * here or from onVisibilityChanged.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (getHeight() > 0 && !isHeightChecked)
        {
            isHeightChecked = true;
            loadBitmaps();
            layoutThumbs();
        }
    }

    /**
     * Returns true except when ACTION_DOWN finds nothing, or finds a thumb or the cut button while
     * playback is not stopped; in those cases FrameLayout's result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                downX = touchX;
                currentThumb = findTouchedThumb(touchX, touchY);
                // The indicator is checked before the play state, so it can be grabbed during
                // playback; grabbing it stops and resets the recorder and schedules the long
                // press.
                if (currentThumb == Thumb.INDICATE)
                {
                    pressOffset = touchX - indicatorHalfWidth;
                    handler.sendEmptyMessageAtTime(SeekHandler.MSG_INDICATE, event.getDownTime() + tapTimeout + longPressTimeout);
                    recordView.stopAndReset();
                    setAlphaAll(255);
                    invalidate();
                } else if (currentThumb == null || recordView.playState != AudioRecordView.RecordPlayState.PLAY_STOP)
                {
                    // Thumbs and the cut button respond only while the record view is in
                    // PLAY_STOP; otherwise, as for an empty touch, dragging is cleared and
                    // FrameLayout handles the event.
                    dragging = false;
                    return super.onTouchEvent(event);
                }
                else if (currentThumb == Thumb.CUT_BUTTON)
                {
                    // Shows the pressed look; the cut itself waits for ACTION_UP.
                    cutButtonDrawable.setState(new int[]{android.R.attr.state_pressed});
                    setAlphaAll(255);
                    invalidate();
                }
                else if (currentThumb == Thumb.THUMB_1 || currentThumb == Thumb.THUMB_2)
                {
                    // The raw down x is the base for the long-press seek; the indicator's base is
                    // instead shifted by half its width.
                    pressOffset = touchX;
                    handler.sendEmptyMessageAtTime(SeekHandler.MSG_INDICATE, event.getDownTime() + tapTimeout + longPressTimeout);
                    setAlphaAll(255);
                    invalidate();
                }
                // A fade queued by an earlier ACTION_UP is dropped so the control stays bright
                // during this gesture.
                if (handler.hasMessages(SeekHandler.MSG_HIDE))
                {
                    handler.removeMessages(SeekHandler.MSG_HIDE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // More than 20 px of travel before the long press fires cancels it and makes this
                // a pixel drag; once LONG_PRESS has begun, travel no longer cancels it.
                if (Math.abs(touchX - downX) > 20.0F && touchState != TouchState.LONG_PRESS)
                {
                    handler.removeMessages(SeekHandler.MSG_INDICATE);
                    touchState = TouchState.NONE;
                }
                if (touchState == TouchState.NONE && currentThumb == Thumb.THUMB_1)
                {
                    onThumbMove(touchX);
                }
                else if (touchState == TouchState.NONE && currentThumb == Thumb.THUMB_2)
                {
                    onThumb2Move(touchX);
                }
                else if (touchState == TouchState.NONE && currentThumb == Thumb.INDICATE)
                {
                    onIndicateMove(touchX);
                }
                else if (touchState == TouchState.LONG_PRESS && currentThumb == Thumb.THUMB_1)
                {
                    // Fine seek: the down position and the travel since down are both passed to
                    // updateSeekFromThumb, which turns them into a time and moves the thumb there.
                    leftTouchX = touchX;
                    float tx = pressOffset;
                    float tdx = touchX - tx;
                    updateSeekFromThumb(tx, tdx);
                    invalidate();
                }
                else if (touchState == TouchState.LONG_PRESS && currentThumb == Thumb.THUMB_2)
                {
                    rightTouchX = touchX;
                    float tx = pressOffset;
                    float tdx = touchX - tx;
                    updateSeekFromThumb(tx, tdx);
                    invalidate();
                }
                else if (touchState == TouchState.LONG_PRESS && currentThumb == Thumb.INDICATE)
                {
                    // Both positions are shifted by half the indicator width, so tdx equals the
                    // raw travel touchX - downX.
                    indicatorTouchOffset = touchX - indicatorHalfWidth;
                    float tx = pressOffset;
                    float tdx = indicatorTouchOffset - tx;
                    updateSeekFromIndicator(tx, tdx);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // Releasing a thumb cancels a long press that has not fired yet and returns to
                // NONE.
                if (currentThumb == Thumb.THUMB_1 || currentThumb == Thumb.THUMB_2)
                {
                    handler.removeMessages(SeekHandler.MSG_INDICATE);
                    touchState = TouchState.NONE;
                    this.invalidate();
                }
                else if (currentThumb == Thumb.CUT_BUTTON)
                {
                    cutButtonDrawable.setState(new int[]{-android.R.attr.state_pressed});
                    invalidate(cutButtonDrawable.getBounds());

                    // These two returns skip the delayed fade at the end of ACTION_UP, so the
                    // control stays bright.
                    if (!recordView.hasRecording())
                    {
                        return true;
                    }

                    // Coinciding thumbs select nothing to cut.
                    if (startTime == endTime)
                    {
                        return true;
                    }

                    // only allow a cut that leaves more than a second of audio
                    if (duration - (endTime - startTime) > 1000L)
                    {
                        (new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)))
                                .setTitle(context.getString(ResourceIdsSecondary.cutConfirmTitle))
                                .setMessage(context.getString(ResourceIdsSecondary.cutConfirmMessage))
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    // Reached when more than a second would remain: duration 5000
                                    // with start 1000 and end 4500 leaves 1500 ms. A start of 0
                                    // and end of 4500 leaves only 500 ms and shows the not-allowed
                                    // dialog instead.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Posts the cut to SeekHandler, which calls cutAndLoad.
                                        handler.sendEmptyMessage(SeekHandler.MSG_ACTION_CUT);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    else
                    {
                        (new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)))
                                .setTitle(context.getString(ResourceIdsSecondary.cutNotAllowedTitle))
                                .setMessage(context.getString(ResourceIdsSecondary.cutNotAllowedMessage))
                                .setPositiveButton("Ok", null).show();
                    }
                }
                else if (currentThumb == Thumb.INDICATE)
                {
                    // As with the thumbs, a long press that has not fired is cancelled before the
                    // record view is told to seek and play.
                    handler.removeMessages(SeekHandler.MSG_INDICATE);
                    touchState = TouchState.NONE;
                    invalidate();
                    recordView.seeking = true;
                    recordView.startPlayer();
                    recordView.updatePlayButton();
                }
                // Queues the fade to alpha 80 for 1500 ms after release; the next ACTION_DOWN or a
                // setAutoHideEnabled call removes it.
                handler.sendEmptyMessageDelayed(SeekHandler.MSG_HIDE, 1500L);
                break;
        }

        return true;
    }

    /**
     * Second path into the one-time load: when the view becomes VISIBLE (value 0) with a height
     * and nothing is loaded yet, it does what onSizeChanged does. isHeightChecked keeps the two
     * paths from loading twice.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == 0 && !isHeightChecked && getHeight() > 0)
        {
            isHeightChecked = true;
            loadBitmaps();
            layoutThumbs();
        }
    }

    /**
     * Returns both thumbs to the middle and the indicator to the start. clampThumbs then collapses
     * the thumbs, rebuilds the range bar, recomputes percents, times and labels from the new
     * positions, tells the listener and redraws. durationText is refreshed from the current
     * duration.
     */
    public void resetPositions()
    {
        leftThumbX = getWidth() *0.5f;
        rightThumbX = getWidth() *0.5f;
        cutButtonX = getWidth() * 0.5f + thumbHalfWidth - cutHalfWidth;
        indicatorX = padding - indicatorMargin;
        leftTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration * startPercent / 100L);
        rightTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration * endPercent / 100L);
        durationText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration);
        clampThumbs();
    }

    /**
     * Refreshes the three labels from the stored percents; startTime, endTime and indicatorTime
     * keep their old values until the next updateThumbPositions. Example: 50 percent of 60000 puts
     * 30000 ms in the left label.
     */
    public void setDuration(long duration)
    {
        this.duration = duration;
        leftTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration * this.startPercent / 100L);
        rightTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, this.duration * this.endPercent / 100L);
        durationText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, this.duration);
        this.invalidate();
    }

    /**
     * Moves both thumbs to the smaller of their two x positions, which empties the selection; 300
     * and 500 both become 300. The range bar then takes the one-pixel width, and
     * updateThumbPositions recomputes everything and notifies the listener.
     */
    public void clampThumbs()
    {
        float d3 = leftThumbX;

        if (d3 > rightThumbX)
        {
            leftThumbX = rightThumbX;
        }
        else
        {
            rightThumbX = d3;
        }

        float d6 = leftThumbX;
        // the range bar is at least one pixel wide
        int w = 1;

        if (d6 > rightThumbX)
        {
            int width = (int) (d6 - rightThumbX);

            if (width != 0)
            {
                w = width;
            }

            if (w > 0)
            {
                rightRange.set(0, 0, w, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }

        }
        else
        {
            int width = (int) (rightThumbX - d6);

            if (width != 0)
            {
                w = width;
            }

            if (w > 0)
            {
                rightRange.set(0, 0, w, ScreenUtils.scaleWidthPx(this.bitmapRangeBar.getHeight()));
            }
        }


        updateThumbPositions();
        invalidate();
    }

    /**
     * Only one listener is kept: a new call replaces it, and null stops the callbacks.
     */
    public void setSeekBarChangeListener(OnRangeChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Long-press seek for a thumb: the base time is the whole percent at touchX, and dragDistX
     * adds a fine offset. Example: width 1000, padding 52, thumbWidth 20 and touchX 490 give 50
     * percent; with duration 60000 and 10 px of drag, (3000000 + 50000) / 100 = 30500 ms.
     */
    public void updateSeekFromThumb(float touchX, float dragDistX)
    {
        int percent = (int) ((touchX - padding) * 100.0F / (getWidth() - (padding * 2 + thumbWidth)));
        long percentValue = percent;
        // each pixel of drag after the long press moves the time by 50 ms
        float dragOffset = dragDistX * 5000.0F;

        thumbDragText = ScreenUtils.formatDurationTenths(timeBuilder, timeFormatter, (long) (duration * percentValue + dragOffset) / 100L);
        seekTime = (long) ((duration * percentValue + dragOffset) / 100.0F);

        // The time goes to startTime or endTime according to whether the dragged thumb is
        // currently the left or the right one, not according to its name.
        if (currentThumb == Thumb.THUMB_1)
        {
            if (leftThumbX > rightThumbX)
            {
                rightTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, (long) ((duration * percentValue + dragOffset) / 100.0F));
                endTime = (long) ((duration * percentValue + dragOffset) / 100.0F);
            }
            else
            {
                leftTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, (long) ((duration * percentValue + dragOffset) / 100.0F));
                startTime = (long) ((duration * percentValue + dragOffset) / 100.0F);
            }
        }
        else if (currentThumb == Thumb.THUMB_2)
        {
            if (leftThumbX > rightThumbX)
            {
                leftTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, (long) ((duration * percentValue + dragOffset) / 100.0F));
                startTime = (long) ((duration * percentValue + dragOffset) / 100.0F);
            }
            else
            {
                rightTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, (long) ((duration * percentValue + dragOffset) / 100.0F));
                endTime = (long) ((duration * percentValue + dragOffset) / 100.0F);
            }
        }

        // Out-of-range times clamp to the track ends: below zero resets the start values, and
        // above duration resets the end values.
        if (seekTime < 0L)
        {
            seekTime = 0L;
            startTime = 0L;
            thumbDragText = ScreenUtils.formatDurationTenths(timeBuilder, timeFormatter, 0L);
            leftTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, 0L);
        }
        else if (seekTime > duration)
        {
            seekTime = duration;
            endTime = duration;
            thumbDragText = ScreenUtils.formatDurationTenths(timeBuilder, timeFormatter, duration);
            rightTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration);
        }

        // Moves the thumb to the clamped time. The listener then gets the new times, with the
        // percents from the last updateThumbPositions.
        setThumbPosition(seekTime);

        if (listener != null)
        {
            listener.onRangeChanged(startPercent, endPercent, startTime, endTime, indicatorTime);
        }

    }

    /**
     * Indicator version of updateSeekFromThumb, using the indicator's track formula; it sets
     * indicatorTime and the current-time label instead of the range times. Example: duration 60000
     * at 25 percent with -4 px of drag gives (1500000 - 20000) / 100 = 14800 ms.
     */
    public void updateSeekFromIndicator(float touchX, float dragDistX)
    {
        int percent = (int) ((touchX - padding + indicatorMargin) * 100.0F / (getWidth() - (padding * 2 + indicatorMargin - indicatorOffset + indicatorWidth)));
        long percentValue = percent;
        // each pixel of drag after the long press moves the time by 50 ms
        float dragOffset = dragDistX * 5000.0F;

        indicateDragText = ScreenUtils.formatDurationTenths(timeBuilder, timeFormatter, (long) (duration * percentValue + dragOffset) / 100L);
        indicatorTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, (long) ((duration * percentValue + dragOffset) / 100.0F));
        long time = (long) ((percentValue * duration + dragOffset) / 100.0F);
        indicatorSeekTime = time;
        indicatorTime = time;

        // The time is clamped into 0..duration before the indicator moves.
        if (time < 0L)
        {
            indicatorSeekTime = 0L;
            indicatorTime = 0L;
            indicateDragText = ScreenUtils.formatDurationTenths(timeBuilder, timeFormatter, 0L);
            indicatorTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, 0L);
        }
        else if (time > duration)
        {
            indicatorSeekTime = duration;
            indicatorTime = duration;
            indicateDragText = ScreenUtils.formatDurationTenths(timeBuilder, timeFormatter, duration);
            indicatorTimeText = ScreenUtils.formatDuration(timeBuilder, timeFormatter, duration);
        }

        setIndicatorTime(indicatorSeekTime);

        if (listener != null)
        {
            listener.onRangeChanged(startPercent, endPercent, startTime, endTime, indicatorTime);
        }
    }

    /**
     * Inverse of the indicatorPercent formula in updateThumbPositions, going from time to whole
     * percent to x. Example: 15000 of 60000 is 25, so indicatorX sits a quarter of the indicator
     * track past padding - indicatorMargin. Zero returns without moving, and the caller redraws.
     */
    public void setIndicatorTime(long time)
    {
        if (time == 0L) {
            return;
        }

        float f15 = (int) (time * 100L / duration);
        indicatorX = f15 * (getWidth() - (padding * 2 + indicatorMargin - indicatorOffset + indicatorWidth)) / 100.0F + padding - indicatorMargin;
    }


    /**
     * Runs the delayed steps of a gesture on the view's thread: the long-press switch, the fade
     * and the confirmed cut.
     */
    private class SeekHandler extends Handler {
        public static final int MSG_HIDE = 1000;
        public static final int MSG_INDICATE = 1;
        public static final int MSG_ACTION_CUT = 2000;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Fires tapTimeout + longPressTimeout after ACTION_DOWN unless a 20 px move or
                // ACTION_UP removed it first. It enters LONG_PRESS and seeds the seek with zero
                // drag, so the labels show the base time at once.
                case MSG_INDICATE:
                    if (currentThumb == Thumb.INDICATE)
                    {
                        touchState = TouchState.LONG_PRESS;
                        updateSeekFromIndicator(pressOffset, 0.0F);
                        invalidate();
                    }
                    else if (currentThumb == Thumb.THUMB_1 || currentThumb == Thumb.THUMB_2)
                    {
                        touchState = TouchState.LONG_PRESS;
                        updateSeekFromThumb(pressOffset, 0.0F);
                        invalidate();
                    }
                    break;
                // Fades back to the alpha the control starts with.
                case MSG_HIDE:
                    setAlphaAll(80);
                    invalidate();
                    break;
                // Posted by the Yes button of the cut confirmation dialog.
                case MSG_ACTION_CUT:
                    recordView.cutAndLoad();
                    break;
            }

        }
    }

    /**
     * Receives range changes: the two whole percents, the start and end times in milliseconds, and
     * the indicator time. updateThumbPositions, updateSeekFromThumb and updateSeekFromIndicator
     * call it.
     */
    public interface OnRangeChangeListener
    {
        void onRangeChanged(int leftPercent, int rightPercent, long leftTime, long rightTime, long indicatorTime);
    }
}
