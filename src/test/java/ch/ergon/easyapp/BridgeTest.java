/*
 * Drives the JavaScript bridge the activity adds to its WebView, calling it as a page would, and
 * checks the effects through Robolectric shadows: the URL the WebView last loaded, the intents the
 * activity started, toasts, permission requests, cookies and whether the activity is finishing.
 * Before each test, start launches a fresh activity and stores it in the fields with its bridge
 * and its WebView's shadow. The tests read only those fields, so no state carries over from one
 * test to the next.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private FullscreenActivity activity;
    private JavaScriptInterface bridge;
    private ShadowWebView webView;

    /**
     * Runs before every test, so each test gets a newly launched activity; the bridge is the
     * object registered under the name "Android".
     */
    @Before
    public void start() throws Exception {
        activity = StartTest.launch();
        bridge = StartTest.bridge(activity);
        webView = shadowOf(activity.webView);
    }

    @Test
    public void backLoadsTheRegisteredHandlerElseFinishesOnASecondBack() {
        // With a handler registered, back loads the handler's URL in the WebView instead of
        // leaving the app.
        bridge.registerBackHandler("http://localhost:8080/#back");
        activity.onBackPressed();
        assertEquals("http://localhost:8080/#back", webView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // After unregistering, back needs two presses: the first only shows the press_again toast,
        // and the second finishes the activity.
        bridge.unregisterBackHandler();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadClearsCookiesAndLoadsTheServerUrl() {
        // A cookie is stored first so that a null lookup after reload shows the cookie store was
        // emptied.
        CookieManager.getInstance().setCookie("http://localhost:8080/", "session=1");
        // Setting a different URL first shows that reload loads R.string.server_url, not the URL
        // set most recently.
        bridge.setServerUrl("http://localhost:8080/other");

        bridge.reload();

        assertNull(CookieManager.getInstance().getCookie("http://localhost:8080/"));
        assertTrue(webView.wasClearCacheCalled());
        assertTrue(webView.wasClearHistoryCalled());
        assertEquals(activity.getString(R.string.server_url), webView.getLastLoadedUrl());
    }

    @Test
    public void serverUrlGoesBackToStandardOnlyFromDemoMode() {
        // From a custom URL, useStandardServerUrl loads nothing: the last loaded URL is still the
        // custom one.
        bridge.setServerUrl("http://localhost:8080/other");
        assertEquals("http://localhost:8080/other", webView.getLastLoadedUrl());
        bridge.useStandardServerUrl();
        assertEquals("http://localhost:8080/other", webView.getLastLoadedUrl());

        // Only after useDemoServerUrl does useStandardServerUrl load R.string.server_url again.
        bridge.useDemoServerUrl();
        assertEquals(activity.getString(R.string.demo_server_url), webView.getLastLoadedUrl());
        bridge.useStandardServerUrl();
        assertEquals(activity.getString(R.string.server_url), webView.getLastLoadedUrl());
    }

    @Test
    public void openUrlInBrowserStartsAViewIntent() {
        bridge.openUrlInBrowser("http://localhost:8080/page");

        // getNextStartedActivity takes the intent off the shadow's queue of started activities, so
        // a second call returns the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8080/page", intent.getDataString());
    }

    @Test
    public void phoneUrlCallsOnceCallPhoneIsGranted() {
        ShadowActivity shadow = shadowOf(activity);
        // Without CALL_PHONE, the first phone URL starts something that is not a call and requests
        // that permission instead.
        bridge.handleUrl("phone://0441234567");
        assertNotEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        // The permission is granted in the shadow application before the result is delivered, so
        // any permission check the activity makes also finds it granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0441234567", call.getDataString());

        // Once the permission is held, a second phone URL is called at once, with no new request.
        bridge.handleUrl("phone://0447654321");
        assertEquals("tel:0447654321", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void emailUrlStartsSendTo() {
        bridge.handleUrl("email://info@example.com");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals("info@example.com", intent.getData().getSchemeSpecificPart());
    }
}
