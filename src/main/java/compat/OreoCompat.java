package compat;

/**
 * Called before notification channels are made on API 26 and later. The framework needs nothing
 * set up first, so there is nothing to do.
 */
public class OreoCompat {

    public static void prepare() {
    }
}
