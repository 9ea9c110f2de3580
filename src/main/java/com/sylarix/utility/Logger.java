package com.sylarix.utility;

import android.util.Log;

/**
 * Writes messages through android.util.Log under one tag. A message is formatted with
 * String.format only when arguments are given, so a message of its own may hold '%'.
 */
public class Logger
{
    private final String tag;

    public Logger(final String tag)
    {
        this.tag = tag;
    }

    private static String format(final String message, final Object... args)
    {
        // format("%d fish", 3) gives "3 fish", while warning("100%") logs "100%" unchanged. With
        // arguments, a lone '%' would make String.format throw.
        return (args.length == 0) ? message : String.format(message, args);
    }

    public void verbose(final String message, final Object... args)
    {
        Log.v(tag, format(message, args));
    }

    public void debug(final String message, final Object... args)
    {
        Log.d(tag, format(message, args));
    }

    public void warning(final String message, final Object... args)
    {
        Log.w(tag, format(message, args));
    }

    public void error(final String message, final Object... args)
    {
        Log.e(tag, format(message, args));
    }
}
