package app.media.call;

import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;

/**
 通話の切り替えに対応するセッション。
 **/
public interface Switchable {
    /** 指定された cid に切り替え、新しいシグナリングパラメーターで通信を開始します。 */
    void switchOver(String cid, AiaccLibSignalingPrm newSignal);
}
