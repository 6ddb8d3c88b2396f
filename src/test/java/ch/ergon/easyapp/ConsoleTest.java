/*
 * Checks that the WebView's chrome client writes page console messages to the Android log under
 * the tag "Console:".
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.ConsoleMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    @Test
    public void consoleMessageIsLoggedWithLineAndSource() throws Exception {
        FullscreenActivity activity = StartTest.launch();

        // onConsoleMessage must return true, which reports the message as handled.
        assertTrue(activity.webView.getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "ready", "http://localhost:8080/app.js", 12, ConsoleMessage.MessageLevel.LOG)));

        assertEquals("ready (line 12 of http://localhost:8080/app.js)",
                ShadowLog.getLogsForTag("Console:").get(0).msg);
    }
}
