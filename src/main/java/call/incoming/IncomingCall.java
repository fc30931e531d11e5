package call.incoming;

import call.dispatch.StageResult;
import app.call.CallDispatcher;
import app.call.CallFault;
import app.call.CallState;
import app.media.call.MediaCallListener;
import app.media.call.MediaCallSession;
import app.media.call.Reconnectable;
import app.media.call.Switchable;
import call.timeout.CallEventListener;

import java.util.concurrent.Semaphore;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibMsgID;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibReplyCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;
import jp.co.ixtevan.aiacclibjni.AddressbookManager;
import jp.co.ixtevan.ixgsystem.RecordingRepository;
import jp.co.ixtevan.util.Logger;

/**
 * {@code IncomingCall} represents the local side of an incoming call, from the
 * receive notification until it is rejected, cancelled or ended.
 */
public class IncomingCall extends MediaCallSession implements Switchable, CallEventListener, Reconnectable {
    /**
     * Stores the priority signaled for this call.
     */
    protected CallPriority priority;

    /**
     * Creates an incoming call and derives the signaled priority.
     */
    public IncomingCall(String cid, AiaccLibSignalingPrm prm) {
        super(cid, prm);
        CallPriority[] priorities = CallPriority.values();
        int nCallPri = prm.getnCallPri();
        // The signaled value is used as an ordinal: 1 gives Normal and 3 gives Emergency. A
        // negative value, or 4 and above, gives Unknown.
        this.priority = (nCallPri >= 0 && nCallPri < priorities.length) ? priorities[nCallPri] : CallPriority.Unknown;
    }

    /**
     * Indicates whether the call has reached the Duplex state.
     */
    private boolean isDuplex() {
        return this.getState() == CallState.Duplex;
    }

    /**
     * Passes this call to the recording repository.
     */
    void saveIncomingHistory() {
        RecordingRepository.getInstance().saveIncomingHistory(this);
    }

    /**
     * Passes this call's id to the recording repository.
     */
    void updateHistoryRecKind() {
        RecordingRepository.getInstance().updateHistoryRecKind(this.cid);
    }

    /**
     * Ends the incoming call by rejecting it before it is answered, or by sending
     * a disconnect once it is in Duplex.
     */
    @Override
    public void endCall(int reason) {
        CallState state = this.getState();
        // Before Duplex, ending means rejecting with 603. In any other state nothing is sent and
        // the state is unchanged.
        if (state == CallState.Simplex || state == CallState.Preparing)
            this.rejectCall();
        else if (state == CallState.Duplex) {
            AiaccLibSignalingPrm prm = new AiaccLibSignalingPrm();
            prm.setnDiscReason(reason);
            // Like every message of this call, the disconnect is sent with the kReplyHRC value of
            // the incoming signaling.
            prm.setkSndHRC(this.signalingParams.getkReplyHRC());
            short retval = this.module.wrap_disconnect_req(this.cid, prm);
            // The superclass end runs only after the disconnect was accepted; a failure goes to
            // the error handler instead.
            if (retval != 0)
                this.handleError(new CallFault(AiaccLibMsgID.DISCNCT_REQ, retval));
            else
                super.endCall(reason);
        }
    }


    /**
     * Notifies the recording repository before delegating to the superclass.
     */
    @Override
    public int unlockRequest(int iKeyNo) {
        // The recording repository is updated before the unlock request is issued.
        this.updateHistoryRecKind();
        return super.unlockRequest(iKeyNo);
    }

    /**
     * Registers a stage that sends the success reply and starts the wait for
     * event 25001, then delegates to the shared media-session logic.
     */
    @Override
    public void startResponding() {
        updateHistoryRecKind();
        // This stage runs once, at the next dispatch of index 2.
        this.postHooks.register(2, prm -> {
            AiaccLibSignalingPrm respPrm = new AiaccLibSignalingPrm();
            respPrm.setnRsltCd(AiaccLibReplyCode.REP_OK);
            respPrm.setkSndHRC(this.signalingParams.getkReplyHRC());
            Logger.logInfo("IncomingCall", "Sending reply");
            short retval = this.module.wrap_call_rep(this.cid, respPrm);
            if (retval != 0) {
                this.handleError(new CallFault(AiaccLibMsgID.REPLY, retval));
                // After a failed reply the 25001 wait is not started.
                return StageResult.Consume;
            }
            // 25001 is the signal that moves this call to Duplex in onUnhandledSignal.
            this.responseWaiter.scheduleDefault(AiaccLibMsgID.REP_RCV_NFY);
            return StageResult.Continue;
        });
        super.startResponding();
    }

    /**
     * Before Duplex, the call counts as inactive when the dispatcher reports the
     * network as down; from Duplex on, the superclass decides.
     */
    @Override
    protected boolean isRtpInactive() {
        // Before Duplex, only the dispatcher's network status is consulted.
        if (!isDuplex())
            return !CallDispatcher.getInstance().isNetworkUp();
        else
            return super.isRtpInactive();
    }

    /**
     * Delegates to the superclass.
     */
    @Override
    public void onUnlockResponse(int mid, AiaccLibUnLockedCtlPrm prm) {
        super.onUnlockResponse(mid, prm);
    }

    /**
     * Delegates to the superclass.
     */
    @Override
    public void switchOver(String nCid, AiaccLibSignalingPrm prm) {
        super.switchOver(nCid, prm);
    }

    /**
     * Allows reconnection only once the call is in Duplex.
     */
    @Override
    public boolean canReconnect() {
        return this.getState() == CallState.Duplex;
    }

    /**
     * In Duplex, delegates to the superclass; otherwise reports the failure to
     * the listener, if it is still present.
     */
    @Override
    protected void handleRtcpTimeout() {
        if (isDuplex()) {
            super.handleRtcpTimeout();
        } else {
            // mediaListener may have been cleared, hence the null check.
            MediaCallListener listener = mediaListener.get();
            if (listener != null)
                listener.onSessionFailed(this);
        }
    }

    /**
     * Delegates to the superclass.
     */
    @Override
    public void reconnect()
    {
        super.reconnect();
    }

    /**
     * Returns the signaled priority of this call.
     */
    public CallPriority getPriority() {
        return this.priority;
    }

    /**
     * Sends the receive notification and registers a stage that sends the ready
     * notification, waits for the address book update and moves the call to
     * Simplex.
     */
    @Override
    public void begin() {
        // Preparing is set first so that a 23004 cancel arriving during setup is acted on.
        this.setState(CallState.Preparing);
        // The address book update starts here but is awaited only inside the stage, so the receive
        // notification goes out without waiting for it.
        Semaphore finished = AddressbookManager.getInstance().requestSynchronousAddressBookUpdateOrTimeout();
        AiaccLibSignalingPrm rcvNfyPrm = new AiaccLibSignalingPrm();
        rcvNfyPrm.setkPropId(this.signalingParams.getkPropId());
        rcvNfyPrm.setkSndHRC(this.signalingParams.getkReplyHRC());
        rcvNfyPrm.setnRsltCd(AiaccLibReplyCode.REP_OK);
        module.wrap_call_rcv_nfy(this.cid, rcvNfyPrm);
        // The incoming history is saved after the receive notification has been sent.
        this.saveIncomingHistory();
        this.postHooks.register(2, prm -> {
            AiaccLibSignalingPrm nfyPrm = new AiaccLibSignalingPrm();
            nfyPrm.setkSndHRC(this.signalingParams.getkReplyHRC());
            short retval = this.module.wrap_ready_nfy(this.cid, nfyPrm);
            if (retval != 0) {
                this.handleError(new CallFault(AiaccLibMsgID.READY_NFY, retval));
                return StageResult.Consume;
            }
            // Blocks the thread running this stage until a permit is released; the wait ignores
            // interruption.
            finished.acquireUninterruptibly();
            // Simplex is reached only after the ready notification succeeded and the wait ended.
            this.setState(CallState.Simplex);
            return StageResult.Continue;
        });
        super.begin();
    }

    /**
     * Handles the successful incoming-call-specific signals 25001, 23007 and
     * 23004, delegating everything else to the superclass.
     */
    @Override
    protected void onUnhandledSignal(Integer key, AiaccLibSignalingPrm prm) {
        // Both 200 and 0 count as success; any other code goes to the superclass unchanged.
        if (prm.getnRsltCd() == AiaccLibReplyCode.REP_OK || prm.getnRsltCd() == 0) {
            switch (key) {
                case AiaccLibMsgID.REP_RCV_NFY:
                    this.setState(CallState.Duplex);
                    break;
                case AiaccLibMsgID.RECALL_REQ:
                    // The talk timer starts before the reply is sent, so it runs even if the reply
                    // fails.
                    this.startTalkTimer();
                    AiaccLibSignalingPrm callRepPrm = new AiaccLibSignalingPrm();
                    callRepPrm.setnRsltCd(AiaccLibReplyCode.REP_OK);
                    short retval = this.module.wrap_recall_rep(this.cid, callRepPrm);
                    if (retval != 0)
                        this.handleError(new CallFault(AiaccLibMsgID.RECALL_REP, retval));
                    break;
                case AiaccLibMsgID.CALL_CANCEL_REQ:
                    // a cancel is only acted on while the call is still preparing or in simplex.
                    if (this.getState() != CallState.Preparing && this.getState() != CallState.Simplex) {
                        break;
                    }
                    Logger.logInfo("IncomingCall", this.cid + " was cancelled by the remote side");
                    // Finishing is set before leaving the session, so a repeated 23004 fails the
                    // state check above and is ignored.
                    this.setState(CallState.Finishing);
                    this.leaveSession();
                    // The reset and the cancel reply run on a separate thread, so this handler
                    // returns without waiting for them.
                    new Thread(new Runnable() {
                      public void run() {
                          IncomingCall.this.resetStatus();
                          AiaccLibSignalingPrm callCancelRepPrm = new AiaccLibSignalingPrm();
                          callCancelRepPrm.setnRsltCd(AiaccLibReplyCode.REP_OK);
                          short retval = IncomingCall.this.module.wrap_call_cancel_rep(IncomingCall.this.cid, callCancelRepPrm);
                          if (retval != 0)
                              IncomingCall.this.handleError(new CallFault(AiaccLibMsgID.CALL_CANCEL_REP, retval));
                      }
                    }).start();
                    break;
                default:
                    super.onUnhandledSignal(key, prm);
                    break;
            }
        } else
            super.onUnhandledSignal(key, prm);
    }

    /**
     * Rejects the call with result code 603.
     */
    public void rejectCall() {
        // 603 is the code sent to decline the call.
        this.respond(AiaccLibReplyCode.REP_REJECTION);
    }

    /**
     * Finishes the call with the given result code: from Idle by sending a
     * receive notification, otherwise by sending a call reply.
     * @param resultCode the result code sent to the remote side
     */
    public void respond(int resultCode) {
        CallState state = this.getState();
        // The previous state is kept in a local because Finishing is set before anything is sent.
        this.setState(CallState.Finishing);
        // From Idle the result code goes out in the receive notification instead of a call reply.
        if (state == CallState.Idle) {
            this.saveIncomingHistory();
            AiaccLibSignalingPrm rcvNfyPrm = new AiaccLibSignalingPrm();
            rcvNfyPrm.setnRsltCd(resultCode);
            rcvNfyPrm.setkPropId(this.signalingParams.getkPropId());
            rcvNfyPrm.setkSndHRC(this.signalingParams.getkReplyHRC());
            short retval = this.module.wrap_call_rcv_nfy(this.cid, rcvNfyPrm);
            if (retval != 0)
                this.handleError(new CallFault(AiaccLibMsgID.CALL_RCV_NFY, retval));
            else
                this.setState(CallState.Ended);
        } else {
            // send a reply...
            AiaccLibSignalingPrm callRepPrm = new AiaccLibSignalingPrm();
            callRepPrm.setnRsltCd(resultCode);
            callRepPrm.setkSndHRC(this.signalingParams.getkReplyHRC());
            short retval = this.module.wrap_call_rep(this.cid, callRepPrm);
            if (retval != 0)
                this.handleError(new CallFault(AiaccLibMsgID.REPLY, retval));
            else {
                // leaveSession is called only when the call was in Simplex before responding.
                if (state == CallState.Simplex)
                    this.leaveSession();
                this.setState(CallState.Ended);
            }
        }
    }

}
