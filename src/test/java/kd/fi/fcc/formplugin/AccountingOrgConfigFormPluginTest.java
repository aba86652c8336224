/*
 * The accounting org configuration bill: row types from the business app, source system
 * switching, header locking by bill status and the book type lookup per row type.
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
 * Each test runs a HostShell script that starts with DATA, then checks the printed text, which the
 * tests cut into pieces at "PAGE " or at "> f7 ".
 */
class AccountingOrgConfigFormPluginTest {

    /**
     * Orgs 11 and 12; source systems LOCAL, LOCAL2 (local), EAS, ERP (not); apps 31..34 of the four
     * book type kinds and 35 of type bos_org; per kind, org 11 has an enabled and a disabled record
     * and org 12 enabled ones of other types.
     */
    private static final String DATA = """
        sql insert into t_org_org (fid,fnumber,fname,fenable) values (1000000000011,'O1','Org one',true),(1000000000012,'O2','Org two',true)
        sql insert into t_fcc_sourcesys (fid,fnumber) values (1000000000021,'LOCAL'),(1000000000022,'LOCAL2'),(1000000000023,'EAS'),(1000000000024,'ERP')
        sql insert into t_fcc_bizsystem (fid,fnumber,ftype) values (1000000000031,'GL','bd_accountbookstype'),(1000000000032,'FA','fa_depreuse'),\
        (1000000000033,'AR','ar_policytype'),(1000000000034,'CAL','cal_bd_costaccounttype'),(1000000000035,'ORG','bos_org')
        sql insert into t_bd_accountbookstype (fid,fnumber) values (1000000000101,'BT1'),(1000000000102,'BT2'),(1000000000103,'BT3')
        sql insert into t_gl_accountbook (fid,forgid,fbookstypeid,fenable) values (1000000000111,1000000000011,1000000000101,true),\
        (1000000000112,1000000000011,1000000000102,false),(1000000000113,1000000000012,1000000000102,true),\
        (1000000000114,1000000000012,1000000000103,true),(1000000000115,1000000000011,1000000000101,true)
        sql insert into t_fa_depreuse (fid,fnumber) values (1000000000201,'DU1'),(1000000000202,'DU2')
        sql insert into t_fa_assetbook (fid,forgid,fdepreuseid,fenable) values (1000000000211,1000000000011,1000000000202,true),\
        (1000000000212,1000000000011,1000000000201,false),(1000000000213,1000000000012,1000000000201,true)
        sql insert into t_ar_policytype (fid,fnumber) values (1000000000301,'PT1'),(1000000000302,'PT2')
        sql insert into t_ar_policy (fid,fuseorgid,fpolicytypeid,fenable) values (1000000000311,1000000000011,1000000000301,true),\
        (1000000000312,1000000000011,1000000000302,false),(1000000000313,1000000000012,1000000000302,true)
        sql insert into t_cal_bd_costaccounttype (fid,fnumber) values (1000000000401,'CT1'),(1000000000402,'CT2')
        sql insert into t_cal_bd_costaccount (fid,fcalorgid,fbooktypeid,fenable) values (1000000000411,1000000000011,1000000000401,false),\
        (1000000000412,1000000000011,1000000000402,true),(1000000000413,1000000000012,1000000000401,true)
        user 1000000000001
        open fcc_accountorgconfig
        """;

    /**
     * Fills a new bill, clears and restores the app, saves, reopens the bill by its id and prints
     * after each stage.
     */
    @Test
    void newBillCopiesAppTypeClearsBookTypeAndStoredBillIsLocked() {
        String[] pages = HostShell.run(DATA + """
            print
            set sourcesys 1000000000021
            set org 1000000000011
            set bizapp 1000000000031
            addrow entryentity 2
            set bizorg 1000000000011 0
            set bizorg 1000000000012 1
            set bizbooktype 1000000000101 0
            set bizbooktype 1000000000103 1
            set bizorg 1000000000011 1
            addrow entryentity
            print
            set bizapp null
            print
            set bizapp 1000000000031
            op save
            open fcc_accountorgconfig pk=9000000000001
            print
            """).split("PAGE ");
        // The first print is of the new bill: its header org may be edited and the new-bill button
        // is hidden.
        assertTrue(pages[1].contains("CONTROL org {enabled=true}\nCONTROL bar_new {visible=false}"), pages[1]);
        // After the app GL is set, every row carries the app's type bd_accountbookstype, including
        // the row added last. Row 1 lost its book type BT3 when its org changed from 12 to 11,
        // while row 0 keeps BT1.
        assertTrue(pages[2].contains("""
              [0] type=bd_accountbookstype bizorg=1000000000011[O1 Org one] bizbooktype=1000000000101[BT1]
              [1] type=bd_accountbookstype bizorg=1000000000011[O1 Org one]
              [2] type=bd_accountbookstype
            """), pages[2]);
        // Clearing the app removes the type from each row but leaves the row's org and book type
        // in place.
        assertTrue(pages[3].contains("  [0] bizorg=1000000000011[O1 Org one] bizbooktype=1000000000101[BT1]\n  [1] bizorg"), pages[3]);
        // The reopened bill holds the saved source system LOCAL, the app GL and all three rows.
        assertTrue(pages[4].contains("FIELD sourcesys = 1000000000021[LOCAL]\nFIELD bizapp = 1000000000031[GL]"), pages[4]);
        assertTrue(pages[4].contains("rows=3"), pages[4]);
        // Once the bill is stored, the header org is locked and the new-bill button shows.
        assertTrue(pages[4].contains("CONTROL org {enabled=false}\nCONTROL bar_new {visible=true}"), pages[4]);
    }

    @Test
    void sourceSystemSwitchClearsAppOnlyBetweenLocalAndNonLocal() {
        // Before each of the six switches the app has a value, either set again or left over from
        // the previous switch, so each print shows whether that switch alone cleared it.
        String out = HostShell.run(DATA + """
            set bizapp 1000000000031
            set sourcesys 1000000000021
            print
            set bizapp 1000000000031
            set sourcesys 1000000000022
            print
            set sourcesys 1000000000023
            print
            set bizapp 1000000000031
            set sourcesys 1000000000024
            print
            set sourcesys 1000000000021
            print
            set bizapp 1000000000031
            set sourcesys null
            print
            """);
        // A page contains "FIELD bizapp" only while the app has a value; the piece before the
        // first page is skipped.
        List<Boolean> kept = Arrays.stream(out.split("PAGE ")).skip(1).map(p -> p.contains("FIELD bizapp")).toList();
        // none -> LOCAL, LOCAL -> LOCAL2, LOCAL2 -> EAS, EAS -> ERP, ERP -> LOCAL, LOCAL -> none
        assertEquals(List.of(false, true, false, true, false, false), kept);
    }

    /**
     * Opens the book type lookup on row 0 (org 11) and on row 1 (org 12) for each of the five
     * apps.
     */
    @Test
    void bookTypeLookupOffersTypesOfEnabledRecordsOfTheRowOrg() {
        StringBuilder script = new StringBuilder(DATA).append("""
            addrow entryentity 2
            set bizorg 1000000000011 0
            set bizorg 1000000000012 1
            """);
        for (int app = 31; app <= 35; app++) {
            // Appending the app number to this prefix gives the ids 1000000000031 to 1000000000035
            // from DATA.
            script.append("set bizapp 10000000000").append(app).append('\n')
                .append("f7 bizbooktype 0\nclose\nf7 bizbooktype 1\nclose\n");
        }
        // Each piece after the first runs from one f7 command to the next, so its number= values
        // are the offers of one lookup, joined by commas.
        List<String> offers = Arrays.stream(HostShell.run(script.toString()).split("> f7 ")).skip(1)
            .map(s -> String.join(",", Pattern.compile("number=(\\w+)").matcher(s).results().map(r -> r.group(1)).toList()))
            .toList();
        // Pairs per app, row 0 first: GL offers org 11 BT1 only once although two enabled books
        // use it, and leaves out the BT2 of its disabled book; org 12 gets BT2 and BT3. FA, AR and
        // CAL give org 11 only the type of its enabled record (DU2, PT1, CT2). The bos_org app
        // offers both orgs on either row.
        assertEquals(List.of("BT1", "BT2,BT3", "DU2", "DU1", "PT1", "PT2", "CT2", "CT1", "O1,O2", "O1,O2"), offers);
    }
}
