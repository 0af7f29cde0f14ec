package app.util;

public abstract class Delays {
    /**
     * The running board task: 2000 idle, 2001 importing, 2002 converting, 2003 deleting. Not
     * final, so any class can change it.
     */
    public static int taskStatus = 2000;
}
