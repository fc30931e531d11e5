/*
 * Robolectric tests that drive a simulated phone and a stub far side through scripted commands.
 * They cover jobs that run without a screen of their own: the server's unregistration, which is
 * deferred while a call or device screen is on top; the promotion and refusal of FCM tokens;
 * reconnection after the network returns; and calls ended by going to the background or by a
 * cellular call. They also check that library parameters survive a Parcel round trip. until
 * advances the app in 50 ms steps against a real-time deadline, and logged searches the captured
 * Robolectric log. Most tests begin with phone.register(), and the @After method ends any call
 * still active.
 */
package jp.co.ixtevan.ixgsystem;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import app.call.CallDispatcher;
import app.call.CallSession;
import app.call.CallState;
import app.prefs.AppPrefs;
import app.sync.SettingLabels;
import jp.co.ixtevan.aiacclibdef.AiaccLibHierarchyPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibMediaPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSPRegisterPrm;
import jp.co.ixtevan.host.Phone;
import jp.co.ixtevan.notification.FcmTokenRegistrar;
import jp.co.ixtevan.stubs.FarSide;

/** Jobs without a screen of their own: server unregistration, push, network change, background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {
    /**
     * Sends the phone's command output to a null stream, so the text of each scripted step is
     * discarded and tests read state through screen(), top() and the app objects instead.
     */
    private final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = AppPrefs.getInstance();

    /**
     * A call still running is ended and its leave answered, so that the next test's phone starts
     * without it (a leave left waiting would time out and show its error in the next test).
     */
    @After
    public void endCall() throws Exception {
        CallSession active = call();
        if (active != null) {
            active.hangUp();
            // The boolean from until is ignored here; after up to 10 s, cleanup continues either
            // way.
            until(() -> active.getState().isFinal());
        }
        // Gives late events from the hang-up one more second before the next test creates its
        // phone.
        phone.run("wait 1000");
    }

    /** Lets the app and the far side work until the condition holds (at most 10 s of real time). */
    private boolean until(BooleanSupplier done) {
        // The deadline uses real nanoTime, while settle advances the app by 50 ms per step; a
        // condition that becomes true only at the deadline still counts because of the final
        // check.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            phone.settle(50);
        }
        return done.getAsBoolean();
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring in any line for the tag since the last ShadowLog.clear(), which is
        // why tests clear the log before the action whose line they wait for.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The server's unregistration arrived while a call or device screen was on top, and waits. */
    private void deferred() throws Exception {
        // Waits for MyApplication to log the deferral, then allows 300 ms more to show that
        // neither the dialog nor the account clearing follows right away.
        assertTrue(until(() -> logged("MyApplication", "defer until end")));
        phone.run("wait 300");
        assertFalse(unregisteredShown());
        assertTrue(prefs.isRegistered());
    }

    private boolean unregisteredShown() {
        // Detects the dialog by its localized message text in the screen dump, so the check
        // follows the string resource rather than a view id.
        return phone.screen().contains(app.getString(R.string.msg_unregistered));
    }

    private CallSession call() {
        return CallDispatcher.getInstance().getActiveCall();
    }

    private CallState state(CallSession c) {
        return c == null ? null : c.getState();
    }

    /** The Front Door station rings and the user answers: a talk on TalkingActivity. */
    private CallSession talk() throws Exception {
        phone.run("ring 11");
        // Ringing shows as Simplex on IncomingActivity; answering with callButton must reach
        // Duplex on TalkingActivity.
        assertTrue(until(() -> phone.top() instanceof IncomingActivity && state(call()) == CallState.Simplex));
        phone.run("tap callButton");
        assertTrue(until(() -> phone.top() instanceof TalkingActivity && state(call()) == CallState.Duplex));
        return call();
    }

    /** OK on the "unregistered" dialog leads to the registration screen with the account gone. */
    private void okToRegistration() throws Exception {
        phone.run("tap OK");
        assertTrue(until(() -> phone.top() instanceof StartRegistrationActivity));
        assertFalse(prefs.isRegistered());
    }

    @Test
    public void serverUnregisterOnMenuClearsAccountAndOpensRegistration() throws Exception {
        phone.register();
        phone.run("unregister");
        assertTrue(until(this::unregisteredShown));
        assertFalse(prefs.isRegistered());
        // ライブラリは空のアカウントで初期化し直されている
        assertThat(FarSide.library(), hasItem("client:"));
        assertThat(FarSide.library(), not(hasItem("client:CL0001")));
        okToRegistration();
    }

    @Test
    public void unregisterDuringTalkWaitsUntilTheCallEnds() throws Exception {
        phone.register();
        CallSession talk = talk();
        phone.run("unregister");
        deferred();
        assertEquals(CallState.Duplex, talk.getState());

        phone.run("hangup");
        assertTrue(until(this::unregisteredShown));
        // 通話画面は OK まで残る
        assertTrue(phone.top() instanceof TalkingActivity);
        assertTrue(talk.getState().isFinal());
        okToRegistration();
    }

    @Test
    public void unregisterOnDeviceScreensIsShownWhenTheyClose() throws Exception {
        phone.register();
        phone.run("tap settingButton");
        phone.run("tap " + app.getString(R.string.title_device_management));
        assertTrue(until(() -> phone.screen().contains("Phone 1")));
        phone.run("tap Phone 1");
        assertTrue(phone.top() instanceof DeviceConnectActivity);
        phone.run("unregister");
        deferred();

        phone.run("back");
        assertTrue(until(this::unregisteredShown));
        assertTrue(phone.top() instanceof DeviceManagementActivity);
        okToRegistration();
    }

    @Test
    public void unregisterOnDeviceListIsShownOnSettingsAfterBack() throws Exception {
        phone.register();
        phone.run("tap settingButton");
        phone.run("tap " + app.getString(R.string.title_device_management));
        assertTrue(until(() -> phone.screen().contains("Phone 1")));
        phone.run("unregister");
        deferred();

        // 設定画面は再開時にサーバーへ状態を問い合わせ、登録解除(410)を同じダイアログで知らせる
        phone.run("back");
        assertTrue(until(this::unregisteredShown));
        assertTrue(phone.top() instanceof SettingActivity);
        okToRegistration();
    }

    @Test
    public void pushTokenIsPromotedAndNotificationOpensItsUrl() throws Exception {
        phone.register();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Registration must end with the fetched FCM token stored under "token" and nothing left
        // under "send_token".
        assertTrue(until(() -> token.equals(prefs.getValue("token", ""))
                && "".equals(prefs.getValue("send_token", ""))));

        phone.run("push https://example.com/notice/7");
        assertTrue(until(() -> phone.top() instanceof MainMenuActivity));
        // The newest external Intent is the one the push opened, so its action and data must match
        // the pushed URL.
        Intent opened = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/notice/7", opened.getDataString());
    }

    @Test
    public void refusedTokenIsDroppedAndTheOldOneKept() throws Exception {
        phone.register();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(until(() -> token.equals(prefs.getValue("token", ""))));
        // Replaces the stored token, so the assertions below can tell whether the refused token
        // overwrote it.
        prefs.setValue2("token", "old-token");
        // サーバー側で登録が消えている: 410 が返る
        FarSide.state().slots.get(0).registered = false;
        ShadowLog.clear();
        FcmTokenRegistrar.startFcmService(app, true);
        // Waits for the library's exact receive line for the endpoint request with result 410
        // before checking storage.
        assertTrue(until(() -> logged("AiacclibModule", "add_endpoint_rcv() called msgId = 27111, callID = , rsltCd = 410")));
        phone.run("wait 300");
        assertEquals("old-token", prefs.getValue("token", ""));
        assertEquals("", prefs.getValue("send_token", ""));
    }

    @Test
    public void networkReturnDuringTalkReconnectsTheCall() throws Exception {
        phone.register();
        CallSession talk = talk();
        phone.run("network down");
        // Losing the network alone leaves the talk in Duplex; only its return triggers
        // reconnection.
        assertEquals(CallState.Duplex, talk.getState());
        ShadowLog.clear();
        phone.run("network up");
        assertTrue(until(() -> talk.getState() == CallState.Duplex
                && logged("MediaCall", "Reconnect duplex recv")));
        assertTrue(phone.top() instanceof TalkingActivity);
        // 送信も再開している
        int sent = FarSide.micPackets();
        // Takes the far side's microphone packet count and waits for more than 10 further packets,
        // which shows that sending resumed after the reconnect.
        assertTrue(until(() -> FarSide.micPackets() > sent + 10));
    }

    @Test
    public void networkReturnRejoinsMonitoringAndDropsARingingCall() throws Exception {
        phone.register();
        phone.run("tap monitorButton");
        phone.run("tap Door stations");
        phone.run("tap Front Door");
        assertTrue(until(() -> phone.top() instanceof MonitoringActivity && state(call()) == CallState.Simplex));
        CallSession monitor = call();
        ShadowLog.clear();
        // A return of the network with no preceding loss still makes the monitor resend its media
        // hook while it stays Simplex.
        phone.run("network up");
        assertTrue(until(() -> monitor.getState() == CallState.Simplex
                && logged("MediaCall", "Reconnect send MediaPostHook")));
        assertTrue(phone.top() instanceof MonitoringActivity);
        phone.run("tap finishButtonImage");
        assertTrue(until(() -> phone.top() instanceof SelectMonitorActivity && call() == null));

        // 呼び出し中(応答前)の着信は再接続できないので切る
        phone.run("ring 11");
        assertTrue(until(() -> phone.top() instanceof IncomingActivity && state(call()) == CallState.Simplex));
        CallSession ringing = call();
        phone.run("network up");
        // A call that is still ringing is ended rather than reconnected, and the screen falls back
        // to the monitor selection.
        assertTrue(until(() -> ringing.getState().isFinal() && phone.top() instanceof SelectMonitorActivity));
    }

    @Test
    public void backgroundEndsTheTalkButNotACallOverTheLockScreen() throws Exception {
        phone.register();
        CallSession talk = talk();
        phone.run("background");
        assertTrue(until(() -> talk.getState().isFinal()));
        phone.run("foreground");
        assertTrue(until(() -> phone.top() instanceof MainMenuActivity));

        // ロック中に着信した通話はバックグラウンドになっても続く
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        phone.run("ring 11");
        assertTrue(until(() -> phone.top() instanceof IncomingActivity && state(call()) == CallState.Simplex));
        CallSession ringing = call();
        phone.run("background");
        // After a second in the background, the ringing call must still be Simplex.
        phone.run("wait 1000");
        assertEquals(CallState.Simplex, ringing.getState());
        phone.run("foreground");
        assertTrue(phone.top() instanceof IncomingActivity);
    }

    @Test
    public void cellularCallEndsTheTalk() throws Exception {
        phone.register();
        CallSession talk = talk();
        // An idle cellular state leaves the talk alone; only ringing ends it.
        phone.run("phonecall idle");
        assertEquals(CallState.Duplex, talk.getState());
        phone.run("phonecall ringing");
        assertTrue(until(() -> talk.getState().isFinal()));
        assertTrue(until(() -> phone.top() instanceof MainMenuActivity));
    }

    @Test
    public void libraryParamsKeepTheirArraysAndTopicsThroughAParcel() {
        // モニターの送信は映像ペイロード種別を1つだけ持つ
        AiaccLibMediaPrm media = new AiaccLibMediaPrm();
        media.setAnVideoPayloadType(new int[]{108});
        media.setAnSoundPayloadType(null);
        Parcel parcel = Parcel.obtain();
        media.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AiaccLibMediaPrm mediaBack = AiaccLibMediaPrm.CREATOR.createFromParcel(parcel);
        assertArrayEquals(new int[]{108}, mediaBack.getAnVideoPayloadType());
        // A null payload array comes back as null, not as an empty array.
        assertNull(mediaBack.getAnSoundPayloadType());

        AiaccLibSPRegisterPrm register = new AiaccLibSPRegisterPrm();
        register.addkCTInfo("ixg/Client/CL0001");
        register.setkTermNo("0001");
        parcel = Parcel.obtain();
        register.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AiaccLibSPRegisterPrm registerBack = AiaccLibSPRegisterPrm.CREATOR.createFromParcel(parcel);
        assertEquals(1, registerBack.getCTInfoNum());
        assertEquals("ixg/Client/CL0001", registerBack.getkCTInfo(0));
        assertEquals("0001", registerBack.getkTermNo());
    }

    @Test
    public void topicPathSetAgainKeepsAllItsParts() {
        AiaccLibHierarchyPrm topic = new AiaccLibHierarchyPrm("ixg");
        topic.setAkHierarchy("ixg/Room/P1/101");
        // "ixg/Room/P1/101" splits on slashes into four parts, the second part "Room" is the call
        // method, and rejoining the parts gives back the full path.
        assertEquals(4, topic.getnNum());
        assertEquals("Room", topic.getCallMethod());
        assertEquals("ixg/Room/P1/101", topic.getAkHierarchyWithSlash());
    }

    @Test
    public void settingLabelsForTheServerAreJapaneseOnAnEnglishPhone() {
        // The label for the "unlock" value true is the Japanese "オン", as sent to the server,
        // independent of the phone's English locale.
        assertEquals("オン", SettingLabels.settingValueLabels.get("unlock").get(true));
    }
}
