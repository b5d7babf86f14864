package ch.bridalin.tools.string;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DateFormatter {

    /**
     * The current date and time in the given SimpleDateFormat pattern.
     */
    public static String getCurrentDateTimeString(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
