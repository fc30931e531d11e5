/*
 * Thin static wrappers over android.util.Log, one per level, that keep no state.
 */
package jp.co.ixtevan.util;

import android.util.Log;

/**
 * ログ出力
 * android.util.Log の上にレベル付きの出力を置く。Trace と Notice は Android に対応する
 * レベルがないため、それぞれ DEBUG と INFO で出力する。どのスレッドから呼んでもよい。
 */
public final class Logger {

    private Logger() {
    }

    public static void logVerbose(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        Log.v(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logTrace(String tag, String msg) {
        // Concatenation likewise prints "null" for a null message.
        Log.d(tag, "[TRACE] " + msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logNotice(String tag, String msg) {
        Log.i(tag, "[NOTICE] " + msg);
    }

    public static void logWarning(String tag, String msg, Throwable t) {
        // Log appends the stack trace of t to the message.
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
