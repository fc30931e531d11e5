/*
 * Robolectric tests of the first-run path on a simulated phone: how the splash screen routes by
 * stored flags, the language and licence screens, registration by QR code with the server's
 * refusals and busy retries, and the encrypted storage of account values. run plays scripted steps
 * and returns the last screen dump; toQrReader, connect and startedScreen chain steps that several
 * tests share. FarSide.state() sets what the stub server answers, for example busyAnswers counting
 * down one per registration request.
 */
package jp.co.ixtevan.ixgsystem;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import app.prefs.AppPrefs;
import jp.co.ixtevan.host.Phone;
import jp.co.ixtevan.stubs.FarSide;
import jp.co.ixtevan.util.CryptoHelper;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    private final AppPrefs prefs = AppPrefs.getInstance();

    private String run(String... steps) throws Exception {
        // With no steps given, it returns the current screen unchanged.
        String screen = phone.screen();
        for (String step : steps) {
            screen = phone.run(step);
        }
        return screen;
    }

    /** From the launcher through language and licence to the camera of the QR reader. */
    private void toQrReader() throws Exception {
        phone.start();
        // The steps pick English, confirm it, agree to the licence, start registration and answer
        // the permission prompt; the QR reader must then be on top.
        run("wait 700", "tap English", "tap OK", "tap agreebutton", "tap registrationButton", "allow");
        assertEquals(QRCodeReaderActivity.class, phone.top().getClass());
    }

    /** Opens the slot's screen from the room's device list and asks to connect it. */
    private String connect(String slot) throws Exception {
        run("tap " + slot, "tap registrationButton");
        // Returns the screen after OK, so callers can assert the dialog title that the connection
        // attempt produced.
        return run("tap OK");
    }

    private Class<?> startedScreen() throws Exception {
        phone.start();
        // The 700 ms wait gives the splash screen time to forward to the next screen before the
        // top activity is read.
        run("wait 700");
        return phone.top().getClass();
    }

    @Test
    public void newInstallReachesMainMenuRegistered() throws Exception {
        phone.register();
        assertEquals(MainMenuActivity.class, phone.top().getClass());
        assertTrue(prefs.isRegistered());
        assertTrue(FarSide.state().slots.get(0).registered);
        // 登録内容(暗号化キーを含む)を読み戻してライブラリを初期化している
        assertThat(FarSide.library(), hasItems("client:CL0001", "src:ixg/Room/P1001/305",
                "src:ixg/Client/CL0001", "src:ixg/ClientGroup/P1001/305", "dst:ixg/GwGroup/P1001"));

        // 2回目の起動はスプラッシュからメインメニューへ直接進む
        phone.start();
        // Right after start, the splash screen is still on top.
        assertEquals(SplashActivity.class, phone.top().getClass());
        assertEquals(MainMenuActivity.class, startedScreen());
        assertTrue(phone.top().getIntent().getBooleanExtra("CheckNotification", false));
    }

    @Test
    public void splashRoutesByAgreementLanguageAndRegistration() throws Exception {
        // Each restart reads the flags again: agreement or initial_language alone stays on
        // language selection, and both together reach registration; regist, then client_id, each
        // alone is not enough; with regist and client_id set but agreement cleared, the phone
        // returns to language selection; adding agreement and prop_id reaches the main menu.
        assertEquals(LanguageSettingActivity.class, startedScreen());
        prefs.setValue2("agreement", true);
        assertEquals(LanguageSettingActivity.class, startedScreen());
        prefs.setValue2("agreement", false);
        prefs.setValue2("initial_language", true);
        assertEquals(LanguageSettingActivity.class, startedScreen());
        prefs.setValue2("agreement", true);
        assertEquals(StartRegistrationActivity.class, startedScreen());
        // 登録フラグだけ、またはクライアントIDだけでは登録済みにならない
        prefs.setValue2("regist", true);
        assertEquals(StartRegistrationActivity.class, startedScreen());
        prefs.setValue2("regist", false);
        prefs.setValue2("client_id", "CL0002");
        assertEquals(StartRegistrationActivity.class, startedScreen());
        prefs.setValue2("regist", true);
        prefs.setValue2("agreement", false);
        assertEquals(LanguageSettingActivity.class, startedScreen());
        prefs.setValue2("agreement", true);
        prefs.setValue2("prop_id", FarSide.state().propId);
        assertEquals(MainMenuActivity.class, startedScreen());
    }

    @Test
    public void encryptedKeysAreStoredEncryptedAndReadBackAfterRestart() throws Exception {
        SharedPreferences raw = MyApplication.getInstance().getSharedPreferences("Ixgsystem", Context.MODE_PRIVATE);
        String[] keys = {"client_id", "secret_key", "server_url", "client_certificate", "room_code", "reg_code"};
        for (String key : keys) {
            prefs.setValue2(key, "value of " + key);
            // The raw SharedPreferences entry must not contain the plain text, which shows the
            // value was encrypted before storage.
            assertThat(raw.getString(key, ""), not(containsString("value of")));
        }
        prefs.setValue2("agreement", true);
        prefs.setValue2("regist", true);
        // 再起動: 鍵はメモリから消え、保存された鍵から読み直す
        Field key = CryptoHelper.class.getDeclaredField("secretKey");
        key.setAccessible(true);
        // Clearing the static key through reflection makes CryptoHelper read the stored key again,
        // as after a process restart.
        key.set(null, null);
        for (String k : keys) {
            assertEquals("value of " + k, prefs.getValue(k, ""));
        }
        assertTrue(prefs.isRegistered());
        // 暗号化されずに保存された値は読めず、未登録扱いになる
        raw.edit().putString("client_id", "CL0001").commit();
        assertEquals("", prefs.getValue("client_id", ""));
        assertFalse(prefs.isRegistered());
    }

    @Test
    public void unknownCodeOrEmptyRoomGoesBackToRegistration() throws Exception {
        toQrReader();
        String screen = run("scan UNKNOWN-ROOM-0001");
        assertThat(screen, containsString("dialogTitle: Code mismatch"));
        run("tap OK");
        assertEquals(StartRegistrationActivity.class, phone.top().getClass());
        // The failed scan leaves no room code stored.
        assertEquals("", prefs.getValue("room_code", ""));

        // With an empty slot list, the valid room code leads to the "No devices" dialog.
        FarSide.state().slots.clear();
        run("tap registrationButton");
        screen = run("scan " + FarSide.state().roomCode);
        assertThat(screen, containsString("dialogTitle: No devices"));
        run("tap OK");
        assertEquals(StartRegistrationActivity.class, phone.top().getClass());
        assertFalse(prefs.isRegistered());
    }

    /** Settles in small steps until the server has had one more registration request; its time. */
    private long nextRequest(FarSide.State state, long maxMs) {
        // Each registration request lowers busyAnswers by one. The loop settles in 100 ms steps
        // until that happens or maxMs has passed, and the assert requires exactly one decrement;
        // for example, a count of 4 must become 3.
        int before = state.busyAnswers;
        for (long t = 0; t < maxMs && state.busyAnswers == before; t += 100) {
            phone.settle(100);
        }
        assertEquals("a request within " + maxMs + " ms", before - 1, state.busyAnswers);
        return SystemClock.uptimeMillis();
    }

    @Test
    public void busyServerIsAskedEvery3sAtMost3Times() throws Exception {
        toQrReader();
        FarSide.State state = FarSide.state();
        run("scan " + state.roomCode, "tap Phone 1", "tap registrationButton");
        // With 5 busy answers, OK sends the first request at once (5 to 4). The second and third
        // requests must follow 3000 to 4499 ms apart (4 to 3, then 3 to 2), and the 4 s wait with
        // the count still at 2 shows that no fourth request is sent.
        state.busyAnswers = 5;
        long first = SystemClock.uptimeMillis();
        phone.run("tap OK");
        assertEquals(4, state.busyAnswers);
        long second = nextRequest(state, 6000);
        long third = nextRequest(state, 6000);
        assertTrue("retry after " + (second - first), second - first >= 3000 && second - first < 4500);
        assertTrue("retry after " + (third - second), third - second >= 3000 && third - second < 4500);
        // 3回目の423の応答はサーバーのスレッドから実時間で届く
        phone.until("the connection failure", () -> phone.screen().contains("dialogTitle: Connection failed"));
        run("wait 4000");
        assertEquals(2, state.busyAnswers);
        run("tap OK");
        assertEquals(DeviceManagementActivity.class, phone.top().getClass());

        // 新しい接続操作は回数を数え直す: 2回の423の後、3回目で登録される
        state.busyAnswers = 2;
        connect("Phone 1");
        phone.until("the registration", () -> state.busyAnswers == 0 && phone.on(AplStatusDisplayActivity.class));
        assertTrue(prefs.isRegistered());
    }

    @Test
    public void refusedRegistrationsShowTheirDialogs() throws Exception {
        toQrReader();
        FarSide.State state = FarSide.state();
        run("scan " + state.roomCode);
        // 接続済みの枠: 接続ボタンは無く、切断ボタンだけ
        String screen = run("tap Phone 2");
        assertThat(screen, containsString("deviceConnectState: Connected"));
        // The leading newline and indentation keep this from matching inside
        // "unregistrationButton".
        assertThat(screen, not(containsString("\n  registrationButton:")));
        assertThat(screen, containsString("unregistrationButton"));
        run("back");
        assertEquals(DeviceManagementActivity.class, phone.top().getClass());

        // 402/405 はサービス全体の状態(部屋の一覧にも返る)、429 は登録だけの応答
        String[][] refusals = {{"402", "Free trial ended"}, {"405", "Service stopped"}, {"429", "Limit reached"}};
        for (String[] r : refusals) {
            int code = Integer.parseInt(r[0]);
            // For 402 and 405 the service status itself carries the code and registration returns
            // 0; for 429 the status is 200 and only the registration result is 429.
            state.status = code == 429 ? 200 : code;
            state.registerResult = code == 429 ? code : 0;
            assertThat(r[0], connect("Phone 1"), containsString("dialogTitle: " + r[1]));
            run("tap OK");
            assertEquals(r[0], DeviceManagementActivity.class, phone.top().getClass());
        }
        assertFalse(prefs.isRegistered());

        // 一覧の後に別の電話が同じ枠を接続した: 登録失敗から登録のはじめへ
        state.registerResult = 0;
        run("tap Phone 1", "tap registrationButton");
        // The slot is marked as taken after the list was shown and before OK, so the connect
        // request meets a slot already registered.
        state.slots.get(0).registered = true;
        assertThat(run("tap OK"), containsString("dialogTitle: Registration failed"));
        run("tap OK");
        assertEquals(StartRegistrationActivity.class, phone.top().getClass());
        assertEquals("", prefs.getValue("room_code", ""));
        assertFalse(prefs.isRegistered());
    }

    /** The app's face on menu titles: text is measured with the face it is drawn with. */
    @Test
    public void typefaceSpanMeasuresWithTheFaceItDraws() {
        Typeface face = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        TextPaint paint = new TextPaint();
        new CustomTypefaceSpan("", face).updateMeasureState(paint);
        // updateMeasureState must put the span's own Typeface object on the paint.
        assertSame(face, paint.getTypeface());
    }

    @Test
    public void pickedLanguageCarriesOnAndRefusalsStay() throws Exception {
        phone.start();
        run("wait 700");
        // 取り消しは元の言語に戻す
        run("tap Français", "tap Cancel");
        // Cancel keeps the language at "en" and stays on the language screen.
        assertEquals("en", prefs.getValue("language", ""));
        assertEquals(LanguageSettingActivity.class, phone.top().getClass());
        assertThat(run("back"), containsString("dialogTitle: Quit"));
        run("tap OK");

        String screen = run("tap Deutsch", "tap OK");
        assertEquals(LicenseAgreementActivity.class, phone.top().getClass());
        assertEquals("de", prefs.getValue("language", ""));
        assertThat(screen, containsString("agreebutton: Zustimmen"));
        assertThat(screen, containsString("Lizenzvereinbarung"));
        // 同意しない: 終了ダイアログを出し、この画面に留まる
        screen = run("tap disagree");
        assertThat(screen, containsString("dialogTitle: Beenden"));
        run("tap OK");
        assertEquals(LicenseAgreementActivity.class, phone.top().getClass());
        // The default passed is true, so false here proves a stored false.
        assertEquals(false, prefs.getValue("agreement", true));
        assertThat(run("back"), containsString("dialogTitle: Beenden"));
        run("tap OK");
        assertEquals(LicenseAgreementActivity.class, phone.top().getClass());

        screen = run("tap agreebutton");
        assertEquals(StartRegistrationActivity.class, phone.top().getClass());
        assertThat(screen, containsString("Registrierung"));
        // 戻るキー: 登録中止ダイアログを出し、この画面に留まる
        screen = run("back");
        assertThat(screen, containsString("dialogTitle: Registrierung abgebrochen"));
        run("tap OK");
        assertEquals(StartRegistrationActivity.class, phone.top().getClass());
        // OK on this dialog must not finish the activity.
        assertFalse(phone.top().isFinishing());
    }
}
