package call.dispatch;

import androidx.core.util.Consumer;

import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * {@code TimerRegistry} keeps one timeout timer per integer key and reports
 * each expired key to a single listener.
 */
public class TimerRegistry
{
    /**
     * Receives the key of every timer that expires.
     */
    private Consumer<Integer> listener;

    /**
     * Stores the active timers keyed by an arbitrary integer so that one object
     * can supervise several pending waits.
     */
    private HashMap<Integer, Timer> timers;

    /**
     * Creates an empty registry. The supplied {@code listener} may be
     * {@code null}, in which case expiry is not reported.
     */
    public TimerRegistry(Consumer<Integer> listener)
    {
        this.listener = listener;
        this.timers = new HashMap<>();
    }

    /**
     * Cancels every timer still stored in the registry and clears it.
     */
    public void cancelAll()
    {
        // Timers that already fired are still stored here; cancelling them again has no effect.
        for(Timer timer : timers.values())
            timer.cancel();
        timers.clear();
    }

    /**
     * Cancels and removes the timer associated with {@code key}, if present.
     */
    public void cancel(Integer key)
    {
        if(this.timers.get(key) != null)
        {
            Objects.requireNonNull(this.timers.get(key)).cancel();
            this.timers.remove(key);
        }
    }

    /**
     * Schedules a timer for {@code key} with the default duration of 13 seconds.
     */
    public void scheduleDefault(Integer key)
    {
        // 13000 ms is 13 seconds.
        this.scheduleAfter(key, 13000L);
    }

    /**
     * Schedules a fresh timer for {@code key}, replacing and cancelling any
     * previous timer that used the same key. {@code durationInMs} is interpreted
     * as the number of milliseconds to wait before the listener is invoked.
     */
    public void scheduleAfter(Integer key, long durationInMs)
    {
        // cancel and clear out any previous timer for this key.
        this.cancel(key);
        // Each key gets its own Timer, and with it its own background thread, until it fires or is
        // cancelled.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // the timer has fired; cancel it to release its thread.
                timer.cancel();
                // The listener runs on this timer's thread, not the caller's, and receives the key
                // so one listener can tell which wait expired. A null listener makes expiry
                // silent.
                if (listener != null)
                    listener.accept(key);
            }
        }, durationInMs);
        // A fired timer stays in the map until the key is cancelled or rescheduled.
        this.timers.put(key,  timer);
    }
}
