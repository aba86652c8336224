/*
 * The flow detail sub tree shows the task entries of an org and every org under it in the
 * plan's tree (data: CheckoutFlowDetailListPluginTest.DATA; plan P1's tree R > G1 > S1 > L1, L2;
 * G1 > L3; R > G2 > L4).
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CheckoutFlowSubTreeFormPluginTest {

    private static final Pattern ROW = Pattern.compile("\\] id=\\d+ pid=\\d+ eid=\\d*(\\d{3}) epid=(0|\\d*(\\d{3}))");

    /** Each printed grid as its rows' "eid/epid", cut to their last three digits, then its count label. */
    private static List<String> grids(String out) {
        List<String> grids = new ArrayList<>();
        String[] blocks = out.split("\nENTRY taskentry ");
        for (int i = 1; i < blocks.length; i++) {
            StringBuilder grid = new StringBuilder();
            Matcher row = ROW.matcher(blocks[i].split("\nCONTROL")[0]);
            while (row.find()) {
                grid.append(row.group(1)).append('/').append(row.group(3) == null ? "0" : row.group(3)).append(' ');
            }
            Matcher label = Pattern.compile("labelap4 \\{text=(.*)}").matcher(blocks[i]);
            grids.add(grid + (label.find() ? label.group(1) : "no label"));
        }
        return grids;
    }

    @Test
    void subTreeShowsTheTasksOfAMiddleOrgAndItsSubOrgs() {
        String out = CheckoutFlowDetailListPluginTest.run("""
            open fcc_flowdetail_subtree planId=1000000000201 orgId=1000000000102 method="day_end" plandate=2020-01-05
            print
            select taskentry 0
            click collapse
            select taskentry 1,2
            click expand
            print
            select taskentry 0,1
            click expand
            print
            select taskentry none
            click collapse
            print
            """);
        // G1's own flow first, then L1's task set with its children, L2, L3
        assertEquals("705/0 701/0 702/701 703/701 706/0 704/0 共6条", grids(out).get(0));
        assertTrue(out.contains("CONTROL taskentry {collapse=false}\nCONTROL starttime {visible=false}\n"
                + "CONTROL endtime {visible=false}\nCONTROL startdaytime {visible=true}\n"
                + "CONTROL enddaytime {visible=true}\n"), out);
        assertTrue(out.contains("CONTROL taskentry {collapse=false, selected=[1, 2], collapsed=[0], expanded=[1, 2]}"), out);
        // expanding a collapsed row takes it off the collapsed ones
        assertTrue(out.contains("CONTROL taskentry {collapse=false, selected=[0, 1], expanded=[0, 1, 2]}"), out);
        assertTrue(out.contains("CONTROL taskentry {collapse=true, selected=[]}"), out);
    }

    @Test
    void subOrgsComeFromThePlanTree() {
        String out = CheckoutFlowDetailListPluginTest.run("""
            open fcc_flowdetail_subtree planId=1000000000201 orgId=1000000000104
            print
            open fcc_flowdetail_subtree planId=1000000000201 orgId=1000000000102 method="day_end" plandate=2020-01-05 checkbox=true
            print
            open fcc_flowdetail_subtree planId=1000000000201 orgId=1000000000107
            print
            open fcc_flowdetail_subtree orgId=1000000000104
            print
            open fcc_flowdetail_subtree planId=1000000000201 orgId=1000000000109
            print
            """);
        // S1 on every date; G1 without L3's confirmed flow; the leaf L3; no plan; an org outside the tree
        assertEquals(List.of("708/0 701/0 702/701 703/701 706/0 共5条", "705/0 701/0 702/701 703/701 706/0 共5条",
                "704/0 共1条", "共0条", "共0条"), grids(out));
        assertTrue(out.contains("CONTROL startdaytime {visible=false}\nCONTROL enddaytime {visible=false}\n"
                + "CONTROL starttime {visible=true}\nCONTROL endtime {visible=true}\n"), out);
    }
}
