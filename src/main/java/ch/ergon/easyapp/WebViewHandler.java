/*
 * Connects WebView page events to a loading StateMachine. Page start and finish events for remote
 * URLs become started and finished calls. Network and HTTP errors become error calls carrying an
 * ErrorPayload, except for a 404 on a favicon and a 401 on a logout URL. As the ActionHandler, the
 * handler gets called back by that state machine to show an error page. The page is built from an
 * asset template and loaded with the asset base URL, which isLocalUrl then recognises.
 */
package ch.ergon.easyapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.ergon.easyapp.loading.ActionHandler;
import ch.ergon.easyapp.loading.ErrorPayload;
import ch.ergon.easyapp.loading.StateMachine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handle web view lifecycle
 */
public class WebViewHandler extends WebViewClient implements ActionHandler {
    /**
     * Pages whose URL starts with this prefix are treated as local and never reach the state
     * machine.
     */
    private final static String ANDROID_ASSET_BASE_URL = "file:///android_asset/";
    private static final String TAG = "WebViewHandler";

    private Activity activity;
    /**
     * The state machine is built with this handler as its ActionHandler, so its error callbacks
     * come back to showErrorPage.
     */
    private StateMachine stateMachine;

    public WebViewHandler(Activity activity) {
        this.stateMachine = new StateMachine(this);
        this.activity = activity;
    }

    /**
     * This is the older error callback, which only receives an error code and a description. Like
     * the newer overload, it reports the error to the state machine.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(TAG, "error: " + failingUrl + " " + errorCode);
        stateMachine.error(new ErrorPayload(view, errorCode, description));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        Log.e(TAG, "error: " + request.getUrl().toString() + " " + error.getErrorCode());
        stateMachine.error(new ErrorPayload(webView, error.getErrorCode(), error.getDescription().toString()));
    }

    /**
     * HTTP errors are filtered before they are reported. Each one is still logged inside
     * ignoreHttpError, whether it is ignored or not.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        if (ignoreHttpError(errorResponse.getStatusCode(), request.getUrl().toString())) {
            return;
        }
        Log.e(TAG, "http error: " + request.getUrl().toString() + " " + errorResponse.getStatusCode());
        stateMachine.error(new ErrorPayload(webView, errorResponse.getStatusCode(), errorResponse.getReasonPhrase()));
    }

    /**
     * For example, 404 on "/favicon.ico" is ignored, and so is 401 on ".../logout". A 404 on
     * "/logout" is reported, because each status only matches its own URL test.
     */
    private boolean ignoreHttpError(int statusCode, String url) {
        Log.e(TAG, url + ": " + statusCode);
        if (statusCode == 404 && url.contains("favicon")) {
            return true;
        }
        return (statusCode == 401) && (url.endsWith("logout"));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Local asset pages are skipped, so only remote page loads move the state machine.
        if (isLocalUrl(url)) {
            return;
        }

        Log.e(TAG, "page started: " + url);
        stateMachine.started();
    }

    private boolean isLocalUrl(String url) {
        return url.startsWith(ANDROID_ASSET_BASE_URL);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isLocalUrl(url)) {
            return;
        }

        Log.e(TAG, "page finished: " + url);
        stateMachine.finished();
    }

    /**
     * Reads a whole asset as text, relying on available() for the size and on a single read call.
     * Any IOException is logged, and the result is then "".
     */
    private String loadStringAsset(String fileName) {
        byte[] buffer = null;
        InputStream stream = null;
        try {
            stream = activity.getAssets().open(fileName);
            byte[] data = new byte[stream.available()];
            stream.read(data);
            buffer = data;
        } catch (IOException exception) {
            Log.e(WebController.TAG, "Exception: " + exception.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exception) {
                    Log.e(WebController.TAG, "Exception closing stream: " + exception.getMessage());
                }
            }
        }
        if (buffer != null) {
            // The bytes are decoded with the platform default charset.
            return new String(buffer);
        }
        return "";
    }

    /**
     * The template placeholders are filled in plainly. For example, error code -2 becomes "-2:" in
     * place of ${ERROR_CODE}. If the asset cannot be read, the template is "" and the page loads
     * empty.
     */
    @Override
    public void showErrorPage(ErrorPayload payload) {
        // the description comes from the network, so it is escaped before going into the HTML page
        String error = loadStringAsset(activity.getString(R.string.errorFile))
                .replace("${ERROR_CODE}", payload.getErrorCode() + ":")
                .replace("${ERROR_MESSAGE}", TextUtils.htmlEncode(payload.getDescription()));

        // With the asset base URL, relative links in the template resolve against the app's
        // assets.
        payload.getWebView().loadDataWithBaseURL(ANDROID_ASSET_BASE_URL, error, "text/html; charset=UTF-8", "UTF-8", null);
    }
}
