/*
 * Shows a modal loading dialog, which cannot be cancelled, by adding itself to a FragmentManager
 * under the tag "SPINNER". Both show methods go through startSpinner. It adds the fragment once,
 * or, if the spinner is already up, only drops the old timeout, and then it posts a new timeout
 * when the delay is positive. dismissSpinner cancels the pending posts, dismisses the dialog and
 * clears spinnerShowing, which onDetach also clears. The callback fires in onActivityCreated.
 */
package jp.co.ixtevan.ixgsystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.ixtevan.util.Logger;

/**
 * コンテンツローディング時のUI要素
 */
public class SpinnerDialogFragment extends DialogFragment {

    private static final String TAG = SpinnerDialogFragment.class.getSimpleName();

    public interface SpinnerCallback {
        void onActivityReady();
    }

    private SpinnerCallback callback;
    /**
     * Built in onCreateDialog and returned by the getDialog override; cleared in onDestroy.
     */
    private Dialog dialog = null;
    /**
     * Runs timeout tasks on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from startSpinner until dismissSpinner or onDetach.
     */
    private boolean spinnerShowing = false;

    private int delayCount = 0;

    private void lockScreenOrientation(Activity activity, Boolean flg) {
        Logger.logVerbose(TAG, "lockScreenOrientation() flg = " + flg + ", activity = " + activity);
    }

    private void startTimer(Runnable task, int delay) {
        Logger.logVerbose(TAG, "startTimer() delay = " + delay);
        handler.postDelayed(task, delay);
    }

    private void stopTimer() {
        Logger.logVerbose(TAG, "stopTimer()");
        // Removes every pending post on this handler, and only startTimer posts to it.
        handler.removeCallbacksAndMessages(null);
    }

    public void setCallback(SpinnerCallback callback) {
        this.callback = callback;
    }

    /**
     * ui表示
     * delayはデフォルト 0 に設定される <br>
     * 表示完了はonActivityCreatedでコールバック通知される
     */
    public void showSpinner(FragmentManager manager) {
        showSpinnerWithDelay(manager, 0);
    }

    /**
     * uiを表示し、指定した時間後に自動で停止します
     * @param delay 指定時間(ms)後に強制クローズ
     */
    public void showSpinnerWithDelay(FragmentManager manager, int delay) {
        // A delay of 0 posts no timeout, so the spinner stays until it is dismissed; a delay of
        // 3000 dismisses it after 3000 ms unless it is restarted first.
        startSpinner(manager, new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose(TAG, "startSpinner() \u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0 \u30b9\u30d4\u30ca\u30fc\u505c\u6b62 \u30bf\u30a4\u30e0\u30a2\u30a6\u30c8 \u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0 delay = " + delay);
                dismissSpinner(manager);
            }
        }, delay);

    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    public void startSpinner(FragmentManager manager, Runnable task, int delay) {

        // A null manager leaves the state untouched.
        if (manager == null) {
            Logger.logVerbose(TAG, "startSpinner() fragmentManager is null.");
            return;
        }

        // Showing already: the old timeout is dropped, and a new one is posted below only if the
        // delay is positive. So a repeat call with a delay of 0 removes the timeout altogether.
        if (spinnerShowing) {
            Logger.logVerbose(TAG, "startSpinner() \u30b9\u30d4\u30ca\u30fc\u8d77\u52d5\u4e2d\u306a\u306e\u3067\u30bf\u30a4\u30de\u30fc\u306e\u307f\u66f4\u65b0");
            stopTimer();
        }
        else {

            // A spinner dismissed just before stays added until its removal runs: that removal
            // runs first here, so the spinner is added again below.
            if (isAdded()) {
                manager.executePendingTransactions();
            }
            spinnerShowing = true;

            // commitAllowingStateLoss lets the spinner be added even after the activity's state
            // has been saved.
            if (!isAdded()) {
                Logger.logVerbose(TAG, "startSpinner() \u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0 \u30b9\u30d4\u30ca\u30fc\u958b\u59cb \u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0 delay = " + delay);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(this, "SPINNER");
                transaction.commitAllowingStateLoss();
            } else {
                Logger.logVerbose(TAG, "startSpinner() Fragment Add\u6e08\u307f \u30bf\u30a4\u30de\u30fc\u306e\u307f\u66f4\u65b0");
                stopTimer();
            }
        }

        if (delay > 0) {
            startTimer(task, delay);
        }

    }

    public void dismissSpinner(FragmentManager manager) {
        if (manager == null) {
            Logger.logVerbose(TAG, "stopSpinner() fragmentManager is null.");
            return;
        }
        // Cancels any pending timeout first so that it cannot fire a second dismiss.
        stopTimer();
        Logger.logVerbose(TAG, "stopSpinner() \u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0 \u30b9\u30d4\u30ca\u30fc\u505c\u6b62 \u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        dismissAllowingStateLoss();

        delayCount = 0;

        // Cleared so that the next startSpinner adds the fragment again.
        spinnerShowing = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logVerbose(TAG, "onActivityCreated()");
        // The show methods rely on this call to signal that the spinner is ready.
        if (callback != null) {
            callback.onActivityReady();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logVerbose(TAG, "onAttach()");
        if (getActivity() != null) {
            lockScreenOrientation(getActivity(), true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        Logger.logVerbose(TAG, "onCreateDialog() savedInstance = " + savedInstance);

        dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_spinner);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        // Back presses and touches outside cannot close the dialog; only dismissSpinner can.
        setCancelable(false);
        // The fragment instance, with its callback and flags, is kept across configuration
        // changes.
        setRetainInstance(true);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logVerbose(TAG, "onDetach()");
        if (getActivity() != null) {
            lockScreenOrientation(getActivity(), false);
        }
        // Cleared so that a detach without dismissSpinner does not stop the next add.
        spinnerShowing = false;
    }

}
