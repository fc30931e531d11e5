/*
 * Starts or stops a looping incoming-call vibration through the system Vibrator service. A static
 * flag records the last state applied, so a repeated request for the same state returns without
 * touching the service.
 */
package jp.co.ixtevan.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * 着信時のバイブレーション
 */
public final class VibratorHelper {
    private static final String TAG = VibratorHelper.class.getSimpleName();

    /** 1秒振動・1秒停止を繰り返す */
    private static final long[] PATTERN = {0, 1000, 1000};

    /**
     * Changes only after the service call has been made; on a device without a vibrator it keeps
     * its old value, so a later call tries again.
     */
    private static boolean vibrating = false;

    private VibratorHelper() {
    }

    /**
     * on=true で繰り返しの振動を開始し、on=false で止める。同じ状態への切り替えは何もしない。
     */
    public static synchronized void vibrate(Context context, boolean on) {
        if (on == vibrating) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        Logger.logVerbose(TAG, "vibrate() " + on);
        if (on) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 restarts the pattern at its first element, so the cycle of 0 ms
                // delay, 1 s on and 1 s off loops until cancel is called.
                vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
            } else {
                vibrator.vibrate(PATTERN, 0);
            }
        } else {
            vibrator.cancel();
        }
        vibrating = on;
    }
}
