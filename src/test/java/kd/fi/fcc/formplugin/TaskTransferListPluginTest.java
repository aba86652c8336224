/*
 * The task transfer list shows a user only the transfers they take part in.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostShell;

/**
 * Both tests run whole scripts through HostShell and compare the bill numbers printed after each
 * LIST marker, in listed order.
 */
class TaskTransferListPluginTest {

    /** Users 1, 2, 3; TT-1..TT-5 each link user 1 in one role (transferor .. auditor), TT-6 does not. */
    private static final String DATA = """
        sql insert into t_sec_user (fid,fnumber,fname) values (1000000000001,'u1','Alice'),(1000000000002,'u2','Bob'),(1000000000003,'u3','Carol')
        sql insert into t_fcc_task_transfer (fid,fbillno,ftransferorid,frecipientid,fcreatorid,fmodifierid,fauditorid) values \
        (1000000000101,'TT-1',1000000000001,1000000000002,1000000000002,null,null),\
        (1000000000102,'TT-2',1000000000002,1000000000001,1000000000002,null,null),\
        (1000000000103,'TT-3',1000000000002,1000000000003,1000000000001,null,null),\
        (1000000000104,'TT-4',1000000000002,1000000000003,1000000000003,1000000000001,null),\
        (1000000000105,'TT-5',1000000000002,1000000000003,1000000000003,1000000000003,1000000000001),\
        (1000000000106,'TT-6',1000000000002,1000000000003,1000000000003,1000000000002,1000000000002)
        """;

    @Test
    void listShowsOnlyTheTransfersOfTheCurrentUser() {
        // One script switches users, so the same list is opened first for Alice and then for
        // Carol.
        String out = HostShell.run(DATA + """
            user 1000000000001
            open fcc_task_transfer_list
            list
            user 1000000000003
            open fcc_task_transfer_list
            list
            """);
        // The text before the first marker lands at index 0, so lists[1] and lists[2] hold the two
        // lists.
        String[] lists = out.split("LIST ");
        // Alice is on TT-1 to TT-5 as transferor, recipient, creator, modifier and auditor in
        // turn, and in no role on TT-6.
        assertEquals(List.of("TT-1", "TT-2", "TT-3", "TT-4", "TT-5"), billNos(lists[1]));
        // Carol is recipient of TT-3 to TT-6 and creator of TT-4 to TT-6, while TT-1 and TT-2
        // involve only Alice and Bob.
        assertEquals(List.of("TT-3", "TT-4", "TT-5", "TT-6"), billNos(lists[2]));
    }

    @Test
    void aTransferMadeOnTheBillListsForItsCreator() {
        // Carol saves a bill naming Alice and Bob, so only her part as creator can bring TT-7 into
        // her list.
        String out = HostShell.run(DATA + """
            user 1000000000003
            open fcc_task_transfer
            set billno TT-7
            set transferor 1000000000001
            set recipient 1000000000002
            op save
            open fcc_task_transfer_list
            list
            """);
        assertEquals(List.of("TT-3", "TT-4", "TT-5", "TT-6", "TT-7"), billNos(out.split("LIST ")[1]));
    }

    private static List<String> billNos(String text) {
        // A bill number runs up to the next whitespace.
        return Pattern.compile("billno=(\\S+)").matcher(text).results().map(r -> r.group(1)).toList();
    }
}
