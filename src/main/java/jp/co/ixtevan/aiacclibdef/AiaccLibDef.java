/*
 * Holds the shared numeric and string codes that service apps and the communication library pass
 * to each other. These cover terminal kinds, call priorities, message IDs, payload key names,
 * codec and payload numbers, and the status, result and return codes of relay, cloud and library
 * calls. Every field is a static final compile-time constant, grouped in nested static classes, so
 * callers read values such as AiaccLibDef.AiaccLibMsgID.CALL_REQ without creating objects, and
 * there is no mutable state. The only behaviour is getMessageName, which maps a numeric message ID
 * to a Japanese name and can append the ID. The same number often means different things in
 * different groups (1, 200, 404 and 451 each appear in several), so a value is meaningful only
 * together with the group it was taken from. Because compile-time constants are inlined into the
 * classes that use them, changing a value requires recompiling those callers too.
 */
package jp.co.ixtevan.aiacclibdef;

/**
 * ACCLib共通定義クラス
 *
 */
public class AiaccLibDef {

    /**
     * IX種別(SE, SP はそれぞれ獲得する Verの分定義)
     */
    // 多目的ドア
    public static final int D_IX_DA = 1;

    // バリアフリー
    public static final int D_IX_BA = 2;

    // eMerging
    public static final int D_IX_EA = 11;

    // eEnding
    public static final int D_IX_FA = 12;

    // IPPH
    public static final int D_IP_PH = 13;

    // IXG_7C
    public static final int D_IXG_2C7 = 14;

    // IXG_DM7
    public static final int D_IXG_DM7 = 15;

    // IXG_MK
    public static final int D_IXG_MK = 16;

    // IXG_LC
    public static final int D_IXGW_LC = 17;

    // IXG_GW
    public static final int D_IXGW_GW = 18;

    // IXG_ASP
    public static final int D_IXG_ASP = 19;

    // ドアモニタ
    public static final int D_IX_MV = 3;

    // ドアモニタ7
    public static final int D_IX_MV7 = 4;

    // 管理モニタ
    public static final int D_IX_RS = 5;

    // 日常マイコンモニタ
    public static final int D_IXW_MA = 6;

    // スパーマイコンモニタ
    public static final int D_IX_SPMIC = 7;

    // 別呼モニタ
    public static final int D_IX_DV = 8;

    // セキュンリティ装置
    public static final int D_IX_SSA = 9;

    // セキュンリティモニタ
    public static final int D_IX_SS_2G = 10;

    // 汎用コミュニケーション（IXソフトシステム）
    public static final int D_IX_SOFT = 30;

    // その他汎用コミュニケーションアダプタ
    public static final int D_OTHER_TM = 255;

    // 通常優先
    public static final int D_CALL_PRI_NORMAL = 1;

    // Priority優先
    public static final int D_CALL_PRI_PRI = 2;

    // 緊急PRI優先
    public static final int D_CALL_PRI_EMG = 3;

    //通常呼び出し（転送予定モニター以外から通常呼び出し時）
    public static final int D_CALL_NORMAL = 1;

    /**
     * Unlike the neighbouring int codes this one is a String, so compare it with equals rather
     * than ==; == on strings compares identity and can fail for text built at run time, such as a
     * value parsed from a message.
     */
    public static final String D_CALLING_CALL_CID = "9";


    /**
     * メッセージIDに対応するメッセージ名を返す
     */
    public static String getMessageName(int msgId) {
        // Delegates with withMid set to false, so the result is the bare name with no ID suffix;
        // for example, getMessageName(24002) returns "応答".
        return getMessageName(msgId, false);
    }

    /**
     * メッセージIDに対応するメッセージ名を返す（withMid が true の場合は末尾にMIDを付加）
     */
    public static String getMessageName(int msgId, boolean withMid) {
        // Left unassigned on purpose: every case, and the default, assigns it before the return.
        // Java's definite-assignment check therefore rejects any new case that forgets to set it,
        // instead of letting it return null.
        String name;
        // The case labels repeat the numeric literals instead of using the AiaccLibMsgID
        // constants, so renumbering a message means editing both places. The constants are
        // compile-time values and could legally serve as labels.
        switch (msgId) {
            // Most requests have a matching response exactly 1000 higher with the same last
            // digits: 23003 pairs with 24003, 26021 with 27021, and 30011 with 31011. 23001 breaks
            // the pattern, because 24001 is the ready notice, not a call response.
            case 23001:
                name = "呼出要求";
                break;
            case 23003:
                name = "切断要求";
                break;
            case 23004:
                name = "呼出中断要求";
                break;
            case 23007:
                name = "再呼出要求";
                break;
            case 23008:
                name = "転送切替要求";
                break;
            case 23021:
                name = "モニタ要求";
                break;
            case 23022:
                name = "接続変更要求";
                break;
            case 23063:
                name = "受信切替開始要求";
                break;
            // 24000 and 24001 are notifications, not replies to a request, so they have no 23xxx
            // counterpart in this switch.
            case 24000:
                name = "呼出受信通知";
                break;
            case 24001:
                name = "準備完了通知";
                break;
            case 24002:
                name = "応答";
                break;
            case 24003:
                name = "切断応答";
                break;
            case 24004:
                name = "呼出中断応答";
                break;
            case 24007:
                name = "再呼出応答";
                break;
            case 24008:
                name = "転送切替応答";
                break;
            case 24021:
                name = "モニタ応答";
                break;
            case 24022:
                name = "接続変更応答";
                break;
            case 24063:
                name = "受信切替開始応答";
                break;
            case 25001:
                name = "応答受信通知";
                break;
            case 26021:
                name = "解錠要求";
                break;
            case 26111:
                name = "エンドポイント生成要求";
                break;
            case 27021:
                name = "解錠応答";
                break;
            case 27111:
                name = "エンドポイント生成応答";
                break;
            // The 29xxx block holds notifications that need no reply, so none of them has a 30xxx
            // partner.
            case 29003:
                name = "施錠状態通知";
                break;
            case 29011:
                name = "棟情報更新通知";
                break;
            case 29012:
                name = "部屋情報更新通知";
                break;
            case 29013:
                name = "端末情報更新通知";
                break;
            case 29014:
                name = "スマホグループ情報更新通知";
                break;
            case 29015:
                name = "GWグループ情報更新通知";
                break;
            case 29021:
                name = "対象スマホグループ情報更新通知";
                break;
            case 29030:
                name = "端末登録解除通知";
                break;
            // The 30xxx requests are answered by 31xxx responses, again offset by 1000. For
            // example, 30043 is answered by 31043.
            case 30001:
                name = "中継開始要求";
                break;
            case 30011:
                name = "受信ユーザ追加要求";
                break;
            case 30012:
                name = "受信ユーザ更新要求";
                break;
            case 30021:
                name = "送信ユーザ追加要求";
                break;
            case 30031:
                name = "ユーザ退出要求";
                break;
            case 30043:
                name = "受信切替要求";
                break;
            case 31001:
                name = "中継開始応答";
                break;
            case 31011:
                name = "受信ユーザ追加応答";
                break;
            case 31012:
                name = "受信ユーザ更新応答";
                break;
            case 31021:
                name = "送信ユーザ追加応答";
                break;
            case 31031:
                name = "ユーザ退出応答";
                break;
            case 31043:
                name = "受信切替応答";
                break;
            // 60001 is the one error notice named here. It falls outside every request and
            // response range above.
            case 60001:
                name = "未対応エラー通知";
                break;
            // Catches every ID not listed, including zero, negative values, and IDs that
            // AiaccLibMsgID does define but this switch omits. For example, 23041, 24041, 50001,
            // 50011 and 99999 all come back as "未対応メッセージ".
            default:
                name = "未対応メッセージ";
                break;
        }
        // The int is concatenated in decimal with no padding. getMessageName(23001, true) gives
        // "呼出要求(MID:23001)", and getMessageName(7, true) gives "未対応メッセージ(MID:7)", so the ID
        // survives even when the name is the fallback.
        return withMid ? name + "(MID:" + msgId + ")" : name;
    }


    // メッセージ-1: ペイロード項目定義
    public static final class Payload  {
        /**
         * Each key string is spelled exactly like its constant name and is case-sensitive. A
         * payload built or read with a hand-typed key that differs in case will not match these
         * constants.
         */
        public static final String CKIND = "CKIND";
        public static final String SID = "SID";
        public static final String MID = "MID";
        public static final String TMNO = "TMNO";
        public static final String CID = "CID";
        /**
         * TMKIND is separate from CKIND, so the two keys can carry different values within one
         * payload.
         */
        public static final String TMKIND = "TMKIND";
        public static final String CLIID = "CLIID";
        public static final String PRI = "PRI";
        public static final String DESTNO = "DESTNO";
        public static final String SRCNO = "SRCNO";
        public static final String DSP = "DSP";
        /**
         * DSP, DSP1 and DSP2 are three distinct keys. The numbered ones do not replace the
         * unnumbered one.
         */
        public static final String DSP1 = "DSP1";
        public static final String DSP2 = "DSP2";
        public static final String TXT1 = "TXT1";
        public static final String TXT2 = "TXT2";
        public static final String CTIME = "CTIME";
        /**
         * TTL1 and TTL2, like TXT1 and TXT2 above, come in numbered pairs. The pairs share no key
         * with each other.
         */
        public static final String TTL1 = "TTL1";
        public static final String TTL2 = "TTL2";
        public static final String TTIME = "TTIME";
        public static final String LEN = "LEN";
        public static final String NOTFYTIME = "NOTFYTIME";
        public static final String SYS = "SYS";
        public static final String VER = "VER";
        /**
         * RCVTPC and SNDTPC are separate keys, so a payload may name both at once.
         */
        public static final String RCVTPC = "RCVTPC";
        public static final String SNDTPC = "SNDTPC";
        /**
         * PCLIID is a distinct key from CLIID. Reading one does not yield the other.
         */
        public static final String PCLIID = "PCLIID";
    }

    // メッセージ-2: メッセージID定義。サービスアプリ実装時に共通的に使用。
    public static final class AiaccLibMsgID {
        // 呼出要求メッセージ
        public static final int CALL_REQ = 23001;
        // 転送切替要求メッセージ
        public static final int TRANSFER_SW_REQ = 23008;
        // 呼出中断要求メッセージ
        public static final int CALL_CANCEL_REQ = 23004;
        // 再呼出要求メッセージ
        public static final int RECALL_REQ = 23007;
        // 切断要求メッセージ
        public static final int DISCNCT_REQ = 23003;
        // 接続変更要求メッセージ
        public static final int CNCT_CHG_REQ = 23022;
        // モニタ要求メッセージ
        public static final int MNT_REQ = 23021;
        // 録画データ取得要求メッセージ
        public static final int VIEW_REC_DT_REQ = 23041;
        // 録画データ取得応答メッセージ
        public static final int VIEW_REC_DT_REP = 24041;

        // 受信切替開始要求メッセージ
        public static final int STA_SWITCH_RCV_REQ = 23063;
        // 受信切替開始応答メッセージ
        public static final int STA_SWITCH_RCV_REP = 24063;

        // 呼出受信通知メッセージ
        public static final int CALL_RCV_NFY = 24000;
        // 準備完了通知メッセージ
        public static final int READY_NFY = 24001;
        // 応答メッセージ
        public static final int REPLY = 24002;
        // 再呼出応答メッセージ
        public static final int RECALL_REP = 24007;
        // 接続変更応答メッセージ
        public static final int CNCT_CHG_REP = 24022;
        // モニタ応答メッセージ
        public static final int MNT_REP = 24021;
        // 転送切替応答メッセージ
        public static final int TRANSFER_SW_REP = 24008;
        // 呼出中断応答メッセージ
        public static final int CALL_CANCEL_REP = 24004;
        // 切断応答メッセージ
        public static final int DISCNCT_REP = 24003;
        // 応答受信通知メッセージ
        public static final int REP_RCV_NFY = 25001;
        // エンドポイント生成要求メッセージ
        public static final int ADD_END_PNT_REQ = 26111;
        // 解錠要求メッセージ
        public static final int SET_UNLOCK_REQ = 26021;
        // エンドポイント生成応答メッセージ
        public static final int ADD_END_PNT_REP = 27111;
        // 解錠応答メッセージ
        public static final int SET_UNLOCK_REP = 27021;
        // 施錠状態通知メッセージ [Wait IX発呼機能]
        public static final int SET_UNLOCK_STS_NFY = 29003;
        // 中継開始要求(相手)[Wait IX発呼機能]
        public static final int STA_RELAY_REQ = 30001;
        // 受信ユーザ追加要求
        public static final int ADD_RCV_USER_REQ = 30011;
        // 送信ユーザ追加要求(要求元)[Wait IX発呼機能]
        public static final int ADD_SND_USER_REQ = 30021;
        // 受信ユーザ更新要求(相手)[Wait IX発呼機能]
        public static final int UPDATE_RCV_USER_REQ = 30012;
        // ユーザ退出要求(要求元)[Wait IX発呼機能]
        public static final int LEAVE_USER_REQ = 30031;
        // 中継開始応答(要求元)[Wait IX発呼機能]
        public static final int STA_RELAY_REP = 31001;
        // 受信ユーザ追加応答
        public static final int ADD_RCV_USER_REP = 31011;
        // 受信ユーザ更新応答(相手)[Wait IX発呼機能]
        public static final int UPDATE_RCV_USER_REP = 31012;
        // 送信ユーザ追加応答(要求元)[Wait IX発呼機能]
        public static final int ADD_SND_USER_REP = 31021;
        // ユーザ退出応答(要求元)[Wait IX発呼機能]
        public static final int LEAVE_USER_REP = 31031;
        //受信切替要求
        public static final int SWITCH_RCV_REQ = 30043;
        //受信切替応答
        public static final int SWITCH_RCV_REP = 31043;

        // 棟情報更新通知
        public static final int BLD_INFO_UPDATE_NFY   = 29011;

        // 部屋情報更新通知
        public static final int ROOM_INFO_UPDATE_NFY   = 29012;

        // 端末更新情報通知
        public static final int TERM_INFO_UPDATE_NFY   = 29013;

        // スマホグループ情報更新通知
        public static final int SPGR_INFO_UPDATE_NFY   = 29014;

        // GWグループ情報更新通知
        public static final int GWGR_INFO_UPDATE_NFY   = 29015;

        // 端末登録解除通知
        public static final int SP_UNREG_NFY   = 29030;

        // 対象スマホグループ情報更新通知
        public static final int TGSPGR_INFO_UPDATE_NFY = 29021;

        // その他
        // 未対応エラー通知
        public static final int UNKNOWN_ERROR_REP = 60001;

        // SV内
        // SVサービスアプリ切断イベント
        public static final int SV_DISCNCT_EVT_DTCT = 50011;
        // SVサービアプリ接続イベント
        public static final int SV_CNCT_EVT_DTCT = 50001;

        // GDPR情報更新通知
        public static final int GDPR_UPDATE_NOTIFY       = 99999;
    }


    // メッセージ-3: ビデオコーデック種別
    public static final class AiaccLibVideoCodecTypeCode {
        /**
         * Zero is the reset value, meaning no codec has been chosen. These codec codes (1 to 3)
         * differ from the video payload numbers in AiaccLibVideoPayloadType (107 to 109), so the
         * two sets must not be substituted for each other.
         */
        public static final int VIDEO_NONE  = 0x0000;                    /*!< 設定項目初期化値	*/
        /**
         * The three H.264 profiles are numbered 1, 2 and 3 in that order. No value above 3 is
         * defined.
         */
        public static final int H264_BASELINE   = 0x0001;                      /*!< h264_baseline	*/
        public static final int H264_MAIN       = 0x0002;                      /*!< h264_main		*/
        public static final int H264_HIGH       = 0x0003;                      /*!< h264_high		*/
    }

    // メッセージ-4: ボイスコーデック種別
    public static final class AiaccLibVoiceCodecTypeCode {
        /**
         * Zero again means unset. The μ-law and A-law codes here (1 and 2) differ from their
         * payload numbers (0 and 8) in AiaccLibVoicePayloadType, and G.722 has a payload number
         * but no codec code in this group.
         */
        public static final int VOICE_NONE      = 0x0000;                               /*!< 設定項目初期化値	*/
        public static final int G711_U_LAW          = 0x0001;                            /*!< g711_u-law		*/
        public static final int G711_A_LAW          = 0x0002;                            /*!< g711_A-law		*/
    }

    // メッセージ-5: プレゼンスコード
    public static final class AiaccLibPresenceCode {
        /**
         * The value is two-state: 0 for none and 1 for all. No partial level is defined.
         */
        public static final int PRS_NONE = 0;    /*!< 無し 	*/
        public static final int PRS_ALL = 1;     /*!< 有り 	*/
    }

    // メッセージ-6: 端末情報認証ステータス
    public static final class AiaccLibDeviceInfoStsCode {
        /**
         * Only 0 means success. The nonzero values separate a client-certificate failure (1) from
         * a server-certificate failure (2).
         */
        public static final int AUTH_OK = 0;                       /*!< 成功 予備     	*/
        public static final int AUTH_C_NG = 1;           /*!< クライアント証明書エラー 	*/
        public static final int AUTH_S_NG = 2;                 /*!< サーバー証明書エラー 	*/
    }

    // メッセージ-7: アプリ端末種別
    public static final class AiaccLibAplTermTypeCode {
        /**
         * iOS is 0 and Android is 1, so a default-initialised int field reads as iOS unless it is
         * set explicitly.
         */
        public static final int IOS_TERM = 0;      /*!< iosサービスアプリ */
        public static final int ANDROID_TERM = 1;  /*!< androidサービスアプリ */
    }

    // メッセージ-8: システム種別
    public static final class AiaccLibSystemTypeCode {
        /**
         * Numbering starts at 1, so 0 matches no system type here and can signal an unset value.
         */
        public static final int SYSTEM_ADVANCE = 1;/*!< AdvanceX		*/
        public static final int SYSTEM_ZEH = 2;	    /*!< FX						*/
        public static final int SYSTEM_GIP = 3;     /*!< GIP					*/
    }

    // メッセージ-9: 中継ステータスコード
    public static final class AiaccLibRelayReturnCode {
        /**
         * Uses HTTP-style numbers: 200 is the only success, 4xx means a request problem, and 500
         * means a server problem.
         */
        public static final int RELAY_OK = 200;                   /*!< 中継成功.		*/
        public static final int RELAY_BAD_REQUEST = 400;          /*!< 中継失敗(パラメータエラー)		*/
        /**
         * 404 here specifically means the target IX terminal for an unlock request is not
         * registered on the SM side.
         */
        public static final int RELAY_NOT_FOUND = 404;            /*!< 解錠要求を行う IX端末が SMで未登録	*/
        public static final int RELAY_SERVER_ERROR = 500;         /*!< サーバーエラー						*/
        /**
         * 451 is declared last although it lies between 404 and 500, so the order of declaration
         * is not the numeric order.
         */
        public static final int RELAY_UNAVAILABLE_FOR_LEGAL = 451;/*!< 中継失敗(法律上/行政上の理由)		*/
    }

    // メッセージ-10: 規約同意ステータス
    public static final class AiaccLibGdprConsentCode {
        /**
         * Zero means no choice has been made yet, which is distinct from an explicit disagreement
         * (2).
         */
        public static final int GDPR_UNSET = 0;     /*!< 同意選択なし		*/
        public static final int GDPR_AGREE = 1;     /*!< 同意選択			*/
        public static final int GDPR_DISAGREE = 2;  /*!< 同意非選択			*/
        /**
         * 3 is a disagreement recorded on the IX side, kept apart from the user's own disagreement
         * (2).
         */
        public static final int GDPR_DISABLE_O = 3; /*!< IX側同意非選択		*/
    }

    // メッセージ-11: 自動録画ステータス
    public static final class AiaccLibAutoRecType {
        /**
         * OFF is 0 and ON is 1, so a zero-initialised field starts as OFF.
         */
        public static final int AUTOREC_OFF = 0;    /*!< OFF		*/
        public static final int AUTOREC_ON = 1;     /*!< ON		*/
    }

    // メッセージ-12: 録画保護ステータス
    public static final class AiaccLibRecProtect {
        /**
         * Same 0/1 layout as auto-record: protection is off unless the field is set to 1.
         */
        public static final int REC_PROTECT_OFF = 0;    /*!< OFF		*/
        public static final int REC_PROTECT_ON = 1;     /*!< ON		*/
    }

    // メッセージ-13: 音声録画メディアタイプ
    public static final class AiaccLibRecMediaType {
        /**
         * Numbering starts at 1. The combined value 3 equals 1 | 2, the bitwise OR of sound-only
         * and video-only.
         */
        public static final int REC_MEDIA_SOUNDONLY = 1;    /*!< 音声のみ	*/
        public static final int REC_MEDIA_VIDEOONLY = 2;    /*!< 映像のみ	*/
        public static final int REC_MEDIA_SOUNDVIDEO = 3;   /*!< 音声/映像	*/
    }

    // FECペイロードタイプ
    public static final class AiaccLibFecPayloadType {
        /**
         * -1 is a sentinel meaning the payload number is chosen automatically. It lies outside the
         * fixed value 100 and every payload number in the other groups.
         */
        public static final int FEC_PAYLOAD_AUTO = -1;  /*!< 自動	*/
        /**
         * 100 is the single fixed FEC payload number defined here.
         */
        public static final int FEC_PAYLOAD = 100;      /*!< FEC	*/
    }

    // ビデオペイロードタイプ
    public static final class AiaccLibVideoPayloadType {
        /**
         * -1 again means automatic selection. The fixed values 107, 108 and 109 follow the same
         * profile order as the codec codes 1, 2 and 3.
         */
        public static final int VIDEO_PAYLOAD_AUTO = -1;     /*!< 自動	*/
        public static final int VIDEO_PAYLOAD_H264_B = 107;  /*!< h264_baseline	*/
        public static final int VIDEO_PAYLOAD_H264_M = 108;  /*!< h264_main	*/
        public static final int VIDEO_PAYLOAD_H264_H = 109;  /*!< h264_high	*/
    }

    // ボイスペイロードタイプ
    public static final class AiaccLibVoicePayloadType {
        /**
         * -1 means automatic selection. Note that 0 is a real value here (G.711 μ-law), not
         * "none", unlike the zero in the voice codec codes.
         */
        public static final int VOICE_PAYLOAD_AUTO = -1;         /*!< 自動	*/
        public static final int VOICE_PAYLOAD_G711_U_LAW = 0;    /*!< g711_u-law	*/
        public static final int VOICE_PAYLOAD_G711_A_LAW = 8;    /*!< g711_A-law	*/
        /**
         * G.722 appears only as a payload number and has no entry among the voice codec codes.
         */
        public static final int VOICE_PAYLOAD_G722 = 9;          /*!< g722	*/
    }

    // 処理フラグ
    public static final class AiaccLibProcFlg {
        /**
         * 0 means the record is unchanged. The values 1, 2 and 3 mark an added, updated or deleted
         * record respectively.
         */
        public static final int NO_UPDATE = 0;  /*!< 更新なし	*/
        public static final int ADD_DT = 1;     /*!< 追加	*/
        public static final int UPDATE_DT = 2;  /*!< 更新	*/
        public static final int DELETE_DT = 3;  /*!< 削除	*/
    }

    // メッセージ-14: AWS メッセージ
    public static final class AiaccLibAWSStatusCode {
        /**
         * Both 200 and 206 count as success, so a success check must accept either value, not just
         * 200.
         */
        public static final int AWS_OK = 200;                  /*!< 正常 */
        public static final int AWS_PARTIAL = 206;             /*!< 正常 */
        /**
         * The 4xx block mirrors HTTP client errors. 402 and 405 carry app-specific meanings:
         * payment not completed and service paused.
         */
        public static final int AWS_BAD_REQ = 400;             /*!< 不正なリクエスト */
        public static final int AWS_NO_CHARGE = 402;           /*!< 電話支払い未完了 */
        public static final int AWS_FORBIDDEN = 403;           /*!< アクセス権限無し */
        public static final int AWS_NOT_FOUND = 404;           /*!< サービスへのアクセス権限なし */
        public static final int AWS_STOP_APP_SERVICE = 405;    /*!< サービス一時停止中 */
        public static final int AWS_CONFLICT = 409;            /*!< など。IFが特定できない */
        public static final int AWS_GONE = 410;                /*!< クライアント証明書エラー */
        public static final int AWS_PRECONDITION_FAILED = 412; /*!< など。IFが特定できない */
        /**
         * 429 is declared before 423, so the declaration order does not follow the numbers.
         */
        public static final int AWS_TOO_MANY_REQUESTS = 429;   /*!< リクエスト制限通過 */
        public static final int AWS_LOCKED = 423;              /*!< ロック中 */
        public static final int AWS_UNAVAILABLE_FOR_LEGAL = 451;/*!< 法律によるアクセス禁止 */
        /**
         * 500 is the last server-side code. Every value from 600 upward describes a failure on the
         * terminal or client side.
         */
        public static final int AWS_SERVER_ERROR = 500;        /*!< AWSサーバーエラー */
        /**
         * The 600 to 626 range holds client-side errors, from parsing and parameter problems
         * through network, TLS and certificate failures.
         */
        public static final int AWS_CLIENT_ERROR = 600;        /*!< AWSの AWSAgent解析不能エラー */
        public static final int AWS_SYSTEM_ERR = 601;          /*!< 端末システムエラー */
        public static final int AWS_LIB_BUILD_ERR = 602;       /*!< 共通ライブラリバージョンの不一致 */
        public static final int AWS_ROOTCAT_READ_ERR = 603;    /*!< ルートカテゴリー設定読込エラー */
        public static final int AWS_PARAM_ERR = 604;           /*!< パラメータ不正 */
        public static final int AWS_NETWORK_ERR = 605;         /*!< ネットワークエラー */
        /**
         * 606 covers access being refused when the cause is unknown. The more specific 403 comes
         * from the server side.
         */
        public static final int AWS_ACCESS_DENIED = 606;       /*!< アクセス不可(原因不明時) */
        public static final int AWS_CLIENT_TIMEOUT = 607;      /*!< 接続に失敗(タイムアウト) */
        /**
         * 608 and 614 to 617, together with 619, form the TLS and certificate group of client
         * errors.
         */
        public static final int AWS_TLS_HANDSHAKE_ERR = 608;   /*!< ハンドシェイクエラー */
        public static final int AWS_FILE_ACCESS_ERR = 609;     /*!< ファイルアクセスエラー */
        public static final int AWS_CLIENT_BAD_ARGS = 610;     /*!< 引数エラー */
        public static final int AWS_REDIR_ERR = 611;           /*!< リダイレクトエラー */
        public static final int AWS_CLIENT_INTERNAL_ERR = 612; /*!< 内部エラー */
        public static final int AWS_CLIENT_SERVER_ERR = 613;   /*!< サーバーエラー */
        public static final int AWS_CLIENT_CERT_ERR = 614;     /*!< クライアント証明書エラー */
        public static final int AWS_SSL_CIPHER_ERR = 615;      /*!< 暗号群不適合エラー */
        public static final int AWS_SSL_CACERT_ERR = 616;      /*!< CA証明書エラー */
        public static final int AWS_SSL_CRL_ERR = 617;         /*!< CRLエラー */
        public static final int AWS_INTERNAL_STATE_ERR = 618;  /*!< 内部状態エラー */
        public static final int AWS_SSL_PARAM_ERR = 619;       /*!< SSLパラメータエラー */
        /**
         * 620 to 626 each name one protocol, with one code per protocol.
         */
        public static final int AWS_HTTP_PROTOCOL_ERR = 620;   /*!< HTTPプロトコルエラー */
        public static final int AWS_FTP_PROTOCOL_ERR = 621;    /*!< FTPプロトコルエラー */
        public static final int AWS_TFTP_PROTOCOL_ERR = 622;   /*!< TFTPプロトコルエラー */
        public static final int AWS_LDAP_PROTOCOL_ERR = 623;   /*!< LDAPプロトコルエラー */
        public static final int AWS_RTSP_PROTOCOL_ERR = 624;   /*!< RTSPプロトコルエラー */
        public static final int AWS_SSH_PROTOCOL_ERR = 625;    /*!< SSHプロトコルエラー */
        public static final int AWS_TELNET_PROTOCOL_ERR = 626; /*!< TELNETプロトコルエラー */
    }

    /**
     * Library return codes use 0 for success and negative values for errors. The numbers are not
     * contiguous: -5, -6 and -10 are unused, and -12 is declared before -11. Test against the
     * named constants rather than against a range.
     */
    public static final class AiaccLibReturnCode {

        /**
         * 正常終了
         */
        public static final int AIACCLIB_OK = 0;

        /**
         * キュー異常
         */
        public static final int AIACCLIB_QUEUE_NG = -1;

        /**
         * 引数異常
         */
        public static final int AIACCLIB_CALLID_NG = -2;

        /**
         * MQTT接続異常
         */
        public static final int AIACCLIB_MQTT_NG = -3;

        /**
         * サービス状態異常
         */
        public static final int AIACCLIB_STATUS_NG = -4;

        /**
         * タイムアウト
         */
        public static final int AIACCLIB_ERROR_TIMEOUT = -7;

        /**
         * ネットワーク失敗
         */
        public static final int AIACCLIB_ERROR_NETWORK = -8;

        /**
        * 想定外エラー
        */
        public static final int AIACCLIB_NG = -9;

        /**
        * 証明書有効期限切れ
        */
        public static final int AIACCLIB_CERT_EXPIRED = -12;

        /**
         * 証明書異常
         */
        public static final int AIACCLIB_CERT_NG = -11;

        /**
         * TLSエラー
         */
        public static final int AIACCLIB_ERROR_TLS = -13;

    }

    /**
     * アプリ使用状態
     */
    public static final class AiaccLibAppUseStatus {

        /**
         * 使用中
         */
        public static final int USE = 0;

        /**
         * 未使用
         */
        public static final int UNUSE = 1;

    }

    /**
     * メッセージ結果
     */
    public static final class AiaccLibResultCode {

        /**
         * 成功
         */
        public static final int RESULT_OK = 0;

        /**
         * 失敗
         */
        public static final int RESULT_NG = 1;

        /**
         * 不一致
         */
        public static final int RESULT_UNMATCH = 2;
    }

    /**
     * 解錠設定
     */
    public static final class AiaccLibUnlockSetting {

        /**
         * 電気錠なし
         */
        public static final int UNLOCK_SLIDER_HIDE = 0;

        /**
         * スライダー1つ
         */
        public static final int UNLOCK_SLIDER_ONE = 1;

        /**
         * スライダー2つ
         */
        public static final int UNLOCK_SLIDER_TWO = 2;

    }

    /**
     * 切断 端末状態
     */
    public static final class AiaccLibDisconnectReason {

        /**
         * 正常切断
         */
        public static final int NORMAL_CALL_CLEARING       = 16; //Normal Call Clearing

        /**
         * 優先度の高い接続
         */
        public static final int PRIORITY_CALL_SWITCH       = 113; //Priority call switching

        /**
         * 自動切断（タイムアップ）
         */
        public static final int TIMEOUT_DISCONNECT         = 112; //Timeout disconnect

    }

    /**
     * 解錠コマンド通知のキー（鍵の状態）
     */
    public static final class AiaccLibKeyStatus {

        /**
         * ロック
         */
        public static final int LOCKED = 0;

        /**
         * 解錠
         */
        public static final int UNLOCKED = 1;

    }

    /**
     * 解錠コマンド通知のキー番号
     */
    public static final class AiaccLibKeyNum {

        /**
         * 1鍵目
         */
        public static final int FIRST_KEY = 1;

        /**
         * 2鍵目
         */
        public static final int SECOND_KEY = 2;

    }

    /**
     * プロプライエタリタグ
     */
    public static final class AiaccLibProprietyCode {

        /**
         * 不可
         */
        public static final int IMPOSSIBLE = 1;

        /**
         * 可能
         */
        public static final int POSSIBLE = 0;

    }

    /**
     * Reply
     */
    public static final class AiaccLibReplyCode {

        /**
         * 成功
         */
        public static final int REP_OK = 200;

        /**
         * 廃止
         */
        public static final int REP_GONE = 410;

        /**
         * 指定ファイル無し
         */
        public static final int REP_NOT_FOUND = 404;

        /**
         * 現在利用不可
         */
        public static final int REP_UNAVAILABLE = 480;

        /**
         * 該当アドレス無し
         */
        public static final int REP_NOT_EXIST = 481;

        /**
         * 割込み
         */
        public static final int REP_PRI_PROS = 487;

        /**
         * 通話中
         */
        public static final int REP_BUSY = 486;

        /**
         * 却下
         */
        public static final int REP_REJECTION = 603;

        /**
         * ここでは受付できない（再呼出中に、別の再呼出要求を受信）
         */
        public static final int REP_NOT_ACCEPT_HERE = 488;

        /**
         * 法律上の理由により利用不可(緊急通報) ※応答要求のみ
         */
        public static final int REP_UNAVAILABLE_FOR_LEGAL = 451;

    }

    /**
     * メディア方向属性
     */
    public static final class AiaccLibMediaDirection {

        /**
         * inactive
         */
        public static final int INACTIVE = 0;

        /**
         * sendonly
         */
        public static final int SENDONLY = 1;

        /**
         * recvonly
         */
        public static final int RCVONLY = 2;

        /**
         * sendrecv
         */
        public static final int SENDRCV = 3;

    }

}
