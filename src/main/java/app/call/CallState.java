package app.call;

import java.util.Arrays;

/**
 * Only Ended and Failed are final. Idle is neither final nor counted as an active call.
 * Responding, Switching and Reconnecting are both active and talking.
 */
public enum CallState {
    /**
     * Call waiting around doing nothing at all.
     */
    Idle,
    /**
     * Waiting for remote response after initiating call.
     */
    Preparing,
    /**
     * Half-duplex talking.
     */
    Simplex,
    /**
     * Responding to the remote unit.
     */
    Responding,
    /**
     * Both units are connected and talking.
     */
    Duplex,
    /**
     * Switching between duplex and simplex.
     */
    Switching,
    /**
     * Connection is being re-established after a network change.
     */
    Reconnecting,
    /**
     * The call is being terminated.
     */
    Finishing,
    /**
     * Everything went fine: call can be thrown away.
     */
    Ended,
    /**
     * This is an unrecoverable error condition.
     */
    Failed;

    /**
     * Determines if a call in this state has failed.
     *
     * @return TRUE if yes, FALSE otherwise.
     */
    public boolean isFailed() {
        return this == Failed;
    }

    /**
     * Checks if call is in a transitional state.
     *
     * @return TRUE if yes, FALSE otherwise.
     */
    public boolean isActive() {
        return Arrays.asList(Preparing, Responding, Switching, Reconnecting, Finishing).contains(this);
    }

    /**
     * Determines if current call state is a "final" one.
     *
     * @return TRUE if yes.
     */
    public boolean isFinal() {
        return Arrays.asList(Failed, Ended).contains(this);
    }

    /**
     * Determines if call is in talking mode.
     * @return TRUE if talking, FALSE otherwise.
     */
    public boolean isTalking() {
        // Simplex is excluded, so canAcceptIncoming does not bounce a call for being half-duplex.
        return Arrays.asList(Responding, Duplex, Switching, Reconnecting).contains(this);
    }
}
