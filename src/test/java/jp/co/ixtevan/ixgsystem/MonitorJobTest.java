/*
 * Drives the app end to end through a Phone harness under Robolectric: monitoring stations,
 * talking, unlocking, recording and the ways a monitor can be refused, with checks on screen
 * dumps, CallDispatcher call states and what FarSide received. The later tests call the media
 * buffers, the RTP processor, the audio controller and VideoModule playback directly. They reach a
 * buffer's private executor by reflection, either to hold its worker thread or to wait until it
 * has drained. CallDispatcher, VideoModule, RecordingController and RecordingRepository are shared
 * singletons, so the @After hook hangs up any call a test leaves behind. Most waits poll through
 * until, which runs the app in 50 ms settle steps against a real-time deadline.
 */
package jp.co.ixtevan.ixgsystem;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.call.CallDispatcher;
import app.call.CallSession;
import app.call.CallState;
import call.monitor.MonitoringCall;
import jp.co.ixtevan.host.Phone;
import jp.co.ixtevan.middle.audiounit.AudioControllerImpl;
import jp.co.ixtevan.middle.audiounit.IAudioController;
import jp.co.ixtevan.middle.bufferunit.AudioRecvBufferImpl;
import jp.co.ixtevan.middle.bufferunit.IBuffer;
import jp.co.ixtevan.middle.bufferunit.VideoRecvBufferImpl;
import jp.co.ixtevan.middle.rtpunit.IRTPPacketProcessor;
import jp.co.ixtevan.middle.rtpunit.RTPPacketProcessorImpl;
import jp.co.ixtevan.middle.udpunit.UDPUnit;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.stubs.FarSide;
import jp.co.ixtevan.util.FileHelper;

/** Monitor a door station, talk, release the lock, record (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobTest {
    /**
     * All app output is discarded. JUnit builds a new instance for each test, so each test gets
     * its own Phone.
     */
    private final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));

    /** A call still running is hung up, so that the next test's phone starts without it. */
    @After
    public void hangUp() {
        // CallDispatcher is a singleton, so a call left by a failed assertion would still be
        // active when the next test starts.
        CallSession active = CallDispatcher.getInstance().getActiveCall();
        if (active != null) {
            active.hangUp();
            // Waiting for a final state keeps the next test from racing this hang-up; after 5 s
            // the hook fails with the screen dump.
            until("call over", () -> active.getState().isFinal(), 5000);
        }
    }

    /** Lets the app run until the condition holds, for at most ms of real time. */
    private void until(String what, BooleanSupplier done, long ms) {
        // The deadline is in real nanoseconds, not the app's clock, because settle can move that
        // clock. For example, ms = 5000 gives 5,000,000,000 ns.
        long end = System.nanoTime() + ms * 1_000_000;
        // The condition is checked before each step, so one that already holds returns at once
        // without running the app.
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            phone.settle(50);
        }
        // The condition is evaluated once more so that it can still pass if it turns true at the
        // deadline; a failure message carries the whole screen dump.
        assertTrue(what + "\n" + phone.screen(), done.getAsBoolean());
    }

    /** Lets the app run until the screen shows the text (a dialog comes a moment after the reply). */
    private void shows(String text) {
        until("shows " + text, () -> phone.screen().contains(text), 5000);
    }

    /** The leave request follows the media's stop, so the station's 24003 may end the call first. */
    private void leftTheRelay(CallSession call) {
        // FarSide.left is polled by the call's id, so this check works whether the app's leave
        // request or the station ended the call.
        until("left the relay", () -> FarSide.left(call.getCid()), 5000);
    }

    /** Main menu → Monitor → kind → station. */
    private String monitor(String kind, String station) throws Exception {
        phone.run("tap monitorButton");
        phone.run("tap " + kind);
        return phone.run("tap " + station);
    }

    /**
     * A failed lookup, signalled by IllegalArgumentException, counts as not shown, the same as a
     * view that exists but is hidden.
     */
    private boolean shown(String id) {
        try {
            return phone.find(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private CallSession call() {
        // This only works while a BaseCallActivity is on top; any other screen throws
        // ClassCastException.
        return ((BaseCallActivity) phone.top()).ownedCall;
    }

    /** Monitoring of the Front Door with its picture and sound arriving. */
    private CallSession monitorFrontDoor() throws Exception {
        phone.register();
        monitor("Door stations", "Front Door");
        // Both the first decoded frame and the Simplex state must be reached within 10 s, so the
        // returned call is already receiving picture and sound.
        until("monitoring media", () -> VideoModule.getInstance().isFirstFrameProduced()
                && call().getState() == CallState.Simplex, 10000);
        return call();
    }

    /**
     * The station's sound keeps arriving: the app stamps each audio packet with the phone's clock,
     * so once that clock has moved on, a fresh stamp comes from a packet that arrived afterwards.
     */
    private boolean soundArriving() throws InterruptedException {
        // The last receive time comes from the UDP unit that VideoModule holds for the current
        // call.
        UDPUnit udp = VideoModule.getInstance().mUdpUnit;
        // Jumping the app clock by 500 ms makes every stamp taken before the jump at least 500 ms
        // old.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // If the gap is below 500 ms just after the jump, there is no evidence that a new packet
        // arrived. Returning false lets the caller's until try again after another settle.
        if (udp.getLastRtpRecvDiff() < 500) {
            // 何も届いていない（または今ちょうど届いた）
            return false;
        }
        // This waits at most 25 × 20 ms = 500 ms of real time for a packet stamped with the moved
        // clock to bring the gap under 500.
        for (int i = 0; i < 25 && udp.getLastRtpRecvDiff() >= 500; i++) {
            Thread.sleep(20);
        }
        return udp.getLastRtpRecvDiff() < 500;
    }

    @Test
    public void monitorReachesReceivingMedia() throws Exception {
        CallSession call = monitorFrontDoor();
        // The monitoring screen is on top, not a dialog or the station list.
        assertEquals(MonitoringActivity.class, phone.top().getClass());
        until("station's sound arriving", () -> {
            try {
                return soundArriving();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        // 映像への切り替えは画面が前にあるのを実時間で待ってから
        until("the station's picture shown", () -> !phone.screen().contains("No video"), 10000);
        String screen = phone.screen();
        assertThat(screen, containsString("title: Front Door monitoring"));
        assertThat(screen, not(containsString("[dialog]")));

        // The speaker state is read before the tap and must be flipped after it, so the check
        // passes whichever state the route started in.
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        boolean speaker = audio.isSpeakerphoneOn();
        phone.run("tap speakerButton");
        assertNotEquals(speaker, audio.isSpeakerphoneOn());

        phone.run("tap finishButtonImage");
        // Finishing a monitor returns to SelectMonitorActivity rather than to the main menu.
        until("back at the choice of stations", () -> phone.top() instanceof SelectMonitorActivity, 5000);
        assertEquals(CallState.Ended, call.getState());
        leftTheRelay(call);
    }

    @Test
    public void listShowsStationsOfTheChosenKind() throws Exception {
        phone.register();
        phone.run("tap monitorButton");
        String doors = phone.run("tap Door stations");
        // Each row dumps as text1 with the station name and text2 with its tower, on consecutive
        // indented lines.
        assertThat(doors, containsString("text1: Front Door\n    text2: Tower A"));
        assertThat(doors, containsString("Back Door"));
        assertThat(doors, containsString("Garage"));
        assertThat(doors, not(containsString("Entrance")));
        // 再読込でサーバの新しいアドレス帳が並ぶ
        FarSide.state().stations.put("9", new FarSide.Station("9", "Tower B", "Side Door", 9, 0));
        phone.run("menu refresh");
        // shows polls because the refreshed list appears after the server's reply.
        shows("text1: Side Door\n    text2: Tower B");
        phone.run("back");
        // The Entrance kind lists its own stations and none of the door stations.
        String entrances = phone.run("tap Entrance stations");
        assertThat(entrances, containsString("Entrance"));
        assertThat(entrances, not(containsString("Front Door")));
    }

    /**
     * Timeout of 120 s, because this test waits through two monitoring calls with many real-time
     * waits.
     */
    @Test(timeout = 120000)
    public void talkSendsMicrophoneAudioAndMuteStopsIt() throws Exception {
        CallSession call = monitorFrontDoor();
        phone.run("tap callButton");
        assertEquals(TalkingActivity.class, phone.top().getClass());
        // Tapping call moves the screen to TalkingActivity and the same call from Simplex to
        // Duplex.
        until("talking", () -> call.getState() == CallState.Duplex, 5000);
        assertThat(phone.screen(), containsString("title: Front Door talking"));
        // More than 10 microphone packets at FarSide shows the app is sending sound while talking.
        until("microphone sound at the station", () -> FarSide.micPackets() > 10, 5000);

        phone.run("tap micmuteButton");
        // The 300 ms pause lets packets already in flight arrive. After that, the count must stay
        // unchanged over a further 600 ms.
        Thread.sleep(300);
        int muted = FarSide.micPackets();
        Thread.sleep(600);
        assertEquals(muted, FarSide.micPackets());

        phone.run("tap finishButtonImage");
        until("back at the menu", () -> phone.top() instanceof MainMenuActivity, 5000);
        assertEquals(CallState.Ended, call.getState());
        leftTheRelay(call);

        // ミュートは通話だけのもの
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The mute applied during the call must be lifted once the call has ended.
        until("microphone on again", () -> !audio.isMicrophoneMute(), 5000);
        // A second monitor after a muted talk still reaches Simplex and finishes normally.
        monitor("Door stations", "Back Door");
        until("monitoring", () -> call().getState() == CallState.Simplex, 5000);
        phone.run("tap finishButtonImage");
        until("back at the choice of stations", () -> phone.top() instanceof SelectMonitorActivity, 5000);
    }

    @Test
    public void talkTimerEndsTheCall() throws Exception {
        CallSession call = monitorFrontDoor();
        // The talk time is set after monitoring starts but before tapping call, so it applies to
        // the talk that follows. The test never taps finish, so reaching the menu within 8 s shows
        // the timer ended the call.
        FarSide.state().talkTime = 1;
        phone.run("tap callButton");
        until("talk time over, back at the menu", () -> phone.top() instanceof MainMenuActivity, 8000);
        assertEquals(CallState.Ended, call.getState());
        leftTheRelay(call);
    }

    @Test
    public void unlockSucceedsAndFailsWithoutThatLock() throws Exception {
        phone.register();
        phone.run("tap monitorButton");
        phone.run("tap Door stations");
        // 局側の錠は1つだけ(読み込んだアドレス帳は2つのまま)
        FarSide.state().stations.get("11").unlock = 1;
        phone.run("tap Front Door");
        until("monitoring", () -> call().getState() == CallState.Simplex, 5000);

        // arrow1 works the station's only lock. arrow2 asks for a second lock that FarSide does
        // not have, so it gets the failure dialog.
        phone.run("drag arrow1");
        shows("dialogTitle: Door unlocked");
        // The 3 s wait shows each result dialog closes on its own.
        assertThat(phone.run("wait 3000"), not(containsString("[dialog]")));
        phone.run("drag arrow2");
        shows("dialogTitle: Unlock failed");
        assertThat(phone.run("wait 3000"), not(containsString("[dialog]")));
        // Neither unlock result ends or changes the monitoring call.
        assertEquals(CallState.Simplex, call().getState());
    }

    @Test
    public void recordWritesFilesAndIndexEntry() throws Exception {
        monitorFrontDoor();
        phone.run("tap recButtonImage");
        // The REC icon must become visible within 3 s of the tap.
        until("REC shown", () -> shown("imgRecIcon"), 3000);
        // 録画はコードの長さ(10秒)で止まる
        phone.settle(8500);
        // At 8.5 s the recording is still running; at 10.5 s it has stopped, so it stops at about
        // 10 s without any tap.
        assertTrue(RecordingController.getInstance().isRecording());
        phone.settle(2000);
        assertFalse(RecordingController.getInstance().isRecording());

        LinkedList<PlaylistItem> index = RecordingRepository.getInstance().loadRecList();
        // Exactly one index entry is expected, so each test must start from an empty recording
        // list.
        assertEquals(1, index.size());
        PlaylistItem rec = index.get(0);
        assertEquals(PlaylistItem.CallType.MONITOR, rec.getCallKind());
        assertEquals("Front Door", rec.getCallName());
        File video = FileHelper.getInstance().getFile(rec.getVideoFileName());
        File audio = FileHelper.getInstance().getFile(rec.getAudioFileName());
        assertTrue(video.length() > 0);
        // Besides being non-empty, the picture file must pass VideoModule's own file check.
        assertTrue(VideoModule.getInstance().validateFile(video));
        // The audio file must hold more than its 44 header bytes, meaning some samples were
        // written.
        assertTrue(audio.length() > 44);
        // 録音は録った長さだけで、終わりまで局の音がある(後ろに無音を足さない)
        byte[] wav = Files.readAllBytes(audio.toPath());
        boolean sound = false;
        // The loop scans the last quarter of the sample bytes after the header. For example, a
        // 16044-byte file has 16000 sample bytes, so it scans the last 4000, from index 12044. A
        // single non-zero byte passes.
        for (int i = wav.length - (wav.length - 44) / 4; i < wav.length; i++) {
            sound |= wav[i] != 0;
        }
        assertTrue("the station's sound in the recording's last quarter", sound);
    }

    @Test
    public void recordRefusedWhenStorageShortOrNoFreeSlot() throws Exception {
        monitorFrontDoor();
        // With storage reported full, tapping record shows a refusal dialog and no recording
        // starts.
        phone.run("storage full");
        phone.run("tap recButtonImage");
        shows("Not enough storage.");
        assertFalse(RecordingController.getInstance().isRecording());
        phone.run("tap OK");
        // Storage is reported free again so that the second refusal below comes only from the full
        // list.
        phone.run("storage free");
        // 断られた後の録画ボタンは押せないままなので、モニターし直す
        phone.run("tap finishButtonImage");
        until("back at the choice of stations", () -> phone.top() instanceof SelectMonitorActivity, 5000);

        LinkedList<PlaylistItem> full = new LinkedList<>();
        // The list is filled with 100 protected entries. Recording must then be refused rather
        // than evict one, and the list size stays at 100.
        for (int i = 0; i < 100; i++) {
            PlaylistItem p = new PlaylistItem(PlaylistItem.CallType.MONITOR.getCode(), true, true, "Tower A", "Front Door", "CID" + i);
            p.setProtected(true);
            full.add(p);
        }
        RecordingRepository.getInstance().setRecList(full);
        phone.run("tap Door stations");
        phone.run("tap Front Door");
        until("monitoring", () -> call().getState() == CallState.Simplex, 5000);
        phone.run("tap recButtonImage");
        shows("The recording could not be made.");
        assertFalse(RecordingController.getInstance().isRecording());
        assertEquals(100, RecordingRepository.getInstance().loadRecList().size());
    }

    @Test
    public void stationBusyOrRefusingEndsWithItsDialog() throws Exception {
        phone.register();
        // With station 11 answering 486, monitoring ends in the "Station busy" dialog. OK then
        // leads back to the choice within 6 s.
        FarSide.state().stations.get("11").answer = 486;
        monitor("Door stations", "Front Door");
        shows("dialogTitle: Station busy");
        phone.run("tap OK");
        until("back at the choice", () -> phone.top() instanceof SelectMonitorActivity, 6000);

        // A second refusal, 603 from station 1, must give its own message and the same return
        // path.
        FarSide.state().stations.get("1").answer = 603;
        phone.run("tap Entrance stations");
        phone.run("tap Entrance");
        shows("Monitoring this station is not allowed.");
        phone.run("tap OK");
        until("back at the choice", () -> phone.top() instanceof SelectMonitorActivity, 6000);
    }

    @Test
    public void silentStationTimesOutWithItsCode() throws Exception {
        phone.register();
        // With answer 0 the station never replies. Within 20 s the screen must show that error
        // text, and the call must end as Failed, not Ended.
        FarSide.state().stations.get("12").answer = 0;
        monitor("Door stations", "Back Door");
        until("response timeout", () -> phone.screen().contains("(Error: 0803-24021(50))"), 20000);
        assertEquals(CallState.Failed, call().getState());
    }

    @Test
    public void monitorRefusedWithoutMicrophone() throws Exception {
        // start rather than register, so the first-run steps below can be driven one by one.
        phone.start();
        // 初回起動でマイクだけ許可しない
        for (String step : new String[] {"wait 1000", "tap English", "tap OK", "tap agreebutton",
                "tap registrationButton", "allow", "scan " + FarSide.state().roomCode, "tap Phone 1",
                "tap registrationButton", "tap OK", "wait 1000", "consent agree", "tap OK", "allow",
                "tap OK", "deny", "tap Cancel"}) {
            phone.run(step);
        }
        phone.run("tap monitorButton");
        shows("The microphone is not allowed.");
        phone.run("tap OK");
        // After the microphone refusal, the app stays on the main menu and no monitoring screen
        // opens.
        assertEquals(MainMenuActivity.class, phone.top().getClass());
    }

    @Test
    public void secondCallWhileOneIsActiveIsIgnored() throws Exception {
        CallSession first = monitorFrontDoor();
        // A second monitoring call is placed straight through the dispatcher while the first is
        // active.
        MonitoringCall second = MonitoringCall.create("12");
        CallDispatcher.getInstance().placeCall(second);
        phone.settle(500);
        // After 500 ms the new call is still Idle, and the first call remains the active one in
        // Simplex.
        assertEquals(CallState.Idle, second.getState());
        assertEquals(first, CallDispatcher.getInstance().getActiveCall());
        assertEquals(CallState.Simplex, first.getState());
    }

    // ---- media buffers and RTP processing, called directly on plain packets (issue 31) ----

    /** The buffer's worker thread, to hold it or to wait until it has run what was added. */
    private static ExecutorService worker(Object buffer) throws Exception {
        // Reads the private m_executor field declared on the buffer's direct superclass. Any other
        // class layout throws NoSuchFieldException. The tests rely on tasks submitted there
        // running in order after the buffer's own work.
        Field f = buffer.getClass().getSuperclass().getDeclaredField("m_executor");
        f.setAccessible(true);
        return (ExecutorService) f.get(buffer);
    }

    /** An RTP packet whose payload begins with head and ends with its own sequence number. */
    private static void packet(byte[] into, int seq, int head) {
        // The first byte sets RTP version 2 with no padding, extension or CSRC list, so the header
        // is the fixed 12 bytes.
        into[0] = (byte) 0x80;
        // The sequence number goes both into header bytes 2–3 and into the last two bytes. That
        // way, a payload returned without its header still shows which packet it came from.
        into[2] = into[into.length - 2] = (byte) (seq >> 8);
        into[3] = into[into.length - 1] = (byte) seq;
        // Byte 12 is the first payload byte. The caller reuses the array, so every byte not
        // written here keeps its earlier value, zero in these tests.
        into[12] = (byte) head;
    }

    private static int seqAtEnd(byte[] data) {
        // Masking with 0xFF reads each byte as unsigned. For example, bytes 0x80 0x00 give 32768,
        // not a negative number.
        return (data[data.length - 2] & 0xFF) << 8 | data[data.length - 1] & 0xFF;
    }

    @Test(timeout = 60000)
    public void videoBufferKeepsOrderAcrossSequenceWrap() throws Exception {
        VideoRecvBufferImpl video = new VideoRecvBufferImpl(null, 0);
        CountDownLatch hold = new CountDownLatch(1);
        // The blocked worker lets all 20 adds queue before any is processed. Because rtp is
        // overwritten after each add, reading back distinct numbers shows each add kept its own
        // bytes.
        worker(video).submit(() -> hold.await(5, TimeUnit.SECONDS));
        // 受信配列を使い回す呼び出し元。32767と32768(-32768)は入れ替わって届く
        byte[] rtp = new byte[15];
        // This sends 20 packets, 32758 to 32777, with 32767 and 32768 swapped. 32768 is the first
        // number past the signed 16-bit range.
        for (int seq = 32758; seq < 32778; seq++) {
            packet(rtp, seq == 32767 ? 32768 : seq == 32768 ? 32767 : seq, 0x67);
            video.addDataNotify(rtp);
        }
        hold.countDown();
        // 最初のパケットは前の番号(0)からの飛びで捨てられ、最後の9個は並べ替えの窓に残る
        for (int seq = 32759; seq <= 32768; seq++) {
            byte[] sps = video.getData(5000);
            // A null from a 5 s timeout becomes -1, so a missing packet fails as a mismatch rather
            // than a NullPointerException.
            assertEquals(seq, sps == null ? -1 : seqAtEnd(sps));
        }
    }

    @Test(timeout = 60000)
    public void audioBufferKeepsOrderAcrossSequenceWrap() throws Exception {
        AudioRecvBufferImpl audio = new AudioRecvBufferImpl(null, 0);
        byte[] rtp = new byte[16];
        // 受信間隔が3回続けて10msを超えるまでは捨てられる(間隔は実時間)
        for (int i = 0; i < 4; i++) {
            packet(rtp, 100 + i, 0);
            audio.addDataNotify(rtp);
            // Draining the worker before the 20 ms sleep makes the real interval between processed
            // packets exceed 10 ms each time.
            worker(audio).submit(() -> { }).get(5, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        CountDownLatch hold = new CountDownLatch(1);
        worker(audio).submit(() -> hold.await(5, TimeUnit.SECONDS));
        // This sends 16 packets, 32762 to 32777, with the same swap at 32767 and 32768.
        for (int seq = 32762; seq < 32778; seq++) {
            packet(rtp, seq == 32767 ? 32768 : seq == 32768 ? 32767 : seq, 0);
            audio.addDataNotify(rtp);
        }
        hold.countDown();
        // 5個溜まってからは1個届くごとに番号の最も古いものが出る
        for (int seq = 32762; seq <= 32772; seq++) {
            byte[] payload = audio.getData(5000);
            assertEquals(seq, payload == null ? -1 : seqAtEnd(payload));
        }
    }

    @Test(timeout = 60000)
    public void rtpSendRunsAgainAfterReleaseAndEmptyPacketIsInvalid() throws Exception {
        RTPPacketProcessorImpl rtp = new RTPPacketProcessorImpl();
        // An empty array is classed as INVALID_PACKET before any init.
        assertEquals(IRTPPacketProcessor.EnumPacketKind.INVALID_PACKET, rtp.processRTPPacket(new byte[0]));
        rtp.initSendRTP(0, -1, null, 1);
        rtp.registerBuffer(IRTPPacketProcessor.EnumBufferKind.RTP_AUDIO_SEND_BUFFER);
        // Releasing after the first init and register sets up the second round, which must work
        // just like the first.
        rtp.release();
        rtp.initSendRTP(0, -1, null, 1);
        IBuffer mic = rtp.registerBuffer(IRTPPacketProcessor.EnumBufferKind.RTP_AUDIO_SEND_BUFFER);
        // 2回目も送信スレッドが取り出す(始まりに空にされた分で通ることはない)
        for (int i = 0; i < 2; i++) {
            mic.addDataNotify(new byte[160]);
            // This waits until the worker has handled the add. After that, the buffer size can
            // only fall to 0 because the send thread took the data out.
            worker(mic).submit(() -> { }).get(5, TimeUnit.SECONDS);
            long end = System.nanoTime() + 5_000_000_000L;
            while (mic.getBufferSize() > 0 && System.nanoTime() < end) {
                Thread.sleep(10);
            }
            // Up to 5 s of polling, then the 160-byte chunk must have been taken out, in both
            // rounds.
            assertEquals(0, mic.getBufferSize());
        }
        rtp.release();
    }

    // --- media below the screens (issue 31) ---

    /** A muted microphone delivers silence: the finish button still ends the monitoring. */
    @Test(timeout = 60000)
    public void monitorWithMutedMicrophoneEnds() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The microphone is muted before the call, so the whole monitor runs on a muted
        // microphone.
        audio.setMicrophoneMute(true);
        CallSession call = monitorFrontDoor();
        // 終了ボタンが固まったままなら10秒後にミュートを解き、止まらずに失敗させる
        AtomicBoolean unmuted = new AtomicBoolean();
        // The watchdog unmutes after 10 s. If finish were blocked by the mute, that unmute would
        // release it and the flag would show the delay.
        Thread unmute = new Thread(() -> {
            try {
                Thread.sleep(10000);
                unmuted.set(true);
                audio.setMicrophoneMute(false);
            } catch (InterruptedException e) {
                // 終了が間に合った
            }
        });
        unmute.start();
        phone.run("tap finishButtonImage");
        // run returns only after the tap has been handled, so interrupting here stops the watchdog
        // once finish is done.
        unmute.interrupt();
        assertFalse("finish held up by the muted microphone", unmuted.get());
        until("back at the choice of stations", () -> phone.top() instanceof SelectMonitorActivity, 5000);
        assertEquals(CallState.Ended, call.getState());
    }

    /** The audio controller, released and started again for a new call, sends the microphone's sound again. */
    @Test(timeout = 60000)
    public void audioControllerSendsAgainAfterRelease() throws Exception {
        phone.start();
        AtomicInteger packets = new AtomicInteger();
        // The mic proxy counts addDataNotify calls. It returns 0 for methods that return int,
        // because a proxy returning null for a primitive type throws NullPointerException.
        IBuffer mic = (IBuffer) Proxy.newProxyInstance(IBuffer.class.getClassLoader(), new Class<?>[] {IBuffer.class}, (p, m, a) -> {
            if (m.getName().equals("addDataNotify")) {
                packets.incrementAndGet();
            }
            return m.getReturnType() == int.class ? 0 : null;
        });
        // The RTP proxy hands out the counting mic buffer for registerBuffer and returns null for
        // every other method.
        IRTPPacketProcessor rtp = (IRTPPacketProcessor) Proxy.newProxyInstance(IRTPPacketProcessor.class.getClassLoader(),
                new Class<?>[] {IRTPPacketProcessor.class}, (p, m, a) -> m.getName().equals("registerBuffer") ? mic : null);
        AudioControllerImpl audio = new AudioControllerImpl();
        // Two sessions on one controller. The count is reset each time, so session 2 must send on
        // its own after the release.
        for (int session = 1; session <= 2; session++) {
            packets.set(0);
            audio.init(rtp, IAudioController.EnumCodecType.G711_ULAW);
            assertEquals(IAudioController.RETURN_OK, audio.startMicToNet());
            until("microphone sound in session " + session, () -> packets.get() > 0, 5000);
            audio.release();
        }
    }

    /** Playback of a picture whose dummy frames are not the end marker still reaches the file's end. */
    @Test(timeout = 60000)
    public void playbackPastDummyFramesReachesTheEnd() throws Exception {
        phone.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // デコーダーの入力枠(10)より多いDummyフレーム: [長さ][00 00 00 01][RTPタイムスタンプ][NAL]
        for (int i = 0; i < 12; i++) {
            // Each frame is a 4-byte length of 14, then the start code 00 00 00 01, a 4-byte
            // timestamp stepping by 3000, and 6 NAL bytes starting 0x17.
            out.writeInt(4 + 4 + 6);
            out.writeInt(1);
            out.writeInt(i * 3000);
            out.write(new byte[] {0x17, 0, 0, 0, 0, 0});
        }
        File video = FileHelper.getInstance().getFile("dummy_frames");
        Files.write(video.toPath(), bytes.toByteArray());
        AtomicBoolean end = new AtomicBoolean();
        // The listener is set before the file is read and playback starts, so an early end cannot
        // be missed.
        VideoModule.getInstance().setPlayListener(() -> end.set(true));
        // The file is looked up by name in FileHelper's folder, where it was written above.
        assertTrue(VideoModule.getInstance().readFileToNalu(video.getName()));
        VideoModule.getInstance().playVideoModuleStart();
        until("playback at the file's end", end::get, 10000);
    }
}
