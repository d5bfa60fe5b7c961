/* Stand-in for the Qiyu customer-service SDK (not served by any registry): sends messages into the current session. */
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.unicorn.LocalSession;

public class MessageService {

    /** Adds the message to the current session while it is queued or open; without one it is not sent. */
    public static void sendMessage(UnicornMessage message) {
        LocalSession session = LocalSession.current();
        if (session != null) {
            session.add(message);
        }
    }
}
