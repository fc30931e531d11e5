/*
 * Runs one call screen around a single media call session. It binds the session named by the
 * intent's CID, builds the slider, button and video views, routes audio between speaker, wired and
 * Bluetooth outputs, and reacts to call, media, broadcast and touch events. Startup is chained:
 * onCreate shows a spinner, the spinner's ready callback reaches onSpinnerCreated, and that reads
 * the intent (error extras or CID) and then lays out the views. Session callbacks are filtered to
 * ownedCall and moved to the UI thread before they drive the spinner, audio setup, layout or error
 * dialogs. Dialog buttons come back through onPositiveClick, which picks cleanup, finishActivity
 * or another screen by dialog tag. Flags such as cleaningUp, callInitiated, errorDialogShown,
 * resumed and keyguardLocked are shared by these paths and by the ringtone, video-wait and timer
 * code.
 */
package jp.co.ixtevan.ixgsystem;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import app.call.CallDispatcher;
import app.call.CallListener;
import app.call.CallSession;
import app.call.CallState;
import app.media.call.MediaCallListener;
import app.media.call.MediaCallSession;
import call.timeout.CallEventListener;
import app.prefs.AppPrefs;
import app.sync.SettingsSync;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.middle.rtpunit.RTPPacketProcessorImpl;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.middle.videounit.VideoScrollView;
import jp.co.ixtevan.middle.videounit.VideoSurfaceView;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.CommBroadcastReceiver;
import jp.co.ixtevan.util.FileHelper;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;
import jp.co.ixtevan.util.VibratorHelper;

/**
 * Shared base for the call screens. Hang-up, teardown and exit routing go through cleanup,
 * forceCleanup and finishActivity. ownedCall must be set before cleanup or an unlock request
 * run, because they use it without a null check.
 */
public abstract class BaseCallActivity extends BaseOrientationActivity implements View.OnTouchListener, AlertDialogFragment.DialogActionListener, VideoSurfaceView.SurfaceCreateCallback, MyApplication.AppStateListener, CommBroadcastReceiver.CallStateListener, SpinnerDialogFragment.SpinnerCallback, VideoModule.VideoCallback, MessageDialogManager.ErrorSource, MediaCallListener, CallListener {

	private final static String logTag = BaseCallActivity.class.getSimpleName();
	/**
	 * Static, so one lock covers every call screen instance. It guards cancelling and arming
	 * recTimerHandler and stopping the recording, so that a timeout firing while startRecording or
	 * stopRecording runs cannot interleave with them.
	 */
	private static Object recordingLock = new Object();
	/**
	 * Static and shared by all call screens. It serializes forceCleanup, cleanup and the
	 * audio/player teardown in finishActivity.
	 */
	private static final Object cleanupLock = new Object();

	/**
	 * Returned unchanged by getErrorType for the error-dialog source.
	 */
	protected String callId;
	protected String titleText;
	protected View contentView;

	protected ImageView speakerButton;
	protected ImageView micMuteButton;
	protected ImageView callButton;
	protected ImageView finishButton;
	protected ImageView recButton;
	protected ImageView recIcon;
	protected FrameLayout noVideoView;

	// スライドアイコンのレイアウト
	protected LinearLayoutCompat toRightLayout;
	protected LinearLayoutCompat toLeftLayout;
	/**
	 * Set by prepareView, and true only for the talking screen. The slide animations read it at
	 * their 2 s step to alternate between left and right arrows instead of repeating one side.
	 */
	protected boolean isTalking;

	// 右スライドアイコン
	private ImageView smallRightSlide, mediumRightSlide, largeRightSlide;
	// 左スライドアイコン
	private ImageView smallLeftSlide, mediumLeftSlide, largeLeftSlide;

	// スライダーのレイアウト
	protected RelativeLayout slider1Layout;
	protected RelativeLayout slider2Layout;

	// スライダーのKnobのルーラー画像
	protected ImageView slideBar1;
	protected ImageView slideBar2;

	// スライダーを動かすKnobの画像
	protected ImageView arrow1;
	protected ImageView arrow2;

	// 相手方の映像を表示する領域
	protected VideoSurfaceView videoSurface;

	// アクション・バーに表示するテキスト
	protected TextView titleView;

	/**
	 * Each instance has its own spinner fragment. onCreate registers this activity as its
	 * callback, which is how onActivityReady and the rest of startup get triggered.
	 */
	protected SpinnerDialogFragment spinnerManager = new SpinnerDialogFragment();

	// ビデオスクロール
	protected VideoScrollView videoScroll;

	private Handler dialogHandler;
	private Handler speakerHandler;

	// レイアウト
	protected FrameLayout frameLayout;
	protected LinearLayoutCompat partsLayout;

	/** [分割して可変のレイアウト] パーツ領域のOnGlobalLayoutListener */
	protected ViewTreeObserver.OnGlobalLayoutListener partsLayoutListener;

	/** [分割して可変のレイアウト] ランドスケープ映像領域のOnGlobalLayoutListener */
	protected ViewTreeObserver.OnGlobalLayoutListener videoLayoutListener;

	public Boolean pendingFlag;

	protected PlaylistItem.CallType recordingInfo;

	// ============================================================================================================================
	// フラグ
	// ============================================================================================================================
	// 終了時にメインメニューへ戻るかどうか
	protected boolean returnToMenuOnFinish = false;

	// ------------------------------------------------------------------------------------------------
	// その他
	// ------------------------------------------------------------------------------------------------

	// スピーカーのONOFFフラグ
	protected boolean speakerOn;
	/**
	 * Speakerphone state taken in initAudio and restored by finishActivity.
	 */
	private boolean speakerWasOn;

	// オーディオマネージャー
	private AudioManager audioManager;

	// MediaPlayer
	private MediaPlayer mediaPlayer;

	// タイマ
	private Handler timerHandler = new Handler();
	private Runnable timerRunnable = null;
	private Handler unlockTimerHandler = new Handler();
	private Runnable unlockRunnable = null;

	// 解錠結果ダイアログを閉じるタイマ
	private Handler unlockDelayHandler = new Handler();

	/**
	 * Holds the 3 s auto-dismiss task posted by showUnlockReplyResult. finishActivity drops the
	 * reference together with unlockDelayHandler.
	 */
	private Runnable unlockTimeoutRunnable = null;

	// 録画タイマ
	protected Handler recTimerHandler = new Handler();
	/**
	 * Set by startRecordingTimer. recTimerHandler's queue is cleared wholesale by startRecording
	 * and stopRecording, not by this reference.
	 */
	protected Runnable recTimerRunnable = null;

	// 相手方の名前
	/**
	 * 表示用名称
	 */
	protected String fullName = "";
	/**
	 * 表示名の前半部分
	 */
	protected String firstName = "";
	/**
	 * 表示名の後半部分
	 */
	protected String secondName = "";
	/*
	 * 分割前の表示名
	 */
	protected String dispName = "";

	// エラーダイアログ表示フラグ
	public boolean errorDialogShown = false;

	/**
	 * Set to true by onCallButtonClick. From then on, playRingtoneResource will not start playback
	 * and its completion listener stops the player, just as it does once cleaningUp is set.
	 */
	private boolean callInitiated = false;

	// 終了処理中フラグ
	private boolean cleaningUp = false;

	// 画面のロック状態
	private boolean keyguardLocked = false;

	// ドラッグの制御
	private static class DragState {
		/**
		 * Arrow left edge in parent coordinates, taken on ACTION_DOWN and then shifted by each
		 * move delta.
		 */
		int left;
		/**
		 * Arrow top, kept fixed during a drag so the knob only moves horizontally.
		 */
		int top;
		/**
		 * Raw screen X of the previous touch event; each move is measured against it and then it
		 * is overwritten.
		 */
		int lastRawX;
	}
	/**
	 * There is one drag record per slider, so dragging one knob never disturbs the stored position
	 * of the other.
	 */
	protected DragState arrow1Drag = new DragState();
	protected DragState arrow2Drag = new DragState();

	// ============================================================================================================================
	// メソッド
	// ============================================================================================================================
	private void setKeepScreenOn(final boolean keepOn) {
		// Window flags must be changed on the UI thread, and this helper is also reached from
		// error and teardown paths. runOnUiThread runs the change at once when already on that
		// thread and posts it otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (keepOn) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	/**
	 * 言語設定を適用してcontextをwrapする。
	 */
	@Override
	protected void attachBaseContext(Context context) {
		// The context is wrapped before super receives it, so every resource and string looked up
		// by this activity resolves in the saved app language rather than the system one.
		Context wrapped = LocaleContextWrapper.wrapWithSavedLocale(context);
		super.attachBaseContext(wrapped);
	}

	/**
	 * Plays a raw resource through a new MediaPlayer that replaces the mediaPlayer field. It
	 * sounds only when the ringer is in normal mode: both silent and vibrate skip playback
	 * entirely. The player is released later by finishActivity, not here.
	 */
	private void playRingtoneResource(int ringtoneId, boolean loop) {
		if (audioManager != null) {
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				//　バイブレーションモード（マナーモード）の場合には着信音を鳴らさない
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
					Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getResources().getResourcePackageName(ringtoneId) + '/' + getResources().getResourceTypeName(
							ringtoneId) + '/' + getResources()
							.getResourceEntryName(
									ringtoneId));
					try {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(this, soundUri);

						// With a Bluetooth output connected, the legacy stream is STREAM_SYSTEM
						// instead of STREAM_RING. This picks which volume stream the ringtone
						// follows.
						AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
								.setLegacyStreamType((hasBluetoothDevice() == true) ? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_RING).build();
						mediaPlayer.setAudioAttributes(audioAttributes);

						mediaPlayer.setLooping(loop);
						// prepare() is synchronous and blocks until the source is ready. seekTo(0)
						// then starts playback from the beginning.
						mediaPlayer.prepare();
						mediaPlayer.seekTo(0);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Logger.logVerbose("MediaPlayer", "鳴動の終了");
								// Only reached for a non-looping sound that has played to its end.
								// It stops the player when the call was answered or teardown has
								// begun in the meantime.
								if ((callInitiated == true) || (cleaningUp == true)) {
									mp.stop();
								}
							}
						});
						Logger.logVerbose("MediaPlayer", "インスタンス生成");
						// The flags are checked again after the blocking prepare, so a call
						// answered or torn down while preparing never starts ringing.
						if ((callInitiated == true) || (cleaningUp == true)) {
							return;
						}
						Logger.logVerbose("MediaPlayer", "鳴動する");
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						SettingsSync.reportError(e);
					}
				}
			}
		}
	}

	// ============================================================================================================================
	// ブロードキャストレシーバ
	// ============================================================================================================================

	// ------------------------------------------------------------------------------------------------
	// キーガード解除
	// ------------------------------------------------------------------------------------------------
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-off while the device was unlocked ends the call. Screen-off while keyguard is
			// already showing is ignored. USER_PRESENT refreshes keyguardLocked, so after the user
			// unlocks, a later screen-off counts again.
			String action = intent.getAction();
			if (action != null) {
				// キーガードがONだったら停止しない
				if (action.equals(Intent.ACTION_SCREEN_OFF) && keyguardLocked == false) {
					Logger.logVerbose(logTag, "KeyguardReceiver: onReceive: will cleanup");
					cleanup(false, true);
				}
				// キーガードがOFFになったことを確認
				else if (action.equals(Intent.ACTION_USER_PRESENT)) {
					KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					// Read from KeyguardManager, not simply set to false, so the flag reflects the
					// real lock state after the user unlocks.
					keyguardLocked = km.isKeyguardLocked();
				}
			}
		}
	};

	// ------------------------------------------------------------------------------------------------
	// アプリケーション終了時のブロードキャストをキャッチ
	// ------------------------------------------------------------------------------------------------
	private BroadcastReceiver cleanupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action != null) {
				// アプリケーション終了時
				if (action.equals("ACTION_CLEANUP")) {
					// Comparison is by simple class name, so ACTION_CLEANUP is ignored whenever
					// this screen's own class is the top activity.
					Logger.logVerbose(logTag, "NotificationReceiver: onReceive: will cleanup -> TopActivity:" + MyApplication.getTopActivityName());
					// 最前面が自分以外の場合は通話を終わらせる
					if (!MyApplication.getTopActivityName().equals(BaseCallActivity.this.getClass().getSimpleName())) {
						cleanup(false, true);
					}
				}
				else if (action.equals("ACTION_FIRST_FRAME")) {
					// On the first decoded video frame, the video view is brought up and the
					// connecting spinner removed. The null check covers a broadcast that arrives
					// before prepareView has found the surface.
					Logger.logVerbose(logTag, "初回フレーム出力通知受信！");
					if (videoSurface != null) {
						showVideo();
					}
					stopSpinner();
				}
			}
		}
	};

	// ------------------------------------------------------------------------------------------------
	// ヘッドセット接続状況監視
	// ------------------------------------------------------------------------------------------------
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is ignored.
			if (intent == null) {
				return;
			}

			if (Objects.equals(AudioManager.ACTION_HEADSET_PLUG, intent.getAction())) {

				Logger.logVerbose(logTag, "Headset: wired/connect");
				// Acts only when a headset is now present, so an unplug event leaves the speaker
				// setting unchanged. isHeadsetConnected itself also turns the speakerphone off
				// when it finds a headset.
				if (isHeadsetConnected()) {
					speakerOn = false;
					setSpeakerphone(false);
					updateSpeakerButton();
				}
			}
			else if (Objects.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, intent.getAction())) {
				// A missing state extra defaults to STATE_DISCONNECTED, which only logs.
				int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

				switch (connectionState) {

					case BluetoothProfile.STATE_CONNECTED:
						Logger.logVerbose(logTag, "Headset: wireless/connect");
						// setSpeakerphone(false) also starts Bluetooth SCO whenever a Bluetooth
						// output exists, which is what moves audio to the headset.
						setSpeakerphone(false); // Force bluetooth usage
						updateSpeakerButton();
						break;

					case BluetoothProfile.STATE_DISCONNECTED:
						Logger.logVerbose(logTag, "Headset: wireless/disconnect");
						break;

					default:
						Logger.logDebug(logTag, "Headset: unknown action happened");
						break;
				}
			}
		}
	};

	// ------------------------------------------------------------------------------------------------
	// start recording requested.
	// ------------------------------------------------------------------------------------------------
	private BroadcastReceiver recStartReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ( null != action && ( action.equals( "ACTION_VIDEO_REC_START" ) || action.equals( "ACTION_AUDIO_REC_START" ) ) ) {
				// RecordingController's start-requested flag makes only the first video or audio
				// start broadcast arm the timer. Later duplicates are dropped until that flag is
				// cleared elsewhere.
				if( !RecordingController.getInstance().isStartRequested() ){
					Logger.logVerbose(logTag, "mStartRecordingReceiver: onReceive: will startRecTimer");
					RecordingController.getInstance().setStartRequested(true);
					startRecordingTimer();
				}
			}
		}
	};

	// ------------------------------------------------------------------------------------------------
	// 音声到達イベント
	// ------------------------------------------------------------------------------------------------
	private BroadcastReceiver audioEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The first received RTP audio packet counts as the call being live, and the spinner
			// is dismissed on the UI thread.
			if (null != action && action.equals(RTPPacketProcessorImpl.RTP_GOT_FIRST_AUDIO_EVT)) {
				Logger.logVerbose(logTag, "Audio received event");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopSpinner();
					}
				});
			}
		}
	};

	// Bluetooth SCO接続状態
	protected boolean bluetoothScoOn = false;

	private BroadcastReceiver scoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;

			action = intent.getAction();
			if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {

				// A missing extra yields -1, which is handled like any non-connected state.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				Logger.logVerbose("SCO", "State " + state);

				// Connected: route audio over SCO and note it in bluetoothScoOn. Any other state
				// (connecting, disconnected, error) calls stopBluetoothSco.
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					audioManager.setBluetoothScoOn(true);
					bluetoothScoOn = true;
				}
				else {
					audioManager.stopBluetoothSco();
				}
			}
		}
	};

	protected HashMap<String, String> callParams = null;

	// ------------------------------------------------------------------------------------------------
	// Notification受信設定
	// ------------------------------------------------------------------------------------------------
	private void registerReceivers() {

		Logger.logVerbose(logTag, "registerReceiver()");
		// Set before any registration, so onResume sees the receivers as present and does not
		// register them twice.
		receiversRegistered = true;

		// --------------------------------------------------------------------------------------------
		// アプリケーション終了時のブロードキャスト
		// --------------------------------------------------------------------------------------------
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_CLEANUP");
		intentFilter.addAction("ACTION_FORMAT_CHANGED");
		intentFilter.addAction("ACTION_FIRST_FRAME");
		localBroadcastManager.registerReceiver(cleanupReceiver, intentFilter);

		// --------------------------------------------------------------------------------------------
		// スクリーンオフの監視のブロードキャスト
		// --------------------------------------------------------------------------------------------
		IntentFilter screenFillter = new IntentFilter();
		screenFillter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFillter.addAction(Intent.ACTION_USER_PRESENT);
		// Screen and user-present broadcasts are system broadcasts, so they use
		// Context.registerReceiver rather than the local manager. unregisterAll removes them with
		// localBC false.
		this.registerReceiver(screenOffReceiver, screenFillter);

		// --------------------------------------------------------------------------------------------
		// ヘッドセット接続の監視
		// --------------------------------------------------------------------------------------------
		IntentFilter wfilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
		// One receiver is registered under two filters. A single Context.unregisterReceiver call
		// removes both registrations.
		registerReceiver(headsetReceiver, wfilter);

		IntentFilter bfilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(headsetReceiver, bfilter);

		// --------------------------------------------------------------------------------------------
		// Bluetooth SCO 接続状態取得
		// --------------------------------------------------------------------------------------------
		IntentFilter sfilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// SCO_AUDIO_STATE_UPDATED is sticky, so registerReceiver returns the last such intent, or
		// null if none was sent. This lets the current SCO state be read at once.
		Intent intent = registerReceiver(scoReceiver, sfilter);

		// 登録前にすでにSCO接続済みかを確認
		if (intent != null) {
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				Logger.logVerbose("SCO", "Connected before regist");
				bluetoothScoOn = true;
			}
			Logger.logVerbose("SCO", "initial state " + state);
		}

		// --------------------------------------------------------------------------------------------
		// 録画開始
		// --------------------------------------------------------------------------------------------
		IntentFilter recFilter = new IntentFilter();
		recFilter.addAction( "ACTION_VIDEO_REC_START" );
		recFilter.addAction( "ACTION_AUDIO_REC_START" );
		localBroadcastManager.registerReceiver( recStartReceiver, recFilter);

		// --------------------------------------------------------------------------------------------
		// 音声イベント
		// --------------------------------------------------------------------------------------------
		IntentFilter audioFilter = new IntentFilter();
		audioFilter.addAction(RTPPacketProcessorImpl.RTP_GOT_FIRST_AUDIO_EVT);
		localBroadcastManager.registerReceiver(audioEventReceiver, audioFilter);
	}

	/**
	 * タイトルバー設定
	 *
	 * @param title
	 *         設定するタイトル
	 */
	private void applyActionBar(String title) {
		// Hides the support action bar and writes the title into the layout's own title view
		// instead. titleView is only refreshed when an action bar exists.
		Logger.logVerbose(logTag, "setActionBar() title = " + title);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
			titleView = (TextView) findViewById(R.id.title);
			titleView.setText(title);
		}
		// Tablets are always fullscreen. Phones are fullscreen in landscape only, with the status
		// bar kept in portrait.
		if (MyApplication.isTablet()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			if (isPortrait()) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	protected boolean isLandscapeForced() {
		return true;
	}

	/**
	 * Stops vibration and the ringtone. Then, while a player exists, it runs the speaker setup
	 * (first time only) and switches the audio mode to the in-call mode chosen by getAudioMode.
	 * The player is stopped but not released here.
	 */
	protected void stopMediaPlayer() {
		Logger.logVerbose(logTag, "mediaPlayerStop() MediaPlayerメディアプレーヤの停止");
		VibratorHelper.vibrate(this, false);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			initSpeakerphone();
			audioManager.setMode(getAudioMode());
		}
	}

	/**
	 * スピーカーのヘッドセット監視初期化
	 */
	protected void initSpeakerphone() {

		// Only the first call picks an audio route. Later calls just refresh the speaker icon, so
		// a route the user changed is not overwritten. Example: the first call with no headset
		// turns the speaker on and shows the on icon, and a second call only redraws that icon.
		if (audioInitialized) {
			updateSpeakerButton();
			return;
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// With no wired, USB or Bluetooth output, the speakerphone is forced on.
		if (isHeadsetConnected() == false) {
			Logger.logVerbose(logTag, " initSpeakerphone()  ハンズフリーをONに設定して受話音量を最大にする");
			audioManager.setSpeakerphoneOn(true);

			// スピーカーアイコンの状態をONにする
			speakerOn = true;
		}
		else {
			// スピーカーアイコンの状態をOFFにする
			speakerOn = false;
			// Bluetooth機器があり、SCO未接続の場合は接続を行う
			if (hasBluetoothDevice()) {
				// SCO is started only when the receiver has not already seen it connected, which
				// avoids restarting an active link.
				if (bluetoothScoOn == false) {
					audioManager.startBluetoothSco();
					audioManager.setBluetoothScoOn(true);
				}
			}
		}
		// スピーカーボタンのアイコン更新
		updateSpeakerButton();
		audioInitialized = true;
	}

	/**
	 * ヘッドフォン接続状態を検出
	 *
	 * @return true : ヘッドフォン接続 false : ヘッドフォン未接続
	 */
	protected boolean isHeadsetConnected() {

		// Scans output devices and returns true on the first wired headset, wired headphones, USB
		// headset, Bluetooth A2DP or Bluetooth SCO. On any such match it also switches the
		// speakerphone off as a side effect. It returns false when there are no devices or none
		// match.
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

		if (devices != null) {
			for (AudioDeviceInfo device : devices) {

				if (AudioDeviceInfo.TYPE_WIRED_HEADSET == device.getType() || AudioDeviceInfo.TYPE_WIRED_HEADPHONES == device.getType() || AudioDeviceInfo.TYPE_USB_HEADSET == device.getType()) {
					// ヘッドセット接続時はスピーカーOFFにする
					if (manager.isSpeakerphoneOn()) {
						manager.setSpeakerphoneOn(false);
					}

					return true;
				}
				//Bt接続状態
				if (AudioDeviceInfo.TYPE_BLUETOOTH_A2DP == device.getType() || AudioDeviceInfo.TYPE_BLUETOOTH_SCO == device.getType()) {
					if (manager.isSpeakerphoneOn()) {
						manager.setSpeakerphoneOn(false);
					}

					return true;
				}

			}
		}

		return false;
	}

	/**
	 * The mode is MODE_IN_CALL when a Bluetooth output exists and MODE_IN_COMMUNICATION otherwise.
	 * It is applied when ringing stops and when media starts.
	 */
	protected int getAudioMode() {
		if (hasBluetoothDevice() == true) {
			return AudioManager.MODE_IN_CALL;
		}
		return AudioManager.MODE_IN_COMMUNICATION;
	}

	/**
	 * True if any output device is Bluetooth A2DP or SCO. Unlike isHeadsetConnected, it never
	 * changes the speaker setting.
	 */
	protected boolean hasBluetoothDevice() {
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		if (devices != null) {
			for (AudioDeviceInfo device : devices) {
				//Bt接続状態
				if ((AudioDeviceInfo.TYPE_BLUETOOTH_A2DP == device.getType()) || (AudioDeviceInfo.TYPE_BLUETOOTH_SCO == device.getType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shares the STORAGE_SHORTAGE_ERROR tag, which onPositiveClick treats as a no-op.
	 */
	protected void showRecordingFailedDialog() {

		// ダイアログのパラメータ設定
		AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
		args.title = LocaleHelper.getLocalizedString(this, R.string.title_recording_failed);
		args.message = LocaleHelper.getLocalizedString(this, R.string.msg_recording_failed);
		args.okLabel = LocaleHelper.getLocalizedString(this, R.string.btn_ok);
		args.listener = this;
		args.options = DialogContentBuilder.DialogMode.NORMAL;

		// ダイアログの表示
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
		dialog.show(getSupportFragmentManager(), "STORAGE_SHORTAGE_ERROR");
	}

	/**
	 * Same title, message and tag as showRecordingFailedDialog. startRecording uses it when the
	 * repository has no free recording slot.
	 */
	protected void showRecordingFailedRetry() {
		// ダイアログのパラメータ設定
		AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
		args.title = LocaleHelper.getLocalizedString(this, R.string.title_recording_failed);
		args.message = LocaleHelper.getLocalizedString(this, R.string.msg_recording_failed);
		args.okLabel = LocaleHelper.getLocalizedString(this, R.string.btn_ok);
		args.listener = this;
		args.options = DialogContentBuilder.DialogMode.NORMAL;

		// ダイアログの表示
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
		dialog.show(getSupportFragmentManager(), "STORAGE_SHORTAGE_ERROR");
	}

	@Override
	public void onCallState(int state) {

		switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:

				// 自分たち以外からの電話がかかってきた場合。
			case TelephonyManager.CALL_STATE_RINGING:
				Logger.logVerbose("checkPhoneState", "通話中に遷移したので切断します");
				cleanup(false, true);
				break;

			default:
				break;
		}

	}

	// ============================================================================================================================
	// オーバレイ
	// ============================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logVerbose(logTag, "======== onCreate =======");

		// super.onCreate runs before the busy check because an activity must always call through,
		// even when it finishes immediately.
		super.onCreate(savedInstanceState);

		// 通話が既に行われているときは、起動しない
		if (CallDispatcher.getInstance().isPhoneBusy()) {
			// Finishing here skips every registration. The unregister calls in onDestroy tolerate
			// receivers that were never registered.
			finish();
			return;
		}

		// 初回のみスピナー
		if (!spinnerShown) {
			startSpinner();
			// Registering the callback makes the spinner report back through onActivityReady. That
			// call continues startup with intent handling and view setup.
			spinnerManager.setCallback(this);
			spinnerShown = true;
		}

		Logger.logVerbose(logTag, "onCreate() spinner StartActivity");

		// 画面のスリープ禁止
		setKeepScreenOn(true);

		// 画面の設定
		setContentView(isPortrait() ? R.layout.activity_call : R.layout.activity_call_land);

		// タイトルバーの設定
		titleText = "";
		// The title starts empty and is rewritten from titleText on every refreshActionBar call.
		refreshActionBar();

		// スクリーンオフ監視準備
		final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The lock state is read up front, so a screen-off while already locked does not end the
		// call.
		keyguardLocked = km.isKeyguardLocked();

		// Notification受信設定
		registerReceivers();
		// 録画ストレージ容量超え通知を登録
		RecordingController.getInstance().setSavedCallback(new RecordingController.RecordSavedCallback() {

			@Override
			public void onRecordWriteFailed(final String recordName) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showStorageShortageDialog();
						//録画停止
						stopRecording();

						// 対象ファイルの削除、一覧からの削除
						LinkedList<PlaylistItem> recList = RecordingRepository.getInstance().loadRecList();
						for (PlaylistItem rec : recList) {
							Logger.logInfo(logTag, "videoFileName =" + rec.getVideoFileName());
							Logger.logInfo(logTag, "videoFilePath =" + recordName);
							// The entry is matched by video file name against the name reported by
							// the controller.
							if (rec.getVideoFileName().equals(recordName)) {
								// 対象ファイルの削除
								RecordingController.getInstance().deleteRecordingFile(rec);
								// 一覧からの削除
								recList.remove(rec);
								// The loop exits right after removing. Continuing a for-each over
								// a list that has just been modified would throw
								// ConcurrentModificationException on the next step.
								break;
							}
						}

					}
				});
			}
		});

		// アプリ状態リスナー
		MyApplication.setListener(this);
	}

	/**
	 * スペースが足りなかったときの処理
	 */
	void showStorageShortageDialog() {
		// ダイアログのパラメータ設定
		AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
		args.title = LocaleHelper.getLocalizedString(this, R.string.title_recording_failed);
		args.message = LocaleHelper.getLocalizedString(this, R.string.msg_insufficient_storage);
		args.okLabel = LocaleHelper.getLocalizedString(this, R.string.btn_ok);
		args.listener = this;
		args.options = DialogContentBuilder.DialogMode.NORMAL;

		// ダイアログの表示
		Logger.logVerbose(logTag, "storageShortageErrorDialogShow() title   = " + args.title);
		Logger.logVerbose(logTag, "storageShortageErrorDialogShow() message = " + args.message);
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
		dialog.show(getSupportFragmentManager(), "STORAGE_SHORTAGE_ERROR");
	}

	/**
	 * モニター response のエラー処理
	 *
	 * @param message
	 *         メッセージID
	 * @param replyCd
	 *         返された応答コード
	 */
	void showMonitorReplyError(final int message, final int replyCd) {
		// ダイアログのパラメータ設定
		AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
		args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.btn_ok);
		args.options = DialogContentBuilder.DialogMode.ERROR;
		args.listener = this;
		// The dialog is built before the reply code is known. Cancelling it (back or outside
		// touch) forces teardown, the same as the error paths do.
		final AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
		dialog.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				forceCleanup();
			}
		});

		Logger.logVerbose(logTag, "checkMonitorReplyCode() replyCd = " + replyCd);

		switch (replyCd) {

			// Unavailable and busy are handled alike: the call is hung up and the intercom-in-use
			// dialog is shown under tag MONITOR_BUSY, whose OK leaves the screen.
			case AiaccLibDef.AiaccLibReplyCode.REP_UNAVAILABLE:

			case AiaccLibDef.AiaccLibReplyCode.REP_BUSY:

				// 通話中だった場合
				Logger.logVerbose(logTag, "checkMonitorReplyCode() 通話中だった");
				setKeepScreenOn(false);
				forceCleanup();
				args.title = this.getString(R.string.title_using_intercom);
				args.message = this.getString(R.string.msg_using_intercom);

				// ダイアログの表示
				dialog.show(getSupportFragmentManager(), "MONITOR_BUSY");
				break;

			case AiaccLibDef.AiaccLibReplyCode.REP_REJECTION:
				this.showPermissionDeniedDialog();
				break;
			// Any other code goes to the generic communication error dialog. The message argument
			// is passed on as the message id.
			default:
				// それ以外の場合、繋がらないので終了する
				Logger.logVerbose(logTag, "checkMonitorReplyCode() 繋がらないので終了");

				// 通信エラーダイアログを表示
				String title = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.title_communication_error);
				showErrorDialog(title, message, replyCd, "COMM_ERROR");
		}
	}

	/**
	 * モニターの許可が得られなかった際の処理
	 */
	public void showPermissionDeniedDialog() {
		// エラーダイアログを設定
		final AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
		args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.btn_ok);
		args.options = DialogContentBuilder.DialogMode.ERROR;
		args.listener = this;
		final AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
		dialog.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				forceCleanup();
			}
		});

		setKeepScreenOn(false);

		// Setting errorDialogShown before the hang-up means the Ended state will not close the
		// screen behind this dialog. The exit then happens from the dialog's OK.
		errorDialogShown = true;
		forceCleanup();

		args.title = this.getString(R.string.title_communication_error);
		args.message = this.getString(R.string.msg_monitor_permission_denied);

		// ダイアログの表示
		dialog.show(getSupportFragmentManager(), "MONITOR_BUSY");

	}

	/**
	 * 解錠 response の結果処理
	 *
	 * @param replyCd
	 *         解錠結果コード
	 * @param keyNo
	 *         錠の番号
	 */
	void showUnlockReplyResult(final int replyCd, final int keyNo) {
		// ダイアログのパラメータ設定
		AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
		args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.btn_ok);
		args.options = DialogContentBuilder.DialogMode.ERROR;
		args.listener = this;
		// Empty cancel listener: cancelling an unlock result only closes it, and the call
		// continues.
		final AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
		dialog.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		Logger.logVerbose(logTag, "checkUnLockReplyCode() resultCode= " + replyCd + ", keyNo=" + keyNo);

		switch (replyCd) {
			// 0 is success, 1 and 2 are failure with a FAQ link, and any other code goes to the
			// shared error dialog tagged UNLOCK_FAILED.
			case 0:
				// 解錠成功
				Logger.logVerbose(logTag, "checkUnLockReplyCode() 解錠成功");
				args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.title_unlock_successfully);

				RelativeLayout layout;
				// FIRST_KEY picks slider 1, and every other key number picks slider 2.
				if(keyNo == AiaccLibDef.AiaccLibKeyNum.FIRST_KEY) {
					layout = slider1Layout;
				}else{
					layout = slider2Layout;
				}
				if( layout != null ) {

					// Hides the used slider for 3 s after a successful unlock, then shows it
					// again.
					runOnUiThread( new HideThenShowRunnable(this, layout) );
				}

				Logger.logVerbose(logTag, "checkUnLockReplyCode() title = " + args.title);

				// ダイアログの表示
				dialog.show(getSupportFragmentManager(), "UNLOCK_SUCCESS");
				break;

			case 1:

			case 2:
				// 解錠失敗
				Logger.logVerbose(logTag, "checkUnLockReplyCode() 解錠失敗");
				args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.title_unlock_failed);
				args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.msg_unlock_failed);
				args.showFaq = true;

				Logger.logVerbose(logTag, "checkUnLockReplyCode() title   = " + args.title);
				Logger.logVerbose(logTag, "checkUnLockReplyCode() message = " + args.message);

				// ダイアログの表示
				dialog.show(getSupportFragmentManager(), "UNLOCK_FAILED");
				break;

			default:
				MessageDialogManager.getInstance().showErrorDialogWithTag(this, AiaccLibDef.AiaccLibMsgID.SET_UNLOCK_REQ, replyCd, "UNLOCK_FAILED");
				break;
		}

		// スライダーの位置を戻す
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (keyNo) {
					case AiaccLibDef.AiaccLibKeyNum.FIRST_KEY:
						alignArrow1();
						break;
					case AiaccLibDef.AiaccLibKeyNum.SECOND_KEY:
						alignArrow2();
						break;
					default:
						alignArrow1();
						alignArrow2();
						break;
				}
			}
		});

		// 3秒後強制的に閉じる
		unlockTimeoutRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					dialog.dismissDialog(false);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		unlockDelayHandler.postDelayed(unlockTimeoutRunnable, 3000);

		// スピナー停止
		stopSpinner();
	}


	/**
	 * 通信が関わるエラーの場合に呼び出す
	 *
	 * @param errorMessage
	 *         エラーメッセージ
	 * @param msgId
	 *         メッセージID
	 * @param errorCode
	 *         エラーコード
	 * @param errorDialogTag
	 *         エラーダイアログのタグ
	 */
	protected void showErrorDialog(final String errorMessage, final int msgId, final int errorCode, final String errorDialogTag) {
		// Entered from failed states, error intents and monitor replies. It always stops
		// keep-screen-on and forces teardown, even when a dialog is already showing.
		Logger.logVerbose(logTag, "cleanAndShowErrorDialog() title = " + errorMessage + " / msgId = " + msgId + " / errCode = " + errorCode + " / tag = " + errorDialogTag);
		setKeepScreenOn(false);
		// Only the first error shows a dialog, and later errors are silently absorbed until
		// onNewIntent clears the flag.
		if (errorDialogShown == false) {
			MessageDialogManager messageDialogManager = MessageDialogManager.getInstance();
			messageDialogManager.showErrorDialogWithTag(BaseCallActivity.this, msgId, errorCode, errorDialogTag);
		}
		errorDialogShown = true;

		forceCleanup();

		// 5秒後も失敗状態のままなら自動的に破棄する
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (ownedCall != null && ownedCall.getState().isFailed()) {
					finishActivity();
				}
			}
		}, 5000);
	}

	@Override
	public void onNegativeClick(String tag) {
		Logger.logVerbose(logTag, "onNegativeClick(tag=" + tag + ")");
	}

	/**
	 * Like cleanup but with no spinner or timeout, and it hangs up only if the call is not
	 * already in a final state.
	 */
	private void forceCleanup() {
		// 終了処理中の処理を止める為、cleaningUpフラグをセット
		synchronized (cleanupLock) {
			Logger.logVerbose(logTag, "cleanup()");

			cleaningUp = true;
			if (RecordingController.getInstance().isRecording()) {
				RecordingController.getInstance().stopRecording();
			}

			if (VideoModule.getInstance().getStatus() != VideoModule.EnumVideoModuleStatus.NOTACTIVE) {
				if (callInitiated) {
				}
			}

			// Final states are skipped, so a call that has already ended or failed is not hung up
			// a second time.
			if (ownedCall != null && !ownedCall.getState().isFinal()) {
				ownedCall.hangUp();
			}
		}
	}

	@Override
	public void onPositiveClick(String tag) {
		Logger.logVerbose(logTag, "onPositiveClick(tag=" + tag + ")");
		// Tags come from the dialogs this class shows and from MessageDialogManager. Unknown tags
		// only log.
		switch (tag) {
			case "UNLOCK_SUCCESS":

			case "UNLOCK_TIMEOUT":

			case "STORAGE_SHORTAGE_ERROR":
				break;

			case "MICPERM_DENIED":

			case "MONITOR_BUSY":

			case "MONITOR_ERROR":

			case "COMM_ERROR":
				// Once teardown has begun, dismissal goes through cleanup so a 5 s spinner
				// timeout still guarantees finishActivity.
				if (cleaningUp) {
					cleanup(true, true);
				}
				else {
					finishActivity();
				}

				break;
			case "ACTIVITY_FINISH":
				finishActivity();
				break;

			// 未登録エラーのとき、破棄して登録画面に戻る
			case "UNREGISERTED_ERROR":
				// Clears the account and debug mode and then opens registration, finishing this
				// screen. The tag spelling must match the one used when the dialog is shown.
				cleanup(false, true);
				AppPrefs.getInstance().clearAccount();
				MyApplication.setDebugMode(false);
				goToRegistration();
				break;
			// GDPR関連のエラーだったら破棄し、画面に応じて遷移する
			case "GDPR_ERROR": {
				// After teardown, the next screen depends on the concrete subclass. Any subclass
				// other than the two checked stays where it is.
				cleanup(false, true);
				if (getCurrentActivityClass() == RecordingPlaybackActivity.class) {
					goMainMenu();
				}
				else if (getCurrentActivityClass() == MonitoringActivity.class) {
					goToMonitorSelect();
				}
				break;
			}
			default:
				Logger.logVerbose(logTag, "onPositiveClick(tag=" + tag + "), tag unknown.");
		}
	}

	private void goToMonitorSelect() {
		final Context targetContext = getApplicationContext();
		Intent fIntent = new Intent(targetContext, SelectMonitorActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing selection screen in the task, discarding
		// activities above it.
		fIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(fIntent);
		finish();
	}

	/**
	 * Only starts the menu and does not finish this activity. Callers that leave call finish
	 * themselves.
	 */
	public void goMainMenu() {
		Logger.logVerbose(logTag, "goMainMenu()");
		final Context targetContext = getApplicationContext();
		Intent fIntent = new Intent(targetContext, MainMenuActivity.class);
		fIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		this.startActivity(fIntent);
	}

	private void goToRegistration() {
		StartRegistrationActivity.start(this);
		finish();
	}

	protected void finishActivity() {
		Logger.logVerbose(logTag, "activityFinish() --START--");

		// Both values are sampled before the lock and any teardown, so routing at the end reflects
		// the state when finishing began.
		boolean isCurrentContextOnTop = MyApplication.isMainActivityTop();
		boolean isAppOnForeground = MyApplication.isInForeground();

		synchronized (cleanupLock) {
			VideoModule videoModule = VideoModule.getInstance();
			if (videoModule.getStatus() != VideoModule.EnumVideoModuleStatus.NOTACTIVE) {
				if (callInitiated == false) {
					Logger.logVerbose(logTag, "activityFinish() VideoModule Status=" + videoModule.getStatus());
				}
			}

			// オーディオマネージャが保持されている場合
			if (audioManager != null) {
				Logger.logVerbose(logTag, "activityFinish() audioManager != null");
				// オーディオマネージャを開放
				audioManager.setSpeakerphoneOn(speakerWasOn);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager = null;
			}

			// MediaPlayerが保持されている場合
			if (mediaPlayer != null) {
				Logger.logVerbose(logTag, "activityFinish() mediaPlayer != null");
				// stop, reset and release free the native player. The field is nulled so later
				// code sees no ringtone.
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// MediaPlayer停止に伴い、バイブを停止させる
			VibratorHelper.vibrate(this, false);
		}

		// ハンドラが保持されている場合
		if (dialogHandler != null) {
			dialogHandler = null;
		}

		// ハンドラが保持されている場合
		if (speakerHandler != null) {
			speakerHandler = null;
		}

		// A fresh manager is taken and set to MODE_NORMAL outside the lock. This leaves
		// audioManager non-null after finishing.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);

		// カウントダウンが稼働している場合
		if (timerRunnable != null && timerHandler != null) {
			Logger.logVerbose(logTag, "activityFinish() runnable=" + timerRunnable + ", timerHandler=" + timerHandler);
			timerHandler = null;
			timerRunnable = null;
		}

		// 解錠処理が進行中の場合
		if (unlockRunnable != null && unlockTimerHandler != null) {
			Logger.logVerbose(logTag, "activityFinish() unlockrunnable=" + unlockRunnable + ", unlocktimerHandler=" + unlockTimerHandler);
			unlockTimerHandler = null;
			unlockRunnable = null;
		}

		// 解錠結果ダイアログのタイマ
		if (unlockTimeoutRunnable != null && unlockDelayHandler != null) {
			unlockTimeoutRunnable = null;
			unlockDelayHandler = null;
		}

		// 画面オンリスナー解除
		if (CommBroadcastReceiver.getScreenOnListener() != null) {
			// These listeners are static on CommBroadcastReceiver. Clearing them stops phone-state
			// and screen-on events from reaching this instance.
			CommBroadcastReceiver.setScreenOnListener(null);
		}

		// 通話状態リスナー解除
		if (CommBroadcastReceiver.getCallStateListener() != null) {
			CommBroadcastReceiver.setCallStateListener(null);
		}

		stopSpinner();
		spinnerManager.setCallback(null);
		// Cancels every pending slider animation step posted on uiHandler.
		removeUiCallbacks();

		// Cleared only while it is still this instance, so a newer call screen that registered
		// meanwhile keeps its listener.
		if (MyApplication.getListener() == this) {
			MyApplication.setListener(null);
		}

		// 通話中に保留された登録解除をこの画面で表示する。画面はダイアログのOKで登録画面へ遷移する
		MyApplication.runPendingUnregister(this);
		if (!AppPrefs.getInstance().isRegistered()) {
			return;
		}

		// Routing: a task-root screen in the foreground is replaced by a new main menu task, and
		// in the background its task is removed. Otherwise the menu is opened only if requested,
		// in foreground and with the main activity on top. Every other case just finishes.
		// Example: root, foreground gives finish plus a new menu task.
		if (isTaskRoot() && isAppOnForeground) {
			finish();
			Context context = getApplicationContext();
			Intent notificationIntent = new Intent(context, MainMenuActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(notificationIntent);
		}
		else if (isTaskRoot() && !isAppOnForeground) {
			finishAndRemoveTask();
		}
		else if (returnToMenuOnFinish && isAppOnForeground && isCurrentContextOnTop) {
			// 現在のActivityを終わらせ、メインメニューを開く
			finish();
			goMainMenu();
		}
		else {
			finish();
		}

		Logger.logVerbose(logTag, "activityFinish() ---END---");

	}

	/**
	 * 他アプリに切り替わったとき
	 */
	@Override
	public void onBackgrounded(Activity currentActivity) {
		Logger.logVerbose(logTag, "goToBackGround()");

		// Only a call screen going to background while unlocked hangs up, so locking the device
		// during a call keeps it. A local file's playback has no call to hang up.
		if ((currentActivity instanceof BaseCallActivity) && (keyguardLocked == false) && ownedCall != null) {
			ownedCall.hangUp();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Recursively clears drawables and backgrounds under the root before the field references
		// are dropped.
		cleanupView(findViewById(R.id.root));

		Logger.logVerbose(logTag, "onDestroy()");

		if (arrow1 != null) {
			arrow1.setOnTouchListener(null);
			arrow1 = null;
		}

		if (arrow2 != null) {
			arrow2.setOnTouchListener(null);
			arrow2 = null;
		}

		// The surface is released and its callback removed, so surfaceCallback cannot reach a
		// destroyed activity.
		if (videoSurface != null) {
			videoSurface.release();
			videoSurface.setCallback(null);
			videoSurface = null;
		}

		removeUiCallbacks();
		setKeepScreenOn(false);
		unregisterAll();
		// The recording controller is a singleton, so its callback is cleared to stop
		// write-failure events reaching this screen.
		RecordingController.getInstance().setSavedCallback(null);
		returnToMenuOnFinish = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// 回線切断処理（Timeoutをタイマーで処理する）
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.logVerbose(logTag, "onKeyDown keyCode == KeyEvent.KEYCODE_BACK");
			// Back hangs up with the spinner shown. The spinner's 5 s timeout calls finishActivity
			// if the end state never arrives.
			cleanup(true, false);
			return false;
		}
		return super.onKeyDown(keyCode, msg);
	}


	/**
	 * Depth-first: each ImageView drops its drawable and every view drops its background, then
	 * children are visited. A null view is ignored, so it can be passed findViewById directly.
	 */
	public static void cleanupView(View view) {

		if (view == null) {
			return;
		}

		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}

		view.setBackground(null);

		if (view instanceof ViewGroup) {
			ViewGroup g = ((ViewGroup) view);
			for (int i = 0, size = g.getChildCount(); i < size; i++) {
				cleanupView(g.getChildAt(i));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		Logger.logVerbose(logTag, "onSaveInstanceState");
		// 名前とスピーカーの状態を保存する
		outstate.putString("NAME", this.fullName);
		outstate.putBoolean("SPEAKER_STATE", this.speakerOn);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Logger.logVerbose(logTag, "onRestoreInstanceState");

		// 名前とスピーカーの状態を読み込む
		if (savedInstanceState.containsKey("SPEAKER_STATE")) {
			// Read only when present, so the field keeps its default otherwise. The name is read
			// unconditionally and becomes null if it was never saved.
			this.speakerOn = (Boolean) savedInstanceState.get("SPEAKER_STATE");
		}
		this.fullName = savedInstanceState.getString("NAME");
		// スピーカー
		updateSpeakerButton();
		// Views and sizes are rebuilt after restore, because the speaker icon and name depend on
		// the restored values.
		prepareView();
		setViewSize();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.logVerbose(logTag, "onNewIntent()");
		super.onNewIntent(intent);

		// A new intent starts a new call context, so the one-dialog guard is reset and any showing
		// dialog is dismissed.
		errorDialogShown = false;
		AlertDialogFragment dialog = MessageDialogManager.getInstance().getDialog();
		if (dialog != null && dialog.isDetached() == false) {
			dialog.dismissDialog(false);
		}

		registerReceivers();

		// loadCallFromIntent reads getIntent(), so the new intent must be installed before
		// handleIntentParams runs, or the old CID would be used.
		this.setIntent(intent);

		handleIntentParams(intent);
		if (contentView == null) {
			Logger.logVerbose(logTag, "onNewIntent() ________________prepareView");
			// The full view setup runs only when no content view is recorded. Layout is refreshed
			// either way.
			prepareView();
		}

		Logger.logVerbose(logTag, "onNewIntent() ________________setLayout");
		updateLayout();
	}

	protected void handleIntentParams(Intent intent) {
		Logger.logVerbose(logTag, "getParamFromIntent() start");

		if (intent == null) {
			Logger.logVerbose(logTag, "getParamFromIntent() intent is null.");
			return;
		}

		// エラーコードを取得する
		int errCode = intent.getIntExtra("ERRORCODE", 999);
		if (errCode != 999) {
			// エラーがある場合
			Logger.logVerbose(logTag, "getParamFromIntent() ----------エラー処理----------");
			stopSpinner();
			setKeepScreenOn(false);
			forceCleanup();

			// エラーメッセージを表示
			int msgId = intent.getIntExtra("MID", -1);
			String message = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.title_communication_error);
			showErrorDialog(message, msgId, errCode, "COMM_ERROR");
		}
		else{
			// Without an error, the call is looked up by its CID and bound.
			loadCallFromIntent();
		}
	}

	/**
	 * ============================================================================================================================
	 * View のセットアップ
	 * ============================================================================================================================
	 */
	protected void prepareView() {

		Logger.logVerbose(logTag, "======== prepareView ======= ");

		recIcon = (ImageView) findViewById(R.id.imgRecIcon);
		speakerButton = (ImageView) findViewById(R.id.speakerButton);
		micMuteButton = (ImageView) findViewById(R.id.micmuteButton);
		callButton = (ImageView) findViewById(R.id.callButton);
		finishButton = (ImageView) findViewById(R.id.finishButtonImage);
		recButton = (ImageView) findViewById(R.id.recButtonImage);
		noVideoView = (FrameLayout) findViewById(R.id.noVideo);

		// スライドアイコン初期化
		initSlideIcons();
		isTalking = false;
		// getLocalClassName is compared with each subclass's simple name. Incoming shows the left
		// arrows and monitoring the right ones; talking shows both and sets isTalking so the
		// animation alternates. Any other screen shows no arrows.
		if (getLocalClassName().equals(IncomingActivity.class.getSimpleName())) {
			// 着信画面
			showLeftSlider();
			animateLeftSlide();
		}
		else if (getLocalClassName().equals(MonitoringActivity.class.getSimpleName())) {
			// 監視画面
			showRightSlider();
			animateRightSlide();
		}
		else if (getLocalClassName().equals(TalkingActivity.class.getSimpleName())) {
			// 通話画面
			showLeftSlider();
			showRightSlider();
			isTalking = true;
			animateLeftSlide();
		}

		// オブジェクトの取得
		slider1Layout = (RelativeLayout) findViewById(R.id.slider1);
		slider2Layout = (RelativeLayout) findViewById(R.id.slider2);

		slideBar1 = (ImageView) findViewById(R.id.slideBar1);
		slideBar2 = (ImageView) findViewById(R.id.slideBar2);
		arrow1 = (ImageView) findViewById(R.id.arrow1);
		arrow2 = (ImageView) findViewById(R.id.arrow2);

		// オブジェクトにタッチリスナーを追加
		arrow1.setOnTouchListener(this);
		arrow2.setOnTouchListener(this);

		titleView = (TextView) findViewById(R.id.title);

		frameLayout = (FrameLayout) findViewById(R.id.frame);
		partsLayout = (LinearLayoutCompat) findViewById(R.id.parts);

		videoSurface = (VideoSurfaceView) findViewById(R.id.video_surface_view);
		videoSurface.setCallback(this);

		// When a frame was already decoded (for example after a rebuild), the placeholder and
		// arrow animations are dropped at once.
		if (VideoModule.getInstance().isFirstFrameProduced() ) {
			// アニメーションを止め、映像なし表示をGONEに
			removeUiCallbacks();
			noVideoView.setVisibility(View.GONE);
		}

		videoScroll = (VideoScrollView) findViewById(R.id.scroll);
		videoScroll.mVideoView = videoSurface;

		speakerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any button press first silences the ringtone and vibration.
				stopMediaPlayer();
				onSpeakerButtonClick();
			}
		});

		micMuteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMicMuteButtonClick();
			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The call and finish buttons share one 3 s lock, so pressing answer and then
				// hang-up within 3 s ignores the second press.
				if (isClickBlocked()) {
					return;
				}

				stopMediaPlayer();
				// Answering drops the local receiver for ACTION_CLEANUP and ACTION_FIRST_FRAME.
				// receiversRegistered stays true, so it comes back only after unregisterAll and a
				// later registration.
				unregisterReceiverSafe(cleanupReceiver, true);
				onCallButtonClick();
			}
		});

		finishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (isClickBlocked()) {
					return;
				}

				stopMediaPlayer();
				onFinishButtonClick();
			}
		});

		recButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Re-enabled by stopRecordingView or 3 s after the record timer starts.
				recButton.setEnabled(false);
				onRecButtonClick();
			}
		});
	}


	private boolean clickLocked = false;

	// 3秒間の多重押下を抑止する
	private boolean isClickBlocked() {
		// Example: a tap at 0 s passes and arms the lock, a tap at 1 s is refused, and a tap at
		// 3.1 s passes again. The reset runs on a Handler bound to the calling thread.
		if (clickLocked) {
			return true;
		}
		else {

			clickLocked = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					clickLocked = false;
				}

			}, 3000);
		}
		return false;
	}

	protected void onCallButtonClick() {
		Logger.logVerbose(logTag, "onClickCallButton");
		// Subclasses override this; they must call through for the ringtone guards to see the
		// answer.
		callInitiated = true;
	}

	protected void onFinishButtonClick() {
		Logger.logVerbose(logTag, "onClickFinishButton");
		// Uses cleanup with the spinner, so a 5 s timeout guarantees the screen closes.
		cleanup(true, false);
	}

	protected void onSpeakerButtonClick() {
		Logger.logVerbose(logTag, "onClickSpeakerButton");
	}

	protected void onMicMuteButtonClick() {
		Logger.logVerbose(logTag, "onClickMicMuteButton");
	}

	protected void onRecButtonClick() {
		Logger.logVerbose(logTag, "onClickRecButton");
	}

	protected void showVideo() {
		// Only one waiting thread exists at a time. A second request while one is running is
		// dropped.
		if (videoThread != null) {
			Logger.logDebug("ShowVideo", "ShowVideo disable");
			return;
		}
		videoThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Logger.logTrace("ShowVideo", "Showvideo thread start");
					// Polls every 500 ms until the screen is resumed and unlocked, and either the
					// main activity is on top or the current screen is playback. unregisterAll
					// interrupts the sleep, which ends the thread through the catch.
					while ((!MyApplication.isMainActivityTop() && getCurrentActivityClass() != RecordingPlaybackActivity.class) || resumed == false || keyguardLocked == true) {
						Logger.logTrace("ShowVideo", "Showvideo thread wait activity");
						Thread.sleep(500);
					}

					Logger.logTrace("ShowVideo", "Switch to UI");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final View root = findViewById(R.id.root);
							if (root != null) {
								Logger.logTrace("ShowVideo", "Find root layout");
								// Posting to root defers the surface work until after the current
								// layout pass.
								root.post(new Runnable() {

									@Override
									public void run() {

										Logger.logTrace("ShowVideo", "Set invisible");
										videoSurface.setVisibility(View.INVISIBLE);

										// Once a frame exists, the surface is reattached to the
										// module's output texture, and the placeholder and all
										// arrow icons are hidden.
										if (VideoModule.getInstance().isFirstFrameProduced()) {
											Logger.logTrace("ShowVideo", "reAdd");
											videoSurface.reAdd();
											videoSurface.trySetTexture(VideoModule.getInstance().getOutTex());
											noVideoView.setVisibility(View.GONE);
											smallRightSlide.setVisibility(View.GONE);
											mediumRightSlide.setVisibility(View.GONE);
											largeRightSlide.setVisibility(View.GONE);
											smallLeftSlide.setVisibility(View.GONE);
											mediumLeftSlide.setVisibility(View.GONE);
											largeLeftSlide.setVisibility(View.GONE);
										}
										Logger.logTrace("ShowVideo", "reset listener");
										videoSurface.setVisibility(View.VISIBLE);
									}
								});
								Logger.logTrace("ShowVideo", "Post end");
							}
						}
					});
				}
				catch (Exception e) {
					Logger.logDebug("ShowVideo", e.getMessage());
					e.printStackTrace();
				}
				Logger.logTrace("ShowVideo", "Thread end");
				// Cleared when the thread ends so the next showVideo can start one.
				videoThread = null;
			}
		});
		Logger.logTrace("ShowVideo", "Request thread start");
		videoThread.start();
	}

	protected void refreshActionBar() {
		applyActionBar(titleText);
	}

	protected void initSlideIcons() {

		// レイアウトの取得
		largeRightSlide = (ImageView) findViewById(R.id.lR);
		mediumRightSlide = (ImageView) findViewById(R.id.mR);
		smallRightSlide = (ImageView) findViewById(R.id.sR);

		smallLeftSlide = (ImageView) findViewById(R.id.sL);
		mediumLeftSlide = (ImageView) findViewById(R.id.mL);
		largeLeftSlide = (ImageView) findViewById(R.id.lL);

		// 透明度をゼロに
		largeRightSlide.setAlpha(0);
		mediumRightSlide.setAlpha(0);
		smallRightSlide.setAlpha(0);

		smallLeftSlide.setAlpha(0);
		mediumLeftSlide.setAlpha(0);
		largeLeftSlide.setAlpha(0);
	}

	/**
	 * 送受信画像のレイアウトする
	 *
	 * @param width
	 *         画面幅
	 * @param height
	 *         画面高さ
	 */
	private void layoutVideoView(int width, int height) {

		// レイアウトリスナーを登録
		if (isPortrait()) {
			// Portrait resizes the parts area and the video. Landscape sizes only the video.
			layoutPartsPortrait(width, height);
		}
		else {
			layoutVideoLandscape(width, height);
		}

	}

	/**
	 * 映像レイアウト設定(ランドスケープ)
	 */
	private void layoutVideoLandscape(final int width, final int height) {

		// レイアウトリスナーを登録
		videoLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Runs once on the next layout pass and then removes itself. The video keeps a 4:3
				// ratio. Example: a 1200 px wide scroll area gives a 900 px tall surface.
				videoScroll.getLayoutParams().height = height;
				videoSurface.getLayoutParams().width = videoScroll.getWidth();
				videoSurface.getLayoutParams().height = (int) (videoScroll.getWidth() * 0.75f);
				videoSurface.requestLayout();
				videoScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		};

		if (videoScroll != null) {
			videoScroll.getViewTreeObserver().addOnGlobalLayoutListener(videoLayoutListener);
		}
	}

	/**
	 * [分割して可変のレイアウト] ポートレート
	 */
	private void layoutPartsPortrait(final int width, final int height) {

		partsLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				if (partsLayout != null) {

					// Example at 1080×1920: parts height 1920/1.8 = 1066, frame 1920 - 1066 = 854,
					// rec icon 1080/6 = 180 wide and 72 tall (0.4 of the width).
					partsLayout.getLayoutParams().height = (int) (height / 1.8);
					recIcon.getLayoutParams().width = width / 6;
					recIcon.getLayoutParams().height = (int) (((double) width / (double) 6) * (double) 0.4f);

					frameLayout.getLayoutParams().height = height - partsLayout.getLayoutParams().height;
					frameLayout.getLayoutParams().width = width;

					videoScroll.getLayoutParams().height = frameLayout.getLayoutParams().height;
					videoSurface.getLayoutParams().width = videoScroll.getWidth();
					videoSurface.getLayoutParams().height = (int) (videoScroll.getWidth() * 0.75f);

					partsLayout.requestLayout();
					// The listener removes itself once partsLayout is non-null, so the sizing is
					// applied a single time.
					partsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(partsLayoutListener);
				}
			}
		};

		if (partsLayout != null) {
			partsLayout.getViewTreeObserver().addOnGlobalLayoutListener(partsLayoutListener);
		}
	}

	/**
	 * [分割して可変のレイアウト] タブレット
	 */
	private void layoutPartsDefault(int width, int height) {
		// Tablets always use the landscape split, whatever the display orientation.
		layoutPartsLandscape(width, height);
	}

	/**
	 * [分割して可変のレイアウト] ランドスケープ
	 */
	private void layoutPartsLandscape(final int width, final int height) {

		partsLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				if (partsLayout != null) {

					// Example at 2048×1536: parts height 2048/8 = 256, frame 1536 - 256 = 1280,
					// rec icon 1536/7 = 219 wide and 87 tall. The video stays at 4:3 of the scroll
					// width.
					partsLayout.getLayoutParams().height = width / 8;
					recIcon.getLayoutParams().width = height / 7;
					recIcon.getLayoutParams().height = (int) (((double) height / (double) 7) * (double) 0.4f);

					frameLayout.getLayoutParams().height = height - partsLayout.getLayoutParams().height;
					frameLayout.getLayoutParams().width = width;
					frameLayout.requestLayout();

					videoScroll.getLayoutParams().height = frameLayout.getLayoutParams().height;
					videoSurface.getLayoutParams().width = videoScroll.getWidth();
					videoSurface.getLayoutParams().height = (int) (videoScroll.getWidth() * 0.75f);

					videoScroll.requestLayout();
					videoSurface.requestLayout();

					partsLayout.requestLayout();
					partsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(partsLayoutListener);
				}
			}
		};

		if (partsLayout != null) {
			partsLayout.getViewTreeObserver().addOnGlobalLayoutListener(partsLayoutListener);
		}
	}

	private void alignArrow1() {

		// Snaps the knob back to the bar's left edge at its current top.
		arrow1Drag.top = arrow1.getTop();
		placeArrow(arrow1, slideBar1, arrow1Drag.top);
	}

	private void alignArrow2() {

		arrow2Drag.top = arrow2.getTop();
		placeArrow(arrow2, slideBar2, arrow2Drag.top);
	}

	private void placeArrow(ImageView arrow, ImageView slideBar, int top) {
		// Lays the arrow out directly, bypassing layout params. A later full layout pass can move
		// it back to its XML position.
		arrow.layout(slideBar.getLeft(), top, slideBar.getLeft() + arrow.getWidth(), top + arrow.getHeight());
	}

	private void handleArrowTouch(MotionEvent ev, View view, DragState ds, ImageView slideBar) {
		int dX = (int) ev.getRawX();
		int eventAction = ev.getAction();
		ImageView arrow = (ImageView) view;

		switch (eventAction) {

			case MotionEvent.ACTION_DOWN:

				ds.left = arrow.getLeft();
				ds.top = arrow.getTop();
				ds.lastRawX = dX;
				break;

			case MotionEvent.ACTION_MOVE:

				// Moves only while the arrow is inside the bar. Example with the bar at 100..500
				// and an 80 px knob: a finger going from raw X 300 to 350 gives newX = -50, so
				// left goes from 100 to 150. Dragging further clamps left at 420.
				if ((slideBar.getLeft() <= arrow.getLeft()) && (arrow.getRight() <= slideBar.getRight())) {
					final int newX = ds.lastRawX - dX;
					ds.left -= newX;
					if (ds.left < slideBar.getLeft()) {
						ds.left = slideBar.getLeft();
					}
					if (ds.left > slideBar.getRight() - arrow.getWidth()) {
						ds.left = slideBar.getRight() - arrow.getWidth();
					}
					arrow.layout(ds.left, ds.top, ds.left + arrow.getWidth(), ds.top + arrow.getHeight());
				}
				ds.lastRawX = dX;

				break;

			case MotionEvent.ACTION_UP:

				// 右端に辿り着いている場合は解錠を要求する
				if (arrow.getRight() >= slideBar.getRight()) {
					// スピナー
					startSpinner();

					if (view.equals(arrow1)) {
						((CallEventListener) ownedCall).requestUnlock(AiaccLibDef.AiaccLibKeyNum.FIRST_KEY, prm -> showUnlockReplyResult(prm.getnRsltCd(), AiaccLibDef.AiaccLibKeyNum.FIRST_KEY));
					}
					else {
						((CallEventListener) ownedCall).requestUnlock(AiaccLibDef.AiaccLibKeyNum.SECOND_KEY, prm -> showUnlockReplyResult(prm.getnRsltCd(), AiaccLibDef.AiaccLibKeyNum.SECOND_KEY));
					}
				}

				// 右端まで届かずに離した場合、左端に戻す
				if ((slideBar.getLeft() <= arrow.getLeft()) && (arrow.getRight() < slideBar.getRight())) {
					// A release short of the end sends the knob back to the left edge. A
					// successful slide stays put until the unlock result realigns it.
					placeArrow(arrow, slideBar, ds.top);
				}

				// performClick keeps the touch-handling contract for accessibility services.
				view.performClick();
				break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {

		// 1つ目のスライダー
		if (view.equals(arrow1)) {
			handleArrowTouch(ev, view, arrow1Drag, slideBar1);
		}
		// 2つ目のスライダー
		else {
			handleArrowTouch(ev, view, arrow2Drag, slideBar2);
		}
		// イベントを上位に伝えない
		return true;
	}

	protected void showLeftSlider() {
		toLeftLayout = (LinearLayoutCompat) findViewById(R.id.toLeft);
		toLeftLayout.setVisibility(View.VISIBLE);
		smallLeftSlide.setVisibility(View.VISIBLE);
		mediumLeftSlide.setVisibility(View.VISIBLE);
		largeLeftSlide.setVisibility(View.VISIBLE);
	}

	protected void showRightSlider() {
		toRightLayout = (LinearLayoutCompat) findViewById(R.id.toRight);
		toRightLayout.setVisibility(View.VISIBLE);
		smallRightSlide.setVisibility(View.VISIBLE);
		mediumRightSlide.setVisibility(View.VISIBLE);
		largeRightSlide.setVisibility(View.VISIBLE);
	}

	protected void animateLeftSlide() {

		// Uiコールバック停止
		removeUiCallbacks();

		smallLeftSlide.setAlpha(0);
		mediumLeftSlide.setAlpha(0);
		largeLeftSlide.setAlpha(0);

		// 各タイミングでハンドラにポストする
		uiHandler.postDelayed(new Runnable() {

			public void run() {
				smallLeftSlide.setAlpha(1f);
			}
		}, 500);

		uiHandler.postDelayed(new Runnable() {

			public void run() {
				mediumLeftSlide.setAlpha(1f);
			}
		}, 1000);

		uiHandler.postDelayed(new Runnable() {

			public void run() {
				largeLeftSlide.setAlpha(1f);
			}
		}, 1500);

		// At 2 s the cycle restarts, or on the talking screen it hides the left arrows and hands
		// over to the right chain.
		uiHandler.postDelayed(new Runnable() {

			public void run() {

				if (isTalking) {
					smallLeftSlide.setAlpha(0f);
					mediumLeftSlide.setAlpha(0f);
					largeLeftSlide.setAlpha(0f);
					animateRightSlide();
				}
				else {
					animateLeftSlide();
				}
			}
		}, 2000);
	}

	protected void animateRightSlide() {

		// Uiコールバック停止
		removeUiCallbacks();

		smallRightSlide.setAlpha(0);
		mediumRightSlide.setAlpha(0);
		largeRightSlide.setAlpha(0);

		// 各タイミングでハンドラにポストする
		uiHandler.postDelayed(new Runnable() {

			public void run() {
				smallRightSlide.setAlpha(1f);
			}
		}, 500);

		uiHandler.postDelayed(new Runnable() {

			public void run() {
				mediumRightSlide.setAlpha(1f);
			}
		}, 1000);

		uiHandler.postDelayed(new Runnable() {

			public void run() {
				largeRightSlide.setAlpha(1f);
			}
		}, 1500);

		// Mirror of the left chain: on the talking screen, the right arrows hand back to the left
		// ones, so the two sides alternate every 2 s.
		uiHandler.postDelayed(new Runnable() {

			public void run() {

				if (isTalking) {
					smallRightSlide.setAlpha(0f);
					mediumRightSlide.setAlpha(0f);
					largeRightSlide.setAlpha(0f);
					animateLeftSlide();
				}
				else {
					animateRightSlide();
				}
			}
		}, 2000);
	}

	protected void startSpinner() {
		Logger.logVerbose(logTag, "startSpinner()");
		spinnerManager.showSpinner(getSupportFragmentManager());
	}

	protected void stopSpinner() {
		Logger.logVerbose(logTag, "stopSpinner()");
		// While the call is Finishing, the spinner is kept, so a hang-up in progress stays
		// visible. Every other state dismisses it.
		if (ownedCall != null && ownedCall.getState() == CallState.Finishing) {
			Logger.logVerbose(logTag, "stopSpinner: denied due to call cancel in progress");
		}
		else {
			spinnerManager.dismissSpinner(getSupportFragmentManager());
		}
	}

	@Override
	public void onActivityReady() {
		Logger.logVerbose(logTag, "setSpinnerHandler()");
		// spinnerDialogCreated makes this run once. The callback is cleared first so startup
		// cannot be triggered again.
		if (!spinnerDialogCreated) {
			spinnerManager.setCallback(null);
			onSpinnerCreated();
			spinnerDialogCreated = true;
		}
	}

	void onSpinnerCreated() {
		Logger.logVerbose(logTag, "didCreateSpinnerDialog()");

		// The intent is handled first so that ownedCall and the display name are bound before the
		// views are sized.
		handleIntentParams(getIntent());

		if (!MyApplication.getCurrentActivityName().equals(RecordingPlaybackActivity.class.getSimpleName())) {
			prepareView();
			setViewSize();
		}

		// マイク権限が与えられていない
		if (getCurrentActivityClass() == IncomingActivity.class && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			Logger.logVerbose(logTag, "マイク権限が許可されていない");
			stopSpinner();

			setKeepScreenOn(false);

			forceCleanup();
			MessageDialogManager.getInstance().showDialog(this, "MICPERM_DENIED");
		}
	}

	protected void setViewSize() {
		Logger.logVerbose(logTag, "======== setViewSize ======= ");

		// 端末情報の取得
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// getSize gives the app's display area in pixels, and both values feed the layout helpers
		// below.
		int height = size.y;
		int width = size.x;

		// Tabletでないときパーツのレイアウトを可変にする。
		if (MyApplication.isTablet() == false) {
			layoutVideoView(width, height);
		}
		else {
			layoutPartsDefault(width, height);
		}
	}

	@Override
	public void surfaceCallback(int width, int height) {

		Logger.logVerbose(logTag, "surfaceCallback() status=" + VideoModule.getInstance().getStatus() + ", width=" + width + ", height=" + height);

		// Both views are looked up again from the current layout rather than trusted from the
		// fields. The scroll view is given the surface and its created size.
		videoSurface = (VideoSurfaceView) findViewById(R.id.video_surface_view);
		videoScroll = (VideoScrollView) findViewById(R.id.scroll);
		videoScroll.mVideoView = videoSurface;
		videoScroll.setCreateSize(width, height);

	}

	@Override
	public void videoViewRestart() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (videoSurface != null) {
					Logger.logVerbose(logTag, "videoViewRestart() ビデオビューの再表示");
					// Toggling INVISIBLE then VISIBLE on the UI thread forces the surface to be
					// shown again.
					videoSurface.setVisibility(View.INVISIBLE);
					videoSurface.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	protected void updateLayout() {

		Logger.logVerbose(logTag, "======== setLayout =======");

		refreshActionBar();

		// While the video module is active, its UDP unit's last-receive time is touched on every
		// layout refresh.
		if (VideoModule.getInstance().getStatus().equals(VideoModule.EnumVideoModuleStatus.ACTIVE) == true) {
			VideoModule.getInstance().mUdpUnit.updateLastRecvTime();
		}

		// Video is shown for a video-enabled call when the module is active or on the talking
		// screen. Before the first frame it is INVISIBLE, so it keeps its space; without video it
		// is GONE.
		if (ownedCall != null && ownedCall.isVideoEnabled() &&
				(VideoModule.getInstance().getStatus().equals(VideoModule.EnumVideoModuleStatus.ACTIVE) || getCurrentActivityClass() == TalkingActivity.class)) {
			if (VideoModule.getInstance().isFirstFrameProduced() ) {
				// 映像なし表示、スライドアイコンをGONEに
				noVideoView.setVisibility(View.GONE);
				smallRightSlide.setVisibility(View.GONE);
				mediumRightSlide.setVisibility(View.GONE);
				largeRightSlide.setVisibility(View.GONE);
				smallLeftSlide.setVisibility(View.GONE);
				mediumLeftSlide.setVisibility(View.GONE);
				largeLeftSlide.setVisibility(View.GONE);
				videoSurface.setVisibility(View.VISIBLE);
			}
			else {
				videoSurface.setVisibility(View.INVISIBLE);
			}
		}
		else {
			videoSurface.setVisibility(View.GONE);
		}

	}

	/**
	 * Subclasses return their own class literal, which is compared by identity against screen
	 * classes throughout.
	 */
	protected abstract Serializable getCurrentActivityClass();

	protected void startRecording() {
		Logger.logVerbose(logTag, "startRecording()");

		// 録画タイマを止める
		synchronized (recordingLock) {
			// Cancels the 10 s timeout armed by startRecordingTimer before the start checks run.
			recTimerHandler.removeCallbacksAndMessages(null);
		}

		// 録画容量が大丈夫か（記録媒体の残り容量が200MB未満は録画しない）
		FileHelper fh = FileHelper.getInstance();
		long freeSpace = fh.getAvailableSpace();
		Logger.logVerbose(logTag, "freeSpace =" + freeSpace);
		// The limit is in bytes: 200,000,000, about 200 MB. Less free space shows the storage
		// dialog and records nothing.
		if (freeSpace < 200000000) {
			showStorageShortageDialog();
			return;
		}

		// 録画の保存枠がない場合は録画しない
		if (!RecordingRepository.getInstance().hasRoom()) {
			showRecordingFailedRetry();
			return;
		}

		// ownedCall must already be bound here, since its CID labels the recording. A refused
		// start shows the failure dialog and keeps the button visible.
		if (!RecordingController.getInstance().startRecording(recordingInfo, firstName, secondName, ownedCall.getCid())) {

			showRecordingFailedDialog();
			return;
		}
		/** ボタンを消す */
		recButton.setVisibility(View.INVISIBLE);
	}

	protected void stopRecording() {
		synchronized (recordingLock) {
			Logger.logVerbose(logTag, "stopRecording()");
			stopRecordingView();
			// View reset, timer cancel and controller stop are all done under recordingLock, so
			// the timeout runnable cannot interleave with them.
			recTimerHandler.removeCallbacksAndMessages(null);
			RecordingController.getInstance().stopRecording();
		}
	}

	/**
	 * The first start request arms a 10 s timer that stops the recording if it is still running
	 * then. startRecording cancels that timer. The record button comes back after 3 s.
	 */
	private void startRecordingTimer() {
		synchronized (recordingLock) {
			Logger.logVerbose(logTag, "startRecTimer()");

			showRecordingView();

			recTimerRunnable = new Runnable() {
				@Override
				public void run() {
					Logger.logVerbose(logTag, "startRecTimer() 録画タイマタイムアウト");
					if (RecordingController.getInstance().isRecording()) {
						stopRecording();
					}
				}
			};

			// 録画開始タイマ設定
			final int REC_TIMEOUT = 10000;
			Logger.logVerbose(logTag, "startRecTimer() 録画タイマ開始 " + REC_TIMEOUT + "ms");
			recTimerHandler.postDelayed(recTimerRunnable, REC_TIMEOUT);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (recButton != null) {
						recButton.setEnabled(true);
						recButton.setVisibility(View.VISIBLE);
					}
				}
			}, 3000);
		}
	}

	protected void showRecordingView() {
		Logger.logVerbose(logTag, "startRecodingView()");
		// Passing false shows the stop icon, because recording is under way.
		recButton.setImageDrawable(getRecButtonDrawable(false));
		recIcon.setVisibility(View.VISIBLE);
	}

	protected void stopRecordingView() {
		Logger.logVerbose(logTag, "stopRecordingView()");
		// Re-enables the button the click handler disabled, and puts back the start icon.
		recButton.setEnabled(true);
		recButton.setImageDrawable(getRecButtonDrawable(true));
		recIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * 録画ボタンのアイコン取得.<br />
	 * true : 録画開始ボタン表示<br />
	 * false : 録画終了ボタン表示
	 */
	private Drawable getRecButtonDrawable(boolean bRecState) {

		Logger.logVerbose(logTag, "getRecStartDrawable()");

		Drawable result = null;

		// 横レイアウトの場合
		if (!isPortrait() && !MyApplication.isTablet()) {
			// Landscape icons are used only on phones in landscape. Tablets use the portrait icons
			// in either orientation.
			result = this.getDrawable(bRecState ? R.drawable.btn_recsta_land : R.drawable.btn_recend_land);
		}
		// 縦レイアウトの場合
		else {
			result = this.getDrawable(bRecState ? R.drawable.btn_recsta : R.drawable.btn_recend);
		}

		return result;
	}

	protected void updateSpeakerButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.logVerbose(logTag, "setSpeakerButton() m_bSpState = " + speakerOn);

				// UI要素がない場合は何もしない
				if (speakerButton == null) {
					// Before prepareView, there is no button to update.
					return;
				}
				if (MyApplication.isTablet()) {
					// Tablets hide the speaker button rather than drawing an icon.
					speakerButton.setVisibility(View.INVISIBLE);
				}
				else {
					speakerButton.setImageDrawable(getSpeakerDrawable());
				}
			}
		});
	}

	/**
	 * スピーカーボタンのアイコン取得
	 */
	private Drawable getSpeakerDrawable() {

		Logger.logVerbose(logTag, "getSpeakerDrawable()");

		Drawable result = null;

		// 横レイアウトの場合
		if (!isPortrait() && !MyApplication.isTablet()) {
			result = getDrawable(speakerOn ? R.drawable.btn_speaker_on_land : R.drawable.btn_speaker_off_land);
		}
		// 縦レイアウトの場合
		else {
			result = getDrawable(speakerOn ? R.drawable.btn_speaker_on : R.drawable.btn_speaker_off);
		}

		return result;
	}

	/**
	 * 画面の向きの取得
	 *
	 * @return true : 縦 false : 横
	 */
	protected boolean isPortrait() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		Logger.logVerbose(logTag, "isPortrait = " + (size.x < size.y));
		// Width less than height means portrait, so a square display counts as landscape. Example:
		// 1080×1920 gives true, 1920×1080 gives false.
		return size.x < size.y;
	}

	/**
	 * 回線を破棄する
	 */
	public void cleanup(boolean showSpinner, boolean doFinish) {
		Logger.logVerbose(logTag, "cleanup(" + showSpinner + ") start");

		// Logs the method that called cleanup, taken from frame index 3 of the current stack.
		StackTraceElement element = Thread.currentThread().getStackTrace()[3];
		Logger.logVerbose(logTag, "cleanup() __Method:" + element.getMethodName());

		synchronized (cleanupLock) {
			Logger.logVerbose(logTag, "cleanup()");
			cleaningUp = true;

			if (showSpinner) {
				// With the spinner, a 5 s timeout calls finishActivity, so the screen closes even
				// if the Ended state never arrives.
				spinnerManager.startSpinner(getSupportFragmentManager(), new Runnable() {

					public void run() {

						Logger.logVerbose(logTag, "cleanup() DISCONNECT Timeout.");

						finishActivity();
					}
				}, 5000);
			}

			if (RecordingController.getInstance().isRecording()) {
				RecordingController.getInstance().stopRecording();
			}

			if (VideoModule.getInstance().getStatus() != VideoModule.EnumVideoModuleStatus.NOTACTIVE) {
				if (callInitiated) {
				}
			}

			// Hangs up whatever the call state, unlike forceCleanup.
			ownedCall.hangUp();
		}
	}

	/**
	 * 着信音を鳴らす
	 */
	protected void startRingtone() {

		int[] soundIds = SoundResources.getSoundIds();
		// The saved ringtone index (0 when unset) selects from SoundResources. The stored value
		// must be a valid index into that array.
		int ringtoneId = soundIds[((Integer) AppPrefs.getInstance().getValue("ringtone", 0)).intValue()];
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// With Bluetooth present, ringing uses MODE_NORMAL; otherwise it uses MODE_RINGTONE. This
		// pairs with the stream choice in playRingtoneResource.
		audioManager.setMode((hasBluetoothDevice() == true) ? AudioManager.MODE_NORMAL : AudioManager.MODE_RINGTONE);
		playRingtoneResource(ringtoneId, true);
	}

	/**
	 * スピーカーの状態を変更する
	 */
	protected void setSpeakerphone(boolean isOn) {

		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		if (audioManager != null) {
			speakerOn = isOn;
			audioManager.setSpeakerphoneOn(isOn);
			// SCO follows the speaker only when Bluetooth is connected or known: speaker on stops
			// SCO, and speaker off starts it, so audio moves to the headset.
			if (bluetoothScoOn || hasBluetoothDevice()) {

				Logger.logVerbose("SCO", "Speakerphone toggle");
				if (isOn) {
					audioManager.stopBluetoothSco();
					audioManager.setBluetoothScoOn(false);
				}
				else {
					audioManager.startBluetoothSco();
					audioManager.setBluetoothScoOn(true);
				}
			}
			else {
				Logger.logDebug("SCO", "Not ready");
			}

			Logger.logVerbose(logTag, "setSpeakerphoneOn() スピーカー " + (isOn ? "ON" : "OFF"));
		}
	}

	// 受信開始
	@Override
	public void onReceiveStarted(MediaCallSession session) {
		// Media callbacks for any session other than ownedCall are ignored.
		if (session != ownedCall) {
			return;
		}

		initSpeakerphone();
		// Audio routing and video start only when this call is the video module's active call.
		// Otherwise only the speaker setup runs.
		if (ownedCall.getCid().equals(VideoModule.getInstance().getActiveCallId())) {
			VideoModule.getInstance().addStartSpeaker();
			audioManager.setMode(getAudioMode());
			showVideo();
		}

		Logger.logInfo(logTag, "Did start receiving");
	}

	// 受信停止
	@Override
	public void onSessionStopped(MediaCallSession session) {
		if (session != ownedCall) {
			return;
		}
		Logger.logInfo(logTag, "Did stop media");
	}

	// 送信開始
	@Override
	public void onSendStarted(MediaCallSession session) {
		if (session != ownedCall) {
			return;
		}
		Logger.logInfo(logTag, "Did start sending");
	}

	// RTPパケットタイムアウト
	@Override
	public void onSessionFailed(MediaCallSession session) {
		if (session == ownedCall) {
			Logger.logVerbose(logTag, "mediaCallDidRtpTimeout() RTP受信間隔の判定に引っかかったので切断する");
		}
	}

	// 通話タイムアウト
	@Override
	public void onTalkExpired(CallSession session) {
		if (session != ownedCall) {
			return;
		}
		Logger.logInfo(logTag, "Call is timeout");
	}

	// 通話のステータス変更
	@Override
	public void onStateChanged(CallSession session, final CallState prevState, final CallState state) {
		if (session != ownedCall) {
			return;
		}

		Logger.logInfo(logTag, "Call is changed  " + prevState.name() + " → " + state.name());

		// Session callbacks are moved to the UI thread, because every branch touches views or
		// dialogs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each non-failed state refreshes the title. Transitional states show the spinner;
				// Simplex and Duplex capture the audio state, lay out and dismiss it.
				if (!state.isFailed()) {
					refreshActionBar();

					switch (state) {
						case Preparing:
						case Finishing:
						case Switching:
						case Responding:
						case Reconnecting: {
							startSpinner();
							break;
						}

						// 通話成功
						case Simplex:
						case Duplex: {
							initAudio();
							updateLayout();
							stopSpinner();
							break;
						}

						case Ended: {
							// When an error dialog is up, Ended does not close the screen. The
							// dialog's OK does.
							if (!errorDialogShown) {
								finishActivity();
							}
							break;
						}
						default:
							break;
					}
				}
				else {
					// 通話失敗
					final int msgId = session.getFailure().getMessageId();
					final int replyCd = session.getFailure().getReplyCode();

					// Monitor reply failures get code-specific handling. Every other failure shows
					// the generic communication error dialog.
					if (msgId == AiaccLibDef.AiaccLibMsgID.MNT_REP) {
						showMonitorReplyError(msgId, replyCd);
					}
					else {
						// 通信エラーダイアログ表示
						showErrorDialog(LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.title_communication_error), msgId, replyCd, "COMM_ERROR");
					}
				}
			}
		});

	}

	private boolean spinnerShown = false;
	/**
	 * Read by the showVideo waiting thread, so video is not shown while the screen is paused.
	 */
	private boolean resumed = false;
	private boolean receiversRegistered = false;
	/**
	 * The single video-wait thread, or null. showVideo and unregisterAll both check it.
	 */
	private Thread videoThread = null;

	// コンテント表示
	@Override
	protected void onResume() {
		super.onResume();
		Logger.logVerbose( logTag, "onResume()" );
		// onPause removes the receivers while unlocked; they come back here.
		if (!receiversRegistered) {
			registerReceivers();
		}

		// Re-registered on every resume because finishActivity clears this static listener.
		CommBroadcastReceiver.setCallStateListener( this );

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The lock state is refreshed each resume, since the user may have locked or unlocked
		// while away.
		keyguardLocked = keyguardManager.isKeyguardLocked();

		// Video is not started here for the playback screen or while locked. A locked screen waits
		// for a later resume.
		if( getCurrentActivityClass() != RecordingPlaybackActivity.class && !keyguardLocked) {
			showVideo();
		}
		resumed = true;

		final View root = findViewById(R.id.root);
		if (root != null) {
			root.requestLayout();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		Logger.logVerbose(logTag, "onPause()");
		// While locked, receivers stay registered so screen-off and USER_PRESENT keep being
		// tracked. Otherwise onResume registers them again.
		if (!keyguardLocked) {
			unregisterAll();
		}
	}

	/**
	 * Guards initSpeakerphone so the audio route is chosen once per activity.
	 */
	private boolean audioInitialized = false;

	protected void initAudio() {
		Logger.logVerbose(logTag, "initAudio() --START--");
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Captures the speaker state when the call connects. finishActivity restores it.
		speakerWasOn = audioManager.isSpeakerphoneOn();

		Logger.logVerbose(logTag, "initAudio() ---END---");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.logVerbose( logTag, "onConfigurationChanged() mErrorDialogDisp = " + errorDialogShown
						+ ", VideoModuleStatus = " + VideoModule.getInstance().getStatus() );


		super.onConfigurationChanged(newConfig);

		// The layout is rebuilt 200 ms after the change and sized 100 ms after that. Both steps
		// read orientation from the display size through isPortrait.
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {

				setContentView( isPortrait() ? R.layout.activity_call : R.layout.activity_call_land );

				// タイマを止める
				removeUiCallbacks();

				// 初期化
				prepareView();

				new Handler().postDelayed( new Runnable() {
					@Override
					public void run() {
						setViewSize();
						updateLayout();
						if( VideoModule.getInstance().isFirstFrameProduced() ) {
							// Once a frame exists, the rebuilt surface is reattached to the
							// module's output texture and the placeholder hidden.
							videoSurface.reAdd();
							videoSurface.trySetTexture( VideoModule.getInstance().getOutTex() );
							noVideoView.setVisibility( View.GONE );
						}
						videoSurface.setVisibility( View.VISIBLE );
					}
				}, 100 );
			}
		}, 200 );
	}

	// レシーバー登録解除
	protected void unregisterAll() {
		Logger.logVerbose( logTag, "unregistAll()" );
		// Cleared first, so the next onResume registers everything again.
		receiversRegistered = false;
		if (videoThread != null) {
			Logger.logTrace("ShowVideo", "INTERRUPT FOR ONPAUSE");
			// Interrupting wakes the showVideo thread from its sleep, so it ends instead of
			// waiting on a paused screen.
			videoThread.interrupt();
			videoThread = null;
		}
		unregisterReceiverSafe( cleanupReceiver, true );
		unregisterReceiverSafe( screenOffReceiver, false );
		unregisterReceiverSafe( headsetReceiver, false );
		unregisterReceiverSafe( scoReceiver, false );
		unregisterReceiverSafe( recStartReceiver, true );
		unregisterReceiverSafe( audioEventReceiver, true );
	}

	/**
	 * Created with the activity, on the UI thread. It carries only the slider animation posts,
	 * which removeUiCallbacks clears all at once.
	 */
	protected Handler uiHandler = new Handler();

	protected void removeUiCallbacks() {
		uiHandler.removeCallbacksAndMessages( null );
	}

	/**
	 * localBC selects LocalBroadcastManager or the Context registry and must match how the
	 * receiver was registered. An IllegalArgumentException for a receiver not registered is logged
	 * and ignored.
	 */
	void unregisterReceiverSafe( BroadcastReceiver broadcastReceiver, boolean localBC ){
		try{
			if (localBC) {
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
				localBroadcastManager.unregisterReceiver( broadcastReceiver );
			}
			else{
				unregisterReceiver( broadcastReceiver );
			}
		}
		catch( IllegalArgumentException e ){
			// 既に解除済みの場合
			Logger.logVerbose( logTag, "既にReceiver解除済み" );
		}
	}

	/**
	 * The call this screen drives. Every session callback compares against it by identity.
	 */
	protected MediaCallSession ownedCall = null;

	protected void loadCallFromIntent() {

		String cid = getIntent().getStringExtra(CallDispatcher.CallEvents.EventExtras.CID_KEY);
		// A missing CID keeps any call already bound, so an intent without one does not drop the
		// current session.
		if (cid == null) {

			if (ownedCall == null) {
				Logger.logDebug(logTag, "Activity started but no CID provided and ownedCall not created!");
			}
			return;
		}

		CallSession call = CallDispatcher.getInstance().getCall(cid);
		// Only media calls are bound. Any other call type is logged and left unbound.
		if (call instanceof MediaCallSession) {
			ownedCall =  (MediaCallSession) call;
			prepareView();
			// The remote number is used as the display name, split by setDisplayName.
			setDisplayName( ownedCall.getRemoteNumber() );
			ownedCall.setListener((CallListener) this);
			// The session takes two separate listener registrations, one for call state and one
			// for media events.
			ownedCall.setListener( (MediaCallListener) this );

		}
		else {
			Logger.logDebug(logTag, "Call from CID " + cid + " is not mediacall!");
		}
	}

	protected void setDisplayName(String dsp) {
		Logger.logVerbose(logTag, "setDispName() dsp  = " + dsp);
		dispName = dsp;
		// Splits on "&&&"; trailing empty parts are dropped. "A&&&B" gives full "A B", first "A",
		// second "B". "A" or "A&&&" gives full "A", first "", second "A". Three or more parts are
		// kept whole in fullName.
		String[] listAry = dsp.split("&&&", 0);

		if (listAry.length == 2) {
			fullName = listAry[0] + " " + listAry[1] ;
			secondName = listAry[1];
			firstName = listAry[0];
		}
		else {
			fullName = dsp;
			firstName = "";
			secondName = dsp;
		}
		Logger.logVerbose(logTag, "setDispName() mName = " + fullName);
	}

	@Override
	public String getLabel() {
		return logTag;
	}

	@Override
	public String getErrorType() {
		return callId;
	}


	/**
	 * Set once by onActivityReady so startup runs only once.
	 */
	boolean spinnerDialogCreated = false;
}
