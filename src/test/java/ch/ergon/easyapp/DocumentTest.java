/*
 * Checks the bridge's document features against a local DocumentServer. It covers the in-app PDF
 * viewer, opening a file in an outside app, and downloading through DownloadManager with a
 * permission request first. It also checks the error page shown when the server or the download
 * fails. Downloaded previews are stored in the "easymission" folder of a fixed external storage
 * directory, and the tests read them from there. Since the app does this work in the background,
 * each test polls with await before it checks the results.
 */
package ch.ergon.easyapp;

import static ch.ergon.easyapp.DocumentServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * The 13 ASCII bytes are compared byte for byte with the saved files; 13 is also the size=
     * value the dispositions give.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);

    /**
     * Where the tests expect the app's preview files, in the "easymission" folder under external
     * storage.
     */
    private static File easymission(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "easymission"), name);
    }

    /**
     * External storage stays put, as on Android, where FileProvider keeps its roots for the
     * process; and Downloads lies in it.
     */
    @Before
    public void externalStorage() throws Exception {
        // Relative to the working directory, then made absolute, so every test uses the same
        // directory.
        Path storage = Files.createDirectories(Paths.get("target", "external-storage").toAbsolutePath());
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    @Test
    public void documentViewerShowsTheDownloadedFileBetweenTheMargins() throws Exception {
        try (DocumentServer server = new DocumentServer(200, "attachment; filename=a.pdf", PDF)) {
            FullscreenActivity activity = StartTest.launch();
            FrameLayout layout = activity.findViewById(R.id.fullscreen_layout);
            float density = activity.getResources().getDisplayMetrics().density;
            // The cookie stored for the server URL must be sent with the download, recorded as
            // "GET session=7".
            CookieManager.getInstance().setCookie(server.url(), "session=7");

            // Margins come as dp strings, "10" and "20", and are checked below as dp times
            // density.
            StartTest.bridge(activity).addDocumentViewer(server.url(), "PDF", "10", "20");
            // The viewer appears only after the background download, so the test waits until
            // pdfView is set.
            await(() -> activity.pdfView != null);

            // Exactly one request, a GET carrying the session cookie; no HEAD comes first for the
            // viewer.
            assertEquals(Collections.singletonList("GET session=7"), server.requests);
            assertArrayEquals(PDF, Files.readAllBytes(easymission("preview.pdf").toPath()));
            PDFView pdfView = activity.pdfView;
            // Index 1 places the viewer above the WebView at index 0.
            assertEquals(pdfView, layout.getChildAt(1));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pdfView.getLayoutParams();
            assertEquals((int) (10 * density), params.topMargin);
            assertEquals((int) (20 * density), params.bottomMargin);

            StartTest.bridge(activity).hideDocumentViewer();
            // One second lets the fade finish before the visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, pdfView.getVisibility());
            StartTest.bridge(activity).showDocumentViewer();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, pdfView.getVisibility());
            // Removing clears the activity's pdfView field and takes the view out of the layout,
            // which leaves only the WebView.
            StartTest.bridge(activity).removeDocumentViewer();
            assertNull(activity.pdfView);
            assertEquals(1, layout.getChildCount());
        }
    }

    @Test
    public void openDocumentViewsTheFileUnderTheServersExtension() throws Exception {
        // A bare and a quoted filename, the second followed by another parameter, must both give
        // report.docx.
        for (String disposition : new String[]{
                "attachment; filename=report.docx", "attachment; filename=\"report.docx\"; size=13"}) {
            try (DocumentServer server = new DocumentServer(200, disposition, PDF)) {
                FullscreenActivity activity = StartTest.launch();

                // "pdf" is passed, but the server's filename wins: the file is saved as
                // preview.docx with the Word MIME type.
                StartTest.bridge(activity).openDocument(server.url(), "pdf");
                // peek leaves the intent queued, so getNextStartedActivity below still returns it.
                await(() -> shadowOf(activity).peekNextStartedActivity() != null);

                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                // The data is the FileProvider content URI under the app's provider authority, not
                // a file path.
                assertEquals(FileProvider.getUriForFile(activity, "ch.ergon.easyapp.provider",
                        easymission("preview.docx")), intent.getData());
                // The flags are exactly the read grant, so the viewing app can open the URI and
                // nothing else is set.
                assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
                assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        intent.getType());
                assertArrayEquals(PDF, Files.readAllBytes(easymission("preview.docx").toPath()));
                // Nothing is saved under the extension that was passed in.
                assertFalse(easymission("preview.pdf").exists());
            }
        }
    }

    @Test
    public void downloadDocumentAsksForStorageThenDownloadsAndOpensThePdf() throws Exception {
        // The filename has no extension, so the saved name must take its extension from the "pdf"
        // argument.
        try (DocumentServer server = new DocumentServer(200, "attachment; filename=\"report\"; size=13", PDF)) {
            FullscreenActivity activity = StartTest.launch();
            ShadowActivity shadow = shadowOf(activity);
            FrameLayout layout = activity.findViewById(R.id.fullscreen_layout);
            ShadowDownloadManager downloads =
                    shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
            // Without an activity that handles application/pdf, the chooser checked at the end
            // would have nothing to offer.
            installPdfViewer(activity);

            // With WRITE_EXTERNAL_STORAGE not granted, the call first requests that permission.
            StartTest.bridge(activity).downloadDocument(server.url(), "pdf", "session=9");
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request.requestedPermissions);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Replays a granted result, so the pending download goes ahead.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // Clears intents started so far, so the queue later holds only those that follow the
            // completed download.
            shadow.clearNextStartedActivities();
            // While the download runs, the layout holds a second child above the WebView; it is
            // gone once the download completes.
            assertEquals(2, layout.getChildCount());
            await(() -> downloads.getRequestCount() == 1);
            // The server has seen only one request even after this second call: a HEAD carrying
            // the cookie passed as the third argument.
            StartTest.bridge(activity).downloadDocument(server.url(), "pdf", "session=9");

            assertEquals(Collections.singletonList("HEAD session=9"), server.requests);
            DownloadManager.Request download = downloads.getRequest(0);
            assertEquals(Uri.parse(server.url()), shadowOf(download).getUri());
            // Destination: public Downloads plus "report" plus ".pdf" from the type argument.
            assertTrue(shadowOf(download).getDestination().getPath().endsWith("/Download/report.pdf"));
            // The cookie string goes into the DownloadManager request as its only header.
            assertEquals(Arrays.asList(Pair.create("Cookie", "session=9")), shadowOf(download).getRequestHeaders());

            // The download is marked successful and the completion broadcast is sent; idling lets
            // the receiver run.
            shadowOf(download).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, layout.getChildCount());
            // Success starts a chooser wrapping a view intent for a content URI of type
            // application/pdf, then the system's downloads list.
            Intent chooser = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("content", view.getData().getScheme());
            assertEquals("ch.ergon.easyapp.provider", view.getData().getAuthority());
            assertEquals("application/pdf", view.getType());
            assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadow.getNextStartedActivity().getAction());
        }
    }

    @Test
    public void failedHeadOrDownloadShowsTheErrorPage() throws Exception {
        FullscreenActivity activity = StartTest.launch();
        // Granted up front, so downloadDocument goes straight to the HEAD request without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JavaScriptInterface bridge = StartTest.bridge(activity);
        ShadowWebView webView = shadowOf(activity.webView);
        ShadowDownloadManager downloads =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        try (DocumentServer server = new DocumentServer(404, "attachment; filename=a.pdf", PDF)) {
            bridge.downloadDocument(server.url(), "pdf");
            await(() -> webView.getLastLoadDataWithBaseURL() != null);
            // A 404 on the HEAD shows the error page with status and reason.
            assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("<p>404: Not Found"));
        }
        // Kept so the next await can tell a new error page from this one by reference.
        ShadowWebView.LoadDataWithBaseURL shown = webView.getLastLoadDataWithBaseURL();
        // Without a Content-Disposition header the page shows status 0, although the server
        // answered 200.
        try (DocumentServer server = new DocumentServer(200, null, PDF)) {
            bridge.downloadDocument(server.url(), "pdf");
            await(() -> webView.getLastLoadDataWithBaseURL() != shown);
            assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("<p>0: "));
        }
        ShadowWebView.LoadDataWithBaseURL shownAgain = webView.getLastLoadDataWithBaseURL();
        try (DocumentServer server = new DocumentServer(200, "attachment; filename=a.pdf", PDF)) {
            bridge.downloadDocument(server.url(), "pdf");
            await(() -> downloads.getRequestCount() == 1);
            // Marking the queued download failed and broadcasting completion must load a new error
            // page.
            shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            await(() -> webView.getLastLoadDataWithBaseURL() != shownAgain);
        }
        // After every failure, no overlay remains and no activity was started.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.fullscreen_layout)).getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void installPdfViewer(Context context) throws Exception {
        // A made-up component that only gives the package manager a match for application/pdf.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
