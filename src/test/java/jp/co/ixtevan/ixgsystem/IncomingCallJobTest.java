/*
 * Drives the app under Robolectric through calls that arrive from stations: ringing, answering,
 * hanging up, the station cancelling, a transfer during a talk, the ring timer, the reject
 * setting, a busy refusal and a higher-priority call taking over. Each test registers the phone,
 * makes a station ring through FarSide, then waits with phone.until until the screen class and the
 * session's CallState from CallDispatcher reach the expected step. Results are checked on three
 * sides: the screen and the system services (notification, media player, vibrator, audio), the
 * ordered list of messages FarSide.sent(cid) reports for that call, and the call history, newest
 * first.
 */
package jp.co.ixtevan.ixgsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call.CallDispatcher;
import app.call.CallSession;
import app.call.CallState;
import app.prefs.AppPrefs;
import jp.co.ixtevan.host.Phone;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.stubs.FarSide;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {
    /**
     * A new Phone per test instance; its log goes to a null output stream, so nothing is printed.
     */
    private final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));

    /** Lets the app and the far side run until the condition holds (at most 10 s of real time). */
    private static CallSession call(String cid) {
        return CallDispatcher.getInstance().getCall(cid);
    }

    private static CallState state(String cid) {
        // Gives null when the dispatcher has no session for the cid, so the until conditions below
        // compare null with a CallState and stay false instead of throwing.
        return call(cid) == null ? null : call(cid).getState();
    }

    /** The station rings: its incoming screen is up and the station's media comes in. */
    private String ring(int termNo) {
        String cid = FarSide.ring(termNo);
        // Besides the incoming screen and the Simplex state, the top activity must own this very
        // session; otherwise the screen of an earlier call could satisfy the wait.
        phone.until("incoming screen", () -> phone.on(IncomingActivity.class) && state(cid) == CallState.Simplex
                && ((BaseCallActivity) phone.top()).ownedCall == call(cid));
        return cid;
    }

    private void answer(String cid) throws Exception {
        // Tapping callButton moves the call from Simplex to Duplex; the wait only passes once the
        // talking screen is up as well.
        phone.run("tap callButton");
        phone.until("talk", () -> phone.on(TalkingActivity.class) && state(cid) == CallState.Duplex);
    }

    private static Object notification(String cid) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification is looked up by tag cid and id 1; null means none is shown, which the
        // tests expect after answering or cancelling.
        return shadowOf(nm).getNotification(cid, 1);
    }

    /** The history file: "name kind" per entry, newest first. */
    private static List<String> history() {
        List<String> kinds = new ArrayList<>();
        for (PlaylistItem item : RecordingRepository.getInstance().getHistoryList()) {
            // Each entry becomes "name kind" (for example "Front Door HIST_UNANSWERED"), in the
            // order the repository returns.
            kinds.add(item.getCallName() + " " + item.getCallKind());
        }
        return kinds;
    }

    @Test
    public void answeredCallRingsTalksAndHangsUp() throws Exception {
        phone.register();
        // 着信音の設定項目は Android 8 以降の設定画面に出ないため、保存値を直接選ぶ
        AppPrefs.getInstance().setValue2("ringtone", 2);
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every MediaPlayer the app creates is collected; the newest one is taken as the ringtone.
        // The copy-on-write list lets players be added while the test reads it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

        String cid = ring(11);
        // Waits until the video module has produced a frame and the screen no longer shows "No
        // video".
        phone.until("the station's picture", () -> VideoModule.getInstance().isFirstFrameProduced()
                && !phone.screen().contains("No video"));
        assertEquals("Tower A Front Door incoming call", ((TextView) phone.find("title")).getText().toString());
        assertNotNull(notification(cid));
        phone.until("ringtone", () -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying());
        ShadowMediaPlayer ringtone = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://jp.co.ixtevan.ixgsystem/raw/ringtone3")), ringtone.getDataSource());
        // 繰り返しの振動（Robolectric は一巡の長さで止まったことにするので、繰り返しと未取消で見る）
        assertEquals(0, shadowOf(vibrator).getRepeat());
        assertFalse(shadowOf(vibrator).isCancelled());
        // While it rings, the call is already in the history as unanswered; after answering, the
        // same single entry reads HIST_INCOMING.
        assertEquals(List.of("Front Door HIST_UNANSWERED"), history());
        assertEquals(List.of("24000:200", "24001:0"), FarSide.sent(cid));

        answer(cid);
        // Answering must stop the ringtone, cancel the vibration and remove the notification.
        assertFalse(ringtone.isReallyPlaying());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertNull(notification(cid));
        assertEquals("Tower A Front Door talking", ((TextView) phone.find("title")).getText().toString());
        assertEquals(List.of("Front Door HIST_INCOMING"), history());
        // Takes the current packet count, then waits for more than 10 new packets, which shows the
        // microphone audio reaches the station after answering.
        int mic = FarSide.micPackets();
        phone.until("microphone audio at the station", () -> FarSide.micPackets() > mic + 10);
        // Bluetooth のヘッドセットが SCO でつながると通話の音声がそちらへ回る
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The SCO-connected broadcast is sent by hand; the wait passes once the app has routed the
        // call audio to Bluetooth SCO.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        phone.until("the call audio on the headset", audio::isBluetoothScoOn);

        phone.run("tap finishButtonImage");
        phone.until("the call to end", () -> state(cid) == CallState.Ended && phone.on(MainMenuActivity.class));
        // Hanging up appends three messages to the two sent while ringing.
        assertEquals(List.of("24000:200", "24001:0", "24002:200", "23003", "30031"), FarSide.sent(cid));
    }

    @Test
    public void stationCancelsWhileRingingAndHangsUpAfterTransfer() throws Exception {
        phone.register();
        String cid = ring(12);
        assertNotNull(notification(cid));
        // 呼出の映像・音声を受け始めてから局が取り消す（受信開始の直前に終わった着信は映像・音声のモジュールを離さない）
        phone.until("the station's media", () -> cid.equals(VideoModule.getInstance().getActiveCallId()));
        // FarSide.cancel returns the cid it cancelled, so this checks that the ringing call is the
        // one cancelled.
        assertEquals(cid, FarSide.cancel());
        // The reply to the cancel can arrive after the screen has closed, so the wait also
        // requires it in the sent list.
        phone.until("the incoming screen to close", () -> phone.on(MainMenuActivity.class) && state(cid) == CallState.Ended
                && FarSide.sent(cid).contains("24004:200"));
        assertNull(notification(cid));
        assertEquals(List.of("24000:200", "24001:0", "30031", "24004:200"), FarSide.sent(cid));

        // 通話中の転送: 同じ CID で受信・送信に入り直し、転送先と話す。局の切断もその CID で来る
        String talk = ring(18);
        answer(talk);
        // The transfer to station 11 comes with a new cid, but the app stays on the existing
        // session: the remote number of talk changes and no session is created for moved.
        String moved = FarSide.transfer(11);
        phone.until("the transfer", () -> FarSide.sent(talk).contains("24008:200") && state(talk) == CallState.Duplex);
        assertEquals("Tower A&&&Front Door", call(talk).getRemoteNumber());
        assertFalse(CallDispatcher.getInstance().hasCall(moved));
        int mic = FarSide.micPackets();
        phone.until("microphone audio after the transfer", () -> FarSide.micPackets() > mic + 10);
        assertEquals(talk, FarSide.hangup());
        phone.until("the talking screen to close", () -> phone.on(MainMenuActivity.class) && state(talk) == CallState.Ended);
        // Both calls share the cid talk, so its list holds the first talk, the transfer reply, the
        // station's hang-up reply and a second 30031.
        assertEquals(List.of("24000:200", "24001:0", "24002:200", "30031", "24008:200", "24003:200", "30031"),
                FarSide.sent(talk));
        // Only the answered transfer call (station 18, Garage) and the cancelled one (station 12,
        // Back Door) are in the history, newest first.
        assertEquals(List.of("Garage HIST_INCOMING", "Back Door HIST_UNANSWERED"), history());
    }

    @Test
    public void unansweredCallIsRejectedByRingTimerOrBySetting() throws Exception {
        phone.register();
        // A short ring time makes the app's ring timer end the unanswered call with 603.
        FarSide.state().ringTime = 2;
        // FarSide.ring is called directly, not ring(): the test does not need the incoming screen,
        // only the end of the call.
        String cid = FarSide.ring(11);
        phone.until("the ring timer to reject the call", () -> state(cid) == CallState.Ended && phone.on(MainMenuActivity.class));
        assertEquals(List.of("24000:200", "24001:0", "24002:603", "30031"), FarSide.sent(cid));

        // 着信拒否の設定: 画面を出さずに 603 で断り、履歴には残る
        for (String step : new String[] {"tap settingButton", "tap Reject incoming calls", "tap On", "back"}) {
            phone.run(step);
        }
        String refused = FarSide.ring(12);
        phone.until("the refusal", () -> state(refused) == CallState.Ended);
        // After the call ends, the app runs a little longer to show that no incoming screen or
        // notification comes up later.
        phone.settle(300);
        assertTrue(phone.on(MainMenuActivity.class));
        assertNull(notification(refused));
        // With the reject setting on, the call is refused at once: 603 is the only message, with
        // no ringing step.
        assertEquals(List.of("24000:603"), FarSide.sent(refused));
        assertEquals(List.of("Back Door HIST_UNANSWERED", "Front Door HIST_UNANSWERED"), history());
    }

    @Test
    public void secondCallIsRefusedBusyOrPreemptsByPriority() throws Exception {
        phone.register();
        String first = ring(11);
        // A second call while one is ringing is refused with 486, and the first keeps ringing in
        // Simplex.
        String same = FarSide.ring(12);
        phone.until("the busy refusal", () -> state(same) == CallState.Ended);
        assertEquals(List.of("24000:486"), FarSide.sent(same));
        assertEquals(CallState.Simplex, state(first));

        // 優先度の高い呼出しは鳴っている呼出しを 603 で終えて替わる
        FarSide.state().stations.get("18").priority = 2;
        String urgent = FarSide.ring(18);
        phone.until("the urgent call", () -> phone.on(IncomingActivity.class) && state(urgent) == CallState.Simplex
                && ((BaseCallActivity) phone.top()).ownedCall == call(urgent));
        assertTrue(phone.screen().contains("title: Tower A Garage incoming call"));
        assertEquals(List.of("24000:200", "24001:0", "24002:603", "30031"), FarSide.sent(first));
        assertEquals(CallState.Ended, state(first));

        // 通話中は優先度によらず 486
        answer(urgent);
        // Even priority 3 does not break into a Duplex call: the new call gets 486 and the talk
        // goes on.
        FarSide.state().stations.get("1").priority = 3;
        String emergency = FarSide.ring(1);
        phone.until("the refusal while talking", () -> state(emergency) == CallState.Ended);
        assertEquals(List.of("24000:486"), FarSide.sent(emergency));
        assertEquals(CallState.Duplex, state(urgent));
        phone.run("tap finishButtonImage");
        phone.until("the call to end", () -> state(urgent) == CallState.Ended && phone.on(MainMenuActivity.class));

        // モニター中の着信はモニターを終えて鳴る
        for (String step : new String[] {"tap monitorButton", "tap Door stations", "tap Back Door"}) {
            phone.run(step);
        }
        // Monitoring starts once the monitor screen owns a session in Simplex; that session is
        // kept to check it later.
        phone.until("monitoring", () -> phone.on(MonitoringActivity.class) && ((BaseCallActivity) phone.top()).ownedCall != null
                && ((BaseCallActivity) phone.top()).ownedCall.getState() == CallState.Simplex);
        CallSession monitor = ((BaseCallActivity) phone.top()).ownedCall;
        // ring() returns only once the incoming screen owns the new call; by then the monitor
        // session has been ended.
        String next = ring(11);
        assertEquals(CallState.Ended, monitor.getState());
        // Busy refusals are logged too: newest first, the call that ended monitoring, station 1
        // refused during the talk, the answered urgent call, the busy call and the preempted first
        // call.
        assertEquals(List.of("Front Door HIST_UNANSWERED", "Entrance HIST_UNANSWERED", "Garage HIST_INCOMING",
                "Back Door HIST_UNANSWERED", "Front Door HIST_UNANSWERED"), history());
        // Here the finish button is on the incoming screen, so it rejects the ringing call.
        phone.run("tap finishButtonImage");
        phone.until("the rejected call to end", () -> state(next) == CallState.Ended);
    }
}
