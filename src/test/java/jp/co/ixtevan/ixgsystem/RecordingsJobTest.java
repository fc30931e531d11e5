/*
 * Drives recordings and call history through the app's screens with a Phone harness. It covers
 * manual recordings made by monitoring a station and tapping record, auto recordings kept in
 * FarSide's state, list icons, editing, protecting and deleting, playback of local files and of
 * streamed recordings, the history tabs, the chosen date format and empty lists. record() does a
 * full monitor-and-record round, returns to the menu and gives back the first entry of the
 * recording index. atMenu() waits for the main menu and dismisses its optional prompt. Assertions
 * match the text dump that phone.run returns, where indented lines pair a view id with its text.
 */
package jp.co.ixtevan.ixgsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import app.call.CallDispatcher;
import app.call.CallSession;
import app.call.CallState;
import jp.co.ixtevan.host.Phone;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.stubs.FarSide;

/**
 * Issue 13: recordings (manual ones made through the monitor's record button, auto ones on the
 * server stand-in) and the call history, from a new install through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsJobTest {
    /**
     * Output is discarded, and each test instance builds its own Phone.
     */
    private final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));

    /** Carries out the commands and returns the screen after the last. */
    private String go(String... commands) throws Exception {
        // Starting from an empty string means a call with no commands returns "".
        String screen = "";
        for (String c : commands) {
            screen = phone.run(c);
        }
        return screen;
    }

    /** Lets the app and the far side run until the condition holds (at most 10 s of real time). */
    private boolean shown(String id) {
        // A view counts as present whenever find returns it, visible or not. A failed lookup,
        // signalled by IllegalArgumentException, counts as absent.
        try {
            return phone.find(id) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Waits for the main menu and declines its prompt to show calls over other apps if it asks. */
    private void atMenu() throws Exception {
        // The prompt does not always appear, so Cancel is only tapped when its button is there.
        phone.until("the main menu", () -> phone.on(MainMenuActivity.class));
        if (shown("dialogCancelButton")) {
            go("tap Cancel");
        }
    }

    private static CallState state(String cid) {
        // Returns null when the dispatcher knows no call with that cid.
        CallSession call = CallDispatcher.getInstance().getCall(cid);
        return call == null ? null : call.getState();
    }

    private static VideoModule.EnumVideoModuleStatus video() {
        return VideoModule.getInstance().getStatus();
    }

    private static File file(String name) {
        // Files are resolved in the app's external files folder, where recordings are written.
        return new File(MyApplication.getInstance().getExternalFilesDir(null), name);
    }

    /** How many pictures the folder holds. */
    private static int pictures() {
        // file("") is the folder itself. Only non-empty .h264 files count, and a null from
        // listFiles, for a missing or unreadable folder, counts as 0.
        File[] all = file("").listFiles((d, name) -> name.endsWith(".h264") && new File(d, name).length() > 0);
        return all == null ? 0 : all.length;
    }

    /**
     * Monitors a station and records through the record button about a second of sound (and, for
     * a station with video, of picture from its first key frame), then ends the call.
     */
    private PlaylistItem record(String kind, String station, boolean video) throws Exception {
        go("tap monitorButton", "tap " + kind, "tap " + station);
        // The cast assumes tapping the station opened the monitoring screen at once.
        MonitoringActivity screen = (MonitoringActivity) phone.top();
        // 人と同じく局の音声(と映像)が来てから録画を押す
        phone.until("the monitoring call", () -> screen.ownedCall != null && screen.ownedCall.getState() == CallState.Simplex
                && VideoModule.getInstance().getAudioController() != null && (!video || VideoModule.getInstance().isFirstFrameProduced()));
        // The count taken before the tap lets the wait below see a new picture file. For a
        // sound-only station, that wait passes at once.
        int before = pictures();
        go("tap recButtonImage");
        phone.until("a recorded picture", () -> !video || pictures() > before);
        // Real-time sleep so the recording holds some content: 1.5 s with video, 1 s for sound
        // only.
        Thread.sleep(video ? 1500 : 1000);
        go("tap finishButtonImage");
        phone.until("the monitor choice", () -> phone.on(SelectMonitorActivity.class));
        go("back");
        atMenu();
        // The first entry of the index is taken as the recording just made.
        return RecordingRepository.getInstance().loadRecList().getFirst();
    }

    /** The recording icon of a shown row, or 0 when none is shown. */
    private int icon(int listId, int row) {
        // row is an index among the views currently laid out, not an adapter position.
        ListView list = phone.top().findViewById(listId);
        ImageView icon = list.getChildAt(row).findViewById(R.id.img_recKind);
        // Robolectric's shadow gives the resource id the drawable was created from, so it can be
        // compared with R.drawable constants.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    private static List<String> serverRecordings() {
        List<String> ids = new ArrayList<>();
        // Ids are returned in FarSide's list order, so a comparison also checks which entries
        // remain.
        for (FarSide.Recording r : FarSide.state().recordings) {
            ids.add(r.id);
        }
        return ids;
    }

    @Test
    public void manualRecordingIsListedAndPlayed() throws Exception {
        phone.register();
        PlaylistItem rec = record("Entrance stations", "Entrance", true);
        assertTrue(file(rec.getVideoFileName()).length() > 0);
        assertTrue(file(rec.getAudioFileName()).length() > 44);
        String list = go("tap videoListButton", "tap Manual");
        // The manual tab must show exactly one row, station, tower and formatted date, right
        // before the tab bar.
        assertTrue(list, list.contains("manualreclist: (list)\n    txt_lst_termNm: Entrance\n    txt_lst_bldNm: Tower A\n"
                + "    txt_lst_date: " + rec.getFormattedDate() + "\n  BottomTabText"));
        // The default date format has four-digit year, month and day separated by slashes, then a
        // 24-hour time.
        assertTrue(rec.getFormattedDate().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(R.drawable.app_history_icon_existrec, icon(R.id.manualreclist, 0));

        String play = go("tap Entrance");
        assertTrue(play, phone.on(RecordingPlaybackActivity.class) && play.contains("title: Tower A Entrance " + rec.getFormattedDate()));
        go("tap playButton");
        // Playing makes VideoModule ACTIVE and hides the play button until the file ends.
        assertEquals(VideoModule.EnumVideoModuleStatus.ACTIVE, video());
        assertFalse(shown("playButton"));
        // At the end of the file, the module becomes NOTACTIVE and the play button returns, so the
        // same file can be played again.
        phone.until("the end of the file", () -> video() == VideoModule.EnumVideoModuleStatus.NOTACTIVE && shown("playButton"));
        go("tap playButton");
        assertEquals(VideoModule.EnumVideoModuleStatus.ACTIVE, video());
        go("tap finishButtonImage");
        // Finish stops playback at once and goes back to the recording list.
        assertEquals(VideoModule.EnumVideoModuleStatus.NOTACTIVE, video());
        assertTrue(phone.on(RecordingListActivity.class));
    }

    @Test
    public void autoRecordingIsListedAndStreamed() throws Exception {
        phone.register();
        // The first auto recording gets a 2 s length, which the streamed playback below must last.
        FarSide.state().recordings.get(0).duration = 2;
        String list = go("tap videoListButton");
        assertTrue(list, list.contains("autoreclist: (list)\n    txt_lst_termNm: Entrance\n    txt_lst_bldNm: Tower A\n    txt_lst_date: 2025/03/01 09:15:00\n"
                + "    txt_lst_termNm: Front Door\n    txt_lst_bldNm: Tower A\n    txt_lst_date: 2025/03/02 18:42:10\n    txt_lst_protect: Protected\n"
                + "    txt_lst_termNm: Garage\n    txt_lst_bldNm: Tower A\n    txt_lst_date: 2025/03/03 12:00:05\n  BottomTabText"));
        assertEquals(R.drawable.app_history_icon_existrec, icon(R.id.autoreclist, 0));
        // Row 2 is a sound-only recording, and its icon differs from the video rows.
        assertEquals(R.drawable.app_history_icon_existrecsoundonly, icon(R.id.autoreclist, 2));

        String play = go("tap Entrance");
        assertTrue(play, play.contains("title: Tower A Entrance 2025/03/01 09:15:00"));
        long start = System.nanoTime();
        go("tap playButton");
        RecordingPlaybackActivity screen = (RecordingPlaybackActivity) phone.top();
        // The playback screen owns a call, and its cid is used to look up what FarSide received.
        String cid = screen.ownedCall.getCid();
        phone.until("the recording's picture", () -> screen.ownedCall.getState() == CallState.Simplex
                && video() == VideoModule.EnumVideoModuleStatus.ACTIVE && VideoModule.getInstance().isFirstFrameProduced());
        // 録画の長さ(2 秒)が過ぎると視聴コールが切断を送って終わる
        phone.until("the end of the recording", () -> screen.ownedCall.getState() == CallState.Ended && shown("playButton"));
        // At least 2 s of real time must pass, matching the length set above.
        assertTrue(System.nanoTime() - start >= 2_000_000_000L);
        phone.until("the media to stop", () -> video() == VideoModule.EnumVideoModuleStatus.NOTACTIVE
                && FarSide.sent(cid).equals(List.of("23003", "30031")));
        assertTrue(phone.on(RecordingPlaybackActivity.class));
    }

    @Test
    public void deleteKeepsProtectedRecording() throws Exception {
        phone.register();
        PlaylistItem entrance = record("Entrance stations", "Entrance", true);
        // Garage is recorded sound only, which gives it the sound-only icon below.
        PlaylistItem garage = record("Door stations", "Garage", false);
        String list = go("tap videoListButton", "tap Manual");
        // The newer recording, Garage, is listed above Entrance.
        assertTrue(list, list.matches("(?s).*Garage.*Entrance.*"));
        assertEquals(R.drawable.app_history_icon_existrecsoundonly, icon(R.id.manualreclist, 0));
        assertEquals(R.drawable.app_history_icon_existrec, icon(R.id.manualreclist, 1));
        String s = go("menu menu_edit", "check Garage", "menu menu_protect");
        assertTrue(s, s.contains("txt_lst_protect: Protected"));
        s = go("check Garage", "check Entrance", "menu menu_delete");
        assertTrue(s, s.contains("Delete the selected recordings?"));
        s = go("tap OK");
        // Deleting a selection that includes a protected recording removes the rest and reports
        // the refusal.
        assertTrue(s, s.contains("Protected recordings cannot be deleted."));
        s = go("tap OK", "menu menu_close");
        assertTrue(s, s.contains("txt_lst_termNm: Garage") && !s.contains("Entrance"));
        // Both files of the deleted Entrance recording are gone, while the protected Garage audio
        // stays on disk.
        assertFalse(file(entrance.getVideoFileName()).exists() || file(entrance.getAudioFileName()).exists());
        assertTrue(file(garage.getAudioFileName()).exists());
        assertEquals(1, RecordingRepository.getInstance().loadRecList().size());
        // Unprotecting clears both the row's marker and the flag in the index.
        s = go("menu menu_edit", "check Garage", "menu menu_unprotect", "menu menu_close");
        assertFalse(s, s.contains("Protected"));
        assertFalse(RecordingRepository.getInstance().loadRecList().getFirst().isProtected());
    }

    @Test
    public void historyTabsShowAllAndUnanswered() throws Exception {
        phone.register();
        // 呼出音が鳴っている(映像が来ている)うちに局が取り消す
        String missed = FarSide.ring(1);
        phone.until("the incoming screen", () -> phone.on(IncomingActivity.class) && state(missed) == CallState.Simplex);
        FarSide.cancel();
        atMenu();
        // Station 11's call is answered and ended, which makes an answered call.
        String cid = FarSide.ring(11);
        phone.until("the incoming screen", () -> phone.on(IncomingActivity.class) && state(cid) == CallState.Simplex);
        go("tap callButton");
        phone.until("talk", () -> phone.on(TalkingActivity.class) && state(cid) == CallState.Duplex);
        go("tap finishButtonImage");
        atMenu();
        String s = go("tap historyButton");
        // The All tab lists both calls with the newest first. Dates are only matched by their
        // character set.
        assertTrue(s, s.matches("(?s).*\\(list\\)\n    txt_lst_termNm: Front Door\n    txt_lst_bldNm: Tower A\n    txt_lst_date: [0-9/: ]+\n"
                + "    txt_lst_termNm: Entrance\n    txt_lst_bldNm: Tower A\n    txt_lst_date: [0-9/: ]+\n  All.*"));
        s = go("tap Unanswered");
        // The Unanswered tab lists only the call that was cancelled.
        assertTrue(s, s.matches("(?s).*\\(list\\)\n    txt_lst_termNm: Entrance\n    txt_lst_bldNm: Tower A\n    txt_lst_date: [0-9/: ]+\n  All.*"));
    }

    @Test(timeout = 120000)
    public void historyShownEmptyTakesTheCallOnReturn() throws Exception {
        phone.register();
        String s = go("tap historyButton");
        // An empty history shows one placeholder row.
        assertTrue(s, s.contains("txt_lst_termNm: No history."));
        // 履歴を開いたまま局が呼び、取り消すと履歴に戻る
        String cid = FarSide.ring(1);
        phone.until("the incoming screen", () -> phone.on(IncomingActivity.class) && state(cid) == CallState.Simplex);
        FarSide.cancel();
        // The history screen must come back and show the new call, even though it was opened while
        // empty.
        phone.until("the history", () -> phone.on(HistoryListActivity.class) && phone.screen().contains("txt_lst_termNm: Entrance"));
        View list = phone.find("Entrance");
        // Walks up from the row's text view to its ListView.
        while (!(list instanceof ListView)) {
            list = (View) list.getParent();
        }
        // The list must accept taps and focus again now that it holds a real entry.
        assertTrue(list.isClickable() && list.isFocusable());
    }

    @Test
    public void protectAndDeleteAllGoToTheServer() throws Exception {
        phone.register();
        String s = go("tap videoListButton", "menu menu_edit");
        // In edit mode the menu offers Delete and Done, and Edit is hidden.
        assertTrue(s, s.contains("menu_delete: Delete\n  menu_close: Done") && !s.contains("menu_edit"));
        s = go("check Garage", "menu menu_protect");
        // Protecting reaches FarSide: entry 2, Garage, now has protect set there.
        assertTrue(FarSide.state().recordings.get(2).protect);
        assertTrue(s, s.contains("txt_lst_termNm: Garage\n    txt_lst_bldNm: Tower A\n    txt_lst_date: 2025/03/03 12:00:05\n    txt_lst_protect: Protected"));
        s = go("menu menu_alldelete");
        assertTrue(s, s.contains("Delete the selected recordings?"));
        s = go("tap OK");
        // サーバーは保護された録画を残して 206 を返す
        assertTrue(s, s.contains("Protected recordings cannot be deleted."));
        // Only the unprotected first entry is removed from FarSide. The list below then shows the
        // two that remain.
        assertEquals(List.of("20250302184210", "20250303120005"), serverRecordings());
        s = go("tap OK");
        assertTrue(s, s.contains("autoreclist: (list)\n    txt_lst_termNm: Front Door\n    txt_lst_bldNm: Tower A\n"
                + "    txt_lst_date: 2025/03/02 18:42:10\n    txt_lst_protect: Protected\n    txt_lst_termNm: Garage\n"));
        assertFalse(s, s.contains("Entrance"));
        // 戻るはまず編集モードを抜ける
        s = go("back");
        assertTrue(s, phone.on(RecordingListActivity.class) && s.contains("menu_edit: Edit") && !s.contains("menu_delete"));
    }

    @Test
    public void playbackErrorsReturnToTheMainMenu() throws Exception {
        phone.register();
        PlaylistItem rec = record("Entrance stations", "Entrance", true);
        // Six bytes overwrite the recorded picture, so playing the file must fail with the error
        // dialog.
        try (FileOutputStream out = new FileOutputStream(file(rec.getVideoFileName()))) {
            out.write(new byte[] {0, 0, 0, 2, 1, 2});
        }
        go("tap videoListButton", "tap Manual", "tap Entrance");
        String s = go("tap playButton");
        assertTrue(s, s.contains("dialogTitle: Playback error"));
        go("tap OK");
        atMenu();

        go("tap videoListButton", "tap Garage");
        // The Garage recording is removed from FarSide after its screen opens. The stream then
        // fails, and the error dialog arrives later, hence the wait.
        FarSide.state().recordings.remove(2);
        go("tap playButton");
        phone.until("the playback error", () -> phone.screen().contains("dialogTitle: Playback error"));
        go("tap OK");
        atMenu();
    }

    @Test
    public void emptyListsSayNothingIsThere() throws Exception {
        phone.register();
        FarSide.state().recordings.clear();
        String s = go("tap videoListButton");
        // Each empty recording tab shows a single placeholder row and offers no Edit menu.
        assertTrue(s, s.contains("autoreclist: (list)\n    txt_lst_termNm: No recordings.\n  BottomTabText"));
        assertFalse(s, s.contains("menu_edit"));
        s = go("tap Manual");
        assertTrue(s, s.contains("manualreclist: (list)\n    txt_lst_termNm: No recordings.\n  BottomTabText"));
        assertFalse(s, s.contains("menu_edit"));
        go("back");
        atMenu();
        s = go("tap historyButton");
        // Both history tabs show the same placeholder.
        assertTrue(s, s.contains("(list)\n    txt_lst_termNm: No history.\n  All"));
        s = go("tap Unanswered");
        assertTrue(s, s.contains("(list)\n    txt_lst_termNm: No history.\n  All"));
    }

    @Test
    public void datesFollowTheChosenFormat() throws Exception {
        phone.register();
        // Choosing the 12-hour format changes the dates in the lists and in the playback title.
        go("tap settingButton", "tap Date format", "tap 12/31/2025 11:59:59 PM", "back");
        atMenu();
        String s = go("tap videoListButton");
        assertTrue(s, s.contains("txt_lst_date: 03/01/2025 09:15:00 AM\n") && s.contains("txt_lst_date: 03/02/2025 06:42:10 PM\n"));
        s = go("tap Front Door");
        assertTrue(s, s.contains("title: Tower A Front Door 03/02/2025 06:42:10 PM"));
    }

    @Test
    public void autoListShownEmptyTakesTheRecordsOnReturn() throws Exception {
        phone.register();
        // A copy is kept so the recordings can be restored after the empty list has been shown.
        List<FarSide.Recording> all = new ArrayList<>(FarSide.state().recordings);
        FarSide.state().recordings.clear();
        String s = go("tap videoListButton");
        assertTrue(s, s.contains("txt_lst_termNm: No recordings."));
        // 一覧に戻ると取り直した録画が並び、選べる
        FarSide.state().recordings.addAll(all);
        // Going to the background and back makes the list fetch the recordings again.
        go("background", "foreground");
        phone.until("the recordings", () -> phone.screen().contains("txt_lst_termNm: Garage"));
        // The list must be enabled again after having shown only the placeholder, so rows can be
        // selected and protected.
        assertTrue(phone.top().findViewById(R.id.autoreclist).isEnabled());
        go("menu menu_edit", "check Garage", "menu menu_protect");
        assertTrue(FarSide.state().recordings.get(2).protect);
    }

    @Test
    public void playbackSentToTheBackgroundStopsTheFile() throws Exception {
        phone.register();
        record("Entrance stations", "Entrance", true);
        go("tap videoListButton", "tap Manual", "tap Entrance", "tap playButton");
        assertEquals(VideoModule.EnumVideoModuleStatus.ACTIVE, video());
        // Sending the app to the background stops file playback straight away.
        go("background");
        assertEquals(VideoModule.EnumVideoModuleStatus.NOTACTIVE, video());
    }

    @Test(timeout = 120000)
    public void talkFromTheMonitorKeepsItsAudioMode() throws Exception {
        phone.register();
        go("tap monitorButton", "tap Entrance stations", "tap Entrance");
        MonitoringActivity monitor = (MonitoringActivity) phone.top();
        phone.until("the monitoring call", () -> monitor.ownedCall != null && monitor.ownedCall.getState() == CallState.Simplex);
        go("tap callButton");
        // The monitor screen is destroyed, but its call carries on into TalkingActivity in Duplex.
        phone.until("talk", () -> phone.on(TalkingActivity.class) && monitor.isDestroyed()
                && monitor.ownedCall.getState() == CallState.Duplex);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The audio mode stays in communication while talking and goes back to normal after the
        // call ends.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        go("tap finishButtonImage");
        atMenu();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** A list row that an empty, error or checked row used before shows its own fields. */
    @Test
    public void recycledRowsShowTheirOwnFields() {
        // A ListView serves as the parent for getView, without any activity.
        ViewGroup parent = new ListView(RuntimeEnvironment.getApplication());
        HistoryItem empty = new HistoryItem(new PlaylistItem("No recordings."), HistoryItem.HistoryItemType.EMPTY);
        HistoryItem rec = new HistoryItem(new PlaylistItem("Tower A", "Entrance", "20250301091500", "1", 10, false, true, true),
                true, true, HistoryItem.HistoryItemType.REC_ALL);
        HistoryItem call = new HistoryItem(new PlaylistItem("Tower A&&&Front Door", "c1"), HistoryItem.HistoryItemType.HIST_INCOMING);
        HistoryListAdapter adapter = new HistoryListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(empty, rec, call)));
        // A null convertView makes the adapter build a new row. The same row is then reused for
        // positions 1 and 2.
        View row = adapter.getView(0, null, parent);
        // The empty row hides the tower field, and the next item must make it visible again.
        assertEquals(View.GONE, row.findViewById(R.id.txt_lst_bldNm).getVisibility());
        row = adapter.getView(1, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_lst_bldNm).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_lst_date).getVisibility());
        // The name field's width must be WRAP_CONTENT again after the empty row.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.findViewById(R.id.txt_lst_termNm).getLayoutParams().width);
        assertTrue(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
        row = adapter.getView(2, row, parent);
        // A history row reusing a checked recording row must come out unchecked.
        assertFalse(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
    }
}
