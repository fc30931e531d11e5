/*
 * Java front for a native cipher library that the constructor loads. Setup calls install keys for
 * encrypting sent audio, decrypting received audio and video, and encrypting RTCP. The per-packet
 * calls pass both buffers and their lengths to the matching native function. Every native call
 * runs under one mutex, so a single instance can be shared by the send thread, the receive buffers
 * and the RTCP thread without native calls overlapping. A non-zero native result is reported
 * through SettingsSync.reportError and is not thrown.
 */
package jp.co.ixtevan.middle.rtpunit;

import app.sync.SettingsSync;

public class RTPPayloadCipher {
	
	/*
	 * enum
	 */
	public enum EnumMediaKind{
		RTP_CIPHER_AUDIO,
		RTP_CIPHER_VIDEO,
	}
	
	/*
	 * native invoke method
	 */
	private native int nativeInitEnCrypt(byte[] aKey, int aKeyLen);
	private native int nativeInitDeCrypt(byte[] aKey, int aKelLen);
	private native int nativeInitRTCP(byte[] aKey, int aKeyLen);
	private native int nativeAudioEnCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffEnc, int aBuffEncLen, int aHeaderLen, int aMaxLoop, short aSeqNo);
	private native int nativeAudioDeCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffDec, int aBuffDecLen, int aHeaderLen, int aMaxLoop, short aSeqNo);
	private native int nativeVideoRTCPEnCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffEnc, int aBuffEncLen, int aHeaderLen);
	private native int nativeVideoDeCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffDec, int aBuffDecLen, int aHeaderLen, int aMaxLoop, short aSeqNo);
	private native void nativeReleaseCipher();

	/*
	 * constant
	 */
	private final int RETURN_OK		= 0;
	
	/*
	 * parameter
	 */
	private final Object mutex;
	
	RTPPayloadCipher(){
        // Repeated loads of the same library by the same class loader are ignored by the JVM, so
        // building several instances is harmless.
        System.loadLibrary("aiartpjni");

		mutex = new Object();
	}
	
	/**
	 *  暗号化初期化処理
	 * @param aKey 暗号化キー（null：暗号なし）
	 * @param aKeyLen aKelyのバイト数
	 */
	void initEnCrypt(byte[] aKey, int aKeyLen) {
		synchronized (mutex) {
			// A failure is only reported, so callers go on to build buffers with this cipher
			// anyway.
			if(this.nativeInitEnCrypt(aKey, aKeyLen) != RETURN_OK){
				SettingsSync.reportError(new Exception("initEnCrypt Error"));
			}
		}
	}

	/**
	 * 復号化初期化処理
	 * @param aKey 暗号化キー（null:暗号なし）
	 * @param aKeyLen aKeyのバイト数
	 */
	void initDeCrypt(byte[] aKey, int aKeyLen) {
		synchronized (mutex) {
			if(this.nativeInitDeCrypt(aKey, aKeyLen) != RETURN_OK){
				SettingsSync.reportError(new Exception("initDeCrypt Error"));
			}
		}
	}
	/**
	 * RTCP暗号化初期化処理
	 * @param aKey
	 * @param aKeyLen
	 */
	void initRTCP(byte[] aKey, int aKeyLen) {
		synchronized(mutex) {
			if(this.nativeInitRTCP(aKey, aKeyLen) != RETURN_OK){
				SettingsSync.reportError(new Exception("initRTCP Error"));
			}
		}
	}
	
	/**
	 * 暗号・復号化解放処理
	 */
	public void releaseCipher() {
		synchronized (mutex) {
			this.nativeReleaseCipher();
		}
	}

	/**
	 * データを暗号化する
	 * @param aBuffer sound/video データのバッファー
	 * @param aBuffEnc 暗号化後のデータバッファー
	 * @param aHeaderLen RTPヘッダーサイズ（Byte）
	 * @param aMaxLoop 暗号化最大ループ数（Byte）
	 * @param aSeqNo シーケンス番号
	 */
	public void enCrypt(byte[] aBuffer, byte[] aBuffEnc, int aHeaderLen, int aMaxLoop, short aSeqNo) {
		// If either buffer is null, the call does nothing and reports nothing.
		if(aBuffer!=null && aBuffEnc!=null){
			synchronized(mutex){
				if(this.nativeAudioEnCrypt(aBuffer, aBuffer.length, aBuffEnc, aBuffEnc.length, aHeaderLen, aMaxLoop, aSeqNo) != RETURN_OK){
					SettingsSync.reportError(new Exception("enCrypt Error"));
				}
			}
		}
	}

	/**
	 * データを復号化する
	 * @param buff sound/video　データのバッファー
	 * @param buffDec 復号化後のデータバッファー
	 * @param headerLen　RTPヘッダーサイズ（Byte）
	 * @param maxLoop 復号化最大ループ数（Byte）
	 * @param seqNo シーケンス番号
	 * @param mediaKind 0:音声　1:画像
	 */
	public void deCrypt(byte[] buff, byte[] buffDec, int headerLen, int maxLoop, short seqNo, EnumMediaKind mediaKind) {
		if(buff!=null && buffDec!=null){
			synchronized(mutex) {
				int rc;
				// Any other kind, including null, takes the video decrypt path.
				if (EnumMediaKind.RTP_CIPHER_AUDIO == mediaKind){
					rc = this.nativeAudioDeCrypt(buff, buff.length, buffDec, buffDec.length, headerLen, maxLoop, seqNo);
					if (rc != RETURN_OK) {
						SettingsSync.reportError(new Exception("deCrypt Audio Error"));
						}
				}else {
					rc = this.nativeVideoDeCrypt(buff, buff.length, buffDec, buffDec.length, headerLen, maxLoop, seqNo);				
					if (rc != RETURN_OK) {
						SettingsSync.reportError(new Exception("deCrypt Video Error"));
						}

				}
			}
		}
	}
	
	public void RTCPenCrypt(byte[] aBuffer, byte[] aBuffEnc, int aHeaderLen) {
		if(aBuffer!=null && aBuffEnc!=null){
			synchronized(mutex){
				// RTCPPacketProcessor passes the 38-byte packet as aBuffer, the 16-byte body copy
				// as aBuffEnc and 8 as the header length.
				if(this.nativeVideoRTCPEnCrypt(aBuffer, aBuffer.length, aBuffEnc, aBuffEnc.length, aHeaderLen) != RETURN_OK){
					SettingsSync.reportError(new Exception("TCPenCrypt "
							+ "VideoTCP Error"));
				}
			}
		}

	}
}
