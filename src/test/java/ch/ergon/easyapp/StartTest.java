/*
 * Launches the app the way the launcher does and checks the fullscreen WebView it builds:
 * settings, clients, bridge, first URL and user agent. It also holds the helpers the other tests
 * share. Those helpers launch the activity, fetch the bridge registered as "Android", and build
 * main-frame requests to hand to the WebView clients.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Starts the app as Android does: the package's launcher intent, resolved from the manifest.
     */
    static FullscreenActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage reads the launcher activity from the merged manifest, so a
        // change of launcher activity is tested here too.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // WebView has already begun loading.
        return (FullscreenActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * The bridge the activity added to its WebView, called as the page calls it.
     */
    static JavaScriptInterface bridge(FullscreenActivity activity) {
        // The name must match the one the page uses to call the bridge.
        return (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * A request of the main frame, as the WebView hands it to its clients.
     */
    static WebResourceRequest request(final String url) {
        // The request counts as a GET in the main frame, with a gesture, no redirect and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void launcherIntentShowsTheWebApplicationFullscreen() throws Exception {
        FullscreenActivity activity = launch();

        // The action bar is hidden and the status bar translucent, which gives the fullscreen
        // look.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        FrameLayout layout = activity.findViewById(R.id.fullscreen_layout);
        // A single child: the WebView, with nothing stacked above it at start.
        assertEquals(1, layout.getChildCount());
        WebView webView = (WebView) layout.getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        WebSettings settings = webView.getSettings();
        String userAgent = settings.getUserAgentString();
        System.out.println("Started " + activity.getClass().getName() + ": loaded "
                + shadow.getLastLoadedUrl() + " as " + userAgent);

        // The first page loaded is R.string.server_url.
        assertEquals(activity.getString(R.string.server_url), shadow.getLastLoadedUrl());
        // The WebView's default user agent keeps its value and gains a " AndroidWrapper/1.0"
        // suffix.
        assertTrue(userAgent, userAgent.endsWith(" AndroidWrapper/1.0"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertTrue(webView.getWebViewClient() instanceof WebViewHandler);
        assertTrue(webView.getWebChromeClient() instanceof ChromeHandler);
        // the manifest's app is not debuggable: its web content is closed to remote debugging
        assertEquals("WebView debugging disabled", ShadowLog.getLogsForTag("WebController").get(0).msg);
    }
}
