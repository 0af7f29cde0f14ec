/*
 * Shows a draggable magnifier panel over contentView that works in two modes. In hand mode it sits
 * at the bottom of the display as a plain background image; dragging moves it, and a short tap
 * sends a synthesized down/up pair to touchTarget at a fixed point inside the panel. Dragging the
 * panel above the top edge switches to magnify mode. In that mode the panel is pinned to the top,
 * captureContent snapshots contentView, and updatePreview shows a slice of the snapshot chosen by
 * the panel's left margin. Touches on the preview are mapped back through mapToContent, replayed
 * on contentView, and then the snapshot is refreshed.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

/**
 * Magnifier 패널
 */
public class MagnifierView extends FrameLayout {
    private Context context;

    private FrameLayout contentView;            // Magnifier 원본 화면
    /**
     * Receives the synthesized tap events in hand mode, while contentView receives the mapped
     * events in magnify mode.
     */
    private FrameLayout touchTarget;            // 터치 이벤트를 적용할 대상 레이어(View)
    /**
     * Square child whose background is replaced with the scaled slice on every updatePreview;
     * hidden in hand mode.
     */
    private FrameLayout previewFrame;        // 확대 화면
    /**
     * Added after previewFrame, so its border image is drawn on top of the preview; hidden in hand
     * mode.
     */
    private FrameLayout borderFrame;        // 테두리 이미지

    private FrameLayout.LayoutParams layoutParams;
    /**
     * Raw screen position of the previous event, so each ACTION_MOVE shifts the margins by the
     * delta since the last event rather than since the down.
     */
    private int lastRawX, lastRawY;

    /**
     * In hand mode a down whose panel-local y is above this is declined, so only the lower part of
     * the panel can be grabbed.
     */
    private final int grabOffset = ScreenUtils.scaleWidthPx(45);
    /**
     * Point inside the panel where hand-mode taps are delivered; eventOffsetY is also how far
     * above the top the panel must be dragged to enter magnify mode.
     */
    private final int eventOffsetX = ScreenUtils.scaleWidthPx(47);
    private final int eventOffsetY = ScreenUtils.scaleWidthPx(21);
    private final int windowWidth = ScreenUtils.scaleWidthPx(105);
    private final int windowHeight = ScreenUtils.scaleWidthPx(160);
    /**
     * Both sides scale the same value, so the source slice taken from contentView is a square as
     * tall as the content.
     */
    private final int magnifyWidth = ScreenUtils.scaleWidthPx(105);        // Magnifiy 패널 확대 이미지 넓이
    private final int magnifyHeight = ScreenUtils.scaleWidthPx(105);        // Magnifiy 패널 확대 이미지 높이

    private MagnifierMode mode = MagnifierMode.HAND_MODE;
    /**
     * Raw position of the last down, used for the tap-distance test and to tell whether a
     * magnify-mode gesture began on the preview (downY <= magnifyHeight) or on the handle below
     * it.
     */
    private int downX = 0, downY = 0; // 터치 다운 지점 (단위 px)

    /**
     * Full-size snapshot of contentView; updatePreview crops from it, so it must have been
     * captured in magnify mode first.
     */
    private Bitmap magnifiedBitmap = null;    // content 화면에 대한 비트맵 이미지

    private enum MagnifierMode {
        HAND_MODE, MAGNIFY_MODE
    }

    public MagnifierView(Context context, FrameLayout touchTarget, FrameLayout contentView) {
        super(context);

        this.context = context;
        this.touchTarget = touchTarget;
        this.contentView = contentView;

        init();
    }

    /**
     * 돋보기 화면 좌표를 contentView 상의 좌표로 매핑하는 메서드
     * 전체 뷰의 넓이와 돋보기 모드에서의 넓이의 배율을 여기서 사용한다
     */
    private PointF mapToContent(int x, int y) {
        PointF location = new PointF();

        int boardWidth = contentView.getWidth();
        int boardHeight = contentView.getHeight();

        int magnifyLeftMargin = layoutParams.leftMargin;    // magnifier 패널의 left margin (돋보기 기준 좌표점)

        // 연산 순서 중요
        int previewWidth = boardHeight * magnifyWidth / magnifyHeight;
        // Same start column that updatePreview computes, plus x scaled by previewWidth /
        // magnifyWidth, with products taken before division so integer truncation doesn't lose the
        // ratio; e.g. content 1000x600, magnify 100, margin 450 gives 400*450/900 = 200, and
        // preview x 50 maps to 200 + 50*600/100 = 500.
        location.x = Math.round((float) ((boardWidth - previewWidth) * magnifyLeftMargin) / (boardWidth - magnifyWidth)) +
                (float) x * previewWidth / magnifyWidth;
        // The slice always starts at content row 0 and spans the full height, so y only scales: y
        // 25 maps to 25*600/100 = 150.
        location.y = 0 + (float) y * boardHeight / magnifyHeight;

        return location;
    }

    private void init() {
        // 돋보기 패널 초기 설정 (초기값: HAND_MODE)
        layoutParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        // Puts the panel's bottom at the display bottom; resetPosition restores the same spot.
        layoutParams.setMargins(0, ScreenUtils.displayHeight - windowHeight, 0, 0);
        setLayoutParams(layoutParams);
        setBackgroundResource(ResourceIdsPrimary.magnifierBackground);

        previewFrame = new FrameLayout(context);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(magnifyWidth, magnifyWidth);
        fl.setMargins(0, 0, 0, 0);
        previewFrame.setLayoutParams(fl);
        addView(previewFrame);

        borderFrame = new FrameLayout(context);
        FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        fl2.setMargins(0, 0, 0, 0);
        borderFrame.setLayoutParams(fl2);
        borderFrame.setBackgroundResource(ResourceIdsPrimary.magnifierBorder);
        addView(borderFrame);

        // Mode is HAND_MODE here, so this only hides the frames and takes no snapshot.
        applyMode();
    }

    /**
     * 확대된 Preview 화면 영역만큼 잘라서 전개하는 메서드
     */
    private void updatePreview() {
        int contentWidth = contentView.getWidth();
        int contentHeight = contentView.getHeight();

        // 돋보기 배율에 맞춘 원본 영역
        int previewHeight = contentHeight;
        int previewWidth = previewHeight * magnifyWidth / magnifyHeight;

        int srcMarginX = layoutParams.leftMargin;
        int validRegionWidth = contentWidth - previewWidth;

        // Maps the left margin range 0..contentWidth-magnifyWidth linearly onto slice starts
        // 0..contentWidth-previewWidth, so the slice reaches the right edge when the panel does;
        // margin 450 of 900 with 400 spare columns gives 200.
        int startX = Math.round((float) (validRegionWidth * srcMarginX) / (contentWidth - magnifyWidth));
        Bitmap croppedBitmap = Bitmap.createBitmap(magnifiedBitmap, startX, 0, previewWidth, contentHeight);
        // Filtering is off, so scaling uses nearest-pixel sampling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, magnifyWidth, magnifyHeight, false);

        // The uncropped snapshot stays in magnifiedBitmap, so later handle drags can recrop
        // without recapturing.
        previewFrame.setBackgroundDrawable(new BitmapDrawable(scaledBitmap));
        croppedBitmap.recycle();
    }

    private void applyMode() {
        if(mode == MagnifierMode.HAND_MODE) {
            previewFrame.setVisibility(View.INVISIBLE);
            borderFrame.setVisibility(View.INVISIBLE);
        }
        else {
            previewFrame.setVisibility(View.VISIBLE);
            borderFrame.setVisibility(View.VISIBLE);
            // Entering magnify mode always takes a fresh snapshot so the preview matches the
            // current content.
            captureContent();
        }
    }

    /**
     * Magnifier 위치, 상태 초기화
     */
    public void resetPosition() {
        // Leaving magnify mode hides the preview before the panel moves back to the bottom.
        if(mode == MagnifierMode.MAGNIFY_MODE) {
            mode = MagnifierMode.HAND_MODE;
            applyMode();
        }

        layoutParams.setMargins(
                0,
                ScreenUtils.displayHeight - windowHeight,
                0,
                0);
        setLayoutParams(layoutParams);
    }

    /**
     * contentView를 Bitmap화 하는 메서드
     */
    public void captureContent() {
        // No-op in hand mode, so it can be called after any content change.
        if(mode == MagnifierMode.MAGNIFY_MODE) {
            int width = contentView.getWidth();
            int height = contentView.getHeight();

            if(magnifiedBitmap != null && magnifiedBitmap.isRecycled() == false) {
                magnifiedBitmap.recycle();
            }
            // Sized from contentView's current size, so contentView must already be laid out with
            // nonzero width and height; RGB_565 keeps no alpha.
            magnifiedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(magnifiedBitmap);
            contentView.draw(canvas);

            updatePreview();
        }
    }

    /**
     * magnifier 패널에 대한 터치이벤트
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /**
         * 패널 터치 이벤트 연산
         */
        int x = (int) event.getX();                                // magnifier 패널에서의 x좌표
        int y = (int) event.getY();                                // magnifier 패널에서의 y좌표
        int rawX = (int) event.getRawX();                // 화면에서의 x좌표
        int rawY = (int) event.getRawY();                // 화면에서의 y좌표
        // Only a declined hand-mode grab returns false; every other event, including unhandled
        // actions, is reported consumed.
        boolean eventUsed = true;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = rawX; downY = rawY;                                        // 다운 좌표값 저장
                lastRawX = rawX; lastRawY = rawY;

                // 돋보기를 잡지 못한 경우
                if((mode == MagnifierMode.HAND_MODE) && (y < grabOffset)) {
                    // 이벤트를 소비하지 않음
                    eventUsed = false;
                    // Declining the down means the rest of this gesture is not delivered to this
                    // view.
                    break;
                }

                // 돋보기 화면 안에서 터치 이벤트가 발생, 화면 좌표를 근거로 터치 포인트의 위치 확보
                if((mode == MagnifierMode.MAGNIFY_MODE) && (rawY <= magnifyHeight)) {

                    // Only a down on the preview area, tested against raw y, is replayed; a lower
                    // down in magnify mode just starts a handle drag.
                    PointF location = mapToContent(x, y);
                    // Single-pointer down at the mapped content point, with the original down time
                    // so the up replayed later pairs with it.
                    MotionEvent convEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                            MotionEvent.ACTION_DOWN, location.x, location.y, 1, 1, 0, 0, 0, 0, 0);
                    contentView.dispatchTouchEvent(convEvent);
                    convEvent.recycle();
                    // Recaptured so the preview shows how contentView reacted.
                    captureContent();                            // 확대된 미리 보기 이미지로 replacing
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // 손가락 모드일 때 돋보기를 드래그
                if(mode == MagnifierMode.HAND_MODE) {
                    // The panel follows the finger in both axes; only the bottom edge is clamped,
                    // and the left margin is clamped only when entering magnify mode.
                    layoutParams.leftMargin += (rawX - lastRawX);
                    layoutParams.topMargin += (rawY - lastRawY);

                    // 수직 구간 제한
                    if(layoutParams.topMargin > ScreenUtils.displayHeight - windowHeight) {
                        layoutParams.topMargin = ScreenUtils.displayHeight - windowHeight;
                    }
                    else if(layoutParams.topMargin < -1 * eventOffsetY) {
                        // Left margin is clamped so the whole panel stays within the display
                        // width, and the top is pinned to 0.
                        mode = MagnifierMode.MAGNIFY_MODE;

                        if(layoutParams.leftMargin < 0) {
                            layoutParams.leftMargin = 0;
                        }
                        else if(layoutParams.leftMargin > (ScreenUtils.displayWidth - windowWidth)) {
                            layoutParams.leftMargin = ScreenUtils.displayWidth - windowWidth;
                        }

                        layoutParams.topMargin = 0;

                        applyMode();                // 확대 모드로 전환
                    }
                }
                // 돋보기 이미지 아래를 잡아서 끌기하는 경우
                else {
                    // Only a gesture that began below the preview drags; moves that began on the
                    // preview are neither applied nor replayed to contentView.
                    if(downY > magnifyHeight) {
                        layoutParams.leftMargin += (rawX - lastRawX);

                        // 아래로 충분히 끌면 손가락 모드로 전환
                        if(rawY > (eventOffsetY + windowHeight)) {
                            mode = MagnifierMode.HAND_MODE;
                            // Drops back to hand mode under the finger: with unscaled 160 and 45,
                            // the top becomes rawY - 160 + 38, so the finger sits 122 px below the
                            // top, inside the grabbable area.
                            layoutParams.topMargin = rawY - windowHeight + ((windowHeight - grabOffset) / 3);
                            applyMode();
                        }
                        else {
                            if(layoutParams.leftMargin < 0) {
                                layoutParams.leftMargin = 0;
                            }
                            else if(layoutParams.leftMargin > (ScreenUtils.displayWidth - windowWidth)) {
                                layoutParams.leftMargin = ScreenUtils.displayWidth - windowWidth;
                            }

                            // Recrops the existing snapshot for the new margin without
                            // recapturing.
                            updatePreview();    //  확대된 미리 보기 이미지 갱신
                        }
                    }
                }

                // Applied on every move even when nothing changed; lastRaw is updated afterwards
                // so the next delta starts here.
                setLayoutParams(layoutParams);
                lastRawX = rawX; lastRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                // 짧은 시간, 작은 이동 거리 이하인 경우 touch event 처리..
                // 손가락 모드
                if(mode == MagnifierMode.HAND_MODE) {
                    long tapTime = event.getEventTime() - event.getDownTime();
                    int timeout = ViewConfiguration.getTapTimeout();

                    if((tapTime < timeout) &&
                            (Math.abs(downX - rawX) < ScreenUtils.scaleWidthPx(10)) &&
                            (Math.abs(downY - rawY) < ScreenUtils.scaleWidthPx(10))) {

                        // Pressed image gives feedback, and the delayed runnable below restores
                        // the normal one after the tap timeout.
                        setBackgroundResource(ResourceIdsPrimary.magnifierPressedBackground);

                        // Coordinates are the panel margins plus the fixed offsets, i.e. the
                        // panel's position in its parent, not a position inside contentView.
                        MotionEvent conv = MotionEvent.obtain(event.getDownTime(), event.getDownTime(),
                                MotionEvent.ACTION_DOWN, layoutParams.leftMargin + eventOffsetX, layoutParams.topMargin + eventOffsetY,
                                1, 1, 0, 0, 0, 0, 0);
                        // 대상 레이어로 이벤트 전파
                        touchTarget.dispatchTouchEvent(conv);
                        conv.recycle();

                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setBackgroundResource(ResourceIdsPrimary.magnifierBackground);
                            }
                        }, ViewConfiguration.getTapTimeout());

                        // Up 발생시 touch event 전파..
                        conv = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                                MotionEvent.ACTION_UP, layoutParams.leftMargin + eventOffsetX, layoutParams.topMargin + eventOffsetY,
                                1, 1, 0, 0, 0, 0, 0);
                        // 대상 레이어로 이벤트 전파
                        touchTarget.dispatchTouchEvent(conv);
                        // The up is dispatched at once; only the background restore is delayed.
                        conv.recycle();
                    }
                }
                else if(downY <= magnifyHeight) {
                    // 돋보기 화면 안에서 터치 이벤트가 발생, 화면 좌표를 근거로 터치 포인트의 위치 확보
                    PointF location = mapToContent(x, y);
                    // Chosen by where the gesture began, not where it ends, and mapped from the
                    // current x, y as for the down.
                    MotionEvent convEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                            MotionEvent.ACTION_UP, location.x, location.y, 1, 1, 0, 0, 0, 0, 0);
                    contentView.dispatchTouchEvent(convEvent);
                    convEvent.recycle();
                    captureContent();        //  확대된 미리 보기 이미지로 replacing
                }
                break;
        }

        return eventUsed;
    }

}
