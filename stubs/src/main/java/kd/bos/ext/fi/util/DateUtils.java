/* Stand-in for the host platform: date helpers of the finance extensions. */
package kd.bos.ext.fi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Now. */
    public static Date getCurrentDate() {
        return new Date();
    }
}
