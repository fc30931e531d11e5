/*
 * Connects the device's audio hardware to an RTP packet processor: one background thread plays
 * decoded network audio through an AudioTrack and sends native-encoded microphone frames to a send
 * buffer. Call init first to store the processor and codec. startMicToNet and startSpFromNet each
 * register a buffer, set a working flag and start the single audio thread if none exists. The loop
 * runs until both stop flags are set, and release waits for it. initSemaphore guards the
 * AudioRecord and AudioTrack fields; the audio thread holds it for its whole run. Recording to
 * file collects matching speaker and mic frames and writes them as a two-channel WAV when
 * recording stops.
 */
package jp.co.ixtevan.middle.audiounit;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sync.SettingsSync;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.middle.bufferunit.IBuffer;
import jp.co.ixtevan.middle.rtpunit.IRTPPacketProcessor;
import jp.co.ixtevan.util.Logger;

/**
 * Caller threads write the flag and buffer fields, and the one audio thread polls them on every
 * loop pass.
 */
public class AudioControllerImpl implements IAudioController {
	
	/**
	 * Local broadcast action, sent once per file recording when the first frame is captured.
	 */
	public static final String ACTION_AUDIO_REC_START = "ACTION_AUDIO_REC_START";
	
	/**
	 * Encodes one frame of mic samples into the bytes that are added to the send buffer.
	 */
	private native byte[] nativeReadMicData(short[] input, int sdrLength);

	private native void nativeReleaseAudio();

	/**
	 * Decodes one received payload into PCM samples for the AudioTrack; a null result is played as
	 * silence.
	 */
	private native short[] nativeWriteSpData(byte[] input, int rcvLength );

	/**
	 * Called from initInputs with the codec ordinal and playBufferSize * 2, which is 640 because
	 * playBufferSize is fixed at 320.
	 */
	private native void nativeInitAudio(int codecNum, int spLength, String cfgFile);

	private native void nativeSetAudioParam(int paramId, int value);

    /**
     * Wait value passed to IBuffer.getData on each loop pass that reads speaker data.
     */
    private final int GET_SPDATA_WAIT_TIME = 1;
    /**
     * Frame size in samples: 160 samples at 8000 Hz is 20 ms, or 320 bytes of 16-bit PCM, which is
     * also the buffer size requested for both devices.
     */
    private final int READ_WRITE_LENGTH = 160;
    /**
     * Size of the scratch array for the first non-blocking mic reads, whose samples are dropped.
     */
    private final int DISCARD_BUFFER_MAX_LENGTH = 32768;
    private final int SAMPLE_RATE = 8000;
    /**
     * Milliseconds release waits in join before it blocks on initSemaphore.
     */
    private final int THREAD_WAIT_MAX_TIME = 2000;
    /**
     * Each failed attempt sleeps INIT_ATTEMPT_DELAY, including the tenth, so one device can spend
     * up to 10 * 700 ms = 7 s retrying.
     */
    private final int INIT_ATTEMPT_COUNT = 10;
    private final int INIT_ATTEMPT_DELAY = 700;
    private final boolean INIT_WAIT_FOREGROUND = true;
    private final boolean DEBUG_FILE_REC = false;
    private static final String TAG = "AudioController";

	/**
	 * Send buffer for mic data; non-null means it is registered, and thread teardown sets it back
	 * to null so the next startMicToNet registers again.
	 */
	private IBuffer m_micBuffer = null;
	/**
	 * Receive buffer for speaker data; set and cleared in the same way as m_micBuffer.
	 */
	private IBuffer m_spBuffer = null;
	private IRTPPacketProcessor m_rtpPacketProcessor = null;
	private AudioRecord m_audioRecord = null;
    private AudioTrack m_audioTrack = null;
    private Thread m_audioThread = null;
    private FileOutputStream m_outFileStream = null;
    /**
     * Speaker frames for file recording; entry i of this list and of m_recordMicData come from the
     * same loop pass. The lists are synchronized because the audio thread appends to them while
     * stopRecordToFile reads them on the caller's thread.
     */
    private List<short[]> m_recordData = Collections.synchronizedList(new ArrayList<short[]>());
    private List<short[]> m_recordMicData = Collections.synchronizedList(new ArrayList<short[]>());
    /**
     * Working flags turn each data path on; stop flags end the audio loop only when both are true.
     */
    private boolean m_isMicWorking = false;
    private boolean m_isSpWorking = false;
    private boolean m_isMicThreadStop = false;
    private boolean m_isSpThreadStop =false;

    /**
     * Set once initInputs has called native init; release calls nativeReleaseAudio only when it is
     * set.
     */
    private boolean m_nativeInitFlag = false;
    private EnumCodecType activeCodec = EnumCodecType.G711_ULAW;
    
    // Playback buffer size and audio session ID shared by record and track
    private int playBufferSize = 0, iAudioSessionID = 0;
	
	public AudioControllerImpl(){
		System.loadLibrary("");
	}


	/**
	 * Returns at once if init never stored a processor. Otherwise it sets both stop flags, gives
	 * the thread up to 2 s to exit, then frees any devices that are still held.
	 */
	@Override
	public void release() {
		if (m_rtpPacketProcessor == null) {
			return;

		}

        m_isMicThreadStop = true;
        m_isSpThreadStop = true;

        if (m_audioThread != null && m_audioThread.isAlive()) {
            try {
                m_audioThread.join(THREAD_WAIT_MAX_TIME);
            } catch (InterruptedException e) {
                SettingsSync.reportError(e);
            }
        }
        // The audio thread holds this semaphore until its teardown ends, so if join timed out this
        // call blocks until the thread finishes.
        initSemaphore.acquireUninterruptibly();

        if (m_audioRecord != null) {
            m_audioRecord.release();
            m_audioRecord = null;
        }
        if (m_audioTrack != null) {
            m_audioTrack.release();
            m_audioTrack = null;
        }
        initSemaphore.release();

        // With the processor cleared, startMicToNet and startSpFromNet return RETURN_NG until init
        // is called again.
        m_rtpPacketProcessor = null;

        if (m_nativeInitFlag) {
            nativeReleaseAudio();
        }
    }
	
	/**
	 * Touches no hardware. It stores the processor and codec and clears both stop flags so the
	 * next thread's loop can run. initOutputs sets playBufferSize again.
	 */
	@Override
	public int init(IRTPPacketProcessor rtpPacketProcessor, EnumCodecType codecType) {
	    if (rtpPacketProcessor == null) {
			return RETURN_NG;
		}

        playBufferSize = 0;
		m_rtpPacketProcessor = rtpPacketProcessor;
        activeCodec = codecType;
        m_isMicThreadStop = false;
        m_isSpThreadStop = false;

		return RETURN_OK;
	}
	
	

    /**
     * Prepends a 44-byte RIFF/WAVE header for 16-bit two-channel PCM. Example: 8000 Hz gives a
     * byte rate of 8000 * 2 * 2 = 32000, and dataLength 640 gives a RIFF size of 676.
     */
    private byte[] createWavData(byte[] wavData, int sampleRate, int dataLength) {
        
        byte[] ckIDbyte                  = new byte[] {'R', 'I', 'F', 'F'};
        byte[] ckSizeInt                 = intToBytes(dataLength+36);
        byte[] waveIDbyte                = new byte[] {'W', 'A', 'V', 'E'};
        byte[] fmtIDbyte                 = new byte[] {'f', 'm', 't', ' '};
        byte[] fmtChunkSizeInt           = intToBytes(16);
        byte[] audioFormatTypeUnsignedShort     = new byte[] {1, 0, 2, 0};   // PCM, 2ch(スピーカー, マイク)
        byte[] samplingRateInt           = intToBytes(sampleRate);
        byte[] bytesPerSecondInt         = intToBytes(sampleRate * 2 * 2);
        byte[] blockAlignUnsignedShort   = new byte[] {4, 0, 16, 0};  // 4byte/サンプル, 16bit
        byte[] dataIDbyte                = new byte[] {'d', 'a', 't', 'a'};
        byte[] dataChunkSizeInt          = intToBytes(dataLength);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(ckIDbyte);
            baos.write(ckSizeInt);
            baos.write(waveIDbyte);
            baos.write(fmtIDbyte);
            baos.write(fmtChunkSizeInt);
            baos.write(audioFormatTypeUnsignedShort);
            baos.write(samplingRateInt);
            baos.write(bytesPerSecondInt);
            baos.write(blockAlignUnsignedShort);
            baos.write(dataIDbyte);
            baos.write(dataChunkSizeInt);
            baos.write(wavData);
        } catch (IOException e) {
            SettingsSync.reportError(e);
            // On an IOException it returns whatever bytes were written before the failure.
            return baos.toByteArray();
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Example: 36 becomes {36, 0, 0, 0}.
     */
    private byte[] intToBytes(int value) {
        // リトルエンディアン
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
    
    /**
     * Writes each sample low byte first; 0x1234 becomes 0x34, 0x12, and -1 becomes 0xFF, 0xFF.
     */
    private byte[] shortArrayToBytes(short[] shortData) {
        byte[] result = new byte[shortData.length * 2];
        for (int i = 0; i < shortData.length; i++) {
            result[i * 2] = (byte) (shortData[i] & 0x00ff);
            result[i * 2 + 1] = (byte) ((shortData[i] & 0xff00) >> 8);
        }
        return result;
    }
    
    /**
     * Makes the check and start one step, so concurrent startMicToNet and startSpFromNet calls
     * create only one thread. The thread sets m_audioThread to null in teardown, which allows a
     * new one later.
     */
    private final Semaphore threadStartSemaphore = new Semaphore(1);
    private void startAudioThreadIfNeeded() {
        threadStartSemaphore.acquireUninterruptibly();
        if (m_audioThread == null) {
            startAudioThread();
        }
        threadStartSemaphore.release();
    }

    private final Semaphore initSemaphore = new Semaphore(1);

    /**
     * Outputs are initialized first, and inputs only if outputs succeeded. The semaphore is
     * released before both calls because each one acquires it, and a Semaphore is not reentrant.
     */
    private boolean reinitAll() {
        initSemaphore.acquireUninterruptibly();

        Logger.logTrace(TAG, "Reinit all");

        // Tear down everything, if we were previously initialized
        if (m_audioRecord != null && m_audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            Logger.logInfo(TAG, "Tearing down inputs");
            m_audioRecord.stop();
            m_audioRecord.release();
            m_audioRecord = null;
        }
        if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            Logger.logInfo(TAG, "Tearing down outputs");
            m_audioTrack.stop();
            m_audioTrack.release();
            m_audioTrack = null;
        }
        // A session ID of 0 makes the new AudioTrack generate its own session.
        iAudioSessionID = 0;

        initSemaphore.release();

        // (re)initialize everything
        boolean result = initOutputs();
        if (result) {
            result = initInputs();
        }

        return result;
    }

    private boolean initOutputs() {
        initSemaphore.acquireUninterruptibly();
        boolean result = false;

        Logger.logInfo(TAG, "Init outputs");

        if (waitForegroundIfNeeded(false)) {
            // AudioTrack for playing
            int initAttemptCount = INIT_ATTEMPT_COUNT;
            while (initAttemptCount > 0) {
                initAttemptCount--;
                Logger.logInfo(TAG, "Init AudioTrack attempt " + (INIT_ATTEMPT_COUNT - initAttemptCount));
                // The hardware minimum is only logged; the buffer actually used is one frame of
                // 320 bytes.
                playBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                Logger.logInfo(TAG, "Out buffer size (hw) = " + playBufferSize);
                playBufferSize = READ_WRITE_LENGTH * 2;
                Logger.logInfo(TAG, "Out buffer size (sw) = " + playBufferSize);
                m_audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        playBufferSize,
                        AudioTrack.MODE_STREAM,
                        iAudioSessionID);
                if (AudioTrack.STATE_INITIALIZED == m_audioTrack.getState()) {
                    break;
                } else {
                    Logger.logDebug(TAG, "AudioTrack init failure");
                    try {
                        Thread.sleep(INIT_ATTEMPT_DELAY);
                        m_audioTrack.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            //Set our fresh sessionID
            final int newAudioSessionId = m_audioTrack.getAudioSessionId();
            if (AudioTrack.STATE_INITIALIZED != m_audioTrack.getState()) {
                Logger.logDebug(TAG, "Total failure initializing outputs");
                SettingsSync.reportError(new Exception("AudioTrack Uninitialized"));
                m_audioTrack.release();
                m_audioTrack = null;
            } else {
                //It initialized, so see if we need to keep the session ID...
                if (iAudioSessionID == 0 && iAudioSessionID != newAudioSessionId)
                    iAudioSessionID = newAudioSessionId;
                result = true;
            }
            if (m_audioTrack != null) {
                Logger.logInfo(TAG, "Out buffer size (real) = " + m_audioTrack.getBufferSizeInFrames());
            }
            Logger.logInfo(TAG, "Finish init outputs");
        } else {
            Logger.logDebug(TAG, "Failed to wait until foreground when initializing outputs");
        }
        initSemaphore.release();
        return result;
    }

    /**
     * Creates the AudioRecord with the same retry scheme as initOutputs, enables echo cancellation
     * and initializes the native codec.
     */
    private boolean initInputs() {
        initSemaphore.acquireUninterruptibly();
        boolean result = false;

        Logger.logInfo(TAG, "Init inputs");

        if (waitForegroundIfNeeded(true)) {
            // AudioRecord for recording
            Logger.logInfo(TAG, "In buffer size (hw) = " + AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT));
            Logger.logInfo(TAG, "In buffer size (sw) = " + READ_WRITE_LENGTH * 2);
            int initAttemptCount = INIT_ATTEMPT_COUNT;
            while (initAttemptCount > 0) {
                initAttemptCount--;
                Logger.logInfo(TAG, "Init AudioRecord attempt " + (INIT_ATTEMPT_COUNT - initAttemptCount));
                m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        READ_WRITE_LENGTH * 2);
                if (AudioRecord.STATE_INITIALIZED == m_audioRecord.getState()) {
                    break;
                } else {
                    Logger.logDebug(TAG, "AudioRecord init failure");
                    try {
                        Thread.sleep(INIT_ATTEMPT_DELAY);
                        m_audioRecord.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (AudioRecord.STATE_INITIALIZED != m_audioRecord.getState()) {
                SettingsSync.reportError(new Exception("AudioRecord Uninitialized"));
                Logger.logDebug(TAG, "AudioRecord init complete failure");
                m_audioRecord.release();
                m_audioRecord = null;
            } else {
                // Replaces the track's session ID with the record's, so the echo canceller below
                // is attached to the capture session.
                iAudioSessionID = m_audioRecord.getAudioSessionId();
                result = true;
            }
            if (m_audioRecord != null) {
                Logger.logInfo(TAG, "In buffer size (real) = " + m_audioRecord.getBufferSizeInFrames());
            }

            // The effect is created only for a non-zero session and is not kept in a field.
            if (iAudioSessionID != 0) {
                AcousticEchoCanceler audioEffect = AcousticEchoCanceler.create(iAudioSessionID);
                if( audioEffect != null)
                    audioEffect.setEnabled(true);
            }

            // Runs whenever the foreground wait succeeded, even if the AudioRecord failed.
            nativeInitAudio(activeCodec.ordinal(), playBufferSize * 2, null);
            m_nativeInitFlag = true;
            Logger.logInfo(TAG, "Finish init inputs");
        } else {
            Logger.logDebug(TAG, "Failed to wait until foreground when initializing inputs");
        }
        initSemaphore.release();
        return result;
    }

	/**
	 * The thread initializes devices, runs the frame loop and then tears everything down.
	 */
	private void startAudioThread() {
        Logger.logInfo(TAG, "Starting audio thread");
        m_audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo(TAG, "Audio thread started");

                if (reinitAll()) {
                    // hold the init lock while the audio loop runs
                    initSemaphore.acquireUninterruptibly();
                    short[] micInput = new short[READ_WRITE_LENGTH];
                    // stays all zeros, used as silence
                    short[] silence = new short[READ_WRITE_LENGTH];
                    short[] spOutput = new short[READ_WRITE_LENGTH];
                    short[] discardData = new short[DISCARD_BUFFER_MAX_LENGTH];
                    m_audioTrack.play();
                    m_audioRecord.startRecording();

                    int readSamples = 0, totalSamples = 0, zeroSamples = 0;
                    // discard first received samples, might be backlog
                    while (readSamples <= 0) {
                        readSamples = m_audioRecord.read(discardData, 0, DISCARD_BUFFER_MAX_LENGTH, AudioRecord.READ_NON_BLOCKING);
                        totalSamples += readSamples;
                        int read;
                        // count leading zero samples
                        for (read = 0; read < DISCARD_BUFFER_MAX_LENGTH && read < readSamples && discardData[read] == 0; ++read) {
                        }
                        zeroSamples += read;
                    }
                    Logger.logInfo(TAG, "Discarded " + totalSamples + " samples of mic data, zeros=" + zeroSamples);

                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                        Logger.logVerbose(TAG, "Set priority OK");
                    } catch (Exception ex) {
                        Logger.logDebug(TAG, "Set SpThread priority failed: " + ex.getMessage());
                        SettingsSync.reportError(ex);
                    }

                    // Exits only when both stop flags are set; stopping one direction alone leaves
                    // the loop running.
                    while (!(m_isSpThreadStop && m_isMicThreadStop)) {
                        // get sp data from rtpPacket
                        if (m_isSpWorking) {
                            byte[] sdData = m_spBuffer.getData(GET_SPDATA_WAIT_TIME);
                            if (sdData != null) {
                                // native method that decodes rtp data
                                spOutput = nativeWriteSpData(sdData, sdData.length);
                                if (spOutput == null) {
                                    spOutput = silence;
                                }
                            } else {
                                spOutput = silence;
                            }

                            // write to audiotrack
                            m_audioTrack.write(spOutput.clone(), 0, spOutput.length);
                        } else {
                            // write to audiotrack
                            m_audioTrack.write(silence.clone(), 0, READ_WRITE_LENGTH, AudioTrack.WRITE_NON_BLOCKING);
                        }

                        // get mic data
                        m_audioRecord.read(micInput, 0, READ_WRITE_LENGTH);

                        if (m_isMicWorking) {
                            byte[] srData = nativeReadMicData(micInput, READ_WRITE_LENGTH);
                            m_micBuffer.addDataNotify(srData);
                        }

                        // save data for recording to file
                        if (m_outFileStream != null) {
                            m_recordData.add(spOutput.clone());
                            if (m_isMicWorking == false) {
                                m_recordMicData.add(silence);
                            } else {
                                m_recordMicData.add(micInput.clone());
                            }
                            // A size of 1 means this is the first frame since startRecordToFile
                            // cleared the lists, so the event fires once per recording.
                            if (m_recordData.size() == 1) {
                                Intent broadCastIntent = new Intent(ACTION_AUDIO_REC_START);
                                LocalBroadcastManager.getInstance(null).sendBroadcast(broadCastIntent);
                                Logger.logTrace(TAG, "Rec Start event");
                            }
                        }
                    }
                } else {
                    Logger.logDebug(TAG, "Audio thread init all failed, bailing out!");
                    // Taken on the failure path too, so the release at the end of teardown stays
                    // balanced.
                    initSemaphore.acquireUninterruptibly();
                }
                //teardown
                Logger.logInfo(TAG, "Audio thread tearing down");
                // Teardown clears both buffers, the working flags and m_audioThread, so later
                // start calls register again and start a new thread.
                m_isSpWorking = false;
                if (m_audioTrack != null) {
                    m_audioTrack.stop();
                    m_audioTrack.release();
                }
                m_audioTrack = null;
                m_spBuffer = null;

                m_isMicWorking = false;
                if (m_audioRecord != null) {
                    m_audioRecord.stop();
                    m_audioRecord.release();
                }
                m_audioRecord = null;
                m_micBuffer = null;
                iAudioSessionID = 0;

                m_audioThread = null;
                initSemaphore.release();
                Logger.logInfo(TAG, "Audio thread has finished");
            }
        });
        m_audioThread.start();
    }
    
    /**
     * Does nothing if a send buffer is already registered. It does not clear the stop flag; only
     * init does that.
     */
    @Override
    public int startMicToNet() {
        if (m_micBuffer == null) {
            if (m_rtpPacketProcessor == null) {
                Logger.logDebug(TAG, "startMicToNet RTP processor NG");
                return RETURN_NG;
            } else {
                m_micBuffer = m_rtpPacketProcessor.registerBuffer(IRTPPacketProcessor.EnumBufferKind.RTP_AUDIO_SEND_BUFFER);
                if (m_micBuffer == null) {
                    Logger.logDebug(TAG, "");
                    return RETURN_NG;
                }
            }
            m_isMicWorking = true;
            startAudioThreadIfNeeded();
        }
        return RETURN_OK;
    }

    /**
     * Mirrors startMicToNet for the receive buffer.
     */
    @Override
    public int startSpFromNet() {
        if (m_spBuffer == null) {
            if (m_rtpPacketProcessor == null) {
                Logger.logDebug(TAG, "startSpFromNet RTP processor NG");
                return RETURN_NG;

            } else {
                // register receive buffer
                m_spBuffer = m_rtpPacketProcessor.registerBuffer(IRTPPacketProcessor.EnumBufferKind.RTP_AUDIO_RECV_BUFFER);
                if (m_spBuffer == null) {
                    Logger.logDebug(TAG, "startSpFromNet RTP mic buffer NG");
                    return RETURN_NG;
                }
            }
            m_isSpWorking = true;
            startAudioThreadIfNeeded();
        }
        return RETURN_OK;
    }

    @Override
    public void setAudioParam(EnumAudioParam paramId, int value) {
        nativeSetAudioParam(paramId.ordinal(), value);
    }

    /**
     * Only sets the flag; m_isMicWorking stays true, so mic frames keep going out while the
     * speaker side runs.
     */
    @Override
    public void stopMicToNet() {
        m_isMicThreadStop = true;
    }

    @Override
    public void stopSpFromNet() {
        m_isSpThreadStop = true;
    }

    /**
     * Fails if a recording is already open or the file cannot be opened; otherwise it clears both
     * frame lists before opening the stream.
     */
    @Override
    public int startRecordToFile(String fullPath) {
        if (m_outFileStream == null) {
            try {
                m_recordData.clear();
                m_recordMicData.clear();
                m_outFileStream = new FileOutputStream(fullPath);
            } catch (FileNotFoundException e) {
                SettingsSync.reportError(e);
                return RETURN_NG;
            }
        } else {
            //already exist
            return RETURN_NG;
        }
        return RETURN_OK;
    }

    /**
     * Interleaves the frames and writes one WAV file. Example: 50 frames give 50 * 160 * 2 = 16000
     * samples, or 32000 bytes, which is 1 s at 32000 bytes/s. With no frames it drops the stream
     * reference and writes nothing.
     */
    @Override
    public void stopRecordToFile() {
        if (m_outFileStream != null) {
            try {
                if (m_recordData == null || m_recordData.size() == 0) {
                    m_outFileStream = null;
                    return;
                }

                // The shorter list is padded with zero frames up to the longer one's length.
                int cnt = Math.max(m_recordData.size(), m_recordMicData.size());
                ShortBuffer shortbuf = ShortBuffer.allocate(cnt * READ_WRITE_LENGTH * 2);
                for (int i = 0; i < cnt; i++) {
                    short[] recData, recMicData;
                    if (i < m_recordData.size()) {
                        recData = m_recordData.get(i);
                        if (recData == null) {
                            recData = new short[READ_WRITE_LENGTH];
                        }
                    } else {
                        recData = new short[READ_WRITE_LENGTH];
                    }
                    if (i < m_recordMicData.size()) {
                        recMicData = m_recordMicData.get(i);
                        if (recMicData == null) {
                            recMicData = new short[READ_WRITE_LENGTH];
                        }
                    } else {
                        recMicData = new short[READ_WRITE_LENGTH];
                    }
                    // Per the header comment, channel 1 is the speaker and channel 2 is the mic,
                    // written as speaker[j], mic[j] for each sample.
                    for (int j = 0; j < READ_WRITE_LENGTH; j++) {
                        shortbuf.put(recData[j]);
                        shortbuf.put(recMicData[j]);
                    }
                }
                // The backing array is exactly filled, because cnt * 160 * 2 values were put.
                short[] samples = shortbuf.array();
                byte[] data = shortArrayToBytes(samples);
                data = createWavData(data, SAMPLE_RATE, data.length);
                m_outFileStream.write(data);
                m_outFileStream.flush();
                m_outFileStream.close();
                m_outFileStream = null;
            } catch (IOException e) {
                SettingsSync.reportError(e);
            }
        }

    }

    /**
     * Polls every 500 ms until the app is in the foreground or the stop flag for this direction
     * (mic when isIn) is set. It returns the foreground state at the end, so a stop during the
     * wait returns false.
     */
    private boolean waitForegroundIfNeeded(boolean isIn) {
        boolean bRet = true;

        if (INIT_WAIT_FOREGROUND && !MyApplication.isInForeground()) {
            Logger.logTrace(TAG, "App not foreground, wait until foreground before starting " + (isIn ? "" : ""));
            while (!MyApplication.isInForeground() && !(isIn ? m_isMicThreadStop : m_isSpThreadStop)) {
                Logger.logNotice(TAG, "Waiting for foreground");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            bRet = MyApplication.isInForeground();
        }

        return bRet;
    }
    
}
