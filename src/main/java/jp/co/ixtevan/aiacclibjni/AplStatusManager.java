/*
 * Sends app-status queries to the native library module and routes the outcome to a shared Android
 * Handler or a registered Callback. aplStatusGetRequest wraps a URL in a parameter object and
 * passes it to ctrlAplStatusRequest. That method sends the query on a new thread, records the
 * request id, and on a nonzero return posts a message carrying that id with a null payload. A
 * reply later enters through apl_status_rcv and is posted as message 71005 with the data attached,
 * while setAplStatus passes data to the Callback instead. The Handler is static and shared by
 * every caller, so messages sent while it is null are lost.
 */
package jp.co.ixtevan.aiacclibjni;

import android.os.Handler;
import android.os.Message;

import jp.co.ixtevan.aiacclibdef.AiaccLibAplStatusPrm;
import jp.co.ixtevan.util.Logger;

public class AplStatusManager {
    private static final String TAG = AplStatusManager.class.getSimpleName();
    private static AplStatusManager ourInstance;
    private Callback mCallback;
    private int mSendMessageId;

    private static volatile Handler aplStatusDisplayActivityHandler = null;

    public interface Callback {
        void didSetAplStatus(AiaccLibAplStatusPrm aplStatusPrmData);
    }

    private AplStatusManager() {
    }

    public static AplStatusManager getInstance(){
        if (ourInstance == null) {
            ourInstance = new AplStatusManager();
        }
        return ourInstance;
    }

    /**
     * Runs the native call off the caller's thread. A failure is posted with what set to msgId and
     * obj null, so the receiver can tell it apart from a real reply, which always arrives as 71005
     * with data.
     */
    private void ctrlAplStatusRequest(final  int msgId, final AiaccLibAplStatusPrm data){
        Logger.logVerbose(TAG, "ctrlAplStatusRequeest() msgId = " + msgId);
        data.log(TAG);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stored so apl_status_rcv can check that a reply follows a request sent with id
                // 70005.
                mSendMessageId = msgId;
                AiacclibModule libModule = AiacclibModule.getInstance();
                Logger.logVerbose(TAG, " インターホンアプリ状態確認要求送信");
                short ret = libModule.wrap_apl_status_req(data);
                if (ret != 0) {
                    Logger.logVerbose(TAG, " インターホンアプリ状態確認要求送信失敗 ret = " + ret);
                    Message msg = Message.obtain();
                    msg.what = msgId;
                    msg.obj = null;

                    // Copied to a local so the null check and sendMessage use the same Handler
                    // even if setAplStatusDisplayActivityHandler runs in between.
                    Handler handler = aplStatusDisplayActivityHandler;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    public static Handler getAplStatusDisplayActivityHandler() {
        return aplStatusDisplayActivityHandler;
    }

    public static void setAplStatusDisplayActivityHandler(Handler h) {
        Logger.logVerbose(TAG, "setAplStatusDisplayActivityHandler() handler = " + h);
        aplStatusDisplayActivityHandler = h;
    }

    // アプリ状態確認
    public void aplStatusGetRequest(String aplStatusURL) {
        Logger.logVerbose("aplStatusGetRequest", " インターホンアプリ状態確認要求送信処理 ");
        AiaccLibAplStatusPrm dataIn = new AiaccLibAplStatusPrm();
        dataIn.setkURL(aplStatusURL);
        // 70005 is the id apl_status_rcv compares mSendMessageId against.
        ctrlAplStatusRequest(70005, dataIn);
    }

    void apl_status_rcv(AiaccLibAplStatusPrm data) {
        Logger.logVerbose(TAG, "aplStatus_rcv() mSendMessageId = " + mSendMessageId);
        Message msg = Message.obtain();
        // A mismatch is only logged, and the reply is still posted as 71005.
        if (mSendMessageId != 70005) {
            Logger.logVerbose(TAG, "apl_status_rcv() invalid mSendMessageId = " + mSendMessageId);
        }
        msg.what = 71005;
        msg.obj = data;

        Handler handler = aplStatusDisplayActivityHandler;
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            Logger.logVerbose(TAG, "apl_status_rcv() aplStatusDisplayActivityHandler is null.");
        }
    }

    /**
     * Unlike aplStatusGetRequest, a failed send here is only logged: no message reaches the
     * Handler and mSendMessageId is left unchanged.
     */
    public void requestAplStatus(final String aplStatusURL) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AiaccLibAplStatusPrm data = new AiaccLibAplStatusPrm();
                data.setkURL(aplStatusURL);
                data.log(TAG);
                AiacclibModule libModule = AiacclibModule.getInstance();
                short ret = libModule.wrap_apl_status_req(data);
                if (ret != 0) {
                    Logger.logVerbose(TAG, "requestAplStatus() apl_status_req() false ret = "+ret);
                }
            }
        }).start();
    }

    public void setAplStatus(AiaccLibAplStatusPrm aplStatusPrmData) {
        aplStatusPrmData.log(TAG);

        // With no Callback set, the data is dropped after logging.
        if(mCallback != null) {
            mCallback.didSetAplStatus(aplStatusPrmData);
        } else {
            Logger.logVerbose(TAG, "AplStatusManager.setAplStatus() mCallback is null");
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
