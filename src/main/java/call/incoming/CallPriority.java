package call.incoming;

/**
 * Indicates the priority attached to an incoming call, indexed by the signaled
 * priority value.
 */
public enum CallPriority
{
    /**
     * Ordinal 0, and also the fallback for values outside 0 to 3.
     */
    Unknown,
    Normal,
    Urgent,
    Emergency
}
