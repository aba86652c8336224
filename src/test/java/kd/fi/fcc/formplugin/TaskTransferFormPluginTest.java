/*
 * The task transfer bill: plan, transferor, accounting org and recipient open in turn, batchadd
 * fills the transferor's open program and manual tasks, changing an upstream field asks first, and
 * the four lookups are narrowed.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

/**
 * Each test feeds a HostShell script of DATA plus commands and asserts on the printed text; entry
 * ids are compared by their last three digits through ids, so 1000000000601 is checked as 601.
 */
class TaskTransferFormPluginTest {

    /**
     * Administrative tree Root > A > D1, Root > B > D2; users Alice (transferor, may use org A),
     * Bob, Carol (in D1), Dave (in D2), Eve. Plans P1 released month-end, P2 saved, P3 partly
     * released day-end. Flow 501 (P1, A, released): 601 Alice's program task, 602 Bob's manual task
     * with Alice as plan executor, 603 Alice's task set, 604 Alice's done task, 605 Bob's task.
     * Flow 502 (P1, B, released): 606 Alice's failed task. Flow 503 (P1, B, unconfirmed): 607, with
     * Eve as plan executor. P3's flows of today (504: 608) and yesterday (505: 609).
     */
    static final String DATA = """
        sql insert into t_org_viewschema (fid,fnumber,ftreetype,fisdefault) values (1000000000901,'ADM','01',true)
        sql insert into t_org_org (fid,fnumber,fname,fenable) values (1000000000201,'R','Root',true),(1000000000202,'A','OrgA',true),(1000000000203,'B','OrgB',true),(1000000000204,'D1','DeptA1',true),(1000000000205,'D2','DeptB1',true)
        sql insert into t_org_structure (fid,forgid,fviewid,fparentid,flongnumber,fisleaf) values (1000000000211,1000000000201,1000000000901,0,'R',false),\
        (1000000000212,1000000000202,1000000000901,1000000000201,'R!A',false),(1000000000213,1000000000203,1000000000901,1000000000201,'R!B',false),\
        (1000000000214,1000000000204,1000000000901,1000000000202,'R!A!D1',true),(1000000000215,1000000000205,1000000000901,1000000000203,'R!B!D2',true)
        sql insert into t_sec_user (fid,fnumber,fname,fenable) values (1000000000001,'u1','Alice',true),(1000000000002,'u2','Bob',true),(1000000000003,'u3','Carol',true),(1000000000004,'u4','Dave',true),(1000000000005,'u5','Eve',true)
        sql insert into t_sec_userposition (fentryid,fid,fseq,fdptid) values (1000000000011,1000000000003,0,1000000000204),(1000000000012,1000000000004,0,1000000000205)
        sql insert into t_perm_userorg (fid,fuserid,forgid,fallorg) values (1000000000021,1000000000001,1000000000202,false)
        sql insert into t_fcc_checkout_plan (fid,fnumber,fname,fplanstatus,fmethod) values (1000000000301,'P1','MonthPlan','B','month_end'),(1000000000302,'P2','SavedPlan','A','month_end'),(1000000000303,'P3','DayPlan','E','day_end')
        sql insert into t_fcc_checkout_task (fid,fnumber,fname,ftasktype) values (1000000000401,'T1','Post','2'),(1000000000402,'T2','Review','3'),(1000000000403,'T3','Group','1'),(1000000000404,'T4','Close','2')
        sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,fflowdate) values (1000000000501,1000000000301,1000000000202,'3',null),\
        (1000000000502,1000000000301,1000000000203,'3',null),(1000000000503,1000000000301,1000000000203,'1',null),\
        (1000000000504,1000000000303,1000000000202,'3',CAST(CURRENT_DATE AS TIMESTAMP)),(1000000000505,1000000000303,1000000000202,'3',CAST(CURRENT_DATE - 1 AS TIMESTAMP))
        sql insert into t_fcc_checkflow_det_entry (fentryid,fid,fseq,fpid,ftaskid,fexecutorid,feorgid,ftaskstatus) values \
        (1000000000601,1000000000501,1,0,1000000000401,1000000000001,1000000000202,'a'),(1000000000602,1000000000501,2,0,1000000000402,1000000000002,1000000000202,'b'),\
        (1000000000603,1000000000501,3,0,1000000000403,1000000000001,1000000000202,'a'),(1000000000604,1000000000501,4,0,1000000000404,1000000000001,1000000000202,'c'),\
        (1000000000605,1000000000501,5,0,1000000000401,1000000000002,1000000000202,'a'),(1000000000606,1000000000502,1,0,1000000000401,1000000000001,1000000000203,'d'),\
        (1000000000607,1000000000503,1,0,1000000000401,1000000000001,1000000000203,'a'),(1000000000608,1000000000504,1,0,1000000000401,1000000000001,1000000000202,'a'),\
        (1000000000609,1000000000505,1,0,1000000000402,1000000000001,1000000000202,'a')
        sql insert into t_fcc_planexecutionuserid (fpkid,fentryid,fbasedataid) values (1000000000701,1000000000602,1000000000001),(1000000000702,1000000000607,1000000000005)
        """;

    /** Runs the commands as Bob on the data, with app parameter recipientperm on or off. */
    static String run(boolean recipientPerm, String commands) {
        // The flag goes into the appparam row as the quoted text true or false. The user line
        // after it makes every command run as Bob, not as the transferor Alice, and each test
        // script carries the whole fixture again.
        return HostShell.run(DATA + "sql insert into t_bas_appparam (fid,fapp,fname,fvalue) values (1000000000801,'fcc','recipientperm','"
            + recipientPerm + "')\nuser 1000000000002\n" + commands);
    }

    /** The output of each run of the command, in order. */
    static List<String> after(String out, String command) {
        // Splitting at a newline followed by the prompt leaves one block per echoed command,
        // reaching up to the next prompt. A block is kept only when its first line is exactly the
        // command, so after(out, "f7 plan") skips the f7 transferor block.
        return Arrays.stream(out.split("\n> ")).filter(b -> b.startsWith(command + "\n")).toList();
    }

    /** The values of a numeric field in the text, in order. */
    static List<String> ids(String text, String field) {
        // substring(10) drops the ten leading digits of the thirteen-digit ids, so 1000000000602
        // becomes 602 and 1000000000005 becomes 005; a matched value with fewer than ten digits
        // makes substring throw.
        return Pattern.compile(field + "=(\\d+)").matcher(text).results().map(r -> r.group(1).substring(10)).toList();
    }

    @Test
    void transfersTheTransferorsOpenTasks() {
        // With recipientperm on, all four header fields are filled in order. Org A keeps batchadd
        // to flow 501, where 601 is Alice's open task and 602 reaches her as plan executor; the
        // task set 603, the done 604 and Bob's own 605 stay out.
        String out = run(true, """
            open fcc_task_transfer
            set plan 1000000000301
            set transferor 1000000000001
            set accountorg 1000000000202
            set recipient 1000000000003
            op batchadd
            print
            """);
        String page = after(out, "print").get(0);
        assertEquals(List.of("601", "602"), ids(page, "flowentryid"), out);
        // The recipient turns enabled only once the accounting org, the last upstream field, is
        // set.
        assertTrue(page.contains("CONTROL recipient {enabled=true}"), out);
    }

    @Test
    void fieldsOpenInTurnAndPresetOnesStayLocked() {
        // Three prints: the bill opened with plan and transferor passed as open parameters, a bare
        // open, and that bare bill after plan and transferor are set by hand.
        String on = run(true, """
            open fcc_task_transfer plan=1000000000301 transferor=1000000000001
            print
            open fcc_task_transfer
            print
            set plan 1000000000301
            set transferor 1000000000001
            print
            """);
        List<String> pages = after(on, "print");
        // Preset fields stay disabled although they are filled, while the next field, the
        // accounting org, opens for input.
        assertTrue(pages.get(0).contains("CONTROL transferor {enabled=false}\nCONTROL accountorg {enabled=true, visible=true, mustInput=true}\n"
            + "CONTROL recipient {enabled=false}\nCONTROL plan {enabled=false}"), on);
        // On a bare bill the transferor and accounting org stay disabled until the fields above
        // them have values.
        assertTrue(pages.get(1).contains("CONTROL transferor {enabled=false}\nCONTROL accountorg {enabled=false, visible=true, mustInput=true}\n"
            + "CONTROL recipient {enabled=false}"), on);
        assertTrue(pages.get(2).contains("CONTROL transferor {enabled=true}\nCONTROL accountorg {enabled=true, visible=true, mustInput=true}\n"
            + "CONTROL recipient {enabled=false}"), on);
        // With recipientperm off the accounting org is hidden and optional, and the recipient
        // opens straight after the transferor.
        String off = run(false, "open fcc_task_transfer\nset plan 1000000000301\nset transferor 1000000000001\nprint\n");
        assertTrue(off.contains("CONTROL accountorg {enabled=true, visible=false, mustInput=false}\nCONTROL recipient {enabled=true}"), off);
    }

    @Test
    void batchaddNeedsTheHeaderAndTakesOnlyOpenTasksOfReleasedFlows() {
        // Each batchadd runs one field further into the header, and its tip names the first field
        // still empty.
        String on = run(true, """
            open fcc_task_transfer
            op batchadd
            set plan 1000000000301
            op batchadd
            set transferor 1000000000001
            op batchadd
            """);
        List<String> tips = Pattern.compile("TIP: (.*)").matcher(on).results().map(r -> r.group(1)).toList();
        // The tips ask, in order, for the checkout plan, the transferor and the accounting org.
        assertEquals(List.of("请填写结账计划。", "请填写任务转出人。", "请填写核算组织。"), tips);
        // Eve is only the plan executor of 607, whose flow 503 is not released, so the first
        // batchadd finds nothing to add.
        String off = run(false, """
            open fcc_task_transfer
            set plan 1000000000301
            set transferor 1000000000005
            op batchadd
            set transferor 1000000000001
            op batchadd
            print
            open fcc_task_transfer
            set plan 1000000000303
            set transferor 1000000000001
            op batchadd
            print
            """);
        // The tip reports that the transferor has no tasks to transfer.
        assertTrue(off.contains("TIP: 任务转交人没有可转交的任务，请检查。"), off);
        List<String> pages = after(off, "print");
        // Without the accounting org, Alice's failed task 606 in org B joins 601 and 602.
        assertEquals(List.of("601", "602", "606"), ids(pages.get(0), "flowentryid"), off);
        // Of P3's two flows only today's 504 counts, so yesterday's 609 is not added.
        assertEquals(List.of("608"), ids(pages.get(1), "flowentryid"), off);
    }

    @Test
    void changingAnUpstreamFieldAsksThenClearsOrRestores() {
        // Three upstream changes each raise a confirmation: the transferor change is cancelled,
        // the accounting org change is accepted with Yes, and the plan change with OK.
        String out = run(true, """
            open fcc_task_transfer
            set plan 1000000000301
            set transferor 1000000000001
            set accountorg 1000000000202
            op batchadd
            set transferor 1000000000002
            answer Cancel
            print
            set recipient 1000000000003
            set accountorg 1000000000203
            answer Yes
            print
            op batchadd
            set plan 1000000000303
            answer OK
            print
            """);
        // Splitting at the marker yields one more piece than there are markers, so three
        // confirmations give four pieces.
        assertEquals(3, out.split("CONFIRM: ").length - 1, out);
        List<String> pages = after(out, "print");
        // Cancel puts Alice back and keeps the rows batchadd filled.
        assertTrue(pages.get(0).contains("FIELD transferor = 1000000000001[u1 Alice]"), out);
        assertEquals(List.of("601", "602"), ids(pages.get(0), "flowentryid"), out);
        // Yes applies OrgB and empties the recipient; a field with no FIELD line in the print is
        // read as empty.
        assertTrue(pages.get(1).contains("FIELD accountorg = 1000000000203[B OrgB]") && !pages.get(1).contains("FIELD recipient"), out);
        // Accepting the accounting org change also drops every transfer row.
        assertEquals(List.of(), ids(pages.get(1), "flowentryid"), out);
        // The plan change clears both fields below it and leaves the transfer entity with no rows,
        // whatever the second batchadd had added.
        assertTrue(pages.get(2).contains("FIELD plan = 1000000000303") && !pages.get(2).contains("FIELD transferor")
            && !pages.get(2).contains("FIELD accountorg") && pages.get(2).contains("ENTRY transferentity rows=0"), out);
    }

    @Test
    void lookupsAreNarrowed() {
        // Each lookup is opened and closed before its own field is set, so it is narrowed only by
        // the header values above it.
        String out = run(true, """
            open fcc_task_transfer
            f7 plan
            close
            set plan 1000000000301
            f7 transferor
            close
            set transferor 1000000000001
            f7 accountorg
            close
            set accountorg 1000000000202
            f7 recipient
            """);
        // The plan lookup offers the released P1 and the partly released P3, not the saved P2.
        assertEquals(List.of("301", "303"), ids(after(out, "f7 plan").get(0), "ROW id"), out);
        // Alice and Bob are executors on P1 tasks and Eve a plan executor there; Carol and Dave
        // hold no P1 task.
        assertEquals(List.of("001", "002", "005"), ids(after(out, "f7 transferor").get(0), "ROW id"), out);
        // Only org A, the one org Alice may use, is offered.
        assertEquals(List.of("202"), ids(after(out, "f7 accountorg").get(0), "ROW id"), out);
        // Carol sits in D1 under A and is offered; Dave in D2 under B is not.
        assertEquals(List.of("003"), ids(after(out, "f7 recipient").get(0), "ROW id"), out);
    }
}
