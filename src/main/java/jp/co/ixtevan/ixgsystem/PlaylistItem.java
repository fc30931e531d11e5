package jp.co.ixtevan.ixgsystem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.prefs.AppPrefs;
import jp.co.ixtevan.util.FileHelper;
import jp.co.ixtevan.util.LocaleHelper;

/**
 * One row of data: a local recording (index.json), a call-history entry (indexHistory.json), a
 * recording kept on the server, or a placeholder row carrying a message. Both index files are
 * written by Gson, so the field names below are the JSON keys and must stay as they are.
 */
public class PlaylistItem {

    public enum CallType {
        MONITOR(1),//モニター
        INCOMING(2),//着信
        TALKING(3),//通話
        HIST_UNANSWERED(4),//不在着信履歴
        HIST_INCOMING(5);//応答済み着信履歴

        private final int code;

        CallType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum FileType {
        FILE_VIDEO_AUDIO,
        FILE_VIDEO_ONLY,
        FILE_AUDIO_ONLY
    }

    /**
     * The stored date (start of the recording, arrival of the call, or the server's timestamp).
     * Kept as text in DATE_PATTERN and compared with equals to find a row's record.
     */
    private static final String DATE_PATTERN = "yyyyMMddHHmmss";

    /**
     * Display patterns, indexed by the "dateformat" setting (0-5), in the order of the
     * dateformat entries: year/month/day, month/day/year, day/month/year, each in 24 h and 12 h.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy/MM/dd HH:mm:ss",
            "MM/dd/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm:ss",
            "yyyy/MM/dd hh:mm:ss a",
            "MM/dd/yyyy hh:mm:ss a",
            "dd/MM/yyyy hh:mm:ss a"
    };

    private CallType callType;
    private FileType fileType;
    private String date;
    private String buildingName;
    private String callName;
    private String deviceAddress;
    private String videoFileName;
    private String audioFileName;
    private boolean isProtected;

    /**
     * 行表示用(メッセージのみ)
     */
    PlaylistItem(String message) {
        this.callType = null;
        this.fileType = FileType.FILE_AUDIO_ONLY;
        this.date = "";
        this.buildingName = "";
        this.callName = message;
        this.deviceAddress = "";
        this.videoFileName = "";
        this.audioFileName = "";
        this.isProtected = false;
    }

    /**
     * 着信履歴. dsp is "building&&&terminal"; the entry starts as unanswered.
     */
    PlaylistItem(String dsp, String cid) {
        this("");
        String[] names = dsp.split("&&&", 0);
        if (names.length == 2) {
            this.buildingName = names[0];
            this.callName = names[1];
        } else {
            this.callName = dsp;
        }
        this.callType = CallType.HIST_UNANSWERED;
        this.date = now();
        this.deviceAddress = cid;
    }

    /**
     * 自動録画録音(サーバー保存). The list reads the id and duration from the server's reply itself.
     */
    PlaylistItem(String buildName, String termName, String kTimestamp, String kRecId, int nDuration, boolean protect, boolean hasVideo, boolean hasAudio) {
        this("");
        this.buildingName = buildName;
        this.callName = termName;
        this.date = kTimestamp;
        this.isProtected = protect;
        this.fileType = toFileType(hasVideo, hasAudio);
    }

    /**
     * 手動録画録音. The file names are made from the start time (now).
     */
    PlaylistItem(int callTypeCode, boolean hasVideo, boolean hasAudio, String buildingName, String callName, String cid) {
        this("");
        setCallType(callTypeCode);
        this.fileType = toFileType(hasVideo, hasAudio);
        this.date = now();
        this.buildingName = buildingName;
        this.callName = callName;
        this.deviceAddress = cid;
        this.videoFileName = hasVideo ? date + ".h264" : "";
        this.audioFileName = hasAudio ? date + ".wav" : "";
    }

    PlaylistItem(PlaylistItem item) {
        this.callType = item.callType;
        this.fileType = item.fileType;
        this.date = item.date;
        this.buildingName = item.buildingName;
        this.callName = item.callName;
        this.deviceAddress = item.deviceAddress;
        this.videoFileName = item.videoFileName;
        this.audioFileName = item.audioFileName;
        this.isProtected = item.isProtected;
    }

    private static String now() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
    }

    private static FileType toFileType(boolean hasVideo, boolean hasAudio) {
        if (!hasVideo) return FileType.FILE_AUDIO_ONLY;
        return hasAudio ? FileType.FILE_VIDEO_AUDIO : FileType.FILE_VIDEO_ONLY;
    }

    String getDate() {
        return date;
    }

    /**
     * The date in the format chosen in the settings ("dateformat"). A date that is not in
     * DATE_PATTERN is shown as it is.
     */
    String getFormattedDate() {
        int index = (Integer) AppPrefs.getInstance().getValue("dateformat", 0);
        try {
            Date d = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date);
            return new SimpleDateFormat(DATE_FORMATS[index], Locale.US).format(d);
        } catch (ParseException e) {
            return date;
        }
    }

    String getRecordDate() {
        return getFormattedDate();
    }

    boolean isProtected() {
        return isProtected;
    }

    void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    String getProtectLabel() {
        return isProtected ? LocaleHelper.getLocalizedString(MyApplication.getAppContext(), R.string.label_protected) : "";
    }

    FileType getFileType() {
        return fileType;
    }

    CallType getCallKind() {
        return callType;
    }

    void setCallType(int code) {
        for (CallType type : CallType.values()) {
            if (type.getCode() == code) {
                this.callType = type;
            }
        }
    }

    /**
     * 行の1行目(端末名、またはメッセージ)
     */
    String getFirstLine() {
        return callName;
    }

    /**
     * 行の2行目(建物名)
     */
    String getSecondLine() {
        return buildingName;
    }

    String getBuildingName() {
        return buildingName;
    }

    String getCallName() {
        return callName;
    }

    /**
     * The call id of the call the entry belongs to.
     */
    String getDeviceAddress() {
        return deviceAddress;
    }

    String getVideoFileName() {
        return videoFileName;
    }

    /**
     * A recording whose video file is gone is shown as sound only.
     */
    void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
        if (videoFileName.isEmpty()) fileType = FileType.FILE_AUDIO_ONLY;
    }

    String getAudioFileName() {
        return audioFileName;
    }

    void setAudioFileName(String audioFileName) {
        this.audioFileName = audioFileName;
        if (audioFileName.isEmpty() && fileType == FileType.FILE_VIDEO_AUDIO) fileType = FileType.FILE_VIDEO_ONLY;
    }

    /**
     * Full paths in the recording folder, or "" when the recording has no such file.
     */
    String getVideoFilePath() {
        return videoFileName.isEmpty() ? "" : FileHelper.getInstance().getFile(videoFileName).getPath();
    }

    String getAudioFilePath() {
        return audioFileName.isEmpty() ? "" : FileHelper.getInstance().getFile(audioFileName).getPath();
    }
}
