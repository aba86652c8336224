/*
 * On the workbench fixture of WorkBenchLoadFormPluginTest: executing program tasks through
 * the job ProgramTask (refusals, pre-task blocking, the confirmation, the status refresh with the flow
 * counters, task set and pre-task statuses, messages), and the tasktransfer operation.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

class ProgramTaskDispatchFormPluginTest {

    /** Beginnings of the plug-in's tips: nothing selected, not a program task, already done, not today. */
    private static final String NONE = "TIP: \u8bf7\u9009\u62e9\u8981\u6267\u884c";
    private static final String NOT_PROGRAM = "TIP: \u7a0b\u5e8f\u4efb\u52a1\u624d\u80fd\u6267\u884c";
    private static final String DONE = "TIP: \u5df2\u5b8c\u6210\u7684\u7a0b\u5e8f\u4efb\u52a1";
    private static final String NOT_TODAY = "TIP: \u4ec5\u5141\u8bb8\u8f6c\u4ea4\u5f53\u5929";

    private static final String ROWS = "ROW (.*)";
    private static final String SUMMARY = "MESSAGE: (.*)";
    private static final String OPEN = "user 1000000000001\nopen fcc_workbench_org\n";
    private static final String RUN = "item toolbarap execute\n";
    private static final String COUNTERS = "sql select fsuccessnum,ffailednum,fwarnnum from t_fcc_checkflow_detail where fid=1000000000701\n";

    /** The lines of the output that start with the prefix. */
    static List<String> lines(String out, String prefix) {
        return out.lines().filter(l -> l.startsWith(prefix)).toList();
    }

    /** The grid line of a task entry (id without its 1000000000 prefix) in a print. */
    static String row(String print, int id) {
        return lines(print, "  [").stream().filter(l -> l.contains("] id=1000000000" + id + " ")).findFirst().orElse("");
    }

    /** The numbers in each text that the pattern's group 1 matches, e.g. a summary's counts "1,0,0,0,0". */
    static List<String> numbers(String out, String regex) {
        List<String> result = new ArrayList<>();
        Matcher text = Pattern.compile(regex).matcher(out);
        while (text.find()) {
            result.add(String.join(",", Pattern.compile("\\d+").matcher(text.group(1)).results().map(MatchResult::group).toList()));
        }
        return result;
    }

    @Test
    void executesAProgramTaskAndRefreshesTheWorkbench() {
        String[] p = WorkBenchLoadFormPluginTest.run(OPEN + "select treeentryentity 1\n" + RUN + "print\n" + COUNTERS
            + "messages\nselect treeentryentity 2\n" + RUN + "print\n" + COUNTERS);
        String row802 = row(p[1], 802);
        assertTrue(row802.contains("taskstatus=c") && row802.contains("executor=1000000000001")
            && row802.contains("truestarttime=") && row802.contains("trueendtime="), row802);
        assertTrue(row(p[1], 801).contains("taskstatus=b"), p[1]);
        assertTrue(row(p[1], 803).contains("pretaskstatus=c"), p[1]);
        assertTrue(p[1].contains("Alpha _ 进行中"), p[1]);
        // the executor and the plan executor of 803, whose pre-task is now done
        List<String> msgs = lines(p[1], "MSG to");
        assertEquals(2, msgs.size(), p[1]);
        assertTrue(msgs.get(0).startsWith("MSG to [1000000000001]") && msgs.get(1).startsWith("MSG to [1000000000003]")
            && msgs.get(1).endsWith("[fcc_checkout_task 1000000000403]"), p[1]);
        assertTrue(row(p[2], 803).contains("taskstatus=e") && row(p[2], 801).contains("taskstatus=e"), p[2]);
        assertEquals(List.of("1,0,0", "1,0,1"), numbers(p[1] + p[2], ROWS));
        assertEquals(List.of("1,0,0,0,0", "0,0,1,0,0"), numbers(p[0] + p[1] + p[2], SUMMARY));
    }

    @Test
    void transferOpensOnlyForTodayWithAPlan() {
        String out = HostShell.run(WorkBenchLoadFormPluginTest.DATA + OPEN + "op tasktransfer\nprint\n"
            + "page fcc_workbench_org\nset date 2020-01-05\nop tasktransfer\n"
            + "open fcc_workbench_org\nset month 2020-01-01\nop tasktransfer\n");
        assertTrue(out.contains("parent=P1 {transferor=1000000000001, plan=1000000000201}"), out);
        assertTrue(out.contains("FIELD plan = 1000000000201") && out.contains("FIELD transferor = 1000000000001"), out);
        List<String> tips = lines(out, "TIP:");
        assertEquals(2, tips.size(), out);
        assertTrue(tips.get(0).startsWith(NOT_TODAY) && tips.get(1).contains("2020-01"), out);
    }

    @Test
    void refusalsAndPreTaskBlocking() {
        String out = HostShell.run(WorkBenchLoadFormPluginTest.DATA + OPEN
            + "select treeentryentity none\n" + RUN + "select treeentryentity 0\n" + RUN + "select treeentryentity 3\n" + RUN
            + "select treeentryentity 2\n" + RUN
            + "select treeentryentity 2,3\n" + RUN + "answer No\n"
            + "select treeentryentity 1,2,3\n" + RUN + "answer No\n" + RUN + "answer Yes\n"
            + "select treeentryentity 1\n" + RUN
            + "set month 2020-01-01\nselect treeentryentity none\n" + RUN);
        List<String> tips = lines(out, "TIP:");
        assertEquals(6, tips.size(), out);
        assertTrue(tips.get(0).startsWith(NONE) && tips.get(1).startsWith(NOT_PROGRAM) && tips.get(2).startsWith(NOT_PROGRAM)
            && tips.get(3).contains("Check payables") && tips.get(4).startsWith(DONE) && tips.get(5).contains("2020-01"), out);
        // the blocked task runs with its pre-task in the same batch; No runs nothing
        List<String> confirms = numbers(out, "(?s)CONFIRM: (.*?)\\[YesNo\\]");
        assertEquals(List.of("3,2,0", "3,2", "3,2"), confirms);
        assertTrue(lines(out, "CONFIRM:").get(0).contains("Check payables"), out);
        assertEquals(1, lines(out, "JOB END").size(), out);
        assertEquals(List.of("1,0,1,0,0"), numbers(out, SUMMARY));
    }

    @Test
    void statusRefreshMovesTheFlowCounters() {
        String result = "sql update t_biz_check_result set fstatus='%s' where fid=1000000000972\n" + RUN + COUNTERS;
        String out = HostShell.run(WorkBenchLoadFormPluginTest.DATA
            + "sql delete from t_biz_check_result where fid=1000000000971\n" + OPEN
            + "select treeentryentity 1\n" + RUN + COUNTERS
            + "sql insert into t_biz_check_result (fid,fbizsystem,forgid,fperiod,fstatus) values (1000000000973,'GL',1000000000103,FORMATDATETIME(CURRENT_DATE,'yyyy-MM'),'c')\n"
            + RUN + COUNTERS + "select treeentryentity 2\n"
            + String.format(result, "b") + "print\n" + String.format(result, "e") + String.format(result, "d")
            + String.format(result, "e") + String.format(result, "c"));
        // failed, failed to done, still running, warned, warned to failed, failed to warned, warned to done
        assertEquals(List.of("0,1,0", "1,0,0", "1,0,0", "1,0,1", "1,1,0", "1,0,1", "2,0,0"), numbers(out, ROWS));
        String running = row(out.split("> print")[1], 803);
        assertTrue(running.contains("taskstatus=b") && running.contains("truestarttime=") && !running.contains("trueendtime="), running);
    }

    @Test
    void taskSetStatusCountsEveryChild() {
        String[] p = WorkBenchLoadFormPluginTest.run("sql delete from t_fcc_checkout_pretasks_entryentity\n"
            + "sql update t_fcc_checkflow_det_entry set ftaskstatus='d', ftruestarttime='2020-01-02 09:00:00', ftrueendtime='2020-01-02 09:30:00' where fentryid=1000000000802\n"
            + "user 1000000000001\nopen fcc_workbench_org filterStatusKey=label_notstart_data\nselect treeentryentity 1\n" + RUN + "print\n"
            + "sql update t_fcc_checkflow_det_entry set ftaskstatus='c', ftrueendtime='2020-01-02 10:00:00' where fentryid=1000000000802\n"
            + "sql update t_biz_check_result set fstatus='c' where fid=1000000000972\n" + RUN + "print\n"
            + "sql select ftaskstatus from t_fcc_checkflow_det_entry where fentryid=1000000000801");
        // the failed child 802, not in the grid, still fails the set; the set starts with its earliest child
        String set = row(p[1], 801);
        assertTrue(set.contains("taskstatus=d ") && set.contains("truestarttime=2020-01-02 09:00:00") && !set.contains("trueendtime"), p[1]);
        assertTrue(row(p[1], 803).contains("taskstatus=e"), p[1]);
        // all done: the set ends with its latest child, in the grid and in the store
        Matcher end = Pattern.compile("trueendtime=\\S+ \\S+").matcher(row(p[2], 803));
        assertTrue(end.find() && row(p[2], 801).contains("taskstatus=c") && row(p[2], 801).contains(end.group()), p[2]);
        assertTrue(p[2].contains("ROW ftaskstatus=c"), p[2]);
    }
}
