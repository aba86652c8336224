/*
 * The execution user bill hides the org rows the user may not see and keeps them on save; its
 * lookups offer only free choices; one user row holds the main duty; batch selection adds picked
 * users to the selected org rows. Record 601 (group G1) has rows for A, B and C; user 2 may see A, C.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.CheckOutMemberListPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Each assertion passes the whole output as its message, so a failing check shows the full
 * transcript of the run.
 */
class CheckoutExecutionUserFormPluginTest {

    /**
     * Groups G1, G2 and G4 are enabled and G3 is not. Record 601 uses G1 and record 602 uses G2.
     * Under 601, org rows 611, 612 and 613 point to orgs 102, 103 and 104 (A, B and C in the
     * prints). Only row 611 has users: 621 for user 1 with the main duty, and 622 for user 2
     * without it.
     */
    private static final String RECORD = """
        sql insert into t_fcc_checkout_execu_group (fid,fnumber,fname,fenable) values (1000000000501,'G1','Group1','1'),(1000000000502,'G2','Group2','1'),(1000000000503,'G3','Group3','0'),(1000000000504,'G4','Group4','1')
        sql insert into t_fcc_checkout_execu_user (fid,fcheckoutexecugroupid) values (1000000000601,1000000000501),(1000000000602,1000000000502)
        sql insert into t_fcc_execu_user_org (fentryid,fid,fseq,faccountorgid) values (1000000000611,1000000000601,0,1000000000102),(1000000000612,1000000000601,1,1000000000103),(1000000000613,1000000000601,2,1000000000104)
        sql insert into t_fcc_execu_user_user (fdetailid,fentryid,fseq,fuserid,fmainduty) values (1000000000621,1000000000611,0,1000000000001,true),(1000000000622,1000000000611,1,1000000000002,false)
        """;

    /**
     * Prefix of a printed user row up to its main duty value, so appending "true\n" or "false\n"
     * checks one user's main duty in a single match.
     */
    private static final String U1 = "user=1000000000001[u1 Alice] mainduty=";
    private static final String U2 = "user=1000000000002[u2 Bob] mainduty=";

    @Test
    void hiddenOrgRowsSurviveSaving() {
        // User 2 saves record 601 while org B is hidden from them; the second open, as user 1,
        // shows whether the stored B row came through that save.
        String out = run(RECORD + """
            user 1000000000002
            open fcc_checkout_execu_user pk=1000000000601
            print
            op save
            close
            user 1000000000001
            open fcc_checkout_execu_user pk=1000000000601
            print
            """);
        // pages[0] is everything before the switch back to user 1 (user 2's view); pages[1] is
        // user 1's view after the save.
        String[] pages = out.split("> user 1000000000001");
        assertTrue(pages[0].contains("ENTRY account_org_entity rows=2") && !pages[0].contains("[B OrgB]"), out);
        // Both limits are checked as consecutive printed lines: 5 org rows and 10 users, the
        // values the batch test later lowers to 1.
        assertTrue(pages[0].contains("FIELD orglimit = 5\nFIELD userlimit = 10\n"), out);
        assertTrue(pages[1].contains("ENTRY account_org_entity rows=3") && pages[1].contains("[B OrgB]"), out);
    }

    @Test
    void lookupsOfferOnlyFreeChoices() {
        // The three lookups run one after another, each closed before the next; the accountorg and
        // user lookups are opened on org row 0.
        String out = run(RECORD + """
            user 1000000000002
            open fcc_checkout_execu_user pk=1000000000601
            f7 checkoutexecugroup
            close
            f7 accountorg 0
            close
            f7 user 0
            """);
        // G2 is already used by record 602 and G3 is disabled, so only the record's own G1 and the
        // free G4 remain.
        assertTrue(out.contains("LIST P2 fcc_checkout_execu_group rows=2\nROW id=1000000000501 number=G1 name=Group1\n"
                + "ROW id=1000000000504 number=G4 name=Group4\n"), out);
        // Orgs 102, 103 and 104 already have rows on this record, so the org lookup leaves them
        // out.
        assertTrue(out.contains("LIST P3 bos_org rows=2\nROW id=1000000000101 number=R name=Root\n"
                + "ROW id=1000000000106 number=E name=OrgE\n"), out);
        // Row 0 (org A) already holds users 1 and 2, so only user 3 is offered.
        assertTrue(out.contains("LIST P4 bos_user rows=1\nROW id=1000000000003 number=u3 name=Carol\n"), out);
    }

    @Test
    void oneUserRowKeepsTheMainDuty() {
        // Setting row 1 (user 2) to true is expected to clear row 0; the postback then tries to
        // take the flag off the only holder.
        String out = run(RECORD + """
            user 1000000000001
            open fcc_checkout_execu_user pk=1000000000601
            set mainduty true 1
            postback mainduty false 1
            print
            """);
        // A tip right after the postback, together with row 1 still reading true below, shows the
        // last holder cannot be cleared.
        assertTrue(out.contains("> postback mainduty false 1\nTIP: "), out);
        assertTrue(out.contains(U1 + "false\n") && out.contains(U2 + "true\n"), out);
    }

    @Test
    void batchSelectionAddsPickedUsersToSelectedOrgRowsOnce() {
        // The run covers row selection states and two refused batch selections (no rows, then two
        // rows over orglimit 1). It then opens one lookup from the toolbar item and two from the
        // operation: one repeating users the rows already have, and one over userlimit 1.
        String out = run(RECORD + """
            user 1000000000001
            open fcc_checkout_execu_user pk=1000000000601
            rowclick account_org_entity 1
            print
            rowclick account_org_entity 0,1
            print
            select account_org_entity none
            op batchselectuser
            set orglimit 1
            select account_org_entity 0,1
            op batchselectuser
            set orglimit 5
            item advcontoolbarap batchselectuser
            pick 1000000000001,1000000000002
            op batchselectuser
            pick 1000000000001,1000000000002
            set userlimit 1
            op batchselectuser
            pick 1000000000002,1000000000003
            print
            """);
        // Three prints give four pieces: prints[1] follows the single-row click, prints[2] the
        // two-row click, and prints[3] the end of the run.
        String[] prints = out.split("> print");
        assertTrue(prints[1].contains("CONTROL tb_subnew {enabled=true}\nCONTROL tb_subdel {enabled=true}\n"
                + "CONTROL batchselectuser {enabled=true}\nCONTROL execu_user_entity {enabled=true}"), out);
        // With two org rows selected, the user grid and its add and delete buttons are disabled,
        // leaving only batch selection.
        assertTrue(prints[2].contains("CONTROL tb_subnew {enabled=false}\nCONTROL tb_subdel {enabled=false}\n"
                + "CONTROL batchselectuser {enabled=true}\nCONTROL execu_user_entity {enabled=false}"), out);
        assertTrue(out.contains("> select account_org_entity none\n> op batchselectuser\nTIP: "), out);
        assertTrue(out.contains("> select account_org_entity 0,1\n> op batchselectuser\nTIP: "), out);
        // One lookup comes from the toolbar item and two from the operation; the refused
        // operations open none.
        assertEquals(3, out.split("OPEN bos_usertreelistf7").length - 1, out);
        // Picking two users while userlimit is 1 closes the lookup with a tip, so Carol appears
        // nowhere below.
        assertTrue(out.contains("CLOSE P4\nTIP: "), out);
        String last = prints[3];
        // Row A keeps its two stored users unchanged. Row B gets users 1 and 2 once, as new rows
        // without ids and without the main duty, even though the second pick repeats them. Row C
        // was not selected and stays empty.
        assertTrue(last.contains("  [0] id=1000000000611 accountorg=1000000000102[A OrgA]\n  ENTRY execu_user_entity rows=2\n"
                + "    [0] id=1000000000621 " + U1 + "true\n    [1] id=1000000000622 " + U2 + "false\n"
                + "  [1] id=1000000000612 accountorg=1000000000103[B OrgB]\n  ENTRY execu_user_entity rows=2\n"
                + "    [0] " + U1 + "false\n    [1] " + U2 + "false\n"
                + "  [2] id=1000000000613 accountorg=1000000000104[C OrgC]\n  ENTRY execu_user_entity rows=0\n"), out);
    }
}
