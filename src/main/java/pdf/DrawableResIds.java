/*
 * Exposes one drawable resource id, set in a static initializer.
 */
package pdf;

public abstract class DrawableResIds {
    public static int drawableResId;

    static {
        drawableResId = 2131230722;
    }
}
