/*
 * Builds an encrypted RTCP feedback packet that reports the video bitrate received, and sends it
 * periodically. init() writes the fixed 8-byte header with the SSRC into m_RtcpPacket and stores
 * the cipher. Each addVideoPayloadLength() call adds video bytes to a count, and the first call
 * after init() starts a thread. Every two seconds that thread calls sendPacket(), which builds a
 * packet with makeRTCPPacket(), hands it to the UDP unit and then zeroes the count. The count and
 * the packet template are shared between callers and that thread and are guarded by the instance
 * lock; release() clears the run flag to end the loop and releases the cipher.
 */
package jp.co.ixtevan.middle.rtpunit;

import app.sync.SettingsSync;

import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.util.Logger;

/**
 * パケット生成
 */
public class RTCPPacketProcessor {
	
	/**
	 * インスタンス取得
	 * @return RTCPパケット制御インスタンス
	 */
	static RTCPPacketProcessor getInstance(){
		return RTCPPacketProcessorDataHolder.INSTANCE;
	}

	/**
	 * Logs the array as hex in rows of eight bytes, with the last row taking what is left; a
	 * 20-byte array gives rows of 8, 8 and 4 bytes.
	 */
	private void byteDataLogOutput(final byte[] byteArray) {
        final int printlinelen = 8;
        for (int i = 0; i < byteArray.length; i += printlinelen) {
            final int linelen;
            if (i + printlinelen < byteArray.length) {
                linelen = printlinelen;
            } else {
                linelen = byteArray.length - i;
            }
            final StringBuilder str = new StringBuilder();
            for (int ii = i; ii < i + linelen; ii++) {
            	str.append(String.format("%02x ", byteArray[ii]));
            }
            Logger.logVerbose(TAG, str.toString());
        }
    }
	
	/**
	 * Holder class: INSTANCE is built on first getInstance() call, and the JVM's class
	 * initialisation makes that creation happen once.
	 */
	private static class RTCPPacketProcessorDataHolder {
		private static final RTCPPacketProcessor INSTANCE = new RTCPPacketProcessor();
	}
	
	/**
	 * Return codes of addVideoPayloadLength(); RTPPacketProcessorImpl compares the result against
	 * RETURN_NG.
	 */
	static final int RETURN_NG = -1;
	static final int RETURN_OK = 0;
	/**
	 * Packet layout is an 8-byte header plus a 16-byte body, 24 bytes in all; the output array
	 * adds 14 bytes for the cipher tag, so it is 38 bytes long.
	 */
	private final int RTCP_HEADER_LENGTH = 8;	//Unit:[Byte]
	private final int CIPHER_TAG_LENGTH = 14;	//Unit:[Byte]
	private final int RTCP_DATA_SIZE = 24;		//Unit:[Byte]
	private final int RTCP_PAYLOAD_TYPE = 206;
	private final int RTCP_PAYLOAD_LENGTH = 5;
	/**
	 * The bitrate is halved until it no longer exceeds this value (2^18), and the number of
	 * halvings becomes the exponent.
	 */
	private final int EXP_18 = 262144;
	/**
	 * Used both as the sleep between sends and as the divisor that turns the accumulated byte
	 * count into bits per second.
	 */
	private final int RTCP_SEND_INTERVAL = 2000;	//Unit:[msec]
	private final byte RTCP_VERSION = 2;			//バージョン
	private final byte RTCP_FMT = 15;
	private final byte SSRC_CNT = 1;				//通信最大参加者数
	private final byte[] m_uniqueId = {
			0x52,0x45,0x4D,0x42
	};												//"REMB"
	private final String TAG = RTCPPacketProcessor.class.getSimpleName();
	
	/**
	 * Set by every add and cleared by release(); the send thread reads it without the lock, hence
	 * volatile.
	 */
	private volatile boolean	m_runFlag;
	/**
	 * Video bytes seen since the last send; they are added under the instance lock and zeroed by
	 * the send thread under the same lock.
	 */
	private int				m_VideoPayloadLength;
	private int				m_VideoSSRC;
	private RTPPayloadCipher		m_RtpCipher = null;
	/**
	 * A running send thread leaves its loop once this no longer refers to it, for example after
	 * init() nulls it and a later add starts another thread.
	 */
	private volatile Thread	m_rtcpThread = null;
	/**
	 * The header bytes written by init() persist across sends, while bytes 8-23 are overwritten on
	 * each build.
	 */
	private byte[]			m_RtcpPacket = new byte[RTCP_DATA_SIZE];
	// ビットレートの指数値
	private byte m_brExp = 0;
	
	public RTCPPacketProcessor() {
	}
	
	/**
	 * Videoデータ帯域算出
	 * @return 送信用RTCPパケット
	 */
	private byte[] makeRTCPPacket() {
		Logger.logVerbose(TAG, "makeRTCPPacket() --START--");
		// The 24-byte plain packet is copied into the front of this array; sendBody is a separate
		// 16-byte copy of the body that goes to the cipher.
		byte[] packet = new byte[RTCP_DATA_SIZE+CIPHER_TAG_LENGTH];
		byte[]	sendBody = new byte[RTCP_DATA_SIZE-RTCP_HEADER_LENGTH];
		// Holds exactly the 16 body bytes: 4 zero bytes, 4 ID bytes, the count byte, 3 bitrate
		// bytes and 4 SSRC bytes.
		ByteBuffer work = ByteBuffer.allocate(16);
		
		//=============================================================================
		/**
		 * データサイズ＝＞[bit]に変換、送信間隔[sec]で割ってBPSを導出。
		 * [(データサイズ[byte」＊8」)/(間隔[msec]／1000)⇒[byte/msec]
		 * ＝＞(データサイズ[byte]＊8000)／(間隔[msec])
		 */
		int brBtotal = (m_VideoPayloadLength * 8) / (RTCP_SEND_INTERVAL/1000);	//1秒間のデータ量[bit/sec]
		// Example: 1,000,000 bytes counted gives 8,000,000 / 2 = 4,000,000 bit/s. Four halvings
		// give 250,000, which is at or below 262,144, so the exponent is 4 and the mantissa is
		// 250,000 (250,000 × 2^4 = 4,000,000).
		int cntExp = 0;
		//----↓↓実帯域から指数値を導出↓↓----
		while(brBtotal > EXP_18){
			brBtotal = brBtotal >> 1; //最上位から一つ下がるごとに右に1bitづつシフトする。
			cntExp++;
		}
		m_brExp = (byte)cntExp;		//指数値
		//----↑↑実帯域から指数値を導出↑↑----
		Logger.logVerbose(TAG, "指数値_m_brExp = " + m_brExp);
		//=============================================================================
		
		
		work.put((byte)0);				//送信元SSRC
		work.put((byte)0);				//(必要なし)
		work.put((byte)0);				//(必要なし)
		work.put((byte)0);				//(必要なし)
		work.put(m_uniqueId);			//"REMB"
		work.put(SSRC_CNT);				//(補足によるとnum[SSRC_feedback])
		/*=============================================================================
		 * byte maskExp = 0b1111_1100; //論理積BIT
		 * int 0b0000_0011_1111_1111_1111_1111
		 * byte (brExp+xxxxxx)(xxxxxxxx)(xxxxxxxx) 
		 */
		work.put((byte)(((m_brExp << 2) & 0xfc) | ((brBtotal >> 16) & 0x03)));		//MSB
		work.put((byte)(brBtotal >> 8));
		work.put((byte)(brBtotal));		//LSB
		// The same SSRC that init() wrote into header bytes 4-7.
		work.putInt(m_VideoSSRC);
		byte[] payload = work.array();
		// Writes the body from offset 8 onward, leaving init()'s header untouched.
		for(int ii = 0; ii < payload.length; ii++){
			m_RtcpPacket[ii+RTCP_HEADER_LENGTH] = payload[ii];
		}
		
		//-----↓↓ エンクリプトデータ生成 ↓↓-----
        System.arraycopy(m_RtcpPacket, 0, packet, 0, RTCP_DATA_SIZE);
        System.arraycopy(packet, RTCP_HEADER_LENGTH, sendBody, 0, RTCP_DATA_SIZE-RTCP_HEADER_LENGTH);

        Logger.logVerbose(TAG, "++++++++++++++++++++++++++++++ 送信用エリア");
        byteDataLogOutput(packet);
        Logger.logVerbose(TAG, "++++++++++++++++++++++++++++++ Bodyエリア");
        byteDataLogOutput(sendBody);

		// Without a cipher, the packet goes out with its body unencrypted and its last 14 bytes
		// still zero.
		if(m_RtpCipher != null ){
			m_RtpCipher.RTCPenCrypt(packet, sendBody, RTCP_HEADER_LENGTH);
		}
        //-----↑↑ エンクリプトデータ生成 ↑↑-----
		m_brExp = 0;
		Logger.logVerbose(TAG, "makeRTCPPacket() -- END --");
		return packet.clone();
	}
	
	/**
	 * Sends one packet through the video module's UDP unit. A result of 0 or a missing UDP unit is
	 * only logged, and the caller zeroes the count in either case.
	 */
	private void sendPacket(){
		Logger.logVerbose(TAG, "sendPacket() --START--");
		int lnByteData = 0;
		if(VideoModule.getInstance().mUdpUnit!=null){			
			lnByteData = VideoModule.getInstance().mUdpUnit.sendRtcp(makeRTCPPacket());	//RTCPパケットを送信する(送信成功時：byte数、送信失敗時：0)
			if(lnByteData == 0){
				Logger.logVerbose(TAG, "sendPacket() RTCPパケット送信失敗:送信データ長["+lnByteData+"]");
			}else{
				Logger.logVerbose(TAG, "sendPacket() RTCPパケット送信成功:送信データ長["+lnByteData+"]");
			}
		}else{
			Logger.logVerbose(TAG, "sendPacket() 関数内エラー（UdpUnitが未設定のためRTCPパケット送信失敗）");
		}
		Logger.logVerbose(TAG, "sendPacket() -- END --");
	}
	
	/**
	 * Videoデータサイズ加算
	 * @param additionalSize 加算するVideoデータサイズ
	 * @return 成功：0、失敗：-1
	 */
	synchronized int addVideoPayloadLength(int additionalSize){
		// Without a cipher, nothing is counted and no thread starts; RTPPacketProcessorImpl then
		// reports the packet as invalid.
		if(m_RtpCipher == null) {
			Logger.logVerbose(TAG, "addVideoPayloadLength() RtpCipherが未設定のため異常終了");
			return RETURN_NG;
		}
		m_VideoPayloadLength += additionalSize;
		m_runFlag = true;
		// Only one thread starts per init(); later adds only accumulate bytes.
		if(m_rtcpThread == null) {
			Logger.logVerbose(TAG, "addVideoPayloadLength() RTCPパケット送信スレッドを起動");
			m_rtcpThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Runs until release() clears m_runFlag, or until init() lets a new thread
					// take over. The count is reset after each send, under the lock that adds
					// take, so each packet reports the bytes seen during the previous interval.
					while(m_runFlag && m_rtcpThread == Thread.currentThread()) {
						synchronized (RTCPPacketProcessor.this) {
							sendPacket();
							m_VideoPayloadLength = 0;
						}
						// An interrupt only cuts the sleep short; it is reported, and the loop
						// goes on to its next check and send.
						try {
							Thread.sleep(RTCP_SEND_INTERVAL);
						} catch (InterruptedException e) {
							Logger.logVerbose(TAG, "addVideoPayloadLength() RTCPパケット送信スレッド異常発生");
                            SettingsSync.reportError(e);
                        }
					}
					
				}
			});
			m_rtcpThread.start();
		}
		
		return RETURN_OK;
	}
	
	/**
	 * 初期化
	 * @param sendSsrc 送信SSRC
	 * @param rtpCipher RTP暗号化復号・インスタンス
	 */
	public void init(int sendSsrc, RTPPayloadCipher rtpCipher){
		Logger.logVerbose(TAG, "init() --START--");
		m_VideoSSRC = sendSsrc;
		m_RtpCipher = rtpCipher;
		// Nulling the thread reference makes the next add start a new send thread.
		m_VideoPayloadLength = 0;
		m_rtcpThread = null;
		Arrays.fill(m_RtcpPacket, (byte)0);
		// 0x8F is version 2 in the top two bits with FMT 15.
		m_RtcpPacket[0] = (byte) 0x8F;
		// Byte 1 is payload type 206. Bytes 2-3 hold the length in 32-bit words minus one: 24
		// bytes is 6 words, so the value is 5.
		m_RtcpPacket[1] = (byte) RTCP_PAYLOAD_TYPE;
		m_RtcpPacket[2] = (byte) 0x00;
		m_RtcpPacket[3] = (byte) RTCP_PAYLOAD_LENGTH;
		// Bytes 4-7 hold the sender SSRC in big-endian order.
		m_RtcpPacket[4] = (byte) (m_VideoSSRC >> 24);
		m_RtcpPacket[5] = (byte) (m_VideoSSRC >> 16);
		m_RtcpPacket[6] = (byte) (m_VideoSSRC >>  8);
		m_RtcpPacket[7] = (byte) (m_VideoSSRC);
		Logger.logVerbose(TAG, "init() -- END --");
	}
	
	/**
	 * 解放
	 */
	public void release(){
		Logger.logVerbose(TAG, "release() --START--");
		// The send thread stops at its next loop check, which can come up to one interval later.
		m_runFlag = false;
		if(m_RtpCipher != null) {
			m_RtpCipher.releaseCipher();
		}
		Logger.logVerbose(TAG, "release() -- END --");
	}

}
