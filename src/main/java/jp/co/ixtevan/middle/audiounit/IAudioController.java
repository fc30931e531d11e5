package jp.co.ixtevan.middle.audiounit;

import jp.co.ixtevan.middle.rtpunit.IRTPPacketProcessor;

public interface IAudioController {
	public static final int RETURN_OK = 0;
	public static final int RETURN_NG = -1;
	
	public enum EnumCodecType {
		G711_ALAW,
		G711_ULAW,
		G722
	}
	
	public enum EnumAudioParam {
        MIC_GAIN,
        SP_GAIN
    }

	/**
	 * IAudioControllerの初期化
	 * 
	 * @param rtpPacketProcessor ボイスチャット用のRTP管理部
	 * @return RETURN_OK…正常終了 RETURN_NG…異常終了
	 */
	public int init(IRTPPacketProcessor rtpPacketProcessor, EnumCodecType codecType);
	/**
	 * IAudioControllerの終了処理
	 * 
	 */
	public void release();

	/**
	 * マイクサウンドデータをRTPPacketProcessorに送信するメソッド
	 * 
	 * @return RETURN_OK…正常終了 RETURN_NG…異常終了
	 */
	public int startMicToNet();

	/**
	 * 録音開始
	 * 
	 * @param fullPath 保存するファイルの絶対パス
	 * @return RETURN_OK…正常終了 RETURN_NG…異常終了
	 */
	public int startRecordToFile(String fullPath);

	/**
	 * スピーカーサウンドデータをRTPPacketProcessorから受信するメソッド
	 * 
	 * @return RETURN_OK…正常終了 RETURN_NG…異常終了
	 */
	public int startSpFromNet();

	/**
	 * マイクサウンドデータをRTPPacketProcessorに送信する機能の停止
	 * 
	 */
	public void stopMicToNet();

	/**
	 * 録音停止
	 */
	public void stopRecordToFile();

    /**
     * スピーカーサウンドデータをRTPPacketProcessorから受信する機能の停止
     * 
     */
	public void stopSpFromNet();

	/**
	 * 音声ゲインを設定します。
	 *
     * @param nParamId {@link EnumAudioParam}
     * @param value ゲイン値
     */
    public void setAudioParam(EnumAudioParam nParamId, int value);
}
