/*
 * Hosts the web application in one full-screen WebView and implements AppController so that page
 * JavaScript, reached through the "Android" interface, can drive native features. Most controller
 * calls that touch views are posted with runOnUiThread, because WebView and layout changes must
 * happen on the UI thread and these calls may arrive on other threads. Documents take one of three
 * paths: an inline PDF preview in a PDFView overlay, download-and-open in an external app, or a
 * DownloadManager download that first asks the server for the file name with a HEAD request.
 * Overlay web views (keyed by URL) and the PDFView are stacked above the main view in the
 * fullscreen_layout FrameLayout, offset by top and bottom margins given in dp. When a permission
 * is missing, the pending call or intent is kept in fields and replayed from
 * onRequestPermissionsResult once the user grants it.
 */
package ch.ergon.easyapp;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ch.ergon.easyapp.loading.ErrorPayload;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Loads a web page in WebView and allows JavaScript to interact with the native wrapper via
 * JavaScriptInterface.
 */
public class FullscreenActivity extends AppCompatActivity implements AppController {

    /**
     * Desired interval between two backs that are required for exiting the app.
     */
    private static final int BACK_BUTTON_HOT_TIME_INTERVAL = 2000;

    /**
     * URL prefixes recognised by handleUrl; everything after the prefix is passed on as the phone
     * number or mail address.
     */
    private static final String EMAIL_PREFIX = "email://";
    private static final String PHONE_PREFIX = "phone://";
    /**
     * Base name of the scratch file that previews and opened documents are written to, e.g.
     * "preview.pdf".
     */
    private static final String PREVIEW_DOCUMENT_BASE_NAME = "preview";
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to
     * decide which pending action to replay.
     */
    private static final int REQUEST_PHONE_CALL_CODE = 1;
    private static final int REQUEST_WRITE_PERMISSION_CODE = 2;

    /**
     * Log tag; also used by the static nested tasks, which have no activity context for their own
     * tag.
     */
    private static final String TAG = "FullscreenActivity";

    /**
     * URL loaded in the web view when back is pressed. Set via registerBackHandler.
     */
    private String backHandlerUrl;

    /**
     * Time of the last back button press.
     */
    private long backPressedTime;

    /**
     * In demo mode, a different URL is loaded.
     */
    private boolean demoMode;

    /**
     * Receives the download completion broadcast of the DownloadManager.
     */
    private BroadcastReceiver downloadCompleteReceiver;

    /**
     * Id returned by DownloadManager.enqueue; the completion receiver filters its status query by
     * this id.
     */
    private long downloadRequestId;
    /**
     * Extension stored while the write permission is being requested, so downloadDocument can be
     * replayed with the same arguments.
     */
    private String fileExtension;

    /**
     * Prevents multiple downloads from starting at the same time.
     */
    private volatile boolean inDocumentDownload;

    /**
     * Call intent held back until CALL_PHONE is granted; it is started and cleared in
     * onRequestPermissionsResult.
     */
    private Intent intentRequiringPermission;

    /**
     * Provides a JavaScript interface to Android when embedded in a WebView.
     */
    private JavaScriptInterface javaScriptInterface;

    /**
     * Registered content viewers by URL.
     */
    Map<String, WebView> contentViewerMap = new HashMap<>();

    /**
     * Handles document viewing and displays it on top of the WebView.
     */
    PDFView pdfView;

    /**
     * Session cookie stored together with urlRequiringWritePermission and fileExtension for the
     * replayed download.
     */
    private String sessionCookie;
    /**
     * Download progress indicator; non-null exactly while it is attached to the layout, which
     * showSpinner and hideSpinner rely on.
     */
    private ProgressBar spinner;
    /**
     * Download URL waiting for WRITE_EXTERNAL_STORAGE; null when no download is pending on that
     * permission.
     */
    private String urlRequiringWritePermission;

    /**
     * Main web view hosting the web application.
     */
    WebView webView;

    /**
     * A back URL registered by the web app takes priority, so the page handles back itself; the
     * double-press exit only applies when none is registered.
     */
    @Override
    public void onBackPressed() {
        if (backHandlerUrl != null) {
            webView.loadUrl(backHandlerUrl);
        } else {
            handleBack();
        }
    }

    /**
     * Exits only on a second press within BACK_BUTTON_HOT_TIME_INTERVAL. Example: a press at
     * t=10000 shows the toast and records 10000; a press at 11500 is below 12000 and finishes.
     * Since backPressedTime starts at 0, the first press always shows the toast.
     */
    private void handleBack() {
        long currentTime = System.currentTimeMillis();
        if (currentTime < backPressedTime + BACK_BUTTON_HOT_TIME_INTERVAL) {
            // Reset so that, if the activity is not torn down at once, a single later press does
            // not count as the second one.
            backPressedTime = 0;
            finish();
        } else {
            Toast.makeText(this, getString(R.string.press_again), Toast.LENGTH_SHORT).show();
            backPressedTime = currentTime;
        }
    }

    /**
     * The URL stays registered until unregisterBackHandler, so every back press loads it again.
     */
    @Override
    public void registerBackHandler(String url) {
        backHandlerUrl = url;
    }

    @Override
    public void unregisterBackHandler() {
        backHandlerUrl = null;
    }

    /**
     * The order matters: the JavaScript interface must exist before initializeWebView registers
     * it, and setContentView must run first because initializeWebView looks up fullscreen_layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setStatusBarTranslucent();
        }
        javaScriptInterface = new JavaScriptInterface(this);
        setStatusBarOnly();
        setContentView(R.layout.activity_fullscreen);

        initializeWebView();
    }

    @Override
    protected void onDestroy() {
        // The receiver is only non-null while a download is running; unregistering it here avoids
        // leaking it when the activity goes away mid-download.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * About 100 ms after creation, logs the web view's position on screen and the top of the
     * visible display frame, which is the status bar height.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new Handler(getMainLooper())
                .postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        int[] loc = new int[2];
                        webView.getLocationOnScreen(loc);
                        Log.e("dim", loc[0] + "," + loc[1]);
                        final Rect rectangle = new Rect();
                        Window window = getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                        Log.e("dim", "StatusBar Height= " + rectangle.top);
                    }
                }, SystemClock.uptimeMillis() + 100);
    }

    /**
     * Hides the support action bar so that only the (translucent) status bar stays above the web
     * content.
     */
    private void setStatusBarOnly() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Creates the main WebView in code rather than inflating it, then adds it to fullscreen_layout
     * filling the whole frame; overlays added later sit on top of it.
     */
    private void initializeWebView() {
        webView = new WebView(this);
        // Remote debugging is turned on only for debuggable builds on KitKat and later, where the
        // static switch exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
            Log.d(WebController.TAG, "WebView debugging enabled");
        } else {
            Log.d(WebController.TAG, "WebView debugging disabled");
        }
        // Page scripts reach the native wrapper through window.Android.
        webView.addJavascriptInterface(javaScriptInterface, "Android");
        addUserAgent(webView);
        addHandlers(webView);
        WebController.enableHtml5(this, webView);
        // The page starts loading before the view is attached to the layout; attaching it
        // afterwards is enough for it to display.
        String serverUrl = getString(R.string.server_url);
        webView.loadUrl(serverUrl);
        FrameLayout contentView = findViewById(R.id.fullscreen_layout);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(webView, layoutParams);
    }

    /**
     * Appends "AndroidWrapper/<versionName>" to the default user agent, so the server can tell it
     * is running inside this wrapper. Applied to the main view and every content viewer.
     */
    private void addUserAgent(WebView webView) {
        String nativeAppVersionText = "AndroidWrapper/" + getNativeAppVersion();
        String existing = webView.getSettings().getUserAgentString();
        String modified = existing + " " + nativeAppVersionText;
        webView.getSettings().setUserAgentString(modified);
    }

    /**
     * Falls back to an empty string, which gives the user agent suffix "AndroidWrapper/" with no
     * version.
     */
    private String getNativeAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * WebViewHandler receives this activity so that it can call back into it, and showHttpError
     * reuses the same class to render error pages.
     */
    private void addHandlers(WebView webView) {
        webView.setWebViewClient(new WebViewHandler(this));
        webView.setWebChromeClient(new ChromeHandler());
    }

    /**
     * Loads an arbitrary URL in the main view; demoMode is left unchanged.
     */
    @Override
    public void setServerUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Sets demoMode so that a later useStandardServerUrl knows it has to switch back.
     */
    @Override
    public void useDemoServerUrl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getString(R.string.demo_server_url));
                demoMode = true;
            }
        });
    }

    @Override
    public void useStandardServerUrl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only reloads when leaving demo mode, so repeated calls in standard mode do not
                // reload the page.
                if (demoMode) {
                    demoMode = false;
                    webView.loadUrl(getString(R.string.server_url));
                }
            }
        });
    }

    @Override
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadWebView();
            }
        });
    }

    /**
     * Clears the cache (disk files too, because of true), the back history and all cookies before
     * loading server_url again, so the web app starts over without any session.
     */
    private void reloadWebView() {
        webView.clearCache(true);
        webView.clearHistory();
        clearCookies(this);
        String serverUrl = getString(R.string.server_url);
        webView.loadUrl(serverUrl);
    }

    /**
     * API 22 and later use CookieManager directly and flush to persist the removal; older releases
     * need a CookieSyncManager around the removal and an explicit sync.
     */
    @SuppressWarnings("deprecation")
    private static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void setStatusBarTranslucent() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Launches an external browser app.
     *
     * @param url HTTP or HTTPS url
     */
    @Override
    public void openUrlInBrowser(String url) {
        Intent openLinkInBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(openLinkInBrowserIntent);
    }

    /**
     * Handles some URLs that WebView can't handle, i.e. phone:// and email:// links.
     *
     * @param url Special URL
     */
    @Override
    public void handleUrl(String url) {
        if (url.startsWith(PHONE_PREFIX)) {
            String number = url.substring(PHONE_PREFIX.length());
            String intentUrl = "tel:" + number;
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(intentUrl));
            if (ActivityCompat
                    .checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The intent is kept so that the call can start as soon as the permission result
                // arrives; if the user denies, it stays stored until the next call replaces it.
                intentRequiringPermission = callIntent;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        REQUEST_PHONE_CALL_CODE);
            } else {
                startActivity(callIntent);
            }
        }
        if (url.startsWith(EMAIL_PREFIX)) {
            String address = url.substring(EMAIL_PREFIX.length());
            Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", address, null));
            startActivity(sendEmailIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PHONE_CALL_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intentRequiringPermission);
                    intentRequiringPermission = null;
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Replays the download with the stored arguments; since the permission is now
                    // granted, downloadDocument goes past its check instead of storing them again.
                    // The fields are then cleared.
                    downloadDocument(urlRequiringWritePermission, fileExtension, sessionCookie);
                    urlRequiringWritePermission = null;
                    fileExtension = null;
                    sessionCookie = null;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * @param url  e.g /sites/default/files/file.pdf
     * @param type e.g. pdf
     */
    @Override
    public void addDocumentViewer(final String url, final String type, int top, int bottom) {
        DownloadAndViewPdfTaskParams params = new DownloadAndViewPdfTaskParams();
        params.activity = this;
        params.url = url;
        params.type = type;
        params.top = top;
        params.bottom = bottom;
        params.fileName = PREVIEW_DOCUMENT_BASE_NAME + "." + type.toLowerCase(Locale.getDefault());
        new DownloadAndViewPdfTask().execute(params);
    }

    /**
     * Returns a File in the "easymission" folder at the root of external storage, creating the
     * folder if needed (a failure is only logged). With deleteFile true, any old file is removed
     * and an empty one created, so each download writes to a fresh file; with false only the File
     * object is built.
     */
    private static File getFile(String filename, boolean deleteFile) {
        String path = Environment.getExternalStorageDirectory().toString();
        File directory = new File(path, "easymission");
        if (!directory.exists() && !directory.mkdir()) {
            Log.w(TAG, directory.toString() + " not created");
        }
        File pdfFile = new File(directory, filename);
        if (deleteFile) {
            try {
                if (pdfFile.exists() && !pdfFile.delete()) {
                    Log.w(TAG, "File " + pdfFile.toString() + " not deleted");
                }
                if (!pdfFile.createNewFile()) {
                    Log.w(TAG, "File " + pdfFile.toString() + " not created");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return pdfFile;
    }

    @SuppressWarnings("unused")
    private void viewPdfFileExternally(File pdfFile) {
        Uri path = Uri.fromFile(pdfFile);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(path, "application/pdf");
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(viewIntent);
    }

    /**
     * Bundles the activity and request data for the static task, which holds no reference of its
     * own to the activity.
     */
    private class DownloadAndViewPdfTaskParams {
        FullscreenActivity activity;
        int bottom;

        String fileName;
        String type;
        String url;
        int top;
    }

    /**
     * Downloads on a worker thread, then posts the display step to the UI thread, because the
     * PDFView can only be created and attached there.
     */
    private static class DownloadAndViewPdfTask
            extends AsyncTask<DownloadAndViewPdfTaskParams, Void, Void> {
        @Override
        protected Void doInBackground(final DownloadAndViewPdfTaskParams... params) {
            final DownloadAndViewPdfTaskParams param = params[0];
            // Each preview overwrites the same preview.<type> file, so only the latest document is
            // kept on disk.
            final File file = getFile(param.fileName, true);
            FileDownloader.downloadFile(param.url, file);
            param.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    param.activity.viewPdfFile(file, param.top, param.bottom);
                }
            });
            return null;
        }
    }

    /**
     * Creates the PDFView once and later reuses it; while it exists, new top and bottom values are
     * ignored and only the file changes. Example: a 1920 px display with density 3 and top 56,
     * bottom 48 gives height 1920 - 312 = 1608 px, top margin 168 and bottom margin 144.
     */
    private void viewPdfFile(File pdfFile, int top, int bottom) {
        if (pdfView == null) {
            FrameLayout rootLayout = findViewById(R.id.fullscreen_layout);
            Point displaySize = displaySize();
            float scale = pixelDensity();
            int totalHeight = displaySize.y - (int) ((top + bottom) * scale);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT,
                    totalHeight);
            layoutParams.topMargin = (int) (top * scale);
            layoutParams.bottomMargin = (int) (bottom * scale);
            pdfView = new PDFView(this, null);
            rootLayout.addView(pdfView, layoutParams);
        }
        pdfView.fromFile(pdfFile)
                .load();
    }

    /**
     * Size of the default display in pixels; used as the full height from which the dp margins are
     * subtracted.
     */
    private Point displaySize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Pixel-per-dp factor used to turn the dp margins passed by the web app into pixels.
     */
    private float pixelDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Removes the document viewer but does not delete the local file.
     */
    @Override
    public void removeDocumentViewer() {
        // The local file is kept, and pdfView is set to null so that the next preview builds a new
        // view with fresh margins.
        if (pdfView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout layout = findViewById(R.id.fullscreen_layout);
                    layout.removeView(pdfView);
                    pdfView = null;
                }
            });
        }
    }

    /**
     * Fades out to GONE and keeps the view, so showDocumentViewer can bring it back without
     * reloading the document.
     */
    @Override
    public void hideDocumentViewer() {
        if (pdfView != null) {
            fadeOut(pdfView);
        }
    }

    @Override
    public void showDocumentViewer() {
        if (pdfView != null) {
            fadeIn(pdfView);
        }
    }

    /**
     * Downloads to the preview file, then opens it in an external app; the final extension comes
     * from the server's file name, not from type.
     */
    @Override
    public void openDocument(String url, final String type) {
        DownloadAndOpenDocumentTaskParams params = new DownloadAndOpenDocumentTaskParams();
        params.activity = this;
        params.url = url;
        params.type = type;
        params.fileName = PREVIEW_DOCUMENT_BASE_NAME + "." + type.toLowerCase(Locale.getDefault());
        new DownloadAndOpenDocumentTask().execute(params);
    }

    /**
     * Renames a file inside the same "easymission" folder, creating the folder if needed; nothing
     * happens when the source does not exist, and the rename result is ignored.
     */
    private static void renameFile(String from, String to) {
        String path = Environment.getExternalStorageDirectory().toString();
        File directory = new File(path, "easymission");
        if (!directory.exists()) {
            directory.mkdir();
        }
        File pdfFile = new File(directory, from);
        File newPdfFile = new File(directory, to);
        if (pdfFile.exists()) {
            pdfFile.renameTo(newPdfFile);
        }
    }

    private static String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String fileExt = url.substring(url.lastIndexOf(".") + 1);
            if (fileExt.indexOf("%") > -1) {
                fileExt = fileExt.substring(0, fileExt.indexOf("%"));
            }
            if (fileExt.indexOf("/") > -1) {
                fileExt = fileExt.substring(0, fileExt.indexOf("/"));
            }
            return fileExt.toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Three stages: permission check, a HEAD request (LoadHeadTask) to learn the file name, then a
     * DownloadManager enqueue whose completion broadcast is handled by the receiver below. The
     * spinner and inDocumentDownload cover the whole span, and resetAfterDownload clears them on
     * completion or on a HEAD failure.
     */
    @Override
    public void downloadDocument(String url, String fileExtension, String sessionCookie) {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The arguments are stored and the method returns; onRequestPermissionsResult calls it
            // again once the permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_PERMISSION_CODE);
            urlRequiringWritePermission = url;
            this.fileExtension = fileExtension;
            this.sessionCookie = sessionCookie;
            return;
        }
        // While a download is running, further requests are dropped instead of queued.
        if (inDocumentDownload) {
            return;
        }
        inDocumentDownload = true;

        showSpinner();
        // The receiver is registered before the HEAD request starts, so it is in place by the time
        // the enqueued download can finish.
        downloadCompleteReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // Reset comes first, so the spinner and flag are cleared even if the status query
                // below shows a failure.
                resetAfterDownload();
                cancelDownloadIfError(intent);
            }

            private void cancelDownloadIfError(Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Queries only the download this activity enqueued, using the id stored by
                    // sendDownloadRequest.
                    query.setFilterById(downloadRequestId);
                    Cursor c = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            viewDownloads();

                            // fileExtension here is the captured method parameter, not the field
                            // of the same name. Only PDFs are opened automatically after the
                            // downloads list is shown.
                            if ("pdf".equals(fileExtension)) {
                                String uriString = c.getString(
                                        c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                openWithSystemViewer(uriString, fileExtension);
                            }
                        } else if (DownloadManager.STATUS_FAILED
                                == c.getInt(columnIndex)) {
                            // The DownloadManager reason code is passed on as the error code of
                            // the error page, with an empty message.
                            int error = c.getInt(
                                    c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            handleError(error, "");
                        }
                    }
                    c.close();
                }
            }
        };
        registerReceiver(downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        LoadHeadTask loadHeadTask = new LoadHeadTask();
        LoadHeadTaskParams params = new LoadHeadTaskParams();
        params.activity = this;
        params.url = url;
        params.fileExtension = fileExtension;
        params.sessionCookie = sessionCookie;
        loadHeadTask.execute(params);
    }

    private void handleError(int error, String errorMessage) {
        Log.e(TAG, errorMessage);
        showHttpError(error, errorMessage);
    }

    /**
     * Called from the receiver on the main thread and from LoadHeadTask on a worker thread;
     * hideSpinner posts its view work to the UI thread, so both callers work.
     */
    private void resetAfterDownload() {
        inDocumentDownload = false;
        unregisterReceiver(downloadCompleteReceiver);
        downloadCompleteReceiver = null;
        hideSpinner();
    }

    /**
     * Arguments for the HEAD request, including the cookie needed to reach session-protected
     * files.
     */
    private class LoadHeadTaskParams {
        FullscreenActivity activity;
        String url;
        String fileExtension;
        String sessionCookie;
    }

    /**
     * Sends a HEAD request with the session cookie and redirects turned off, so a redirect counts
     * as a non-2xx answer and is shown as an error instead of being followed.
     */
    private static class LoadHeadTask extends AsyncTask<LoadHeadTaskParams, Void, Void> {
        @Override
        protected Void doInBackground(LoadHeadTaskParams... paramses) {
            LoadHeadTaskParams params = paramses[0];
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(params.url).openConnection();
                c.setRequestProperty("Cookie", params.sessionCookie);
                c.setRequestMethod("HEAD");
                c.setInstanceFollowRedirects(false);
                c.connect();
                final int responseCode = c.getResponseCode();
                if (!isOkHttpResponse(responseCode)) {
                    handleError(params.activity, responseCode, c.getResponseMessage());
                    return null;
                }
                String contentDisposition = c.getHeaderField("Content-Disposition");

                // Takes the text after "filename=" up to the next ';' and strips the quotes.
                // Example: 'attachment; filename="report 2.pdf"' gives "report 2.pdf". A missing
                // header, or one without "filename=", throws and is reported through the catch
                // below with code 0.
                String filename = contentDisposition
                        .split("filename=")[1]
                        .split(";")[0]
                        .replace("filename=", "")
                        .replace("\"", "")
                        .trim();

                // Filename may not always have an extension.
                if (!filename.contains(".")) {
                    filename = filename + "." + params.fileExtension;
                }

                Log.i(TAG, "Downloading " + params.url + " to local file " + filename);
                // The request is enqueued from this worker thread; the name found above becomes
                // the file name in the public Downloads folder.
                params.activity.sendDownloadRequest(params.url, filename, params.sessionCookie);
            } catch (Exception e) {
                handleError(params.activity, 0, e.getMessage());
            }
            return null;
        }

        /**
         * Clears the download state before showing the error, because no download will be enqueued
         * and the completion receiver would otherwise stay registered.
         */
        private void handleError(FullscreenActivity activity, int responseCode, String errorMessage) {
            Log.e(TAG, errorMessage);
            activity.resetAfterDownload();
            activity.showHttpError(responseCode, errorMessage);
        }

        /**
         * Accepts only 200 to 299.
         */
        private boolean isOkHttpResponse(int responseCode) {
            return responseCode >= 200 && responseCode < 300;
        }
    }

    /**
     * COLUMN_LOCAL_URI is a file URI; its path is turned back into a File and exposed through the
     * FileProvider with temporary read access. The chooser only starts when at least one app can
     * handle the intent.
     */
    private void openWithSystemViewer(final String uriString, String fileExtension) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String mimeType = map.getMimeTypeFromExtension(fileExtension);
        File file = new File(Uri.parse(uriString).getPath());
        intent.setDataAndType(contentUri(file), mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.open_with));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(chooserIntent);
        }
    }

    /**
     * The authority "<package>.provider" has to match the FileProvider declared for this app, or
     * getUriForFile throws.
     */
    private Uri contentUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    }

    /**
     * Opens the system downloads list so the user sees the finished file.
     */
    private void viewDownloads() {
        Intent intent = new Intent();
        intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(intent);
    }

    /**
     * Can be called from worker threads, so the error page is built on the UI thread. A new
     * WebViewHandler renders the page into the main web view.
     */
    private void showHttpError(final int code, final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorPayload payload = new ErrorPayload(webView, code, errorMessage);
                new WebViewHandler(FullscreenActivity.this).showErrorPage(payload);
            }
        });
    }

    /**
     * Arguments for DownloadAndOpenDocumentTask; fileName is the scratch name "preview.<type>".
     */
    private class DownloadAndOpenDocumentTaskParams {
        FullscreenActivity activity;
        String url;
        String fileName;
        String type;
    }

    /**
     * Runs the download, rename and ACTION_VIEW launch on a worker thread. startActivity is called
     * from that thread through the activity reference.
     */
    private static class DownloadAndOpenDocumentTask
            extends AsyncTask<DownloadAndOpenDocumentTaskParams, Void, Void> {
        @Override
        protected Void doInBackground(DownloadAndOpenDocumentTaskParams... params) {
            DownloadAndOpenDocumentTaskParams param = params[0];
            File file = getFile(param.fileName, true);
            final String serverFileName = FileDownloader.downloadFile(param.url, file);
            // Keeps the part before the first dot and appends the extension of the server's file
            // name. Example: "preview.pdf" with server name "Notes.docx" becomes "preview.docx".
            final String newFilename =
                    param.fileName.substring(0, param.fileName.indexOf("."))
                            + "." + fileExt(serverFileName);
            renameFile(param.fileName, newFilename);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String ext = fileExt(serverFileName);
            String mimeType = map.getMimeTypeFromExtension(ext);
            // With deleteFile false, getFile only builds the handle for the renamed file and does
            // not touch its contents.
            File newFile = getFile(newFilename, false);
            intent.setDataAndType(param.activity.contentUri(newFile), mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            param.activity.startActivity(intent);
            return null;
        }
    }

    /**
     * The public Downloads folder is created first so setDestinationInExternalPublicDir has
     * somewhere to write. The cookie header lets DownloadManager fetch session-protected files.
     */
    private void sendDownloadRequest(String url, String destinationFile, String sessionCookie) {
        String destinationDir = Environment.DIRECTORY_DOWNLOADS;
        File dir = Environment.getExternalStoragePublicDirectory(destinationDir);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("Cookie", sessionCookie);
        request.setDestinationInExternalPublicDir(destinationDir, destinationFile);
        downloadRequestId = downloadManager.enqueue(request);
    }

    /**
     * Posts the work to the UI thread, since creating and attaching a WebView must happen there.
     */
    @Override
    public void addContentViewer(final String url, final int top, final int bottom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addContentViewerInCurrentThread(url, top, bottom);
            }
        });
    }

    /**
     * Creates a new web view that may load any url.
     * The web view may then be faded-in to partially or fully obscure the main web view.
     *
     * @param url e.g. /issues/careadvice/proposal
     */
    private void addContentViewerInCurrentThread(final String url, int top,
                                                 int bottom) {
        // The viewer is stored under its URL, which is the key for later show, hide and remove
        // calls; a second viewer for the same URL replaces the map entry.
        final WebView contentViewer = new WebView(this);
        contentViewerMap.put(url, contentViewer);

        contentViewer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    public void run() {
                        contentViewer.loadUrl(request.getUrl().toString());
                    }
                });
                return true;
            }
        });

        WebController.enableHtml5(this, contentViewer);
        addUserAgent(contentViewer);
        FrameLayout layout = findViewById(R.id.fullscreen_layout);
        float scale = pixelDensity();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT,
                MATCH_PARENT);
        // Margins are given in dp and scaled to pixels; the width and height match the parent, so
        // the margins alone decide which part of the main view stays visible.
        layoutParams.topMargin = (int) (top * scale);
        layoutParams.bottomMargin = (int) (bottom * scale);
        fadeIn(contentViewer);
        layout.addView(contentViewer, layoutParams);
        contentViewer.loadUrl(url);
    }

    @Override
    public void removeContentViewer(String url) {
        // Unknown URLs are ignored. The map entry is removed right away on the calling thread,
        // while the view itself is removed later on the UI thread.
        final WebView contentViewer = contentViewerMap.get(url);
        if (contentViewer == null) {
            return;
        }
        contentViewerMap.remove(url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout layout = findViewById(R.id.fullscreen_layout);
                layout.removeView(contentViewer);
            }
        });
        removeContentViewer(url);
    }

    /**
     * Only viewers registered by addContentViewer can be shown; other URLs do nothing.
     */
    @Override
    public void showContentViewer(String url) {
        final WebView contentViewer = contentViewerMap.get(url);
        if (contentViewer != null) {
            fadeIn(contentViewer);
        }
    }

    @Override
    public void hideContentViewer(String url) {
        final WebView contentViewer = contentViewerMap.get(url);
        if (contentViewer != null) {
            fadeOut(contentViewer);
        }
    }

    /**
     * The view becomes VISIBLE when the animation starts, so it can be seen while it fades in.
     */
    private void fadeIn(final View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation fadeIn = AnimationUtils.loadAnimation(FullscreenActivity.this,
                        R.anim.fade_in);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(fadeIn);
            }
        });
    }

    /**
     * The view is set to GONE only when the animation ends, so it stays visible while it fades out
     * and then takes up no space.
     */
    private void fadeOut(final View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation fadeOut = AnimationUtils.loadAnimation(FullscreenActivity.this,
                        R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                view.startAnimation(fadeOut);
            }
        });
    }

    /**
     * Returns early when a spinner already exists. The field is only set inside the posted
     * runnable, so the check relies on the spinner having been attached earlier.
     */
    private void showSpinner() {
        if (spinner != null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout rootLayout = findViewById(R.id.fullscreen_layout);
                spinner = new ProgressBar(FullscreenActivity.this, null,
                        android.R.attr.progressBarStyleLarge);
                spinner.setIndeterminate(true);
                spinner.setVisibility(View.VISIBLE);
                // Fixed size of 120 by 120 px, centred over all other views in the layout.
                int size = 120;
                FrameLayout.LayoutParams layoutParams
                        = new FrameLayout.LayoutParams(size, size);
                layoutParams.gravity = Gravity.CENTER;
                rootLayout.addView(spinner, layoutParams);
            }
        });
    }

    /**
     * The null check runs inside the posted runnable, so it sees the state after any earlier
     * showSpinner runnable has run.
     */
    private void hideSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (spinner == null) {
                    return;
                }
                FrameLayout rootLayout = findViewById(R.id.fullscreen_layout);
                rootLayout.removeView(spinner);
                spinner = null;
            }
        });
    }
}
