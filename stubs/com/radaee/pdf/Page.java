/*
 * Stand-in for the Radaee PDF SDK's Page: PDFBox draws the page into a java.awt image holding the
 * bitmap's pixels, which are then copied back into the android Bitmap.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class Page {
    private Document document;
    private final int pageno;

    Page(Document document, int pageno) {
        this.document = document;
        this.pageno = pageno;
    }

    /**
     * Paints the page over the bitmap's pixels through mat; the page area is white under its
     * content, the rest of the bitmap is kept.
     */
    public void RenderToBmp(Bitmap bmp, Matrix mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setBackground(Color.WHITE);
        // PDFBox draws with the page's upper left at 0,0 and y down; turn that back into page
        // units (y up) before mat applies.
        g.translate(mat.x0, mat.y0);
        g.scale(mat.scaleX, mat.scaleY);
        g.translate(0, document.GetPageHeight(pageno));
        g.scale(1, -1);
        try {
            document.renderer.renderPageToGraphics(pageno, g);
        } catch (IOException e) {
            return;
        } finally {
            g.dispose();
        }
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public void Close() {
        document = null;
    }
}
