/*
 * Declares the contract for an RTP unit: set up RTCP, receiving and sending with payload types,
 * key material and SSRCs, then classify incoming packets, hand out the matching buffer for each
 * kind, and release everything.
 */
package jp.co.ixtevan.middle.rtpunit;

import jp.co.ixtevan.middle.bufferunit.IBuffer;

public interface IRTPPacketProcessor {
    
	public enum EnumPacketKind{
		VALID_PACKET,
		VALID_AUDIO_PACKET,
		VALID_VIDEO_PACKET,
		INVALID_PACKET,
	}
	
	public enum EnumBufferKind{
		RTP_AUDIO_SEND_BUFFER,
		RTP_AUDIO_RECV_BUFFER,
		RTP_VIDEO_RECV_BUFFER,
	}
	
	void initRTCP(byte[] initVector, int ssrc);
	
	void initRecvRTP(int avPayloadType, int fecPayloadType, int vPayloadType, byte[] initVector, int audioSsrc, int videoSsrc);
	
	void initSendRTP(int payloadType, int fecPayloadType, byte[] initVector, int ssrc);
	
	EnumPacketKind processRTPPacket(byte[] rtpPacket);
	
	IBuffer registerBuffer(EnumBufferKind kind);
	
	void release();

}
