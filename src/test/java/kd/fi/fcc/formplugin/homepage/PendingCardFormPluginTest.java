/*
 * The home page's pending tasks card, on plans and flows dated around today.
 */
package kd.fi.fcc.formplugin.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

/**
 * Each script rebuilds the fixture with its d and m placeholders turned into dates relative to
 * today, and card rows are compared in display order.
 */
class PendingCardFormPluginTest {

    /** Users u1 (current) and u2; plans of month m-2, m-1 (partly released), m+1 and a daily plan; 'd-10' is today - 10 days, 'm-1' the first of last month. */
    static final String DATA = """
        sql INSERT INTO t_sec_user (fid,fnumber,fname) VALUES (1000000000101,'u1','Ann'),(1000000000102,'u2','Bob')
        sql INSERT INTO t_org_org (fid,fnumber,fname,fenable) VALUES (1000000000401,'O0','Group',true),(1000000000402,'O1','Beta',true),(1000000000403,'O2','Alpha',true)
        sql INSERT INTO t_org_viewschema (fid,fnumber,ftreetype,fisdefault) VALUES (1000000000301,'V','10',true)
        sql INSERT INTO t_org_structure (fid,forgid,fviewid,fparentid,flongnumber,fisleaf) VALUES (1000000000311,1000000000401,1000000000301,0,'O0',false),(1000000000312,1000000000402,1000000000301,1000000000401,'O0!O1',true),(1000000000313,1000000000403,1000000000301,1000000000401,'O0!O2',true)
        sql INSERT INTO t_perm_userorg (fid,fuserid,forgid,fallorg) VALUES (1000000000801,1000000000101,0,true)
        sql INSERT INTO t_fcc_checkout_task (fid,fnumber,fname,ftasktype) SELECT 1000000000500 + X, 'K' || X, 'Task', '3' FROM SYSTEM_RANGE(1, 13)
        sql UPDATE t_fcc_checkout_task SET fnumber = 'KS', ftasktype = '1' WHERE fid = 1000000000506
        sql INSERT INTO t_fcc_checkout_plan (fid,fplanstatus,fmethod,fmonth,fstartdate) VALUES (1000000000201,'B','month_end','m-2',null),(1000000000202,'E','month_end','m-1',null),(1000000000203,'B','month_end','m+1',null),(1000000000204,'B','day_end',null,'d-10')
        sql INSERT INTO t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,fflowdate) VALUES (1000000000601,1000000000202,1000000000402,'3','m-1'),(1000000000602,1000000000202,1000000000403,'3','m-1'),(1000000000603,1000000000202,1000000000403,'1','m-1'),(1000000000604,1000000000201,1000000000402,'3','m-2'),(1000000000605,1000000000204,1000000000402,'3','d+0'),(1000000000606,1000000000204,1000000000402,'3','d-1')
        sql INSERT INTO t_fcc_checkflow_det_entry (fentryid,fid,ftaskid,fexecutorid,feorgid,ftaskstatus,fstarttime,fendtime,fstartdaytime,fenddaytime) VALUES (1000000000701,1000000000601,1000000000501,1000000000101,1000000000402,'a','d-10','d-5',0,0),(1000000000702,1000000000601,1000000000502,1000000000101,1000000000403,'b','d-10','d-5',0,0),(1000000000703,1000000000601,1000000000503,1000000000102,1000000000402,'a','d-12','d+40',0,0),(1000000000704,1000000000601,1000000000504,1000000000101,1000000000402,'a','d+1','d+3',0,0),(1000000000705,1000000000601,1000000000505,1000000000101,1000000000402,'c','d-9','d-8',0,0),(1000000000706,1000000000601,1000000000506,1000000000101,1000000000402,'a','d-9','d-8',0,0),(1000000000707,1000000000601,1000000000507,1000000000102,1000000000402,'a','d-9','d+3',0,0),(1000000000708,1000000000602,1000000000508,1000000000101,1000000000403,'d','d-20','d-15',0,0),(1000000000709,1000000000602,1000000000509,1000000000101,1000000000403,'a','d-15','d+30',0,0),(1000000000710,1000000000603,1000000000510,1000000000101,1000000000403,'a','d-9','d-8',0,0),(1000000000711,1000000000604,1000000000511,1000000000101,1000000000402,'a','d-40','d-35',0,0),(1000000000712,1000000000605,1000000000512,1000000000101,1000000000402,'a',null,null,0,1),(1000000000713,1000000000605,1000000000513,1000000000101,1000000000402,'b',null,null,30600,86400),(1000000000714,1000000000606,1000000000501,1000000000101,1000000000402,'a',null,null,30600,36000)
        sql INSERT INTO t_fcc_planexecutionuserid (fpkid,fentryid,fbasedataid) VALUES (1000000000901,1000000000703,1000000000101)
        user 1000000000101
        open fcc_apphome
        """;

    /** Prints the card, then goes back to the home page. */
    static final String CARD = "page fcc_apphome_pending_card\nprint\npage fcc_apphome\n";

    /**
     * Task number and delay flag must lie on the same printed line, since the dot does not cross
     * newlines; group 1 is the number shown in brackets.
     */
    private static final Pattern ROW = Pattern.compile("tasknumber=\\d+\\[(\\S+) .*isdelay=(\\d)");

    /** Runs the fixture and the commands; the output split at each print. */
    static String[] run(String commands) {
        LocalDate today = LocalDate.now();
        // A placeholder is d or m after a word boundary, followed by a signed integer, in the
        // fixture and the commands alike; d0 without a sign is left as it is.
        Matcher m = Pattern.compile("\\b([dm])([+-]\\d+)").matcher(DATA + commands);
        StringBuilder script = new StringBuilder();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            // d+n becomes the ISO date n days from today; m-n becomes the first day of the month n
            // months back, so m-1 is the first of last month.
            m.appendReplacement(script, (m.group(1).equals("d") ? today.plusDays(n)
                : today.withDayOfMonth(1).plusMonths(n)).toString());
        }
        // Index 0 holds everything before the first print, so p[i] is the output of the i-th
        // print.
        return HostShell.run(m.appendTail(script).toString()).split("> print");
    }

    /** The card rows of a print as "task number/isdelay". */
    static List<String> rows(String print) {
        // Each match of ROW in the print gives one row, in printed order.
        List<String> rows = new ArrayList<>();
        Matcher m = ROW.matcher(print);
        while (m.find()) {
            rows.add(m.group(1) + "/" + m.group(2));
        }
        return rows;
    }

    /**
     * Gives the same text run writes for a d placeholder, so day(-1) matches d-1.
     */
    static String day(int n) {
        return LocalDate.now().plusDays(n).toString();
    }

    /**
     * Late rows come first, ordered by start: K8 from d-20, then K2 and K1, both from d-10, with
     * K2 in Alpha ahead of K1 in Beta. K9 and K3 follow on time; K3 reaches the user as plan
     * executor.
     */
    @Test
    void listsTheUsersOpenTasksLateFirstByStartThenOrgName() {
        // not listed: K4 starts tomorrow, K5 done, KS a task set, K6 someone else's, K10 in an unreleased flow
        assertEquals(List.of("K8/1", "K2/1", "K1/1", "K9/0", "K3/0"), rows(run(CARD)[1]));
    }

    @Test
    void dayCheckTimesLieOnTheChosenDate() {
        // Day check starts on today, where flow 605 gives K12 and K13; d-1 then moves to flow 606.
        String[] p = run("set checkmethod day_check\n" + CARD + "set date d-1\n" + CARD);
        assertEquals(List.of("K12/1", "K13/0"), rows(p[1]));
        // Day times are seconds after midnight of the chosen date: 0 gives the date itself, 1
        // gives 00:00:01 and 30600 gives 08:30:00.
        assertTrue(p[1].contains("starttime=" + day(0) + " endtime=" + day(0) + " 00:00:01"), p[1]);
        // 86400 seconds is the end of the date, the next midnight
        assertTrue(p[1].contains("starttime=" + day(0) + " 08:30:00 endtime=" + day(1) + " taskstatus"), p[1]);
        // Yesterday's K1 runs from 30600 to 36000 seconds, 08:30 to 10:00, and counts as late.
        assertEquals(List.of("K1/1"), rows(p[2]));
        assertTrue(p[2].contains("starttime=" + day(-1) + " 08:30:00 endtime=" + day(-1) + " 10:00:00"), p[2]);
    }

    @Test
    void noPlanOrNoFlowsEmptiesTheGrid() {
        // Three cases: month m+1, whose plan has no flows; day check on today; and d-20, a day on
        // which no flow is dated.
        String[] p = run("set month m+1\n" + CARD + "set checkmethod day_check\n" + CARD + "set date d-20\n" + CARD);
        assertTrue(p[1].contains("rows=0"), p[1]);
        // Only the count is checked here; the rows themselves are checked in
        // dayCheckTimesLieOnTheChosenDate.
        assertEquals(2, rows(p[2]).size());
        assertTrue(p[3].contains("rows=0"), p[3]);
    }
}
