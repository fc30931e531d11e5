/*
 * In-call screen built on BaseCallActivity. onCreate reads the caller name, speaker and unlock
 * settings from the intent, loads the call and starts responding, and sets the audio mode;
 * onDestroy returns that mode to normal and unmutes. updateLayout shows the call buttons, unlock
 * sliders and video, and resumes a running recording by posting a timer for its remaining time.
 * continuePending records whether that timer is posted; onStop, finishActivity and stopRecording
 * clear it, so the next continueRecording posts it again.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.aiacclibjni.AddressbookManager;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.middle.videounit.VideoSurfaceView;

import call.monitor.MonitoringCall;
import app.prefs.AppPrefs;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

// 通話中画面
public class TalkingActivity extends BaseCallActivity implements android.view.View.OnTouchListener, VideoSurfaceView.SurfaceCreateCallback {

    private static final String TAG = TalkingActivity.class.getSimpleName();
    private static final String KEY_MICMUTE_STATE = "MICMUTE_STATE";

    /**
     * Kept across recreation under KEY_MICMUTE_STATE; onSaveInstanceState writes it and
     * onRestoreInstanceState applies it again.
     */
    private boolean micMuteState = false;
    /**
     * Starts from the intent's UNLOCK extra; updateLayout may replace it with the address-book
     * value for the calling terminal.
     */
    private int unlockType = 0;

    /**
     * True while a recording timeout posted by continueRecording is waiting; it blocks a second
     * post.
     */
    private boolean continuePending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logVerbose(TAG, "======== onCreate =======");

        //トランジションを無効にする
        getWindow().setEnterTransition(null);

        //インテントパラメタの取得
        Intent intent = getIntent();

        // These fields are filled before super.onCreate, so they are already set when the base
        // class's creation runs.
        dispName = intent.getStringExtra("NAME");
        setDisplayName(dispName);
        // The speaker defaults to on when the extra is absent.
        speakerOn = intent.getBooleanExtra("SPEAKER", true);
        callId = "0701";

        unlockType = intent.getIntExtra("UNLOCK", 0);

        // micMuteState is still false here, so each new screen starts unmuted; a saved value is
        // applied later in onRestoreInstanceState.
        setMicrophoneMute(micMuteState);

        super.onCreate(savedInstanceState);

        // The call is loaded first because ownedCall is used on the next line.
        loadCallFromIntent();
        ownedCall.startResponding();

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.setMode(getAudioMode());
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logVerbose(TAG, "onDestroy()");
        super.onDestroy();

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Returns audio to normal mode after the call, undoing the mode set in onCreate.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // マイクミュートは通話の間だけ
        setMicrophoneMute(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.logVerbose(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logVerbose(TAG, "onRestoreInstanceState");
        // The field is overwritten only when the key is present; either way the current value is
        // applied to the microphone and the button.
        if (savedInstanceState.containsKey(KEY_MICMUTE_STATE)) {
            micMuteState = (Boolean)(savedInstanceState.get(KEY_MICMUTE_STATE));
        }
        setMicrophoneMute(micMuteState);
        updateMicMuteButton();
        
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logVerbose(TAG, "onSaveInstanceState");
        outState.putBoolean(KEY_MICMUTE_STATE, micMuteState);
    }

    @Override
    protected void onStart() {
        Logger.logVerbose(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.logVerbose(TAG, "onStop()");

        // The elapsed recording time is stored and the pending timeout is removed, so the timer
        // cannot fire while the screen is stopped. The flag is cleared with it, so the next
        // continueRecording posts the timeout again.
        RecordingController.getInstance().setElapsedTime();
        recTimerHandler.removeCallbacksAndMessages(null);
        continuePending = false;

        super.onStop();
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();

        Logger.logVerbose(TAG, "======== setLayout ======= ");
        // スピーカボタン
        speakerButton.setVisibility(View.VISIBLE);
        // マイクミュート
        micMuteButton.setVisibility(View.VISIBLE);
        // 通話終了
        finishButton.setVisibility(View.VISIBLE);
        // 録画ボタン
        recButton.setVisibility(View.VISIBLE);
        // 録画中
        if (RecordingController.getInstance().isRecording()) {
            // continueRecording is guarded by continuePending, so repeated layout updates do not
            // post a second timeout.
            continueRecording();
        } else {
            // With no recording running, the recording icon is hidden.
            findViewById(R.id.imgRecIcon).setVisibility(View.INVISIBLE);
        }
        // ドアロック
        if ((Boolean)AppPrefs.getInstance().getValue("unlock", Boolean.FALSE)) {
            // When the call carries signaling params, the unlock type comes from the address book
            // for the source terminal number; otherwise the intent value is kept.
            if (ownedCall != null && ownedCall.getSignalingParams() != null) {
                unlockType = AddressbookManager.getInstance().getUnlockFromTermNo(ownedCall.getSignalingParams().getkSrcTermNo());
            }
            // SLIDER_ONE shows one slider, SLIDER_TWO shows both, and any other value shows none.
            switch (unlockType) {
            case AiaccLibDef.AiaccLibUnlockSetting.UNLOCK_SLIDER_ONE:
                slider1Layout.setVisibility(View.VISIBLE);
                break;
            case AiaccLibDef.AiaccLibUnlockSetting.UNLOCK_SLIDER_TWO:
                slider1Layout.setVisibility(View.VISIBLE);
                slider2Layout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }

        // The video surface replaces the placeholder only once the call has video and its first
        // frame exists.
        if (ownedCall.isVideoEnabled() && VideoModule.getInstance().isFirstFrameProduced()) {
            noVideoView.setVisibility(View.GONE);
            videoSurface.setVisibility(View.VISIBLE);
        }

        if (RecordingController.getInstance().isRecording()) {
            showRecordingView();
        }

        // スピーカー、マイクミュートのボタンの状態復元
        updateSpeakerButton();
        updateMicMuteButton();
    }

    @Override
    protected void refreshActionBar() {
        Logger.logVerbose(TAG, "setActionBar");
        // The title is the full name followed by the localized 'talking' label.
        titleText = fullName + " " + LocaleHelper.getLocalizedString(getApplicationContext(), R.string.label_talking);
        super.refreshActionBar();
    }

    @Override
    protected Serializable getCurrentActivityClass() {
        return TalkingActivity.class;
    }

    @Override
    protected void onRecButtonClick() {
        Logger.logVerbose(TAG, "onClickRecButton()");
        // 録画中の場合は録画停止
        if (RecordingController.getInstance().isRecording()) {
            stopRecording();
        } else {
            // 録画開始
            recordingInfo = PlaylistItem.CallType.TALKING;

            startRecording();
        }
    }

    @Override
    protected void onMicMuteButtonClick() {
        Logger.logVerbose(TAG, "onClickMicMuteButton");
        // マイクミュートのON/OFF制御
        micMuteState = !micMuteState;
        setMicrophoneMute(micMuteState);
        updateMicMuteButton();
    }

    @Override
    protected void onSpeakerButtonClick() {
        Logger.logVerbose(TAG, "onClickSpeakerButton");
        // スピーカーのON/OFF制御
        speakerOn = !speakerOn;
        setSpeakerphone(speakerOn);
        updateSpeakerButton();
    }

    private void setMicrophoneMute(boolean on) {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.setMicrophoneMute(on);
            Logger.logVerbose(TAG, "setMicrophoneMute() マイクミュート " + (on ? "ON" : "OFF"));
        }
    }

    private Drawable getMicMuteDrawable() {
        Logger.logVerbose(TAG, "getMicMuteDrawable()");
        // The portrait drawables are used in portrait or on tablets; the landscape ones only on
        // phones in landscape.
        boolean portraitDrawables = (isPortrait() || MyApplication.isTablet());
        return portraitDrawables
                ? getDrawable(micMuteState ? R.drawable.btn_micmute_on : R.drawable.btn_micmute_off)
                : getDrawable(micMuteState ? R.drawable.btn_micmute_on_land : R.drawable.btn_micmute_off_land);
    }

    private void updateMicMuteButton() {
        Logger.logVerbose(TAG, "setMicMuteButton() m_bMicMuteState = " + micMuteState);
        micMuteButton.setImageDrawable(getMicMuteDrawable());
    }

    @Override
    protected void prepareView() {
        Logger.logVerbose(TAG, "======== prepareView ======= ");
        super.prepareView();
    }

    /**
     *  「通話終了」ボタン
     */
    @Override
    protected void onFinishButtonClick() {
        Logger.logVerbose(TAG, "onClickFinishButton()");

        // The timer is removed before recording stops, so the timeout cannot call stopRecording
        // after the call has ended.
        recTimerHandler.removeCallbacksAndMessages(null);

        RecordingController.getInstance().stopRecording();

        super.onFinishButtonClick();
    }

    @Override
    protected void finishActivity() {
        Logger.logVerbose(TAG, "activityFinish()");

        recTimerHandler.removeCallbacksAndMessages(null);

        RecordingController.getInstance().stopRecording();

        // The flag is reset here so a later continueRecording call can post its timer again.
        continuePending = false;

        // Finishing goes back to the menu only for a monitoring call with no error dialog shown.
        if (getIntent() != null && ownedCall instanceof MonitoringCall && !errorDialogShown) {
            returnToMenuOnFinish = true;
        }
        super.finishActivity();
    }

    private void continueRecording() {
        if (continuePending) {
            return;
        }

        // The timer is set to the recording's remaining time, so a resumed recording still stops
        // at its original limit.
        long remainingTime = RecordingController.getInstance().getRemainingTime();
        RecordingController.getInstance().updateRecKind(PlaylistItem.CallType.TALKING);
        VideoModule.getInstance().setRecListener(RecordingController.getInstance());

        Logger.logVerbose(TAG, "continueRecording() 録画続ける");

        recTimerRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose(TAG, "continueRecording() 録画タイマータイムアウト");
                // The check skips stopRecording if the recording already ended some other way
                // before the timeout.
                if (RecordingController.getInstance().isRecording()) {
                    stopRecording();
                }
            }
        };

        Logger.logVerbose(TAG, "continueRecording() 録画タイマ開始 " + remainingTime + "ms");
        recTimerHandler.postDelayed(recTimerRunnable, remainingTime);

        continuePending = true;
    }

    @Override
    protected void stopRecording() {
        super.stopRecording();

        // Cleared after the base stop, so a later recording can post its timeout again.
        continuePending = false;
    }

}
