/*
 * Checks when a load error replaces the page with an HTML error page loaded under the asset base
 * URL, with status and message HTML-escaped. It calls the WebViewHandler callbacks directly and
 * also tests the StateMachine behind them. The error page appears only for an error after a page
 * start, at most once per start, and not while the error page itself loads. HTTP errors for
 * favicon.ico and logout never show it.
 */
package ch.ergon.easyapp;

import static ch.ergon.easyapp.StartTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import ch.ergon.easyapp.loading.ErrorPayload;
import ch.ergon.easyapp.loading.State;
import ch.ergon.easyapp.loading.StateMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {

    private static final String PAGE = "http://localhost:8080/";

    @Test
    public void loadErrorShowsTheEscapedErrorPageUntilTheNextPageStarts() throws Exception {
        WebView webView = StartTest.launch().webView;
        WebViewHandler handler = (WebViewHandler) webView.getWebViewClient();
        ShadowWebView shadow = shadowOf(webView);

        handler.onPageStarted(webView, PAGE, null);
        // The angle brackets in the description must appear escaped as &lt; and &gt; in the page.
        handler.onReceivedError(webView, request(PAGE), error(-2, "net::ERR_<NAME_NOT_RESOLVED>"));
        ShadowWebView.LoadDataWithBaseURL errorPage = shadow.getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", errorPage.baseUrl);
        assertTrue(errorPage.data, errorPage.data.contains("-2: net::ERR_&lt;NAME_NOT_RESOLVED&gt;"));

        // Loading the error page itself starts and finishes at the asset URL; errors then must not
        // replace it, so the same page object stays the last one loaded.
        handler.onPageStarted(webView, "file:///android_asset/", null);
        handler.onReceivedError(webView, -6, "refused", PAGE);
        handler.onPageFinished(webView, PAGE);
        assertSame(errorPage, shadow.getLastLoadDataWithBaseURL());

        // A new start of the real page makes errors show again, now with -6.
        handler.onPageStarted(webView, PAGE, null);
        handler.onReceivedError(webView, -6, "refused", PAGE);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("-6: refused"));
    }

    @Test
    public void httpErrorShowsTheErrorPageExceptForFaviconAndLogout() throws Exception {
        WebView webView = StartTest.launch().webView;
        WebViewHandler handler = (WebViewHandler) webView.getWebViewClient();
        handler.onPageStarted(webView, PAGE, null);

        // HTTP errors for favicon.ico and logout show nothing; an error for the page itself does.
        handler.onReceivedHttpError(webView, request(PAGE + "favicon.ico"), response(404, "Not Found"));
        handler.onReceivedHttpError(webView, request(PAGE + "logout"), response(401, "Unauthorized"));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

        handler.onReceivedHttpError(webView, request(PAGE), response(500, "Server Error"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("500: Server Error"));
    }

    @Test
    public void stateMachineShowsTheErrorPageOnlyForAnErrorAfterAStart() {
        List<ErrorPayload> shown = new ArrayList<>();
        StateMachine machine = new StateMachine(shown::add);
        ErrorPayload payload = new ErrorPayload(null, 500, "Server Error");

        // Before any start, an error shows nothing and finished keeps IDLE; a second started keeps
        // STARTED.
        machine.error(payload);
        machine.finished();
        assertEquals(State.IDLE, machine.getState());
        machine.started();
        machine.started();
        assertEquals(State.STARTED, machine.getState());
        machine.finished();
        assertEquals(State.IDLE, machine.getState());
        assertTrue(shown.isEmpty());

        machine.started();
        // Two errors after one start show the payload once; finished then leaves ERROR, and only
        // started moves on.
        machine.error(payload);
        machine.error(payload);
        machine.finished();
        assertEquals(State.ERROR, machine.getState());
        assertEquals(Collections.singletonList(payload), shown);
        machine.started();
        assertEquals(State.STARTED, machine.getState());
    }

    /**
     * The platform class is abstract, so an anonymous subclass supplies only code and description.
     */
    private static WebResourceError error(final int code, final String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }

    private static WebResourceResponse response(int status, String reason) {
        // Null headers and body; only status and reason matter to the handler.
        return new WebResourceResponse("text/html", "UTF-8", status, reason, null, null);
    }
}
