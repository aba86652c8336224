/* Stand-in for the host platform: a message to users. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Setter-only message fields; toString joins recipients, sender, title and content, adding entity
 * and record id when entityNumber is set.
 */
public class MessageInfo {

    private String title;

    private String content;

    private List<Long> userIds;

    private Long senderId;

    private String entityNumber;

    private Long bizDataId;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    /** One line for the shell's `messages` command. */
    @Override
    public String toString() {
        return "to " + userIds + " from " + senderId + ": " + title + " | " + content
            + (entityNumber == null ? "" : " [" + entityNumber + " " + bizDataId + "]");
    }
}
