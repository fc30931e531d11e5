/*
 * Lets the Application object supply the RegistrationCallback that FcmTokenRegistrar looks up for
 * each completed token request.
 */
package jp.co.ixtevan.notification;

/**
 * トークン登録の結果通知先を提供する（Applicationが実装する）
 */
public interface CallbackProvider {
    RegistrationCallback getCallback();
}
