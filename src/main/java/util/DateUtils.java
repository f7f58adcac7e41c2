/*
 * Wraps SimpleDateFormat for formatting and parsing with null tolerance. Each call builds a new
 * formatter, a null input returns null, and a failed parse returns null instead of throwing.
 */
package util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    public static String format(Date date, String pattern)
    {
        if (date == null) return null;

        // Uses the device's default locale, so month and day names follow it.
        DateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(date);
    }

    public static String formatIso(Date date)
    {
        // ZZ writes the offset without a colon, such as +0100. Locale.US keeps the digits ASCII
        // whatever the device's locale.
        if (date == null) return null;
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US).format(date);
    }

    public static Date parse(String text, String dateFormat)
    {
        if (text == null) return null;

        try
        {
            // No locale is passed, so the default locale applies. SimpleDateFormat.parse reads
            // from the start and ignores any text left after a match.
            DateFormat formatter = new SimpleDateFormat(dateFormat);
            return formatter.parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public static Date parseIso(String text)
    {
        // Uses the same pattern as formatIso, so its output can be read back here.
        final String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZ";
        return parse(text, dateFormat);
    }

    public static Date parseWithFormat(String text, String format)
    {
        // Only delegates to parse, with the same null handling.
        return parse(text, format);
    }
}
