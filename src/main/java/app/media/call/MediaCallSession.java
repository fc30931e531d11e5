/*
 * Runs one media call on top of CallSession: it joins a relay room as a receiving user and/or a
 * sending user, opens a MediaChannel for each join, and starts the shared VideoModule once the
 * channel has delivered its SRTP keys. Relay replies arrive in onUnhandledRelay and move a join
 * forward: the reply to the add or update request starts ICE, and the channel then reports media
 * events to onMediaResult. Event 1 starts DTLS, and event 2 stores the keys, runs the post-hooks
 * and then starts receive or send automatically. Timeouts and failures go to handleError, which
 * rejoins while recoveryAttempts lasts. switchOver and reconnect chain several joins by
 * registering post-hooks for event 2. While media runs, a background thread watches RTP reception.
 */
package app.media.call;

import call.dispatch.Stage;
import call.dispatch.StageChain;
import call.dispatch.StageResult;
import call.incoming.IncomingCall;
import app.call.CallDispatcher;
import app.call.CallFault;
import app.call.CallSession;
import app.call.CallState;
import app.sync.SettingsSync;
import media.rtc.InitResult;
import media.rtc.MediaChannel;
import media.rtc.RemoteIpPortSnapshot;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Random;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibFecPayloadType;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibMsgID;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibRelayReturnCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibReplyCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibVideoCodecTypeCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibVoiceCodecTypeCode;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef.AiaccLibVoicePayloadType;
import jp.co.ixtevan.aiacclibdef.AiaccLibMediaPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRelayPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibTermRemoteIpPortPrm;
import jp.co.ixtevan.aiamedlibjni.IAiaMedlibModule;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.util.Logger;

/**
 * The recovery code reads the state to choose what to retry: Preparing rejoins the receiving side,
 * Responding rejoins the sending side, and Simplex and Duplex are the joined states that reconnect
 * rebuilds. Switching, Reconnecting and the final states are never retried by handleError.
 */
public class MediaCallSession extends CallSession {
    private static String TAG = "MediaCall";
    /**
     * The lock is static, so it is shared by every session; it guards the writes of
     * rtcpCheckRunning and rtcpCheckGeneration.
     */
    private static final Object lock = new Object();

    /**
     * The session never keeps the listener alive. Every use calls get() again and checks it for
     * null, because the referent can be collected at any time.
     */
    protected WeakReference<MediaCallListener> mediaListener;
    /**
     * Passed unchecked to MediaChannel.open, so it must be set with setMediaLib before begin or
     * startResponding opens the first channel.
     */
    protected IAiaMedlibModule mediaLib;
    /**
     * The kCliId of these parameters goes out as the corresponding client id on every join.
     * switchOver replaces the whole object, so later joins use the new call's identity.
     */
    protected AiaccLibSignalingPrm signalingParams;

    /**
     * Set by joinAsSender and read by startSend. setState nulls it once the call reaches a final
     * state, which makes startSend return early.
     */
    protected MediaChannel sendChannel;
    /**
     * Set by joinAsReceiver and read by startReceive. Its mediaPrm comes from the ADD_RCV_USER_REP
     * reply, and its remoteIpPortPrm comes from media events 1 and 2.
     */
    protected MediaChannel receiveChannel;
    /**
     * Holds only the directions that really started in VideoModule, so suppressed mode adds
     * nothing. stopMedia and the reconnect path of handleRtcpTimeout clear it, and setListener
     * replays it to a new listener.
     */
    protected EnumSet<MediaDirection> activeDirections = EnumSet.noneOf(MediaDirection.class);
    /**
     * Dispatched by media event code before handleMediaEvent. A Consume result skips the default
     * handling, the post-hooks and the autostart.
     */
    protected StageChain<AiaMedLibTermRemoteIpPortPrm> preHooks = new StageChain<>();
    /**
     * Dispatched after handleMediaEvent has stored the keys. switchOver and reconnect register
     * handlers for event 2 here to chain their next join, and a Consume result stops the autostart
     * in onMediaResult.
     */
    protected StageChain<AiaMedLibTermRemoteIpPortPrm> postHooks = new StageChain<>();

    /**
     * A budget shared by handleError and handleRtcpTimeout. Each retry decrements it and no code
     * in this class adds it back, so a call gets at most two retries over its whole life.
     */
    private int recoveryAttempts = 2;
    /**
     * Set true only by the ADD_RCV_USER_REP handling, and never set back to false here.
     */
    protected boolean videoEnabled;
    /**
     * Cleared by stopRtcpCheck and by the check thread itself. Volatile so that the check thread
     * sees a stop issued from another thread.
     */
    private volatile boolean rtcpCheckRunning = false;
    /** Counts the check threads started, so that a thread of an earlier start ends at its next check. */
    private volatile int rtcpCheckGeneration;

    /** 新しいMediaCallSession。 */
    public MediaCallSession(String cid, AiaccLibSignalingPrm params) {
        // The endpoint numbers, the two time values and the remote display are taken from the
        // signaling parameters, so params must not be null.
        super(
                cid,
                params.getkSrcTermNo(),
                params.getkDstTermNo(),
                params.getnCTime(),
                params.getnTTime(),
                params.getDsp()
        );
        signalingParams = params;
    }

    /** 応答状態に移行し、送信ユーザーとしてルームに参加する。 */
    public void startResponding() {
        // The state is set before the join so that a failure raised inside joinAsSender is judged
        // in Responding, a state that handleError retries by rejoining as the sender.
        setState(CallState.Responding);
        joinAsSender();
    }

    /**
     この通話に関するシグナリングパラメーターを返却する。
     **/
    public AiaccLibSignalingPrm getSignalingParams() {
        return signalingParams;
    }

    protected InitResult createMediaChannel() {
        // Both channels report to the same handler. onMediaResult tells them apart by comparing
        // result.getChannel() with sendChannel and receiveChannel by identity.
        return MediaChannel.open(mediaLib, result -> onMediaResult(result));
    }
    private void onMediaResult(RemoteIpPortSnapshot result) {
        // Results that arrive after Finishing, Ended or Failed are dropped. By then setState has
        // already released and nulled both channels.
        if(getState().isFinal()) {
            Logger.logDebug(TAG, "Got media result while in final state: ignoring");
            return;
        }

        // Event code 0 means the channel failed. The channel is released and a 90004 fault is
        // raised, which handleError answers by restarting the join in Preparing or Responding.
        if(result.getnEventCode() == 0) {
            Logger.logDebug(TAG, "Got media error for CID " + cid
                    + " in channel " + result.getChannel()
                    + " session " + result.getSessionId()
                    + ", Media result code " + result.getnRsltCode()
            );
            result.getChannel().release();
            handleError(new CallFault(90004, result.getnRsltCode()));
            return;
        }

        Logger.logVerbose(TAG, "Got media result for " + cid
                + ", type " + result.getnEventCode()
                + " from channel " + result.getChannel()
                + " session " + result.getSessionId()
        );

        // The order is: pre-hooks, the default key handling, post-hooks, then autostart. A hook
        // chain that consumes the result cuts off every step after it.
        if(preHooks.dispatch(result.getnEventCode(), result) == StageResult.Consume) {
            Logger.logTrace(TAG, "The media result was consumed by a pre-hook");
            return;
        }

        handleMediaEvent(result);

        // Post-hooks run after handleMediaEvent, so a hook that starts media on event 2 finds the
        // SRTP keys already stored.
        if(postHooks.dispatch(result.getnEventCode(), result) == StageResult.Consume) {
            Logger.logTrace(TAG, "The media result was consumed by a post-hook");
            return;
        }

        // Example: event 2 arrives on the receive channel, and no post-hook returns Consume, so
        // startReceive runs. If the channel is neither current channel, for example one replaced
        // by a newer join, nothing is started.
        if(result.getnEventCode() == 2) {
            Logger.logInfo(TAG, "Media result was not post-consumed and is " + result.getnEventCode() + ", autostart media engine");
            if(receiveChannel == result.getChannel()) {
                startReceive();
            } else if(sendChannel == result.getChannel()) {
                startSend();
            }
        }
    }

    /** 指定された MediaChannel の結果データを適切に処置する。 */
    protected void handleMediaEvent(RemoteIpPortSnapshot result) {
        MediaChannel channel = result.getChannel();
        channel.markResultReceived();

        // Event 1 stops the 91002 timer that was armed after startIce, keeps a copy of the result,
        // and starts DTLS. Success arms the 91003 timer, which event 2 then cancels.
        if(result.getnEventCode() == 1) {
            responseWaiter.cancel(91002);
            // The clone becomes the channel's remote parameters. Event 2 later overwrites only its
            // two SRTP keys, and startReceive and startSend read the socket descriptors and keys
            // from it.
            channel.remoteIpPortPrm = result.clone();
            if(channel.startDtls() != 0) {
                Logger.logDebug(TAG, "Failed to start DTLS key exchange");
                channel.release();
                handleError(new CallFault(90004, result.getnRsltCode()));
            } else {
                responseWaiter.scheduleDefault(91003);
            }
        } else if(result.getnEventCode() == 2) {
            responseWaiter.cancel(91003);
            // This expects event 1 to have set remoteIpPortPrm already. The key arrays are cloned
            // rather than shared with the result object.
            channel.remoteIpPortPrm.setkSrtpKey_sSrtpServerKey(result.getkSrtpKey().getsSrtpServerKey().clone());
            channel.remoteIpPortPrm.setkSrtpKey_sSrtpClientKey(result.getkSrtpKey().getsSrtpClientKey().clone());
            Logger.logInfo(TAG,
                    "Got SRTP KEY in Channel " + channel
                            + " FOR " + (channel == sendChannel ? "SEND" : channel == receiveChannel ? "RECEIVE" : "Unknown!")
            );
            // The channel stays in sendChannel or receiveChannel after this release. startReceive
            // and startSend still read its stored parameters when they run next.
            channel.release();
        }
    }

    /** 通話接続状態を設定し、終了状態であればチャネルを解放してメディアを停止する。 */
    @Override
    protected void setState(CallState state) {
        // The superclass records the new state first, so getState() already returns the final
        // state while the channels are being released below.
        super.setState(state);

        // Nulling the channels makes any later startReceive or startSend return at its null guard.
        // stopMedia also stops the RTP check thread.
        if(state.isFinal()) {
            if(sendChannel != null) {
                sendChannel.release();
                sendChannel = null;
            }
            if(receiveChannel != null) {
                receiveChannel.release();
                receiveChannel = null;
            }
            stopMedia();
        }
    }

    /** 通話を終了する。失敗状態であれば終了状態に移行し、それ以外はルームを退室する。 */
    @Override
    public void endCall(int reason) {
        CallState state = getState();
        // An endCall during Finishing or Ended does nothing, so a repeated call sends no second
        // leave request.
        if(state != CallState.Finishing && state != CallState.Ended) {
            if(state == CallState.Failed) {
                // A failed call goes straight to Ended without sending a leave request.
                setState(CallState.Ended);
            } else {
                // Finishing lasts until the leave reply arrives. A successful LEAVE_USER_REP in
                // onUnhandledRelay then sets Ended.
                setState(CallState.Finishing);
                leaveSession();
            }
        }
    }

    /** この通話で映像が有効であるか否かを返却する。 */
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /** 録画はメディアを持っている通話でのみできる。 */
    public boolean isRecordable() {
        // False while VideoModule has no active call id, because cid.equals(null) returns false.
        return cid.equals(VideoModule.getInstance().getActiveCallId());
    }

    /** 受信ユーザーとしてルームに参加する。 */
    protected void joinAsReceiver() {
        if(receiveChannel != null) {
            receiveChannel.release();
        }
        Logger.logInfo(TAG, "Join " + cid + " as receiving user");
        // If opening the channel fails, a 90004 fault is raised, which in Preparing with attempts
        // left calls joinAsReceiver again. The recursion is bounded by recoveryAttempts.
        InitResult init = createMediaChannel();
        if(init.result != 0) {
            Logger.logDebug(TAG, "IceDtls library init failure");
            handleError(new CallFault(90004, init.result));
            return;
        }

        receiveChannel = init.channel;
        AiaccLibRelayPrm prm = new AiaccLibRelayPrm();
        prm.setkCorCliId(signalingParams.getkCliId());
        // The receive sequence is: this request, then ADD_RCV_USER_REP, then the update request,
        // then UPDATE_RCV_USER_REP starts ICE, then media event 1 starts DTLS, then event 2 brings
        // the keys, and then startReceive runs. The armed timer leads to handleError if the reply
        // is late.
        short result = module.wrap_add_rcv_user_req(cid, prm);
        if(result != 0) {
            handleError(new CallFault(AiaccLibMsgID.ADD_RCV_USER_REQ, result));
        } else {
            responseWaiter.scheduleDefault(AiaccLibMsgID.ADD_RCV_USER_REP);
        }
    }

    /** 送信ユーザーとしてルームに参加する。 */
    protected void joinAsSender() {
        if(sendChannel != null) {
            sendChannel.release();
        }
        Logger.logInfo(TAG, "Join " + cid + " as sending user");
        InitResult init = createMediaChannel();
        if(init.result != 0) {
            Logger.logDebug(TAG, "IceDtls library init failure");
            handleError(new CallFault(90004, init.result));
            return;
        }

        sendChannel = init.channel;
        AiaccLibRelayPrm prm = new AiaccLibRelayPrm();
        prm.setkCorCliId(signalingParams.getkCliId());

        // 音声コーデックの候補。チャネルの先頭コーデックが決まっていればそれのみとする
        int[] sdpSoundCodec = {AiaccLibVoiceCodecTypeCode.G711_U_LAW, AiaccLibVoiceCodecTypeCode.G711_A_LAW};
        // The check uses the first codec of the newly opened channel. Example: if it is
        // G711_A_LAW, only {A_LAW, VOICE_NONE} is offered. Any other value keeps both G711 laws.
        if(sendChannel.mediaPrm.getAnSoundCodec()[0] == AiaccLibVoiceCodecTypeCode.G711_U_LAW) {
            sdpSoundCodec = new int[]{AiaccLibVoiceCodecTypeCode.G711_U_LAW, AiaccLibVoiceCodecTypeCode.VOICE_NONE};
        } else if(sendChannel.mediaPrm.getAnSoundCodec()[0] == AiaccLibVoiceCodecTypeCode.G711_A_LAW) {
            sdpSoundCodec = new int[]{AiaccLibVoiceCodecTypeCode.G711_A_LAW, AiaccLibVoiceCodecTypeCode.VOICE_NONE};
        }

        prm.setkMediaConn_AnSoundCodec(sdpSoundCodec);

        // The sending side offers no video codec in either slot.
        prm.setkMediaConn_AnVideoCodec(new int[]{AiaccLibVideoCodecTypeCode.VIDEO_NONE, AiaccLibVideoCodecTypeCode.VIDEO_NONE});
        // The fingerprint is sent with its hash name, "sha-256", in front.
        prm.setkMediaConn_kFP("sha-256 " + sendChannel.dtlsInfo.getsFingerprint());
        prm.setkMediaConn_kUfrag(sendChannel.dtlsInfo.getsUserFragment());
        prm.setkMediaConn_kPwd(sendChannel.dtlsInfo.getsPassword());

        // nextInt(Integer.MAX_VALUE) gives a value from 0 to 2147483646, so the SSRC is never
        // negative. It is also stored on the channel, so ADD_SND_USER_REP can put it back after it
        // overwrites mediaPrm.
        int ssrc = new Random().nextInt(Integer.MAX_VALUE);
        sendChannel.mediaPrm.setnSoundSsrc(ssrc);
        prm.setkMediaConn_nSoundSsrc(ssrc);

        // The candidate count and every candidate string of the channel are copied into the
        // request.
        prm.setkMediaConn_nCandiNum(sendChannel.candidatePrm.getnCandNum());
        for(String candidate : sendChannel.candidatePrm.getArrayCandiDate()) {
            prm.getkMediaConn().addkCandiDate(candidate);
        }

        prm.setkMediaConn_nFecPayloadType(AiaccLibFecPayloadType.FEC_PAYLOAD);

        prm.setkMediaConn_AnSoundPayloadType(new int[]{AiaccLibVoicePayloadType.VOICE_PAYLOAD_AUTO, AiaccLibVoicePayloadType.VOICE_PAYLOAD_AUTO});

        // ユーザー登録要求を行い、結果を処理する
        short result = module.wrap_add_snd_user_req(cid, prm);
        // The send sequence is: ADD_SND_USER_REP starts ICE, then media event 1 starts DTLS, then
        // event 2 brings the keys, and then startSend runs by autostart unless a post-hook
        // consumes the event.
        if(result != 0) {
            handleError(new CallFault(AiaccLibMsgID.ADD_SND_USER_REQ, result));
        } else {
            responseWaiter.scheduleDefault(AiaccLibMsgID.ADD_SND_USER_REP);
        }
    }

    /**
     呼転送のスイッチオーバーシーケンスを開始する。

     @param cid 切り替え先のコール ID
     @param params 新しいシグナリングパラメーター
     **/
    protected void switchOver(String cid, AiaccLibSignalingPrm params) {
        // Switching is not a state that handleError retries, so any fault during the switch goes
        // straight to super.handleError.
        setState(CallState.Switching);
        cancelTalkTimer();
        // The callback is registered for LEAVE_USER_REP, so the rejoin starts only after the old
        // room has been left.
        leaveWithCallback(1,
        (result) -> {
            // The parameter cid shadows the field. this.cid is the session's own id and is used
            // again in the transfer reply below.
            Logger.logInfo(TAG, "Starting switchover sequence from " + this.cid + " to " + cid);
            // この通話のシグナリング情報を切り替える
            signalingParams = params;
            remoteNumber = params.getDsp();
            talkTimeout = signalingParams.getnTTime();
            // 受信・送信の参加完了後にスイッチの完了を報告する
            postHooks.register(2, (prm) -> {
                // The first event 2 is the receive join finishing. The hook returns Continue, so
                // onMediaResult then starts receive by autostart, and this hook starts the send
                // join.
                Logger.logInfo(TAG, "Ended receiving switch,  continue with sending join");
                postHooks.register(2, (sprm) -> {
                    // The second event 2 is the send join finishing. Continue lets autostart call
                    // startSend after the state has become Duplex.
                    Logger.logInfo(TAG, "Ended sending switch, report completion");
                    AiaccLibSignalingPrm rep = new AiaccLibSignalingPrm();
                    rep.setnRsltCd(AiaccLibReplyCode.REP_OK);
                    short rc = module.wrap_transfer_sw_rep(this.cid, rep);
                    if(rc != 0) {
                        handleError(new CallFault(AiaccLibMsgID.TRANSFER_SW_REP, rc));
                        // If the transfer reply cannot be sent, Consume blocks startSend, and the
                        // session stays in Switching until handleError acts.
                        return StageResult.Consume;
                    }
                    setState(CallState.Duplex);
                    return StageResult.Continue;
                });
                joinAsSender();
                return StageResult.Continue;
            });
            joinAsReceiver();
            return StageResult.Consume;
        });
    }

    /**
     該当のルームを退室する。
     **/
    protected void leaveSession() {
        // Without a handler, the leave reply reaches onUnhandledRelay, whose LEAVE_USER_REP case
        // moves the call to Ended.
        leaveWithCallback(null, null);
    }

    /**
     ルームを退室する。

     @param relCode 指定されていれば解放セッション種別として設定する
     @param handler 指定されていれば退室応答時に呼び出す
     **/
    protected void leaveWithCallback(Integer relCode, Stage<AiaccLibRelayPrm> handler) {
        Logger.logInfo(TAG, "Leaving " + cid);
        AiaccLibRelayPrm prm = new AiaccLibRelayPrm();

        if(relCode != null) {
            prm.setnRelSess(relCode);
        }

        if(handler != null) {
            // The handler is registered before the request is sent, so the reply cannot arrive
            // before its handler exists.
            addRelayHandler(AiaccLibMsgID.LEAVE_USER_REP, handler);
        }

        // Media is stopped before the request goes out. The RTP check thread therefore does not
        // watch a room that the session is leaving.
        stopMedia();
        short result = module.wrap_leave_user_req(cid, prm);
        if(result != 0) {
            handleError(new CallFault(AiaccLibMsgID.LEAVE_USER_REQ, result));
        } else {
            responseWaiter.scheduleDefault(AiaccLibMsgID.LEAVE_USER_REP);
        }
    }

    /** 通話で再生しているメディアを停止する。 */
    public void stopMedia() {
        // Clearing the flag first lets the check thread leave at its next loop test, instead of
        // reporting the media stopped here as an inactive stream.
        stopRtcpCheck();

        if(CallDispatcher.getInstance().isSuppressed()) {
            Logger.logTrace(TAG, "Not stopping media because in unit-testing");
        } else {
            // activeCallIdがこのコールと一致した場合のみ停止する
            if(cid.equals(VideoModule.getInstance().getActiveCallId())) {
                // Only the call that owns VideoModule stops it and gives up ownership. The media
                // of another call is left running.
                VideoModule.getInstance().videoModuleStop(true);
                VideoModule.getInstance().setActiveCallId(null);
            } else {
                Logger.logInfo(TAG,"Not our CID is in videomodule, not stopping");
            }
        }
        // This runs on every stopMedia, so one call can report onSessionStopped more than once.
        // Example: leaveSession stops media, and then the LEAVE_USER_REP reply sets Ended, whose
        // setState calls stopMedia again.
        activeDirections.clear();
        if(mediaListener != null && mediaListener.get() != null) {
            mediaListener.get().onSessionStopped(this);
        }
    }

    /** エラーを処理する。回復可能な状態で試行回数が残っていれば再参加を試みる。 */
    @Override
    protected void handleError(CallFault error) {
        // The state is read when the fault arrives, so a fault that comes during Switching or
        // Reconnecting is never retried here.
        CallState state = getState();

        // Might this be recoverable?
        boolean recoverable = state == CallState.Preparing
                || state == CallState.Responding
                || state == CallState.Simplex;
        if(recoverable && recoveryAttempts > 0) {
            // An attempt is spent before any strategy is matched. A fault that has no strategy
            // still uses one attempt and then reaches super. Example: with 2 attempts, the third
            // recoverable fault goes straight to super.
            recoveryAttempts--; // Attempt retrying the media engine

            // A null error still spends an attempt and is then passed to super.handleError as
            // null.
            if(error != null) {
                // Category 50 is the timeout category. Its code is the reply or timer id that the
                // response waiter was waiting for.
                if(error.getCategory() == 50) { // timeout
                    switch (error.getCode()) {
                        case AiaccLibMsgID.ADD_RCV_USER_REP:
                            Logger.logTrace(TAG + "Recovery", "Add rcv user timeout, try join receiving again");
                            joinAsReceiver();
                            return;
                        case AiaccLibMsgID.UPDATE_RCV_USER_REP:
                            Logger.logTrace(TAG + "Recovery", "Update rcv user timeout, try leave and join receiving again");
                            // A late update reply means the room entry already exists. The session
                            // leaves first and rejoins only after the leave reply comes back.
                            leaveWithCallback(null, (leaveRes) -> {
                                joinAsReceiver();
                                return StageResult.Consume;
                            });
                            return;
                        case AiaccLibMsgID.ADD_SND_USER_REP:
                            Logger.logTrace(TAG + "Recovery", "Add snd user timeout, try again");
                            joinAsSender();
                            return;
                        // ICE and DTLS timeouts restart from the join for the current state:
                        // receive in Preparing, send in Responding. In any other state the call
                        // fails through super.
                        case 90002:
                        case 90003:
                        case 91002:
                        case 91003:
                            Logger.logTrace(TAG + "Recovery", "Media timeout, retry whole sequence");
                            // In Simplex, and in any other state, this inner switch ends without a
                            // retry, and the outer break passes the fault to super.
                            switch (state) {
                                case Preparing:
                                    joinAsReceiver();
                                    return;
                                case Responding:
                                    joinAsSender();
                                    return;
                                default:
                                    break;
                            }
                            break;
                        default:
                            Logger.logInfo(TAG + "Recovery", "No recovery strategy for " + error.getCode() + " timeout in " + state + ", fallthrough");
                            break;
                    }
                } else if(error.getCode() == 90004) {
                    // Faults with code 90004 come from the channel paths: a failed channel init,
                    // media event 0, or a failed DTLS start. They restart the join that belongs to
                    // the current state.
                    Logger.logTrace(TAG + "Recovery", "Media error " + error.getCategory() + ", retry whole sequence");
                    switch (state) {
                        case Preparing:
                            joinAsReceiver();
                            return;
                        case Responding:
                            joinAsSender();
                            return;
                        default:
                            break;
                    }
                }
            }
        } else {
            Logger.logInfo(TAG + "Recovery", "Error recovery: not supported for "
                    + state + " or out of recovery attempts (" + recoveryAttempts + ")");
        }

        // Reached whenever no retry returned early: the attempts are used up, the state is not
        // retried, the error is null, or no strategy matched.
        super.handleError(error);
    }

    /** RTP受信間隔を監視するスレッドを開始し、受信が途絶えた場合は切断処理を行う。 */
    private void startRtcpCheck() {
        VideoModule videoModule = VideoModule.getInstance();
        videoModule.mUdpUnit.updateLastRecvTime();

        // Example: in Duplex, startReceive starts the thread, and the later startSend finds the
        // flag set and only logs. A session has one check thread at a time.
        synchronized (lock) {
            if(!rtcpCheckRunning) {
                rtcpCheckRunning = true;
                // The generation is captured when the thread is created. A thread from an earlier
                // start sees a different number and leaves its loop.
                final int generation = ++rtcpCheckGeneration;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        VideoModule videoModule = VideoModule.getInstance();

                        // The receive time is reset again on the new thread, so the first check
                        // measures from the moment the thread starts.
                        videoModule.mUdpUnit.updateLastRecvTime();
                        videoModule.rtpRecvCheckStart();

                        // The loop polls once per second. stopRtcpCheck, or a newer start, ends it
                        // at the next check, so the thread can outlive stopMedia by about a second.
                        while(rtcpCheckRunning && generation == rtcpCheckGeneration) {
                            // VideoModule reports NOTACTIVE once RTP reception has stopped, and
                            // this check is repeated about once a second.
                            if(isRtpInactive()) {
                                Logger.logDebug(TAG, "startRtcpCheck() RTP受信間隔の判定に引っかかったので切断する");
                                // handleRtcpTimeout runs on this check thread, not on the thread
                                // that started media. The reconnect or failure handling it starts
                                // therefore runs here too.
                                handleRtcpTimeout();
                                // Clearing the flag on this path lets a later startRtcpCheck
                                // start a new thread. A thread already started meanwhile keeps it.
                                synchronized (lock) {
                                    if(generation == rtcpCheckGeneration) {
                                        rtcpCheckRunning = false;
                                    }
                                }
                                break;
                            }

                            // Roughly one second passes between checks, so a stopped stream is
                            // noticed at most about one poll after VideoModule reports it.
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                // An interrupt does not end the thread. The exception is logged
                                // and reported, and the loop keeps polling.
                                e.printStackTrace();
                                SettingsSync.reportError(e);
                            }
                        }

                        Logger.logVerbose(TAG, "startRtcpCheck() RTP受信間隔チェックスレッドの終了");
                    }
                });

                thread.start();
            } else {
                Logger.logDebug(TAG, "startRtcpCheck() 2回目スレッド開始を禁止");
            }
        }
    }

    protected boolean isRtpInactive() {
        VideoModule videoModule = VideoModule.getInstance();
        // Protected, so a subclass can change how inactivity is detected. The base check reads
        // only VideoModule's RTP check status.
        return(videoModule.getRtpCheckStatus() == VideoModule.EnumVideoModuleStatus.NOTACTIVE );
    }

    private void stopRtcpCheck() {
        synchronized (lock) {
            // Only the flag is cleared here. The thread notices it at its next loop test, and no
            // code waits for the thread to end.
            rtcpCheckRunning = false;
        }
    }

    /** RTP受信が途絶えた場合に、可能であれば再接続し、そうでなければ通話を失敗として終了する。 */
    protected void handleRtcpTimeout() {
        Logger.logDebug(TAG + "Recovery", "Media timeout on " + cid);
        // The listener is read once, so both paths below notify the same listener even if the weak
        // reference is cleared in between.
        MediaCallListener listener = mediaListener != null ? mediaListener.get() : null;
        CallState state = getState();
        // Reconnect requires the Reconnectable marker, a remaining recovery attempt, a state that
        // is neither active nor final, and CallDispatcher.isNetworkUp(). Otherwise the call fails with
        // 10006/51 and onSessionFailed is called.
        if(this instanceof Reconnectable && recoveryAttempts > 0 && !state.isActive() && !state.isFinal() && CallDispatcher.getInstance().isNetworkUp()) {
            // On this path media is not stopped directly. reconnect does that through
            // leaveWithCallback, after setting the state to Reconnecting.
            stopRtcpCheck();
            recoveryAttempts--;
            Logger.logTrace(TAG + "Recovery", "Attempt reconnecting " + cid);
            activeDirections.clear();
            if(listener != null) {
                listener.onSessionStopped(this);
            }
            // reconnect checks the state again and returns without acting if the state is final or
            // active.
            reconnect();
        } else {
            // The failure path stops media before it raises the fault, so onSessionStopped is
            // reported before onSessionFailed.
            stopMedia();
            handleError(new CallFault(10006, 51));
            if(listener != null) {
                listener.onSessionFailed(this);
            }
        }
    }

    /** 受信チャネルのメディア受信を開始する。 */
    protected void startReceive() {
        if(receiveChannel == null) {
            Logger.logDebug(TAG, "Tried to recvStart() while receive channel is null!");
            return;
        }

        // In suppressed mode no media starts and no direction is recorded, but the listener below
        // is still notified. A listener set later would therefore not get this event replayed.
        if(CallDispatcher.getInstance().isSuppressed()) {
            Logger.logTrace(TAG, "Not starting media because in unit-testing");
        } else {
            // Ownership is claimed only when no call holds it. The receive start below runs in
            // either case.
            if(VideoModule.getInstance().getActiveCallId() == null) {
                VideoModule.getInstance().setActiveCallId(cid);
            }
            // The SRTP keys come from event 2. The payload types, SSRCs, FEC type and codec come
            // from the ADD_RCV_USER_REP reply, and only the first slot of each array is used.
            VideoModule.getInstance().videoModuleRecvStart(
                    receiveChannel.remoteIpPortPrm.getkSrtpKey().getsSrtpServerKey(),
                    receiveChannel.remoteIpPortPrm.getkSrtpKey().getsSrtpClientKey(),
                    receiveChannel.mediaPrm.getAnSoundPayloadType()[0],
                    receiveChannel.mediaPrm.getAnVideoPayloadType()[0],
                    receiveChannel.mediaPrm.getnFecPayloadType(),
                    receiveChannel.mediaPrm.getnSoundSsrc(),
                    receiveChannel.mediaPrm.getnVideoSsrc(),
                    false,
                    receiveChannel.remoteIpPortPrm.getSockfd(),
                    receiveChannel.remoteIpPortPrm.getSockfd6(),
                    true,
                    receiveChannel.mediaPrm.getAnSoundCodec()[0]
            );
            // Video starts only when the receive offer included a codec other than VIDEO_NONE.
            if(isVideoEnabled()) {
                VideoModule.getInstance().videoModuleVideoStart();
            }
            // The check thread starts only after the receive start, so RTP inactivity is measured
            // against a running stream.
            startRtcpCheck();
            activeDirections.add(MediaDirection.Receiving);
        }
        if(mediaListener != null && mediaListener.get() != null) {
            mediaListener.get().onReceiveStarted(this);
        }
    }

    /** 送信チャネルのメディア送信を開始する。 */
    protected void startSend() {
        // This null guard is what stops a send start after the call has ended, because setState
        // nulls the channel.
        if(sendChannel == null) {
            Logger.logDebug(TAG, "Tried to sendStart() while send channel is null!");
            return;
        }

        if(CallDispatcher.getInstance().isSuppressed()) {
            Logger.logTrace(TAG, "Not starting media because in unit-testing");
        } else {
            // Send starts only if no call owns VideoModule or this call already does. Otherwise
            // nothing starts and no direction is added, but onSendStarted is still called below.
            Logger.logInfo(TAG, "SEND START WITH"
                    + " SSRC " + sendChannel.mediaPrm.getnSoundSsrc()
                    + " TO SOCKFD " + sendChannel.remoteIpPortPrm.getSockfd() + "/" + sendChannel.remoteIpPortPrm.getSockfd6());
            // 他の通話がメディアを使用していない場合のみ送信を開始する
            if(VideoModule.getInstance().getActiveCallId() == null
                    || cid.equals(VideoModule.getInstance().getActiveCallId())) {
                VideoModule.getInstance().setActiveCallId(cid);
                // The send side passes only the server key, while receive uses both keys.
                VideoModule.getInstance().videoModuleSendStart(
                        sendChannel.remoteIpPortPrm.getkSrtpKey().getsSrtpServerKey(),
                        sendChannel.mediaPrm.getnSoundSsrc(),
                        sendChannel.remoteIpPortPrm.getSockfd(),
                        sendChannel.remoteIpPortPrm.getSockfd6(),
                        sendChannel.mediaPrm.getAnSoundCodec()[0]
                );
                // The microphone feed starts after the send stream is open.
                VideoModule.getInstance().micDataSendStart();
                activeDirections.add(MediaDirection.Sending);
                startRtcpCheck();
            }
        }
        if(mediaListener != null && mediaListener.get() != null) {
            mediaListener.get().onSendStarted(this);
        }
    }

    /** この通話のメディア状態を通知するリスナーを設定する。 */
    public void setListener(MediaCallListener listener) {
        // Each call replaces the previous listener. Passing null stores a reference to null, so
        // nothing is notified later.
        mediaListener = new WeakReference<>(listener);

        if(listener != null) {
            // Report any already-started channels
            if(activeDirections.contains(MediaDirection.Receiving)) {
                listener.onReceiveStarted(this);
            }

            if(activeDirections.contains(MediaDirection.Sending)) {
                listener.onSendStarted(this);
            }
        }
    }

    /** メディアライブラリのモジュールを設定する。 */
    public void setMediaLib(IAiaMedlibModule lib) {
        mediaLib = lib;
    }

    /**
     現在の状態（単方向・双方向）に合わせて通話を再接続する。
     **/
    protected void reconnect() {
        // Only a non-final, non-active state is rebuilt. Reconnecting is set before the leave, so
        // a second reconnect request is rejected if the state counts as active.
        CallState state = getState();
        if(state.isFinal() || state.isActive()) {
            Logger.logDebug(TAG, "Cannot reconnect " + cid + " due to final/busy status " + state.name());
            return;
        }

        Logger.logInfo(TAG, "Reconnecting " + cid);
        setState(CallState.Reconnecting);

        // 退室完了後、元の状態に合わせて再参加する
        leaveWithCallback(null, (result) -> {
            // 退室が失敗した場合はエラーとする
            if(result.getnRsltCd() != AiaccLibRelayReturnCode.RELAY_OK) {
                // Reconnecting is not a state that handleError retries, so a failed leave goes
                // straight to super.handleError.
                handleError(new CallFault(AiaccLibMsgID.LEAVE_USER_REP, result.getnRsltCd()));
                return StageResult.Consume;
            }

            // The state was captured before Reconnecting was set, so this tests the state the call
            // had before. A call in any state other than Simplex or Duplex only leaves and does
            // not rejoin.
            if(state == CallState.Simplex) {
                // 再度受信から始まるようにする
                Logger.logInfo(TAG, "Reconnecting as simplex");
                // Every hook in this chain returns Consume, so autostart never runs. startReceive
                // is called explicitly instead, and startSend is never called, which keeps the
                // call one-way.
                postHooks.register(2, (prm) -> {
                    Logger.logInfo(TAG, "Reconnect recv MediaPostHook");
                    // 着信コールは送信側の参加をスキップ
                    if(!(this instanceof IncomingCall)) {
                        // A call that is not incoming also rejoins as the sender. Simplex is
                        // restored and receive starts only after the send join's event 2.
                        postHooks.register(2, (sprm) -> {
                            Logger.logInfo(TAG, "Reconnect send MediaPostHook");
                            setState(CallState.Simplex);
                            startReceive();
                            return StageResult.Consume;
                        });
                        joinAsSender();
                    } else {
                        // An incoming call skips the send join and restores Simplex at once on the
                        // receive join's event 2.
                        Logger.logInfo(TAG, "Reconnect send: omitted");
                        setState(CallState.Simplex);
                        startReceive();
                    }
                    return StageResult.Consume;
                });
                joinAsReceiver();
            } else if(state == CallState.Duplex) {
                Logger.logInfo(TAG, "Reconnecting as duplex");
                // 送信側から再参加する
                postHooks.register(2, (prm) -> {
                    // The duplex rebuild joins the sending side first. Once its keys arrive, send
                    // starts and the session asks to switch the receive side.
                    Logger.logInfo(TAG, "Reconnect duplex send MediaPostHook");
                    startSend();
                    // 受信切替応答を受けてから受信側に再参加する
                    addSignalingHandler(AiaccLibMsgID.STA_SWITCH_RCV_REP, (rprm) -> {
                        // The receive side is rejoined only after the switch reply. Duplex is set
                        // after that join's event 2, together with startReceive.
                        Logger.logInfo(TAG, "Reconnect duplex STA_SWITCH_RCV_REP");
                        postHooks.register(2, (bprm) -> {
                            Logger.logInfo(TAG, "Reconnect duplex recv MediaPostHook");
                            startReceive();
                            setState(CallState.Duplex);
                            return StageResult.Consume;
                        });
                        joinAsReceiver();
                        return StageResult.Consume;
                    });

                    // 受信切替を要求する
                    AiaccLibSignalingPrm sndPrm = new AiaccLibSignalingPrm();
                    // The reply handler is registered above before this request is sent, so a fast
                    // reply is not missed.
                    short res = module.wrap_sta_switch_rcv_req(cid, sndPrm);
                    if(res != 0) {
                        handleError(new CallFault(AiaccLibMsgID.STA_SWITCH_RCV_REQ, res));
                    } else {
                        // The switch reply gets a fixed 39000 ms (39 s) wait instead of the
                        // default timeout.
                        responseWaiter.scheduleAfter(AiaccLibMsgID.STA_SWITCH_RCV_REP, 39000L);
                    }
                    return StageResult.Consume;
                });

                // This send join starts the duplex chain. Its event 2 runs the hook registered
                // above.
                joinAsSender();
            }
            return StageResult.Consume;
        });
    }

    /** 初期処理で処理されなかったリレー応答を受信した場合に呼び出される。 */
    @Override
    protected void onUnhandledRelay(Integer relayCode, AiaccLibRelayPrm params) {
        // Don't handle responses on a session that's finishing/finished
        if(getState().isFinal()) {
            Logger.logTrace(TAG, cid + " got message while in final state, ignoring...");
            return;
        }

        // Process error/success codes (Separated to forward other codes to super)
        if(params.getnRsltCd() == AiaccLibRelayReturnCode.RELAY_OK || params.getnRsltCd() == 0) {
            // Both RELAY_OK and 0 count as success. Any other result code becomes a fault that
            // carries the relay code.
            switch (relayCode) {
                case AiaccLibMsgID.ADD_RCV_USER_REP: {
                    // User added to receiving room success, acquire settings
                    // Extract the media settings for this channel
                    AiaccLibMediaPrm respPrm = params.getkMediaConn();
                    // The offered media settings are copied into the receive channel. startReceive
                    // later reads the payload types, SSRCs and codec from them.
                    receiveChannel.mediaPrm = new AiaccLibMediaPrm(respPrm);
                    respPrm.log(TAG);

                    // Report own media settings with the update request
                    AiaccLibRelayPrm rep = new AiaccLibRelayPrm(params);
                    // The update request starts as a copy of the reply. Its ids and HRC fields are
                    // reset to those of a new AiaccLibRelayPrm, and it names this session as the
                    // corresponding client.
                    AiaccLibRelayPrm defaults = new AiaccLibRelayPrm();
                    rep.setkCliId(defaults.getkCliId());
                    rep.setkCorCliId(signalingParams.getkCliId());
                    rep.setkSndHRC(defaults.getkSndHRC());
                    rep.setkReplyHRC(defaults.getkReplyHRC());
                    rep.setkMediaConn_nFecPayloadType(AiaccLibFecPayloadType.FEC_PAYLOAD);
                    rep.setkMediaConn_kFP("sha-256 " + receiveChannel.dtlsInfo.getsFingerprint());
                    rep.setkMediaConn_kUfrag(receiveChannel.dtlsInfo.getsUserFragment());
                    rep.setkMediaConn_kPwd(receiveChannel.dtlsInfo.getsPassword());
                    // Example: the offered video codecs {VIDEO_NONE, X}, where X is any other
                    // codec, set videoEnabled to true at X. {VIDEO_NONE, VIDEO_NONE} leaves it
                    // unchanged.
                    int[] videoCodecs = params.getkMediaConn().getAnVideoCodec();
                    for (int vidCodec : videoCodecs) {
                        if (vidCodec != AiaccLibVideoCodecTypeCode.VIDEO_NONE) {
                            videoEnabled = true;
                            break;
                        }
                    }

                    short result = module.wrap_update_rcv_user_req(cid, rep);
                    if (result != 0) {
                        handleError(new CallFault(AiaccLibMsgID.UPDATE_RCV_USER_REQ, result));
                    } else {
                        responseWaiter.scheduleDefault(AiaccLibMsgID.UPDATE_RCV_USER_REP);
                    }
                    break;
                }

                case AiaccLibMsgID.ADD_SND_USER_REP: // Send room register response
                {
                    // Overwrite send channel media settings with the response, keeping the generated SSRC
                    int lastSsrc = sendChannel.mediaPrm.getnSoundSsrc();
                    // The reply replaces the channel's media settings. Without saving it first,
                    // the SSRC generated in joinAsSender would be lost.
                    sendChannel.mediaPrm = new AiaccLibMediaPrm(params.getkMediaConn());
                    sendChannel.mediaPrm.setnSoundSsrc(lastSsrc);
                    // The fingerprint stored for this channel becomes the kFP from the reply.
                    sendChannel.dtlsInfo.setsFingerprint(sendChannel.mediaPrm.getkFP());

                    // If ICE fails to start, a 90002 fault is raised. Otherwise the 91002 timer
                    // waits for media event 1.
                    short result = sendChannel.startIce();
                    if (result != 0) {
                        handleError(new CallFault(90002, result));
                    } else {
                        responseWaiter.scheduleDefault(91002);
                    }
                    break;
                }

                // A disconnect or leave reply ends the call. setState then releases both channels
                // and stops the media.
                case AiaccLibMsgID.DISCNCT_REP:
                case AiaccLibMsgID.LEAVE_USER_REP: // Leave success response
                    setState(CallState.Ended);
                    break;

                case AiaccLibMsgID.UPDATE_RCV_USER_REP: // Receiving room registration success
                {
                    // This assumes the receive channel still exists. The update request is sent
                    // only after joinAsReceiver has set it.
                    MediaChannel channel = receiveChannel;
                    channel.dtlsInfo.setsFingerprint(channel.mediaPrm.getkFP());

                    short result = channel.startIce();
                    if (result != 0) {
                        handleError(new CallFault(90002, result));
                    } else {
                        responseWaiter.scheduleDefault(91002);
                    }
                    break;
                }

                default:
                    // Other successful replies are passed to the superclass.
                    super.onUnhandledRelay(relayCode, params);
                    break;
            }
        } else {
            handleError(new CallFault(relayCode, params.getnRsltCd()));
        }
    }

    /** 通話を開始し、受信ユーザーとして参加する。 */
    @Override
    public void begin() {
        super.begin();
        // A started call joins the receiving side first. startResponding joins as the sender
        // instead.
        joinAsReceiver(); // Join as receiving user first
    }

    /**
     初期処理で処理されなかったシグナリング通知を受信した場合に呼び出される。

     @param signalCode  シグナリング種別
     * @param params   シグナリングパラメーター
     **/
    @Override
    protected void onUnhandledSignal(Integer signalCode, AiaccLibSignalingPrm params) {
        switch(signalCode) {
            case AiaccLibMsgID.DISCNCT_REQ: // Disconnect request from the remote side
                // Respond to the server and leave the room.
                Logger.logTrace(TAG, cid + " was requested to disconnect by the remote side");
                // The server gets an OK before the room is left. The leave reply later moves the
                // call to Ended.
                AiaccLibSignalingPrm rep = new AiaccLibSignalingPrm();
                rep.setnRsltCd(AiaccLibReplyCode.REP_OK);
                module.wrap_disconnect_rep(cid, rep);
                leaveSession();
                break;

            // The state becomes Ended before the superclass sees the signal, so the channels and
            // media are already released when super runs.
            case AiaccLibMsgID.DISCNCT_REP:
                setState(CallState.Ended);
                super.onUnhandledSignal(signalCode, params);
                break;

            default:
                super.onUnhandledSignal(signalCode, params);
                break;
        }
    }

    /** メディア伝送の方向を表す値。 */
    public enum MediaDirection {
        /**
         * These values are stored in activeDirections once the matching start succeeds.
         */
        Receiving,
        Sending
    }
}
