/*
 * The checkout flow detail list. DATA is shared with the sub tree test: view V10 (default,
 * type 10) holds R > G1 > S1 > L1, L2 (disabled); G1 > L3; R > G2 > L4; org X is a leaf only in view
 * V20. Plan P1 (day-end, started 2020-01-01) has that tree as its own model; P2 (month-end, month
 * 2020-03), P3 (day-end, starting 2099-02-01) and P4 (released) use the default view. Flow ids end
 * in 6xx, their task entries in 7xx; user 1 may see every org.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

class CheckoutFlowDetailListPluginTest {

    /**
     * P1's flows are: 601 on L1 dated 2020-01-01; 602 on L1; 603 on L3 with status 2; 604 on L4;
     * 605 on the disabled L2; 606 on the non-leaf G1; 607 on X outside V10; and 609 on L4 with
     * status 3, all of these dated 2020-01-05; plus 608 on L1 dated 2099-01-01. Entries 701 to 703
     * form a task set with two children under flow 602. Day times are seconds after midnight, e.g.
     * 28800 for 08:00.
     */
    static final String DATA = """
        sql insert into t_sec_user (fid,fnumber,fname,fenable) values (1000000000001,'u1','Alice',true)
        sql insert into t_perm_userorg (fid,fuserid,forgid,fallorg) values (1000000000002,1000000000001,0,true)
        sql insert into t_org_viewschema (fid,fnumber,fname,ftreetype,fisdefault) values (1000000000010,'V10','Accounting','10',true),(1000000000020,'V20','Other','10',false)
        sql insert into t_org_org (fid,fnumber,fname,fenable) values (1000000000101,'R','Root',true),(1000000000102,'G1','Group1',true),(1000000000103,'G2','Group2',true),(1000000000104,'S1','Sub1',true),(1000000000105,'L1','Leaf1',true),(1000000000106,'L2','Leaf2',false),(1000000000107,'L3','Leaf3',true),(1000000000108,'L4','Leaf4',true),(1000000000109,'X','Other',true)
        sql insert into t_org_structure (fid,forgid,fviewid,fparentid,flongnumber,fisleaf) values (1000000000301,1000000000101,1000000000010,0,'R',false),(1000000000302,1000000000102,1000000000010,1000000000101,'R!G1',false),(1000000000303,1000000000103,1000000000010,1000000000101,'R!G2',false),(1000000000304,1000000000104,1000000000010,1000000000102,'R!G1!S1',false),(1000000000305,1000000000105,1000000000010,1000000000104,'R!G1!S1!L1',true),(1000000000306,1000000000106,1000000000010,1000000000104,'R!G1!S1!L2',true),(1000000000307,1000000000107,1000000000010,1000000000102,'R!G1!L3',true),(1000000000308,1000000000108,1000000000010,1000000000103,'R!G2!L4',true),(1000000000309,1000000000109,1000000000020,0,'X',true)
        sql insert into t_fcc_checkout_plan (fid,fnumber,fname,fplanstatus,fmethod,fmonth,fstartdate) values (1000000000201,'P1','DayPlan','A','day_end',null,'2020-01-01'),(1000000000202,'P2','MonthPlan','A','month_end','2020-03-01',null),(1000000000203,'P3','AheadPlan','A','day_end',null,'2099-02-01'),(1000000000204,'P4','Released','B','day_end',null,'2020-01-01')
        sql insert into t_fcc_org_structure (fid,fplanid,fviewid,forgid,fparentid,flongnumber,fisleaf) values (1000000000401,1000000000201,1000000000010,1000000000101,0,'R',false),(1000000000402,1000000000201,1000000000010,1000000000102,1000000000101,'R!G1',false),(1000000000403,1000000000201,1000000000010,1000000000103,1000000000101,'R!G2',false),(1000000000404,1000000000201,1000000000010,1000000000104,1000000000102,'R!G1!S1',false),(1000000000405,1000000000201,1000000000010,1000000000105,1000000000104,'R!G1!S1!L1',true),(1000000000406,1000000000201,1000000000010,1000000000106,1000000000104,'R!G1!S1!L2',true),(1000000000407,1000000000201,1000000000010,1000000000107,1000000000102,'R!G1!L3',true),(1000000000408,1000000000201,1000000000010,1000000000108,1000000000103,'R!G2!L4',true)
        sql insert into t_fcc_checkout_task (fid,fnumber,fname,ftasktype) values (1000000000501,'T1','Close set','1'),(1000000000502,'T2','Post ledger','2'),(1000000000503,'T3','Count cash','3')
        sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,fflowdate) values (1000000000601,1000000000201,1000000000105,'1','2020-01-01'),(1000000000602,1000000000201,1000000000105,'1','2020-01-05'),(1000000000603,1000000000201,1000000000107,'2','2020-01-05'),(1000000000604,1000000000201,1000000000108,'1','2020-01-05'),(1000000000605,1000000000201,1000000000106,'1','2020-01-05'),(1000000000606,1000000000201,1000000000102,'1','2020-01-05'),(1000000000607,1000000000201,1000000000109,'1','2020-01-05'),(1000000000608,1000000000201,1000000000105,'1','2099-01-01'),(1000000000609,1000000000201,1000000000108,'3','2020-01-05')
        sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,fflowdate) values (1000000000611,1000000000202,1000000000105,'1','2020-03-01'),(1000000000612,1000000000202,1000000000105,'1','2020-04-01'),(1000000000613,1000000000202,1000000000107,'1','2020-03-01'),(1000000000621,1000000000203,1000000000105,'1','2020-01-05'),(1000000000622,1000000000203,1000000000105,'1','2099-02-01'),(1000000000624,1000000000203,1000000000107,'1','2099-03-01')
        sql insert into t_fcc_checkflow_det_entry (fentryid,fid,fseq,fpid,ftaskid,feorgid,ftaskstatus,fstarttime,fendtime,fstartdaytime,fenddaytime) values (1000000000701,1000000000602,1,0,1000000000501,1000000000105,'b','2020-01-05T08:00:00','2020-01-05T18:00:00',28800,64800),(1000000000702,1000000000602,2,1000000000701,1000000000502,1000000000105,'c','2020-01-05T08:00:00','2020-01-05T12:00:00',28800,43200),(1000000000703,1000000000602,3,1000000000701,1000000000503,1000000000105,'a','2020-01-05T12:00:00','2020-01-05T18:00:00',43200,64800),(1000000000704,1000000000603,1,0,1000000000502,1000000000107,'d','2020-01-05T09:00:00','2020-01-05T10:00:00',32400,36000),(1000000000705,1000000000606,1,0,1000000000503,1000000000102,'e','2020-01-05T09:00:00','2020-01-05T11:00:00',32400,39600),(1000000000706,1000000000605,1,0,1000000000502,1000000000106,'a','2020-01-05T09:00:00','2020-01-05T11:00:00',32400,39600),(1000000000707,1000000000604,1,0,1000000000502,1000000000108,'c','2020-01-05T09:00:00','2020-01-05T11:00:00',32400,39600),(1000000000708,1000000000601,1,0,1000000000502,1000000000105,'c','2020-01-01T09:00:00','2020-01-01T11:00:00',32400,39600)
        user 1000000000001
        """;

    /** Runs DATA and the commands; no command may fail. */
    static String run(String commands) {
        // DATA ends by switching to user 1, so every command runs as that user. Any printed
        // EXCEPTION fails the calling test, a check the tests that call HostShell.run directly
        // skip.
        String out = HostShell.run(DATA + commands);
        assertFalse(out.contains("EXCEPTION"), out);
        return out;
    }

    /** Each printed list as "entity: ids", the ids cut to their last three digits. */
    private static List<String> lists(String out) {
        // Splitting at each list header leaves the text before the first list in blocks[0], so the
        // loop starts at 1; a block's first word is its entity. A row starts with "ROW id=" (7
        // characters) and a 13-digit id, so characters 17 to 19 are the id's last three digits:
        // "ROW id=1000000000602" gives "602".
        List<String> lists = new ArrayList<>();
        String[] blocks = out.split("\nLIST P\\d+ ");
        for (int i = 1; i < blocks.length; i++) {
            String[] lines = blocks[i].split("\n");
            StringBuilder ids = new StringBuilder(lines[0].split(" ")[0] + ":");
            for (String line : lines) {
                if (line.startsWith("ROW id=")) {
                    ids.append(' ').append(line, 17, 20);
                }
            }
            lists.add(ids.toString());
        }
        return lists;
    }

    @Test
    void listFromPlanPresetsFiltersAndShowsLeafFlowsOfOneDate() {
        String out = run("""
            open fcc_checkout_flow_detail_list sourceFlag=fcc_checkout_plan_field planid=1000000000201 flowstatus="1"
            list
            f7 plan.id
            close
            f7 org.id
            """);
        // Opening from the plan field presets the plan and status filters from the open
        // parameters.
        assertTrue(out.contains("FILTER plan.id = [1000000000201] "), out);
        assertTrue(out.contains("FILTER flowstatus = [1]\n"), out);
        // With status 1 and the single date 2020-01-05 on leaves, P1 keeps 602 and 604. It drops
        // 601 (earlier date), 603 and 609 (other statuses), 605 (disabled L2), 606 (G1 not a
        // leaf), 607 (X not in the tree) and 608 (2099). The plan lookup leaves out the released
        // P4, and the org lookup offers only L1, L3 and L4.
        assertEquals(List.of("fcc_checkout_flow_detail: 602 604", "fcc_checkout_plan: 201 202 203",
                "bos_org: 105 107 108"), lists(out));
    }

    @Test
    void listOpenedWithoutAPlanOffersTheDefaultViewsOrgs() {
        // Without open parameters no filter is preset, and this run is not checked for exceptions;
        // the plan filter is set by hand afterwards.
        String out = HostShell.run(DATA + "open fcc_checkout_flow_detail_list\nfilter plan.id [1000000000201]\nlist\n");
        // The org filter starts empty, with the enabled leaves of the default view V10 as choices;
        // X belongs only to V20.
        assertTrue(out.contains("FILTER org.id = [] choices=[1000000000105[L1 Leaf1], 1000000000107[L3 Leaf3], 1000000000108[L4 Leaf4]]"), out);
        // No status filter is set here, so 603 (status 2) and 609 (status 3) join 602 and 604 on
        // 2020-01-05.
        assertEquals(List.of("fcc_checkout_flow_detail: 602 603 604 609"), lists(out));
    }

    @Test
    void flowDateFollowsThePlanCycle() {
        String out = run("""
            open fcc_checkout_flow_detail_list sourceFlag=fcc_checkout_flow planid=1000000000201
            list
            filter plan.id [1000000000202]
            list
            filter plan.id [1000000000203]
            list
            """);
        // Opening from the flow source presets statuses 1 and 2, so 609 (status 3) drops out of
        // P1's list. P2's month 2020-03 keeps 611 and 613 and drops 612, dated 2020-04-01. P3
        // starts on 2099-02-01, so 622 on that date stays, while 621 (2020-01-05) and 624
        // (2099-03-01) do not.
        assertTrue(out.contains("FILTER flowstatus = [1, 2]\n"), out);
        // the latest date not after today, the plan month, the start date ahead
        assertEquals(List.of("fcc_checkout_flow_detail: 602 603 604", "fcc_checkout_flow_detail: 611 613",
                "fcc_checkout_flow_detail: 622"), lists(out));
    }

    @Test
    void confirmNeedsAnUnreleasedPlanAndOtherOperationsRefresh() {
        // P4 has status B and is refused for both confirm operations; P3 is not released. Flow
        // 623, inserted on L3 with status 2 and P3's start date, is absent from the first list and
        // present after canconfirm. Once P3 is deleted, confirm finds no plan.
        String out = run("""
            open fcc_checkout_flow_detail_list sourceFlag=fcc_checkout_plan planid=1000000000204
            op confirm
            op canconfirm
            filter plan.id [1000000000203]
            sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,fflowdate) values (1000000000623,1000000000203,1000000000107,'2','2099-02-01')
            list
            op canconfirm
            list
            sql delete from t_fcc_checkout_plan where fid=1000000000203
            op confirm
            """);
        // Both tips say the plan is already released and ask for a refresh and retry.
        assertTrue(out.contains("> op confirm\nTIP: 计划已发布，请刷新后重试。\n> op canconfirm\nTIP: 计划已发布，请刷新后重试。\n"), out);
        assertEquals(List.of("fcc_checkout_flow_detail: 622", "fcc_checkout_flow_detail: 622 623"), lists(out));
        // The run ends with the tip that no plan was found, asking for a refresh and retry.
        assertTrue(out.endsWith("> op confirm\nTIP: 未查询到计划，请刷新后重试。\n"), out);
    }
}
