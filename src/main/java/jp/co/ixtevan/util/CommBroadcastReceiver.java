/*
 * Receives phone-state broadcasts, turns the string state extra into a TelephonyManager
 * CALL_STATE_* value and passes it to the one CallStateListener held in a static field. The
 * listeners are static, so they are shared by every receiver instance the system creates. A setter
 * replaces any earlier listener, and null removes it. The other three listener types have no
 * methods and are only stored and returned; onReceive never calls them.
 */
package jp.co.ixtevan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 電話の状態（android.intent.action.PHONE_STATE）を受け取り、登録されたリスナーへ渡す
 * 通話画面は通話中に電話がかかってきた場合にインターホンの通話を切断する。
 */
public class CommBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = CommBroadcastReceiver.class.getSimpleName();

    /** 電話の状態（TelephonyManager.CALL_STATE_*）を受け取る */
    public interface CallStateListener {
        void onCallState(int state);
    }

    public interface ScreenOnListener {
    }

    public interface ConnectionListener {
    }

    public interface StatusListener {
    }

    /**
     * Volatile so that a listener set on one thread is seen by onReceive, which runs on the main
     * thread.
     */
    private static volatile CallStateListener callStateListener;
    private static volatile ScreenOnListener screenOnListener;
    private static volatile ConnectionListener connectionListener;
    private static volatile StatusListener statusListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int state;
        // A missing or unknown state string falls through to IDLE.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else {
            state = TelephonyManager.CALL_STATE_IDLE;
        }
        Logger.logVerbose(TAG, "onReceive() phone state = " + extraState);
        // Read once into a local, so the null check and the call use the same listener even if
        // another thread clears it in between.
        CallStateListener l = callStateListener;
        if (l != null) {
            l.onCallState(state);
        }
    }

    public static CallStateListener getCallStateListener() {
        return callStateListener;
    }

    public static void setCallStateListener(CallStateListener listener) {
        callStateListener = listener;
    }

    public static ScreenOnListener getScreenOnListener() {
        return screenOnListener;
    }

    public static void setScreenOnListener(ScreenOnListener listener) {
        screenOnListener = listener;
    }

    public static ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public static void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public static StatusListener getStatusListener() {
        return statusListener;
    }

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }
}
