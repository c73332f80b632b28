/*
 * Tracks one render acknowledgement as a small state machine. begin arms it for a session id and
 * sequence with a deadline; accept moves it to RECEIVED, DOM_READY or FAILED; visualReady finishes
 * at FRAME_READY. Messages for another session or sequence are ignored, and a pending state past
 * its deadline becomes TIMED_OUT. The class holds no locks.
 */
package com.torrarex.tv.security;

/** Tracks the render acknowledgement state for one session and sequence. */
public final class RenderReceiptGate {
    public enum State { IDLE, WAITING, RECEIVED, DOM_READY, FRAME_READY, FAILED, TIMED_OUT }

    private State state = State.IDLE;
    private String session;
    private int sequence;
    private long deadline;

    /**
     * The session must be 36 lowercase hex or hyphen characters. The deadline is now plus timeout,
     * e.g. now 1000 and timeout 5000 give 6000. Calling begin again re-arms the gate from any
     * state.
     */
    public void begin(String expectedSession, int expectedSequence, long now, long timeoutMs) {
        if (expectedSession == null || !expectedSession.matches("[a-f0-9-]{36}")
                || expectedSequence < 1 || timeoutMs < 1) throw new IllegalArgumentException("Invalid receipt identity");
        session = expectedSession;
        sequence = expectedSequence;
        deadline = now + timeoutMs;
        state = State.WAITING;
    }

    public boolean matches(String incomingSession, int incomingSequence) {
        return session != null && session.equals(incomingSession) && sequence == incomingSequence;
    }

    public State state() { return state; }
    /**
     * These three states are the only ones that can still advance or expire.
     */
    public boolean pending() { return state == State.WAITING || state == State.RECEIVED || state == State.DOM_READY; }

    public boolean accept(String incomingSession, int incomingSequence, String stage, long now) {
        if (!matches(incomingSession, incomingSequence) || !pending() || expire(now)) return false;
        // A late RECEIVED after RENDERED does not move the state back from DOM_READY. An unknown
        // stage returns false and leaves the state unchanged.
        if ("RECEIVED".equals(stage)) { if (state != State.DOM_READY) state = State.RECEIVED; }
        else if ("RENDERED".equals(stage)) state = State.DOM_READY;
        else if ("INVALID_DISPLAY".equals(stage) || "RENDER_FAILED".equals(stage)
                || "EMPTY_RENDER".equals(stage)) state = State.FAILED;
        else return false;
        return true;
    }

    public boolean visualReady(String incomingSession, int incomingSequence, long now) {
        if (!matches(incomingSession, incomingSequence) || state != State.DOM_READY || expire(now)) return false;
        state = State.FRAME_READY;
        return true;
    }

    public boolean expire(long now) {
        // Reaching the deadline exactly already counts as expired.
        if (pending() && now >= deadline) { state = State.TIMED_OUT; return true; }
        return false;
    }

    /**
     * The deadline is left as it is; it has no effect because IDLE is not pending, and begin sets
     * a new one.
     */
    public void clear() {
        session = null;
        sequence = 0;
        state = State.IDLE;
    }
}
