/*
 * Draws one tool icon, optionally over a highlight image, at a fixed size inside ToolBoxView. A
 * touch-down followed by an up becomes one onItemEvent call carrying the item's serial number. The
 * highlight shows only from the down until the up or cancel; the owner clears other items through
 * deselect, and setBtnEnable dims the icon and switches this touch handling off.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class ToolItemView extends View{
    private Bitmap highlightBitmap;                        // selected 상태 하이라이트
    private Bitmap iconBitmap;

    private OnToolItemEventListener itemListener;
    private int serialNumber;                                        // Serial Number
    private Paint paint;                                                    // Paint 클래스 object
    /**
     * When false, every touch goes to the default View handling and the item never reports.
     */
    private boolean enabled = true;
    /**
     * Used for both the layout size and the two bitmaps, so the images fill the item exactly.
     */
    private final int itemWidth = ScreenUtils.scaleInt(true, 50);
    private final int itemHeight = ScreenUtils.scaleInt(false, 51);

    private FrameLayout.LayoutParams layoutParams;
    private int viewXpos, viewYpos;

    /**
     * Set on an accepted down and cleared on up or cancel; a gesture whose up or cancel never
     * arrives leaves it set.
     */
    private boolean pressed;   // 터치 다운 상태
    private boolean selected;  // 하이라이트 표시 상태


    public ToolItemView(Context context, int X, int Y,
                        int imageResId, int number) {
        super(context);

        this.viewXpos = X;                                        // ToolBoxView 내 상대좌표
        this.viewYpos = Y;
        serialNumber = number;                              // ToolItemView object의 구분 번호 (0 ~ 6)
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);  // anti-aliasing flag 이름으로 지정

        layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);    // 50 x 51
        layoutParams.leftMargin = X;
        layoutParams.topMargin = Y;

        setLayoutParams(layoutParams);

        this.highlightBitmap = ScreenUtils.loadScaledBitmap(context, ResourceIdsPrimary.toolItemHighlight, itemWidth, itemHeight);    // 하이라이트 이미지로 지정
        this.iconBitmap = ScreenUtils.loadScaledBitmap(context, imageResId, itemWidth, itemHeight);

    }

    public void deselect() {
        selected = false;
        invalidate();
    }

    public int getItemSerialNumber() { return serialNumber; }

    public int getViewXpos() { return viewXpos; }

    public int getViewYpos() { return viewYpos; }

    @Override
    protected void onDraw(Canvas canvas){
        // Highlight first, so the icon is drawn over it.
        if(selected) {															// selected 상태이면 하이라이트를 먼저 그림
            canvas.drawBitmap(highlightBitmap, 0, 0, paint);
        }
        canvas.drawBitmap(iconBitmap, 0, 0, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Ignores the parent's specs and always reports the fixed item size.
        setMeasuredDimension(itemWidth, itemHeight);
    }

    /**
     * Pressed : 터치 다운 상태
     * selected : selected (highlight) 표시, 눌린 채로 떼면 리스너 호출
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(enabled == false) {
            return super.onTouchEvent(event);
        }

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A stale pressed flag from an unfinished gesture is cleared and this down
                // declined, so the next down starts normally.
                if(pressed) {
                    pressed = false;
                    return false;
                }
                pressed = true;
                selected = true;

                invalidate();
                // Accepting the down makes this item receive the rest of the gesture, including
                // the up even if the finger has slid off it.
                return true;
            case MotionEvent.ACTION_UP:
                if(pressed) {
                    if(selected) {
                        if(itemListener != null) {
                            // selected is always true here, so the owner always receives true.
                            itemListener.onItemEvent(serialNumber, selected);
                        }
                        invalidate();
                    }

                    pressed = false;
                    // Flags are cleared right after invalidate, so the redraw shows the plain
                    // icon; the highlight lasts only while the finger is down.
                    selected = false;
                }

                return false;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                selected = false;
                invalidate();
                return false;
            default :
                // Moves fall through here and leave pressed set, so any later up still reports.
                return super.onTouchEvent(event);
        }
    }

    public void setBtnEnable(boolean enable) {
        this.enabled = enable;

        if(enable) {
            paint.setAlpha(255);
        }
        else {
            // 85 of 255 draws both bitmaps at about one-third opacity because they share this
            // paint.
            paint.setAlpha(85);
        }
        invalidate();
    }

    /**
     * Changing the number changes the id reported and the match used by ToolBoxView when clearing
     * other items.
     */
    public void setItemSerialNumber(int number) { serialNumber = number;	}

    //ToolBoxView에서 지정한 itemListener를 등록
    public void setOnToolItemEventListener(OnToolItemEventListener listener) { this.itemListener = listener; }

    public void setViewXpos(int X) { this.viewXpos = X; }

    public void setViewYpos(int Y) { this.viewYpos = Y; }

    /**
     * ToolBoxView에서 각 ToolItemView에 등록
     */
    public interface OnToolItemEventListener {

        //int id - ToolItemView의 Sequence (0 ~ 6), boolean selected - selected 상태
        public void onItemEvent(int id, boolean selected);
    }
}
