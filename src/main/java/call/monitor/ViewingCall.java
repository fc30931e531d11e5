package call.monitor;

import call.dispatch.StageResult;
import app.call.CallFault;
import app.call.CallState;
import app.call.OutboundCall;
import app.media.call.MediaCallListener;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibMsgID;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibReplyCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;

/**
 * {@code ViewingCall} is an outbound call that starts with a viewing record
 * request and cannot be answered.
 */
public class ViewingCall extends OutboundCall {
    /**
     * Creates the call from a prepared signaling parameter block.
     */
    ViewingCall(AiaccLibSignalingPrm prm) {
        super(prm);
    }

    /**
     * Builds the signaling data for a viewing call.
     * @param curDateTime the record id.
     * @param nMTime the call time.
     * @param termName the display text.
     * @return the new call
     */
    static public ViewingCall create(String curDateTime, int nMTime, String termName) {

        AiaccLibSignalingPrm prm = new AiaccLibSignalingPrm();
        // The date-time string serves as the record id.
        prm.setkRecId(curDateTime);
        prm.setnCTime(nMTime);
        // Exactly one display entry, holding the terminal name.
        prm.setDspNum(1);
        prm.setDsp(0, termName);

        return new ViewingCall(prm);
    }

    /**
     * Sends a disconnect request while in Simplex, then ends the call.
     */
    @Override
    public void endCall(int reason) {
        if (this.getState() == CallState.Simplex) {
            AiaccLibSignalingPrm prm = new AiaccLibSignalingPrm();
            // The viewing disconnect uses a fixed kSndHRC value instead of one taken from received
            // signaling.
            prm.setkSndHRC("aws");
            prm.setnDiscReason(reason);
            short retval = this.module.wrap_disconnect_req(this.cid, prm);
            if (retval != 0)
                this.handleError(new CallFault(AiaccLibMsgID.DISCNCT_REQ, retval));
        }
        // The superclass end and the Ended state follow in every state, even when the disconnect
        // request fails.
        super.endCall(reason);
        this.setState(CallState.Ended);
    }

    /**
     * A viewing call cannot be answered.
     */
    @Override
    public void startResponding() {
        throw new UnsupportedOperationException("視聴コールに応答操作できません。ソースコードを確認してください。");
    }

    /**
     * Reports the failure to the listener, if it is still present.
     */
    @Override
    protected void handleRtcpTimeout() {
        MediaCallListener listener = mediaListener.get();
        if (listener != null)
            listener.onSessionFailed(this);
    }

    /**
     * Registers the Preparing-to-Simplex stage, sends the viewing record request
     * and starts the wait for its reply.
     */
    @Override
    public void begin() {
        setState(CallState.Preparing);
        // The stage sets Simplex only if the call is still Preparing, so a call that has moved on
        // keeps its state.
        this.postHooks.register(2, prm -> {
            if (this.getState() == CallState.Preparing)
                this.setState(CallState.Simplex);
            return StageResult.Continue;
        });
        // One-element array that receives the call id assigned by the request.
        String cid [] = new String[1];
        short retval = this.module.wrap_viewing_rec_dt_req(cid, this.signalingParams);
        if (retval != 0)
            this.handleError(new CallFault(AiaccLibMsgID.VIEW_REC_DT_REQ, retval));
        else {
            // The dispatcher's record of this call moves from the current id to the returned one.
            this.dispatcher.reassignCid(this.cid, cid[0]);
            // 24041 is the reply handled in onUnhandledSignal; the wait lasts the default 13
            // seconds.
            this.responseWaiter.scheduleDefault(AiaccLibMsgID.VIEW_REC_DT_REP);
        }
    }

    /**
     * Handles the viewing record reply (24041) and delegates all other signals
     * to the superclass.
     */
    @Override
    protected void onUnhandledSignal(Integer key, AiaccLibSignalingPrm prm) {
        switch(key) {
        case AiaccLibMsgID.VIEW_REC_DT_REP:
            if (prm.getnRsltCd() != AiaccLibReplyCode.REP_OK)
                this.handleError(new CallFault(AiaccLibMsgID.VIEW_REC_DT_REP, prm.getnRsltCd()));
            else {
                // kCliId is reset before the superclass begin runs with these parameters.
                this.signalingParams.setkCliId("");
                // The shared setup starts only after a 200 reply; begin itself stops at the
                // request.
                super.begin();
            }
            break;
        default:
            super.onUnhandledSignal(key, prm);
            break;
        }
    }

}
