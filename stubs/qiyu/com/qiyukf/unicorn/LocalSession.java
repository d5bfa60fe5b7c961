/*
 * Part of the stand-in for the Qiyu customer-service SDK (not served by any registry): the session that
 * the chat server would hold. EventService.requestStaff opens one; it stays the current session, with
 * its messages readable, until the next request replaces it.
 */
package com.qiyukf.unicorn;

import com.qiyukf.unicorn.api.msg.UnicornMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LocalSession {

    public enum State { QUEUED, OPEN, CLOSED }

    private static volatile LocalSession sCurrent;

    private final String id = UUID.randomUUID().toString();
    private final List<UnicornMessage> messages = Collections.synchronizedList(new ArrayList<UnicornMessage>());
    private volatile State state = State.QUEUED;
    private volatile String closeMessage;

    /** Opens a new session, queued until a staff takes it, as the current session. */
    public static LocalSession open() {
        LocalSession session = new LocalSession();
        sCurrent = session;
        return session;
    }

    /** The last opened session (also when it has ended), or null before the first request. */
    public static LocalSession current() {
        return sCurrent;
    }

    public String getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    /** Messages the user sent in this session, oldest first. */
    public List<UnicornMessage> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** The text shown to the user when the session was closed, or null. */
    public String getCloseMessage() {
        return closeMessage;
    }

    /** A staff takes the queued session. */
    public synchronized void connect() {
        if (state == State.QUEUED) {
            state = State.OPEN;
        }
    }

    public synchronized boolean close(String message) {
        if (state != State.OPEN) {
            return false;
        }
        state = State.CLOSED;
        closeMessage = message;
        return true;
    }

    public synchronized boolean quitQueue() {
        if (state != State.QUEUED) {
            return false;
        }
        state = State.CLOSED;
        return true;
    }

    /** Adds the message while the session is queued or open; false once it has ended. */
    public synchronized boolean add(UnicornMessage message) {
        if (state == State.CLOSED) {
            return false;
        }
        messages.add(message);
        return true;
    }
}
