/*
 * Fetches the current FCM token and sends it to the server through AiacclibModule when it differs
 * from the registered one or sending is forced. All the work runs in the token task's completion
 * listener, which reports either a send or a failure to the callback the Application provides.
 */
package jp.co.ixtevan.notification;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.prefs.AppPrefs;
import jp.co.ixtevan.aiacclibdef.AiaccLibEndpointPrm;
import jp.co.ixtevan.aiacclibjni.AiacclibModule;
import jp.co.ixtevan.util.Logger;

/**
 * プッシュ通知(FCM)のトークンを取得してサーバーへ登録する
 * 送信中のトークンは "send_token" に保存し、サーバーの応答(200)で "token" に昇格する
 * （AiacclibModule.msg_callback_add_endpoint_rcv）。
 */
public final class FcmTokenRegistrar {
    private static final String TAG = FcmTokenRegistrar.class.getSimpleName();

    private FcmTokenRegistrar() {
    }

    /**
     * @param forceSend true: 登録済みのトークンと同じでも送信する
     */
    public static void startFcmService(Context context, final boolean forceSend) {
        Logger.logVerbose(TAG, "startFcmService()");
        // The application context outlives the caller, and it is the object that is checked for
        // CallbackProvider.
        final Context appContext = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // Resolved when the task completes; if the Application does not implement
                // CallbackProvider or returns null, no result is reported.
                RegistrationCallback callback = (appContext instanceof CallbackProvider)
                        ? ((CallbackProvider) appContext).getCallback() : null;
                // A successful task with a null result also counts as a failure; onTokenFailed
                // then receives null, since the task has no exception.
                if (!task.isSuccessful() || task.getResult() == null) {
                    Logger.logVerbose(TAG, "startFcmService() token fetch failed");
                    if (callback != null) {
                        callback.onTokenFailed(task.getException());
                    }
                    return;
                }
                String token = task.getResult();
                AppPrefs prefs = AppPrefs.getInstance();
                // With an empty default, a token is always sent when none has been confirmed yet.
                if (!forceSend && token.equals(prefs.getValue("token", ""))) {
                    Logger.logVerbose(TAG, "startFcmService() token already registered");
                    return;
                }
                prefs.setValue2("send_token", token);

                AiaccLibEndpointPrm prm = new AiaccLibEndpointPrm();
                prm.setkTokenInf(token);
                AiacclibModule.getInstance().wrap_add_endpoint_req(prm);
                if (callback != null) {
                    // Reports that the request was sent, not that the server accepted it.
                    callback.onTokenSent(token);
                }
            }
        });
    }
}
