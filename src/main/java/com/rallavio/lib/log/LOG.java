/*
 * Static entry points for d, e, i, v and w messages with a tag; each has an empty body, and setLog
 * only stores the flag in enabled.
 */
package com.rallavio.lib.log;

public class LOG
{
    private static boolean enabled = true;

    public static void d(String tag, String msg)
    {
    }

    public static void e(String tag, String msg)
    {
    }

    public static void i(String tag, String msg)
    {
    }

    public static void setLog(boolean enable)
    {
        enabled = enable;
    }

    public static void v(String tag, String msg)
    {
    }

    public static void w(String tag, String msg)
    {
    }
}
