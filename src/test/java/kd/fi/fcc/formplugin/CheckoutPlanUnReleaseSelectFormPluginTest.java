/*
 * The released flows of a plan offered for un-release, with their started and not-started
 * task counts, narrowed to the orgs the user may see.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

class CheckoutPlanUnReleaseSelectFormPluginTest {

    /**
     * Plan 201 has released flows 401 (org 11: 10 tasks, 3 done, 1 failed, in progress a task set,
     * a program and a manual task) and 402 (org 12: 5 tasks, 1 done, 1 warned), unconfirmed flow
     * 403; plan 202 has released flow 404.
     */
    private static final String DATA = """
        sql insert into t_sec_user (fid,fnumber,fname) values (1000000000001,'u1','Alice'),(1000000000002,'u2','Bob'),(1000000000003,'u3','Carol')
        sql insert into t_org_org (fid,fnumber,fname,fenable) values (1000000000011,'O1','Org one',true),(1000000000012,'O2','Org two',true),(1000000000013,'O3','Org three',true)
        sql insert into t_fcc_checkout_plan (fid,fnumber,fname,fplanstatus) values (1000000000201,'P1','Plan one','B'),(1000000000202,'P2','Plan two','B')
        sql insert into t_fcc_checkout_task (fid,fnumber,fname,ftasktype) values (1000000000301,'T1','Program','2'),(1000000000302,'T2','Manual','3'),(1000000000303,'TS','Set','1')
        sql insert into t_fcc_checkflow_detail (fid,fplanid,forgid,fflowstatus,ftasknum,fsuccessnum,ffailednum,fwarnnum,freleaseuserid) values \
        (1000000000401,1000000000201,1000000000011,'3',10,3,1,0,1000000000002),(1000000000402,1000000000201,1000000000012,'3',5,1,0,1,1000000000002),\
        (1000000000403,1000000000201,1000000000013,'1',4,0,0,0,null),(1000000000404,1000000000202,1000000000011,'3',7,0,0,0,null)
        sql insert into t_fcc_checkflow_det_entry (fentryid,fid,fseq,fpid,ftaskid,ftaskstatus) values \
        (1000000000501,1000000000401,1,0,1000000000303,'b'),(1000000000502,1000000000401,2,1000000000501,1000000000301,'b'),\
        (1000000000503,1000000000401,3,1000000000501,1000000000302,'b'),(1000000000504,1000000000401,4,0,1000000000301,'a'),\
        (1000000000505,1000000000401,5,0,1000000000302,'c'),(1000000000506,1000000000402,1,0,1000000000301,'d'),\
        (1000000000507,1000000000403,1,0,1000000000301,'b'),(1000000000508,1000000000404,1,0,1000000000301,'b')
        """;

    /**
     * Opens the selection for plan 201 and prints its grid; the tests repeat this for each user.
     */
    private static final String OPEN = "open fcc_plan_unrelease_select plan=1000000000201\nprint\n";

    @Test
    void listsReleasedFlowsWithCountsAndReturnsThePickedOnes() {
        // DATA has no permission item, so user 3, who has no org rights, still sees both released
        // flows of plan 201. Flow 403 is unconfirmed, and 404 belongs to plan 202.
        String out = HostShell.run(DATA + "user 1000000000003\n" + OPEN + """
            click btnok
            select entryentity 1
            click btnok
            """);
        // Six started matches flow 401's 3 done and 1 failed tasks plus its in-progress program
        // and manual entries, without the task set above them; 10 − 6 leaves 4 not started. For
        // flow 402, 1 done + 1 warned gives 2 started and 3 not started.
        assertTrue(out.contains("tasknum=10 startedcount=6 notstartcount=4 flowid=1000000000401"), out);
        assertTrue(out.contains("tasknum=5 startedcount=2 notstartcount=3 flowid=1000000000402"), out);
        assertEquals(List.of("1000000000401", "1000000000402"), flows(out));
        // Clicking OK with no row selected gives a tip and leaves the form open for the next pick.
        assertTrue(out.contains("> click btnok\nTIP: "), out);
        // Only the picked row 1 (flow 402) is returned to the caller before the form closes.
        assertTrue(out.contains("RETURN P1 -> root: [1000000000402]\nCLOSE P1"), out);
    }

    @Test
    void permissionItemLimitsTheFlowsToTheUsersOrgs() {
        // With permission item QXX0690 present, user 1 has rights on org 12 only, user 2 on all
        // orgs, and user 3 on none.
        String out = HostShell.run(DATA + """
            sql insert into t_perm_permitem (fid,fnumber) values (1000000000601,'QXX0690')
            sql insert into t_perm_userorg (fid,fuserid,forgid,fallorg) values (1000000000701,1000000000001,1000000000012,false),(1000000000702,1000000000002,null,true)
            user 1000000000001
            """ + OPEN + "user 1000000000002\n" + OPEN + "user 1000000000003\n" + OPEN);
        // Text before the first "PAGE " lands in pages[0]; pages 1 to 3 follow users 1, 2 and 3
        // opening the form, in that order.
        String[] pages = out.split("PAGE ");
        // Flow 402 is on org 12, user 1's only org; 401 on org 11 is left out.
        assertEquals(List.of("1000000000402"), flows(pages[1]));
        assertEquals(List.of("1000000000401", "1000000000402"), flows(pages[2]));
        assertEquals(List.of(), flows(pages[3]));
    }

    /**
     * Returns every flowid in the text, in order and with repeats, so the asserted lists also
     * check row order and that each flow prints once.
     */
    private static List<String> flows(String text) {
        return Pattern.compile("flowid=(\\d+)").matcher(text).results().map(r -> r.group(1)).toList();
    }
}
