/* Stand-in for the host platform: a message to users. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String title;

    private String content;

    private List<Long> userIds;

    private Long senderId;

    private String entityNumber;

    private Long bizDataId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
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
