/*
 * Starts a device registration info request through the library module on a background thread, and
 * hands registration data to a single registered Callback when setRegiInfoData is called. The
 * request thread only logs a nonzero return and does not call the callback itself.
 */
package jp.co.ixtevan.aiacclibjni;

import jp.co.ixtevan.aiacclibdef.AiaccLibRegiInfoGetPrm;
import jp.co.ixtevan.util.Logger;

public class RegiInfoManager {

    private static final String TAG = RegiInfoManager.class.getSimpleName();

    private static RegiInfoManager ourInstance = null;

    public interface Callback {
        void didSetRegiInfoData(AiaccLibRegiInfoGetPrm regiInfoData);
    }

    /**
     * Holds one listener only; each setCallback call replaces the previous one.
     */
    public Callback mCallback;

    /**
     * Constructor
     */
    private RegiInfoManager() {

    }

    /**
     * 機器登録情報管理クラス
     *
     * @return 機器登録情報管理クラスインスタンス
     */

    public static RegiInfoManager getInstance() {
        if (ourInstance == null){
            ourInstance = new RegiInfoManager();
        }
        return ourInstance;
    }

    /**
     * Callback設定
     *
     * @param callback スレッド間連携Callback
     */
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * WebApiスレッド呼び出しによる機器登録情報取得要求処理
     */
    public void requestRegiInfoData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                short ret;

                // A newly created, empty parameter object is handed to the library call.
                AiaccLibRegiInfoGetPrm regiPrm = new AiaccLibRegiInfoGetPrm();
                AiacclibModule libModule = AiacclibModule.getInstance();
                ret = libModule.wrap_get_regi_info_req(regiPrm);

                if(ret != 0){
                    Logger.logVerbose(TAG, "requestRegiInfoData() get_regi_info_req() false ret = " + ret);
                }
            }
        }).start();
    }

    /**
     * Callback経由による機器登録情報設定Handler設定処理
     *
     * @param regiInfoData AiaccLibRegiInfoGetPrm
     */
    public void setRegiInfoData(AiaccLibRegiInfoGetPrm regiInfoData){

        // Expects setCallback to have been called first, since mCallback is used without a null
        // check; the callback runs on the thread that called setRegiInfoData.
        mCallback.didSetRegiInfoData(regiInfoData);

    }
}
