/*
 * Bridges Java to a native UDP library for sending and receiving RTP and RTCP. Senders and the
 * receive thread use socket descriptors chosen here, preferring the ICE socket over the plain one.
 * startUdpRecv runs a background loop that hands each datagram to the RTP processor and stamps the
 * last receive time read by getLastRtpRecvDiff. stopUdpUnit closes the native sockets and zeroes
 * both descriptors, which ends the receive loop.
 */
package jp.co.ixtevan.middle.udpunit;

import jp.co.ixtevan.middle.rtpunit.IRTPPacketProcessor.EnumPacketKind;
import jp.co.ixtevan.middle.rtpunit.RTPPacketProcessorImpl;
import jp.co.ixtevan.middle.videounit.VideoModule;

public class UDPUnit {

	static {
		System.loadLibrary("aiaudpjni");
	}
	/**
	 * Each native receive reads at most this many bytes (100 KiB) into the shared recvData array.
	 */
	private final int BUFFER_SIZE = 1024*100;

	private RTPPacketProcessorImpl rtpProcessor;
	/**
	 * Volatile because stopUdpUnit zeroes it from another thread and the receive loop polls it to
	 * decide when to exit.
	 */
	private volatile int recvSockfd = 0;
	private int sendSockfd = 0;
	private byte[] recvData = new byte[BUFFER_SIZE];
	private volatile long mLastRecvTime = 0L;

	public void closeIceSocket(int socketFd){
		if (socketFd > 0) {
			nativecloseSock(socketFd);
		}
	}

	/**
	 * Returns milliseconds since the last valid packet, or 0 if nothing has been received since
	 * startUdpRecv reset the stamp.
	 */
	public long getLastRtpRecvDiff(){
		if( mLastRecvTime!=0L ){
			return System.currentTimeMillis() - mLastRecvTime;
		}
		return 0L;
	}

	/**
	 * UDPデータの送信。
	 * @param sendData 送信データ格納
	 */
	public int sendData(byte[] sendData){
		if (sendSockfd <= 0) {
			return 0;
		}
		return nativesendtoData(sendData, sendData.length);
	}
	
	/**
	 * RTCPデータの送信。
	 * @param sendData 送信データ格納
	 */
	public int sendRtcp(byte[] sendData){
		// RTCP is sent through the receive socket, so it is gated on recvSockfd rather than
		// sendSockfd.
		if (recvSockfd <= 0) {
			return 0;
		}
		return nativesendtoRtcp(sendData, sendData.length);
	}
	
	/**
	 * RTPパケット処理部を設定
	 * @param processor
	 */
	public void setRtpUnit(RTPPacketProcessorImpl processor){
		rtpProcessor = processor;
	}

	/**
	 * UDP送信用ソケットの設定。
	 */
	public void setUdpSendSocket(int udpSendSockFd, int iceSendSockFd){
		int sendFd = 0;
		// The ICE descriptor wins when positive; if neither is positive the native side is given 0
		// and sendData returns 0.
		if (iceSendSockFd > 0) {
			sendFd = iceSendSockFd;
		} else if (udpSendSockFd > 0) {
			sendFd = udpSendSockFd;
		}
		nativesetSendUdpSocketFd(sendFd);
		sendSockfd = sendFd;
	}

	/**
	 * UDP受信スレッドの開始。
	 * @param socketFd
	 */
	public void startUdpRecv(final int socketFd, final int iceSockFd){
		// Cleared before the thread starts so getLastRtpRecvDiff reports 0 until the first packet
		// arrives.
		mLastRecvTime = 0L;
		Thread udpRtpRecvThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// UDPアクロバチックなことやってる
				int udpRtpSockFd = 0;
				if (iceSockFd > 0) {
					udpRtpSockFd = iceSockFd;
				} else if (socketFd > 0) {
					udpRtpSockFd = socketFd;
				}
				nativesetRecvUdpSocketFd(udpRtpSockFd);
				recvSockfd = udpRtpSockFd;
				int recvCt = 0;
				while (recvSockfd != 0) {

					int length = nativerecvfromData(recvData, recvData.length);
					// A zero or negative length ends the loop, so a failing or closed socket stops
					// the thread.
					if (length <= 0) {
						String msg = "受信終了" + length;
						break;
					}
					// recvData is reused on the next read, so the processor gets its own copy of
					// exactly length bytes.
					byte[] vData = new byte[length];
					System.arraycopy(recvData, 0, vData, 0, length);
					if (rtpProcessor != null && recvSockfd != 0) {
						// While video is paused packets are not processed, but the timestamp is
						// still refreshed so the idle time does not grow.
						if (VideoModule.getInstance().getStatus() == VideoModule.EnumVideoModuleStatus.PAUSE) {
							updateLastRecvTime();

						} else {
							EnumPacketKind ret = rtpProcessor.processRTPPacket(vData);

							if( ret != EnumPacketKind.INVALID_PACKET ){
								if( ret == EnumPacketKind.VALID_AUDIO_PACKET || ret == EnumPacketKind.VALID_PACKET ){
									updateLastRecvTime();
								}
								//空データは除く
								if(recvCt < 20){
									recvCt++;
									String msg = "udp receive packet : length = " + length;
								}
							}
						}
					}
				}
			}
		});
		udpRtpRecvThread.start();
	}

	/**
	 * 受信、送信の両方を終了させるメソッド。
	 */
	public void stopUdpUnit(){
		nativecloseUdpSock();
		this.recvSockfd = 0;
		this.sendSockfd = 0;
	}

	public void updateLastRecvTime(){
		mLastRecvTime = System.currentTimeMillis();
	}
	
	private native void nativesetSendUdpSocketFd(int socketFd);
	private native void nativesetRecvUdpSocketFd(int socketFd);
	private native int nativesendtoData(byte[] data, int size);
	private native int nativesendtoRtcp(byte[] data, int size);
	private native int nativerecvfromData(byte[] data, int size);
	private native void nativecloseSock(int socketFd);
	private native void nativecloseUdpSock();

}
