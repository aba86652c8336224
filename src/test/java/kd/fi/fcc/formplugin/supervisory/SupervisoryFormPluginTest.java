/*
 * The close supervision pages on the released November plan PL-11 (beside an older plan, a
 * draft and a daily one). Structure Root > North, South, East > N1, N2, S1, E1, E2: the flows of N1
 * and S1 are closed, N2's open, E1's not released, E2 has none. Tasks of GL, AP and FA in all five
 * statuses (and a task set); failed ones of Alice and Bob.
 */
package kd.fi.fcc.formplugin.supervisory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.host.HostShell;

/**
 * Each test feeds a command script to HostShell after the shared seed in DATA, then checks the
 * printed text: its FIELD, CONTROL, CACHE, PAGE and OPEN lines. The helpers below read values out
 * of that text with regular expressions, so a change in its wording breaks them.
 */
class SupervisoryFormPluginTest {

    /**
     * Seed script with one shell command per line, ending with the user command that makes Alice
     * the current user. All three released PL-11 flows carry status '3', yet only N1's and S1's
     * count as closed; in this data those are exactly the flows whose fsuccessnum equals ftasknum.
     * The update gives entry 711 a planned end in the past and 717 one in the future. The
     * plan-executor row adds Alice to Bob's entry 734.
     */
    static final String DATA = """
        sql insert into t_fcc_checkout_plan (fid,fnumber,fplanstatus,fmethod,fmonth) values (10000000001,'PL-11','B','month_end','2020-11-01'),(10000000002,'PL-10','B','month_end','2020-10-01'),(10000000003,'PL-12','A','month_end','2020-12-01'),(10000000004,'PD-12','B','day_end','2020-12-01')
        sql insert into t_org_org (fid,fname) values (10000000101,'Root'),(10000000102,'North'),(10000000103,'South'),(10000000104,'East'),(10000000111,'N1'),(10000000112,'N2'),(10000000113,'S1'),(10000000114,'E1'),(10000000115,'E2')
        sql insert into t_fcc_org_structure (fid,fplanid,forgid,flevel,fisleaf,ffullname) values (10000000201,10000000001,10000000101,1,false,'Root'),(10000000202,10000000001,10000000102,2,false,'Root_North'),(10000000203,10000000001,10000000103,2,false,'Root_South'),(10000000204,10000000001,10000000104,2,false,'Root_East'),(10000000211,10000000001,10000000111,3,true,'Root_North_N1'),(10000000212,10000000001,10000000112,3,true,'Root_North_N2'),(10000000213,10000000001,10000000113,3,true,'Root_South_S1'),(10000000214,10000000001,10000000114,3,true,'Root_East_E1'),(10000000215,10000000001,10000000115,3,true,'Root_East_E2')
        sql insert into t_fcc_bizsystem (fid,fname) values (10000000301,'GL'),(10000000302,'AP'),(10000000303,'FA')
        sql insert into t_fcc_checkout_task (fid,ftasktype,fbizsystemid) values (10000000401,'2',10000000301),(10000000402,'2',10000000302),(10000000403,'3',10000000303),(10000000404,'1',10000000301)
        sql insert into t_sec_user (fid,fname) values (10000000501,'Alice'),(10000000502,'Bob')
        sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,ftasknum,fsuccessnum) values (10000000601,10000000001,10000000111,'3',2,2),(10000000602,10000000001,10000000112,'3',7,1),(10000000603,10000000001,10000000113,'3',2,2),(10000000604,10000000001,10000000114,'1',4,0),(10000000609,10000000002,10000000111,'3',5,0)
        sql insert into t_fcc_checkflow_det_entry (fentryid,fid,ftaskid,fexecutorid,ftaskstatus) values (10000000701,10000000601,10000000401,10000000501,'c'),(10000000702,10000000601,10000000402,10000000501,'c'),(10000000711,10000000602,10000000401,10000000501,'d'),(10000000712,10000000602,10000000402,10000000502,'b'),(10000000713,10000000602,10000000403,10000000502,'c'),(10000000714,10000000602,10000000404,10000000501,'c'),(10000000715,10000000602,10000000401,10000000501,'a'),(10000000716,10000000602,10000000403,10000000501,'e'),(10000000717,10000000602,10000000401,10000000501,'d'),(10000000718,10000000602,10000000402,10000000501,'d'),(10000000721,10000000603,10000000401,10000000502,'c'),(10000000722,10000000603,10000000403,10000000502,'c'),(10000000731,10000000604,10000000401,10000000501,'a'),(10000000732,10000000604,10000000402,10000000502,'d'),(10000000733,10000000604,10000000401,10000000501,'d'),(10000000734,10000000604,10000000402,10000000502,'d'),(10000000791,10000000609,10000000401,10000000502,'d')
        sql update t_fcc_checkflow_det_entry set fendtime = case fentryid when 10000000711 then '2020-01-31' else '2099-01-31' end where fentryid in (10000000711,10000000717)
        sql insert into t_fcc_planexecutionuserid (fpkid,fentryid,fbasedataid) values (10000000751,10000000734,10000000501)
        sql insert into t_fcc_checkflow_det_model (fentryid,fid,fbizsystemtypeid,fbiztasknum,fbizsuccessnum,fbizfailednum,fbizwarnnum) values (10000000801,10000000601,10000000301,1,1,0,0),(10000000802,10000000601,10000000302,1,1,0,0),(10000000811,10000000602,10000000301,3,0,2,0),(10000000812,10000000602,10000000302,2,0,1,0),(10000000813,10000000602,10000000303,2,1,0,1),(10000000821,10000000603,10000000301,1,1,0,0),(10000000822,10000000603,10000000303,1,1,0,0),(10000000891,10000000609,10000000301,5,0,5,0)
        user 10000000501
        """;

    /**
     * Opens the supervision page, then switches to each of its five cards in turn and prints it;
     * the last card left active is the task status one.
     */
    static final String ALL_PAGES = "open fcc_supervisory\nprint\npage fcc_supervisory_progress\nprint\npage fcc_supervisory_progresslag\nprint\n"
        + "page fcc_supervisory_personfail\nprint\npage fcc_supervisory_submodule\nprint\npage fcc_supervisory_taskstatus\nprint\n";

    /**
     * The seed always runs ahead of the given commands, so a test only adds what differs, such as
     * extra SQL placed before the first open.
     */
    static String run(String commands) {
        return HostShell.run(DATA + commands);
    }

    /**
     * Plain substring checks on the raw output; a failure message carries the whole output so the
     * missing part can be found in context.
     */
    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in\n" + out);
        }
    }

    /** The org ids (without their 10000000 prefix) of each fcc_workbench_org opened, in order. */
    static List<Set<String>> workbenchOrgs(String out) {
        List<Set<String>> opened = new ArrayList<>();
        // The group is greedy up to the last ']' on the line, and '.' stops at line ends, so each
        // OPEN line gives exactly one match.
        Matcher m = Pattern.compile("OPEN fcc_workbench_org .*filterOrgIds=\\[(.*)]").matcher(out);
        while (m.find()) {
            // Removing the common prefix turns 10000000111 into 111. The TreeSet ignores order
            // within one opening, while the list keeps the order of the openings. An empty filter
            // list would come out as a set holding one empty string.
            opened.add(new TreeSet<>(List.of(m.group(1).replace("10000000", "").split(", "))));
        }
        return opened;
    }

    /** The progress card's rows by group name: "org count, task label, org label, task bar, org bar, orgs opened by a click". */
    static Map<String, String> progressRows(String extra) {
        // Clicks cards 0 to 3 in turn, going back to the progress page before each click, so up to
        // four groups get a click.
        String out = run(extra + "open fcc_supervisory\npage fcc_supervisory_progress\nprint\n"
            + "click progress0\npage fcc_supervisory_progress\nclick progress1\npage fcc_supervisory_progress\nclick progress2\n"
            + "page fcc_supervisory_progress\nclick progress3\n");
        // opened.get(i) assumes the nth workbench opening comes from the click on card n; a group
        // whose click opened nothing would shift the orgs of every later group.
        List<Set<String>> opened = workbenchOrgs(out);
        Map<String, String> rows = new TreeMap<>();
        // Each CACHE progressN line names the group shown on card N, and that name keys the row.
        Matcher m = Pattern.compile("CACHE progress(\\d) = (.*)").matcher(out);
        while (m.find()) {
            String i = m.group(1);
            // From the seed, North has 9 tasks with 3 successes across N1 and N2, and one closed
            // flow out of two, which gives "2 33% 50% 33 50 [111, 112]".
            rows.put(m.group(2), value(out, "progressnum" + i) + " " + value(out, "task_label" + i) + " " + value(out, "org_label" + i)
                + " " + value(out, "task_progress" + i) + " " + value(out, "org_progress" + i) + " " + opened.get(Integer.parseInt(i)));
        }
        return rows;
    }

    /** A control's shown text or percent. */
    static String value(String out, String key) {
        // The lazy group stops at the first '}'. The key goes into the pattern unescaped.
        Matcher m = Pattern.compile("CONTROL " + key + " \\{(?:text|percent)=(.*?)}").matcher(out);
        // The first match in the whole output wins, so a control shown twice reports its earlier
        // value; a key never printed gives null, which the row string then shows as "null".
        return m.find() ? m.group(1) : null;
    }

    @Test
    void overviewCountsOrgsAndTasksAndOpensTheWorkbench() {
        // Clicks the closed count, goes back to the overview, then clicks the open count, so the
        // two workbench openings come in that order.
        String out = run("open fcc_supervisory\nprint\nclick closeorgnum\npage fcc_supervisory\nclick notcloseorgnum\n");
        // four leaf flows, two closed (E1's unreleased one counts as open); 5 of 11 released tasks done
        has(out, "closeorgnum {text=2}", "notcloseorgnum {text=2}", "closeorgrate {text=50%}", "totaltasknum {text=11}",
            "taskrate {percent=45}", "{checkmethod=month_check, month=2020-11-01, filterOrgIds=");
        // The closed count opens N1 and S1 and the open count opens N2 and E1; E2, which has no
        // flow, is in neither.
        assertEquals(List.of(Set.of("111", "113"), Set.of("112", "114")), workbenchOrgs(out));
    }

    @Test
    void dataOverviewCountsReleasedFlowsOfTheCurrentPlan() {
        // Unlike the overview, this leaves out E1's unreleased flow, so 2 closed of 3 gives 66.7%;
        // the same 5 of 11 tasks still round to 45.
        has(run("open fcc_supervisory_dataoverview\nprint\n"), "closeorgnum {text=2}", "notcloseorgnum {text=1}",
            "closeorgrate {text=66.7%}", "totaltasknum {text=11}", "taskrate {percent=45}");
    }

    @Test
    void progressShowsOneRowPerSecondLevelGroupWithFlows() {
        // North 3 of 9 tasks, 1 of 2 flows closed; East's flow unreleased (no tasks: 100%), E2 without flow still opened
        assertEquals(Map.of("East", "1 100% 0% 100 0 [114, 115]", "North", "2 33% 50% 33 50 [111, 112]", "South", "1 100% 100% 100 100 [113]"),
            progressRows(""));
    }

    @Test
    void personFailListsFailedTasksPerExecutorAndSystem() {
        // Prints the list, opens row 0 (Alice, GL) and prints it, then goes back, opens row 2
        // (Alice, AP) and prints that.
        String out = run("open fcc_supervisory\npage fcc_supervisory_personfail\nprint\nhyperlink entryentity biztype 0\nprint\n"
            + "page fcc_supervisory_personfail\nhyperlink entryentity biztype 2\nprint\n");
        // Only failed ('d') entries of PL-11 count, from released and unreleased flows alike.
        // Alice's GL 3 is entries 711 and 717 on N2 plus 733 on E1's unreleased flow, and 791 is
        // left out because it belongs to PL-10. Here rows come largest count first.
        has(out, "rows=3", "[0] name=Alice number=3 biztype=GL", "[1] name=Bob number=2 biztype=AP", "[2] name=Alice number=1 biztype=AP",
            "OPEN fcc_failed_tasks page=P7 parent=P4 {name=Alice, biztype=GL}");
        Matcher uuid = Pattern.compile("\\[0] .*uuid=(\\S+)").matcher(out);
        assertTrue(uuid.find());
        // The list writes, under the plan number in the fcc_supervisory region, a JSON object that
        // maps each row's uuid to the ids of that row's failed entries.
        String cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fcc_supervisory").get("PL-11");
        assertEquals(Set.of(10000000711L, 10000000717L, 10000000733L),
            Set.copyOf(JSON.parseObject(cached).getJSONArray(uuid.group(1)).toJavaList(Long.class)));
        // Splitting at the echoed print commands puts the output of the nth print in prints[n]:
        // first the list, then row 0's tasks, then row 2's.
        String[] prints = out.split("> print");
        // Alice's GL failures, late only past the planned end; her AP list adds the task she is plan executor of
        has(prints[2], "rows=3", "id=10000000711 checkoutflowid=10000000602 pid=0 tasknumber=10000000401 taskstatus=d isdelay=1",
            "id=10000000717 checkoutflowid=10000000602 pid=0 tasknumber=10000000401 taskstatus=d isdelay=0", "id=10000000733 ");
        // 718 is Alice's own failed AP entry; 734 is Bob's and is listed because she is its plan
        // executor.
        has(prints[3], "rows=2", "id=10000000718 ", "id=10000000734 ");
    }

    @Test
    void subModuleChartsReleasedTasksPerBusinessSystem() {
        // GL counts 5 released tasks, not counting the task set entry 714: 2 done, 1 not started
        // and 2 failed, so both rates are 40.0. AP's 1 of 3 rounds to 33.0 and FA's 2 of 3 to
        // 67.0.
        has(run(ALL_PAGES), "xAxis=[:category [GL, AP, FA]", "series=[已完成 [2, 1, 2], 未开始 [1, 0, 0], 进行中 [0, 1, 0], 失败 [2, 1, 0], "
            + "提示 [0, 0, 1], 实际完成率 (line) [40.0, 33.0, 67.0], 失败率 (line) [40.0, 33.0, 0.0]]");
    }

    @Test
    void taskStatusCountsReleasedTasksAndOpensTheWorkbenchByStatus() {
        String out = run(ALL_PAGES + "click label_failed_count\n");
        // The 11 released tasks are done for 701, 702, 713, 721 and 722, and failed for 711, 717
        // and 718, with one each not started, in progress and warning; the task set entry 714 is
        // not counted.
        has(out, "label_done_count {text=5}", "label_notstart_count {text=1}", "label_failed_count {text=3}", "label_warn_count {text=1}",
            "label_doing_count {text=1}", "[已完成=5 #40bd6e, 未开始=1 #666666, 进行中=1 #276ff5, 失败=3 #f90d58, 提示=1 #ff991c] label={big|11}",
            "OPEN fcc_workbench_org page=P7 parent=P6 {checkmethod=month_check, month=2020-11-01, filterStatusKey=label_failed_data}");
    }

    @Test
    void dynamicPanelsOfEachLevelTwoOrgAreRecoloured() {
        String out = run(ALL_PAGES);
        // The indexed keys run 0 to 2, one for each level-two group (North, South, East), and each
        // panel listed gets the colour #f90d58.
        for (String key : List.of("flex_process0", "flex_process1", "flex_process2", "flexpanelap21", "process_flex0", "process_flex1",
            "process_flex2")) {
            has(out, "CONTROL " + key + " {metadata={fc=#f90d58}}");
        }
        // A key with index 3 would mean a fourth group, which this plan does not have.
        assertFalse(out.contains("process_flex3"), out);
    }

    @Test
    void withoutACurrentPlanNoPageChanges() {
        // left: a draft, a daily plan, and a released one dated after today
        String out = run("sql delete from t_fcc_checkout_plan where fid < 10000000003\nsql insert into t_fcc_checkout_plan "
            + "(fid,fplanstatus,fmethod,fmonth) values (10000000005,'B','month_end','2999-01-01')\n" + ALL_PAGES
            + "page fcc_supervisory\nclick closeorgnum\npage fcc_supervisory_progress\nclick progress0\nopen fcc_supervisory_dataoverview\nprint\n"
            + "page fcc_supervisory_taskstatus\nclick label_done_count\n");
        // parts[0] holds every command before the status click, including the overview click, the
        // progress click and the data overview; none of them may print a field, control, cache
        // write, workbench opening or exception.
        String[] parts = out.split("> click label_done_count\n");
        for (String shown : List.of("FIELD", "CONTROL", "CACHE", "fcc_workbench_org", "EXCEPTION")) {
            assertFalse(parts[0].contains(shown), out);
        }
        // a status count still opens the workbench, which keeps its own month
        assertTrue(parts[1].startsWith("OPEN fcc_workbench_org ") && parts[1].contains("month=null, filterStatusKey=label_done_data}"), out);
    }

    @Test
    void thePlanIdIsCachedUntilTheLastSupervisionPageCloses() {
        // P1 and P7 open; a newer plan released; closing P7 keeps PL-11 for P13, closing the last (P1) drops it
        String out = run("open fcc_supervisory\nopen fcc_supervisory\nsql update t_fcc_checkout_plan set fplanstatus = 'B' where fid = 10000000003\n"
            + "page P7\nclose\nopen fcc_supervisory\nprint\nclose\npage P1\nclose\nopen fcc_supervisory\nprint\nclick closeorgnum\n");
        // prints[1] comes from the page opened after P7 closed and prints[2] from the one opened
        // after P1 closed.
        String[] prints = out.split("> print");
        has(prints[1], "PAGE P13 fcc_supervisory", "checkout_plan = 10000000001[PL-11]");
        // a plan without flows: rates fall back to 100, and the empty group opens nothing
        has(prints[2], "checkout_plan = 10000000003[PL-12]", "closeorgnum {text=0}", "closeorgrate {text=100%}", "taskrate {percent=100}");
        assertFalse(prints[2].contains("OPEN fcc_workbench_org"), prints[2]);
    }

    @Test
    void progressGroupsLeavesBySecondLevelName() {
        // E2 moves under another root's North, West is a leaf on level 2, Solo has no second level
        assertEquals(Map.of("East", "1 100% 0% 100 0 [114]", "North", "3 50% 67% 50 67 [111, 112, 115]", "South", "1 100% 100% 100 100 [113]",
            "West", "1 0% 0% 0 0 [116]"), progressRows("""
            sql update t_fcc_org_structure set ffullname = 'Other_North_E2' where fid = 10000000215
            sql insert into t_org_org (fid,fname) values (10000000116,'W'),(10000000117,'Solo')
            sql insert into t_fcc_org_structure (fid,fplanid,forgid,flevel,fisleaf,ffullname) values (10000000216,10000000001,10000000116,2,true,'Root_West'),(10000000217,10000000001,10000000117,1,true,'Solo')
            sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,ftasknum,fsuccessnum) values (10000000605,10000000001,10000000115,'3',3,3),(10000000606,10000000001,10000000116,'3',1,0),(10000000607,10000000001,10000000117,'3',1,1)
            """));
    }

    @Test
    void personFailKeepsTheTwentyLargestGroups() {
        String out = run("""
            sql insert into t_sec_user (fid,fname) select 10000001000 + x, 'U' || x from system_range(1, 22)
            sql insert into t_fcc_checkflow_det_entry (fentryid,fid,ftaskid,fexecutorid,ftaskstatus) select 10000002000 + x, 10000000602, 10000000403, 10000001000 + x, 'd' from system_range(1, 22)
            open fcc_supervisory
            page fcc_supervisory_personfail
            print
            """);
        // 22 extra users each get one failed FA entry on N2's flow, making 25 groups; row [19]
        // must exist, but its content is not checked, since the order among the one-entry groups
        // is not pinned down here.
        has(out, "rows=20", "[0] name=Alice number=3 biztype=GL", "[1] name=Bob number=2 biztype=AP", "[19] name=");
    }
}
