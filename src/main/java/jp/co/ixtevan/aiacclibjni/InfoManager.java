/*
 * Sends auto-recording setting requests and recording list operations (fetch, protect, delete) to
 * the library module on background threads, and relays the results to Android Handlers. Two static
 * volatile Handlers are set from outside and are shared by all callers: one gets settings traffic,
 * the other gets recording list traffic. Each send records its request id, and the receive
 * callbacks read that id later to choose the reply code they post. When the library call returns
 * nonzero, the handler gets the request id itself with a null obj in place of a reply. If no
 * handler is set, messages are dropped or only logged.
 */
package jp.co.ixtevan.aiacclibjni;

import android.os.Handler;
import android.os.Message;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecListPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecSettingPrm;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;

/**
 * 自動録画録音情報管理クラス
 */
public class InfoManager {

    private static final String TAG = InfoManager.class.getSimpleName();  // TAG
    private static InfoManager ourInstance = null;

    /**
     * Target for settings failures from ctrlAutoRecSettingRequest and for replies from
     * autorec_setting_rcv; when null, failures are dropped and replies are only logged.
     */
    private static volatile Handler autoRecSettingHandler = null;
    /**
     * Target for recording list failures from ctrlRecDataRequest and for replies from recList_rcv,
     * with the same null handling as the settings handler.
     */
    private static volatile Handler recordingAutoListActivityHandler = null;
    /**
     * Id of the most recently sent settings request, and of the most recently sent recording list
     * request. The receive callbacks use them to pick the reply id, so a later request of the same
     * kind overwrites the id of an earlier one that is still pending.
     */
    private volatile int mSendMessageId;
    private volatile int mSendRecMessageId;

    /**
     * Constructor
     */
    private InfoManager() {
    }

    /**
     * 自動録画録音情報管理クラスを返します.
     *
     * @return 自動録画録音情報管理クラスインスタンス;
     */
    public static InfoManager getInstance() {
        // Created on the first call and reused afterwards, so every caller shares the same stored
        // message ids.
        if (ourInstance == null){
            ourInstance = new InfoManager();
        }
        return ourInstance;
    }

    /**
     * IFスレッド呼び出しによる自動録画設定要求処理
     *
     * @param msgId      送信メッセージID
     * @param recSetPrm 自動録画設定パラメータ
     */
    private void ctrlAutoRecSettingRequest(final int msgId, final AiaccLibRecSettingPrm recSetPrm){
        Logger.logVerbose(TAG, "ctrlAutoRecSettingRequest()");

        // The library call runs off the calling thread, and the message id is stored on that
        // worker thread just before the call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSendMessageId = msgId;
                short ret;
                AiacclibModule libModule = AiacclibModule.getInstance();
                Logger.logVerbose(TAG, "  自動録画録音設定操作要求送信");

                ret = libModule.wrap_ctrl_autorec_setting_req(recSetPrm);
                // A nonzero return means the request failed, so the handler gets the request id
                // (for example 70013, not the reply id 71013) and a null obj.
                if(ret != 0){
                    Logger.logVerbose(TAG, "  自動録画録音設定操作要求送信失敗 ret = " + ret);
                    Message sendMsg = Message.obtain();
                    sendMsg.what = msgId;
                    sendMsg.obj = null;
                    // A local copy keeps the null check and the send on the same reference, even
                    // if the setter runs in between.
                    Handler handler = autoRecSettingHandler;
                    if (handler != null) {
                        handler.sendMessage(sendMsg);
                    }
                }
            }
        }).start();
    }

    /**
     * 自動録画設定取得要求送信処理
     */
    public void autoRecSettingGetRequest(){
        Logger.logVerbose(TAG, "自動録画録音取得要求送信");

        AiaccLibRecSettingPrm recSetPrm = new AiaccLibRecSettingPrm();
        // Request id 70013; autorec_setting_rcv maps it to the reply id 71013.
        int msgId = 70013;
        recSetPrm.setkURL(SoundResources.ServerUrls.autoRecSetUrl);
        ctrlAutoRecSettingRequest(msgId, recSetPrm);
    }

    /**
     * 自動録画/録音初期表示Handler設定
     *
     * @param handler Handler
     */
    public static void setAutoRecSettingHandler(Handler handler) {
        Logger.logVerbose(TAG, "setAutoRecSettingHandler() handler = " + handler);
        autoRecSettingHandler = handler;
    }

    /**
     * 自動録画/録音初期表示Handler取得
     *
     * @return Handler
     */
    public static Handler getAutoRecSettingHandler() {
        return autoRecSettingHandler;
    }

    /**
     * 自動録画設定要求送信処理
     * @param isEnable 自動録画録音を有効にするか
     */
    public void autoRecSettingSetRequest(Boolean isEnable){
        Logger.logVerbose(TAG, "自動録画録音設定要求送信 isEnable = " + isEnable);

        AiaccLibRecSettingPrm recSetPrm = new AiaccLibRecSettingPrm();
        // Request id 70014 is not 70013, so its reply is posted as 71014.
        int msgId = 70014;
        recSetPrm.setkURL(SoundResources.ServerUrls.updateAutoRecSetUrl);

        // isEnable is a Boolean, so null throws on unboxing here. true sends 1, false sends
        // 0.
        recSetPrm.setnAutoRec(isEnable ? AiaccLibDef.AiaccLibAutoRecType.AUTOREC_ON : AiaccLibDef.AiaccLibAutoRecType.AUTOREC_OFF);
        ctrlAutoRecSettingRequest(msgId, recSetPrm);
    }

    /**
     * Android AiacclibModuleから呼ばれる自動録画設定受信IFメソッド
     *
     * @param recSetPrm 録画設定パラメータ
     */
    void autorec_setting_rcv(AiaccLibRecSettingPrm recSetPrm) {
        Logger.logVerbose(TAG, "autorec_setting_rcv() mSendMessageId = " + mSendMessageId);

        Message message = Message.obtain();
        // Any stored id other than 70013 gives 71014, including 70014 and the initial 0 when
        // nothing has been sent yet.
        message.what = (mSendMessageId == 70013)   //自動録画設定取得
                ? 71013                            //自動録画設定取得
                : 71014;                           //自動録画設定変更
        // The received parameter object is passed through as is.
        message.obj = recSetPrm;

        Handler handler = autoRecSettingHandler;
        if (handler != null){
            handler.sendMessage(message);
        }else{
            Logger.logVerbose(TAG, "autorec_setting_rcv() autoRecSettingHandler is null.");
        }
    }

    /**
     * Android AiacclibModuleから呼ばれるカメラ操作要求IFメソッド
     */
    public void operate_camera_req(){
        // Only logs the call; it sends no message.
        Logger.logVerbose(TAG, "operate_camera_req()");
    }

    /**
     * Handler記録
     * @param handler 録画録音Handler
     */
    public static void setRecordingAutoListActivityHandler(Handler handler){
        Logger.logVerbose(TAG, "setRecordingAutoListActivityHandler() handler = " + handler);
        recordingAutoListActivityHandler = handler;
    }

    /**
     * 録画録音Handler取得
     * @return Handler
     */
    public static Handler getRecordingAutoListActivityHandler(){
        return recordingAutoListActivityHandler;
    }

    /**
     * IFスレッド呼び出しによる録画録音データ操作リクエスト処理
     * @param sendMsgId 送信メッセージID
     * @param recListPrm 録画リストパラメータ
     */
    private void ctrlRecDataRequest(final int sendMsgId, final AiaccLibRecListPrm recListPrm) {
        Logger.logVerbose(TAG, "ctrlRecDataRequeest() msgId = " + sendMsgId);
        // Logs the parameters on the caller's thread before the worker starts.
        recListPrm.log(TAG);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stored here so that recList_rcv can map this id to its reply id.
                mSendRecMessageId = sendMsgId;
                short ret;
                AiacclibModule libModule = AiacclibModule.getInstance();
                Logger.logVerbose(TAG, "  録画録音データ操作要求送信");

                ret = libModule.wrap_ctrl_rec_dt_req(recListPrm);
                // On failure, the handler gets the request id (70010, 70011 or 70012) with a null
                // obj, not a 7101x reply id.
                if (ret != 0) {
                    Logger.logVerbose(TAG, "  録画録音データ操作要求送信失敗 ret = " + ret);
                    Message sendMsg = Message.obtain();
                    sendMsg.what = sendMsgId;
                    sendMsg.obj = null;
                    Handler handler = recordingAutoListActivityHandler;
                    if (handler != null) {
                        handler.sendMessage(sendMsg);
                    }
                }
            }
        }).start();
    }

    /**
     * 録画録音情報受信IFメソッド
     * @param recList 録画リストパラメータ
     */
    void recList_rcv(AiaccLibRecListPrm recList) {
        Logger.logVerbose(TAG, "recList_rcv() mSendRecMessageId = " + mSendRecMessageId);

        // The default is the list reply id, so an unknown stored id such as 0 is logged and then
        // posted as 71010.
        int receptMsgId = 71010;
        Message message = Message.obtain();

        switch(mSendRecMessageId){
            case 70010:     // リスト取得
                receptMsgId = 71010;
                break;
            case 70011:     // 保護・保護解除
                receptMsgId = 71011;
                break;
            case 70012:     // 削除
                receptMsgId = 71012;
                break;
            default:
                Logger.logVerbose(TAG, "recList_rcv() invalid mSendRecMessageId = " + mSendRecMessageId);
                break;
        }

        message.what = receptMsgId;
        message.obj = recList;

        Handler handler = recordingAutoListActivityHandler;
        if (handler != null){
            handler.sendMessage(message);
        }else{
            Logger.logVerbose(TAG, "recList_rcv() recordingAutoListActivityHandler is null.");
        }
    }

    /**
     * 録画録音一覧 保護リクエスト後の処理
     * @param recListPrm 録画リストパラメータ
     * @param isProtect 保護する場合true
     */
    public void recordingProtectRequest(AiaccLibRecListPrm recListPrm, boolean isProtect){
        Logger.logVerbose(TAG, "録画録音データ操作要求(保護・保護解除)送信処理");
        // Changes the caller's object in place by setting the URL and the protect flag; id 70011
        // is answered as 71011.
        recListPrm.setkURL(SoundResources.ServerUrls.updateProtectSetUrl);
        recListPrm.setnProtect(isProtect? AiaccLibDef.AiaccLibRecProtect.REC_PROTECT_ON : AiaccLibDef.AiaccLibRecProtect.REC_PROTECT_OFF);

        ctrlRecDataRequest(70011, recListPrm);
    }

    /**
     * 録画録音一覧 リスト取得リクエスト後の自動操作要求処理
     */
    public void recordingListGetRequest(){
        Logger.logVerbose(TAG, "録画録音データ操作要求(リスト取得)送信処理");
        // A new parameter object with only the URL set; id 70010 is answered as 71010.
        AiaccLibRecListPrm recListPrm = new AiaccLibRecListPrm();
        recListPrm.setkURL(SoundResources.ServerUrls.autoRecInfoUrl);
        ctrlRecDataRequest(70010, recListPrm);
    }

    /**
     * 録画録音一覧 削除リクエスト後の自動操作要求処理
     * @param recListPrm 録画リストパラメータ
     */
    public void recordingDeleteRequest(final AiaccLibRecListPrm recListPrm){
        Logger.logVerbose(TAG, "録画録音データ操作要求(削除)送信処理");
        // Sets the URL on the caller's object in place; id 70012 is answered as 71012.
        recListPrm.setkURL(SoundResources.ServerUrls.deleteAutoRecInfoUrl);
        ctrlRecDataRequest(70012, recListPrm);
    }
}
