/*
 * Receives a call session's state transitions and talk-timer expiry notifications.
 */
package app.call;

public interface CallListener {
    void onStateChanged(CallSession which, CallState oldState, CallState newState);

    void onTalkExpired(CallSession which);
}
