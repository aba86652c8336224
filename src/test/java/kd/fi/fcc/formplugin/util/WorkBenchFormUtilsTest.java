/*
 * The workbench's pure rules: the status several tasks give together and a task's delay.
 */
package kd.fi.fcc.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class WorkBenchFormUtilsTest {

    @Test
    void taskSetStatusFollowsItsChildren() {
        assertEquals("c", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("c", "c")));
        // An empty list counts as done, the same as a list whose children are all done.
        assertEquals("c", WorkBenchFormUtils.getTaskSetStatus(Collections.emptyList()));
        // A failed child outweighs a warning and a task in progress.
        assertEquals("d", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("e", "d", "b")));
        // With no failure, a warning outweighs a not-started child.
        assertEquals("e", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("c", "e", "a")));
        // A null child leaves a lone not-started child's status unchanged.
        assertEquals("a", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("a", null)));
        // Done mixed with not started gives in progress.
        assertEquals("b", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("c", "a")));
    }

    @Test
    void taskIsLateWhenItsPlannedEndPassed() {
        Date planEnd = new Date(1000L);
        // Times are in milliseconds: with the planned end at 1000 and now at 2000, a not-started
        // task with no finish time is late.
        assertTrue(WorkBenchFormUtils.isDelay("a", planEnd, null, new Date(2000L)));
        assertFalse(WorkBenchFormUtils.isDelay("c", planEnd, new Date(500L), new Date(2000L)));
        // The same task finished at 1500 is late, while one finished at 500, before the planned
        // end, is not.
        assertTrue(WorkBenchFormUtils.isDelay("c", planEnd, new Date(1500L), new Date(2000L)));
        // With no planned end there is no delay, even with now at 2000.
        assertFalse(WorkBenchFormUtils.isDelay("b", null, null, new Date(2000L)));
    }

    @Test
    void dayCheckPlansTheEndOnTheChosenDate() {
        ZoneId zone = ZoneId.systemDefault();
        Date day = Date.from(LocalDateTime.of(2026, 11, 1, 15, 0).atZone(zone).toInstant());
        Date expected = Date.from(LocalDateTime.of(2026, 11, 1, 8, 30).atZone(zone).toInstant());
        // 30600 seconds is 8 h 30 min, so the day's 15:00 is replaced by 08:30 on the same date in
        // the system zone.
        assertEquals(expected, WorkBenchFormUtils.dayTime(day, 30600));
    }
}
