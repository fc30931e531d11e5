package jp.co.ixtevan.ixgsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

import app.prefs.AppPrefs;
import jp.co.ixtevan.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));

    @Test
    public void newInstallReachesMainMenuRegistered() throws Exception {
        phone.register();
        assertEquals(MainMenuActivity.class, phone.top().getClass());
        assertTrue(AppPrefs.getInstance().isRegistered());
    }
}
