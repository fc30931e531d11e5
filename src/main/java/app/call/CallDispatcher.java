/*
 * Keeps every known call session in a map keyed by CID and routes the library's relay, signaling
 * and unlock callbacks to the matching session once the constructor has registered this dispatcher
 * with the library module. Each incoming call request creates an IncomingCall, which is then
 * rejected, bounced as busy, or accepted after a lower-priority active call ends. The outcome goes
 * out as a local broadcast that carries the CID. Outbound calls enter the map through placeCall
 * under their initial CID and are re-keyed when a recording-view reply brings their real one. A
 * connectivity receiver tracks network state, and on each reconnect it either reconnects or drops
 * the active call and hangs up every other stored call.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import call.timeout.CallEventListener;
import app.media.call.Reconnectable;
import app.media.call.Switchable;
import app.prefs.AppPrefs;
import app.sync.SettingsSync;
import call.incoming.EndedCall;
import call.incoming.IncomingCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibDisconnectReason;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibMsgID;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibReplyCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibRelayPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;
import jp.co.ixtevan.aiacclibjni.AiacclibModule;
import jp.co.ixtevan.aiacclibjni.IAiacclibModule;
import jp.co.ixtevan.aiamedlibjni.AiaMedlibModule;
import jp.co.ixtevan.aiamedlibjni.IAiaMedlibModule;
import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.util.Logger;

public class CallDispatcher {
    private static String TAG = "CallDispatcher";

    /**
     * Handed to every session before it is stored, so sessions can send library requests and reset
     * their status themselves.
     */
    protected IAiacclibModule module;
    protected IAiaMedlibModule medlib;
    /**
     * Created on first use by getInstance. The constructor never sets it, so a dispatcher built
     * directly is not the shared one.
     */
    private static CallDispatcher instance;

    /**
     * Sessions are keyed by their current CID, and a session's cid field must match its key:
     * reassignCid keeps the two in step and cleanupCalls relies on it when removing. The map's
     * weakly consistent iterators let cleanupCalls remove entries while it loops.
     */
    private ConcurrentHashMap<String, CallSession> calls = new ConcurrentHashMap<>();

    /**
     * Starts true and is changed only by the connectivity receiver, so it reflects the last
     * broadcast seen.
     */
    private boolean networkUp;

    public CallDispatcher(IAiacclibModule dll, IAiaMedlibModule medlib) {
        networkUp = true;

        module = dll;
        module.init_library();
        module.setDispatcher(this);

        this.medlib = medlib;

        // Registered last, after the module is set up, because the sticky connectivity broadcast
        // can be delivered right away and call onNetworkChanged.
        registerReachability();
    }

    /**
     * Closes and removes every session in a final state (Ended or Failed); it runs before a new
     * incoming or cancelled call is stored. Removal sits in finally, so a session whose close
     * throws is still dropped after the error is logged and reported. Example: with three stored
     * calls of which two are Ended, the log reads 3 → 1.
     */
    private void cleanupCalls() {
        int initialSize = calls.size();

        for (CallSession call : calls.values()) {
            if (call.getState().isFinal()) {
                try {
                    call.close();
                } catch (Exception exc) {
                    Logger.logError(TAG, "Exception", exc);
                    SettingsSync.reportError(exc);
                } finally {
                    calls.remove(call.cid);
                }
            }
        }

        Logger.logInfo(TAG, "Cleaned up old calls: " + initialSize + " \u2192 " + calls.size());
    }

    private void registerReachability() {
        Logger.logInfo(TAG, "Subscribing to reachability events");

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        MyApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                ConnectivityManager cm =
                        (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

                // If the service is unavailable, the broadcast is ignored and networkUp keeps its
                // previous value.
                if (cm != null) {
                    NetworkInfo active = cm.getActiveNetworkInfo();
                    Logger.logVerbose(TAG, "Reachability changed: " + active);

                    // Only a connected active network counts as up, and a null NetworkInfo counts
                    // as down. Only the change to up triggers onNetworkChanged; losing the network
                    // just clears the flag and leaves calls alone.
                    if (active != null && active.isConnected()) {
                        Logger.logInfo(TAG, "Network becomes available");
                        networkUp = true;
                        onNetworkChanged();
                    } else {
                        Logger.logTrace(TAG, "Network becomes unavailable");
                        networkUp = false;
                    }
                }
            }
        }, filter);
    }

    /**
     * Returns shared instance of dispatcher for client apps to use.
     *
     * @return Dispatcher.
     */
    public static CallDispatcher getInstance() {
        // The first call also initializes the library and registers the connectivity receiver
        // through the constructor.
        if (instance == null) {
            instance = new CallDispatcher(AiacclibModule.getInstance(), AiaMedlibModule.getInstance());
        }

        return instance;
    }

    private void sendCallBroadcast(String action, String cid) {
        // isSuppressed returns false, so every call reaches the broadcast.
        if (isSuppressed()) return;

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        Intent event = new Intent(action);
        // Receivers read the session's CID from the CID_KEY extra; the action is one of the
        // CallEvents strings.
        event.putExtra(CallEvents.EventExtras.CID_KEY, cid);

        broadcaster.sendBroadcast(event);
    }

    private boolean isRejectingIncoming() {
        // Reads the incoming_reject preference, which defaults to FALSE when unset. The stored
        // value must be a Boolean for the cast to work.
        return ((Boolean) AppPrefs.getInstance().getValue("incoming_reject", Boolean.FALSE)) && !isSuppressed();
    }

    public boolean isSuppressed() {
        return false;
    }

    /* CALL ACCESSORS */

    /**
     * Returns a call currently stored in dispatcher to manipulate.
     *
     * @param cid CID to match.
     * @return Instance of call if we have it on record, NULL otherwise.
     */
    public CallSession getCall(String cid) {
        return calls.get(cid);
    }

    /**
     * Returns active call if available.
     *
     * @return Instance of call.
     */
    public CallSession getActiveCall() {
        if (calls.isEmpty()) return null;
        // Returns the first session in map iteration order that is neither Idle nor final. If
        // several qualify, that order decides which one is returned.
        for (CallSession session : calls.values()) {
            // Do not count final and idle states. We only want current session.
            if (!session.getState().isFinal() && session.getState() != CallState.Idle)
                return session;
        }
        return null;
    }

    /**
     * Returns list of all inactive calls in memory.
     *
     * @return List of calls.
     */
    public List<CallSession> getInactiveCalls() {
        // Inactive means every stored session other than the active one, Idle and final sessions
        // included. With no active call, all stored sessions are returned.
        CallSession active = getActiveCall();
        List<CallSession> results = new ArrayList<>();

        for (CallSession call : calls.values()) {
            if (call != active) results.add(call);
        }

        return results;
    }

    /**
     * Finds an outbound call still in Preparing, the state CallSession.begin sets. Recording-view
     * replies use this to learn which call their CID belongs to.
     */
    protected OutboundCall getPendingRecordingCall() {
        if (calls.isEmpty()) return null;
        for (CallSession item : calls.values()) {
            if (!(item instanceof OutboundCall)) continue;
            OutboundCall call = (OutboundCall) item;
            if (call.getState() == CallState.Preparing) return call;
        }

        return null;
    }

    /**
     * Checks if requested CID is in our list.
     *
     * @param cid CID to look for.
     * @return TRUE if call was found, FALSE otherwise.
     */
    public boolean hasCall(String cid) {
        return calls.containsKey(cid);
    }

    /* CALL UTILITIES */

    /**
     * Checks if requested call can be accepted.
     *
     * @param incoming Incoming call to allow/reject.
     * @return TRUE if call could be accepted, FALSE otherwise.
     */
    protected boolean canAcceptIncoming(IncomingCall incoming) {
        // Decision order: with no active call, accept. If the active call is talking (Responding,
        // Duplex, Switching or Reconnecting), bounce. Otherwise compare priorities.
        CallSession active = getActiveCall();

        if (active == null) {
            Logger.logInfo(TAG, "No active call, allow incoming to arrive.");
            return true;
        }

        if (active.getState().isTalking()) {
            Logger.logInfo(TAG, "Active call is talking, bounce incoming call");
            return false;
        }

        // Figure out the other call type.
        if (active.getClass() == IncomingCall.class) {
            // Compare priorities of the active and the incoming call.
            IncomingCall other = (IncomingCall) active;
            Logger.logInfo(TAG, String.format("Active priority %s (%d) vs Incoming %s (%d)", other.getPriority().name(), other.getPriority().ordinal(), incoming.getPriority().name(), incoming.getPriority().ordinal()));
            // Accepts only when the incoming priority ordinal is strictly higher: active 1 vs
            // incoming 2 accepts, equal ordinals bounce. The exact-class check above sends
            // subclasses of IncomingCall to the else branch.
            return other.getPriority().ordinal() < incoming.getPriority().ordinal();
        } else {
            // Anything else is less important than a call.
            Logger.logInfo(TAG, "Whatever was active is less important than incoming");
            return true;
        }
    }

    public boolean isPhoneBusy() {
        if (isSuppressed()) return false;

        TelephonyManager manager = (TelephonyManager) MyApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK means a cellular call is dialing, active or on hold. A missing TelephonyManager
        // counts as not busy.
        return manager != null && TelephonyManager.CALL_STATE_OFFHOOK == manager.getCallState();
    }

    public boolean isNetworkUp() {
        return networkUp;
    }

    public void reassignCid(String oldCid, String newCid) {
        // Does nothing if the old CID is unknown or equals the new one. Example: an outbound call
        // stored under temp-outbound-cid, the CID its constructor passes up, moves to the CID
        // carried by its first recording-view reply.
        if (hasCall(oldCid) && !oldCid.equals(newCid)) {
            // Move the call to its new CID.
            CallSession session = Objects.requireNonNull(getCall(oldCid));
            calls.remove(oldCid);
            calls.put(newCid, session);
            Logger.logTrace(TAG, "Reassigning CID " + oldCid + " \u2192 " + newCid);
            // The session's own cid is updated too, so a later removal by call.cid in cleanupCalls
            // finds this entry.
            session.cid = newCid;
        }
    }

    /**
     * Places an outbound call.
     * Does nothing while another call is active.
     *
     * @param call Call to place.
     */
    public void placeCall(OutboundCall call) {
        // Any session that is neither Idle nor final blocks this, including an earlier outbound
        // call still Preparing.
        if (getActiveCall() != null) {
            Logger.logDebug(TAG, "Cannot place call while in-call!");
            return;
        }

        // The session is wired up before put and begin, so it can use the library and reach this
        // dispatcher as soon as it starts.
        call.setModule(module);
        call.setMediaLib(medlib);
        call.setDispatcher(this);
        calls.put(call.cid, call);
        call.begin();
    }

    /* ADAPTERS */

    public void onRelay(Integer key, String cid, AiaccLibRelayPrm prm) {
        // Handled before any CID lookup, because the session this reply belongs to is still stored
        // under its earlier CID.
        if (key == AiaccLibMsgID.STA_RELAY_REP) {
            // The CID carried here belongs to a pending recording view call: assign it to the first one waiting.
            CallSession session = getPendingRecordingCall();

            if (session == null) {
                Logger.logDebug(TAG, "Message " + key + " was supposed to assign CID " + cid + " to a recording view call, but no recording calls were waiting in the queue");
            } else {
                reassignCid(session.cid, cid);
                // Re-keyed first, so the session handles the reply under its new CID.
                session.onRelay(key, prm);
            }
        } else {
            // Every other relay goes to the session stored under its CID. Replies for unknown CIDs
            // are only logged.
            if (hasCall(cid)) {
                CallSession session = Objects.requireNonNull(getCall(cid));
                Logger.logVerbose(TAG, "Relay " + key + " \u2192 " + cid);
                prm.log(TAG);
                session.onRelay(key, prm);
            } else {
                // Message for an unknown/expired CID -- ignore it.
                Logger.logDebug(TAG, "Got relay for unexpected CID " + cid);
            }
        }
    }

    public void onSignal(Integer key, String cid, AiaccLibSignalingPrm prm) {
        // Incoming call request.
        if (key == AiaccLibMsgID.CALL_REQ) {
            // A duplicate request is dropped, including one for a CID that was cancelled earlier
            // and kept as an EndedCall.
            if (hasCall(cid)) {
                // Request for an already known CID: ignore it.
                Logger.logTrace(TAG, "Got a call request for " + cid + " while that CID is already known -- ignoring...");
                return;
            }
            // Cleanup older calls.
            cleanupCalls();
            // The call is stored before the checks, so even a rejected or bounced call is on
            // record under its CID.
            IncomingCall incoming = new IncomingCall(cid, prm);
            incoming.setModule(module);
            incoming.setMediaLib(medlib);
            incoming.setDispatcher(this);
            calls.put(cid, incoming);

            // Order matters: the incoming_reject preference answers REP_REJECTION before priority
            // or a busy phone can answer REP_BUSY. Both paths broadcast BOUNCED.
            if (isRejectingIncoming()) {
                Logger.logTrace(TAG, "Rejecting incoming request for " + cid + " due to DnD enabled");
                incoming.respond(AiaccLibReplyCode.REP_REJECTION);
                sendCallBroadcast(CallEvents.BOUNCED, cid);
            } else if (!canAcceptIncoming(incoming) || isPhoneBusy()) {
                Logger.logTrace(TAG, "Rejecting incoming call " + cid + " due to low priority");
                incoming.respond(AiaccLibReplyCode.REP_BUSY);
                sendCallBroadcast(CallEvents.BOUNCED, cid);
            } else {
                Logger.logVerbose(TAG, "Accepting incoming call " + cid);
                CallSession active = getActiveCall();

                // The lower-priority active call is ended with PRIORITY_CALL_SWITCH. This thread
                // then polls every 100 ms until that call reaches Ended or Failed, so the incoming
                // call begins only after the old one is final.
                if (active != null) {
                    // End the active call first.
                    Logger.logTrace(TAG, "Waiting for active " + active.cid + " to finish first");
                    active.endCall(AiaccLibDisconnectReason.PRIORITY_CALL_SWITCH);
                    active.waitForFinalState();
                }

                // ACCEPTED is broadcast before begin, so receivers learn of the acceptance before
                // the session changes state.
                sendCallBroadcast(CallEvents.ACCEPTED, cid);
                incoming.begin();
            }
        } else if (key == AiaccLibMsgID.VIEW_REC_DT_REP) {
            // The CID carried here belongs to a pending recording view call: assign it to the first one waiting.
            CallSession session = getPendingRecordingCall();

            if (session == null) {
                Logger.logDebug(TAG, "Message " + key + " was supposed to assign CID " + cid + " to a recording view call, but no recording calls were waiting in the queue");
            } else {
                reassignCid(session.cid, cid);
                session.onSignal(key, prm);
            }
        } else if (key == AiaccLibMsgID.TRANSFER_SW_REQ) {
            // Call transfer: applies to the active call.
            CallSession session = getActiveCall();
            // TRANSFER_SW_REQ carries the CID to switch to, not a stored one, so the active call
            // receives that CID along with the parameters.
            if (session == null) {
                Logger.logDebug(TAG, "TRANSFER_SW_REQ when no call is active!");
                return;
            }
            Logger.logVerbose(TAG, "Transfer " + session.cid + " \u2192 " + cid);
            // Only sessions that implement Switchable can switch; any other session is logged and
            // left unchanged.
            if (!(session instanceof Switchable)) {
                Logger.logDebug(TAG, session.cid + " is not transferable!");
                return;
            }
            ((Switchable) session).switchOver(cid, prm);
        } else if (hasCall(cid)) {
            CallSession session = Objects.requireNonNull(getCall(cid));
            Logger.logVerbose(TAG, "Signal " + key + " \u2192 " + cid);
            prm.log(TAG);
            // CANCELED is broadcast before the session handles the cancel request.
            if (key == AiaccLibMsgID.CALL_CANCEL_REQ) {
                sendCallBroadcast(CallEvents.CANCELED, cid);
            }
            session.onSignal(key, prm);
        } else {
            Logger.logDebug(TAG, "Got message for unexpected CID " + cid);
            // A cancel for an unknown CID is still broadcast. An EndedCall is then stored under
            // that CID, so the duplicate check above ignores a later call request for it.
            if (key == AiaccLibMsgID.CALL_CANCEL_REQ) {
                sendCallBroadcast(CallEvents.CANCELED, cid);

                // Old final sessions are cleared before the new entry is added.
                cleanupCalls();
                calls.put(cid, new EndedCall(cid, prm));
            }
        }
    }

    public void onUnlock(Integer key, String cid, AiaccLibUnLockedCtlPrm prm) {
        if (hasCall(cid)) {
            CallSession session = Objects.requireNonNull(getCall(cid));
            Logger.logVerbose(TAG, "Unlock " + key + " \u2192 " + cid);
            prm.log(TAG);
            // Unlock replies go only to sessions that implement CallEventListener; for any other
            // session the reply is just logged.
            if (!(session instanceof CallEventListener)) {
                Logger.logDebug(TAG, cid + " is not unlockable!");
                return;
            }
            ((CallEventListener) session).onUnlockResponse(key, prm);
        } else {
            // Message for an unknown/expired CID -- ignore it.
            Logger.logDebug(TAG, "Got unlock for unexpected CID " + cid);
        }
    }

    /**
     * Called by the connectivity receiver each time the network is seen connected.
     */
    void onNetworkChanged() {
        // First, try reconnecting the active call if any.
        CallSession active = getActiveCall();

        // A call that is already Reconnecting is left alone, so a repeated connectivity broadcast
        // does not restart it.
        if (active != null && active.getState() == CallState.Reconnecting) {
            Logger.logInfo(TAG, "Active call is already reconnecting, probably a duplicate notification, ignoring");
            return;
        }

        // Reconnect the active call if it can be reconnected, otherwise drop it.
        if (active instanceof Reconnectable) {
            // A Reconnectable call that reports canReconnect is reconnected. Every other active
            // call is hung up with a normal clearing reason.
            Reconnectable conn = (Reconnectable) active;

            if (conn.canReconnect()) {
                Logger.logInfo(TAG, "Active call can be reconnected, reconnecting");
                conn.reconnect();
            } else {
                Logger.logTrace(TAG, "Active call cannot be reconnected now -- dropping");
                active.hangUp();
            }
        } else if (active != null) {
            Logger.logTrace(TAG, "Active call is not reconnectable -- dropping");
            active.hangUp();
        }

        // Now drop any other call.
        List<CallSession> others = getInactiveCalls();
        // getInactiveCalls excludes whatever getActiveCall returns at this point, so every other
        // stored session gets hangUp, Idle and final ones included.
        Logger.logTrace(TAG, "Dropping " + others.size() + " inactive calls for network change");
        for (CallSession session : others) {
            session.hangUp();
        }
    }

    /**
     * Static class containing event strings.
     */
    public static class CallEvents {
        // Call was accepted.
        public static String ACCEPTED = "CALL_ACCEPTED";
        // Call bounced.
        public static String BOUNCED = "CALL_BOUNCED";
        // Call was canceled.
        public static String CANCELED = "CALL_CANCELED";

        public static class EventExtras {
            /**
             * Extra key under which sendCallBroadcast stores the CID.
             */
            public static String CID_KEY = "CID";
        }
    }
}
