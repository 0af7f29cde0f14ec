package app.velsazo;

/**
 * One action region of a page, read from fbActions.xml: a code, a name, the region as fractions of
 * the page (start = top left, end = bottom right), its shape, whether its default icon is drawn,
 * and up to four values.
 */
public class ActionItem {
    public int code;
    public String name;
    public double startX, startY, endX, endY;
    public int shape;
    public boolean useDefaultImg;
    public String[] values = new String[4];
}
