/*
 * Declares the operations on the native intercom library: library initialisation, attaching a call
 * dispatcher, and send wrappers for signaling, relay, recording-list, connection-reset and unlock
 * messages. Each wrap method takes a string or string array plus a parameter object and returns a
 * short status code. The managers in this package treat a nonzero short from their own wrap calls
 * as a failed send.
 */
package jp.co.ixtevan.aiacclibjni;

import app.call.CallDispatcher;

import jp.co.ixtevan.aiacclibdef.AiaccLibRelayPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;

/**
 * The parameter type follows the message family. AiaccLibSignalingPrm is used for call control,
 * AiaccLibRelayPrm for relay and user monitoring, and AiaccLibUnLockedCtlPrm for unlocking. Only
 * wrap_sta_relay_req and wrap_viewing_rec_dt_req take a String array instead of one string.
 */
public interface IAiacclibModule {

    void init_library();

    void setDispatcher(CallDispatcher dispatcher);

    // モニタリング要求
    short wrap_monitor_req(String str, AiaccLibSignalingPrm dataIn);

    // 接続変更要求
    short wrap_chg_connection_req(String str, AiaccLibSignalingPrm data);

    // 呼出通知
    short wrap_call_rcv_nfy(String str, AiaccLibSignalingPrm dataIn);

    // 話中通知
    short wrap_ready_nfy(String str, AiaccLibSignalingPrm dataIn);

    // 絶話応答
    short wrap_disconnect_rep(String str, AiaccLibSignalingPrm dataIn);

    // 絶話要求
    short wrap_disconnect_req(String str, AiaccLibSignalingPrm dataIn);

    // 再呼出応答
    short wrap_recall_rep(String str, AiaccLibSignalingPrm dataIn);

    // 呼出応答
    short wrap_call_rep(String str, AiaccLibSignalingPrm dataIn);

    // 呼出取消応答
    short wrap_call_cancel_rep(String str, AiaccLibSignalingPrm dataIn);

    // クライアントアプリの連動リレー接点オンオフ要求
    short wrap_sta_relay_req(String[] strArray, AiaccLibRelayPrm dataIn);

    // クライアントアプリの連動リレー接点監視情報受信応答
    short wrap_add_rcv_user_req(String str, AiaccLibRelayPrm dataIn);

    // 送信ユーザー追加要求
    short wrap_add_snd_user_req(String str, AiaccLibRelayPrm dataIn);

    // クライアントアプリの連動リレー接点監視情報更新応答
    short wrap_update_rcv_user_req(String str, AiaccLibRelayPrm dataIn);

    // クライアントアプリの連動リレー接点監視情報解除応答
    short wrap_leave_user_req(String str, AiaccLibRelayPrm dataIn);

    // 転送スイッチ”入”通知応答
    short wrap_transfer_sw_rep(String str, AiaccLibSignalingPrm dataIn);

    // 受信切替開始要求
    short wrap_sta_switch_rcv_req(String str, AiaccLibSignalingPrm dataIn);

    // 録画/録音録画日時リスト要求送信
    short wrap_viewing_rec_dt_req(String[] strArray, AiaccLibSignalingPrm dataIn);

    // ライブラリ接続状態リセット要求
    short reset_status(String id);

    // 鍵解錠要求
    short wrap_unlock_req(String str, AiaccLibUnLockedCtlPrm dataIn);

}
