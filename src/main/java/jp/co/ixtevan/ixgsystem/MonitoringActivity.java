/*
 * Runs the monitor screen for one terminal, on top of BaseCallActivity. onCreate sets the display
 * name and callId, then sets the audio mode. handleIntentParams builds a MonitoringCall for the
 * TERMNO extra, stores it in ownedCall and places it through CallDispatcher. The call button hands
 * this call to TalkingActivity with a shared-element transition and sets callStarted. After that
 * flag is set, onStop finishes this screen and onDestroy leaves the audio mode alone. updateLayout
 * shows the buttons and, when the "unlock" preference is on, shows the unlock sliders that match
 * the terminal's unlock setting.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import java.io.Serializable;

import app.call.CallDispatcher;
import app.call.CallListener;
import app.media.call.MediaCallListener;
import call.monitor.MonitoringCall;
import app.prefs.AppPrefs;
import app.sync.SettingLabels;
import app.sync.SettingsSync;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.aiacclibjni.AddressbookManager;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.middle.videounit.VideoSurfaceView;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class MonitoringActivity extends BaseCallActivity implements View.OnTouchListener, VideoSurfaceView.SurfaceCreateCallback {
    private final String TAG = MonitoringActivity.class.getSimpleName();
    /**
     * This stays 0 until updateLayout reads it from the address book; it is passed on to
     * TalkingActivity as "UNLOCK".
     */
    private int unlockState = 0;
    /* 通話画面へ遷移済みかどうか */
    private boolean callStarted = false;

    @Override
    protected void onCallButtonClick() {
        super.onCallButtonClick();
        Logger.logVerbose(TAG, "*****************************************");
        Logger.logVerbose(TAG, "onClickCallButton");
        Logger.logVerbose(TAG, "*****************************************");

        // The call button is hidden so it cannot be pressed again during the handover.
        callButton.setVisibility(View.INVISIBLE);
        // The surface is detached and both views request layout. post then runs the handover on a
        // later turn of the UI thread, after these requests are queued.
        ImageView backImageView = videoSurface.detach();
        backImageView.requestLayout();
        videoSurface.requestLayout();
        backImageView.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MonitoringActivity.this, TalkingActivity.class);
                intent.putExtra("NAME", dispName);

                intent.putExtra(CallDispatcher.CallEvents.EventExtras.CID_KEY, ownedCall.getCid());
                RecordingController.getInstance().setElapsedTime();

                intent.putExtra("SPEAKER", speakerOn);    // スピーカのオン/オフ状態を引き継ぐ
                intent.putExtra("UNLOCK", unlockState);
                // The recording timer's callbacks are cleared so this screen stops driving them
                // once the talk screen takes over.
                recTimerHandler.removeCallbacksAndMessages(null);      // タイマー処理を停止する

                pendingFlag = Boolean.FALSE;

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // 要素を共有してアクティビティを遷移
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MonitoringActivity.this,
                                Pair.<View, String>create(videoScroll, "videoScrollView"),   // Set up the shared element to transition to the next screen.
                                Pair.<View, String>create(videoSurface, "videoSurfaceView")
                        );

                startActivity(intent, options.toBundle());
                SettingsSync.logContentSelected("操作", "通話: " + SettingLabels.termKindNames.get(ownedCall.getSignalingParams().getnTermKind()));
                // The flag is set only after the talk screen has been started; onStop and
                // onDestroy read it.
                callStarted = true;
            }
        });
    }

    @Override
    protected void onFinishButtonClick() {
        Logger.logVerbose(TAG, "onClickFinishButton()");
        // The timer is cleared and recording is stopped before the base class handles finishing,
        // so recording does not outlast the monitoring.
        recTimerHandler.removeCallbacksAndMessages(null);
        RecordingController.getInstance().stopRecording();
        super.onFinishButtonClick();
    }

    @Override
    protected void onRecButtonClick() {
        Logger.logVerbose(TAG, "onClickRecButton()");
        // This toggles recording: a running recording is stopped, and otherwise a new one is
        // tagged MONITOR and started.
        if (RecordingController.getInstance().isRecording()) {
            // 録画停止
            stopRecording();
        } else {
            // 録画開始
            recordingInfo = PlaylistItem.CallType.MONITOR;
            startRecording();
        }
    }

    @Override
    protected void onSpeakerButtonClick() {
        Logger.logVerbose(TAG, "onClickSpeakerButton");
        // The new state is kept in speakerOn, which the call button passes to the talk screen as
        // "SPEAKER".
        final boolean speakerEnabled = !speakerOn;

        speakerOn = speakerEnabled;
        setSpeakerphone(speakerEnabled);
        updateSpeakerButton();
    }

    /**
     * 各種ビューを設定する
     */
    @Override
    protected void prepareView() {
        Logger.logVerbose(TAG, "======== prepareView ======= ");

        super.prepareView();
    }

    @Override
    protected void refreshActionBar() {
        Logger.logVerbose(TAG, "setActionBar()");
        if (ownedCall != null) {
            // The title becomes the remote number plus the localized monitoring label. Without a
            // call, titleText keeps its earlier value.
            titleText = ownedCall.getRemoteNumber() + " " + LocaleHelper.getLocalizedString(getApplicationContext(), R.string.label_monitoring);
        }
        super.refreshActionBar();
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();

        speakerButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        recButton.setVisibility(View.VISIBLE);
        // The preference defaults to false, and then no slider is touched. UNLOCK_SLIDER_ONE shows
        // slider 1 and UNLOCK_SLIDER_TWO shows both sliders. Any other value shows none. Without a
        // call or its signaling params, unlockState keeps its previous value.
        if ((Boolean) AppPrefs.getInstance().getValue("unlock", Boolean.FALSE)) {
            if (ownedCall != null && ownedCall.getSignalingParams() != null) {
                unlockState = AddressbookManager.getInstance().getUnlockFromTermNo(
                        ownedCall.getSignalingParams().getkSrcTermNo());
            }
            if (unlockState == AiaccLibDef.AiaccLibUnlockSetting.UNLOCK_SLIDER_ONE) {
                slider1Layout.setVisibility(View.VISIBLE);
            } else if (unlockState == AiaccLibDef.AiaccLibUnlockSetting.UNLOCK_SLIDER_TWO) {
                slider1Layout.setVisibility(View.VISIBLE);
                slider2Layout.setVisibility(View.VISIBLE);
            }
        }

        // If a recording is already running, its view is shown again after the layout update.
        if (RecordingController.getInstance().isRecording()) {
            showRecordingView();
        }
        updateSpeakerButton();
        Logger.logVerbose(TAG, "setLayout() スピナー停止");
        // The spinner is closed only once the video module reports ACTIVE; in any other state it
        // keeps running.
        if (VideoModule.getInstance().getStatus()
                .equals(VideoModule.EnumVideoModuleStatus.ACTIVE)) {
            stopSpinner();
        }
    }

    @Override
    protected void finishActivity() {
        super.finishActivity();
        Logger.logVerbose(TAG, "activityFinish()");
        recTimerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logVerbose(TAG, "======== onCreate =======");
        // The display name and callId are both assigned before super.onCreate runs.
        String displayName = getIntent().getStringExtra("DISPNAME");
        setDisplayName(displayName);

        callId = "0803";
        super.onCreate(savedInstanceState);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // The audio mode set here is put back to MODE_NORMAL in onDestroy, unless the talk
            // screen has taken the call over with its own mode.
            audioManager.setMode(getAudioMode());

        }
    }

    @Override
    protected void onDestroy() {
        Logger.logVerbose(TAG, "onDestroy()");
        super.onDestroy();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null && !callStarted) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.logVerbose(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        Logger.logVerbose(TAG, "onStop()");
        super.onStop();
        // The elapsed time is saved and the timer cleared on every stop. After a handover the
        // activity also finishes, so back does not lead to the monitor screen.
        RecordingController.getInstance().setElapsedTime();
        recTimerHandler.removeCallbacksAndMessages(null);      // onStopが呼ばれたらタイマー削除

        if (callStarted) {
            finish();
        }
    }

    @Override
    protected Serializable getCurrentActivityClass() {
        return MonitoringActivity.class;
    }

    /**
     * Intent内のパラメータを取得する。
     */
    @Override
    protected void handleIntentParams(Intent intent) {
        Logger.logVerbose(TAG, "getParamFromIntent() --start--");
        // A null intent places no call.
        if (intent == null) {
            Logger.logVerbose(TAG, "getParamFromIntent() intent is null.");
            return;
        }

        // Any ERRORCODE extra other than the default 999, for example 0, returns at once. No call
        // is created, and super.handleIntentParams is not run.
        int errCode = intent.getIntExtra("ERRORCODE", 999);
        if (errCode != 999) {
            Logger.logVerbose(TAG, "getParamFromIntent() errcd = " + errCode);
            return;
        }

        // TERMNO is the terminal number that MonitorListActivity put into the intent.
        String selectedTermNo = intent.getStringExtra("TERMNO");
        MonitoringCall monitoringCall = MonitoringCall.create(selectedTermNo);

        // The casts select each setListener overload, so this activity is registered both as the
        // media listener and as the call listener.
        monitoringCall.setListener((MediaCallListener) this);
        monitoringCall.setListener((CallListener) this);

        // ownedCall is assigned before the call is placed. refreshActionBar, updateLayout and the
        // call button handler all read it.
        ownedCall = monitoringCall;
        CallDispatcher.getInstance().placeCall(monitoringCall);

        super.handleIntentParams(intent);
        Logger.logVerbose(TAG, "getParamFromIntent() ---end---");
    }
}
