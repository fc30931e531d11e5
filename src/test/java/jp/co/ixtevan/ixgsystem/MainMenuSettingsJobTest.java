/*
 * Walks the main menu, the settings screen and the screens they open, checking what the screen
 * shows, what is stored in AppPrefs and what reached the far side through FarSide.state(). The
 * helpers wrap Phone: run issues a command and waits for text on the screen, until polls a value
 * against an expected one, noDialog waits for the "[dialog]" marker to go, and resume sends the
 * app to the background and back so the main menu asks for the status again. opened() lists the
 * intents the app sent outside, as "action data". The first tests follow whole tasks from the
 * menu; the later ones pin single rules: status codes, the name filter, the consent page, the
 * first entry, unregistering in the background and the spinner.
 */
package jp.co.ixtevan.ixgsystem;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.prefs.AppPrefs;
import jp.co.ixtevan.host.Phone;
import jp.co.ixtevan.stubs.FarSide;

/** Main menu, settings and the screens they open (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuSettingsJobTest {
    /**
     * A new Phone per test instance; its log goes to a null output stream.
     */
    private final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Runs a command, then lets the app run until the screen shows text: the far side answers on
     * its own threads, in real time.
     */
    private String run(String command, String text) throws Exception {
        phone.run(command);
        // phone.run returns before the far side has answered, so the wait on the text is what
        // makes the returned screen current.
        phone.until("text " + text, () -> phone.screen().contains(text));
        return phone.screen();
    }

    /** Lets the app run until the value is as expected, for at most 10 s of real time. */
    private void until(Object expected, Supplier<Object> value) {
        // expected.equals is called on the expected value, so it must not be null; a boxed 2 only
        // matches an Integer 2.
        phone.until("value " + expected, () -> expected.equals(value.get()));
    }

    /** Lets the app run until no dialog is up: a spinner waits for the far side's answer. */
    private void noDialog() throws Exception {
        // Passes once the screen dump no longer contains the "[dialog]" marker, which also covers
        // a spinner still waiting.
        until(false, () -> phone.screen().contains("[dialog]"));
    }

    /** The app leaves the screen and comes back to it; the main menu then asks for the status. */
    private String resume(String text) throws Exception {
        phone.run("background");
        return run("foreground", text);
    }

    private static Object pref(String key) {
        // Reads with a null default, so null means the key was never stored.
        return AppPrefs.getInstance().getValue(key, null);
    }

    /** The summary under a settings entry. */
    private String summary(String title) {
        // The summary is looked up inside the title's direct parent, which must be the row that
        // also holds android.R.id.summary.
        View row = (View) phone.find(title).getParent();
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private List<String> opened() {
        List<String> urls = new ArrayList<>();
        // phone.external holds the intents that left the app, in the order they were sent.
        for (Intent i : phone.external) {
            urls.add(i.getAction() + " " + i.getDataString());
        }
        return urls;
    }

    /** Main menu → Settings, once the settings screen has the server's status. */
    private void settings() throws Exception {
        phone.run("tap settingButton");
        // The stored status shows the server's answer has arrived; the spinner may still be up,
        // hence noDialog after it.
        until(true, () -> pref("aplstatus") != null);
        noDialog();
    }

    // ---- the jobs, from the start ---------------------------------------------------------

    @Test
    public void mainMenuChecksStatusOnResumeAndGuardsItsButtons() throws Exception {
        phone.register();
        // 設定画面の二つ目の応答は戻ったメニューの確認に届くことがある：どの応答も「未同意」にしておく
        FarSide.state().consent = 0;
        // 500 ms 以内の二つ目の押下は無視
        phone.find("settingButton").performClick();
        phone.find("videoListButton").performClick();
        phone.run("wait 100");
        assertEquals(SettingActivity.class, phone.top().getClass());
        noDialog();

        // 戻るとメニューは作り直され、利用状況を確認する
        run("back", "dialogTitle: Data use consent");
        String s = phone.run("tap OK");
        assertThat(s, containsString("dialogTitle: Display over other apps"));
        // With the check box ticked, OK opens the system overlay settings and stores false under
        // START_ACTIVITY_IN_BACK_GROUND_CHECK.
        phone.run("check dialog_check");
        phone.run("tap OK");
        assertThat(opened().get(0), containsString(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertEquals(false, pref("START_ACTIVITY_IN_BACK_GROUND_CHECK"));
        // With consent now 1, returning to the menu must show no dialog.
        FarSide.state().consent = 1;
        resume("== MainMenuActivity");
        noDialog();

        // 権限の確認が先：ストレージ、マイク
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertThat(phone.run("tap historyButton"), containsString("[permission request] " + Manifest.permission.WRITE_EXTERNAL_STORAGE));
        phone.run("allow");
        assertEquals(HistoryListActivity.class, phone.top().getClass());
        phone.run("back");
        noDialog();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone denied, the monitor button shows a dialog instead, and OK leaves the
        // menu in place.
        assertThat(phone.run("tap monitorButton"), containsString("dialogTitle: Microphone"));
        phone.run("tap OK");
        assertEquals(MainMenuActivity.class, phone.top().getClass());

        phone.run("menu faq");
        assertEquals(InstructionManualActivity.class, phone.top().getClass());
        phone.run("tap buttonManual");
        phone.run("tap buttonHomePage");
        phone.run("tap buttonFAQ");
        // Entry 0 is the overlay settings intent from above, so entries 1 to 3 are the three links
        // in the order they were tapped.
        assertEquals(List.of("android.intent.action.VIEW https://support.example/manual",
                "android.intent.action.VIEW https://www.support.example/",
                "android.intent.action.VIEW https://support.example/faq"), opened().subList(1, 4));
        phone.run("back");
        noDialog();
        run("back", "dialogMessage: Quit the app?");
        // 戻るキーではダイアログは閉じない
        assertThat(phone.run("back"), containsString("dialogMessage: Quit the app?"));
    }

    @Test
    public void settingChangesShowTheirValueAndLanguageComesBack() throws Exception {
        phone.register();
        settings();
        assertEquals("On", summary("Door unlock"));
        phone.run("tap Door unlock");
        phone.run("tap Off");
        assertEquals("Off", summary("Door unlock"));
        assertEquals(false, pref("unlock"));
        // The chosen slider value is stored as the int 2 and shown as its summary.
        phone.run("tap Unlock slider");
        phone.run("tap 2");
        assertEquals("2", summary("Unlock slider"));
        assertEquals(2, pref("slider"));
        phone.run("tap Date format");
        // Picking this date format entry stores the index 2.
        phone.run("tap 31/12/2025 23:59:59");
        assertEquals("31/12/2025 23:59:59", summary("Date format"));
        assertEquals(2, pref("dateformat"));
        // Android 8 以降は着信音の項目なし
        assertThrows(IllegalArgumentException.class, () -> phone.find("Ringtone"));

        assertEquals("English", summary("Language"));
        phone.run("tap Language");
        phone.run("tap Deutsch");
        // Confirming the language recreates the settings screen in German: the title, the entry
        // labels and summaries already set, such as Off becoming Aus.
        String s = phone.run("tap OK");
        assertEquals(SettingActivity.class, phone.top().getClass());
        assertThat(s, containsString("actionbar_title: Einstellungen"));
        assertEquals("Deutsch", summary("Sprache"));
        assertEquals("Aus", summary("Türöffnung"));
        noDialog();
        // Back on the recreated menu a dialog with a cancel button appears, and the action bar is
        // in German as well.
        s = run("back", "dialogCancelButton");
        assertEquals(MainMenuActivity.class, phone.top().getClass());
        assertThat(s, containsString("actionbar_title: Menü"));
        // 一覧は選んだ書式で日時を出す
        phone.run("tap dialogCancelButton");
        // The video list then shows its times in the day-month-year format chosen above.
        run("tap videoListButton", "01/03/2025 09:15:00");
    }

    @Test
    public void autoRecordingGoesToTheServerOnlyWithConsent() throws Exception {
        phone.register();
        settings();
        assertEquals("Agreed", summary("Data use consent"));
        assertEquals("Off", summary("Auto recording"));
        phone.run("tap Auto recording");
        phone.run("tap On");
        phone.run("tap OK");
        // OK sends the new value to the server and stores it at once; the summary updates later,
        // so it is waited for.
        assertEquals(1, FarSide.state().autoRec);
        assertEquals(true, pref("record"));
        until("On", () -> summary("Auto recording"));
        noDialog();
        // Cancel は元に戻す
        phone.run("tap Auto recording");
        phone.run("tap Off");
        // Cancel leaves both the stored value and the summary at On.
        phone.run("tap Cancel");
        assertEquals(true, pref("record"));
        assertEquals("On", summary("Auto recording"));

        // 同意ページで同意しない → 自動録画の変更は GDPR 警告
        phone.run("tap Data use consent");
        // Disagreeing on the consent page returns to settings, and the summary changes to Not
        // agreed once the answer is in.
        phone.run("consent disagree");
        assertEquals(SettingActivity.class, phone.top().getClass());
        until("Not agreed", () -> summary("Data use consent"));
        noDialog();
        phone.run("tap Auto recording");
        phone.run("tap Off");
        // Without consent, a change to auto recording shows the Consent needed dialog; the stored
        // value and the server both stay at 1.
        run("tap OK", "dialogTitle: Consent needed");
        assertEquals(true, pref("record"));
        assertEquals(1, FarSide.state().autoRec);
        phone.run("tap OK");
        assertEquals("On", summary("Auto recording"));
    }

    @Test
    public void registrationInfoComesFromTheServerAndLicencesShow() throws Exception {
        phone.register();
        // The room name is set on the far side before the screen opens, so the displayed and
        // stored name must come from the server.
        FarSide.state().roomName = "Room 305B";
        settings();
        String s = run("tap Registration info", "termNo: 51");
        for (String shown : new String[] {"termNo: 51", "termName: Phone 1", "bldNo: 1", "bldName: Tower A",
                "roomNo: 305", "roomName: Room 305B", "version: Ver."}) {
            assertThat(s, containsString(shown));
        }
        assertEquals("Room 305B", pref("room_name"));
        // 回して作り直された画面ももう一度問い合わせて表示する
        assertThat(run("rotate", "termNo: 51"), containsString("roomName: Room 305B"));
        noDialog();
        phone.run("back");
        noDialog();

        // エラーは設定画面に戻る
        FarSide.state().regiInfoResult = 500;
        run("tap Registration info", "(Error: 1301-71004(500))");
        phone.run("tap OK");
        assertEquals(SettingActivity.class, phone.top().getClass());
        noDialog();

        assertThat(phone.run("tap License agreement"), containsString("textView: LICENSE AGREEMENT"));
        phone.run("back");
        assertThat(phone.run("tap Software licenses"), containsString("textView: SOFTWARE LICENSES"));
    }

    @Test
    public void renameFiltersTheNameAndUpdatesThisPhonesName() throws Exception {
        phone.register();
        settings();
        run("tap Device management", "deviceName: Phone 1");
        phone.run("tap Phone 1");
        phone.run("type deviceName");
        // An empty name is not sent: tapping the change button opens no dialog.
        assertThat(phone.run("tap changeButton"), not(containsString("[dialog]")));
        // Typing goes through the name filter, which drops #, *, < and >.
        phone.run("type deviceName Kit#chen*<1>");
        assertEquals("Kitchen1", ((EditText) phone.find("deviceName")).getText().toString());
        phone.run("tap changeButton");
        run("tap OK", "changedText: The name was changed.");
        // Slot 0 is this phone, so its new name is also stored locally as term_name.
        assertEquals("Kitchen1", FarSide.state().slots.get(0).name);
        assertEquals("Kitchen1", pref("term_name"));

        // 他の電話機の名前は保存しない
        run("back", "deviceName: Kitchen1");
        noDialog();
        phone.run("tap Phone 2");
        phone.run("type deviceName Hall");
        phone.run("tap changeButton");
        phone.run("tap OK");
        assertEquals("Hall", FarSide.state().slots.get(1).name);
        // Renaming slot 1 changes only the server; the stored name stays Kitchen1.
        assertEquals("Kitchen1", pref("term_name"));
    }

    @Test
    public void disconnectClearsThisPhonesRegistration() throws Exception {
        phone.register();
        settings();
        run("tap Device management", "deviceName: Phone 2");
        // 他の電話機：登録フラグはそのまま、名前削除を取り消す
        phone.run("tap Phone 2");
        phone.run("tap unregistrationButton");
        // For another phone the server's registered flag clears while the local regist flag stays
        // true; the Delete name dialog follows.
        run("tap OK", "dialogTitle: Delete name");
        assertFalse(FarSide.state().slots.get(1).registered);
        assertEquals(true, pref("regist"));
        // Cancelling the name deletion keeps the slot's name on the server.
        run("tap Cancel", "== DeviceManagementActivity");
        noDialog();
        assertEquals("Phone 2", FarSide.state().slots.get(1).name);

        phone.run("tap Phone 1");
        // For this phone the confirmation asks to disconnect this device.
        assertThat(phone.run("tap unregistrationButton"), containsString("dialogMessage: Disconnect this device?"));
        run("tap OK", "dialogTitle: Delete name");
        assertFalse(FarSide.state().slots.get(0).registered);
        assertEquals(false, pref("regist"));
        // OK on Delete name renames the slot to its terminal number, 51, and the screen stays on
        // device management.
        run("tap OK", "deviceName: 51");
        assertEquals(DeviceManagementActivity.class, phone.top().getClass());
        assertEquals("51", FarSide.state().slots.get(0).name);
    }

    // ---- the rules they rest on ---------------------------------------------------------------

    @Test
    public void statusResultCodesLeadToTheirDialogs() throws Exception {
        phone.register();
        // Status 500 shows an error with its code; its FAQ button opens the FAQ page, and OK
        // closes every dialog.
        FarSide.state().status = 500;
        resume("(Error: 0401-71005(500))");
        phone.run("tap dialogFAQButton");
        assertEquals("android.intent.action.VIEW https://support.example/faq", opened().get(0));
        assertThat(phone.run("tap OK"), not(containsString("[dialog]")));

        FarSide.state().status = 405;
        // Status 405 offers no OK button, only Disconnect, which leads to device management.
        String s = resume("dialogTitle: Service stopped");
        assertThat(s, not(containsString("dialogOKButton")));
        phone.run("tap dialogDisconnectButton");
        assertEquals(DeviceManagementActivity.class, phone.top().getClass());
        noDialog();
        FarSide.state().status = 402;
        // Status 402 shows its dialog when the menu comes back on the back key.
        run("back", "dialogTitle: Free trial ended");

        // 410 はどのダイアログより優先、アカウントを消して登録へ
        FarSide.state().status = 410;
        // Status 410 wins over any other dialog; OK clears the registration and opens the
        // registration start screen.
        s = resume("dialogTitle: Not registered");
        assertThat(s, not(containsString("Free trial ended")));
        phone.run("tap OK");
        assertEquals(StartRegistrationActivity.class, phone.top().getClass());
        assertFalse(AppPrefs.getInstance().isRegistered());
    }

    @Test
    public void nameFilterDropsForbiddenCharactersAndKeepsTo24Bytes() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        // The filters under test are the default ones the app puts on name fields.
        name.setFilters(SafeTextFilter.createDefaultFilters());
        // The expected values fit a limit of 24 bytes counting one byte per ASCII letter and two
        // per Japanese character: 12 Japanese characters make 24 bytes, while "a" plus 11
        // characters make 23, since one more would make 25. A leading & empties the input, but &
        // inside a name is kept.
        String[][] cases = {
                {"A#b*c,d[e]f`g{h|i}j~k<l=m>n'o\\p¥q\nr", "Abcdefghijklmnopqr"},
                {"&Tom", ""},
                {"Tom&Ann", "Tom&Ann"},
                {"abcdefghijklmnopqrstuvwxyz", "abcdefghijklmnopqrstuvwx"},
                {"玄関子機のなまえがとても長い", "玄関子機のなまえがとても"},
                {"a玄関子機のなまえがとても長い", "a玄関子機のなまえがとて"},
        };
        for (String[] c : cases) {
            name.setText("");
            name.append(c[0]);
            // The input is passed as the failure message.
            assertEquals(c[0], c[1], name.getText().toString());
        }
        // 1 文字ずつの入力でも同じ上限
        name.setText("");
        // Typing one letter at a time hits the same limit and keeps the first 24 letters.
        for (char ch : "abcdefghijklmnopqrstuvwxyz".toCharArray()) {
            name.append(String.valueOf(ch));
        }
        assertEquals(24, name.length());
        assertTrue(name.getText().toString().startsWith("abc"));

        // 装飾された入力の一部 (2..4) だけが、その装飾と一緒に入る
        SpannableString styled = new SpannableString("x#ab");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 2, 4, 0);
        // Calls the first filter directly for the range 2..4 of "x#ab" into an empty text; the
        // result keeps "ab" with the bold span moved to end at 2.
        Spanned kept = (Spanned) name.getFilters()[0].filter(styled, 2, 4, new SpannableString(""), 0, 0);
        assertEquals("ab", kept.toString());
        assertEquals(2, kept.getSpanEnd(kept.getSpans(0, 2, StyleSpan.class)[0]));
    }

    /** The user's answer is sent while an image of the page is missing: the answer still counts. */
    @Test
    public void consentIsForwardedWhenOnlyASubResourceFails() throws Exception {
        phone.register();
        settings();
        phone.run("tap Data use consent");
        until(AplStatusDisplayActivity.class, () -> phone.top().getClass());
        WebView web = phone.top().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // FarSide.consent returns the URL that carries the user's answer.
        String url = FarSide.consent(true);
        client.shouldInterceptRequest(web, request(url, true));
        // A 404 for the favicon is not a main-frame error, so the answer sent with the main
        // request still counts.
        client.onReceivedHttpError(web, request(url.replace("setConsentInfo", "favicon.ico"), false),
                new WebResourceResponse("image/x-icon", "utf-8", 404, "Not Found", null, null));
        client.onPageFinished(web, url);
        // After the page finishes, the app returns to settings with no dialog up.
        until(SettingActivity.class, () -> phone.top().getClass());
        noDialog();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal GET request with no redirect, no gesture and no headers, enough for the
        // WebViewClient callbacks.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The first entry after registration, with the microphone already allowed, checks the status. */
    @Test
    public void firstEntryWithTheMicrophoneAllowedChecksStatus() throws Exception {
        // Microphone and Bluetooth are granted before the app starts, so the first entry does not
        // ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH);
        phone.start();
        for (String step : new String[] {"wait 1000", "tap English", "tap OK", "tap agreebutton",
                "tap registrationButton", "allow", "scan " + FarSide.state().roomCode, "tap Phone 1",
                "tap registrationButton", "tap OK"}) {
            if (step.equals("allow")) {
                // The permission request comes asynchronously, so each "allow" waits until the top
                // activity has requested one.
                phone.until("permission request", () -> shadowOf(phone.top()).getLastRequestedPermission() != null);
            }
            phone.run(step);
        }
        until(AplStatusDisplayActivity.class, () -> phone.top().getClass());
        phone.run("consent agree");
        // Agreeing and confirming leads to the storage permission request, then the overlay
        // dialog, which is cancelled.
        assertThat(phone.run("tap OK"), containsString("[permission request] " + Manifest.permission.WRITE_EXTERNAL_STORAGE));
        run("allow", "dialogTitle: Display over other apps");
        phone.run("tap Cancel");
        noDialog();
        // A status of 500 on the next return shows the error, so the first entry has left the
        // status check active.
        FarSide.state().status = 500;
        resume("(Error: 0401-71005(500))");
    }

    /** The server drops this phone while the app is in the background: shown when it returns. */
    @Test
    public void unregisterInTheBackgroundIsShownOnReturn() throws Exception {
        phone.register();
        // The app is on the manual screen when it goes to the background, not on the main menu.
        phone.run("menu faq");
        phone.run("background");
        phone.run("unregister");
        // The unregistration arrives while the app is in the background; the dialog must still
        // show once it comes back.
        phone.run("wait 500");
        run("foreground", "dialogTitle: Not registered");
        phone.run("tap OK");
        until(StartRegistrationActivity.class, () -> phone.top().getClass());
        assertFalse(AppPrefs.getInstance().isRegistered());
    }

    /** A spinner started again right after it was dismissed is shown. */
    @Test
    public void spinnerStartedRightAfterItsDismissalShows() throws Exception {
        phone.start();
        phone.run("wait 1000");
        FragmentManager fm = ((FragmentActivity) phone.top()).getSupportFragmentManager();
        SpinnerDialogFragment spinner = new SpinnerDialogFragment();
        spinner.showSpinner(fm);
        phone.run("wait 100");
        // The spinner is dismissed and at once shown again; after 100 ms it must still be added to
        // the fragment manager.
        spinner.dismissSpinner(fm);
        spinner.showSpinner(fm);
        phone.run("wait 100");
        assertTrue(spinner.isAdded());
    }
}
