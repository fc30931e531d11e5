/*
 * Holds the ringtone raw resources in the order of the stored "ringtone" number, and, in
 * ServerUrls, the REST endpoint URLs, each built as one base URL plus a fixed path. The base is
 * read from "new_server_url" when ServerUrls is first initialized, with DEFAULT_BASE_URL as the
 * fallback. setBaseUrl rebuilds every endpoint and stores the new base, so the next process start
 * uses the same base. The endpoint fields are public statics shared by all callers, and each read
 * sees whatever the latest applyBaseUrl call wrote.
 */
package jp.co.ixtevan.util;

import app.prefs.AppPrefs;
import jp.co.ixtevan.ixgsystem.R;

/**
 * 着信音リソースとサーバーURL
 */
public final class SoundResources {

    /** 着信音（設定 "ringtone" の番号順、0 が既定） */
    private static final int[] SOUND_IDS = {
            R.raw.ringtone1, R.raw.ringtone2, R.raw.ringtone3, R.raw.ringtone4, R.raw.ringtone5
    };

    private SoundResources() {
    }

    /**
     * Returns the array instance itself rather than a copy, and callers select a ringtone by
     * indexing it with the stored setting number.
     */
    public static int[] getSoundIds() {
        return SOUND_IDS;
    }

    /**
     * サーバーのURL
     * ベースURLはサーバーからの通知（kSrvURL）で切り替わり、"new_server_url" に保存される。
     * 各URLはベースURL + 固定パスで、setBaseUrl で作り直す。
     */
    public static class ServerUrls {
        private static final String TAG = ServerUrls.class.getSimpleName();

        /** ベースURLの初期値（clearAccount で戻す値と同じ） */
        private static final String DEFAULT_BASE_URL = "https://api.example/dev";

        public static String roomAppUrl;
        public static String regAppClientUrl;
        public static String unregAppClientUrl;
        public static String renameAppClientUrl;
        public static String registInfoUrl;
        public static String addressBookUrl;
        public static String targetAppGroupInfoUrl;
        public static String requestPasswordUrl;
        public static String checkConsentRoomUrl;
        public static String checkConsentTermUrl;
        public static String consentDocUrl;
        public static String autoRecSetUrl;
        public static String updateAutoRecSetUrl;
        public static String autoRecInfoUrl;
        public static String updateProtectSetUrl;
        public static String deleteAutoRecInfoUrl;

        static {
            applyBaseUrl((String) AppPrefs.getInstance().getValue("new_server_url", DEFAULT_BASE_URL));
        }

        private static synchronized void applyBaseUrl(String baseUrl) {
            roomAppUrl = baseUrl + "/room/app";
            regAppClientUrl = baseUrl + "/app/client/regist";
            unregAppClientUrl = baseUrl + "/app/client/unregist";
            renameAppClientUrl = baseUrl + "/app/client/rename";
            registInfoUrl = baseUrl + "/regist/info";
            addressBookUrl = baseUrl + "/addressbook";
            targetAppGroupInfoUrl = baseUrl + "/app/group/info";
            requestPasswordUrl = baseUrl + "/password/cert";
            checkConsentRoomUrl = baseUrl + "/consent/room";
            checkConsentTermUrl = baseUrl + "/consent/term";
            consentDocUrl = baseUrl + "/consent/doc";
            autoRecSetUrl = baseUrl + "/autorec/setting";
            updateAutoRecSetUrl = baseUrl + "/autorec/setting/update";
            autoRecInfoUrl = baseUrl + "/autorec/info";
            updateProtectSetUrl = baseUrl + "/autorec/protect";
            deleteAutoRecInfoUrl = baseUrl + "/autorec/info/delete";
        }

        /**
         * ベースURLを切り替えて保存し、各URLを作り直す
         */
        public static void setBaseUrl(String baseUrl) {
            Logger.logVerbose(TAG, "setBaseUrl()");
            // The endpoints are rebuilt before the base is stored, so code in this process
            // switches at once, and the stored value makes the static initializer pick the same
            // base after a restart.
            applyBaseUrl(baseUrl);
            AppPrefs.getInstance().setValue2("new_server_url", baseUrl);
        }

        /**
         * 通信サーバー(MQTT)のURLが更新された。RESTのURLはベースURLから作るため変更しない。
         */
        public static void onUrlUpdate(String serverUrl) {
            Logger.logVerbose(TAG, "onUrlUpdate()");
        }

        /**
         * 保存されたルート証明書（"root_ca"）。未登録の場合は空文字。
         */
        public static String getRootCa() {
            return (String) AppPrefs.getInstance().getValue("root_ca", "");
        }
    }
}
