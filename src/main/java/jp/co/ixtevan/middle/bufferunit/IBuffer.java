package jp.co.ixtevan.middle.bufferunit;

/**
 * 送受信データバッファ。RTP処理部、音声制御部、デコーダーの間でデータを受け渡す。
 */
public interface IBuffer {

	/**
	 * バッファ内のデータを全て破棄する
	 */
	public void clearData();

	/**
	 * バッファ内のデータ数を取得する
	 *
	 * @return データ数
	 */
	public int getBufferSize();

	/**
	 * データを追加し、取得待ちがあれば通知する
	 *
	 * @param data 追加するデータ
	 */
	public void addDataNotify(byte[] data);

	/**
	 * 先頭のデータを取り出す。空の場合は最大timeoutMillisまで待つ
	 *
	 * @param timeoutMillis 待ち時間（ミリ秒）
	 * @return データ（無い場合はnull）
	 */
	public byte[] getData(long timeoutMillis);
}
