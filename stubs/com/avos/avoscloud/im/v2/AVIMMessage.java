// Stand-in for LeanCloud IM's AVIMMessage. The IM service stamps a sent message with its id,
// sender, conversation, time and status.
package com.avos.avoscloud.im.v2;

import java.util.List;

public class AVIMMessage {
    public enum AVIMMessageStatus {
        /**
         * This stub has four statuses, while LeanCloud's enum also has AVIMMessageStatusReceipt,
         * with code 3.
         */
        AVIMMessageStatusNone(0), AVIMMessageStatusSending(1), AVIMMessageStatusSent(2), AVIMMessageStatusFailed(4);

        private final int statusCode;

        AVIMMessageStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    protected String content;
    String messageId;
    String conversationId;
    String from;
    long timestamp;
    AVIMMessageStatus status = AVIMMessageStatus.AVIMMessageStatusNone;
    List<String> mentionList;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getFrom() {
        return from;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AVIMMessageStatus getMessageStatus() {
        return status;
    }

    public void setMentionList(List<String> mentionList) {
        this.mentionList = mentionList;
    }

    /** Copies the service's stamp (id, sender, conversation, time, status) from another message. */
    protected void copyStamp(AVIMMessage other) {
        messageId = other.messageId;
        conversationId = other.conversationId;
        from = other.from;
        timestamp = other.timestamp;
        status = other.status;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + messageId + ", from=" + from + ", conv=" + conversationId
                + ", timestamp=" + timestamp + ", content=" + getContent() + "}";
    }
}
