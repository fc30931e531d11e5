/*
 * Implements the RTP unit around one shared RTPPayloadCipher, used for RTCP, receiving and
 * sending. It creates the audio and video receive buffers and the audio send buffer, then routes
 * each incoming packet by version and payload type. Video packets go to the video buffer and their
 * length is added to the RTCP singleton's bitrate count. Audio and FEC packets go to the audio
 * buffer, and the first one after initRecvRTP() broadcasts RTP_GOT_FIRST_AUDIO_EVT. Requesting the
 * send buffer starts a thread that drains it to the UDP unit about every 20 ms, and release()
 * stops that thread, drops the buffers under m_bufferMutex and releases the cipher and RTCP.
 */
package jp.co.ixtevan.middle.rtpunit;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.util.Hex;

import jp.co.ixtevan.middle.bufferunit.AudioRecvBufferImpl;
import jp.co.ixtevan.middle.bufferunit.AudioSendBufferImpl;
import jp.co.ixtevan.middle.bufferunit.IBuffer;
import jp.co.ixtevan.middle.bufferunit.VideoRecvBufferImpl;
import jp.co.ixtevan.middle.videounit.VideoModule;

public class RTPPacketProcessorImpl implements IRTPPacketProcessor {
	public static String RTP_GOT_FIRST_AUDIO_EVT = "RTP_GOT_FIRST_AUDIO_EVT";
    /**
     * In milliseconds: the minimum spacing between sends, and the value passed to getData().
     */
    private final int GET_SENDDATA_WAIT_TIME = 20; 
	
	private RTPPayloadCipher m_rtpCipher;
	private AudioSendBufferImpl m_audioSendBuffer;
	private AudioRecvBufferImpl m_audioRecvBuffer;
	private VideoRecvBufferImpl m_videoRecvBuffer;
	private Thread m_audioSendThread;
	private boolean m_isStopRTPPacketSend;
	/**
	 * Time of the last non-null send; after construction, only the send thread updates it.
	 */
	private long	lastSendMillis;
	
	//音声受信Payload
	private int m_iAudioPayloadType;
	//映像受信Payload
	private int m_iVideoPayloadType;
	
	private int m_iFecPayloadType;

	private final Object m_bufferMutex;
	private boolean m_isFirstAudioReceived;

	public RTPPacketProcessorImpl(){
		m_rtpCipher = new RTPPayloadCipher();
		m_audioSendBuffer = null;
		m_audioRecvBuffer = null;
		m_videoRecvBuffer = null;
		m_audioSendThread = null;
		m_isStopRTPPacketSend = false;
		// -1 marks the payload types as unset until initRecvRTP() stores them.
		m_iAudioPayloadType = -1;
		m_iVideoPayloadType = -1;
		m_iFecPayloadType = -1;
		m_bufferMutex = new Object();
		m_isFirstAudioReceived = false;
		lastSendMillis = System.currentTimeMillis();
	}

	@Override
	public void initRTCP(byte[] initVector, int ssrc) {
		// The RTCP singleton receives this same cipher instance, so its encrypt calls and the RTP
		// calls are serialized on the cipher's one mutex.
		RTCPPacketProcessor.getInstance().init(ssrc, m_rtpCipher);		
	    // 暗号化キーをセットする
		if(initVector != null) {
			m_rtpCipher.initRTCP(initVector, initVector.length);
		}
	}

	@Override
	public void initRecvRTP(int avPayloadType, int fecPayloadType, int vPayloadType, byte[] initVector, int audioSsrc, int videoSsrc) {
		// A repeated call is ignored while the receive buffers exist; release() nulls them, which
		// allows a new setup.
		if(m_audioRecvBuffer != null || m_videoRecvBuffer != null){
			return;
		}
		m_isFirstAudioReceived = false;
		m_iAudioPayloadType = avPayloadType;
		m_iFecPayloadType = fecPayloadType;
		m_iVideoPayloadType = vPayloadType;
		// A null key gives buffers without a cipher, and the decrypt setup is then not called.
		if(initVector != null) {
			m_rtpCipher.initDeCrypt(initVector, initVector.length);
			m_audioRecvBuffer = new AudioRecvBufferImpl(m_rtpCipher, audioSsrc);
			m_videoRecvBuffer = new VideoRecvBufferImpl(m_rtpCipher, videoSsrc);
		}else{
			m_audioRecvBuffer = new AudioRecvBufferImpl(null, audioSsrc);
			m_videoRecvBuffer = new VideoRecvBufferImpl(null, videoSsrc);
		}
	}

	@Override
	public void initSendRTP(int payloadType, int fecPayloadType, byte[] initVector, int ssrc) {
		// Same guard for sending: a second call is ignored until release() nulls the send buffer.
		if(m_audioSendBuffer != null){
			return;
		}
		if(initVector != null) {
			m_rtpCipher.initEnCrypt(initVector, initVector.length);
			m_audioSendBuffer = new AudioSendBufferImpl(m_rtpCipher, payloadType, fecPayloadType, ssrc);
		}else{
			m_audioSendBuffer = new AudioSendBufferImpl(null, payloadType, fecPayloadType, ssrc);
		}
	}

	public boolean isFirstAudioReceived() {
		return m_isFirstAudioReceived;
	}

	@Override
	public EnumPacketKind processRTPPacket(byte[] rtpPacket) {
		if(rtpPacket == null || rtpPacket.length == 0) {
			return EnumPacketKind.INVALID_PACKET;
		}
        // VERSION が 02 でなければエラーを通知する
        if ((rtpPacket[0] & 0xC0) != 0x80) {
            String message = "Invalid payload packet: " + Hex.bytesToStringLowercase(rtpPacket);

            return EnumPacketKind.INVALID_PACKET;
        }
        
        // PayloadType が 未知の値でエラーを通知する
        byte payloadType = RTPPacketAnalyzer.getPayloadType(rtpPacket);
        		
        // Audio and FEC types both take the audio path; any other type goes to the video buffer if
        // it matches the video type and is invalid otherwise.
        if ((payloadType != m_iAudioPayloadType) && (payloadType != m_iFecPayloadType)) {
        		if (payloadType == m_iVideoPayloadType){
        			m_videoRecvBuffer.addDataNotify(rtpPacket);
        			// The packet is already queued when RETURN_NG comes back, which happens when RTCP has
        			// no cipher yet.
        			if(RTCPPacketProcessor.RETURN_NG == RTCPPacketProcessor.getInstance().addVideoPayloadLength(rtpPacket.length)) {
        				return EnumPacketKind.INVALID_PACKET;
        			}
        			
        			return EnumPacketKind.VALID_VIDEO_PACKET;
        		}
	        	String message = "Unknown payload packet: " + Hex.bytesToStringLowercase(rtpPacket);

	        return EnumPacketKind.INVALID_PACKET;
        }
        // The flag is set before broadcasting, so the event fires once per initRecvRTP(), which
        // clears it again.
        if (m_isFirstAudioReceived == false) {
        	m_isFirstAudioReceived = true;
            Intent intent = new Intent(RTP_GOT_FIRST_AUDIO_EVT);
            LocalBroadcastManager.getInstance(null).sendBroadcast(intent);
        }
		m_audioRecvBuffer.addDataNotify(rtpPacket);
		return EnumPacketKind.VALID_AUDIO_PACKET;
	}

	@Override
	public IBuffer registerBuffer(EnumBufferKind kind) {
		switch(kind){
		case RTP_AUDIO_SEND_BUFFER:
			// The thread is created once; release() nulls the reference after stopping the loop
			// through m_isStopRTPPacketSend. A thread made after release() runs again, while the
			// one release() stopped leaves its loop as it is no longer m_audioSendThread.
			if (m_audioSendThread == null) {
				m_isStopRTPPacketSend = false;
				m_audioSendThread = new Thread(new Runnable() {
					@Override
					public void run() {
						m_audioSendBuffer.clearData();
						while (m_isStopRTPPacketSend == false && m_audioSendThread == Thread.currentThread()) {
	    		      		long    currentTime = System.currentTimeMillis();
	    		      		// Throttle: if less than 20 ms has passed since the last send, the
	    		      		// thread sleeps 15 ms. A send 8 ms earlier still means a full 15 ms
	    		      		// sleep, so 23 ms pass before the next getData().
	    		      		if ((currentTime - lastSendMillis) < GET_SENDDATA_WAIT_TIME) {
	    		      			try {
	    		      				Thread.sleep(GET_SENDDATA_WAIT_TIME - 5);
	    		      			} catch(Exception e) {
	    		      			}
							}
	    		      		// Holding m_bufferMutex stops release() from nulling the buffer
	    		      		// between the null check and the send.
	    		      		synchronized(m_bufferMutex){
	    		      			if(m_audioSendBuffer != null ){
		    		      			byte[] sendData = m_audioSendBuffer.getData(GET_SENDDATA_WAIT_TIME);
		    		                if (sendData != null) {
		    		                	// Only a non-null read updates the timestamp, so while the
		    		                	// buffer yields nothing, later passes skip the sleep.
		    		                	lastSendMillis = currentTime;
		    		                	VideoModule.getInstance().mUdpUnit.sendData(sendData.clone());
		    		                }	    		      				
	    		      			}
	    		      		}
	    		      	}
					}
				});
				m_audioSendThread.start();
			}
			// Null if initSendRTP() has not been called yet.
			return m_audioSendBuffer;
		case RTP_AUDIO_RECV_BUFFER:
			return m_audioRecvBuffer;
		case RTP_VIDEO_RECV_BUFFER:
			return m_videoRecvBuffer;
		default:
			return null;
		}
	}

	@Override
	public void release() {
		// The flag and the nulled thread reference each end the send loop, and the null reference
		// lets a later registerBuffer() start a new thread.
		m_isStopRTPPacketSend = true;
		synchronized (m_bufferMutex) {
			m_audioSendBuffer = null;
			m_audioRecvBuffer = null;
			m_videoRecvBuffer = null;
			m_audioSendThread = null;
		}
		m_rtpCipher.releaseCipher();
		RTCPPacketProcessor.getInstance().release();
	}
}
