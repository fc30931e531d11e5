package app.media.call;

/** メディア通話の状態通知を受け取るリスナー。 */
public interface MediaCallListener {
    /** 通話接続の受信方向が開始された場合に呼び出します。 */
    void onReceiveStarted(MediaCallSession call);

    /** 通話接続の送信方向が開始された場合に呼び出されます。 */
    void onSendStarted(MediaCallSession call);

    /** 通話接続のメディアが停止された場合に呼び出されます。 */
    void onSessionStopped(MediaCallSession call);

    /**
     通話接続がエラーにより終了した場合に呼び出されます。
     **/
    void onSessionFailed(MediaCallSession call);
}
