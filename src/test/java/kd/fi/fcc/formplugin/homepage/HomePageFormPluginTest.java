/*
 * The home page's period (check method, date, month) and the refresh of its card.
 */
package kd.fi.fcc.formplugin.homepage;

import static kd.fi.fcc.formplugin.homepage.PendingCardFormPluginTest.CARD;
import static kd.fi.fcc.formplugin.homepage.PendingCardFormPluginTest.day;
import static kd.fi.fcc.formplugin.homepage.PendingCardFormPluginTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class HomePageFormPluginTest {

    @Test
    void periodFollowsPlansAndChangesRefreshTheCard() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // Each CARD adds a print, so the prints are: home, card for m-2, home after day_check,
        // cards for today and d-1, home after clearing the date, home after refresh, and a final
        // card.
        String[] p = PendingCardFormPluginTest.run("print\nset month m-2\n" + CARD + "set checkmethod day_check\nprint\n"
            + CARD + "set date d-1\n" + CARD + "set date null\nprint\nitem toolbarap bar_refresh\nprint\n" + CARD);
        // the newest released or partly released month-end plan not after today, not the one ahead
        assertTrue(p[1].contains("date = " + day(0) + "\nFIELD month = " + first.minusMonths(1)
            + "\nCONTROL month {visible=true}\nCONTROL date {visible=false}"), p[1]);
        // Month m-2 shows only K11, from its plan's one flow, as late.
        assertEquals(List.of("K11/1"), rows(p[2]));
        assertTrue(p[3].contains("CONTROL month {visible=false}\nCONTROL date {visible=true}"), p[3]);
        assertEquals(List.of("K12/1", "K13/0"), rows(p[4]));
        assertEquals(List.of("K1/1"), rows(p[5]));
        // Clearing the date leaves yesterday's date in place.
        assertTrue(p[6].contains("FIELD date = " + day(-1) + "\n"), p[6]);
        // Refresh sets the date back to today and the month to the first day of this month.
        assertTrue(p[7].contains("FIELD date = " + day(0) + "\nFIELD month = " + first + "\n"), p[7]);
        // With the date back on today, the card again shows K12 and K13.
        assertEquals(List.of("K12/1", "K13/0"), rows(p[8]));
    }
}
