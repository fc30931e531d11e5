package jp.co.ixtevan.aiamedlibdef;

public class AiaMedLibDef {

    // ------------------------------------------------------------------------
    // 変数
    // ------------------------------------------------------------------------
    // AIACCメディアライブラリ処理結果
    /** 正常 */
    public static final short AIAMEDLIB_OK = 0;
    /** 異常 */
    public static final short AIAMEDLIB_NG = 1;

    /** AiaMedLibEvent メッセージコード */
    public static final class AiaMedLibEventCode {
        /** エラー ペイロードなし */
        public static final int AIAMEDLIB_ERROR = 0;
        /** IP情報通知 AiaMedLibIpAddressPrm*/
        public static final int AIAMEDLIB_IP = 1;
        /** RTP用共有鍵通知　AiaMedLibSrtpKeyPrm */
        public static final int AIAMEDLIB_RTPKEY = 2;

    }

    /**
     * メッセージ名取得 文字列パターン
     * @param nMsgId Message ID
     * @return メッセージ名
     */
    public static String getMessageName(final int nMsgId) {
        // The public form never adds the id suffix.
        return getMessageName(nMsgId, false);
    }


    /**
     * メッセージ名取得
     * @param nMsgId    Message ID
     * @param isAddId   MIDを付与する
     * @return メッセージ名
     */
    private static String getMessageName(final int nMsgId, final boolean isAddId) {
        String msgName = "";

        switch (nMsgId) {
            case AiaMedLibEventCode.AIAMEDLIB_IP:
                msgName = "IP情報通知";
                break;
            case AiaMedLibEventCode.AIAMEDLIB_RTPKEY:
                msgName = "RTP共有鍵通知";
                break;
            default:
                break;
        }
        // Ids with no name, AIAMEDLIB_ERROR included, give an empty name. With isAddId, id 2 gives
        // "RTP共有鍵通知(MID:2)" and an unknown id 5 gives "(MID:5)".
        return isAddId ? msgName + "(MID:" + nMsgId + ")" : msgName;
    }

}
