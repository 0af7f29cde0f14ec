package com.tormelor.edulecture.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Button;

/** Button that can render its text label with an outline stroke around it. */
public class OutlinedButton extends Button {
    private float outlineWidth = 0.0f;
    private int outlineColor;
    private boolean outlineEnabled = false;

    public OutlinedButton(Context context) {
        super(context);
    }

    public void setOutline(float width, int color) {
        outlineWidth = width;
        outlineColor = color;
        outlineEnabled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing in this class turns the outline off again once setOutline is called.
        if (outlineEnabled) {
            // backup the original colors and set paint for drawing outline
            ColorStateList temp = getTextColors();
            // The stroke pass is drawn first, so the normal fill drawn after it covers the
            // stroke's inner half and leaves the outline around the glyphs.
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(outlineWidth);
            setTextColor(outlineColor);
            // draw an outline
            super.onDraw(canvas);
            // set the original paint style to draw the text
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(temp);
        }
        // draw the text
        super.onDraw(canvas);
    }
}
