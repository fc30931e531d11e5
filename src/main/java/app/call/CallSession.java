package app.call;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.util.Consumer;

import call.timeout.TimeoutGuard;
import call.dispatch.Stage;
import call.dispatch.StageChain;
import call.dispatch.StageResult;
import call.dispatch.TimerRegistry;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibDisconnectReason;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibMsgID;
import jp.co.ixtevan.aiacclibdef.AiaccLibRelayPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;
import jp.co.ixtevan.aiacclibjni.IAiacclibModule;
import jp.co.ixtevan.util.Logger;

/**
 * Per-call state machine keyed by its CID. Timeouts are in seconds. close() resets the library
 * status for the CID, so the dispatcher closes a session only once its state is final.
 */
public class CallSession implements AutoCloseable {
    private static String TAG = "Call";
    protected String cid;

    // Library module.
    protected IAiacclibModule module;
    // Our dispatcher.
    protected CallDispatcher dispatcher;

    // Handlers for every known message.
    private StageChain<AiaccLibSignalingPrm> signalingHooks;
    private StageChain<AiaccLibRelayPrm> relayHooks;

    // Event listener.
    protected WeakReference<CallListener> listener;

    // Current state of us in the call.
    private CallState state;
    protected String remoteNumber;

    // Timeouts waiting for responses, keyed by message ID.
    protected TimerRegistry responseWaiter = new TimerRegistry(this::onResponseTimeout);
    // Error that has occurred in the call.
    private CallFault failure;

    // Timeout to be used in half-duplex and full-duplex mode, respectively.
    protected long simplexTimeout, talkTimeout;
    // Talk timer.
    private Timer timer;

    // Callbacks dealing with unlocking
    private HashMap<Integer, TimeoutGuard> unlockCallbacks = new HashMap<>();
    // Cleared while reconnecting so that the running talk timer is kept afterwards.
    private boolean transitionOpen = true;

    public CallSession(String cid, String pEccode, String pCallcode, long simplexTimeout, long talkTimeout, String remoteNumber) {
        signalingHooks = new StageChain<>();
        relayHooks = new StageChain<>();
        // setListener later reports this initial state as Idle to Idle.
        this.state = CallState.Idle;
        this.cid = cid;

        this.simplexTimeout = simplexTimeout;
        this.talkTimeout = talkTimeout;
        this.remoteNumber = remoteNumber;
    }

    private long getTalkTimeout() {
        // Only Simplex uses simplexTimeout. Every other state, Duplex included, uses talkTimeout.
        // setState stores the new state before starting the timer, so the new state decides which
        // one applies.
        return state == CallState.Simplex ? simplexTimeout : talkTimeout;
    }

    private void onResponseTimeout(Integer mid) {
        Logger.logDebug(TAG, "Timed out while waiting for " + mid + " in " + cid);
        // Code 50 with the silent message ID. Failed then cancels every other pending wait.
        handleError(new CallFault(mid, 50));
    }

    protected void startTalkTimer() {
        // At most one talk timer per session: any earlier one is cancelled before it is replaced.
        if (timer != null) cancelTalkTimer();
        timer = new Timer();
        long timeout = getTalkTimeout();
        // A timeout of zero or less leaves an unscheduled Timer, so the call never expires.
        if (timeout <= 0) return;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.logVerbose(TAG, "CID " + cid + " talking timer has expired");
                if (listener != null && listener.get() != null) listener.get().onTalkExpired(CallSession.this);
                // Talk time expired.
                endCall(AiaccLibDisconnectReason.TIMEOUT_DISCONNECT);
            }
        }, 1000L * timeout);

        Logger.logVerbose(TAG, "Scheduled timer for " + cid + " of " + timeout + " seconds");
    }

    public void setModule(IAiacclibModule module) {
        this.module = module;
    }

    public void setListener(CallListener listener) {
        // Held weakly: the caller must keep its own reference or events stop. Passing null stops
        // events.
        this.listener = new WeakReference<>(listener);
        if (listener != null) {
            // Current state is sent as both old and new so a new listener can catch up.
            listener.onStateChanged(this, state, state);
        }
    }

    /* Actions. */

    public void hangUp() {
        endCall(AiaccLibDisconnectReason.NORMAL_CALL_CLEARING);
    }

    /**
     * Assigns owning dispatcher.
     *
     * @param dispatcher Dispatcher to use.
     */
    public void setDispatcher(CallDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /* State machine. */

    public void endCall(int iCause) {
        Logger.logVerbose(TAG, "Ending " + cid + " for reason " + iCause);
    }

    protected void handleError(CallFault fault) {
        Logger.logDebug(TAG, "!!! COMM ERROR IN " + cid + " !!! Code: " + fault.getCode() + " MID: " + fault.getMid());
        // Stored before the state change so getFailure already returns it inside onStateChanged.
        failure = fault;
        setState(CallState.Failed);
    }

    protected void addRelayHandler(Integer key, Stage<AiaccLibRelayPrm> handler) {
        relayHooks.register(key, handler);
    }

    protected void addSignalingHandler(Integer key, Stage<AiaccLibSignalingPrm> handler) {
        signalingHooks.register(key, handler);
    }

    protected void setState(CallState newState) {
        // Entering Reconnecting closes transitionOpen. While it is closed, non-final states keep
        // the running talk timer, and the first one other than Reconnecting reopens it. Otherwise
        // the timer is cancelled and Simplex or Duplex start a fresh one. Example: Duplex,
        // Reconnecting, Duplex keeps the first timer. Duplex to Simplex restarts it with
        // simplexTimeout.
        Logger.logVerbose(TAG, String.format("Call %s has changed from %s to %s", cid, state.name(), newState.name()));
        CallState oldState = state;

        state = newState;
        // The listener is notified before any timers change.
        if (listener != null && listener.get() != null) listener.get().onStateChanged(this, oldState, newState);
        // Stops pending response timeouts from calling handleError again.
        if (newState == CallState.Failed) responseWaiter.cancelAll();
        if (newState == CallState.Reconnecting) transitionOpen = false;
        if (!transitionOpen && !newState.isFinal()) {
            // Leaving Reconnecting: keep the running talk timer.
            if (newState != CallState.Reconnecting) transitionOpen = true;
        } else {
            // Must be called *before* calling startTalkTimer().
            cancelTalkTimer();

            // Talking states get a fresh talk timer.
            if (newState == CallState.Simplex || newState == CallState.Duplex) startTalkTimer();
        }
    }

    public int unlockRequest(int iKeyNo) {
        AiaccLibUnLockedCtlPrm prm = new AiaccLibUnLockedCtlPrm();
        prm.setnKeyNo(iKeyNo);
        // Returns the library result code; requestUnlock treats 0 as success. setModule must have
        // been called first.
        return module.wrap_unlock_req(cid, prm);
    }

    public String getCid() {
        return cid;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public CallFault getFailure() {
        return failure;
    }

    public CallState getState() {
        return state;
    }

    public void waitForFinalState() {
        Logger.logInfo(TAG, "Current status is " + getState().name() + ": wait until transition to final...");

        // Blocks the caller, polling every 100 ms, until Ended or Failed. Interrupts are
        // swallowed, so it returns only when another thread makes the state final.
        while (!getState().isFinal()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Keep waiting.
            }
        }

        Logger.logInfo(TAG, "Status " + getState().name() + " is final");
    }

    protected void onUnlockResponse(int mid, AiaccLibUnLockedCtlPrm prm) {
        // Only 27021 completes a waiter. The guard is removed before completing, so each request
        // gets at most one reply. Replies for key numbers nobody waits on are dropped.
        if (mid == AiaccLibMsgID.SET_UNLOCK_REP) {
            if (unlockCallbacks.containsKey(prm.getnKeyNo())) {
                Objects.requireNonNull(unlockCallbacks.remove(prm.getnKeyNo())).complete(prm);
            }
        }
    }

    @Override
    public void close() {
        Logger.logTrace(TAG, "CID " + cid + " being released, will reset status");
        resetStatus();
    }

    /* Messages handling. */

    public void onRelay(Integer key, AiaccLibRelayPrm prm) {
        // The reply ends its timeout even when a hook consumes it.
        responseWaiter.cancel(key);
        // Run hooks. If one consumed the message, it is not processed at this level.
        if (relayHooks.dispatch(key, prm) == StageResult.Consume) {
            Logger.logTrace("Call", "Relay " + key + " was consumed by a hook in " + cid);
            return;
        }
        // Otherwise, process it normally.
        onUnhandledRelay(key, prm);
    }

    public void onSignal(Integer key, AiaccLibSignalingPrm prm) {
        // Same rule as onRelay: cancel the wait before hooks run.
        responseWaiter.cancel(key);
        // Run hooks. If one consumed the message, it is not processed at this level.
        if (signalingHooks.dispatch(key, prm) == StageResult.Consume) {
            Logger.logTrace("Call", "Signal " + key + " was consumed by a hook in " + cid);
            return;
        }
        // Otherwise, process it normally.
        onUnhandledSignal(key, prm);
    }

    /**
     * Requests unlocking.
     *
     * @param iKeyNo   Physical unit key number.
     * @param callback If present, its asynchronous response from unit is expected. Set to NULL if none expected.
     */
    public void requestUnlock(int iKeyNo, Consumer<AiaccLibUnLockedCtlPrm> callback) {
        // Request unlocking.
        int iResult = unlockRequest(iKeyNo);

        // Only a zero result with a callback registers a waiter. A newer request for the same key
        // number replaces the older waiter, whose callback then never runs.
        if (iResult == 0 && callback != null) {
            // Call was successful. Add to list of awaited responses.
            if (unlockCallbacks.containsKey(iKeyNo)) {
                unlockCallbacks.remove(iKeyNo);
            }
            unlockCallbacks.put(iKeyNo, new TimeoutGuard(callback));
        } else {
            // Call failed or no callback given: report the result code if someone listens.
            AiaccLibUnLockedCtlPrm wrongPrm = new AiaccLibUnLockedCtlPrm();
            wrongPrm.setnRsltCd(iResult);
            if (callback != null) {
                callback.accept(wrongPrm);
            }
        }
    }

    /**
     * Defines action to be performed on an unhandled relay.
     *
     * @param key Relay code.
     * @param prm Relay data.
     */
    protected void onUnhandledRelay(Integer key, AiaccLibRelayPrm prm) {
        Logger.logTrace(TAG, "CID " + cid + " received " + key + " but not processing it anywhere...");
    }

    public void begin() {
        Logger.logVerbose(TAG, "Begin call " + cid);
        // Preparing is the state in which the dispatcher hands an OutboundCall its real CID.
        setState(CallState.Preparing);
    }

    /**
     * Defines action to be performed on an unhandled signal.
     *
     * @param key Signal code.
     * @param prm Signal data.
     */
    protected void onUnhandledSignal(Integer key, AiaccLibSignalingPrm prm) {
        Logger.logTrace(TAG, "CID " + cid + " received " + key + " but not processing it anywhere...");
    }

    /* Internal functions. */

    /**
     * Cancels the talk timer, if any.
     */
    protected void cancelTalkTimer() {
        if (timer != null) {
            Logger.logVerbose(TAG, "Cancelling timer");
            // The cancelled Timer stays in the field until startTalkTimer replaces it. Cancelling
            // twice has no effect.
            timer.cancel();
        }
    }

    public void resetStatus() {
        Logger.logTrace(TAG, "Resetting call " + cid);
        module.reset_status(cid);
    }
}
