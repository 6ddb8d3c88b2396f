/*
 * Checks that a content viewer added through the bridge is a second WebView stacked above the main
 * one. It sits between top and bottom margins, follows its own links, fades out and back in, and
 * is removed by its URL. The bridge ignores calls that name an unknown URL.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentViewerTest {

    /**
     * The viewer is looked up by this URL in every later bridge call.
     */
    private static final String URL = "http://localhost:8080/content";

    @Test
    public void contentViewerLiesOverTheWebViewKeepsItsLinksFadesAndIsRemoved() throws Exception {
        FullscreenActivity activity = StartTest.launch();
        JavaScriptInterface bridge = StartTest.bridge(activity);
        FrameLayout layout = activity.findViewById(R.id.fullscreen_layout);
        // Margins reach the bridge as strings in dp, and the expected pixels are dp times density
        // truncated to int, so "10" at density 2 gives 20.
        float density = activity.getResources().getDisplayMetrics().density;

        bridge.addContentViewer(URL, "10", "20");
        assertEquals(2, layout.getChildCount());
        WebView viewer = (WebView) layout.getChildAt(1);
        assertNotSame(activity.webView, viewer);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewer.getLayoutParams();
        assertEquals((int) (10 * density), params.topMargin);
        assertEquals((int) (20 * density), params.bottomMargin);
        assertEquals(URL, shadowOf(viewer).getLastLoadedUrl());

        // Returning true means the viewer loads the link itself, so the main WebView does not
        // handle it.
        assertTrue(viewer.getWebViewClient().shouldOverrideUrlLoading(viewer, StartTest.request(URL + "/link")));
        assertEquals(URL + "/link", shadowOf(viewer).getLastLoadedUrl());

        bridge.hideContentViewer(URL);
        // Idling the main looper for a second lets the fade run to its end before the visibility
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, viewer.getVisibility());
        bridge.showContentViewer(URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, viewer.getVisibility());

        // Unknown URLs are ignored: neither call removes or hides anything, so two children
        // remain.
        bridge.removeContentViewer("http://localhost:8080/unknown");
        bridge.hideContentViewer("http://localhost:8080/unknown");
        assertEquals(2, layout.getChildCount());
        bridge.removeContentViewer(URL);
        assertEquals(1, layout.getChildCount());
    }
}
