/* Stand-in for the host platform: the message center. Sent messages are kept for the shell. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();

    /** Sends the message; returns its number. */
    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }

    /** Stand-in accessor: the messages sent so far (the shell prints and clears it). */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
