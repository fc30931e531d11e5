/*
 * Static helpers that read RTP fixed-header fields from a raw packet array. Each getter first
 * rejects null and arrays shorter than the 12-byte header, returning -1, so -1 serves as the
 * failure value throughout. getPayloadData instead returns null and also requires room for the
 * trailing tag.
 */
package jp.co.ixtevan.middle.rtpunit;

/**
 * パケットの各種情報を取得
 */
public class RTPPacketAnalyzer {
	
	//RTPヘッダ長
	public static final int RTP_HEADER_LENGTH = 12;
	private static final int RETURN_NG = -1;
	
	/**
	 *  Markerを取得
	 * @param rtpPacket 解析対象パケット
	 * @return Marker値(Markerなし：0、Markerあり：-1（符号拡張）、失敗：-1)
	 */
	public static byte getMarker(byte[] rtpPacket){
		if(rtpPacket == null) return RETURN_NG;
		if(RTP_HEADER_LENGTH > rtpPacket.length) return RETURN_NG;
		// Example: a second byte of 0xE0 gives -1 and 0x60 gives 0, because the arithmetic shift
		// spreads the top bit across the whole byte.
		byte result = (byte) (rtpPacket[1] >> 7);
		return result;
	}
	
	/**
	 *  Paddingを取得
	 * @param rtpPacket 解析対象パケット
	 * @return Padding値(成功：0か0x20、失敗：-1)
	 */
	public static byte getPadding(byte[] rtpPacket){
		if(rtpPacket == null) return RETURN_NG;
		if(RTP_HEADER_LENGTH > rtpPacket.length) return RETURN_NG;
		/*
		 * バイナリ表現で切り抜くことにより、Paddingビットのみを取り出す。
		 */
		byte result = (byte) (rtpPacket[0] & 0b00100000);
		return result;
	}
	
	/**
	 * RTPペイロードを取得
	 * @param rtpPacket 解析対象パケット
	 * @param cipherTagLen 暗号文タグ長
	 * @return ペイロードデータ(失敗：null)
	 */
	public static byte[] getPayloadData(byte[] rtpPacket, int cipherTagLen){
		if(rtpPacket == null) return null;
		if(RTP_HEADER_LENGTH + cipherTagLen > rtpPacket.length) return null;
		// Copies the bytes between the header and the trailing tag. A 172-byte packet with a
		// 10-byte tag yields 150 bytes, and a packet of exactly 12 bytes plus the tag yields an
		// empty array.
		byte[]	result = new byte[rtpPacket.length - RTP_HEADER_LENGTH - cipherTagLen];
		System.arraycopy(rtpPacket, RTP_HEADER_LENGTH, result, 0, rtpPacket.length - RTP_HEADER_LENGTH - cipherTagLen);
		return result.clone();
	}
	
	/**
	 * PayloadTypeを取得
	 * @param rtpPacket 解析対象パケット
	 * @return Payload数値
	 */
	public static byte getPayloadType(byte[] rtpPacket) {
		if(rtpPacket == null) return RETURN_NG;
		if(RTP_HEADER_LENGTH > rtpPacket.length) return RETURN_NG;
		/*
		 * byte形式ではサイン(符号：マイナス)が付くので後のデータ処理に支障が出る。
		 * よって、バイナリ表現で切り抜くことにより合わせ対応する。
		 */
		byte result = (byte) (rtpPacket[1] & 0b01111111);
		return result;
        
    }
	
	/**
	 * SequenceNumberを取得
	 * @param rtpPacket 解析対象パケット
	 * @return SequenceNumber数値
	 */
	public static short getSequenceNo(byte[] rtpPacket){
		if(rtpPacket == null) return RETURN_NG;
		if(RTP_HEADER_LENGTH > rtpPacket.length) return RETURN_NG;
		short ret;
		// Bytes 2-3 are read big-endian into a signed short, so numbers above 32767 come back
		// negative; 0xFFFF reads as -1, the same as the failure value.
		ret = (short) (rtpPacket[2] << 8 & 0xff00);
        ret = (short) (ret | (rtpPacket[3] & 0xff));
        return ret;
	}
	
	/**
	 * TimeStampを取得
	 * @param rtpPacket 解析対象パケット
	 * @return TimeStamp数値(成功：0～2^32-1、失敗：-1) 
	 */
	public static int getTimeStamp(byte[] rtpPacket){
		if(rtpPacket == null) return RETURN_NG;
		if(RTP_HEADER_LENGTH > rtpPacket.length) return RETURN_NG;
		int ret;
		// Bytes 4-7 are read big-endian, and each mask drops the sign extension of its byte.
		// Timestamps from 2^31 upward come back negative, and 0xFFFFFFFF equals the failure value
		// -1.
		ret = rtpPacket[4] << 24 & 0xFF000000;
		ret = ret | rtpPacket[5] << 16 & 0x00FF0000;
		ret = ret | rtpPacket[6] << 8 & 0x0000FF00;
		ret = ret | rtpPacket[7] & 0x000000FF;
		
		return ret;		
	}


}
