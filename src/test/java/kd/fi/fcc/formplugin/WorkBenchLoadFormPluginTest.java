/*
 * The workbench loads the plan's org tree with leaf statuses and the task grid of the chosen org
 * (the person workbench: the current user's tasks), limited by the opener's filterOrgIds and
 * filterStatusKey; the role FIInit_Role_fcc006 shows the execute and status buttons.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

class WorkBenchLoadFormPluginTest {

    /**
     * This month's released plan 201 on the org tree G > S > A, G > B (view 501, in the platform's
     * structure and the plan's model). Flow 701 of A: task set 801 holding program tasks 802 (GL, no executor)
     * and 803 (AP, executor u1, pre-task 802, plan executor u3), manual task 804; flow 702 of B: done program task 811.
     * The business systems answer GL done and AP warned for A. Users: u1 with the role and every org,
     * u2 with another role and orgs A and B, u3 with org A.
     */
    static final String DATA = """
        sql insert into t_sec_user (fid,fnumber,fname) values (1000000000001,'u1','Alice'),(1000000000002,'u2','Bob'),(1000000000003,'u3','Carol')
        sql insert into t_perm_role (fid,fnumber) values (1000000000011,'FIInit_Role_fcc006'),(1000000000012,'other')
        sql insert into t_perm_userrole (fid,fuserid,froleid) values (1000000000021,1000000000001,1000000000011),(1000000000022,1000000000002,1000000000012)
        sql insert into t_perm_userorg (fid,fuserid,forgid,fallorg) values (1000000000031,1000000000001,0,true),(1000000000032,1000000000002,1000000000103,false),(1000000000033,1000000000002,1000000000104,false),(1000000000034,1000000000003,1000000000103,false)
        sql insert into t_org_viewschema (fid,fnumber,ftreetype,fisdefault) values (1000000000501,'V10','10',true)
        sql insert into t_org_org (fid,fnumber,fname,fenable) values (1000000000101,'G','Group',true),(1000000000102,'S','Sub',true),(1000000000103,'A','Alpha',true),(1000000000104,'B','Beta',true)
        sql insert into t_org_structure (fid,forgid,fviewid,fparentid,flongnumber,fisleaf) values (1000000000111,1000000000101,1000000000501,0,'G',false),(1000000000112,1000000000102,1000000000501,1000000000101,'G!S',false),(1000000000113,1000000000103,1000000000501,1000000000102,'G!S!A',true),(1000000000114,1000000000104,1000000000501,1000000000101,'G!B',true)
        sql insert into t_fcc_org_structure (fid,fplanid,fviewid,forgid,fparentid,flongnumber,fisleaf) select fid + 10, 1000000000201, fviewid, forgid, fparentid, flongnumber, fisleaf from t_org_structure
        sql insert into t_fcc_checkout_plan (fid,fnumber,fname,fplanstatus,fmethod,fmonth) values (1000000000201,'PL1','Month close','B','month_end',DATE_TRUNC('MONTH',CURRENT_DATE))
        sql insert into t_bos_devportal_bizapp (fid,fnumber) values (1000000000311,'ap')
        sql insert into t_fcc_bizsystem (fid,fnumber,fbizappid) values (1000000000301,'GL',0),(1000000000302,'AP',1000000000311)
        sql insert into t_fcc_checkout_task (fid,fnumber,fname,ftasktype,fbizsystemid) values (1000000000401,'SET','Close set','1',0),(1000000000402,'P1','Post ledger','2',1000000000301),(1000000000403,'P2','Check payables','2',1000000000302),(1000000000404,'M1','Count cash','3',0)
        sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,fsuccessnum,ffailednum,fwarnnum) values (1000000000701,1000000000201,1000000000103,'3',0,0,0),(1000000000702,1000000000201,1000000000104,'3',0,0,0)
        sql insert into t_fcc_checkflow_det_entry (fentryid,fid,fseq,fpid,ftaskid,ftaskstatus,feorgid,febizorgid,fexecutorid) values (1000000000801,1000000000701,1,0,1000000000401,'a',1000000000103,1000000000103,0),(1000000000802,1000000000701,2,1000000000801,1000000000402,'a',1000000000103,1000000000103,0),(1000000000803,1000000000701,3,1000000000801,1000000000403,'a',1000000000103,1000000000103,1000000000001),(1000000000804,1000000000701,4,0,1000000000404,'a',1000000000103,1000000000103,1000000000002),(1000000000811,1000000000702,1,0,1000000000402,'c',1000000000104,1000000000104,1000000000002)
        sql insert into t_fcc_planexecutionuserid (fpkid,fentryid,fbasedataid) values (1000000000901,1000000000803,1000000000003)
        sql insert into t_fcc_checkout_pretasks (fid,fflowid,ftaskrowid) values (1000000000951,1000000000701,1000000000803)
        sql insert into t_fcc_checkout_pretasks_entryentity (fentryid,fid,fseq,fothertaskid) values (1000000000961,1000000000951,1,1000000000802)
        sql insert into t_biz_check_result (fid,fbizsystem,forgid,fperiod,fstatus) values (1000000000971,'GL',1000000000103,FORMATDATETIME(CURRENT_DATE,'yyyy-MM'),'c'),(1000000000972,'ap',1000000000103,FORMATDATETIME(CURRENT_DATE,'yyyy-MM'),'e')
        """;

    private static final Pattern ROW = Pattern.compile("\\] id=1000000000(\\d+) pid=(?:1000000000)?(\\d+) .*taskstatus=(\\w)");

    /** Runs the fixture and the commands; the output split at each print. */
    static String[] run(String commands) {
        return HostShell.run(DATA + commands).split("> print");
    }

    /** The grid rows of a print as "entry<parent:status" (ids without their 1000000000 prefix). */
    static List<String> rows(String print) {
        List<String> rows = new ArrayList<>();
        Matcher m = ROW.matcher(print);
        while (m.find()) {
            rows.add(m.group(1) + "<" + m.group(2) + ":" + m.group(3));
        }
        return rows;
    }

    @Test
    void orgWorkbenchShowsTheTreeAndTheChosenOrgsTasks() {
        String[] p = run("user 1000000000001\nopen fcc_workbench_org\nprint\nnode treeviewap 1000000000104\nprint\n"
            + "set month 2020-01-01\nprint");
        assertTrue(p[1].contains("CONTROL treeviewap {nodes=[1000000000101 Group [1000000000104 Beta _ 已完成, "
            + "1000000000102 Sub [1000000000103 Alpha _ 未开始]]], focus=1000000000103}"), p[1]);
        assertEquals(List.of("801<0:a", "802<801:a", "803<801:a", "804<0:a"), rows(p[1]));
        assertTrue(p[1].contains("pretaskstatus=a"), p[1]);
        assertTrue(p[1].contains("CACHE taskSetRow = {\"1000000000803\":2,\"1000000000804\":3,\"1000000000801\":0,\"1000000000802\":1}"), p[1]);
        assertTrue(p[1].contains("CACHE parentToChild = {\"1000000000801\":[1000000000802,1000000000803]}"), p[1]);
        assertTrue(p[1].contains("CACHE taskToPretasks = {\"1000000000803\":[1000000000802]}"), p[1]);
        assertTrue(p[1].contains("CACHE perm_role_num = FIInit_Role_fcc006"), p[1]);
        assertFalse(p[1].contains("CONTROL execute {visible=false}"), p[1]);
        assertEquals(List.of("811<0:c"), rows(p[2]));
        // a month without a plan empties tree and grid
        assertTrue(p[3].contains("CONTROL treeviewap {nodes=[]}") && p[3].contains("rows=0"), p[3]);
    }

    @Test
    void rowsFollowTheUserTheOpenersOrgsAndStatus() {
        String[] p = run("user 1000000000003\nopen fcc_workbench_person\nprint\n"
            + "user 1000000000002\nopen fcc_workbench_person\nprint\n"
            + "user 1000000000001\nopen fcc_workbench_org filterOrgIds=[1000000000104]\nprint\n"
            + "open fcc_workbench_org filterStatusKey=label_done_data\nprint");
        // a plan executor sees the task with its task set, in the tree of the orgs she may view
        assertEquals(List.of("801<0:a", "803<801:a"), rows(p[1]));
        assertTrue(p[1].contains("nodes=[1000000000101 Group [1000000000102 Sub [1000000000103 Alpha _ 未开始]]]"), p[1]);
        // an executor sees his task; without the role the buttons are hidden
        assertEquals(List.of("804<0:a"), rows(p[2]));
        assertTrue(p[2].contains("CONTROL execute {visible=false}") && p[2].contains("CONTROL status_mark {visible=false}")
            && p[2].contains("CONTROL status_refresh {visible=false}") && !p[2].contains("perm_role_num"), p[2]);
        assertTrue(p[3].contains("nodes=[1000000000101 Group [1000000000104 Beta _ 已完成]]"), p[3]);
        assertEquals(List.of("811<0:c"), rows(p[3]));
        assertEquals(List.of("811<0:c"), rows(p[4]));
    }

    @Test
    void moreThanAThousandOrgsStillNarrowTheTree() {
        // A and a thousand more orgs: u3 may see them all, u1 every org; B stays out of both trees
        String orgs = "[1000000000103" + LongStream.rangeClosed(1000000200001L, 1000000201000L).mapToObj(id -> "," + id)
            .collect(Collectors.joining()) + "]";
        String[] p = run("sql insert into t_org_org (fid,fnumber,fname,fenable) select 1000000200000 + x, 'X' || x, 'Extra', true from system_range(1, 1000)\n"
            + "sql insert into t_perm_userorg (fid,fuserid,forgid,fallorg) select 1000000100000 + x, 1000000000003, 1000000200000 + x, false from system_range(1, 1000)\n"
            + "user 1000000000003\nopen fcc_workbench_org filterOrgIds=" + orgs + "\nprint\nuser 1000000000001\nopen fcc_workbench_org filterOrgIds=" + orgs + "\nprint");
        for (int i = 1; i < 3; i++) {
            assertTrue(p[i].contains("nodes=[1000000000101 Group [1000000000102 Sub [1000000000103 Alpha _ 未开始]]]"), p[i]);
        }
    }
}
