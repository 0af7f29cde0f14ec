/*
 * Holds a page's integer size and two rectangles, one for the page and one for the view, which
 * PageLayoutStore writes and reads back as ten text lines.
 */
package feature;

import android.graphics.RectF;

public class PageLayout {
    private int width;
    private int height;
    private RectF pageRect;
    private RectF viewRect;

    public PageLayout() {
        pageRect = new RectF(0, 0, 0, 0);
        viewRect = new RectF(0, 0, 0, 0);
    }

    /**
     * Both rectangle getters return the live objects, so editing them changes this layout.
     */
    public RectF getViewRect() {
        return this.viewRect;
    }

    public RectF getPageRect() {
        return this.pageRect;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public void setViewRect(float f, float f2, float f3, float f4) {
        this.viewRect.set(f, f2, f3, f4);
    }

    public void setPageRect(float f, float f2, float f3, float f4) {
        this.pageRect.set(f, f2, f3, f4);
    }

    public void setSize(int i, int i2) {
        this.width = i;
        this.height = i2;
    }

    /**
     * Copies both rectangles, so later changes to the caller's RectF objects do not reach this
     * layout.
     */
    public PageLayout(int i, int i2, RectF rectF, RectF rectF2) {
        this.width = i;
        this.height = i2;
        this.pageRect = new RectF(rectF);
        this.viewRect = new RectF(rectF2);
    }
}
