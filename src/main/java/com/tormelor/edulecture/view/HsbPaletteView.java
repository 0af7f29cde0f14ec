/*
 * Builds a fixed-size colour panel over a background image. It holds a row of colour swatches and
 * three gradient seek bars stacked below it for hue, saturation and brightness. The panel computes
 * no colour itself. Swatch selections and seek-bar moves from all four children are forwarded
 * unchanged to one OnHsbPaletteListener, which has to combine them. The getters expose the
 * children so callers can read or set them directly.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class HsbPaletteView extends FrameLayout {

    /**
     * A single listener serves both kinds of child. The three bars use identical forwarding code,
     * so seekBarIndex is what tells them apart.
     */
    public interface OnHsbPaletteListener {
        void onColorBoxSelected(int colorBoxIndex, boolean selected, int blockColor);
        void onSeekBarChanged(int seekBarIndex, float position, int normalizedValue, MotionEvent event);
    }

    private ColorPaletteView colorPalette;
    private GradientSeekBar hueSeekBar;
    private GradientSeekBar saturationSeekBar;
    private GradientSeekBar brightnessSeekBar;
    private FrameLayout.LayoutParams layoutParams;
    private int viewXpos;
    private int viewYpos;

    private OnHsbPaletteListener listener;

    public HsbPaletteView(Context context, int viewXpos, int viewYpos) {
        super(context);
        this.viewXpos = viewXpos;
        this.viewYpos = viewYpos;
        // Panel is 387 by 319 scaled units, placed in its FrameLayout parent by left and top
        // margins.
        layoutParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(387), ScreenUtils.scaleWidthPx(319));
        layoutParams.setMargins(viewXpos, viewYpos, 0, 0);
        setLayoutParams(layoutParams);
        setBackgroundResource(ResourceIdsPrimary.hsbPaletteBackground);
        // Swatch row sits at (30, 69) scaled units inside the panel.
        colorPalette = new ColorPaletteView(context, ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(69));
        colorPalette.setOnColorBoxSelectedListener(new ColorPaletteView.OnColorBoxSelectedListener() {
            @Override
            public void onColorBoxSelected(int itemIndex, boolean isSelected, int blockColor) {
                // Events arriving before setOnHSBPaletteListener is called are dropped.
                if (listener != null)
                    listener.onColorBoxSelected(itemIndex, isSelected, blockColor);
            }
        });
        addView(colorPalette);

        // The three bars differ only in vertical position (125, 188 and 251, spaced 63 apart),
        // background resource and the integer 2, 3 or 4; width, height and the other arguments are
        // shared.
        hueSeekBar = new GradientSeekBar(context, ScreenUtils.scaleWidthPx(14),
                                            ScreenUtils.scaleWidthPx(125),
                                            ResourceIdsPrimary.hueSeekBarBackground, ResourceIdsPrimary.seekBarThumb,
                                            ScreenUtils.scaleWidthPx(362),
                                            ScreenUtils.scaleWidthPx(20),
                                            ScreenUtils.scaleWidthPx(14),
                                            ScreenUtils.scaleWidthPx(43),
                                2, true, 0f);
        hueSeekBar.setOnSeekBarChangedListener(new GradientSeekBar.OnSeekBarChangedListener() {
            @Override
            public void onSeekBarChanged(int seekBarIndex, float xpos, int normalizedXpos, MotionEvent event) {
                if (listener != null)
                    listener.onSeekBarChanged(seekBarIndex, xpos, normalizedXpos, event);
            }
        });
        addView(hueSeekBar);

        saturationSeekBar = new GradientSeekBar(context, ScreenUtils.scaleWidthPx(14),
                                                    ScreenUtils.scaleWidthPx(188),
                                                    ResourceIdsPrimary.saturationSeekBarBackground, ResourceIdsPrimary.seekBarThumb,
                                                    ScreenUtils.scaleWidthPx(362),
                                                    ScreenUtils.scaleWidthPx(20),
                                                    ScreenUtils.scaleWidthPx(14),
                                                    ScreenUtils.scaleWidthPx(43),
                                        3, true, 0f);
        saturationSeekBar.setOnSeekBarChangedListener(new GradientSeekBar.OnSeekBarChangedListener() {
            @Override
            public void onSeekBarChanged(int seekBarIndex, float xpos, int normalizedXpos, MotionEvent event) {
                if (listener != null)
                    listener.onSeekBarChanged(seekBarIndex, xpos, normalizedXpos, event);
            }
        });
        addView(saturationSeekBar);

        brightnessSeekBar = new GradientSeekBar(context, ScreenUtils.scaleWidthPx(14),
                                                            ScreenUtils.scaleWidthPx(251),
                                                            ResourceIdsPrimary.brightnessSeekBarBackground, ResourceIdsPrimary.seekBarThumb,
                                                            ScreenUtils.scaleWidthPx(362),
                                                            ScreenUtils.scaleWidthPx(20),
                                                            ScreenUtils.scaleWidthPx(14),
                                                            ScreenUtils.scaleWidthPx(43),
                                            4, true, 0f);
        brightnessSeekBar.setOnSeekBarChangedListener(new GradientSeekBar.OnSeekBarChangedListener() {
            @Override
            public void onSeekBarChanged(int seekBarIndex, float xpos, int normalizedXpos, MotionEvent event) {
                if (listener != null)
                    listener.onSeekBarChanged(seekBarIndex, xpos, normalizedXpos, event);
            }
        });
        addView(brightnessSeekBar);
    }

    /**
     * Returns the bar built in the constructor unless setB_seekBar has replaced the field.
     */
    public GradientSeekBar getB_seekBar() {
        return brightnessSeekBar;
    }

    public ColorPaletteView getColorBlockCv() {
        return colorPalette;
    }

    public GradientSeekBar getH_seekBar() {
        return hueSeekBar;
    }

    public GradientSeekBar getS_seekBar() {
        return saturationSeekBar;
    }

    public int getViewXpos() {
        return viewXpos;
    }

    public int getViewYpos() {
        return viewYpos;
    }

    /**
     * Replaces only the field: the old bar stays attached to the layout, and the new one is
     * neither added nor wired to the listener. The same holds for the other setters below.
     */
    public void setB_seekBar(GradientSeekBar brightnessSeekBar) {
        this.brightnessSeekBar = brightnessSeekBar;
    }

    public void setColorBlockCv(ColorPaletteView colorPalette) {
        this.colorPalette = colorPalette;
    }

    public void setH_seekBar(GradientSeekBar hueSeekBar) {
        this.hueSeekBar = hueSeekBar;
    }

    /**
     * Holds one listener at a time; a new call replaces the previous one, and null stops
     * forwarding.
     */
    public void setOnHSBPaletteListener(OnHsbPaletteListener listener) {
        this.listener = listener;
    }

    public void setS_seekBar(GradientSeekBar saturationSeekBar) {
        this.saturationSeekBar = saturationSeekBar;
    }

    public void setViewXpos(int viewXpos) {
        this.viewXpos = viewXpos;
    }

    public void setViewYpos(int viewYpos) {
        this.viewYpos = viewYpos;
    }
}
