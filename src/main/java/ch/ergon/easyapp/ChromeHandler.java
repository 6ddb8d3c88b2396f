/*
 * Sends web page console messages to the Android log at warning level, with the source line number
 * and source id appended.
 */
package ch.ergon.easyapp;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class ChromeHandler extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message() + " (line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() + ")";
        Log.w("Console:", message);
        // Returning true tells WebView that the message was handled here.
        return true;
    }
}
