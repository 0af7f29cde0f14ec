/*
 * Lays out eight swatches in one horizontal row, fills them with preset colours and starts with
 * the first one selected. Each swatch's tap is forwarded to an outer listener, after which every
 * other swatch is deselected, so one highlight remains. selectedIndex is shared by all methods. It
 * decides which swatch setBlockColor recolours, and several setters move it without changing the
 * highlight.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.util.ScreenUtils;

public class ColorPaletteView extends FrameLayout {

    public interface OnColorBoxSelectedListener {
        void onColorBoxSelected(int itemIndex, boolean isSelected, int blockColor);
    }

    private ColorItemView[] colorItems;

    /**
     * Fixes the array length; setColorItemSelect checks indices against it.
     */
    private final int blockCount = 8;
    private final int blockWidth = ScreenUtils.scaleWidthPx(38);
    private final int blockHeight = ScreenUtils.scaleWidthPx(39);
    private final int blockGap = ScreenUtils.scaleWidthPx(4);
    private int width;
    private int height;
    private int viewXpos;
    private int viewYpos;

    /**
     * Slot recoloured by setBlockColor(int); starts at 0, matching the first swatch selected in
     * the constructor.
     */
    private int selectedIndex;

    private OnColorBoxSelectedListener colorBoxListener;

    private FrameLayout.LayoutParams layoutParams;

    public ColorPaletteView(Context context, int viewXpos, int viewYpos) {
        super(context);
        // Eight blocks and seven gaps: unscaled, 8 × 38 + 7 × 4 = 332.
        width = blockWidth * blockCount + blockGap * (blockCount - 1);
        height = blockHeight;
        this.viewXpos = viewXpos;
        this.viewYpos = viewYpos;
        colorItems = new ColorItemView[blockCount];
        for (int i = 0; i < colorItems.length; i++) {
            // Swatch i sits at i × (block + gap); swatch 2, for example, starts at 84 unscaled.
            // All start white until the preset colours below overwrite them.
            colorItems[i] = new ColorItemView(context, blockWidth * i + blockGap * i, 0, Color.WHITE, i);
            colorItems[i].setOnColorItemTouchedListener(new ColorItemView.OnColorItemTouchedListener() {
                @Override
                public void onColorItemTouched(int serialNumber, boolean isSelected, MotionEvent event, int blockColor) {
                    // The outer listener runs before selectedIndex changes, so during that call
                    // getCurrentSelectedColorItemIndex still returns the old slot.
                    if (colorBoxListener != null)
                        colorBoxListener.onColorBoxSelected(serialNumber, isSelected, blockColor);
                    // when selected, deselect others :
                    selectedIndex = serialNumber;
                    for (int j = 0; j < colorItems.length; j++) {
                        // Matches by serial number, which equals the array index unless a swatch's
                        // setItemSerialNumber has been changed.
                        if (selectedIndex != colorItems[j].getItemSerialNumber())
                            colorItems[j].deselect();
                    }
                }
            });
            addView(colorItems[i]);
        }
        // Preset colours; each passes through ColorItemView.setBlockColor and is drawn opaque.
        colorItems[0].setBlockColor(Color.BLACK);
        colorItems[1].setBlockColor(Color.WHITE);
        colorItems[2].setBlockColor(Color.RED);
        colorItems[3].setBlockColor(0xFFFF6600);
        colorItems[4].setBlockColor(Color.YELLOW);
        colorItems[5].setBlockColor(Color.GREEN);
        colorItems[6].setBlockColor(Color.BLUE);
        colorItems[7].setBlockColor(0xFF8400FF);
        // Highlights slot 0 without calling any listener.
        colorItems[0].select();

        layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = viewXpos;
        layoutParams.topMargin = viewYpos;
        setLayoutParams(layoutParams);
    }

    /**
     * Index must be 0 to 7, or the array access throws.
     */
    public int getColorAt(int index) {
        return colorItems[index].getBlockColor();
    }

    /**
     * Moves the recolour target and paints that swatch, but leaves the highlight where it was.
     */
    public void selectColor(int solidColor, int atIndex) {
        selectedIndex = atIndex;
        setBlockColor(solidColor);
    }

    public int getCurrentSelectedColorItemIndex() {
        return selectedIndex;
    }

    public int getViewXpos() {
        return viewXpos;
    }

    public int getViewYpos() {
        return viewYpos;
    }

    public void setBlockColor(int solidColor) {
        colorItems[selectedIndex].setBlockColor(solidColor);
    }

    /**
     * Out-of-range numbers throw before anything changes; otherwise exactly one swatch ends up
     * highlighted and becomes the target.
     */
    public void setColorItemSelect(int itemSerialNumber) {
        if (itemSerialNumber < 0 || itemSerialNumber >= blockCount) {
            throw new StackOverflowError("itemSerialNumber out of range, itemSerialNumber must be less than " + blockCount);
        }
        for (int i = 0; i < colorItems.length; i++) {
            if (colorItems[i].getItemSerialNumber() == itemSerialNumber) {
                colorItems[i].select();
                selectedIndex = itemSerialNumber;
            } else
                colorItems[i].deselect();
        }
    }

    /**
     * Changes only the recolour target, not which swatch is highlighted.
     */
    public void setCurrentSelectedColorItemIndex(int selectedItemIndex) {
        this.selectedIndex = selectedItemIndex;
    }

    public void setOnColorBoxSelectedListener(OnColorBoxSelectedListener colorBoxListener) {
        this.colorBoxListener = colorBoxListener;
    }

    public void setViewXpos(int viewXpos) {
        this.viewXpos = viewXpos;
    }

    public void setViewYpos(int viewYpos) {
        this.viewYpos = viewYpos;
    }

    /**
     * Writes colours from slot 0 onward; a shorter array leaves later swatches unchanged, and one
     * longer than eight throws.
     */
    public void setBlockColor(int[] persistedColorArray) {
        for (int i = 0; i < persistedColorArray.length; i++) {
            colorItems[i].setBlockColor(persistedColorArray[i]);
        }
    }
}
