/*
 * Stand-in for the Qiyu customer-service SDK (not served by any registry): staff requests and the end
 * of a session, served by the local session (LocalSession) instead of the chat server.
 */
package com.qiyukf.unicorn.api.event;

import android.content.Context;

import com.qiyukf.unicorn.LocalSession;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.event.entry.ConnectionStaffResultEntry;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;

public class EventService {

    /**
     * Opens a new session: it is queued (event type 0, RequestStaffEntry), then a staff takes it
     * (event type 1, ConnectionStaffResultEntry code 200 / result 0), then callback.onSuccess. Each
     * step waits until the app's handler for the event, if any, reports it processed.
     */
    public static void requestStaff(boolean human, final RequestStaffCallback callback) {
        final LocalSession session = LocalSession.open();
        dispatch(0, new RequestStaffEntry(human), new Runnable() {
            @Override
            public void run() {
                session.connect();
                dispatch(1, new ConnectionStaffResultEntry(200, 0), new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    /** Closes the open session with that id, showing message to the user; false for any other id or state. */
    public static boolean closeSession(String sessionId, String message) {
        LocalSession session = LocalSession.current();
        return session != null && session.getId().equals(sessionId) && session.close(message);
    }

    /** Leaves the queue of the queued session with that id; false for any other id or state. */
    public static boolean quitQueue(String sessionId) {
        LocalSession session = LocalSession.current();
        return session != null && session.getId().equals(sessionId) && session.quitQueue();
    }

    private static void dispatch(int eventType, Object param, final Runnable next) {
        YSFOptions options = Unicorn.getOptions();
        UnicornEventBase handler = null;
        if (options != null && options.sdkEvents != null && options.sdkEvents.eventProcessFactory != null) {
            handler = options.sdkEvents.eventProcessFactory.eventOf(eventType);
        }
        if (handler == null) {
            next.run();
            return;
        }
        Context context = Unicorn.getContext();
        handler.onEvent(param, context, new EventCallback() {
            @Override
            public void onProcessEventSuccess(Object param) {
                next.run();
            }
        });
    }
}
