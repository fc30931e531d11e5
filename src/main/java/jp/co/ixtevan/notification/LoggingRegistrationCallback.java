/*
 * Implements RegistrationCallback by writing each result to the verbose log.
 */
package jp.co.ixtevan.notification;

import jp.co.ixtevan.util.Logger;

/**
 * トークン登録の結果をログに出す。トークンの値そのものはログに出さない。
 */
public class LoggingRegistrationCallback implements RegistrationCallback {
    private static final String TAG = LoggingRegistrationCallback.class.getSimpleName();

    public LoggingRegistrationCallback() {
    }

    @Override
    public void onTokenSent(String token) {
        // Logs only whether the token was empty: "" stays "", and any other value becomes "****".
        Logger.logVerbose(TAG, "onTokenSent() token = " + (token.isEmpty() ? "" : "****"));
    }

    @Override
    public void onTokenFailed(Exception e) {
        // e may be null when the token task succeeded without a result.
        Logger.logVerbose(TAG, "onTokenFailed() " + e);
    }
}
