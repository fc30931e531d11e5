/*
 * Decodes an H.264 stream with an asynchronous MediaCodec that renders into a
 * SurfaceTexture-backed surface. The input callback pulls packets from an IBuffer, replaces each
 * packet's leading 4-byte RTP timestamp with an Annex-B start code, and queues it by NAL type with
 * a presentation time derived from that timestamp. Frames are skipped until an SPS directly
 * followed by a PPS arrives. Recording listeners receive SPS, PPS and the first I-frame, then
 * every later packet. The output callback paces releases outside call and auto-record mode. Input
 * and output callbacks are serialized against createDecoder and stop through mLock and
 * mOutputLock.
 */
package jp.co.ixtevan.middle.videounit;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sync.SettingsSync;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.ixtevan.middle.bufferunit.IBuffer;

public class DecoderH264 {
	private static final String FALLBACK_CODEC = "OMX.google.h264.decoder";

	private static final int RECVBUFFER_SIZE_THRESH = 5;

	private static final boolean FORCE_SW_DECODE = false;

	private static final boolean USE_BLACKLIST = true;
	
	private static final String[] CODEC_BLACKLIST = {"OMX.Exynos.avc.dec", "c2.qti.avc.decoder"};

	/** RTPのTimeStamp，90kHz固定 */
	private static final int RTP_TS_KHZ = 90;

	/** 受信レートが遅い場合のディレイ */
	private static final long FRAME_DISP_DELAY_NS = 500_000_000L;

	private static final long GET_RCV_WAIT_TIME = 20;
	
	static final byte[] FILE_END_CODE = {0, 0, 0, 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	/**
	 * Written over the first four bytes of each received packet, which hold the RTP timestamp
	 * rather than a start code.
	 */
	private static final byte[] FRAME_START_CODE = {0, 0, 0, 1};
	private static final byte[] DUMMY_FRAME = {(byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF};
	private static final String TAG = "DecoderH264";
	private static final class NaluType {
		public static final int SPS = 0x67;

		public static final int PPS = 0x68;

		public static final int IFrame = 0x65;

		public static final int PFrame = 0x41;

		public static final int Dummy = 0x17;
	}
	private MediaCodec mDecoder;
	private MediaFormat mMediaFormat;
	private SurfaceTexture outTex = new SurfaceTexture(1, false);
	private Surface outSurf = new Surface(outTex);
	private PlayListener mPlayListener;
	private RecordListener mRecListener;
	private IBuffer mRecvBuffer;
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	private final Object mLock = new Object();
	private final Object mOutputLock = new Object();

	private long mDispTime = 0;
	private long mFirstDispTime = 0;
	private long mRtpTS = 0;	// RTPヘッダのTimeStamp
	private long mFirstRtpTS = 0;
	
	// 通話中か
	private boolean isCalling = false;
	/**
	 * Stays true until a PPS arrives immediately after an SPS, so decoding always resumes from
	 * fresh codec configuration.
	 */
	private boolean isDecodeSkip= true;

	private boolean isSpsReceived = false;

	// 録画開始済みかどうか
	private boolean canRecord = false;
	
	private boolean firstFrameProduced = false;
	/**
	 * Set by stop under mLock so input callbacks arriving during teardown return without touching
	 * the codec.
	 */
	private boolean isFlushing = false;
	public static final String ACTION_VIDEO_REC_START = "ACTION_VIDEO_REC_START";
	public static final String ACTION_FORMAT_CHANGED = "ACTION_FORMAT_CHANGED";
	public static final String ACTION_FIRST_FRAME_PRODUCED = "ACTION_FIRST_FRAME";
	
	private MediaCodec.Callback mCodecCallback = new MediaCodec.Callback() {

		@Override
		public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
			String errorStr = "Decoder Error " + e + " caused by " + e.getCause();

			e.printStackTrace();

			String recoverableStr = "■■■■■■■ isRecoverable():" + e.isRecoverable() + "  isTransient():" + e.isTransient();

			if (mDecoder != null) {
				if (e.isRecoverable()) {
					// Only recoverable errors reset the codec here, but the video view is
					// restarted in every case.
					mDecoder.reset();
				}
			}

			VideoModule.getInstance().videoViewRestart();
		}

		@Override
		public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
			synchronized (mLock) {
				if (isFlushing) {
					return;
				}
				
				String msg = "Input Buffer idx " + index;

				try {
					ByteBuffer inBuffer = mediaCodec.getInputBuffer(index);
					if (inBuffer == null) {
						// A buffer index must be queued back to be reused, so an unusable buffer
						// is returned with a one-byte payload and zero timestamp.
						mediaCodec.queueInputBuffer(index, 0, 1, 0, 0);
						return;
					}

					// Waits up to GET_RCV_WAIT_TIME for a packet; a null result returns the index
					// the same way as above.
					byte[] recvData = mRecvBuffer.getData(GET_RCV_WAIT_TIME);
										
					if (recvData == null) {
						mediaCodec.queueInputBuffer(index, 0, 1, 0, 0);
						return;
					}

					// ここまで来たら受信データがあるダンス！
					// 録画用listenerが登録されている場合
					if (mRecListener != null && canRecord) {
						// 受信データを録画サービスに渡す
						mRecListener.record_data_observ(recvData);
					}
					
					// 再生用のlistenerが登録されている場合
					if (mPlayListener != null) {
						// 終端だった場合終了処理を行う
						if (Arrays.equals(recvData, FILE_END_CODE)) {
							mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							VideoModule.getInstance().playVideoModuleFinish();
							return;
						}
					}
					// codec端末にnaluをいれるんだってさ
					int naluLength = FRAME_START_CODE.length + recvData.length - 4;
					byte[] nalu = new byte[naluLength];
					System.arraycopy(FRAME_START_CODE, 0, nalu, 0, FRAME_START_CODE.length);
					System.arraycopy(recvData, 4, nalu, FRAME_START_CODE.length, recvData.length-4);
					// mDispTime is 0 after createDecoder or a call-mode drop, so the next packet
					// anchors the timeline 500 ms in the future.
					if (mDispTime == 0) {
						mFirstRtpTS = getRtpTimeStamp(recvData);
						mFirstDispTime = System.nanoTime() + FRAME_DISP_DELAY_NS;
						mDispTime = mFirstDispTime;
						isDecodeSkip = true;
					}
					
					inBuffer.put(nalu, 0, naluLength);
					mRtpTS = getRtpTimeStamp(recvData);
					// The 90 kHz tick difference divided by 90 gives milliseconds, times 1,000,000
					// gives nanoseconds; 9000 ticks after the anchor gives mFirstDispTime plus
					// 100,000,000.
					mDispTime = mFirstDispTime +
							((mRtpTS - mFirstRtpTS)/RTP_TS_KHZ) * 1000_000L;

					int qSize = mRecvBuffer.getBufferSize();
					// Triggers when the computed time has already passed or, during a call, when
					// more than RECVBUFFER_SIZE_THRESH packets are waiting.
					if (mDispTime < System.nanoTime() || isCalling && RECVBUFFER_SIZE_THRESH < qSize) {
						// In a call the backlog is discarded, the timeline re-anchors on the next
						// packet and decoding waits for new SPS and PPS.
						if (isCalling) {
							isDecodeSkip = true;
							mDispTime = 0;
							mRecvBuffer.clearData();
							((Buffer)inBuffer).clear();
							mediaCodec.queueInputBuffer(index, 0, 1, 0, 0);
							return;
						} else {
							// Outside a call the anchor moves forward by FRAME_DISP_DELAY_NS from
							// this packet instead of dropping data.
							mFirstDispTime = mDispTime + FRAME_DISP_DELAY_NS;
							mFirstRtpTS = mRtpTS;
						}
						
					}
					long sleepTime = 0;
					if (!isCalling && !isAutoRec && oldTime != 0) {
						// oldTime holds the previous timestamp shifted left 16 bits plus the
						// previous tick delta in the low bits; with a zero low part, timestamps
						// 9000 then 12600 give 3600 ticks, 40 ms, and mDispTime grows by 40,000.
						long ticks = (mRtpTS << 16) - oldTime;
						ticks = ticks >> 16;
						if (ticks > 0) {
							sleepTime = ticks / RTP_TS_KHZ;
							msg = "Sleep " + sleepTime;
							mDispTime += sleepTime * 1_000L;
							sleepTime = (int) ticks;
						}
					}
					((Buffer)inBuffer).position(0);
					// Byte 4 is the first byte after the start code, the NAL header that selects
					// the queueing path.
					switch (inBuffer.get(4)) {
					case NaluType.SPS:
						mediaCodec.queueInputBuffer(index, 0, naluLength, mDispTime, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
						isSpsReceived = true;
						isDecodeSkip = true;
						spsData = recvData.clone();
						break;
					case NaluType.PPS:
						mediaCodec.queueInputBuffer(index, 0, naluLength, mDispTime, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
						if (isSpsReceived) {
							isDecodeSkip = false;
						}
						isSpsReceived = false;
						ppsData = recvData.clone();
						break;
					case NaluType.IFrame:
						if (isDecodeSkip) {
							mediaCodec.queueInputBuffer(index, 0, 1, 0, 0);
						} else {
							mediaCodec.queueInputBuffer(index, 0, naluLength, mDispTime, MediaCodec.BUFFER_FLAG_KEY_FRAME);
						}

						// H264形式のとき
						if ((mRecListener != null) && !canRecord && (spsData != null) && (ppsData != null)) {
							// SPSを録画サービスに送信
							mRecListener.record_data_observ(spsData);
							// PPSを録画サービスに送信
							mRecListener.record_data_observ(ppsData);
							// 今回のデータを録画サービスに送信
							mRecListener.record_data_observ(recvData);
							canRecord = true;
	
							LocalBroadcastManager.getInstance(null).sendBroadcast(new Intent(ACTION_VIDEO_REC_START));
						}
						break;
					case NaluType.PFrame:
						if (isDecodeSkip) {
							mediaCodec.queueInputBuffer(index, 0, 1, 0, 0);
						} else {
							mediaCodec.queueInputBuffer(index, 0, naluLength, mDispTime, 0);
						}
						break;
					case NaluType.Dummy:
						byte[] header = new byte[DUMMY_FRAME.length];
						// Compares the five bytes after the NAL header with DUMMY_FRAME; a match
						// signals end of stream, otherwise the buffer is returned empty-handed.
						System.arraycopy(nalu, 5, header, 0, DUMMY_FRAME.length);
						// Dummyフレームなら終端を示す
						if (Arrays.equals(header, DUMMY_FRAME)) {
							mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} else {
							mediaCodec.queueInputBuffer(index, 0, 1, 0, 0);
						}
						break;

					default:
						msg = "Unknown NAL unit type: " + inBuffer.get(4);
						mediaCodec.queueInputBuffer(index, 0, 1, 0, 0);
						break;
					}
					if (!isCalling && !isAutoRec) {
						// Saves this timestamp and tick delta for the next packet's pacing
						// calculation in the same non-call, non-auto-record mode.
						oldTime = (mRtpTS << 16);
						oldTime = (oldTime + sleepTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// Returns the index with an empty payload after any failure; a second
						// failure is ignored so the callback never throws.
						mediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
					} catch (Exception ex) {}
				}
			}
		}

		@Override
		public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index,
				@NonNull MediaCodec.BufferInfo bufferInfo) {

			synchronized (mOutputLock) {
				String msg = "Output Buffer " + index;

				if (mPlayListener != null) {
					// 再生のとき
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
						mPlayListener.play_data_end();
						VideoModule.getInstance().playVideoModuleStop();
					}
				}

				if (!firstFrameProduced) {
					firstFrameProduced = true;
					
					LocalBroadcastManager.getInstance(null).sendBroadcast(new Intent(ACTION_FIRST_FRAME_PRODUCED));
				}

				try {
					long now = System.nanoTime() - GET_RCV_WAIT_TIME;
					// 遅延モードの場合、タイミングを調整してリリースする
					if (!isCalling && !isAutoRec) {
						// Busy-waits until presentationTimeUs is no later than System.nanoTime()
						// minus GET_RCV_WAIT_TIME, then renders with that timestamp.
						while (bufferInfo.presentationTimeUs > now) {
							try {
								Thread.sleep(0, 10);
							} catch (InterruptedException ignore) {
								ignore.printStackTrace();
							}
							now = System.nanoTime() - GET_RCV_WAIT_TIME;
						}
					}

					mediaCodec.releaseOutputBuffer(index, bufferInfo.presentationTimeUs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
			String msg = "Encoder Change to " + mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) + " x " + mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(null);
			Intent intent = new Intent(ACTION_FORMAT_CHANGED);
			intent.putExtra("HEIGHT", mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
			intent.putExtra("WIDTH", mediaFormat.getInteger(MediaFormat.KEY_WIDTH));
			bm.sendBroadcast(intent);
			// Keeps the codec-reported format, whose size comes from the stream rather than the
			// 640 x 480 passed to createDecoder.
			mMediaFormat = mediaFormat;
		}
	};

	public DecoderH264() {
		// Detaches the texture from GL so a consumer can attach getOutTex to its own context.
		outTex.detachFromGLContext();
	}

	private int getRtpTimeStamp(byte[] bArray) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[] {
				bArray[0], bArray[1], bArray[2], bArray[3]});
		return bb.getInt();
	}
	
	private void createDecoder(int width, int height) {

		try {
			// Both locks are held so neither codec callback runs while mDecoder and its format are
			// replaced.
			synchronized (mLock) {
			synchronized (mOutputLock) {
				mMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
				mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
				mMediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);

				String msg = "MediaCodecの生成 " + width + " x " + height;
				mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
				
				msg = "Suggested codec type: " + mDecoder.getName();

				// 環境依存のコーデックを切り替える処理
				if (FORCE_SW_DECODE
				|| USE_BLACKLIST && (Arrays.asList(CODEC_BLACKLIST).contains(mDecoder.getName()))) {
					mDecoder.release();
					mDecoder = MediaCodec.createByCodecName(FALLBACK_CODEC);
					msg = "Due to blacklist, use SW codec type: " + mDecoder.getName();
				}

				// The handler thread is created once and reused until stop quits it.
				if (mHandlerThread == null) {
					mHandlerThread = new HandlerThread("H264DecodeHandlerThread");
					mHandlerThread.start();
				}
				if (mHandler == null) {
					mHandler = new Handler(mHandlerThread.getLooper());
				}
				mDecoder.setCallback(mCodecCallback, mHandler);
				Bundle params = new Bundle();
				params.putInt("drop-input-frames", 0);
				mDecoder.setParameters(params);
				mDecoder.configure(mMediaFormat, outSurf, null, 0);

				mDispTime = 0;
				// Clearing both timing fields makes the first packet to the new codec re-anchor
				// presentation times.
				oldTime = 0L;
			}}
		} catch (IOException e) {
			e.printStackTrace();
			mDecoder = null;
			
			SettingsSync.reportError(e);
		}
	}

	public SurfaceTexture getOutTex() {
		return outTex;
	}
	
	public boolean isFirstFrameProduced() {
		return firstFrameProduced;
	}
	
	private boolean isAutoRec = true;
	private long oldTime = 0L;
	public void setDecodingAutoRec(boolean isAutoRec) {

		this.isAutoRec = isAutoRec;
	}
	
	// 通話中フラグをいれるやつ
	public void setDecodingCall(boolean isCalling) {
		String msg = "setDecodingCall = " + isCalling;
		this.isCalling = isCalling;
	}

	public void setPlayListener(PlayListener listener) {
		String msg = "setPlayListener() listener = " + listener;
		mPlayListener = listener;
	}
	
	public void setRecListener(RecordListener listener) {
		String msg = "setRecListener() listener = " + listener;
		canRecord = false;
		mRecListener = listener;
	}
	
	/**
	 * Videoのためのrecvデータバッファの登録。既存のオブジェクトがある場合上書きされる。
	 */
	public void setVideoBuffer(IBuffer recvbuffer) {
		this.mRecvBuffer = recvbuffer;
	}

	public void start() {
		// Reset before creating the codec so the stream again waits for SPS and PPS and the
		// first-frame broadcast fires again.
		isDecodeSkip = true;
		isSpsReceived = false;
		firstFrameProduced = false;
		isFlushing = false;
		createDecoder(640, 480);
		if (mDecoder != null) {
			mDecoder.start();
		}
	}

	public void stop() {
		try {
			synchronized (mLock) {
				synchronized (mOutputLock) {
					if (mDecoder != null) {
						// The codec is flushed, stopped, reset and released in that order, with
						// isFlushing set first.
						isFlushing = true;
						mDecoder.flush();
						mDecoder.stop();
						mDecoder.reset();
						mDecoder.release();
					}

					if (mHandlerThread.isAlive()) {
						mHandlerThread.quitSafely();
						mHandlerThread = null;
						mHandler = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// flush/stopが失敗してもコーデックは解放する
			if (mDecoder != null) {
				mDecoder.release();
			}
		} finally {
			// Whatever happened above, the codec reference, recording state and stored SPS and PPS
			// are cleared, so a later start begins fresh.
			mDecoder = null;
			canRecord = false;
			spsData = null;
			ppsData = null;
		}
	}
	
	byte[] spsData;
	byte[] ppsData;
	
	public interface RecordListener {
		/** このコールバックは毎フレーム、録画用に受信データを渡すために呼び出されます。 */
		void record_data_observ(byte[] data);
	}
	
	public interface PlayListener {
		void play_data_end();
	}
}
