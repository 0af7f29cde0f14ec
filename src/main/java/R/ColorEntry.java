/*
 * Pairs a packed color int with a three-value HSB float array. The constructor keeps the given
 * array itself, so setH, setS and setB change it in place for every holder of that array.
 */
package R;

public class ColorEntry {
    int color;
    float[] hsb;

    public ColorEntry(int color, float[] hsb) {
        this.color = color;
        this.hsb = hsb;
    }

    public int getColor() {
        return color;
    }

    public float[] getHsb() {
        return hsb;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setH(float h) {
        hsb[0] = h;
    }
    public void setS(float s) {
        hsb[1] = s;
    }
    public void setB(float b) {
        hsb[2] = b;
    }
}
