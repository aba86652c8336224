/*
 * The execution user list shows a row per org row, and hides orgs the user may not see: group
 * G1 (orgs A, B) keeps its A row for user 2, group G2 (orgs B, D, both forbidden) shows one blank row.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.CheckOutMemberListPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CheckoutExecutionUserListPluginTest {

    @Test
    void listHidesForbiddenOrgsPerGroup() {
        String out = run("""
            sql insert into t_fcc_checkout_execu_group (fid,fnumber,fname,fenable) values (1000000000501,'G1','Group1','1'),(1000000000502,'G2','Group2','1')
            sql insert into t_fcc_checkout_execu_user (fid,fcheckoutexecugroupid) values (1000000000601,1000000000501),(1000000000602,1000000000502)
            sql insert into t_fcc_execu_user_org (fentryid,fid,fseq,faccountorgid) values (1000000000611,1000000000601,0,1000000000102),(1000000000612,1000000000601,1,1000000000103),(1000000000613,1000000000602,0,1000000000103),(1000000000614,1000000000602,1,1000000000105)
            user 1000000000002
            open fcc_checkout_execu_user_list
            list
            user 1000000000001
            open fcc_checkout_execu_user_list
            list
            """);
        String g1 = "ROW id=1000000000601 checkoutexecugroup=1000000000501[G1 Group1] account_org_entity.accountorg=";
        String g2 = "ROW id=1000000000602 checkoutexecugroup=1000000000502[G2 Group2] account_org_entity.accountorg=";
        assertTrue(out.contains("LIST P1 fcc_checkout_execu_user rows=2\n" + g1 + "1000000000102[A OrgA]\n" + g2 + "null\n"), out);
        assertTrue(out.contains("LIST P2 fcc_checkout_execu_user rows=4\n" + g1 + "1000000000102[A OrgA]\n"
                + g1 + "1000000000103[B OrgB]\n" + g2 + "1000000000103[B OrgB]\n" + g2 + "1000000000105[D OrgD]\n"), out);
    }
}
