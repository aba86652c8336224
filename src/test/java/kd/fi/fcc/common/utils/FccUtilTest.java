/*
 * FccUtil.today: only a date on today's calendar day is today.
 */
package kd.fi.fcc.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class FccUtilTest {

    @Test
    void onlyTodayIsToday() {
        // Midnight of today and of yesterday in the system zone, so the check depends on the
        // calendar day of the date and not on how many hours lie between it and now.
        ZoneId zone = ZoneId.systemDefault();
        assertTrue(FccUtil.today(Date.from(LocalDate.now().atStartOfDay(zone).toInstant())));
        assertFalse(FccUtil.today(Date.from(LocalDate.now().minusDays(1).atStartOfDay(zone).toInstant())));
        // A null date counts as not today.
        assertFalse(FccUtil.today(null));
    }
}
