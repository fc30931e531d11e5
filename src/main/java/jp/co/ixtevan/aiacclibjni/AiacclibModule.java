/*
 * Bridges the app and two native libraries, which are loaded when the class is first used.
 * Outgoing requests unpack a parameter object's getters into native calls and return the native
 * short result unchanged. Native code calls back into the msg_callback_* methods, which pass
 * results to manager singletons or, for relay, signaling and unlock, to a CallDispatcher. The
 * single instance is created lazily. Its constructor starts three HandlerThreads whose handlers
 * turn Message bundles into the same dispatcher calls. init_library configures the native side in
 * a fixed order: init, then connection parameters and topic hierarchies, then set_callback.
 */
package jp.co.ixtevan.aiacclibjni;

import android.os.Handler;
import android.os.HandlerThread;

import app.call.CallDispatcher;
import app.prefs.AppPrefs;

import jp.co.ixtevan.aiacclibdef.AiaccLibAddBookInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibAplStatusPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.aiacclibdef.AiaccLibEndpointPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibHierarchyPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibMqttPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibPwCertPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecListPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecSettingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRegiInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRelayPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRoomSPListGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSPRegisterPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTermNamePrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTgSpGrInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTgSpGrInfoNfyPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;
import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.util.SoundResources;
import jp.co.ixtevan.util.Logger;

/**
 * Process-wide singleton behind IAiacclibModule. Every native method and callback here runs
 * against this one instance, so any state the native side keeps is shared across the app.
 */
public class AiacclibModule implements IAiacclibModule {
    private final static String TAG = "AiacclibModule";

    static {
        // Runs once, the first time the class is used, so both libraries are loaded before any
        // native method below can be invoked. If either load fails, UnsatisfiedLinkError is thrown
        // and the class cannot be initialized.
        System.loadLibrary("aiacc");
        System.loadLibrary("aiaccjni");
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AiacclibModule ourInstance = null;

    /**
     * One HandlerThread per message family: relay, signaling and unlock. Each family gets its own
     * looper, so a slow handler in one family does not hold up the other two.
     */
    private final HandlerThread rlyExecutor;
    private final HandlerThread sigExecutor;
    private final HandlerThread unlockExecutor;

    /**
     * Each handler is bound to the looper of its matching HandlerThread. Each reads the keys
     * "MID", "CID" and one family-specific parcelable key from the message data.
     */
    private Handler signalingHandler;
    private Handler relayHandler;
    private Handler unlockHandler;

    /**
     * Optional dispatcher override set through setDispatcher. While it is null, every dispatch
     * goes to CallDispatcher.getInstance().
     */
    private CallDispatcher dispatcher;

    private AiacclibModule() {
        rlyExecutor = new HandlerThread("AIACCLibModuleRelayHandlerThread");
        sigExecutor = new HandlerThread("AIACCLibModuleSignalingHandlerThread");
        unlockExecutor = new HandlerThread("AIACCLibModuleUnlockHandlerThread");

        // The threads must be started before the handlers are built. HandlerThread.getLooper
        // returns null for a thread that was never started, and Handler rejects a null looper.
        rlyExecutor.start();
        sigExecutor.start();
        unlockExecutor.start();

        signalingHandler = null;
        relayHandler = null;
        unlockHandler = null;
        dispatcher = null;

        // Handles relay messages on the relay thread. Message.getData creates an empty Bundle when
        // none is attached, so a message with no data gives msgId 0 and null for the call id and
        // the "RELPRM" parameter. Returning true marks the message as handled.
        relayHandler = new Handler(rlyExecutor.getLooper(), msg -> {
            Logger.logVerbose(TAG, "rlyHandler called msgId = " + msg.getData().getInt("MID"));
            getCurrentDispatcher().onRelay(msg.getData().getInt("MID"), msg.getData().getString("CID"),
                    msg.getData().getParcelable("RELPRM"));
            return true;
        });
        // Same shape as the relay handler, but runs on the signaling thread and reads the
        // parameter from "SIGPRM" before calling onSignal.
        signalingHandler = new Handler(sigExecutor.getLooper(), msg -> {
            Logger.logVerbose(TAG, "sigHandler called msgId = " + msg.getData().getInt("MID"));
            getCurrentDispatcher().onSignal(msg.getData().getInt("MID"), msg.getData().getString("CID"),
                    msg.getData().getParcelable("SIGPRM"));
            return true;
        });
        // Same shape again, on the unlock thread, with the parameter read from "ULKPRM" and passed
        // to onUnlock.
        unlockHandler = new Handler(unlockExecutor.getLooper(), msg -> {
            Logger.logVerbose(TAG, "unlockHandler called msgId = " + msg.getData().getInt("MID"));
            getCurrentDispatcher().onUnlock(msg.getData().getInt("MID"), msg.getData().getString("CID"),
                    msg.getData().getParcelable("ULKPRM"));
            return true;
        });
    }

    /**
     * Reads the field once into a local variable. A setDispatcher(null) from another thread
     * between the null check and the return therefore cannot make this method return null. A
     * non-null override takes priority over the global CallDispatcher.
     */
    private CallDispatcher getCurrentDispatcher() {
        CallDispatcher current = this.dispatcher;
        return (current == null) ? CallDispatcher.getInstance() : current;
    }

    /**
     * Returns the same instance on every call. The first call also triggers the static library
     * load and starts the three handler threads.
     */
    public static AiacclibModule getInstance() {
        if (ourInstance == null) {
            ourInstance = new AiacclibModule();
        }
        return ourInstance;
    }

    /**
     * Runs the native setup in order. init comes first, then root CA, system type and registration
     * code. Next come the MQTT parameters read from AppPrefs, the source hierarchies, and the
     * destination hierarchy. set_callback follows all configuration, and defaults are applied
     * last. Any preference that is missing reaches native code as an empty string, because every
     * getValue here defaults to "".
     */
    @Override
    public void init_library() {
        Logger.logVerbose(TAG, "init_library() ------------------------------------------------- start");

        // Each getValue result is cast to String, so a preference stored under one of these keys
        // with another type would throw ClassCastException here.
        AppPrefs prefs = AppPrefs.getInstance();
        init();
        set_rootCA_prm(SoundResources.ServerUrls.getRootCa());
        set_sysType_prm(AiaccLibDef.AiaccLibSystemTypeCode.SYSTEM_GIP);
        set_regcode_prm((String) prefs.getValue("reg_code", ""));
        // The same client id is used for the MQTT parameters and for every hierarchy call below.
        String cliid = (String) prefs.getValue("client_id", "");
        AiaccLibMqttPrm mqttPrm = new AiaccLibMqttPrm();
        mqttPrm.setkServerUrl((String) prefs.getValue("server_url", ""));
        mqttPrm.setkClientCert((String) prefs.getValue("client_certificate", ""));
        mqttPrm.setkPrivateKey((String) prefs.getValue("secret_key", ""));
        mqttPrm.setkPropId((String) prefs.getValue("prop_id", ""));
        mqttPrm.setkClientID(cliid);
        wrap_set_mqtt_prm(mqttPrm);

        // Source hierarchies are registered in order: the room topic, then the client topic, then
        // each group topic from ClientGrpTopicManager in its slash-separated form. An empty group
        // list adds no calls beyond the first two.
        set_src_hierarchy(cliid, (String) prefs.getValue("room_topic", ""));
        set_src_hierarchy(cliid, (String) prefs.getValue("client_topic", ""));
        for (AiaccLibHierarchyPrm hierarchyPrm : ClientGrpTopicManager.getInstance().getValue()) {
            set_src_hierarchy(cliid, hierarchyPrm.getAkHierarchyWithSlash());
        }

        // Only one destination hierarchy is set: the gateway group topic.
        set_dst_hierarchy(cliid, (String) prefs.getValue("gwgroup_topic", ""));

        // コールバック
        set_callback();

        // Resets preferences to their defaults only after all native configuration above has read
        // the values it needs.
        AppPrefs.getInstance().initDefaults();

        Logger.logVerbose(TAG, "init_library() ------------------------------------------------- end");
    }

    /**
     * Completes a token update. On result 200, a non-empty pending "send_token" is copied into
     * "token". "send_token" is then cleared whatever the result. Example: result 200 with
     * send_token "abc" leaves token "abc" and send_token "". Result 500 leaves token unchanged but
     * still clears send_token, so that pending value is dropped.
     */
    public void msg_callback_add_endpoint_rcv(int MsgId, String CallId, AiaccLibEndpointPrm aiaccLibEndpointPrm) {
        Logger.logVerbose(TAG, "msg_callback_add_endpoint_rcv() called msgId = "+ MsgId + ", callID = " + CallId + ", rsltCd = " + aiaccLibEndpointPrm.getnRsltCd());
        if (200 == aiaccLibEndpointPrm.getnRsltCd()) {
            // Compares from the "" side because getValue returns an Object. A null value would not
            // throw here.
            if (!"".equals(AppPrefs.getInstance().getValue("send_token", ""))) {
                AppPrefs.getInstance().setValue2("token", AppPrefs.getInstance().getValue("send_token", ""));
                Logger.logVerbose(TAG, "msg_callback_add_endpoint_rcv() TOKEN updated");
            }
        }
        AppPrefs.getInstance().setValue2("send_token", "");
    }
    /**
     * The status is stored in AplStatusManager before apl_status_rcv is invoked with the same
     * object.
     */
    public void msg_callback_apl_status_rcv(AiaccLibAplStatusPrm AplStatusPrm) {
        Logger.logVerbose(TAG, "msg_callback_apl_status_rcv() called rsltCd = " + AplStatusPrm.getnRsltCd());
        AplStatusManager.getInstance().setAplStatus(AplStatusPrm);
        AplStatusManager.getInstance().apl_status_rcv(AplStatusPrm);
    }
    /**
     * Only logs the parameter; no other state changes.
     */
    public void msg_callback_cert_password(AiaccLibPwCertPrm PwCertPrm) {
        Logger.logVerbose(TAG, "msg_callback_cert_password() called");
        PwCertPrm.log("msg_callback_cert_password");
    }
    /**
     * Passes the term name change result to DeviceManager.
     */
    public void msg_callback_change_term_name(AiaccLibTermNamePrm TermNamePrm) {
        Logger.logVerbose(TAG, "msg_callback_change_term_name() called rsltCd = " + TermNamePrm.getusRsltCd());
        DeviceManager.getInstance().rcvChangeTermName(TermNamePrm);
    }
    /**
     * This callback and the recording-list callback below both pass their results to InfoManager.
     */
    public void msg_callback_ctrl_autorec_setting_rcv(AiaccLibRecSettingPrm RecSettingPrm) {
        Logger.logVerbose(TAG, "msg_callback_ctrl_autorec_setting_rcv() called rsltCd = " + RecSettingPrm.getnRsltCd());
        InfoManager.getInstance().autorec_setting_rcv(RecSettingPrm);
    }
    public void msg_callback_ctrl_rec_dt_rcv(AiaccLibRecListPrm RecListPrm) {
        Logger.logVerbose(TAG, "msg_callback_ctrl_rec_dt_rcv() called rsltCd = " + RecListPrm.getnRsltCd());
        InfoManager.getInstance().recList_rcv(RecListPrm);
    }
    /**
     * Stores the received address book in AddressbookManager.
     */
    public void msg_callback_get_addbook_info_rcv(AiaccLibAddBookInfoGetPrm AddBookInfoGetPrm) {
        Logger.logVerbose(TAG, "msg_callback_get_tgspgr_info_rcv() called rsltCd = " + AddBookInfoGetPrm.getnRsltCd());
        AddressbookManager.getInstance().setAddressBook(AddBookInfoGetPrm);
    }
    /**
     * Stores registration info in RegiInfoManager.
     */
    public void msg_callback_get_regi_info_rcv(AiaccLibRegiInfoGetPrm RegiInfoGetPrm) {
        Logger.logVerbose(TAG, "msg_callback_get_regi_info_rcv() called rsltCd = " + RegiInfoGetPrm.getnRsltCd());
        RegiInfoManager.getInstance().setRegiInfoData(RegiInfoGetPrm);
    }
    /**
     * Passes the room SP list to DeviceManager.
     */
    public void msg_callback_get_room_sp_list(AiaccLibRoomSPListGetPrm RoomSPListPrm) {
        Logger.logVerbose(TAG, "msg_callback_get_room_sp_list() called rsltCd = " + RoomSPListPrm.getUsRsltCd());
        DeviceManager.getInstance().rcvRoomSPListData(RoomSPListPrm);
    }
    /**
     * Stores group info in ClientGrpTopicManager, the same manager whose group topics init_library
     * subscribes to.
     */
    public void msg_callback_get_tgspgr_info_rcv(AiaccLibTgSpGrInfoGetPrm TgSpGrInfoGetPrm) {
        Logger.logVerbose(TAG, "msg_callback_get_tgspgr_info_rcv() called rsltCd = " + TgSpGrInfoGetPrm.getnRsltCd());
        ClientGrpTopicManager.getInstance().setTgSpGrInfoData(TgSpGrInfoGetPrm);
    }
    /**
     * Calls the dispatcher directly on the thread that invoked this callback, without going
     * through relayHandler.
     */
    public void msg_callback_relay_rcv(int MsgId, String CallId, AiaccLibRelayPrm RelayPrm) {
        Logger.logVerbose(TAG, "msg_callback_relay_rcv() called msgId = " + MsgId + " rsltCd = " + RelayPrm.getnRsltCd());
        getCurrentDispatcher().onRelay(MsgId, CallId, RelayPrm);
    }
    /**
     * Like the relay callback, this calls onSignal directly instead of posting to
     * signalingHandler.
     */
    public void msg_callback_signal_rcv(int MsgId, String CallId, AiaccLibSignalingPrm SignalingPrm) {
        Logger.logVerbose(TAG, "msg_callback_signal_rcv() called msgId = " + MsgId);
        getCurrentDispatcher().onSignal(MsgId, CallId, SignalingPrm);
    }
    /**
     * Passes SP registration data to DeviceManager.
     */
    public void msg_callback_sp_register(AiaccLibSPRegisterPrm SPRegisterPrm) {
        Logger.logVerbose(TAG, "msg_callback_sp_register() called rsltCd = " + SPRegisterPrm.getusRsltCd());
        DeviceManager.getInstance().rcvSpRegisterData(SPRegisterPrm);
    }
    /**
     * Calls onUnlock directly on the calling thread, like the relay and signal callbacks.
     */
    public void msg_callback_unlockedctl_rcv(int MsgId, String CallId, AiaccLibUnLockedCtlPrm UnLockedCtlPrm) {
        Logger.logVerbose(TAG, "msg_callback_unlockedctl_rcv() called msgId = " + MsgId + ", rsltCd = " + UnLockedCtlPrm.getnRsltCd());
        getCurrentDispatcher().onUnlock(MsgId, CallId, UnLockedCtlPrm);
    }
    /**
     * Carries no parameters. All decisions are left to MyApplication.unregisterIfSafe.
     */
    public void msg_callback_unreg_rcv() {
        Logger.logVerbose(TAG, "msg_callback_unreg_rcv() called, broadcasting event");
        MyApplication.unregisterIfSafe();
    }

    /**
     * Passing null restores the fallback to CallDispatcher.getInstance(). A non-null value affects
     * both the handler threads and the direct callbacks, since all of them go through
     * getCurrentDispatcher.
     */
    @Override
    public void setDispatcher(CallDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Like the other wrap_* methods, this passes getter results in the native declaration's
     * argument order and returns the native status unchanged.
     */
    public short wrap_add_endpoint_req(AiaccLibEndpointPrm prm) {
        return add_endpoint_req(prm.getkPropId(), prm.getkCliId(), prm.getkSndHRC(), prm.getkReplyHRC(), prm.getkTokenInf());
    }

    public short wrap_apl_status_req(AiaccLibAplStatusPrm prm) {
        return apl_status_req(prm.getkCliId(), prm.getkURL(), prm.getkPropId());
    }

    public short wrap_cert_password_req(AiaccLibPwCertPrm prm) {
        return cert_password_req(prm.getkURL(), prm.getkPwInfo(), prm.getnTermKind(), prm.getkSysVer());
    }

    public short wrap_change_term_name_req(AiaccLibTermNamePrm prm) {
        return change_term_name_req(prm.getkURL(), prm.getkRoomCode(), prm.getkPropId(), prm.getkCliId(), prm.getkTermNm(), prm.getkSysVer());
    }

    public short wrap_ctrl_autorec_setting_req(AiaccLibRecSettingPrm prm) {
        return ctrl_autorec_setting_req(prm.getkCliId(), prm.getkURL(), prm.getkPropId(), prm.getnAutoRec());
    }

    public short wrap_ctrl_rec_dt_req(AiaccLibRecListPrm prm) {
        return ctrl_rec_dt_req(prm.getkCliId(), prm.getkURL(), prm.getkPropId(), prm.getnProtect(), prm.getnRecDtNum(), prm.getRecDt_RecIds());
    }

    public short wrap_get_addbook_info_req(AiaccLibAddBookInfoGetPrm prm) {
        return get_addbook_info_req(prm.getkCliId(), prm.getkURL(), prm.getkPropId());
    }

    public short wrap_get_regi_info_req(AiaccLibRegiInfoGetPrm prm) {
        return get_regi_info_req(prm.getkCliId(), prm.getkURL(), prm.getkPropId());
    }

    public short wrap_get_room_sp_list_req(AiaccLibRoomSPListGetPrm prm) {
        return get_room_sp_list_req(prm.getkURL(), prm.getkRoomCode(), prm.getkSysVer());
    }

    public short wrap_get_tgspgr_info_req(AiaccLibTgSpGrInfoGetPrm prm) {
        return get_tgspgr_info_req(prm.getkCliId(), prm.getkURL(), prm.getkPropId());
    }

    /**
     * Used by init_library. It passes the server URL, certificate, private key, property id and
     * client id in that order.
     */
    public short wrap_set_mqtt_prm(AiaccLibMqttPrm prm) {
        return set_mqtt_prm(prm.getkServerUrl(), prm.getkClientCert(), prm.getkPrivateKey(), prm.getkPropId(), prm.getkCliId());
    }

    public short wrap_sp_register_req(AiaccLibSPRegisterPrm prm) {
        return sp_register_req(prm.getkURL(), prm.getkRoomCode(), prm.getkPropId(), prm.getkCliId(), prm.getusTermKind(), prm.getkSysVer());
    }

    /**
     * The relay, signaling and unlock wrappers take the buffer identifier as a separate argument
     * rather than reading it from the parameter object.
     */
    @Override
    public short wrap_add_rcv_user_req(String bufNumber, AiaccLibRelayPrm prm) {
        return add_rcv_user_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkCorCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    /**
     * Flattens the media connection into scalar and array arguments: address, port, codec lists,
     * payload types, FEC payload, fingerprint, ICE credentials and both SSRCs. getkMediaConn() is
     * called for each field, so a null media connection throws NullPointerException before any
     * native call.
     */
    @Override
    public short wrap_add_snd_user_req(String bufNumber, AiaccLibRelayPrm prm) {
        return add_snd_user_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkCorCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC(),
                prm.getkMediaConn().getkIpAddr(),
                prm.getkMediaConn().getnPort(),
                prm.getkMediaConn().getAnSoundCodec(),
                prm.getkMediaConn().getAnVideoCodec(),
                prm.getkMediaConn().getAnSoundPayloadType(),
                prm.getkMediaConn().getAnVideoPayloadType(),
                prm.getkMediaConn().getnFecPayloadType(),
                prm.getkMediaConn().getkFP(),
                prm.getkMediaConn().getkUfrag(),
                prm.getkMediaConn().getkPwd(),
                prm.getkMediaConn().getnSoundSsrc(),
                prm.getkMediaConn().getnVideoSsrc()
        );
    }

    @Override
    public short wrap_call_cancel_rep(String bufNumber, AiaccLibSignalingPrm prm) {
        return call_cancel_rep(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnRsltCd(),
                prm.getkSndHRC()
        );
    }

    /**
     * Passes the term kind and result code. Only a send HRC is passed; no reply HRC.
     */
    @Override
    public short wrap_call_rcv_nfy(String bufNumber, AiaccLibSignalingPrm prm) {
        return call_rcv_nfy(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnTermKind(),
                prm.getnRsltCd(),
                prm.getkSndHRC()
        );
    }

    /**
     * Unlike call_rcv_nfy, this response also carries a reply HRC.
     */
    @Override
    public short wrap_call_rep(String bufNumber, AiaccLibSignalingPrm prm) {
        return call_rep(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnTermKind(),
                prm.getnRsltCd(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    @Override
    public short wrap_chg_connection_req(String bufNumber, AiaccLibSignalingPrm prm) {
        return chg_connection_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    @Override
    public short wrap_disconnect_rep(String bufNumber, AiaccLibSignalingPrm prm) {
        return disconnect_rep(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnRsltCd(),
                prm.getkSndHRC()
        );
    }

    /**
     * Passes the disconnect reason in the native reqKind position.
     */
    @Override
    public short wrap_disconnect_req(String bufNumber, AiaccLibSignalingPrm prm) {
        return disconnect_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnDiscReason(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    @Override
    public short wrap_leave_user_req(String bufNumber, AiaccLibRelayPrm prm) {
        return leave_user_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnRelSess(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    /**
     * Passes priority, term kind, source and destination terminal numbers, and the two timer
     * values in the native argument order.
     */
    @Override
    public short wrap_monitor_req(String bufNumber, AiaccLibSignalingPrm prm) {
        return monitor_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnCallPri(),
                prm.getnTermKind(),
                prm.getkSrcTermNo(),
                prm.getkDstTermNo(),
                prm.getnTTime(),
                prm.getnMTime(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    @Override
    public short wrap_ready_nfy(String bufNumber, AiaccLibSignalingPrm prm) {
        return ready_nfy(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnTermKind(),
                prm.getkSndHRC()
        );
    }

    @Override
    public short wrap_recall_rep(String bufNumber, AiaccLibSignalingPrm prm) {
        return recall_rep(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnTermKind(),
                prm.getnRsltCd(),
                prm.getkSndHRC()
        );
    }

    /**
     * Takes a String[] for the buffer argument instead of a single String. The term kind value is
     * appended after the media fields.
     */
    @Override
    public short wrap_sta_relay_req(String[] bufNumber, AiaccLibRelayPrm prm) {
        return sta_relay_req(bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC(),
                prm.getkMediaConn().getkIpAddr(),
                prm.getkMediaConn().getnPort(),
                prm.getkMediaConn().getAnSoundCodec(),
                prm.getkMediaConn().getAnVideoCodec(),
                prm.getkMediaConn().getAnSoundPayloadType(),
                prm.getkMediaConn().getAnVideoPayloadType(),
                prm.getkMediaConn().getnFecPayloadType(),
                prm.getkMediaConn().getkFP(),
                prm.getkMediaConn().getkUfrag(),
                prm.getkMediaConn().getkPwd(),
                prm.getkMediaConn().getnSoundSsrc(),
                prm.getkMediaConn().getnVideoSsrc(),
                prm.getnTermKind()
        );
    }

    @Override
    public short wrap_sta_switch_rcv_req(String bufNumber, AiaccLibSignalingPrm prm) {
        return sta_switch_rcv_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    @Override
    public short wrap_transfer_sw_rep(String bufNumber, AiaccLibSignalingPrm prm) {
        return transfer_sw_rep(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getnTermKind(),
                prm.getnRsltCd(),
                prm.getkSndHRC(),
                prm.getkReplyHRC()
        );
    }

    @Override
    public short wrap_unlock_req(String bufNumber, AiaccLibUnLockedCtlPrm prm) {
        return unlock_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC(),
                prm.getnKeyNo()
        );
    }

    /**
     * Same media fields as add_snd_user_req except the IP address and port, which are not passed
     * to the native update call.
     */
    @Override
    public short wrap_update_rcv_user_req(String bufNumber, AiaccLibRelayPrm prm) {
        return update_rcv_user_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkCorCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC(),
                prm.getkMediaConn().getAnSoundCodec(),
                prm.getkMediaConn().getAnVideoCodec(),
                prm.getkMediaConn().getAnSoundPayloadType(),
                prm.getkMediaConn().getAnVideoPayloadType(),
                prm.getkMediaConn().getnFecPayloadType(),
                prm.getkMediaConn().getkFP(),
                prm.getkMediaConn().getkUfrag(),
                prm.getkMediaConn().getkPwd(),
                prm.getkMediaConn().getnSoundSsrc(),
                prm.getkMediaConn().getnVideoSsrc()
        );
    }

    /**
     * Like sta_relay_req, this takes a String[] buffer argument. It sends a single recording id.
     */
    @Override
    public short wrap_viewing_rec_dt_req(String[] bufNumber, AiaccLibSignalingPrm prm) {
        return viewing_rec_dt_req(
                bufNumber,
                prm.getkPropId(),
                prm.getkCliId(),
                prm.getkSndHRC(),
                prm.getkReplyHRC(),
                prm.getkRecId()
        );
    }

    /**
     * The native declarations below are resolved in the libraries loaded by the static block. Each
     * returns the library's short status code to the caller unchanged.
     */
    public native short chg_rcv_req(String bufNumber, String ControlId, String PassiveId, String SessionId, String ClientHierarchyId, String PropId);
    public native short chg_connection_status(int flg);
    @Override
    public native short reset_status(String bufNumber);

    /**
     * Called first by init_library, before any of the parameter setters.
     */
    public native short init();

    public native short set_rootCA_prm(String root);
    public native short set_sysType_prm(int sysType);
    public native short set_regcode_prm(String reg);
    public native short set_mqtt_prm(String ip, String cert, String key, String domain, String id);
    /**
     * Called repeatedly by init_library, once per source topic for the same client id.
     */
    public native short set_src_hierarchy(String client_id, String topicPath);
    public native short set_dst_hierarchy(String client_id, String topicPath);
    public native short unset_src_hierarchy(String client_id, String topicPath);
    /**
     * Not called from this class. Callback registration in init_library uses set_callback instead.
     */
    public native short set_msg_callback(int callbackType);

    /* コールバック設定 */
    public native short set_callback();
    /* 音声映像設定 */
    public native short add_snd_user_req(String bufnumber, String aiaccId, String gwId, String sessionId, String sndHRC, String replyHRC, String ipaddr, int port, int[] snd_codecs, int[] img_codecs, int[] snd_payload, int[] img_payload, int fecPayload, String fp, String ufrag, String pwd, int sndSSRC, int imgSSRC);
    public native short add_rcv_user_req(String bufnumber, String aiaccId, String gwId, String sessionId, String sndHRC, String replyHRC);
    public native short update_rcv_user_req(String bufnumber, String aiaccId, String gwId, String sessionId,
                                            String sndHRC, String replyHRC, int[] snd_codecs,
                                            int[] img_codecs, int[] snd_payload, int[] img_payload,
                                            int fecPayload, String fp, String ufrag, String pwd,
                                            int sndSSRC, int imgSSRC);
    public native short leave_user_req(String bufnumber, String aiaccId, String gwId, int relayFlag, String sndHRC, String replyHRC);
    public native short sta_relay_req(String[] bufnumber, String aiaccId, String gwId, String sndHRC, String replyHRC, String ipaddr, int port, int[] snd_codecs, int[] img_codecs, int[] snd_payload, int[] img_payload, int fecPayload, String fp, String ufrag, String pwd, int sndSSRC, int imgSSRC, int callPri);
    /* 呼出・応答・切断 */
    public native short call_cancel_rep(String bufnumber, String aiaccId, String gwId, int rslt, String sncHR);
    public native short call_rcv_nfy(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR);
    public native short call_rep(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR, String rcvHR);
    public native short ready_nfy(String bufnumber, String aiaccId, String gwId, int reqKind, String sncHR);
    public native short disconnect_req(String bufnumber, String aiaccId, String gwId, int reqKind, String sncHR, String rcvHR);
    public native short disconnect_rep(String bufnumber, String aiaccId, String gwId, int rslt, String sncHR);
    public native short recall_rep(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR);
    public native short transfer_sw_rep(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR, String rcvHR);
    public native short chg_connection_req(String bufnumber, String aiaccId, String gwId, String sncHR, String rcvHR);
    public native short sta_switch_rcv_rep(String bufnumber, String aiaccId, String gwId, int rslt, String sncHR);
    public native short sta_switch_rcv_req(String bufnumber, String aiaccId, String gwId, String sncHR, String rcvHR);
    /* 管理系 */
    public native short add_endpoint_req(String bufnumber, String aiaccID, String moduleID, String sessionID, String tokenID);
    public native short get_regi_info_req(String bufnumber, String aiaccID, String gwId);
    public native short apl_status_req(String bufnumber, String aiaccID, String gwId);
    public native short get_tgspgr_info_req(String bufnumber, String aiaccID, String gwId);
    public native short get_addbook_info_req(String bufnumber, String aiaccID, String gwId);
    public native short change_term_name_req(String bufnumber, String rootID, String domain, String aiaccID, String name, String gateway);
    public native short cert_password_req(String bufnumber, String header, int type, String version);
    public native short unlock_req(String bufnumber, String aiaccID, String gwId, String sncHR, String rcvHR, int slot);
    public native short ctrl_autorec_setting_req(String bufnumber, String aiaccID, String gwId, int autorec);
    public native short ctrl_rec_dt_req(String bufnumber, String aiaccID, String gwId, int del_response, int num, String[] del_idx);
    public native short viewing_rec_dt_req(String[] bufnumber, String aiaccID, String gwId, String sncHR, String rcvHR, String rec_id);
    public native short monitor_req(String bufnumber, String aiaccID, String gwId, int dev_type, int media_qty, String src, String dest, int monitor_time, int mute_time, String sncHR, String rcvHR);
    public native short sp_register_req(String bufnumber, String header, String id, String gwId, int type, String version);
    public native short get_room_sp_list_req(String bufnumber, String header, String id);

    /* callback */
    public void msg_callback_add_endpoint_rcv(AiaccLibTgSpGrInfoNfyPrm TgSpGrInfoNfy) {
        Logger.logVerbose(TAG, "msg_callback_add_endpoint_rcv()");
        TgSpGrInfoNfy.log("msg_callback_add_endpoint_rcv");
        ClientGrpTopicManager.getInstance().setTgSpGrInfoNfyData(TgSpGrInfoNfy);
    }
}
