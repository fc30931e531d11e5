package app.media.call;

/**
 接続断の際に再接続できる通話セッション。
 **/
public interface Reconnectable {
    /**
     @return 再接続可能であれば true
     **/
    boolean canReconnect();

    /**
     再接続を開始する。
     **/
    void reconnect();
}
