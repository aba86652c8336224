/*
 * Small date helpers of the checkout app.
 */
package kd.fi.fcc.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 结账工具
 */
public class FccUtil {

    /**
     * Whether the date falls on today in the system time zone; null is never today.
     */
    public static boolean today(Date date) {
        return date != null && LocalDate.now().equals(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
