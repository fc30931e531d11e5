/*
 * Drives the incoming-call screen on top of BaseCallActivity. updateLayout shows the answer and
 * hang-up buttons, and the record button when the call allows it. When the "unlock" preference is
 * on, it also shows one or two unlock sliders chosen from the caller's address book entry. A
 * ringtone starts once the media session reports receiving, and vibration follows call state
 * changes. Answering detaches the moving image from the video surface, then a posted runnable
 * starts TalkingActivity with a shared-element transition and the name, cid, speaker and unlock
 * extras. The unlockType chosen in updateLayout is what that intent carries. finishOnStop, set on
 * answer, makes onStop close this screen once TalkingActivity covers it.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import java.io.Serializable;

import app.call.notify.IncomingCallNotifier;
import app.call.CallDispatcher;
import app.call.CallSession;
import app.call.CallState;
import app.media.call.MediaCallSession;
import app.prefs.AppPrefs;
import app.sync.SettingLabels;
import app.sync.SettingsSync;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.aiacclibjni.AddressbookManager;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.middle.videounit.VideoSurfaceView;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.VibratorHelper;

public class IncomingActivity extends BaseCallActivity implements View.OnTouchListener, VideoSurfaceView.SurfaceCreateCallback
{

    private final String logTag = IncomingActivity.class.getSimpleName();
    /**
     * Set in updateLayout from the caller's source terminal number, and only while the "unlock"
     * preference is true; otherwise it keeps 0. Either way it is sent to TalkingActivity as the
     * "UNLOCK" extra.
     */
    private int unlockType = 0;

    /** Set once the talking screen has been started; the activity then finishes in onStop. */
    private boolean finishOnStop = false;

    @Override
    protected void onCallButtonClick() {
        super.onCallButtonClick();
        Logger.logVerbose(logTag, "onClickCallButton()");

        // An invisible button takes no touches, so a second tap cannot post another start while
        // the runnable below is still pending.
        callButton.setVisibility(View.INVISIBLE);

        // The moving image is taken off the video surface and both views are asked to lay out
        // again. The start below is posted to the image's queue, so it runs on the UI thread after
        // this click handler returns, not inside it.
        ImageView movingImageView = videoSurface.detach();
        movingImageView.requestLayout();
        videoSurface.requestLayout();
        movingImageView.post(new Runnable() {
            @Override
            public void run() {
                Intent callIntent = new Intent(getApplicationContext(), TalkingActivity.class);
                
                callIntent.putExtra("NAME", dispName);
                callIntent.putExtra(CallDispatcher.CallEvents.EventExtras.CID_KEY, ownedCall.getCid());
                callIntent.putExtra("SPEAKER", speakerOn);
                callIntent.putExtra("UNLOCK", unlockType);
                // Before leaving, the recording's elapsed time is set and every pending timer
                // callback is dropped, so no timer tick runs for this screen after the hand-over.
                RecordingController.getInstance().setElapsedTime();
                recTimerHandler.removeCallbacksAndMessages(null);
                pendingFlag  = false;
                
                // FLAG_ACTIVITY_NO_ANIMATION drops the default window animation and leaves only
                // the scene transition. The names "videoScrollView" and "videoSurfaceView" must
                // match the transition names on TalkingActivity's views, or the shared views are
                // not carried across.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        IncomingActivity.this,
                        Pair.create(videoScroll, "videoScrollView"),
                        Pair.create(videoSurface, "videoSurfaceView"));
                startActivity(callIntent, options.toBundle());
                SettingsSync.logContentSelected("操作", "通話: " + SettingLabels.termKindNames.get(ownedCall.getSignalingParams().getnTermKind()));

                // The incoming-call notification for this cid is removed once the call has been
                // handed on.
                IncomingCallNotifier.getInstance().deleteNotification(ownedCall.getCid());
                // finish() is deferred to onStop, so this screen stays under the transition until
                // the new activity has covered it.
                finishOnStop = true;
            }
        });
    }

    @Override
    protected void onFinishButtonClick() {
        Logger.logVerbose(logTag, "onClickFinishButton()");
        // Timer callbacks are removed and recording is stopped before the base class's own hang-up
        // handling runs.
        recTimerHandler.removeCallbacksAndMessages(null);
        RecordingController.getInstance().stopRecording();
        super.onFinishButtonClick();
    }

    @Override
    protected void onRecButtonClick() {
        Logger.logVerbose(logTag, "onClickRecButton()");
        // Toggles recording: a running recording is stopped. Otherwise the recording is tagged as
        // coming from an incoming call and then started.
        if (RecordingController.getInstance().isRecording()){
            stopRecording();
        }else{
            recordingInfo = PlaylistItem.CallType.INCOMING;
            startRecording();
        }
    }

    /*********************************************************************
     * Action Bar
     *********************************************************************/
    @Override
    protected void refreshActionBar() {
        // コンテクストとタイトルを設定する
        titleText = fullName + " " + LocaleHelper.getLocalizedString(getApplicationContext(), R.string.label_incoming);
        Logger.logVerbose(logTag, "setActionBar() " + titleText);
        super.refreshActionBar(); // 最後に基底クラスの処理を呼ぶ
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        callButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the record button's space, so the other buttons do not
        // move for calls that cannot be recorded.
        recButton.setVisibility(ownedCall.isRecordable() ? View.VISIBLE : View.INVISIBLE);

        // 解錠ボタンの表示
        if ((Boolean) AppPrefs.getInstance().getValue("unlock", false)) {
            if (ownedCall != null && ownedCall.getSignalingParams() != null) {
                unlockType = AddressbookManager.getInstance().getUnlockFromTermNo(ownedCall.getSignalingParams().getkSrcTermNo());
            }
            // UNLOCK_SLIDER_TWO shows both sliders and UNLOCK_SLIDER_ONE shows only the first. Any
            // other value leaves slider visibility as the layout already had it.
            switch (unlockType) {
                case AiaccLibDef.AiaccLibUnlockSetting.UNLOCK_SLIDER_TWO:
                    slider1Layout.setVisibility(View.VISIBLE);
                    slider2Layout.setVisibility(View.VISIBLE);
                    break;
                case AiaccLibDef.AiaccLibUnlockSetting.UNLOCK_SLIDER_ONE:
                    slider1Layout.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // 録音表示
        if (RecordingController.getInstance().isRecording()) {
            showRecordingView();
        }

        // スピナー停止
        Logger.logVerbose(logTag, "setLayout() スピナー停止");
        // The spinner is stopped only once the video module reports ACTIVE; before that it keeps
        // spinning.
        if (VideoModule.getInstance().getStatus().equals(VideoModule.EnumVideoModuleStatus.ACTIVE)) {
            stopSpinner();
        }
    }

    /*********************************************************************
     * Call Session Events
     *********************************************************************/
    @Override
    public void onReceiveStarted(MediaCallSession call) {
        super.onReceiveStarted(call);
        // The ringtone starts only after the base class has handled the receive start.
        startRingtone();
    }


    /*********************************************************************
     * Methods
     *********************************************************************/
    // 通話終了
    @Override
    protected void finishActivity() {
        super.finishActivity();
        Logger.logVerbose(logTag, "activityFinish()");
        recTimerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void showErrorDialog(String errorMessage, int msgId, int errorCode, String errorDialogTag){
        // A 404 error closes the call screen with no dialog; every other code goes to the base
        // class dialog.
        if(errorCode == 404) {
            finishActivity();
        } else {
            super.showErrorDialog(errorMessage, msgId, errorCode, errorDialogTag);
        }
    }

    @Override
    protected void onSpinnerCreated() {
        super.onSpinnerCreated();

    }

    /*********************************************************************
     * Lifecycle methods
     *********************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logVerbose(logTag, "======== onCreate =======");
        // Assigned before super.onCreate, so the value is already in place while the base class
        // creates the screen.
        callId = "0601";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.logVerbose(logTag, "onRestoreInstanceState");
        Logger.logVerbose(logTag, "onRestoreInstanceState() ________________setLayout");
        // Visibility is rebuilt after a restore, so buttons and sliders match the current call and
        // preferences.
        updateLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logVerbose(logTag, "onSaveInstanceState");
    }

    @Override
    public void onStop() {
        Logger.logVerbose(logTag, "onStop()");
        super.onStop();

        // The elapsed time is set and timer callbacks are removed on every stop. The activity
        // finishes here only when the answer path has set finishOnStop.
        RecordingController.getInstance().setElapsedTime();
        recTimerHandler.removeCallbacksAndMessages(null);

        if (finishOnStop) {
            finish();
        }
    }

    @Override
    protected Serializable getCurrentActivityClass() {
        return IncomingActivity.class;
    }

    @Override
    protected void handleIntentParams(Intent intent) {
        Logger.logVerbose(logTag, "getParamFromIntent() start");
        // A null intent skips the base parsing, and so does an "ERRORCODE" extra that differs from
        // the 999 default. For example, ERRORCODE 404 returns here, while an intent with no
        // ERRORCODE reads 999 and goes on to super.
        if (intent == null) return;
        if(intent.getIntExtra("ERRORCODE", 999) != 999) return;
        super.handleIntentParams(intent);
        Logger.logVerbose(logTag, "getParamFromIntent() ---end---");
    }

    @Override
    public void onStateChanged(CallSession session, CallState oldState, CallState newState) {
        super.onStateChanged(session, oldState, newState);
        // Vibration is on only in the Simplex state and is turned off on every other state change.
        // Switched on the UI thread, in the order the changes come: the current state that
        // setListener reports there may come after a newer change from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (newState == CallState.Simplex) {
                    VibratorHelper.vibrate(IncomingActivity.this, true);
                } else {
                    VibratorHelper.vibrate(IncomingActivity.this, false);
                }
            }
        });
    }
}
