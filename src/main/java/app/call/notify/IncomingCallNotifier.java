/*
 * Turns CallDispatcher call broadcasts into incoming-call notifications. start() registers one
 * receiver for three actions on the local broadcast bus, and onReceive reads the call ID from each
 * intent. For an accepted call it posts a notification; for either of the other two actions it
 * cancels that call's notification. Each notification is posted with the call ID as its tag and a
 * fixed numeric ID, so several calls can each hold one and cancelling one leaves the rest. Its
 * full-screen and content intents open IncomingActivity for that call, and when the app is in the
 * foreground that activity is also started at once.
 */
package app.call.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.call.CallDispatcher;
import app.call.CallSession;
import app.media.call.MediaCallSession;

import jp.co.ixtevan.ixgsystem.IncomingActivity;
import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.ixgsystem.R;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

/**
 * 着信通知。CallDispatcher の着信ブロードキャストを受けて、IncomingActivity を開く通知を表示する。
 * アプリが前面にある場合は IncomingActivity を直接起動する。
 * 通知は CID ごとに1つで、着信中断・着信拒否（および応答時の deleteNotification）で消す。
 */
public class IncomingCallNotifier extends BroadcastReceiver {
    private static final String TAG = "IncomingCallNotifier";
    /**
     * The channel is created only when it does not already exist, so a later change of label does
     * not rename it.
     */
    private static final String CHANNEL_ID = "incoming_call";
    /**
     * The same numeric ID is used for every call; the call ID tag is what tells the notifications
     * apart, so notify and cancel must pass the same tag and ID.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The one registered receiver; each start() replaces it.
     */
    private static IncomingCallNotifier instance;

    private final Context context;

    private IncomingCallNotifier(Context context) {
        this.context = context;
    }

    /**
     * 着信ブロードキャストの受信を開始する。アプリ起動時に呼ぶ。
     */
    public static void start() {
        // The application context is used so the receiver and its notifications are not tied to
        // any activity.
        Context context = MyApplication.getAppContext();
        // アプリケーションが作り直された場合は前の受信を止める
        if (instance != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(instance);
        }
        instance = new IncomingCallNotifier(context);

        // ACCEPTED shows a notification, and CANCELED and BOUNCED remove it; onReceive treats
        // every action other than ACCEPTED as a removal.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CallDispatcher.CallEvents.ACCEPTED);
        filter.addAction(CallDispatcher.CallEvents.CANCELED);
        filter.addAction(CallDispatcher.CallEvents.BOUNCED);
        LocalBroadcastManager.getInstance(context).registerReceiver(instance, filter);
        Logger.logInfo(TAG, "start()");
    }

    /**
     * Returns null until start() has run once.
     */
    public static IncomingCallNotifier getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String cid = intent.getStringExtra(CallDispatcher.CallEvents.EventExtras.CID_KEY);
        Logger.logVerbose(TAG, "onReceive() " + intent.getAction() + " cid = " + cid);
        // Intents without a call ID are dropped, because both notify and cancel need it as the
        // tag.
        if (cid == null) {
            return;
        }
        if (CallDispatcher.CallEvents.ACCEPTED.equals(intent.getAction())) {
            showNotification(cid);
        } else {
            deleteNotification(cid);
        }
    }

    private void showNotification(String cid) {
        Intent activityIntent = new Intent(context, IncomingActivity.class);
        activityIntent.putExtra(CallDispatcher.CallEvents.EventExtras.CID_KEY, cid);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The call ID's hash is the request code so each call gets its own PendingIntent; with one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the first call's extras with the second
        // call's ID.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, cid.hashCode(), activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String label = LocaleHelper.getLocalizedString(context, R.string.label_incoming);
        String name = "";
        long ringTime = 0;
        // A missing session, or one of another type, leaves the title empty and ringTime at 0, so
        // no timeout is set.
        CallSession call = CallDispatcher.getInstance().getCall(cid);
        if (call instanceof MediaCallSession) {
            // The remote number holds two names joined by "&&&", which are shown separated by a
            // space: "A&&&B" becomes "A B".
            name = call.getRemoteNumber().replace("&&&", " ");
            // The value is multiplied by 1000 below for a millisecond timeout: 30 gives 30000 ms.
            ringTime = ((MediaCallSession) call).getSignalingParams().getnCTime();
        }

        // On Android 8.0 and later a notification is only shown on an existing channel, so the
        // channel is made before notify.
        createChannel(label);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(name)
                .setContentText(label)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);
        // 呼出時間が過ぎたら通知を消す
        if (ringTime > 0) {
            builder.setTimeoutAfter(1000L * ringTime);
        }
        // Posting again with the same call ID replaces that call's notification instead of adding
        // a second one.
        NotificationManagerCompat.from(context).notify(cid, NOTIFICATION_ID, builder.build());

        // The notification stays posted even when the activity is launched here; it is removed
        // only by the broadcasts or deleteNotification.
        if (MyApplication.isInForeground()) {
            Logger.logVerbose(TAG, "showNotification() app is in foreground, start IncomingActivity");
            context.startActivity(activityIntent);
        }
    }

    private void createChannel(String name) {
        // Channels exist only from API 26; on older versions the builder's high priority is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                // 着信音は IncomingActivity が鳴らす
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 指定された CID の着信通知を消す。
     *
     * @param cid 着信のコール ID
     */
    public void deleteNotification(String cid) {
        Logger.logVerbose(TAG, "deleteNotification() cid = " + cid);
        // Must use the same tag and ID as notify, or nothing is cancelled.
        NotificationManagerCompat.from(context).cancel(cid, NOTIFICATION_ID);
    }
}
