package call.dispatch;

/**
 * {@code StageResult} describes how dispatch proceeds after a stage has run.
 */
public enum StageResult {
    /**
     * Returned when no stage was registered for the dispatched event.
     */
    Passthrough,
    /**
     * Stages here return Continue on success and Consume after reporting an error.
     */
    Continue,
    Consume
}
