/*
 * Decides which of several alert dialogs, each built by DialogContentBuilder from a DialogArgs
 * bundle, may stay on screen, using a shared token and an ordered id-to-fragment map held in
 * UnitManager. newInstance has to run first: it registers the fragment in the map under a fresh id
 * and starts listening for an activity-created broadcast. showDialog then claims the token when it
 * is free, waits until the app is in the foreground and adds the fragment. onAttach and
 * onCreateDialog call claimDisplay to decide whether this instance stays or dismisses itself in
 * favour of the token owner or a newer dialog. Button presses arrive through onPositive and
 * onNegative, reset the shared state and reach the DialogActionListener, while onDismiss posts the
 * DismissCallback with the outcome and the selected index.
 */
package jp.co.ixtevan.ixgsystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.AppPrefs;

import app.sync.SettingsSync;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.ixtevan.util.Logger;

public class AlertDialogFragment extends DialogFragment implements DialogContentBuilder.ActionListener{
    /**
     * LOG TAG.
     */
    private static final String                   TAG                = AlertDialogFragment.class.getSimpleName();
    /**
     * Source of dialog ids, shared by every instance in the process and pre-incremented in
     * newInstance, so the first fragment gets id 1 and the next one gets id 2.
     */
    private static int                            instanceCounter    = 0;
    // --------------------------------------------------------------------------------
    // @Override
    // --------------------------------------------------------------------------------
    @Override
    public void onPositive() {
        // Reached through the action listener that onCreateDialog registers with
        // DialogContentBuilder.
        closePositive();
    }

    /**
     * Receives the outcome after the dialog is gone. positive is true only after closePositive,
     * and selectedIndex is read from the content builder.
     */
    public interface DismissCallback {

        void onDismissed(DialogInterface dialog,
                         String fTag,
                         boolean positive,
                         int selectedIndex);
    }

    /**
     * Everything needed to build the dialog content. The fragment keeps it so onCreateDialog can
     * rebuild the same dialog or show it again after recreation.
     */
    static class DialogArgs {

        DialogContentBuilder.DialogMode options;
        /**
         * newInstance copies this into the fragment. When it is null, onAttach falls back to a
         * host activity that implements DialogActionListener.
         */
        DialogActionListener            listener;
        String                          title;
        String                          message;
        String                          prefKey;
        String                          okLabel;
        String                          cancelLabel;
        boolean                         showFaq;
        boolean                         showDisconnect;
        CharSequence[]                  items;
        String                          extra;
    }

    /**
     * fTag is the tag that was passed to show or showDialog.
     */
    public interface DialogActionListener {

        void onNegativeClick(String fTag);

        void onPositiveClick(String fTag);
    }

    @Override
    public void onNegative() {
        closeNegative();
    }

    /**
     * Set through setCancelListener and handed to the AlertDialog builder in onCreateDialog, so it
     * only takes effect if it is set before the dialog is created.
     */
    private DialogInterface.OnCancelListener cancelListener         = null;
    private DismissCallback                  dismissCallback;
    private DialogActionListener             listener;
    /**
     * A new one is created in each onCreateDialog. The callback that onDismiss posts reads its
     * selected index.
     */
    private DialogContentBuilder             contentBuilder;
    private DialogArgs                       args;
    /**
     * Empty until showDialog assigns it. It is compared with the shared token to decide which
     * dialog owns the display.
     */
    private String                           tag                    = "";
    /**
     * This fragment's key in the shared map, assigned by newInstance.
     */
    private int                              dialogId               = 0;
    private boolean                          positive               = false;
    /**
     * Set in onAttach only when claimDisplay succeeds, and cleared by the close, cancel, reset and
     * destroy paths. onDismiss delivers the callback only when it is false.
     */
    private boolean                          attached               = false;
    /**
     * Set by showDialog while the fragment waits to be shown. onDismiss holds back the callback
     * while any registered fragment has it set, and onCreateDialog uses it to show the dialog
     * again after recreation.
     */
    private boolean                          pendingDismiss         = false;
    /**
     * Dismisses this fragment and drops it from the shared map. The flag is left for
     * onCreateDialog and onDismiss to read.
     */
    public void dismissDialog(boolean isDismiss) {
        super.dismiss();
        this.pendingDismiss = isDismiss;
        UnitManager.getInstance().getItems().remove(dialogId);
    }
    /**
     * Registers with the app-wide local broadcast manager. It is undone by unregisterReceiver in
     * onDismiss and in each path where showDialog abandons this instance.
     */
    private void registerReceiver() {
        // ブロードキャストの受信設定
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ON_ACTIVITY_CREATE");
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(
                receiver,
                filter);
    }
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(receiver);
        // The field is null from here on, so each instance registers and unregisters once.
        receiver = null;
    }
    /**
     * When an activity-created broadcast arrives while this dialog holds the display, the dialog
     * resets the shared state and closes itself on a later message-loop pass, then broadcasts
     * ACTION_CLEANUP.
     */
    private BroadcastReceiver receiver           = new BroadcastReceiver() {

                                                     @Override
                                                     public void onReceive(Context context,
                                                                           Intent intent) {
                                                         String action = intent.getAction();
                                                         if (action != null
                                                             && action.equals("ACTION_ON_ACTIVITY_CREATE")) {
                                                             if (attached) {
                                                                 // Posting moves resetAndDismiss out of onReceive.
                                                                 // new Handler() binds to the looper of the thread
                                                                 // running onReceive.
                                                                 new Handler().post(new Runnable() {

                                                                     @Override
                                                                     public void run() {
                                                                         resetAndDismiss();
                                                                     }
                                                                 });
                                                                 LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_CLEANUP"));
                                                             }
                                                         }
                                                     }
                                                 };
    /**
     * Returns false only when the token is non-empty and belongs to another tag, after dismissing
     * this fragment. Otherwise, if the map holds fragments, the last one inserted wins. A fragment
     * that is not last dismisses itself; the last one dismisses attached rivals and drops
     * unattached ones that hold the token. Example: with map {3, 5} and this fragment as 3, it
     * calls dismissDialog(false) and still returns true.
     */
    private boolean claimDisplay() {
        if (!tag.equals(UnitManager.getInstance().getToken())
                && !UnitManager.getInstance().getToken().isEmpty()) {
            dismissDialog(false);
        }
        else {
            if (UnitManager.getInstance().getItems()
                    .size() > 0) {
                AlertDialogFragment last = findLastDialog();
                if (last.dialogId != dialogId) {
                    dismissDialog(false);
                }
                else {
                    // Removing through the iterator keeps the loop valid while entries are dropped
                    // from the map it walks.
                    for (Iterator<Map.Entry<Integer, AlertDialogFragment>> it = UnitManager.getInstance().getItems()
                            .entrySet()
                            .iterator(); it
                            .hasNext();) {
                        Map.Entry<Integer, AlertDialogFragment> pair = it.next();
                        AlertDialogFragment item = pair.getValue();
                        if (last.dialogId != item.dialogId) {
                            if (item.attached) {
                                item.pendingDismiss = false;
                                if (item.getFragmentManager() != null) {
                                    item.dismiss();
                                }
                                it.remove();
                            }
                            else {
                                if (item.tag.equals(UnitManager.getInstance().getToken())) {
                                    item.pendingDismiss = false;
                                    it.remove();
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;

    }
    /**
     * Same reset as closeNegative but without notifying the listener. dismissAllowingStateLoss
     * lets the dismissal go through even after the host has saved its state.
     */
    private void resetAndDismiss() {
        if (attached) {
            positive = false;
            UnitManager.getInstance().setToken("");
            UnitManager.getInstance().setItems(new LinkedHashMap<Integer, AlertDialogFragment>());
            attached = false;
            pendingDismiss = false;
            dismissAllowingStateLoss();
        }
    }
    /**
     * Walks the insertion-ordered map to its last entry. With 3 entries, i reaches 3 on the third
     * entry, and that value is returned. An empty map yields null, so claimDisplay checks the size
     * first.
     */
    private AlertDialogFragment findLastDialog() {
        int i = 1;
        for (Map.Entry<Integer, AlertDialogFragment> entry : UnitManager.getInstance().getItems()
                .entrySet()) {
            if (i >= UnitManager.getInstance().getItems().size()) {
                return entry.getValue();
            }
            i++;
        }
        return null;
    }
    /**
     * Must run before show or showDialog. It records the listener and args, retains the instance
     * across configuration changes, starts the broadcast receiver and registers the fragment under
     * the next id.
     */
    public static AlertDialogFragment newInstance(DialogArgs args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.listener = args.listener;
        fragment.args = args;
        fragment.setRetainInstance(true);
        fragment.registerReceiver();
        UnitManager.getInstance().getItems().put(++instanceCounter, fragment);
        fragment.dialogId = instanceCounter;
        return fragment;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Together with the back-key listener in onCreateDialog, this leaves the dialog's own
        // content buttons as the way to close it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logVerbose(TAG,
                "onAttach / tag = " + tag);

        Activity attachedActivity = null;
        // attached becomes true only when the host is an Activity and claimDisplay succeeds.
        // Otherwise attachedActivity stays null and no listener fallback happens.
        if (context instanceof Activity && claimDisplay()) {
            attachedActivity = (Activity)context;
            attached = true;
        }
        if (!(attachedActivity instanceof DialogActionListener)) {
            Logger.logVerbose(TAG,
                    "Activity not implements DialogListener.");
        }
        else if (listener == null) {
            // A listener supplied through DialogArgs takes precedence over the host activity.
            listener = (DialogActionListener) attachedActivity;
        }

    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // Clearing attached before dismiss lets onDismiss deliver the callback, with positive
        // keeping its previous value.
        UnitManager.getInstance().setToken("");
        UnitManager.getInstance().setItems(new LinkedHashMap<Integer, AlertDialogFragment>());
        attached = false;
        pendingDismiss = false;
        super.onCancel(dialog);
        dismiss();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Recreation path. A fragment still waiting to be shown builds a fresh instance from the
        // same args and shows it under the same tag and callback if it may claim the display. It
        // then drops itself from the map.
        if (savedInstanceState != null) {

            if (pendingDismiss) {
                attached = false;
                if (claimDisplay()) {
                    AlertDialogFragment fragment = newInstance(args);
                    fragment.showDialog(getActivity().getSupportFragmentManager(),
                            tag,
                            dismissCallback);
                }
                UnitManager.getInstance().getItems().remove(dialogId);
            }
        }
        contentBuilder = new DialogContentBuilder(getContext());
        // Called on the class rather than on contentBuilder. It routes the content's button
        // actions to this fragment's onPositive and onNegative.
        DialogContentBuilder.setActionListener(this);
        builder.setView(contentBuilder.createView(this.args));
        builder.setOnCancelListener(cancelListener);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent event) {
                // Returning true consumes the key, so back never cancels the dialog. Other keys
                // fall through to default handling.
                switch (keyCode) {
                // BackKey無効
                case KeyEvent.KEYCODE_BACK:
                    return true;
                default:
                    return false;
                }
            }
        });

        return builder.create();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the shared map and drops the listener, which may be the host activity.
        pendingDismiss = false;
        attached = false;
        listener = null;
        UnitManager.getInstance().getItems().remove(dialogId);
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The token is cleared first so a queued dialog can claim it.
        UnitManager.getInstance().setToken("");
        super.onDismiss(dialog);
        Logger.logVerbose(TAG,
                "onDismiss " + tag);
        unregisterReceiver();
        // If any fragment is still waiting to be shown, the callback and the map are left alone.
        // Example: closePositive has already emptied the map, so the loop finds nothing and the
        // callback runs with positive true.
        boolean bShowNext = false;
        for (Map.Entry<Integer, AlertDialogFragment> entry : UnitManager.getInstance().getItems()
                .entrySet()) {
            Logger.logVerbose(TAG,
                    "     : id = " + entry.getKey() + " / item = " + entry.getValue());
            if (entry.getValue().pendingDismiss) {
                bShowNext = true;
                break;
            }
        }
        if (!attached && !bShowNext) {
            if (dismissCallback != null) {
                // Posted so the callback runs after the dismissal completes. It reads the selected
                // index at that moment and is then cleared, so it fires only once.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        dismissCallback.onDismissed(dialog,
                                tag,
                                positive,
                                contentBuilder.getSelectedIndex());
                        dismissCallback = null;
                    }
                });
            }
            UnitManager.getInstance().setItems(new LinkedHashMap<Integer, AlertDialogFragment>());
        }
    }
    /**
     * Clears the shared state and attached before dismissing, so onDismiss posts the
     * DismissCallback with positive false. The listener is told after the dismissal has been
     * requested.
     */
    public void closeNegative() {
        positive = false;
        UnitManager.getInstance().setToken("");
        UnitManager.getInstance().setItems(new LinkedHashMap<Integer, AlertDialogFragment>());
        attached = false;
        pendingDismiss = false;
        this.dismiss();
        if (listener != null) {
            listener.onNegativeClick(tag);
        }
    }
    /**
     * Same as closeNegative, but with positive true, which reaches DismissCallback as positive.
     */
    public void closePositive() {
        positive = true;
        UnitManager.getInstance().setToken("");
        UnitManager.getInstance().setItems(new LinkedHashMap<Integer, AlertDialogFragment>());
        attached = false;
        pendingDismiss = false;
        this.dismiss();
        if (listener != null) {
            listener.onPositiveClick(tag);
        }
    }

    // --------------------------------------------------------------------------------
    // インタフェース
    // --------------------------------------------------------------------------------

    // ダイアログを表示
    @Override
    public void show(FragmentManager manager,
                     String tag) {
        // The tag is matched exactly as spelled here. Only this tag clears the stored account
        // before the dialog is shown.
        if (tag.equals("UNREGISERTED_ERROR")) {

            AppPrefs.getInstance()
                    .clearAccount();
        }

        // show never passes a DismissCallback.
        showDialog(manager,
                tag,
                null);
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        // The first non-null listener is kept and later calls are ignored.
        if (this.cancelListener == null) {
            this.cancelListener = listener;
        }
    }

    // ダイアログを表示
    public void showDialog(FragmentManager manager,
                           final String tag,
                           final DismissCallback callback) {

        // While any registered dialog is attached, only the COMM_ERROR and UNREGISERTED_ERROR tags
        // may displace it. Any other tag drops this instance and returns without showing anything.
        if (isAnyAttached()) {
            if (!tag.equals("COMM_ERROR")
                && !tag.equals("UNREGISERTED_ERROR")) {
                unregisterReceiver();
                UnitManager.getInstance().getItems().remove(dialogId);
                return;
            }

            Logger.logVerbose(TAG,
                    "detach everything to show " + tag);
            UnitManager.getInstance().setToken("");// failsafe
            for (Iterator<Map.Entry<Integer, AlertDialogFragment>> it = UnitManager.getInstance().getItems()
                    .entrySet().iterator(); it.hasNext();) {
                Map.Entry<Integer, AlertDialogFragment> entry = it.next();
                final AlertDialogFragment item = entry.getValue();
                // An already-added UNREGISERTED_ERROR dialog takes precedence, so this instance
                // abandons itself. getTag() is the fragment manager's tag, which exists only once
                // a fragment has been added.
                if ("UNREGISERTED_ERROR".equals(item.getTag())) {
                    unregisterReceiver();
                    UnitManager.getInstance().getItems().remove(dialogId);
                    return;
                }
                if (dialogId != item.dialogId) {
                    if (item.attached) {
                        item.pendingDismiss = false;
                        // A rival is dismissed only while its manager has not saved state, which
                        // would make the dismissal throw. It is removed from the map either way.
                        if (item.getFragmentManager() != null
                            && !item.getFragmentManager().isStateSaved()) {
                            item.dismiss();
                        }
                        it.remove();
                    }
                    else {
                        if (item.tag.equals(UnitManager.getInstance().getToken())) {
                            item.pendingDismiss = false;
                            it.remove();
                        }
                    }
                }
            }
        }
        // A destroyed manager cannot take the transaction, so the instance leaves the shared state
        // instead.
        if (manager.isDestroyed()) {
            unregisterReceiver();
            UnitManager.getInstance().getItems().remove(dialogId);
            return;
        }

        // The first dialog to arrive while the token is empty becomes its owner. A later dialog
        // keeps its own tag without the token, so claimDisplay in onAttach dismisses it.
        if (UnitManager.getInstance().getToken()
                .isEmpty()) {
            UnitManager.getInstance().setToken(tag);
        }
        this.tag = tag;
        pendingDismiss = true;
        // アプリがフォアグラウンドになるまで待機してから表示する。
        new AsyncTask<Void, Void, Void>() {

            /**
             * バックグランド処理
             *
             * @param voids
             *            不要
             * @return 不要
             */
            @Override
            protected Void doInBackground(Void... voids) {

                // Polls every 500 ms on a worker thread. An interrupt is reported and the loop
                // keeps going, so it ends only when the app reaches the foreground.
                while (!MyApplication.isInForeground()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        SettingsSync.reportError(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // If the transaction is rejected with IllegalStateException, the failure is logged
                // and reported, the dialog is not shown and this instance leaves the shared state.
                try {
                    // The callback is stored only here, just before the fragment is added, so an
                    // instance dropped earlier in showDialog has none.
                    AlertDialogFragment.this.dismissCallback = callback;
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(AlertDialogFragment.this,
                            tag);
                    // commitAllowingStateLoss lets the add go through even if the host has already
                    // saved its state.
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    Logger.logVerbose(TAG,
                            e.toString());
                    SettingsSync.reportError(e);
                    pendingDismiss = false;
                    if (tag.equals(UnitManager.getInstance().getToken())) {
                        UnitManager.getInstance().setToken("");
                    }
                    unregisterReceiver();
                    UnitManager.getInstance().getItems().remove(dialogId);
                }
            }
        }.execute();
    }

    /**
     * Counts this fragment too. Returns true as soon as any registered fragment holds the display.
     */
    private boolean isAnyAttached() {
        for (Map.Entry<Integer, AlertDialogFragment> entry : UnitManager.getInstance().getItems()
                .entrySet()) {
            AlertDialogFragment item = entry.getValue();
            if (item.attached) {
                Logger.logVerbose(TAG,
                        "isAnyOneAttached(" + item.dialogId + ")");
                return true;
            }
        }
        return false;
    }

}
