package call.timeout;

import androidx.core.util.Consumer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;

/**
 * {@code TimeoutGuard} delivers an unlock result to a callback at most once:
 * either the result passed to {@link #complete}, or a result with code -7 if
 * nothing completes the exchange within five seconds.
 */
public class TimeoutGuard {
    /**
     * Receives either the real unlock result or the synthetic timeout result.
     */
    private Consumer<AiaccLibUnLockedCtlPrm> callback;
    /**
     * Records whether a result has already been delivered.
     */
    private AtomicBoolean done;
    /**
     * Delivers the timeout result (code -7) after five seconds.
     */
    private Timer timer;

    /**
     * Starts the five-second timeout and remembers the callback that receives
     * either the real result or the timeout result.
     */
    public TimeoutGuard(Consumer<AiaccLibUnLockedCtlPrm> callback) {
        // The same callback receives both the real result and the timeout result, so it must
        // accept either.
        this.callback = callback;

        done  = new AtomicBoolean(false);
        timer = new Timer();

        // The timeout goes through complete like any other caller, so it passes the same done
        // check as a real result.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AiaccLibUnLockedCtlPrm res = new AiaccLibUnLockedCtlPrm();
                // Code -7 marks a result produced by the timeout rather than by a reply.
                res.setnRsltCd(-7);
                complete(res);
            }
        }, 5000);
    }

    /**
     * Completes the exchange at most once by cancelling the timer and delivering
     * the supplied result to the registered callback.
     */
    public void complete(AiaccLibUnLockedCtlPrm prm) {
        if (done.getAndSet(true)) return;

        // A cancelled Timer cannot be scheduled again, so each guard serves a single exchange.
        timer.cancel();

        callback.accept(prm);
    }
}
