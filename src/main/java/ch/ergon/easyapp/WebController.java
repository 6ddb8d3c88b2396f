/*
 * Turns on JavaScript, file access and several HTML5 storage features for a WebView. The storage
 * settings are applied through reflection, so they are looked up by name at runtime. A missing or
 * failing method is logged instead of crashing. The calls run in sequence, so the first failure
 * skips all the settings after it.
 */
package ch.ergon.easyapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebController {
    public static final String TAG = WebController.class.getSimpleName();

    /**
     * The suppressions cover the hard-coded /data/data path and turning on JavaScript.
     */
    @SuppressLint({"SdCardPath", "SetJavaScriptEnabled"})
    public static void enableHtml5(Activity activity, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        try {
            Log.d(TAG, "Enabling HTML5-Features");
            // getMethod throws NoSuchMethodException when the running WebSettings has no method
            // with this name and parameter type.
            Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", Boolean.TYPE);
            m1.invoke(webSettings, Boolean.TRUE);

            Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", Boolean.TYPE);
            m2.invoke(webSettings, Boolean.TRUE);

            Method m3 = WebSettings.class.getMethod("setDatabasePath", String.class);
            // The database and cache paths are built from the package name, for example
            // /data/data/<package>/databases/.
            m3.invoke(webSettings, "/data/data/" + activity.getPackageName() + "/databases/");

            Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", Long.TYPE);
            // 1024 * 1024 * 8 is 8,388,608 bytes (8 MiB). The int is boxed, and Method.invoke
            // unwraps and widens it to match the long parameter.
            m4.invoke(webSettings, 1024 * 1024 * 8);

            Method m5 = WebSettings.class.getMethod("setAppCachePath", String.class);
            m5.invoke(webSettings, "/data/data/" + activity.getPackageName() + "/cache/");

            Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", Boolean.TYPE);
            m6.invoke(webSettings, Boolean.TRUE);

            Log.d(TAG, "Enabled HTML5-Features");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Reflection fail", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Reflection fail (invokation target)", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Reflection fail (illegal access)", e);
        }
    }
}
