/*
 * Small static helpers: boolean checks that just return their condition, a test for printable code
 * points, a network connection test, and the default locale's language as text or packed into an
 * int.
 */
package com.sylarix.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class Util
{
    public static final boolean DEBUG = false;

    private Util()
    {
    }

    /**
     * The message is unused and the result is the expression itself, so the checks only test and
     * do not throw or log.
     */
    public static boolean check(final boolean expression,
                                final String errmsg)
    {
        return expression;
    }

    public static boolean check(final boolean expression)
    {
        return check(expression, "not checked");
    }

    public static boolean checkNotNull(final Object object)
    {
        return check(object != null, "is null");
    }

    public static boolean checkNotEmpty(final Object[] objects)
    {
        return (checkNotNull(objects) && check(objects.length > 0, "is empty"));
    }

    public static boolean checkNotEmpty(final String string)
    {
        // A string of only whitespace counts as empty because it is trimmed first.
        return (checkNotNull(string) && check(!string.trim().equals(""), "is empty"));
    }

    public static boolean isPrintingUnicodeChar(int unicodeChar)
    {
        boolean printing = false;
        // A code point counts as printing when it is not a control character and lies in a known
        // Unicode block other than SPECIALS; a point outside every block gives a null block.
        if (!Character.isISOControl(unicodeChar) &&
            (unicodeChar != 0))
        {
            Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(unicodeChar);
            if ((unicodeBlock != null) &&
                unicodeBlock != Character.UnicodeBlock.SPECIALS)
            {
                printing = true;
            }
        }

        return printing;
    }

    public static boolean isNetworkConnected(final Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    public static String getLocaleLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static int getLocaleLanguageCode()
    {
        int code = 0;
        final String language = getLocaleLanguage();
        // Packs the first two characters, high byte first: "en" gives 0x65 << 8 | 0x6E = 0x656E =
        // 25966; an empty language gives 0, and one letter gives just its own code.
        for (int i=0; i<Math.min(2, language.length()); i++)
        {
            code <<= 8;
            code |= language.charAt(i);
        }
        return code;
    }

}
