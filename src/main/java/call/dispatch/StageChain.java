package call.dispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Holds one-shot stages per event index. Each dispatch removes and runs the
 * first stage registered for that index; stages for the same index run in
 * the order they were registered.
 */
public class StageChain<T>
{
    /** Stores the registered stages keyed by their event index. */
    private HashMap<Integer, List<Stage<T>>> stages;

    /**
     * Creates an empty chain.
     */
    public StageChain()
    {
        this.stages = new HashMap<>();
    }

    /**
     * Removes and runs the first stage registered for {@code index}, or returns
     * {@link StageResult#Passthrough} if there is none.
     */
    public StageResult dispatch(Integer index, T prm)
    {
        // An index whose list was emptied by earlier dispatches stays in the map, so emptiness is
        // checked as well as presence.
        if (this.stages.containsKey(index) && !Objects.requireNonNull(this.stages.get(index)).isEmpty()) {
            // The stage is removed before it runs, which makes it one-shot.
            return Objects.requireNonNull(this.stages.get(index)).remove(0).apply(prm);
        }
        return StageResult.Passthrough;
    }

    /**
     * Appends the specified stage to those waiting for {@code stageIndex}.
     */
    public void register(Integer stageIndex, Stage<T> stage)
    {
        // The list for an index is created on its first registration.
        if (null == this.stages.get(stageIndex)) {
            this.stages.put(stageIndex, new ArrayList<>());
        }
        Objects.requireNonNull(this.stages.get(stageIndex)).add(stage);
    }
}
