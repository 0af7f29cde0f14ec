/*
 * Places a fixed-size frame at xPos/yPos through layout margins and stacks an HSB palette and a
 * swatch palette in the same area, with the swatch palette showing first. Two transparent buttons
 * act as tabs that swap which palette is visible. Callbacks from both palettes, plus tab clicks
 * reporting the new index (0 swatch, 1 HSB), are forwarded to a single PaletteActionListener when
 * one is set. After a tab click, only the tab leading to the hidden palette stays visible.
 * setSelectedTab applies the same visibility states in code without notifying the listener.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.util.ScreenUtils;

/**
 * Compound palette view that swaps between the HSB gradient palette and the swatch grid palette.
 */
public class PaletteSwitcherView extends FrameLayout {
    /**
     * Both dimensions go through width scaling, so the 387x319 proportion is kept on every screen.
     */
    private final int paletteWidth = ScreenUtils.scaleWidthPx(
            387);
    private final int paletteHeight = ScreenUtils.scaleWidthPx
            (319);
    /**
     * Margins on these params put the frame at the given position inside a parent FrameLayout.
     */
    private FrameLayout.LayoutParams layoutParams;
    private Button swatchTab;
    private Button hsbTab;
    private HsbPaletteView hsbPaletteView;
    private ColorPaletteView2 swatchPaletteView;
    /**
     * 0 means the swatch palette and 1 the HSB palette; the default of 0 matches the swatch
     * palette being visible at construction.
     */
    private int currentPaletteIndex;
    /**
     * These copies are read by getViewXpos/getViewYpos; the setters change only these fields, not
     * the layout margins.
     */
    private int xPos;
    private int yPos;
    private PaletteActionListener paletteListener;

    public PaletteSwitcherView(Context context, int xPos, int yPos) {
        super(context);

        this.xPos = xPos;
        this.yPos = yPos;
        layoutParams = new FrameLayout.LayoutParams(paletteWidth,
                paletteHeight);
        layoutParams.leftMargin = xPos;
        layoutParams.topMargin = yPos;
        setLayoutParams(layoutParams);

        // Starts hidden. Its two callbacks are forwarded under other names: onColorBoxSelected
        // becomes onHsbChanged and onSeekBarChanged becomes onHsbTouched, with arguments passed
        // unchanged.
        hsbPaletteView = new HsbPaletteView(context, 0, 0);
        hsbPaletteView.setVisibility(View.INVISIBLE);
        hsbPaletteView
                .setOnHSBPaletteListener(new HsbPaletteView
                        .OnHsbPaletteListener() {
                    @Override
                    public void onColorBoxSelected(int color, boolean fromUser,
                                                   int colorWay) {
                        // Events arriving before a listener is set are dropped.
                        if (paletteListener != null) {
                            paletteListener.onHsbChanged(color, fromUser,
                                    colorWay);
                        }
                    }

                    @Override
                    public void onSeekBarChanged(int progress, float ratio,
                                                 int colorWay, MotionEvent event) {
                        if (paletteListener != null) {
                            paletteListener.onHsbTouched(progress, ratio,
                                    colorWay, event);
                        }
                    }
                });

        addView(hsbPaletteView);

        // Visible from the start, matching the initial currentPaletteIndex of 0.
        swatchPaletteView = new ColorPaletteView2(context, 0, 0);
        swatchPaletteView.setVisibility(View.VISIBLE);
        swatchPaletteView
                .setOnSwatchPaletteListener(new ColorPaletteView2
                        .OnSwatchPaletteListener() {
                    @Override
                    public void onSwatchPicked(int colorIndex, int swatchIndex) {
                        // Color index and swatch index are passed through unchanged.
                        if (paletteListener != null) {
                            paletteListener.onSwatchPicked(colorIndex, swatchIndex);
                        }
                    }
                });

        addView(swatchPaletteView);

        // Make swatch colors clickable  default
        swatchTab = new Button(context);
        // Each tab is a scaled 112x35 transparent hit area along the top edge, with the swatch tab
        // at x 40 and the HSB tab at x 236. Both tabs are added after the palettes, so FrameLayout
        // draws them above and they receive touches first. Both tabs start out visible.
        FrameLayout.LayoutParams swatchTabParam = new FrameLayout.LayoutParams(
                ScreenUtils.scaleWidthPx(112),
                ScreenUtils.scaleWidthPx(35));
        swatchTabParam.setMargins(ScreenUtils.scaleWidthPx(
                40), 0, 0, 0);
        swatchTab.setLayoutParams(swatchTabParam);
        swatchTab.setBackgroundColor(Color.TRANSPARENT);
        addView(swatchTab);
        swatchTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears the new index before visibility changes; this tab then hides
                // itself and reveals the HSB tab so the user can switch back.
                currentPaletteIndex = 0;

                if (paletteListener != null) {
                    paletteListener.onPaletteSelected(currentPaletteIndex);
                }

                hsbTab.setVisibility(View.VISIBLE);
                swatchTab.setVisibility(View.INVISIBLE);
                swatchPaletteView.setVisibility(View.VISIBLE);
                hsbPaletteView.setVisibility(View.INVISIBLE);
            }
        });

        //hsb palette colors clickable
        hsbTab = new Button(context);
        FrameLayout.LayoutParams hsbTabParam = new FrameLayout.LayoutParams(
                ScreenUtils.scaleWidthPx(112),
                ScreenUtils.scaleWidthPx(35));
        hsbTabParam.setMargins(ScreenUtils.scaleWidthPx(
                236), 0, 0, 0);
        hsbTab.setLayoutParams(hsbTabParam);
        hsbTab.setBackgroundColor(Color.TRANSPARENT);
        addView(hsbTab);
        hsbTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the swatch tab: the index becomes 1, the HSB palette shows, and only
                // the swatch tab remains clickable.
                currentPaletteIndex = 1;

                if (paletteListener != null) {
                    paletteListener.onPaletteSelected(currentPaletteIndex);
                }

                hsbTab.setVisibility(View.INVISIBLE);
                swatchTab.setVisibility(View.VISIBLE);
                swatchPaletteView.setVisibility(View.INVISIBLE);
                hsbPaletteView.setVisibility(View.VISIBLE);
            }
        });
    }

    public int getCurrentPaletteIndex() {
        return currentPaletteIndex;
    }

    public HsbPaletteView getHsbPaletteCv() {
        return hsbPaletteView;
    }

    public ColorPaletteView2 getSwatchPaletteCv() {
        return swatchPaletteView;
    }

    public int getViewXpos() {
        return xPos;
    }

    public int getViewYpos() {
        return yPos;
    }

    public void setCurrentPaletteIndex(int idx) {
        currentPaletteIndex = idx;
    }

    /**
     * Only the reference changes; the frame's children are not touched. Later tab clicks and
     * setSelectedTab toggle the visibility of whichever object this field holds.
     */
    public void setHsbPaletteCv(HsbPaletteView hsbPaletteView) {
        this.hsbPaletteView = hsbPaletteView;
    }

    public void setOnPaletteActionListener(PaletteActionListener listener) {
        this.paletteListener = listener;
    }

    /**
     * Any value other than 1 selects the swatch palette. No listener callback is made, unlike a
     * tab click.
     */
    public void setSelectedTab(int tabIndex) {
        if (tabIndex == 1)  // hsb view 선택확인
        {
            currentPaletteIndex = 1;
            swatchTab.setVisibility(View.VISIBLE);
            hsbTab.setVisibility(View.INVISIBLE);
            swatchPaletteView.setVisibility(View.INVISIBLE);
            hsbPaletteView.setVisibility(View.VISIBLE);
        } else {
            currentPaletteIndex = 0;
            hsbTab.setVisibility(View.VISIBLE);
            swatchTab.setVisibility(View.INVISIBLE);
            swatchPaletteView.setVisibility(View.VISIBLE);
            hsbPaletteView.setVisibility(View.INVISIBLE);
        }
    }

    public void setSwatchPaletteCv(ColorPaletteView2 paletteCv) {
        this.swatchPaletteView = paletteCv;
    }

    public void setViewXpos(int xPos) {
        this.xPos = xPos;
    }

    public void setViewYpos(int yPos) {
        this.yPos = yPos;
    }

    /**
     * paletteIndex uses the same 0/1 meaning as currentPaletteIndex; the other three callbacks
     * relay the child palettes' events.
     */
    public interface PaletteActionListener {
        public void onHsbChanged(int color, boolean fromUser, int colorway);

        public void onSwatchPicked(int colorIndex, int swatchIndex);

        public void onHsbTouched(int progress, float ratio, int colorway, MotionEvent m);

        public void onPaletteSelected(int paletteIndex);
    }
}
