/*
 * Sets up an outbound monitoring call through a media relay, with each step started by the reply
 * to the one before. begin creates the local media channel and sends a relay start request. A
 * successful relay reply replaces the send channel's media parameters with the relay's, starts ICE
 * and queues a stage on index 2 that sends the monitor request. A successful monitor reply adopts
 * the signaled timeouts, queues a Preparing-to-Simplex stage and runs the superclass begin. Later,
 * startResponding sends a connection-change request, and a successful reply to it starts sending
 * and moves the call to Duplex; each request that succeeds starts a default wait for its reply.
 */
package call.monitor;

import call.dispatch.StageResult;
import app.call.CallFault;
import app.call.CallState;
import app.call.OutboundCall;
import app.media.call.Reconnectable;
import app.media.call.Switchable;
import call.timeout.CallEventListener;
import media.rtc.InitResult;

import java.util.Random;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibFecPayloadType;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibMsgID;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibRelayReturnCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibReplyCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibVideoCodecTypeCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibVideoPayloadType;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibVoiceCodecTypeCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibVoicePayloadType;
import jp.co.ixtevan.aiacclibdef.AiaccLibMediaPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRelayPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;
import jp.co.ixtevan.aiacclibjni.AddressbookItem;
import jp.co.ixtevan.aiacclibjni.AddressbookManager;
import jp.co.ixtevan.util.Logger;

/**
 * {@code MonitoringCall} implements the outbound monitoring call to a
 * terminal from the address book, set up through a media relay.
 */
public class MonitoringCall extends OutboundCall implements Switchable, CallEventListener, Reconnectable {
    /**
     * The address-book entry of the monitored terminal.
     */
    protected AddressbookItem item;

    /**
     * Keeps the address-book entry and sets the default timeouts of 30 and 60.
     */
    MonitoringCall(AiaccLibSignalingPrm prm, AddressbookItem item) {
        super(prm);
        this.item = item;
        // These defaults hold until a monitor or connection-change reply carries a positive nMTime
        // or nTTime, which replaces them.
        this.simplexTimeout = 30;
        this.talkTimeout = 60;
    }

    /**
     * Looks up the address-book entry for a terminal and builds the signaling
     * data for it; unknown terminals get a placeholder entry.
     * @param termId the terminal number
     * @return the new call
     */
    static public MonitoringCall create(String termId) {
        // A null lookup result means the terminal is not in the address book, which selects the
        // placeholder branch below.
        AddressbookItem item = AddressbookManager.getInstance().getAddressbookItem(termId);
        AiaccLibSignalingPrm prm = new AiaccLibSignalingPrm();
        if (item != null) {
            prm.setkSrcTermNo(item.getTermNo());
            // The display count is set to 2 before both display slots are filled: the terminal
            // name in slot 0 and the building name in slot 1.
            prm.setDspNum(2);
            prm.setDsp(0, item.getTermName());
            prm.setDsp(1, item.getBuildName());
        } else {
            // The placeholder uses termId for its first two fields, so item is never null after
            // create; startResponding, begin and the relay stage all read it without a check.
            item = new AddressbookItem(termId, termId, 0xFF, 0, 0);
            prm.setkSrcTermNo(termId);
            prm.setDspNum(2);
            prm.setDsp(0, "Unknown");
            prm.setDsp(1, "Unknown");
        }
        return new MonitoringCall(prm, item);
    }

    /**
     * Sends a disconnect request in Duplex or Simplex, then ends the call.
     */
    @Override
    public void endCall(int reason)
    {
        CallState state = this.getState();
        // A disconnect request is only sent in Duplex or Simplex, and the superclass endCall runs
        // in every state, whatever that request returns.
        if (state == CallState.Duplex || state == CallState.Simplex) {
            AiaccLibSignalingPrm prm = new AiaccLibSignalingPrm();
            prm.setnDiscReason(reason);
            this.module.wrap_disconnect_req(this.cid, prm);
        }
        super.endCall(reason);
    }

    /**
     * Moves the call to Responding, sends the connection-change request and
     * starts the wait for its reply.
     */
    @Override
    public void startResponding() {
        Logger.logInfo("MonitoringCall", "Answer monitoring call");
        this.setState(CallState.Responding);
        AiaccLibSignalingPrm prm = new AiaccLibSignalingPrm();
        // For a placeholder entry, the destination is the termId that was passed to create.
        prm.setkDstTermNo(item.getTermNo());
        short retval = this.module.wrap_chg_connection_req(this.cid, prm);
        if (retval != 0)
            this.handleError(new CallFault(AiaccLibMsgID.CNCT_CHG_REQ, retval));
        else
            this.responseWaiter.scheduleDefault(AiaccLibMsgID.CNCT_CHG_REP);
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
     * Allows reconnection only while the call state is not active.
     */
    @Override
    public boolean canReconnect() {
        return !this.getState().isActive();
    }

    /**
     * Inherits the shared reconnect implementation.
     */
    @Override
    public void reconnect() {
        super.reconnect();
    }

    /**
     * On a successful relay reply (31001), registers the stage that sends the
     * monitor request, takes over the remote media parameters while keeping the
     * local sound SSRC, and starts ICE.
     */
    @Override
    protected void onUnhandledRelay(Integer key, AiaccLibRelayPrm prm) {
        // Relay keys other than the relay reply go to the superclass.
        if(key == AiaccLibMsgID.STA_RELAY_REP) {
            if (prm.getnRsltCd() == AiaccLibRelayReturnCode.RELAY_OK) {
                // StageChain runs stages for one index in the order they were registered, removing
                // each one as it runs. This stage is therefore always ahead of the Simplex stage
                // queued on the monitor reply. It returns Consume, while that later stage returns
                // Continue.
                this.postHooks.register(2, mediaResult -> {
                    AiaccLibSignalingPrm innerPrm = new AiaccLibSignalingPrm();
                    innerPrm.setkDstTermNo(item.getTermNo());
                    short retval = this.module.wrap_monitor_req(this.cid, innerPrm);
                    if (retval != 0)
                        this.handleError(new CallFault(AiaccLibMsgID.MNT_REQ, retval));
                    else
                        this.responseWaiter.scheduleDefault(AiaccLibMsgID.MNT_REP);
                    return StageResult.Consume;
                });
                // The new AiaccLibMediaPrm is built from the relay's media connection. The random
                // SSRC chosen in begin is read first so that it can be written back after the
                // replacement.
                int nSoundSsrc = this.sendChannel.mediaPrm.getnSoundSsrc();
                this.sendChannel.mediaPrm = new AiaccLibMediaPrm(prm.getkMediaConn());
                this.sendChannel.mediaPrm.setnSoundSsrc(nSoundSsrc);
                Logger.logInfo("MonitoringCall", "MediaCall Send SSRC " + nSoundSsrc);
                // The fingerprint placed in dtlsInfo comes from the replaced parameters, so it has
                // to be set before startIce runs.
                this.sendChannel.dtlsInfo.setsFingerprint(this.sendChannel.mediaPrm.getkFP());

                // A nonzero result is reported under code 90002; otherwise the default wait is
                // started under key 91002.
                short retval = this.sendChannel.startIce();
                if (retval != 0)
                    this.handleError(new CallFault(90002, retval));
                else
                    this.responseWaiter.scheduleDefault(91002);
            } else {
                // The relay's own result code becomes the fault's code.
                this.handleError(new CallFault(AiaccLibMsgID.STA_RELAY_REP, prm.getnRsltCd()));
            }
        } else
            super.onUnhandledRelay(key, prm);
    }

    /**
     * Creates the local media channel, sends the relay start request with the
     * local media parameters and starts the wait for its reply.
     */
    @Override
    public void begin() {
        setState(CallState.Preparing);
        Logger.logInfo("MonitoringCall", "Begin monitoring call");
        InitResult iceParams = this.createMediaChannel();
        // If channel creation fails, the method returns before any relay request is sent and
        // sendChannel is left unassigned.
        if (iceParams.result != 0) {
            Logger.logDebug("MonitoringCall", "IceDtls library init failure");
            handleError(new CallFault(90004, iceParams.result));
            return;
        } else {
            this.sendChannel = iceParams.channel;
        }
        AiaccLibRelayPrm prm = new AiaccLibRelayPrm();
        // Slot 0 gets the entry's codec, or G.711 µ-law when the entry reports VOICE_NONE; slot 1
        // is always VOICE_NONE. Both video slots are VIDEO_NONE.
        prm.setkMediaConn_AnSoundCodec(new int [] { this.item.getSndCodec() == AiaccLibVoiceCodecTypeCode.VOICE_NONE ? AiaccLibVoiceCodecTypeCode.G711_U_LAW : this.item.getSndCodec(), AiaccLibVoiceCodecTypeCode.VOICE_NONE });
        prm.setkMediaConn_AnVideoCodec(new int [] { AiaccLibVideoCodecTypeCode.VIDEO_NONE, AiaccLibVideoCodecTypeCode.VIDEO_NONE });
        // The fingerprint is prefixed with the hash name and a space.
        prm.setkMediaConn_kFP("sha-256 " + this.sendChannel.dtlsInfo.getsFingerprint());
        prm.setkMediaConn_kUfrag(this.sendChannel.dtlsInfo.getsUserFragment());
        prm.setkMediaConn_kPwd(this.sendChannel.dtlsInfo.getsPassword());
        Random rand = new Random();
        // nextInt(Integer.MAX_VALUE) returns a value from 0 to Integer.MAX_VALUE - 1. The same
        // value is put in the request and in sendChannel.mediaPrm, which is the copy
        // onUnhandledRelay later restores.
        int nSoundSsrc = rand.nextInt(Integer.MAX_VALUE);
        prm.setkMediaConn_nSoundSsrc(nSoundSsrc);        
        this.sendChannel.mediaPrm.setnSoundSsrc(nSoundSsrc);
        // The candidate count and each candidate string are copied from the channel's gathered
        // candidates.
        prm.setkMediaConn_nCandiNum(this.sendChannel.candidatePrm.getnCandNum());
        for(String candidate : this.sendChannel.candidatePrm.getArrayCandiDate()) {
            prm.getkMediaConn().addkCandiDate(candidate);
        }
        prm.setkMediaConn_nFecPayloadType(AiaccLibFecPayloadType.FEC_PAYLOAD);
        prm.setkMediaConn_AnSoundPayloadType(new int[] { AiaccLibVoicePayloadType.VOICE_PAYLOAD_AUTO, AiaccLibVoicePayloadType.VOICE_PAYLOAD_AUTO });
        prm.setkMediaConn_AnVideoPayloadType(new int[] { AiaccLibVideoPayloadType.VIDEO_PAYLOAD_H264_M });

        prm.log("MonitoringCall");
        
        // The one-element array is an out parameter that the relay start request fills with a cid.
        // Only on success does the dispatcher map the call's current cid to that value and the
        // wait for the relay reply start.
        String cid [] = new String[1];
        short retval = this.module.wrap_sta_relay_req(cid, prm);
        if (retval != 0)
            this.handleError(new CallFault(AiaccLibMsgID.STA_RELAY_REQ, retval));
        else {
            this.dispatcher.reassignCid(this.cid, cid[0]);
            this.responseWaiter.scheduleDefault(AiaccLibMsgID.STA_RELAY_REP);
        }
    }

    /**
     * Handles the monitor (24021) and connection-change (24022) replies and
     * delegates all other signals to the superclass.
     */
    @Override
    protected void onUnhandledSignal(Integer key, AiaccLibSignalingPrm prm) {
        switch(key) {
        case AiaccLibMsgID.CNCT_CHG_REP:
            // A positive nMTime or nTTime replaces the matching timeout, and zero or negative
            // keeps the current one. For example, nMTime 0 with nTTime 90 leaves simplexTimeout at
            // 30 and sets talkTimeout to 90. Sending starts before the state becomes Duplex.
            if (prm.getnRsltCd() == AiaccLibReplyCode.REP_OK) {
                if (prm.getnMTime() > 0)
                    this.simplexTimeout = prm.getnMTime();
                if (prm.getnTTime() > 0)
                    this.talkTimeout = prm.getnTTime();
                this.startSend();
                this.setState(CallState.Duplex);
            } else
                this.handleError(new CallFault(AiaccLibMsgID.CNCT_CHG_REP, prm.getnRsltCd()));
            break;
        case AiaccLibMsgID.MNT_REP:
            // The timeouts are updated in the same way as for the connection-change reply.
            if (prm.getnRsltCd() == AiaccLibReplyCode.REP_OK) {
                if (prm.getnMTime() > 0)
                    this.simplexTimeout = prm.getnMTime();
                if (prm.getnTTime() > 0)
                    this.talkTimeout = prm.getnTTime();
                // The stage only moves a call that is still in Preparing, so a call that has
                // already reached another state keeps that state.
                this.postHooks.register(2, mediaResult -> {
                    if (this.getState() == CallState.Preparing)
                        this.setState(CallState.Simplex);
                    return StageResult.Continue;
                });
                // The superclass begin runs only after the stage is queued, so the stage is
                // waiting before any index-2 dispatch that begin may cause.
                super.begin();
            } else
                this.handleError(new CallFault(AiaccLibMsgID.MNT_REP, prm.getnRsltCd()));
            break;
        default:
            super.onUnhandledSignal(key, prm);
        }
    }

}
