/*
 * Stand-in for the phone that starts the app: runs MyApplication and the launcher activity under
 * Robolectric and reads user and far-side commands from the script file named by -Dscript=FILE,
 * printing the screen after each. Its name keeps it out of `mvn test`'s normal test run.
 */
package jp.co.ixtevan.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("name the script: -Dscript=FILE");
        }
        PrintStream out = System.out;
        Phone phone = new Phone(out).start();
        out.print(phone.screen());
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            out.println("> " + line.trim());
            try {
                out.print(phone.run(line));
            } catch (IllegalArgumentException | IllegalStateException e) {
                // 台本の誤り（見えないボタンなど）は知らせて続ける
                out.println("  ! " + e.getMessage());
            }
        }
    }
}
