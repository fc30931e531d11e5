/*
 * Plays back one recording, either by placing a viewing call that streams it or by decoding a
 * local H.264 video file and a WAV file. onCreate builds the title and file paths from intent
 * extras or from a repository list, and the "playtab" extra then decides which of the two paths
 * runs. The play button starts or stops playback according to the shared VideoModule status.
 * Stopping goes through stopPlay, cleanup, play_data_end or showPlaybackStopped, which clear
 * isPlaying, show the play button again and stop the VideoModule and WavFilePlayer singletons.
 * finishActivity detaches the listeners before finishing, and isPlaying survives recreation so the
 * controls can be restored after rotation.
 */
package jp.co.ixtevan.ixgsystem;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.LinkedList;

import app.call.CallDispatcher;
import app.call.CallListener;
import app.call.CallSession;
import app.call.CallState;
import app.call.OutboundCall;
import app.media.call.MediaCallListener;
import call.monitor.ViewingCall;
import jp.co.ixtevan.middle.audiounit.WavFilePlayer;
import jp.co.ixtevan.middle.videounit.DecoderH264;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.middle.videounit.VideoSurfaceView;
import jp.co.ixtevan.util.CommBroadcastReceiver;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

/**
 * Receives surface sizes through surfaceCallback and decoder playback events as the PlayListener;
 * both arrive from the shared VideoModule.
 */
public class RecordingPlaybackActivity extends BaseCallActivity
        implements VideoSurfaceView.SurfaceCreateCallback, DecoderH264.PlayListener {
    private static final String TAG = RecordingPlaybackActivity.class.getSimpleName();

    /**
     * Created along with the activity, so it posts to the thread that built the activity.
     */
    private Handler handler = new Handler();

    private Runnable stopTimeoutRunnable;

    protected ImageView playButton;

    /**
     * Last size reported by surfaceCallback; startPlay passes it to videoScroll, and it stays 0
     * until the first callback.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Filled at most once by makePlayList, since a non-empty list is never reloaded; listIndex
     * selects the entry to play.
     */
    LinkedList<PlaylistItem> playList = new LinkedList<>();

    /**
     * True from startPlay until a stop path clears it; saved under "PLAYBACK_STATE" and used to
     * restore the play button and surface.
     */
    protected boolean isPlaying = false;
    String recordTitle = "";
    int listIndex;
    int duration = 0;
    /**
     * A null or empty path means there is no video, so manual playback plays audio only.
     */
    String playbackFilePath;
    String audioFilePath;

    /**
     * Precondition: listIndex must lie within playList, or get throws IndexOutOfBoundsException.
     * An empty list from makePlayList fails here.
     */
    private void loadSelectedRecord() {
        PlaylistItem record = playList.get(listIndex);

        Logger.logVerbose(TAG, "positon = " + listIndex);

        // Title is building name, call name and record date joined by single spaces, the same
        // shape onCreate builds from extras for AUTO_REC.
        recordTitle = record.getBuildingName() + " " + record.getCallName() + " " + record.getRecordDate();
        playbackFilePath = record.getVideoFilePath();
        audioFilePath = record.getAudioFilePath();
    }

    private void showPlaybackErrorDialog() {
        Logger.logVerbose(TAG, "playbackError_DialogShow() --START--");

        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.title_playback_error);
        args.message = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.msg_playback_error);
        args.okLabel = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.btn_ok);
        args.listener = this;
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.showFaq = false;
        Logger.logVerbose(TAG, "playbackError_DialogShow() title   = " + args.title);
        Logger.logVerbose(TAG, "playbackError_DialogShow() message = " + args.message);
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "PLAYBACK_ERROR");
    }

    private boolean isAutoRecPlayback() {
        Logger.logVerbose(TAG, "isPlayback_AutoRec() --START--");
        boolean result = false;

        Intent intent = getIntent();
        // Precondition: the intent must carry "playtab", otherwise tab is null and the equals call
        // below throws.
        HistoryItem.HistoryItemType tab = (HistoryItem.HistoryItemType) intent.getSerializableExtra("playtab");
        // These three types are played by streaming through a call; every other type plays local
        // files.
        if (tab.equals(HistoryItem.HistoryItemType.AUTO_REC) ||
            tab.equals(HistoryItem.HistoryItemType.HIST_INCOMING) ||
            tab.equals(HistoryItem.HistoryItemType.HIST_UNANSWERED)) {
            result = true;
        } else {
            result = false;
        }
        Logger.logVerbose(TAG, "isPlayback_AutoRec() = " + result + ", tab is " + tab.name());
        return result;
    }

    public void startPlay() {
        Logger.logVerbose(TAG, "play_start() --START--");

        // Uses the surface size saved by surfaceCallback and enables scrolling, which prepareView
        // turned off.
        videoScroll.setCreateSize(surfaceWidth, surfaceHeight);
        videoScroll.setEnabled(true);

        isPlaying = true;
        if (isAutoRecPlayback()) {
            startAutoPlay();
        } else {
            startManualPlay();
        }
    }

    public void startAutoPlay() {
        Logger.logVerbose(TAG, "play_start_auto() --START--");

        Intent intent = getIntent();
        String recId = intent.getStringExtra("recId");

        Logger.logVerbose(TAG, "play_start_auto() recId = " + recId);
        startSpinner();
        VideoModule.getInstance().mUdpUnit.updateLastRecvTime();

        // The stream is requested by record id, duration and title, and the call becomes the
        // ownedCall that cleanup and finishActivity later stop.
        ownedCall = ViewingCall.create(recId, duration, recordTitle);
        // The two casts pick the setListener overload for each interface, so this activity gets
        // both media events and call state changes such as onStateChanged.
        ownedCall.setListener((MediaCallListener) this);
        ownedCall.setListener((CallListener) this);

        // Placing the call starts the stream; Ended or a 404 failure comes back through
        // onStateChanged.
        CallDispatcher.getInstance().placeCall((OutboundCall)ownedCall);

        // Playback audio goes to the loudspeaker in the mode supplied by getAudioMode; cleanup
        // puts MODE_NORMAL back.
        AudioManager audio = (AudioManager) getSystemService(this.AUDIO_SERVICE);
        if (audio != null) {
            audio.setMode(getAudioMode());
            audio.setSpeakerphoneOn(true);
            isHeadsetConnected();
        }
    }

    public void startManualPlay() {
        Logger.logVerbose(TAG, "play_start_manual()");

        if (null != playbackFilePath && (!playbackFilePath.isEmpty())) {
            VideoModule.getInstance().setCallback(RecordingPlaybackActivity.this);

            // If the file cannot be split into NAL units, an error dialog appears and the stop
            // path resets the UI; the dialog's OK then leaves the screen.
            if (!VideoModule.getInstance().readFileToNalu(playbackFilePath)) {
                showPlaybackErrorDialog();
                showPlaybackStopped();
                return;
            }

            VideoModule.getInstance().setPlayListener(this);
            // The surface is kept hidden here while decoding starts.
            videoSurface.setVisibility(View.INVISIBLE);

            VideoModule.getInstance().playVideoModuleStart();  // 映像データ再生

            // Any other media player is stopped before the WAV audio starts alongside the video.
            stopMediaPlayer();

            // Skips play when the WAV player is already running, so audio is not restarted on top
            // of itself.
            if (WavFilePlayer.getInstance().isPlaying() == false) {
                WavFilePlayer.getInstance().play(audioFilePath);  // 音声データ再生
            }
        } else {
            // 動画データがない場合でも録音データは再生する
            WavFilePlayer.getInstance().setCallbackSubscriber(this);
            WavFilePlayer.getInstance().play(audioFilePath);  // 音声データ再生
        }

        AudioManager audio = (AudioManager) getSystemService(this.AUDIO_SERVICE);
        if (audio != null) {
            audio.setMode(getAudioMode());
            audio.setSpeakerphoneOn(true);
            isHeadsetConnected();
        }
    }

    public void stopPlay() {
        Logger.logVerbose(TAG, "play_stop() --START--");

        // Auto playback also has to end the call, so it goes through cleanup; manual playback only
        // stops the local players.
        isPlaying = false;
        if (isAutoRecPlayback()) {
            cleanup(true, true);
        } else {
            showPlaybackStopped();
        }
    }

    public void showPlaybackStopped() {
        // Posted to the UI thread because this method is also reached from player callbacks.
        runOnUiThread(new Runnable() {
            public void run() {
                playButton.setVisibility(View.VISIBLE);
                videoSurface.setVisibility(View.INVISIBLE);
            }
        });
        WavFilePlayer.getInstance().setCallbackSubscriber(null);
        WavFilePlayer.getInstance().stop();

        // The video module is stopped only when a video file was used, matching the branch in
        // startManualPlay.
        if (null != playbackFilePath && !playbackFilePath.isEmpty()) {
            VideoModule.getInstance().playVideoModuleStop();  // 映像データ停止
            VideoModule.getInstance().setPlayListener(null);
        }
        // When callParams is set, stopping also closes the screen.
        if (callParams != null) {
            finishActivity();
        }
    }

    /**
     * Take appropriate action when finish button is clicked.
     *
     */
    @Override
    protected void onFinishButtonClick() {
        Logger.logVerbose(TAG, "onClickFinishButton");

        // In auto mode stopPlay can already reach finishActivity through cleanup, so
        // finishActivity may run twice for one close.
        stopPlay();
        finishActivity();
    }

    /**
     * Set up view on first entry.
     *
     */
    @Override
    protected void prepareView() {

        Logger.logVerbose(TAG, "======== prepareView ======= ");

        super.prepareView();

        playButton = (ImageView)findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPlayButtonClick();
            }
        });

        // Disabled until startPlay enables it with a known surface size.
        videoScroll.setEnabled(false);
    }

    /**
     * Setup parameters for action bar.
     *
     */
    @Override
    protected void refreshActionBar() {

        Logger.logVerbose(TAG, "setActionBar");

        // Adjust title
        titleText = recordTitle;

        // titleText already holds the record title, so the bar refreshed by the base class shows
        // the building, call name and date.
        super.refreshActionBar();

    }

    @Override
    protected void updateLayout() {
        super.updateLayout();

        // Tablets hide the call button on this screen.
        if( MyApplication.isTablet() ) {
            callButton.setVisibility(View.GONE);
        }
        // Restores the play button from isPlaying, which may have come back from a saved state;
        // the video surface always starts hidden.
        playButton.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        noVideoView.setVisibility(View.GONE);
        videoSurface.setVisibility(View.INVISIBLE);
        videoScroll.setVisibility(View.VISIBLE);

        stopSpinner();
    }


    @Override
    protected void finishActivity() {
        Logger.logVerbose(TAG, "activityFinish() --START--");
        // Media is stopped only while the video module is active: through the call for streamed
        // playback, or directly for a local file.
        if (VideoModule.getInstance().getStatus() != VideoModule.EnumVideoModuleStatus.NOTACTIVE) {
            if (ownedCall != null) {
                ownedCall.stopMedia();
            } else {
                // A local file plays without a call: its decoding stops here.
                VideoModule.getInstance().playVideoModuleStop();
            }
            VideoModule.getInstance().setPlayListener(null);
        }

        // The application listener is cleared only if it still points at this activity, so a
        // listener set by another screen stays in place.
        if (MyApplication.getListener() == this) {
            MyApplication.setListener(null);
        }

        // Detaching the subscriber before stop keeps a late end-of-audio event from reaching a
        // finishing activity.
        WavFilePlayer.getInstance().setCallbackSubscriber(null);
        WavFilePlayer.getInstance().stop();
        if (CommBroadcastReceiver.getConnectionListener() != null) {
            CommBroadcastReceiver.setConnectionListener(null);
        }
        if (CommBroadcastReceiver.getStatusListener() != null) {
            CommBroadcastReceiver.setStatusListener(null);
        }
        spinnerManager.setCallback(null);
        stopSpinner();
        removeUiCallbacks();
        finish();
        if (MyApplication.getListener() == this) {
            MyApplication.setListener(null);
        }
    }

    @Override
    public void onBackgrounded(final Activity activity) {
        super.onBackgrounded(activity);

        // Playback does not continue in the background; the screen closes as soon as the app is
        // backgrounded.
        finishActivity();
    }

    @Override
    public void onPositiveClick(final String tag) {
        Logger.logVerbose(TAG, "onPositiveClick(tag=" + tag + ")");

        super.onPositiveClick(tag);

        // Playback and GDPR errors close this screen and return to the main menu, reusing an
        // existing instance through CLEAR_TOP and SINGLE_TOP; a communication error only closes
        // this screen.
        switch (tag) {
            case "PLAYBACK_ERROR" :
            case "GDPR_ERROR" : {
                finishActivity();

                Intent finishIntent = new Intent(getApplicationContext(), MainMenuActivity.class);
                finishIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(finishIntent);
                break;
            }
            case "COMM_ERROR" : {
                finishActivity();
                break;
            }
            default : {
                Logger.logVerbose(TAG, "onPositiveClick(tag=" + tag + "), tag unknown.");
            }
        }
    }

    @Override
    public void cleanup(boolean showSpinner, boolean doFinish) {
        Logger.logVerbose(TAG, "cleanup(" + showSpinner + ") - ("+ doFinish + ") start");

        // Undoes the audio mode that the start methods set.
        AudioManager audio = (AudioManager) getSystemService(this.AUDIO_SERVICE);
        if (audio != null) {
            audio.setMode(AudioManager.MODE_NORMAL);
        }

        handler.removeCallbacks(stopTimeoutRunnable);
        isPlaying = false;
        // Posted to the UI thread because cleanup also runs from call state callbacks; the null
        // check covers a surface that is not there.
        runOnUiThread(new Runnable() {
            public void run() {
                TextureView videoSurface = RecordingPlaybackActivity.this.videoSurface;
                if (videoSurface != null)
                    videoSurface.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
        });
        if (isAutoRecPlayback()) {
            // While media is still active, media is stopped and the call is hung up under a
            // spinner; if the disconnect takes longer than 5000 ms, the spinner callback finishes
            // the activity.
            if (VideoModule.getInstance().getStatus() != VideoModule.EnumVideoModuleStatus.NOTACTIVE) {
                ownedCall.stopMedia();
                spinnerManager.startSpinner(getSupportFragmentManager(), new Runnable() {
                    public void run() {
                        Logger.logVerbose(TAG, "cleanup() DISCONNECT Timeout.");
                        finishActivity();
                    }
                }, 5000);
                ownedCall.hangUp();
            } else {
                // With the video module inactive, there is nothing to hang up, so the screen only
                // finishes when callParams is set.
                if (callParams != null) {
                    finishActivity();
                }
            }
        } else {
            // Manual playback has no call, so cleanup reuses the end-of-data path to reset the UI
            // and players.
            play_data_end();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Logger.logVerbose(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        // Listeners are attached again after a configuration change: the video callbacks when a
        // file is playing, otherwise the WAV subscriber.
        if (null != playbackFilePath && !playbackFilePath.isEmpty()) {
            VideoModule.getInstance().setCallback(this);
            VideoModule.getInstance().setPlayListener(this);
        } else {
            WavFilePlayer.getInstance().setCallbackSubscriber(this);
        }

        // After 1000 ms the button and surface are set from isPlaying: while playing, the surface
        // shows and the button hides; otherwise the reverse.
        new Handler().postDelayed(
            new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.logVerbose(TAG, "onConfigurationChanged() handler m_bPlayback = " + isPlaying);
                    if (isPlaying)
                    {
                        playButton.setVisibility(View.INVISIBLE);
                        videoSurface.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        playButton.setVisibility(View.VISIBLE);
                        videoSurface.setVisibility(View.INVISIBLE);
                    }
                }
            }
            , 1000);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.logVerbose(TAG, "======== onCreate =======");

        Intent intent = getIntent();
        HistoryItem.HistoryItemType kind
                = (HistoryItem.HistoryItemType) intent.getSerializableExtra("playtab");

        // AUTO_REC builds its title from extras and needs no list; every other type loads the list
        // and reads paths from the selected entry.
        if (kind == HistoryItem.HistoryItemType.AUTO_REC) {
            recordTitle = intent.getStringExtra("recbuildname") + " " +
                          intent.getStringExtra("reccallname") + " " +
                          intent.getStringExtra("recdate");
        } else {
            listIndex = intent.getIntExtra("listIndex", 0);
            makePlayList(kind);
            loadSelectedRecord();
        }

        // Duration falls back to 10 when the extra is missing and is only used when creating the
        // viewing call.
        duration = intent.getIntExtra("duration", 10);
        callId = "0902";

        // isPlaying is restored before super.onCreate so that updateLayout below already sees the
        // saved value.
        if (savedInstanceState != null) {
            isPlaying = (boolean) savedInstanceState.get("PLAYBACK_STATE");
        }

        super.onCreate(savedInstanceState);

        // prepareView must run before updateLayout, which uses the playButton found there.
        prepareView();

        setViewSize();

        updateLayout();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // Back stops playback and closes the screen.
            case KeyEvent.KEYCODE_BACK:
                stopPlay();
                finishActivity();
                break;
            default:
                break;
        }

        // The superclass always receives key code 0, not the real code, for every key.
        return super.onKeyDown(0, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The key is always present because onSaveInstanceState writes it, and this method is only
        // called with a saved bundle.
        isPlaying = (boolean) savedInstanceState.get("PLAYBACK_STATE");

        Logger.logVerbose(TAG, "onRestoreInstanceState() m_bPlayback = " + isPlaying);
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logVerbose(TAG, "onSaveInstanceState");
        outState.putBoolean("PLAYBACK_STATE", isPlaying);
    }

    @Override
    protected Serializable getCurrentActivityClass() {
        return RecordingPlaybackActivity.class;
    }

    @Override
    public void play_data_end() {
        // Clearing isPlaying first means that if the UI shows again during this call, it shows the
        // stopped state.
        isPlaying = false;

        runOnUiThread(new Runnable() {
            public void run() {
                Logger.logVerbose(TAG, "play_data_end()");
                playButton.setVisibility(View.VISIBLE);
                showPlaybackStopped();
            }
        });
    }

    @Override
    public void onStateChanged(final CallSession callSession,
                               final CallState oldState, final CallState newState) {
        // An ended call runs cleanup without a spinner or forced finish; cleanup still finishes
        // when callParams is set and the module is inactive.
        if (newState == CallState.Ended) {
            cleanup(false, false);
            stopSpinner();
        } else if (newState.isFailed() && callSession.getFailure() != null
                && callSession.getFailure().getStatusCode() == 404) {
            // A 404 failure shows the error dialog, whose OK returns to the main menu; other
            // states go to the base handler.
            showPlaybackErrorDialog();
        } else {
            super.onStateChanged(callSession, oldState, newState);
        }
    }

    @Override
    public void surfaceCallback(int width, int height){
        Logger.logVerbose(TAG, "surfaceCallback() status=" + VideoModule.getInstance().getStatus() + ", width=" + width + ", height=" + height);
        // The size is stored even when nothing is playing, so the next startPlay can pass it to
        // videoScroll.
        videoScroll.setCreateSize(width, height);
        surfaceWidth = width;
        surfaceHeight = height;

        switch (VideoModule.getInstance().getStatus()) {
            // The surface came back while paused: streamed playback resumes the module, while a
            // local file resumes decoding and attaches this listener again.
            case PAUSE: {
                Logger.logVerbose(TAG, "surfaceCallback() ＝＝＝＝＝＝＝ 再開 ＝＝＝＝＝＝＝");
                if (isAutoRecPlayback()) {
                    VideoModule.getInstance().videoModuleResume();
                } else {
                    VideoModule.getInstance().playVideoModuleResume();  // 再生再開
                    VideoModule.getInstance().setPlayListener(this);
                }
                break;
            }
            // The module is not running, so the UI is reset to the stopped state.
            case END_PLAYBACK:
            case NOTACTIVE:
            {
                Logger.logVerbose(TAG, "surfaceCallback() VideoModule未開始でsurfaceCallback()呼ばれた");
                isPlaying = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        playButton.setVisibility(View.VISIBLE);
                        videoSurface.setVisibility(View.INVISIBLE);
                    }
                });
                break;
            }
            case ACTIVE:
            default:
                break;
        }
    }

    protected LinkedList<PlaylistItem> makePlayList(HistoryItem.HistoryItemType kind) {
        Logger.logVerbose(TAG, "makePlayList() --START--");

        // A list that is already filled is kept as it is, so the repository is queried only once.
        if (playList.isEmpty()) {
            switch (kind) {
                case REC_ALL: {
                    playList = RecordingRepository.getInstance().loadRecList();
                    break;
                }
                case REC_INCOMING: {
                    playList = RecordingRepository.getInstance().getIncomingRecords();
                    break;
                }
                case REC_TALK: {
                    playList = RecordingRepository.getInstance().getTalkingRecords();
                    break;
                }
                case REC_MONITOR: {
                    playList = RecordingRepository.getInstance().getMonitorRecords();
                    break;
                }
                case HIST_UNANSWERED: {
                    playList = RecordingRepository.getInstance().getUnansweredHistory();
                    break;
                }
                case HIST_INCOMING: {
                    playList = RecordingRepository.getInstance().getHistoryList();
                    break;
                }
                // Other types, AUTO_REC among them, leave the list empty; loadSelectedRecord would
                // then fail on it.
                default: {
                    break;
                }
            }
        }
        return playList;
    }

    protected void onPlayButtonClick() {
        VideoModule.EnumVideoModuleStatus status = VideoModule.getInstance().getStatus();
        Logger.logVerbose(TAG, "onClickPlayButton() status = " + status + ", m_bPlayback = " + isPlaying);

        // NOTACTIVE starts playback and ACTIVE stops it; PAUSE does nothing here, since
        // surfaceCallback resumes it.
        switch (status) {

            case NOTACTIVE: {
                startPlay();
                break;
            }
            case ACTIVE: {
                stopPlay();
                break;
            }
            case PAUSE: {
                break;
            }
            default:
                break;
        }
        // Hidden after every click; the stop paths make it visible again.
        playButton.setVisibility(View.INVISIBLE);
    }
}
