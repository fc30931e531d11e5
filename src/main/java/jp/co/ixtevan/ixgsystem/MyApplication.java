/*
 * Tracks this app's process-wide state: which activity is current, whether the app is in the
 * foreground, and whether an account-unregistration notice is still waiting to be shown. A
 * lifecycle tracker registered in onCreate counts started activities to move the shared static
 * state between BACKGROUND, RETURND_TO_FOREGROUND and FOREGROUND, and notifies a weakly held
 * listener once the count falls to zero. Unregistration clears the stored account and shows a
 * dialog that leads to the registration screen, but it is deferred while a call or
 * device-registration screen is on top or when no activity is alive. Firebase setup runs on a
 * separate thread so onCreate returns without waiting for it.
 */
package jp.co.ixtevan.ixgsystem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.call.notify.IncomingCallNotifier;
import app.call.CallDispatcher;
import app.prefs.AppPrefs;
import jp.co.ixtevan.aiacclibjni.AiacclibModule;
import jp.co.ixtevan.notification.CallbackProvider;
import jp.co.ixtevan.notification.FcmTokenRegistrar;
import jp.co.ixtevan.notification.LoggingRegistrationCallback;
import jp.co.ixtevan.notification.RegistrationCallback;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.CryptoHelper;

/**
 * Also serves as the CallbackProvider, handing out one registration callback created in the
 * constructor.
 */
public class MyApplication extends Application implements CallbackProvider {
    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Set once in onCreate from the isTablet boolean resource, so it can differ between device
     * configurations.
     */
    private static boolean tablet;

    /**
     * Assigned in onCreate; static getters that use it return null or fail if called before the
     * application has been created.
     */
    private static MyApplication instance = null;

    public static void initHooks() {

    }

    public enum AppState { BACKGROUND, RETURND_TO_FOREGROUND, FOREGROUND }
    /** Activityの切り替えなどステートの監視 */
    public interface AppStateListener {
        void onBackgrounded(final Activity activity);
    }

    /**
     * Simple class names of the call screens; compared with getTopActivityName, whose result has
     * the same form, to decide whether an unregistration must wait.
     */
    static Set<String> mainActivities = new HashSet<String>(Arrays.asList(BaseCallActivity.class.getSimpleName(),
            TalkingActivity.class.getSimpleName(), MonitoringActivity.class.getSimpleName(), IncomingActivity.class.getSimpleName()));

    /**
     * Simple class names of the device registration screens, which also defer the unregistration
     * dialog while on top.
     */
    static Set<String> registrationActivities = new HashSet<String>(Arrays.asList(DeviceManagementActivity.class.getSimpleName(),
            DeviceConnectActivity.class.getSimpleName()));

    /**
     * Set when an unregistration notice could not be shown yet; runPendingUnregister consumes it
     * and clearPendingUnregister drops it.
     */
    private static boolean unregisterPending = false;

    /**
     * Starts as FOREGROUND, but isInForeground still reports false until the first activity has
     * been created.
     */
    private static AppState appState = AppState.FOREGROUND;
    private static boolean created = false;

    private static String currentActivityName = "";

    /**
     * Held weakly so a stopped or destroyed activity is not kept alive; the tracker also nulls it
     * on stop and destroy.
     */
    private static WeakReference<FragmentActivity> currentActivity = null;

    // 外部ストレージ対応
    private static String snapshotDirectory = "";
    private static String recordingDirectory = "";

    private final RegistrationCallback notificationHandler;
    private static FragmentManager fragmentManager;
    private static Application application;
    /**
     * Weak so a listener object can be garbage-collected without first unregistering; callers must
     * keep their own strong reference.
     */
    private static WeakReference<AppStateListener> listener;
    /**
     * Non-null only while the Firebase setup thread is running; onTerminate reads it to wait for
     * that thread.
     */
    private static Thread initThread = null;

    public MyApplication(){
        super();
        notificationHandler = new LoggingRegistrationCallback();
    }

    private static boolean isDeviceActivityTop() {
        return registrationActivities.contains(MyApplication.getTopActivityName());
    }

    public static boolean isTablet() {
        return tablet;
    }

    /**
     * Chooses between showing the unregistration notice now and deferring it: during a call or
     * device registration it always defers, otherwise it shows the dialog on the current activity
     * if one is still alive.
     */
    public static void unregisterIfSafe(){
        if( isMainActivityTop() || isDeviceActivityTop() ){
            Logger.logDebug( TAG, "App Unregist in call: defer until end" );
            unregisterPending = true;
        } else {
            // With no current activity (the app is in the background) it is flagged, and shown
            // when the app returns to the foreground.
            if( currentActivity != null && currentActivity.get() != null ) {
                showUnregisteredDialog( currentActivity.get() );
            } else {
                unregisterPending = true;
            }
        }
    }

    /**
     * Clears the stored account and reinitializes the native library before any UI work, so the
     * data is reset even when activity is null and no dialog is shown.
     */
    public static void showUnregisteredDialog(final FragmentActivity activity){
        Logger.logTrace( TAG, "App Unregist Event: clear all data and go to registration screen" );
        AppPrefs.getInstance().clearAccount();
        AiacclibModule.getInstance().init_library();

        if(activity != null) {
                AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
                args.title = LocaleHelper.getLocalizedString( activity, R.string.title_unregistered );
                args.message = LocaleHelper.getLocalizedString( activity, R.string.msg_unregistered );
                args.okLabel = LocaleHelper.getLocalizedString( MyApplication.getInstance(), R.string.btn_ok );
                args.options = DialogContentBuilder.DialogMode.ERROR;
                // Closing the dialog, with either button, sends the user to the registration flow
                // from the same activity.
                AlertDialogFragment.newInstance( args )
                        .showDialog( activity.getSupportFragmentManager(), "UNREGISERTED_ERROR", new AlertDialogFragment.DismissCallback() {
                            @Override
                            public void onDismissed( DialogInterface dialog, String tag, boolean positive, int which ) {
                                StartRegistrationActivity.start( activity );
                            }
                        } );
            }
    }

    /**
     * Shows the deferred notice at most once, because the flag is reset before the dialog is
     * built.
     */
    public static void runPendingUnregister(FragmentActivity activity){
        if( unregisterPending ) {
            unregisterPending = false;
            MyApplication.showUnregisteredDialog( activity );
        }
    }

    public static void setFragmentManager(FragmentManager fm){
        fragmentManager = fm;
    }

    public static void setInstance(MyApplication myApplication) {
        instance = myApplication;
    }

    public static void setDebugMode(boolean isDebugVersion) {
    }

    public static void setTablet(boolean tablet) {
        MyApplication.tablet = tablet;
    }

    /** Activity切り替えなどステートの監視 */
    public static void setListener(AppStateListener ast) {
        // Replaces any previous listener; only one listener is kept at a time.
        listener = new WeakReference<AppStateListener>(ast);
    }

    public static void clearPendingUnregister(){
        unregisterPending = false;
    }

    public static Application getBaseApplication() {
        return application;
    }

    public static Context getAppContext() {
        // Depends on onCreate having set application; before that getBaseApplication returns null.
        return getBaseApplication().getApplicationContext();
    }

    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    public static FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Reads the first app task's top activity, strips the first character of its short class name
     * and returns an empty string when there is no task or no top activity.
     */
    public static String getTopActivityName() {
        ActivityManager am = (ActivityManager) getInstance().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTaskList = (am != null) ? am.getAppTasks() : Collections.emptyList();
        // タスクリストが0件の場合は空文字を返す
        if (appTaskList.size() > 0) {
            // For an activity in the app package the short class name starts with a dot, e.g.
            // ".TalkingActivity" becomes "TalkingActivity", which matches the simple names held in
            // mainActivities.
            return (appTaskList.get(0).getTaskInfo().topActivity != null) ? appTaskList.get(0).getTaskInfo().topActivity.getShortClassName().substring(1) : "";
        }else{
            Logger.logDebug( "MyApplication", "can not obtain top activity name, AppTask is empty." );
            return "";
        }
    }

    public static AppStateListener getListener() {
        return listener != null ? listener.get() : null;
    }

    /**
     * Fetches remote config asynchronously and, on success, activates it and switches performance
     * collection on or off from the "perf_enable_android" flag; a failed fetch only logs and
     * leaves collection unchanged.
     */
    private void initFirebase() {
        Logger.logVerbose( TAG, "initFirebase()" );
        final FirebaseRemoteConfig fbrc = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled( false )
                .build();
        fbrc.setConfigSettings( remoteConfigSettings );
        fbrc.fetch()
                .addOnCompleteListener( new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete( Task<Void> task ) {
                        if( task.isSuccessful() ) {
                            fbrc.activateFetched();
                            FirebasePerformance.getInstance().setPerformanceCollectionEnabled( fbrc.getBoolean( "perf_enable_android" ) );
                        } else {
                            Logger.logVerbose( TAG, "remote config fetch failed" );
                        }
                    }
                } );

        // クライアントIDが登録済みならCrashlyticsのユーザーIDに設定する
        if (!AppPrefs.getInstance().getValue( "client_id", "" ).equals("")) {
            FirebaseCrashlytics.getInstance().setUserId((String) AppPrefs.getInstance().getValue( "client_id", "" ));
        }
    }


    /**
     * True only after some activity has been created and while the state is RETURND_TO_FOREGROUND
     * or FOREGROUND, both of which rank above BACKGROUND.
     */
    public static boolean isInForeground() {
        return created && (appState.ordinal() > AppState.BACKGROUND.ordinal());
    }


    public static boolean isMainActivityTop() {
       return mainActivities.contains(MyApplication.getTopActivityName());
    }

    @Override
    public RegistrationCallback getCallback() {
        return this.notificationHandler;
    }

    /**
     * Counts started minus stopped activities; because the next activity starts before the
     * previous one stops, moving between screens keeps the count above zero, and only leaving the
     * app brings it to zero.
     */
    private class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        private int activityCount = 0;

        /**
         * The background notification waiting on the handler; kept so a quick return to the
         * foreground can cancel it.
         */
        Runnable pendingBackgroundCallback;
        /**
         * Created when the tracker is constructed in onCreate, so its callbacks run on the main
         * thread's looper.
         */
        Handler handler = new Handler();

        @Override
        public void onActivityDestroyed( final Activity activity ) {
            if( currentActivity != null && currentActivity.get() == activity ){
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Logger.logVerbose(TAG, "onActivityCreated() activity = " + activity.getLocalClassName());
            created = true;
            String old = currentActivityName;
            currentActivityName = activity.getLocalClassName();
            if(currentActivityName.equals(MainMenuActivity.class.getSimpleName())){
            }

            Intent intent = new Intent("ACTION_ON_ACTIVITY_CREATE");
            if(!old.isEmpty()){
                intent.putExtra("EXTRA_PREV_ACTIVITY_NAME", old);
            }
            intent.putExtra("EXTRA_NEW_ACTIVITY_NAME", currentActivityName);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onActivityStarted(final Activity activity) {
            Logger.logVerbose( TAG, "onActivityStarted()  running: " +  activityCount +
                    " → " +  (activityCount+1) + ": " + activity.getClass().getSimpleName() );

            // Activities whose local class name contains "leakcanary" are counted but never become
            // the current activity.
            if( !activity.getLocalClassName().contains( "leakcanary" ) ){
                MyApplication.currentActivity = new WeakReference<FragmentActivity>((FragmentActivity) activity);
            }

            activityCount++;
            // A count of exactly 1 means the app has just come back from the background: e.g. 0 to
            // 1 gives RETURND_TO_FOREGROUND, and a second screen starting gives 2 and FOREGROUND.
            if( activityCount == 1 ){
                appState = AppState.RETURND_TO_FOREGROUND;
                Logger.logVerbose( TAG, "return to foreground " + activity.getClass().getSimpleName() );
                // Coming back before a delayed background notice runs, e.g. within the 500 ms used
                // for the incoming screen, cancels it so the listener sees no background event.
                if( pendingBackgroundCallback != null ) {
                    Logger.logVerbose( TAG, "Cancel background callback delay" );
                    handler.removeCallbacks( pendingBackgroundCallback );
                    pendingBackgroundCallback = null;
                }
                // 裏にいる間に届いた登録解除を表示する。通話・機器登録の画面では閉じるまで保留のまま
                if( !isMainActivityTop() && !isDeviceActivityTop() ){
                    runPendingUnregister( (FragmentActivity) activity );
                }

                KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                if(activity.getClass() == TalkingActivity.class) {
                    // 応答画面の場合は何もしない
                }else if(activity.getClass() == IncomingActivity.class){
                    Logger.logVerbose( TAG, "PUSH通知のタップにより着信画面が最初にフォアグラウンドになった場合は未処理通知の確認を行わない" );
                }else{
                    // キーガードされていない場合のみ未処理通知の確認を行う
                    if(!keyguardManager.isKeyguardLocked()){
                        Logger.logVerbose( TAG, "フォアグラウンドになったので未処理通知の確認を行う" );
                    }
                }
            } else if( activityCount > 1 ){
                appState = AppState.FOREGROUND;
                Logger.logVerbose( TAG, "foreground" );
            }
        }


        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStopped( final Activity activity ) {
            Logger.logVerbose( TAG, "onActivityStopped()  running: " +  activityCount +
                    " → " +  (activityCount-1) + ": " + activity.getClass().getSimpleName() );

            // Drops the stored current activity only if it is the one stopping, so a newer
            // activity that started first keeps its reference.
            if( currentActivity != null && currentActivity.get() == activity ){
                currentActivity = null;
            }
            activityCount--;
            // Reaching zero started activities marks the app as backgrounded and schedules the
            // listener notice.
            if (activityCount == 0) {
                appState = AppState.BACKGROUND;

                if( pendingBackgroundCallback != null ) {
                    Logger.logVerbose( TAG, "Cancel old delayed background callback" );
                    handler.removeCallbacks( pendingBackgroundCallback );
                    pendingBackgroundCallback = null;
                }

                // Looks the listener up when it runs, not when it is scheduled, so a listener set
                // in between is used; with no live listener nothing is called.
                pendingBackgroundCallback = new Runnable() {
                    @Override
                    public void run() {
                        if( MyApplication.listener != null && MyApplication.listener.get() != null ) {
                            Logger.logVerbose( TAG, "Performing delayed background callback" );
                            MyApplication.listener.get().onBackgrounded( activity );
                            pendingBackgroundCallback = null;
                        }
                    }
                };

                // The incoming-call screen gets a 500 ms delay before the background notice; every
                // other activity posts it with no delay, so it still runs after the current
                // callback returns.
                if(activity.getClass().equals(IncomingActivity.class)) {
                    // 500ミリ秒遅らせる
                    handler.postDelayed(pendingBackgroundCallback, 500L);
                }
                else {
                    // 遅延なしで実行
                    handler.postDelayed(pendingBackgroundCallback, 0L);
                }
                Logger.logVerbose( TAG, "onActivityStopped() background " + activity.getClass().getSimpleName() );
            }

            // 外部ストレージ対応
            MediaScannerConnection.scanFile( getApplicationContext(), new String[] {recordingDirectory}, null, null);
            // Both media directories are rescanned on every stop, not just when the app goes to
            // the background.
            MediaScannerConnection.scanFile( getApplicationContext(), new String[] {snapshotDirectory} , null, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long lStartTime = new Date().getTime();
        Logger.logInfo(TAG, "START IXGRewriteAPP revUnversioned directory");

        MyApplication.application = this;
        Logger.logVerbose( TAG, "onCreate() ------------------ start" );

        IncomingCallNotifier.start();

        setInstance(this);

        registerActivityLifecycleCallbacks( new ActivityLifecycleTracker() );

        initHooks();
        setTablet(getResources().getBoolean(R.bool.isTablet));

        CryptoHelper.ensureKey();
        // The call dispatcher singleton is created eagerly only when an account is registered.
        if( AppPrefs.getInstance().isRegistered() ) {
            CallDispatcher.getInstance();
        }

        // Firebaseの初期化はバックグラウンドスレッドで行う
        initThread = new Thread(new Runnable() {
            public void run() {
                // Prepares a looper for this new thread if it lacks one, so code it calls that
                // needs a looper on the current thread can run.
                if( Looper.myLooper() == null ){
                    Looper.prepare();
                }
                // Firebase must be initialized before the FCM service starts and before
                // initFirebase asks for remote config and Crashlytics instances.
                FirebaseApp.initializeApp( MyApplication.this );

                // FCMサービスを起動する。
                if (AppPrefs.getInstance().isRegistered()) {
                    FcmTokenRegistrar.startFcmService(getApplicationContext(), true);
                }
                try {
                    // An initializer error thrown while setting up Firebase is printed and does
                    // not end this thread, so initThread is still cleared afterwards.
                    initFirebase();
                }catch (ExceptionInInitializerError e){
                    e.getCause().printStackTrace();
                }
                initThread = null;
            }
        });
        initThread.start();

        // The logged time covers only the work on the main thread, since the Firebase thread runs
        // on after this point.
        long lEndTime = new Date().getTime();
        long difference = lEndTime - lStartTime;
        Logger.logVerbose( TAG, "onCreate() ------------------ end " + difference + "ms" );
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Copies the field first because the setup thread may set it to null at any moment; then
        // waits at most one second for that thread to finish.
        Thread thread = initThread;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
                ignored.printStackTrace();
            }
        }
    }

}
