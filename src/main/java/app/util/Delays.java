package app.util;

public abstract class Delays {
    /**
     * Milliseconds, so 2000 is two seconds. Not final, so any class can change it.
     */
    public static int delayMillis = 2000;
}
