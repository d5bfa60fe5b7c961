/* Stand-in for the Qiyu customer-service SDK (not served by any registry): a chat message built by UnicornMessageBuilder. */
package com.qiyukf.unicorn.api.msg;

public class UnicornMessage {

    private final String receiverId;
    private final String text;

    public UnicornMessage(String receiverId, String text) {
        this.receiverId = receiverId;
        this.text = text;
    }

    /** The reception group (e.g. the robot id) the message is for. */
    public String getReceiverId() {
        return receiverId;
    }

    public String getText() {
        return text;
    }
}
