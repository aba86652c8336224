/*
 * The task selection opened by the transfer bill's addrow lists the transferor's eligible tasks
 * not yet on the bill and returns the picked ones as flow id to entry ids.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.TaskTransferFormPluginTest.after;
import static kd.fi.fcc.formplugin.TaskTransferFormPluginTest.ids;
import static kd.fi.fcc.formplugin.TaskTransferFormPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TaskTransferSelectFormPluginTest {

    @Test
    void offersTheTasksNotOnTheBillAndReturnsThePickedOnes() {
        // With recipientperm off no accounting org narrows the picker. Rows 0 and 2 are picked,
        // and the second addrow offers only what the first did not add.
        String out = run(false, """
            open fcc_task_transfer
            set plan 1000000000301
            set transferor 1000000000001
            op addrow
            print
            select entryentity 0,2
            click btnok
            op addrow
            print
            select entryentity 0
            click btnok
            print
            """);
        // Prints 0 and 1 show the picker, print 2 the bill.
        List<String> pages = after(out, "print");
        assertEquals(List.of("601", "602", "606"), ids(pages.get(0), "flowentryid"), out);
        // The picked entries come back grouped by flow id, after which the picker page closes.
        assertTrue(out.contains("RETURN P2 -> P1: {1000000000501=[1000000000601], 1000000000502=[1000000000606]}\nCLOSE P2"), out);
        assertEquals(List.of("602"), ids(pages.get(1), "flowentryid"), out);
        // The second pick is appended after the rows already on the bill.
        assertEquals(List.of("601", "606", "602"), ids(pages.get(2), "flowentryid"), out);
    }

    @Test
    void accountOrgAndDayEndNarrowTheTasks() {
        // The picker is closed before the plan changes to P3, which is confirmed with Yes;
        // transferor and accounting org are then set again.
        String out = run(true, """
            open fcc_task_transfer
            set plan 1000000000301
            set transferor 1000000000001
            set accountorg 1000000000202
            op addrow
            print
            close
            set plan 1000000000303
            answer Yes
            set transferor 1000000000001
            set accountorg 1000000000202
            op addrow
            print
            """);
        List<String> pages = after(out, "print");
        // Org A drops 606, which belongs to org B.
        assertEquals(List.of("601", "602"), ids(pages.get(0), "flowentryid"), out);
        // For the day-end plan only today's flow 504 contributes.
        assertEquals(List.of("608"), ids(pages.get(1), "flowentryid"), out);
    }
}
