/*
 * Holds one pen's drawing settings: stroke width, opacity, current color, two position indexes, a
 * tab value and an eight-slot palette of ColorEntry objects. The getters hand out the live palette
 * array and entries rather than copies, so a caller such as PenStore can fill or edit them in
 * place. The constructor fills every slot, so a freshly built pen returns a non-null entry for
 * each index 0 to 7.
 */
package R;

import android.graphics.Color;

public class Pen {
    float stroke;
    float opacity;
    int currentColor;
    int swatchPos;
    int hsbPos;
    private int tab;
    /**
     * setColors may replace this with an array of any length, and getColorEntry throws
     * ArrayIndexOutOfBoundsException for an index outside the current array.
     */
    ColorEntry[] colors = new ColorEntry[8];

    public ColorEntry getColorEntry(int index) {
        return colors[index];
    }

    public ColorEntry[] getColors() {
        return colors;
    }

    public int getHsbPos() {
        return hsbPos;
    }

    public int getSwatchPos() {
        return swatchPos;
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public int getTab() {
        return tab;
    }

    public float getOpacity() {
        return opacity;
    }

    public float getStroke() {
        return stroke;
    }

    public void setColors(ColorEntry[] colors) {
        this.colors = colors;
    }

    public void setHsbPos(int hsbPos) {
        this.hsbPos = hsbPos;
    }

    public void setSwatchPos(int swatchPos) {
        this.swatchPos = swatchPos;
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setStroke(float stroke) {
        this.stroke = stroke;
    }

    public Pen() {
        //Initialize pen
        stroke = 1f;
        opacity = 255f;
        tab = 0;
        currentColor = Color.BLACK;
        // Slots 0 and 1 hold black and white with saturation 0. Slots 2 to 7 form the palette,
        // each with saturation and brightness 1 and its hue in hsb[0], the value setH writes.
        colors[0] = new ColorEntry(Color.BLACK, new float[]{0f, 0f, 0f});
        colors[1] = new ColorEntry(Color.WHITE, new float[]{0f, 0f, 1f});
        //palette of colors
        colors[2] = new ColorEntry(Color.RED, new float[]{0f, 1f, 1f});
        colors[3] = new ColorEntry(Color.rgb(102, 0, 0), new float[]{24f, 1f, 1f});
        colors[4] = new ColorEntry(Color.YELLOW, new float[]{60f, 1f, 1f});
        colors[5] = new ColorEntry(Color.GREEN, new float[]{120f, 1f, 1f});
        colors[6] = new ColorEntry(Color.BLUE, new float[]{240f, 1f, 1f});
        colors[7] = new ColorEntry(Color.rgb(132, 0, 255), new float[]{271f, 1f, 1f});
        // PenStore overwrites swatchPos for each pen it builds, so these are only the values for a
        // Pen made directly.
        swatchPos = 1;
        hsbPos = 0;
    }
}
