/*
 * The checkout user list limits its org filter, the filter's lookup and its rows to leaf orgs of
 * the accounting view, as far as the current user may see them. DATA is shared with the execution
 * user tests: orgs Root (R, not leaf), A, B, D (enabled leaves), C (disabled leaf) in view 10, E a
 * leaf only in the other, not default, type-10 view 11; user 1 may see every org, user 2 R, A, C, E.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

/**
 * Each test opens the user list as a given user, lists its rows and opens the org filter's lookup;
 * P1, P2 and so on number the lists in the order they are opened.
 */
class CheckOutMemberListPluginTest {

    /**
     * Leaf status is kept in both org structure tables. User 1's only permission row has the
     * all-org flag with org 0, while user 2 has one row for each org it may see.
     */
    static final String DATA = """
        sql insert into t_org_viewschema (fid,fnumber,fname,ftreetype,fisdefault) values (10,'V10','Accounting','10',true),(11,'V11','Other','10',false)
        sql insert into t_org_org (fid,fnumber,fname,fenable) values (1000000000101,'R','Root',true),(1000000000102,'A','OrgA',true),(1000000000103,'B','OrgB',true),(1000000000104,'C','OrgC',false),(1000000000105,'D','OrgD',true),(1000000000106,'E','OrgE',true)
        sql insert into t_org_structure (fid,forgid,fviewid,fparentid,flongnumber,fisleaf) values (1000000000201,1000000000101,10,0,'R',false),(1000000000202,1000000000102,10,1000000000101,'R!A',true),(1000000000203,1000000000103,10,1000000000101,'R!B',true),(1000000000204,1000000000104,10,1000000000101,'R!C',true),(1000000000205,1000000000105,10,1000000000101,'R!D',true),(1000000000206,1000000000106,11,0,'E',true)
        sql insert into t_org_org_structure (fentryid,fid,fviewid,fisleaf) values (1000000000201,1000000000101,10,false),(1000000000202,1000000000102,10,true),(1000000000203,1000000000103,10,true),(1000000000204,1000000000104,10,true),(1000000000205,1000000000105,10,true),(1000000000206,1000000000106,11,true)
        sql insert into t_sec_user (fid,fnumber,fname,fenable) values (1000000000001,'u1','Alice',true),(1000000000002,'u2','Bob',true),(1000000000003,'u3','Carol',true)
        sql insert into t_perm_userorg (fid,fuserid,forgid,fallorg) values (1000000000301,1000000000001,0,true),(1000000000302,1000000000002,1000000000101,false),(1000000000303,1000000000002,1000000000102,false),(1000000000304,1000000000002,1000000000104,false),(1000000000305,1000000000002,1000000000106,false)
        """;

    /** Runs DATA and the commands; no command may fail. */
    static String run(String commands) {
        String out = HostShell.run(DATA + commands);
        // Any "EXCEPTION" in the output means a command failed, and the test stops here before its
        // own checks.
        assertFalse(out.contains("EXCEPTION"), out);
        return out;
    }

    @Test
    void listShowsPermittedLeafOrgChoicesAndEnabledLeafRows() {
        // Six list records, one for each org: R and A belong to Alice, B and C to Bob, D and E to
        // Carol.
        String out = run("""
            sql insert into t_fcc_checkout_user (fid,forgid,fuserid) values (1000000000401,1000000000101,1000000000001),(1000000000402,1000000000102,1000000000001),(1000000000403,1000000000103,1000000000002),(1000000000404,1000000000104,1000000000002),(1000000000405,1000000000105,1000000000003),(1000000000406,1000000000106,1000000000003)
            user 1000000000002
            open fcc_checkout_user_list
            list
            f7 org.id
            user 1000000000001
            open fcc_checkout_user_list
            list
            f7 org.id
            """);
        // Both users see the same rows. Only A, B and D are enabled leaves of the default
        // accounting view: R is no leaf, C is disabled and E lies only in view 11. User 2 has no
        // right to B or D, yet their rows still show.
        String rows = """
            ROW id=1000000000402 org.number=A org.name=OrgA user.name=Alice
            ROW id=1000000000403 org.number=B org.name=OrgB user.name=Bob
            ROW id=1000000000405 org.number=D org.name=OrgD user.name=Carol
            """;
        // For user 2 the filter offers only A and C, the view-10 leaves among the orgs R, A, C and
        // E that user 2 may see; C is offered although it is disabled.
        assertTrue(out.contains("LIST P1 fcc_checkout_user rows=3\n"
                + "FILTER org.id = [] choices=[1000000000102 OrgA, 1000000000104 OrgC]\n" + rows), out);
        // User 2's lookup lists the same two orgs.
        assertTrue(out.contains("LIST P2 bos_org rows=2\nROW id=1000000000102 number=A name=OrgA\n"
                + "ROW id=1000000000104 number=C name=OrgC\n"), out);
        // With the all-org right, the filter offers all six orgs, R and E included, each shown
        // with its number and name.
        assertTrue(out.contains("LIST P3 fcc_checkout_user rows=3\nFILTER org.id = [] choices=[1000000000101[R Root], "
                + "1000000000102[A OrgA], 1000000000103[B OrgB], 1000000000104[C OrgC], 1000000000105[D OrgD], "
                + "1000000000106[E OrgE]]\n" + rows), out);
        // User 1's lookup lists only the enabled leaves A, B and D.
        assertTrue(out.contains("LIST P4 bos_org rows=3\nROW id=1000000000102 number=A name=OrgA\n"
                + "ROW id=1000000000103 number=B name=OrgB\nROW id=1000000000105 number=D name=OrgD\n"), out);
    }

    @Test
    void userWithoutPermittedLeafOrgsGetsNoChoices() {
        // User 3 has no permission row at all.
        String out = run("""
            user 1000000000003
            open fcc_checkout_user_list
            list
            f7 org.id
            """);
        // So the filter has no choices and its lookup lists no org.
        assertTrue(out.contains("FILTER org.id = [] choices=[]\n"), out);
        assertTrue(out.contains("LIST P2 bos_org rows=0\n"), out);
    }
}
