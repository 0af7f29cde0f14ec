/*
 * Exposes one layout resource id, set in a static initializer.
 */
package pdf;

public abstract class LayoutResIds {
    public static int layoutResId;

    static {
        layoutResId = 2131165184;
    }
}
