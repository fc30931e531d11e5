/*
 * Process-wide singleton that drives call media and the playback of recorded video. For a call,
 * receive start and send start each create the RTP processor and audio controller if they are
 * missing, record the ICE sockets passed in, and set the status to ACTIVE. Video decoding then
 * reads from the processor's video buffer, and videoModuleStop tears everything down and drops the
 * processor and controller so the next call builds new ones. For playback, a recorded file is
 * parsed into records, queued with an end marker in the playback buffer, and fed to the same
 * decoder. The status also tracks pause and end of playback.
 */
package jp.co.ixtevan.middle.videounit;

import android.graphics.SurfaceTexture;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.middle.audiounit.AudioControllerImpl;
import jp.co.ixtevan.middle.audiounit.IAudioController;
import jp.co.ixtevan.middle.bufferunit.IBuffer;
import jp.co.ixtevan.middle.bufferunit.PlayFileRecvBufferImpl;
import jp.co.ixtevan.middle.rtpunit.IRTPPacketProcessor;
import jp.co.ixtevan.middle.rtpunit.RTPPacketProcessorImpl;
import jp.co.ixtevan.middle.udpunit.UDPUnit;
import jp.co.ixtevan.util.FileHelper;
import jp.co.ixtevan.util.Logger;

/**
 * 映像・音声の送受信と録画ファイル再生をまとめる。UDP部、RTP処理部、音声制御部、H264デコーダー、
 * 再生用バッファを持つ。RTP処理部と音声制御部は停止すると再利用できないため、通話ごとに作り直す。
 */
public class VideoModule {
	private static final String TAG = "VideoModule";

	/** この時間RTPを受信しなければ受信途絶とする */
	private static final long RTP_RECV_TIMEOUT = 10000;
	/**
	 * Every record in a recorded file must be preceded by this start code; readRecords rejects the
	 * file otherwise.
	 */
	private static final byte[] FRAME_START_CODE = {0, 0, 0, 1};
	/** 録画レコードの最小長（タイムスタンプ4byte + NALヘッダ） */
	private static final int RECORD_MIN_LENGTH = 5;

	public enum EnumVideoModuleStatus {
		ACTIVE,
		PAUSE,
		NOTACTIVE,
		END_PLAYBACK
	}

	public interface VideoCallback {
		void videoViewRestart();
	}

	private static VideoModule instance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized VideoModule getInstance() {
		if (instance == null) {
			instance = new VideoModule();
		}
		return instance;
	}

	/**
	 * Kept for the whole process; calls stop it and change its RTP unit instead of replacing it.
	 */
	public UDPUnit mUdpUnit = new UDPUnit();
	private RTPPacketProcessorImpl mRtpProcessor;
	private AudioControllerImpl mAudioController;
	private DecoderH264 mDecoder;
	private final IBuffer mPlayBuffer = PlayFileRecvBufferImpl.getInstance();
	/**
	 * Socket descriptors collected from the start calls; videoModuleStop(true) closes them, and
	 * every stop empties the list.
	 */
	private final List<Integer> mIceSockets = new ArrayList<Integer>();

	/**
	 * Volatile because the status is read and written outside the synchronized methods, including
	 * from the decoder thread through playVideoModuleStop.
	 */
	private volatile EnumVideoModuleStatus mStatus = EnumVideoModuleStatus.NOTACTIVE;
	private volatile String mActiveCallId;
	/**
	 * True only between decoder start and stop; it guards every mDecoder.stop() call.
	 */
	private volatile boolean mDecoding = false;
	private volatile boolean mRtpChecking = false;
	/**
	 * Both flags are saved at receive start and applied only when video decoding starts.
	 */
	private boolean mIsAutoRec = false;
	private boolean mIsCalling = true;
	private VideoCallback mCallback;

	private VideoModule() {
	}

	public EnumVideoModuleStatus getStatus() {
		return mStatus;
	}

	public String getActiveCallId() {
		return mActiveCallId;
	}

	public void setActiveCallId(String callId) {
		Logger.logVerbose(TAG, "setActiveCallId() " + mActiveCallId + " -> " + callId);
		mActiveCallId = callId;
	}

	public void setCallback(VideoCallback callback) {
		mCallback = callback;
	}

	/** デコーダーエラー時に映像ビューを作り直してもらう */
	public void videoViewRestart() {
		// Read once into a local so that a concurrent setCallback cannot change it between the
		// null check and the call.
		VideoCallback callback = mCallback;
		if (callback != null) {
			callback.videoViewRestart();
		}
	}

	/**
	 * The decoder is created lazily and then kept; calls and playback only stop and restart it.
	 */
	private synchronized DecoderH264 getDecoder() {
		if (mDecoder == null) {
			mDecoder = new DecoderH264();
		}
		return mDecoder;
	}

	public SurfaceTexture getOutTex() {
		return getDecoder().getOutTex();
	}

	public boolean isFirstFrameProduced() {
		// False while not decoding, even if the decoder still reports a first frame from an
		// earlier session.
		return mDecoding && mDecoder != null && mDecoder.isFirstFrameProduced();
	}

	/**
	 * Null outside a call, because stop releases the controller.
	 */
	public IAudioController getAudioController() {
		return mAudioController;
	}

	public void setRecListener(DecoderH264.RecordListener listener) {
		getDecoder().setRecListener(listener);
	}

	public void setPlayListener(DecoderH264.PlayListener listener) {
		getDecoder().setPlayListener(listener);
	}

	/**
	 * 受信開始。受信側の鍵はクライアント鍵で復号し、送り返すRTCP(REMB)はサーバ鍵で暗号化する。
	 *
	 * @param isAutoRec 自動録画再生のデコードか
	 * @param isCalling 通話中のデコードか（遅れたフレームを捨てる）
	 */
	public synchronized void videoModuleRecvStart(byte[] srtpServerKey, byte[] srtpClientKey,
			int soundPayloadType, int videoPayloadType, int fecPayloadType, int soundSsrc, int videoSsrc,
			boolean isAutoRec, int sockfd, int sockfd6, boolean isCalling, int soundCodec) {
		Logger.logInfo(TAG, "videoModuleRecvStart() PT " + soundPayloadType + "/" + videoPayloadType + "/" + fecPayloadType
				+ " SSRC " + soundSsrc + "/" + videoSsrc + " SOCKFD " + sockfd + "/" + sockfd6);
		// The processor and controller must exist before they are initialised below.
		prepareMedia(soundCodec);
		// Received media is decrypted with the client key, while the RTCP sent back below is
		// encrypted with the server key.
		mRtpProcessor.initRecvRTP(soundPayloadType, fecPayloadType, videoPayloadType, srtpClientKey, soundSsrc, videoSsrc);
		mRtpProcessor.initRTCP(srtpServerKey, videoSsrc);
		mIsAutoRec = isAutoRec;
		mIsCalling = isCalling;
		// addIceSocket skips descriptors of 0 or less, so a missing IPv4 or IPv6 socket is simply
		// not recorded.
		addIceSocket(sockfd);
		addIceSocket(sockfd6);
		// The processor is attached before receiving starts so that the first packets have a
		// handler.
		mUdpUnit.setRtpUnit(mRtpProcessor);
		mUdpUnit.startUdpRecv(sockfd6, sockfd);
		mStatus = EnumVideoModuleStatus.ACTIVE;
	}

	/** 受信映像のデコード開始 */
	public synchronized void videoModuleVideoStart() {
		// Must follow receive start; otherwise there is no video buffer to read, and the call does
		// nothing.
		if (mRtpProcessor == null) {
			Logger.logDebug(TAG, "videoModuleVideoStart() RTP processor not started");
			return;
		}
		DecoderH264 decoder = getDecoder();
		decoder.setDecodingAutoRec(mIsAutoRec);
		decoder.setDecodingCall(mIsCalling);
		decoder.setVideoBuffer(mRtpProcessor.registerBuffer(IRTPPacketProcessor.EnumBufferKind.RTP_VIDEO_RECV_BUFFER));
		decoder.start();
		mDecoding = true;
	}

	/** 送信開始。送信ペイロードタイプは音声コーデックから決める */
	public synchronized void videoModuleSendStart(byte[] srtpServerKey, int soundSsrc, int sockfd, int sockfd6, int soundCodec) {
		Logger.logInfo(TAG, "videoModuleSendStart() SSRC " + soundSsrc + " SOCKFD " + sockfd + "/" + sockfd6 + " codec " + soundCodec);
		// Send start may come before or after receive start; prepareMedia reuses what already
		// exists, so the codec given to whichever call comes first is the one the controller uses.
		prepareMedia(soundCodec);
		// AudioSendBufferImpl には (ペイロードタイプ, FECペイロードタイプ, SSRC) として渡る
		mRtpProcessor.initSendRTP(toPayloadType(toCodecType(soundCodec)), -1, srtpServerKey, soundSsrc);
		addIceSocket(sockfd);
		addIceSocket(sockfd6);
		mUdpUnit.setUdpSendSocket(sockfd6, sockfd);
		mStatus = EnumVideoModuleStatus.ACTIVE;
	}

	/** マイク音声の送信開始 */
	public synchronized void micDataSendStart() {
		// Does nothing outside a call, when the controller is null.
		if (mAudioController != null) {
			mAudioController.startMicToNet();
		}
	}

	/** 受信音声のスピーカー出力開始 */
	public synchronized void addStartSpeaker() {
		if (mAudioController != null) {
			mAudioController.startSpFromNet();
		}
	}

	/**
	 * 送受信を全て停止する
	 *
	 * @param closeSocket true:受け取ったICEソケットも閉じる
	 */
	public synchronized void videoModuleStop(boolean closeSocket) {
		Logger.logInfo(TAG, "videoModuleStop(" + closeSocket + ") sockets " + mIceSockets);
		// The watchdog is switched off first so that teardown cannot be reported as an RTP
		// timeout.
		mRtpChecking = false;
		// UDP receiving stops first, so no packet reaches a processor that is being released.
		mUdpUnit.stopUdpUnit();
		mUdpUnit.setRtpUnit(null);
		if (mAudioController != null) {
			mAudioController.release();
			mAudioController = null;
		}
		if (mDecoding) {
			mDecoding = false;
			mDecoder.stop();
		}
		if (mRtpProcessor != null) {
			mRtpProcessor.release();
			mRtpProcessor = null;
		}
		// With false, the sockets stay open but are no longer tracked here, because the list is
		// cleared below either way.
		if (closeSocket) {
			for (int socketFd : mIceSockets) {
				mUdpUnit.closeIceSocket(socketFd);
			}
		}
		mIceSockets.clear();
		mStatus = EnumVideoModuleStatus.NOTACTIVE;
	}

	/** 一時停止していた受信を再開する */
	public void videoModuleResume() {
		if (mStatus == EnumVideoModuleStatus.PAUSE) {
			mStatus = EnumVideoModuleStatus.ACTIVE;
		}
	}

	/**
	 * 再生画面（setCallbackした画面）の映像サーフェスが破棄されたら一時停止にする。
	 * サーフェスが作り直されると画面側が再開を呼ぶ。
	 */
	void videoModulePause(Object owner) {
		// Only the screen registered through setCallback can pause; surface loss on any other
		// screen is ignored.
		if (mStatus == EnumVideoModuleStatus.ACTIVE && owner != null && owner == mCallback) {
			Logger.logVerbose(TAG, "videoModulePause()");
			mStatus = EnumVideoModuleStatus.PAUSE;
		}
	}

	/** RTP受信間隔の監視開始 */
	public void rtpRecvCheckStart() {
		// The last-receive time is reset so that the timeout counts from now and not from an
		// earlier call.
		mUdpUnit.updateLastRecvTime();
		mRtpChecking = true;
	}

	/** RTP受信が途絶えていればNOTACTIVE */
	public EnumVideoModuleStatus getRtpCheckStatus() {
		// Last packet 10001 ms ago gives NOTACTIVE; exactly 10000 ms still counts as ACTIVE.
		if (mRtpChecking && mUdpUnit.getLastRtpRecvDiff() > RTP_RECV_TIMEOUT) {
			return EnumVideoModuleStatus.NOTACTIVE;
		}
		return EnumVideoModuleStatus.ACTIVE;
	}

	/** 録画映像ファイルを読み込み、再生用バッファに入れる */
	public boolean readFileToNalu(String path) {
		List<byte[]> records = readRecords(FileHelper.getInstance().getFile(path));
		if (records == null || records.isEmpty()) {
			return false;
		}
		// The buffer is cleared only after a successful read, so a bad file leaves its contents
		// unchanged.
		mPlayBuffer.clearData();
		for (byte[] record : records) {
			mPlayBuffer.addDataNotify(record);
		}
		// The end marker tells the decoder that input for this file is complete.
		mPlayBuffer.addDataNotify(DecoderH264.FILE_END_CODE);
		return true;
	}

	/** 録画映像ファイルが再生できるか */
	public boolean validateFile(File file) {
		List<byte[]> records = readRecords(file);
		return records != null && !records.isEmpty();
	}

	/** 再生用バッファの映像再生開始。タイムスタンプに合わせて表示する */
	public void playVideoModuleStart() {
		DecoderH264 decoder = getDecoder();
		decoder.setVideoBuffer(mPlayBuffer);
		// Playback keeps late frames and shows them by timestamp, unlike a call.
		decoder.setDecodingCall(false);
		decoder.setDecodingAutoRec(false);
		decoder.start();
		mDecoding = true;
		mStatus = EnumVideoModuleStatus.ACTIVE;
	}

	/** 映像再生停止。デコーダーのスレッドからも呼ばれる */
	public void playVideoModuleStop() {
		if (mDecoding) {
			mDecoding = false;
			mDecoder.stop();
		}
		mPlayBuffer.clearData();
		mStatus = EnumVideoModuleStatus.NOTACTIVE;
	}

	public void playVideoModuleResume() {
		if (mStatus == EnumVideoModuleStatus.PAUSE) {
			mStatus = EnumVideoModuleStatus.ACTIVE;
		}
	}

	/** ファイル終端まで入力した */
	public void playVideoModuleFinish() {
		mStatus = EnumVideoModuleStatus.END_PLAYBACK;
	}

	private void prepareMedia(int soundCodec) {
		if (mRtpProcessor == null) {
			mRtpProcessor = new RTPPacketProcessorImpl();
		}
		if (mAudioController == null) {
			mAudioController = new AudioControllerImpl();
			mAudioController.init(mRtpProcessor, toCodecType(soundCodec));
		}
	}

	private void addIceSocket(int socketFd) {
		// A descriptor passed twice, such as the same socket given to receive and send, is stored
		// once.
		if (socketFd > 0 && !mIceSockets.contains(socketFd)) {
			mIceSockets.add(socketFd);
		}
	}

	/** 音声コーデック種別（AiaccLibVoiceCodecTypeCode） */
	private static IAudioController.EnumCodecType toCodecType(int soundCodec) {
		// Any value other than A-law, including unknown ones, maps to u-law.
		if (soundCodec == AiaccLibDef.AiaccLibVoiceCodecTypeCode.G711_A_LAW) {
			return IAudioController.EnumCodecType.G711_ALAW;
		}
		return IAudioController.EnumCodecType.G711_ULAW;
	}

	private static int toPayloadType(IAudioController.EnumCodecType codecType) {
		switch (codecType) {
		case G711_ALAW:
			return AiaccLibDef.AiaccLibVoicePayloadType.VOICE_PAYLOAD_G711_A_LAW;
		case G722:
			return AiaccLibDef.AiaccLibVoicePayloadType.VOICE_PAYLOAD_G722;
		default:
			return AiaccLibDef.AiaccLibVoicePayloadType.VOICE_PAYLOAD_G711_U_LAW;
		}
	}

	/**
	 * 録画映像ファイルを読む。ファイルは [長さ4byte(BE)][00 00 00 01][レコード] の繰り返しで、長さは
	 * スタートコードとレコードの合計。レコードは [RTPタイムスタンプ4byte][NAL]。
	 * 途中で切れた最後の1件は読み捨てる。形式が違えばnull。
	 */
	private List<byte[]> readRecords(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		// The whole file is read into memory before any parsing.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		} catch (IOException e) {
			Logger.logError(TAG, "readRecords() " + file, e);
			return null;
		}
		List<byte[]> records = new ArrayList<byte[]>();
		int pos = 0;
		// A length field needs 4 bytes; fewer trailing bytes end the loop, and a file under 4
		// bytes gives an empty list, which callers treat as unplayable.
		while (pos + 4 <= data.length) {
			// Big-endian: bytes 00 00 00 09 give 9, the minimum of a 4-byte start code plus a
			// 5-byte record.
			int length = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
					| ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			pos += 4;
			// A length below that minimum means the file is not in this format, so the whole file
			// is rejected.
			if (length < FRAME_START_CODE.length + RECORD_MIN_LENGTH) {
				return null;
			}
			// A last entry that runs past the end is dropped, and the records before it are kept.
			if (pos + length > data.length) {
				break;
			}
			if (!Arrays.equals(Arrays.copyOfRange(data, pos, pos + FRAME_START_CODE.length), FRAME_START_CODE)) {
				return null;
			}
			// The stored record leaves out the start code: a 4-byte timestamp followed by the NAL
			// unit.
			records.add(Arrays.copyOfRange(data, pos + FRAME_START_CODE.length, pos + length));
			pos += length;
		}
		return records;
	}
}
