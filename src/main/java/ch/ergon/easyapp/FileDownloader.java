/*
 * Downloads a URL into a local file and works out the file name the server suggested. downloadFile
 * sends the WebView's cookies for that URL, streams the response body into the given file, and
 * then asks getFileName to read the Content-Disposition header of the same connection. Every
 * failure is logged, and the result is then an empty string.
 */
package ch.ergon.easyapp;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FileDownloader {

    private static final String TAG = FileDownloader.class.getSimpleName();

    /**
     * getFileName matches this prefix only at the very start of the header value, and it must have
     * exactly one space after the semicolon.
     */
    private static final String ATTACHMENT_FILENAME = "attachment; filename=";

    private static final int MEGABYTE = 1024 * 1024;

    public static String downloadFile(String urlString, File file) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The cookies come from the WebView's CookieManager, so the download carries the same
            // session as the pages that were loaded.
            String cookie = CookieManager.getInstance().getCookie(urlString);
            urlConnection.setRequestProperty("Cookie", cookie);
            urlConnection.connect();

            // The status is only logged. For error statuses, HttpURLConnection.getInputStream
            // throws, and that exception ends up in the IOException handler below.
            int status = urlConnection.getResponseCode();
            Log.i(TAG, "Status: " + status);

            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutput = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[MEGABYTE];
                int bufferLength;
                // The loop copies up to one megabyte per read and stops at end of stream, where
                // read returns -1.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } finally {
                fileOutput.close();
                inputStream.close();
            }

            // The name can be empty when the header is missing, so a caller gets "" both for a
            // failed download and for a successful one without a name.
            return getFileName(urlConnection);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    private static String getFileName(HttpURLConnection urlConnection) {
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        Set<String> keys = headerFields.keySet();
        for (String key : keys) {
            // The header key is compared in lower case so that any capitalisation matches.
            // HttpURLConnection maps the status line under a null key, which is skipped here.
            if (key != null && "content-disposition".equals(key.toLowerCase(Locale.getDefault()))) {
                String val = headerFields.get(key).get(0);
                // Example: for 'attachment; filename="report.pdf"; size=10', the code strips the
                // prefix, keeps the text before the first ';', removes the quotes and trims, which
                // gives report.pdf.
                if (val.indexOf(ATTACHMENT_FILENAME) == 0) {
                    return val.substring(ATTACHMENT_FILENAME.length())
                            .split(";")[0].replace("\"", "").trim();
                }
            }
        }
        return "";
    }
}
