package jp.co.ixtevan.notification;

/**
 * プッシュ通知トークン登録の結果通知
 */
public interface RegistrationCallback {
    /** トークンを取得してサーバーへ送信した */
    void onTokenSent(String token);

    /** トークンを取得できなかった */
    void onTokenFailed(Exception e);
}
