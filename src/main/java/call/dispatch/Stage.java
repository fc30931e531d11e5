package call.dispatch;

/**
 * {@code Stage} is a one-shot callback registered in a {@link StageChain}. It
 * handles a dispatched value and returns how dispatch proceeds.
 */
public interface Stage<T> extends androidx.arch.core.util.Function<T, StageResult> {}
