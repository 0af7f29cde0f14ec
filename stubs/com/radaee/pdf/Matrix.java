/*
 * Stand-in for the Radaee PDF SDK's Matrix: maps page units (origin at the page's lower left, y up)
 * to bitmap pixels as x' = scaleX * x + x0, y' = scaleY * y + y0.
 */
package com.radaee.pdf;

public class Matrix {
    final float scaleX;
    final float scaleY;
    final float x0;
    final float y0;

    public Matrix(float scaleX, float scaleY, float x0, float y0) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.x0 = x0;
        this.y0 = y0;
    }
}
