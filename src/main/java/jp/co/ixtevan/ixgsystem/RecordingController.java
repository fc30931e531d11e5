/*
 * Records one call at a time as a video file and an audio file, through a single shared instance.
 * startRecording switches to RECORDING, takes both file paths from a new PlaylistItem, starts the
 * audio recording if an audio controller exists, and registers itself with VideoModule as the
 * frame listener. record_data_observ then writes each incoming frame to the video file.
 * stopRecording unregisters, stops the audio, and then either adds the record to
 * RecordingRepository, when at least one file is valid, or deletes both files. It then resets the
 * paths, times and current record. Elapsed and remaining time come from startTime and a 10000 ms
 * budget.
 */
package jp.co.ixtevan.ixgsystem;

import java.io.File;
import java.nio.ByteBuffer;

import jp.co.ixtevan.middle.audiounit.IAudioController;
import jp.co.ixtevan.middle.videounit.DecoderH264;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.util.FileHelper;
import jp.co.ixtevan.util.Logger;

public class RecordingController implements DecoderH264.RecordListener {

    private final String TAG = RecordingController.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance returns this object.
     */
    private static RecordingController instance = new RecordingController();

    public enum RecordingState {
        RECORDING,//録画開始
        RECORD_STOP//録画停止
    }

    public interface RecordSavedCallback {
        void onRecordWriteFailed(String recordName);
    }

    /**
     * Receives the recording name when a frame write fails.
     */
    private RecordSavedCallback savedCallback;

    /**
     * Placed between each frame's length prefix and its data in the video file.
     */
    private static final byte[] NAL_START_CODE = {0, 0, 0, 1};

    // 録画開始時間
    private long startTime = 0;
    // 録画経過時間
    private long elapsedTime = 0;

    // 録画開始リクエスト受信フラグ
    private boolean startRequested = false;

    // 録画状態 RECORDING：録画開始 RECORD_STOP：録画停止
    private RecordingState state = RecordingState.RECORD_STOP;

    // 録画した映像ファイルのパス
    private String videoFilePath = null;

    // 録画した音声ファイルのパス
    private String audioFilePath = null;

    /// 録画中の映像ファイル名
    private String recordName = null ;

    /// 録画種別
    private String recordKindName = "";

    // 録画種別ラベル名
    private String recordLabel = "";

    /**
     * Set only after startRecording succeeds, and cleared by stopRecording; it is what gets saved
     * or deleted.
     */
    private PlaylistItem currentRecord = null;

    private RecordingController() {};


    public static RecordingController getInstance() {
        if (instance == null) {
            instance = new RecordingController();
        }
        return instance;
    }

    /**
     * 現在の録画データが有効かどうかを判定します。<br>
     * <br>
     * 映像ファイルと音声ファイルのいずれかが有効であれば録画成功とします。<br>
     * 両方とも無効な場合のみ録画失敗とします。
     *
     * @return true=有効な録画データ, false=無効な録画データ
     */
    private boolean isCurrentRecordingSuccessful() {

        if (currentRecord == null) {
            return false;
        }

        // Both files are resolved from the current record's names. The audio counts as valid if it
        // is a regular file longer than 0 bytes; the video's validity is decided by
        // VideoModule.validateFile. For example, a 0-byte audio file with a valid video still
        // gives true.
        File recordedVideo = FileHelper.getInstance().getFile(currentRecord.getVideoFileName());
        File recordedAudio = FileHelper.getInstance().getFile(currentRecord.getAudioFileName());

        boolean audioIsOk = false;
        boolean videoIsOk = false;

        // 有効な音声ファイルが存在しているかチェック
        if (recordedAudio.exists() && recordedAudio.isFile()) {
            Logger.logDebug(TAG, "isCurrentRecordingSuccessful: \u97f3\u58f0\u30d5\u30a1\u30a4\u30eb\u30c1\u30a7\u30c3\u30af\u4e2d");
            audioIsOk = recordedAudio.length() > 0;
        }

        if (!audioIsOk) {
            Logger.logDebug(TAG, "isCurrentRecordingSuccessful: \u97f3\u58f0\u30d5\u30a1\u30a4\u30eb\u78ba\u8a8d\u5931\u6557");
        }

        // 有効な映像ファイルが存在しているかチェック
        if (recordedVideo.exists() && recordedVideo.isFile()) {
            Logger.logDebug(TAG, "isCurrentRecordingSuccessful: \u6620\u50cf\u30d5\u30a1\u30a4\u30eb\u30c1\u30a7\u30c3\u30af\u4e2d");
            videoIsOk = VideoModule.getInstance().validateFile(recordedVideo);
        }

        if (!videoIsOk) {
            Logger.logDebug(TAG, "isCurrentRecordingSuccessful: \u6620\u50cf\u30d5\u30a1\u30a4\u30eb\u78ba\u8a8d\u5931\u6557");
        }

        return audioIsOk || videoIsOk;
    }

    /**
     * 録画ファイル削除
     */
    void deleteRecordingFile(PlaylistItem recItem) {
        Logger.logVerbose(TAG, "deleteRecordingFile() recItem = " + recItem);

        // 動画ファイル削除
        if (!recItem.getVideoFileName().isEmpty()) {
            FileHelper.getInstance().deleteFile(recItem.getVideoFileName());
        }

        // 音声ファイル削除
        if (!recItem.getAudioFileName().isEmpty()) {
            FileHelper.getInstance().deleteFile(recItem.getAudioFileName());
        }
    }

    /**
     * 録画開始リクエスト中判定
     *
     * @return true :開始リクエスト中, false: リクエストなし
     */
    boolean isStartRequested() {
        Logger.logVerbose(TAG, "isReceiveStartRecBroadcast : " + startRequested);
        return startRequested;
    }

    /**
     * 残り時間取得
     */
    long getRemainingTime() {
        // For example, an elapsed time of 3500 ms leaves 6500 ms. Before the first update, or
        // after a stop, elapsed is 0 and the full 10000 ms is returned.
        long time = 10000L;

        if (0 < elapsedTime) {
            time = 10000L - elapsedTime;
        }

        Logger.logVerbose(TAG, "getRemainingTime() time = " + time);
        return time;
    }

    /**
     * レコード録画状態返却
     *
     * @return true: 録画中, false: 録画停止
     */
    boolean isRecording() {
        Logger.logVerbose(TAG, "isRecording() state = " + state);
        return state.equals(RecordingState.RECORDING);
    }

    /**
     * 録画保存時のコールバックを設定します。
     */
    void setSavedCallback(RecordSavedCallback callback) {
        this.savedCallback = callback;
    }

    /**
     * 経過時間更新
     */
    void setElapsedTime() {
        // Does nothing while startTime is 0, which is the case before any start and after
        // stopRecording; getRemainingTime reads only the value stored here.
        if (0 != startTime) {
            elapsedTime = (System.currentTimeMillis() - startTime);
        }
        Logger.logVerbose(TAG, "setElapsedTime() diffTime = " + elapsedTime);
    }

    /**
     * 録画リクエスト状態更新
     */
    void setStartRequested(boolean isStartRequested) {
        this.startRequested = isStartRequested;
    }

    /**
     * 録画開始
     *
     * @param callType 録画種別
     * @param kindName 録画種別名(いずれかが空の場合は前回値を使用)
     * @param recordLabel 録画種別ラベル名(いずれかが空の場合は前回値を使用)
     * @return false: 録画失敗
     */
    boolean startRecording(PlaylistItem.CallType callType, String kindName, String recordLabel, String cid) {

        Logger.logVerbose(TAG, "startRecording() \u624b\u52d5\u9332\u753b\u9332\u97f3\u958b\u59cb");
        // State switches to RECORDING before the audio starts and reverts to RECORD_STOP if the
        // audio start returns -1.
        this.state = RecordingState.RECORDING;

        // リクエスト状態リセット
        setStartRequested(false);

        // The kind and label are replaced only when both are non-empty; otherwise the previous
        // pair is kept, and it starts as two empty strings.
        if (!recordLabel.isEmpty() && !kindName.isEmpty()) {
            this.recordKindName = kindName;
            this.recordLabel = recordLabel;
        }

        // 現在時間を取得（経過時間表示用）
        this.startTime = System.currentTimeMillis();
        this.elapsedTime = 0;

        Logger.logVerbose(TAG, "startRecording() starTime = " + startTime);

        // The new record supplies both file names; the name of the video file is kept for failure
        // reports.
        PlaylistItem record = new PlaylistItem(callType.getCode(), true, true, this.recordKindName, this.recordLabel, cid);

        videoFilePath = FileHelper.getInstance().getFile(record.getVideoFileName()).getPath();
        audioFilePath = FileHelper.getInstance().getFile(record.getAudioFileName()).getPath();
        recordName = record.getVideoFileName();


        Logger.logVerbose(TAG, "startRecording() mRecVideoFilePath = " + videoFilePath);
        Logger.logVerbose(TAG, "startRecording() mRecAudioFilePath = " + audioFilePath);

        IAudioController audioController = VideoModule.getInstance().getAudioController();
        // Without an audio controller recording goes on with video only. A result of -1 ends the
        // recording state and returns before currentRecord and the frame listener are set.
        if (audioController != null) {
            int writedataSize = audioController.startRecordToFile(audioFilePath);
            if (writedataSize == -1) {
                this.state = RecordingState.RECORD_STOP;
                return false;
            }
        }

        // Registering last means frames only arrive once the paths and current record are set.
        currentRecord = record;
        VideoModule.getInstance().setRecListener(this);

        return true;
    }

    /**
     * 録画停止
     */
    void stopRecording() {

        // Does nothing unless the state is RECORDING, so a second call, or a call after a failed
        // start, has no effect.
        if (RecordingState.RECORDING == this.state) {
            Logger.logVerbose(TAG, "stopRecording() \u624b\u52d5\u9332\u753b\u9332\u97f3\u7d42\u4e86");
            this.state = RecordingState.RECORD_STOP;

            // リクエスト状態リセット
            setStartRequested(false);

            // コールバック解除
            VideoModule.getInstance().setRecListener(null);

            // The audio is stopped before the validity check reads the audio file's length.
            IAudioController audioController = VideoModule.getInstance().getAudioController();
            if (audioController != null) {
                audioController.stopRecordToFile();
            }

            // A valid record is added to the repository; otherwise both of its files are removed.
            if (isCurrentRecordingSuccessful()) {
                Logger.logVerbose(TAG, "stopRecording() \u9332\u753b\u6210\u529f\u306e\u305f\u3081\u30d5\u30a1\u30a4\u30eb\u4fdd\u5b58");
                RecordingRepository.getInstance().addRecord(currentRecord);
            }
            else {
                Logger.logDebug(TAG, "stopRecording() \u9332\u753b\u5931\u6557\u306e\u305f\u3081\u30d5\u30a1\u30a4\u30eb\u3092\u524a\u9664");
                FileHelper.getInstance().deleteFile(currentRecord.getVideoFileName());
                FileHelper.getInstance().deleteFile(currentRecord.getAudioFileName());
            }

            // 録画用チャンネルのクリア

            videoFilePath = null;
            audioFilePath = null;
            recordName = null;

            // With startTime set to 0, setElapsedTime stops updating until the next start.
            startTime = 0;
            elapsedTime = 0;

            currentRecord = null;
        }
    }

    /**
     * RECの種類の更新
     */
    void updateRecKind(PlaylistItem.CallType recType) {
        Logger.logVerbose(TAG, "updateRecKind() recKind = " + recType);

        // The call type changes only during an active recording, and on the record that
        // stopRecording will save.
        if (this.state == RecordingState.RECORDING && currentRecord != null) {
            currentRecord.setCallType(recType.getCode());
        }
        else {
            Logger.logVerbose(TAG, "updateRecKind() mRecordStatus not RECORDING");
        }
    }

    @Override
    public void record_data_observ(byte[] data) {
        // Each frame is written as a 4-byte big-endian length, then the start code, then the data,
        // and the length counts the start code plus the data. For example, 100 bytes of data give
        // a length of 104 and a 108-byte entry. Frames are ignored when not recording, when the
        // data is null, or when there is no video path.
        if (RecordingState.RECORDING == state) {
            if (data != null) {

                if (videoFilePath != null) {
                    // 先頭4バイトにサイズ、続いてスタートコードとデータを書き込む
                    byte[] writeData = new byte[4 + NAL_START_CODE.length + data.length];

                    int headerSize = NAL_START_CODE.length + data.length ;
                    byte[] len = ByteBuffer.allocate(4).putInt(headerSize).array() ;
                    System.arraycopy(len,0 , writeData, 0, len.length); // サイズ

                    System.arraycopy(NAL_START_CODE, 0, writeData, 4, NAL_START_CODE.length); // スタートコード
                    System.arraycopy(data, 0, writeData, 4 + NAL_START_CODE.length, data.length); // データ

                    FileHelper.getInstance().writeFileWithCallback(videoFilePath, writeData, true, new FileHelper.FileWriteCallback() {
                        @Override
                        public void onWriteFailed() {
                            //録画失敗
                            savedCallback.onRecordWriteFailed(recordName);
                        }
                    });
                }
            }

        }
    }
}
